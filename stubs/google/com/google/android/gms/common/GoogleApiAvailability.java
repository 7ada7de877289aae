// Stand-in for Google Play services' GoogleApiAvailability (served only as an AAR from a registry
// not reached here): answers from the device, by the state of package com.google.android.gms.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    static final String PAQUET = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** SUCCESS quand le paquet est installé et actif, SERVICE_DISABLED s'il est désactivé, sinon SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only presence and enabled state count here; the library also checks version and
            // signature.
            ApplicationInfo infos = context.getPackageManager().getApplicationInfo(PAQUET, 0);
            return infos.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException absent) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
