/*
 * A launch check that prints the resulting state instead of asserting it. The steps run in a fixed
 * order: wait for the poll started with the Application, optionally copy the session file, start
 * Accueil with the real launch intent, and wait again. With a session it then adds a pause and
 * resume and waits once more. Last it drains the main looper and prints the push mode, the channel
 * name, the requested permissions, each alarm's target intent and each notification's title and
 * text.
 */
package cards.bobine.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Exemple de démarrage (mvn -q test -Dtest=Lancement) : Robolectric crée l'app et lance
 * l'écran d'accueil comme un toucher sur son icône, puis on affiche ce qui s'est mis en place.
 * Avec -Dbobine.session=<fichier>, il joue la couche de jeu : la session est écrite dans
 * files/session et l'app passe deux fois au premier plan.
 */
@RunWith(RobolectricTestRunner.class)
public class Lancement {

    @Test
    public void lancer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String session = System.getProperty("bobine.session");
        // Waits for the poll started when the Application was created, so the session file is only
        // written once that poll is over.
        Essais.attendreReleve();
        if (session != null) {
            Files.copy(Paths.get(session), new File(app.getFilesDir(), "session").toPath());
        }
        // The package's launch intent gives Accueil the same MAIN/LAUNCHER intent a home-screen
        // tap sends.
        ActivityController<Accueil> ecran = Robolectric.buildActivity(Accueil.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Essais.attendreReleve();
        if (session != null) {
            // Pause then resume runs onResume a second time, so Push.premierPlan runs again with
            // the session file now present.
            ecran.pause().resume();
            Essais.attendreReleve();
        }
        // Runs whatever is still queued on the main looper before anything is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("Application : " + app.getClass().getName());
        System.out.println("Mode push : " + Push.prefs(app).getString(Push.CLE_MODE, null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        System.out.println("Canal : " + nm.getNotificationChannel(Push.CANAL).getName());
        System.out.println("Permission demandée : "
                + String.join(", ", shadowOf(ecran.get()).getLastRequestedPermission().requestedPermissions));
        for (ShadowAlarmManager.ScheduledAlarm alarme
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each alarm is shown as the intent its PendingIntent wraps, which names the component
            // it wakes.
            System.out.println("Alarme : " + shadowOf(alarme.operation).getSavedIntent());
        }
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification : " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
