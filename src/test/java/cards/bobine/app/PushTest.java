/*
 * Tests how Push picks its delivery mode. Without a com.google.android.gms package, Appli's
 * start-up leaves mode releve and one polling alarm. Once that package is installed, demarrer
 * obtains an FCM token, switches to fcm and drops the alarm. The Messagerie service stores new
 * tokens and turns incoming FCM messages into notifications.
 */
package cards.bobine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Démarrage des notifications push, puis messages FCM. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private AlarmManager alarmes() {
        return app.getSystemService(AlarmManager.class);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void sansServicesGoogleReleveSinonJetonFcm() {
        // Robolectric builds Appli as the Application, so Push.demarrer has already run before the
        // test body starts.
        assertTrue(app instanceof Appli);
        assertNotNull(notifications().getNotificationChannel("bobine"));
        assertEquals("releve", Push.prefs(app).getString(Push.CLE_MODE, null));
        assertEquals(1, shadowOf(alarmes()).getScheduledAlarms().size());

        // Installing a package named com.google.android.gms makes GoogleApiAvailability here
        // report SUCCESS, so FirebaseMessaging.getToken then succeeds.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        Push.demarrer(app);
        // The token is delivered through a Task listener posted to the main looper, so the looper
        // is idled before the token is checked.
        ShadowLooper.idleMainLooper();

        assertNotNull(Push.lireJeton(app));
        assertEquals("fcm", Push.prefs(app).getString(Push.CLE_MODE, null));
        assertTrue(shadowOf(alarmes()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void messagerieGardeLeJetonEtMontreLesMessages() {
        Messagerie messagerie = Robolectric.setupService(Messagerie.class);
        // A new token alone switches the mode to fcm and removes the polling alarm, even though no
        // Play services package is installed in this test.
        messagerie.onNewToken("jeton-1");
        assertEquals("jeton-1", Push.lireJeton(app));
        assertEquals("fcm", Push.prefs(app).getString(Push.CLE_MODE, null));
        assertTrue(shadowOf(alarmes()).getScheduledAlarms().isEmpty());

        Map<String, String> rien = Collections.emptyMap();
        // Three messages: one with a notification payload, one with a data payload carrying titre
        // and texte, and one with a data payload that has neither. Only the first two give a
        // notification.
        messagerie.onMessageReceived(new RemoteMessage("m1", rien, new RemoteMessage.Notification("Vente", "Une rare")));
        messagerie.onMessageReceived(new RemoteMessage("m2", Map.of("titre", "Enchère", "texte", "Dépassé"), null));
        messagerie.onMessageReceived(new RemoteMessage("m3", Map.of("autre", "x"), null));

        assertEquals(2, shadowOf(notifications()).size());
        // A notification's id is the hash of its message id, so the notification for m2 is looked
        // up with "m2".hashCode().
        Notification donnees = shadowOf(notifications()).getNotification("m2".hashCode());
        assertEquals("Enchère", donnees.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dépassé", donnees.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(notifications()).getNotification("m3".hashCode()));
    }
}
