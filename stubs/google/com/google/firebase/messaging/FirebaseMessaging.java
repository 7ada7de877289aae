// Stand-in for Firebase Messaging's FirebaseMessaging (served only as an AAR from a registry not
// reached here): with Google Play services on the device, a random registration token kept for
// this install; without them, a failed task.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        Context app = ActivityThread.currentApplication();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS) {
            return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
        }
        SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String jeton = prefs.getString("jeton", null);
        if (jeton == null) {
            // The token is made locally from random bytes, while the library gets it from the FCM
            // backend.
            byte[] octets = new byte[96];
            new SecureRandom().nextBytes(octets);
            jeton = Base64.getUrlEncoder().withoutPadding().encodeToString(octets);
            prefs.edit().putString("jeton", jeton).apply();
        }
        return new Task<>(jeton, null);
    }
}
