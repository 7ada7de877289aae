/*
 * Robolectric tests of the free-booster reminder. Aide.planifier sets an AlarmManager alarm aimed
 * at BoosterPret, and firing that alarm posts notification BoosterPret.ID on channel booster.
 * Aide.annuler removes the alarm, the stored time and the notification. After a boot broadcast, a
 * reminder still in the future is re-armed; one already past is shown at once and its stored time
 * is reset to 0.
 */
package cards.bobine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Rappel du booster gratuit, et après un redémarrage. */
@RunWith(RobolectricTestRunner.class)
public class BoosterPretTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** L'alarme du booster, ou null. */
    private ShadowAlarmManager.ScheduledAlarm alarmeBooster() {
        // Finds the alarm by the target class of its PendingIntent, because other alarms, such as
        // the polling one, can be scheduled at the same time.
        for (ShadowAlarmManager.ScheduledAlarm alarme : alarmes.getScheduledAlarms()) {
            if (shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName()
                    .equals(BoosterPret.class.getName())) {
                return alarme;
            }
        }
        return null;
    }

    @Test
    public void rappelSonneEtSAnnule() {
        long quand = System.currentTimeMillis() + 3_600_000;
        Aide.planifier(app, quand);
        assertEquals(quand, alarmeBooster().triggerAtTime);

        alarmes.fireAlarm(alarmeBooster());
        // Delivering the fired alarm is queued on the main looper, so the looper has to be idled
        // before the notification exists.
        ShadowLooper.idleMainLooper();
        assertEquals("booster", shadowOf(notifications).getNotification(BoosterPret.ID).getChannelId());

        Aide.planifier(app, quand);
        Aide.annuler(app);
        assertNull(alarmeBooster());
        assertEquals(0, Aide.quand(app));
        assertNull(shadowOf(notifications).getNotification(BoosterPret.ID));
    }

    @Test
    public void apresRedemarrageRappelRemisOuMontre() {
        long quand = System.currentTimeMillis() + 3_600_000;
        // The time is written straight under CLE_QUAND, with no alarm set, to stand for a reminder
        // planned before the reboot.
        Push.prefs(app).edit().putLong(Aide.CLE_QUAND, quand).apply();
        // Polling is stopped first, so the count of two alarms after the boot shows that the boot
        // handling itself re-arms the polling alarm.
        Releve.arreter(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(quand, alarmeBooster().triggerAtTime);
        assertNull(shadowOf(notifications).getNotification(BoosterPret.ID));
        // Mode relève : la relève est remise aussi.
        assertEquals(2, alarmes.getScheduledAlarms().size());

        Aide.annuler(app);
        // A time one minute in the past makes the boot handling show the notification at once
        // instead of scheduling it, and clear the stored time.
        Push.prefs(app).edit().putLong(Aide.CLE_QUAND, System.currentTimeMillis() - 60_000).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(alarmeBooster());
        assertNotNull(shadowOf(notifications).getNotification(BoosterPret.ID));
        assertTrue(Aide.quand(app) == 0);
    }
}
