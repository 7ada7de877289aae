/*
 * Tests polling against a local ServeurPush that accepts session s1; the bobine.site system
 * property points Releve at it. The session file in filesDir decides whether Releve asks at all.
 * CLE_DEPUIS holds the time it has read up to. Notification ids are the hash of "releve:" followed
 * by the server's item id. Each test first waits for the start-up poll, so that poll cannot reach
 * the new server.
 */
package cards.bobine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import cards.bobine.serveur.ServeurPush;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Relève des notifications auprès du remplaçant du serveur du jeu. */
@RunWith(RobolectricTestRunner.class)
public class ReleveTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private ServeurPush serveur;

    /** Un serveur pour la session "s1", et la propriété qui y mène Releve (après la relève du démarrage). */
    private void servir(List<Map<String, Object>> liste) throws Exception {
        // Waiting before the property is set keeps the poll started by Appli away from this
        // server, so the server's request count is not skewed.
        Essais.attendreReleve();
        serveur = new ServeurPush(0, "s1", liste);
        System.setProperty("bobine.site", "http://127.0.0.1:" + serveur.port());
    }

    private void session(String valeur) throws Exception {
        Files.write(new File(app.getFilesDir(), "session").toPath(), valeur.getBytes(StandardCharsets.UTF_8));
    }

    /** {@code nombre} notifications datées d'une minute après maintenant, et au-delà. */
    private static List<Map<String, Object>> nouvelles(int nombre) {
        // Items start a minute ahead of now, so every one is newer than the time polling starts
        // from. Each is 1 ms after the previous one, which keeps them in order.
        long maintenant = System.currentTimeMillis() + 60_000;
        List<Map<String, Object>> liste = new ArrayList<>();
        for (int i = 1; i <= nombre; i++) {
            liste.add(Map.of("id", "n" + i, "titre", "Titre " + i, "texte", "Texte", "le", maintenant + i));
        }
        return liste;
    }

    @After
    public void arreter() {
        // Cleared after each test so that no later Releve is pointed at a stopped server.
        System.clearProperty("bobine.site");
        if (serveur != null) serveur.arreter();
    }

    @Test
    public void alarmeDeReleveMontreChaqueNouvelleUneFois() throws Exception {
        servir(nouvelles(2));
        session("s1\n");
        ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));

        // Firing the polling alarm makes no request and shows nothing. Only the Push.premierPlan
        // call after it fetches the two items.
        alarmes.fireAlarm(alarmes.getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        Essais.attendreReleve();
        assertEquals(0, serveur.requetes());
        assertEquals(0, notifications.size());

        Push.premierPlan(app);
        Essais.attendreReleve();
        assertEquals(2, notifications.size());
        assertNotNull(notifications.getNotification("releve:n1".hashCode()));

        // Un identifiant déjà vu ne revient pas, même si le serveur le renvoie.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Rewinding CLE_DEPUIS to 1 makes the server send n1 and n2 again. The empty result shows
        // that Releve also remembers the ids it has already shown.
        Push.prefs(app).edit().putLong(Releve.CLE_DEPUIS, 1).apply();
        Releve.relever(app);
        assertEquals(0, notifications.size());
    }

    @Test
    public void parPagesDeCinquanteQuatreAuPlus() throws Exception {
        // With 230 items, two calls make 4 requests and show 200 notifications, which is 4 pages
        // of 50. A third call shows the remaining 30.
        servir(nouvelles(230));
        session("s1");
        Releve.relever(app);
        Releve.relever(app);
        assertEquals(4, serveur.requetes());
        assertEquals(200, notifications.size());
        Releve.relever(app);
        assertEquals(230, notifications.size());
    }

    @Test
    public void sessionRefuseeOuAbsente() throws Exception {
        servir(nouvelles(1));
        // Without a session file, Releve leaves CLE_DEPUIS untouched.
        Releve.relever(app);
        assertEquals(0, Push.prefs(app).getLong(Releve.CLE_DEPUIS, 0));

        // A session the server refuses costs one request: the second call makes none, and
        // CLE_DEPUIS stays where the first call left it.
        session("autre");
        Releve.relever(app);
        long depuis = Push.prefs(app).getLong(Releve.CLE_DEPUIS, 0);
        Releve.relever(app);
        assertEquals(1, serveur.requetes());
        assertEquals(depuis, Push.prefs(app).getLong(Releve.CLE_DEPUIS, 0));
        assertEquals(0, notifications.size());
    }

    @Test
    public void instantEnIsoOuEnMillisecondes() {
        // A time comes either as ISO-8601 text or as epoch milliseconds. Text that cannot be
        // parsed, or any other type, gives 0.
        assertEquals(1767225600000L, Releve.instant("2026-01-01T00:00:00Z"));
        assertEquals(1767225600000L, Releve.instant(1767225600000L));
        assertEquals(0, Releve.instant("hier"));
        assertEquals(0, Releve.instant(true));
    }
}
