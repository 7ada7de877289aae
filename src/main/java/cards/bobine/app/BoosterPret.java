package cards.bobine.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Rappel du booster gratuit : reçoit l'alarme programmée par {@link Aide} et
 * montre une notification locale. Reprogramme l'alarme après un redémarrage.
 */
public final class BoosterPret extends BroadcastReceiver {

    /**
     * notify and cancel use the same id. A new reminder replaces the previous one, and effacer
     * removes it.
     */
    static final int ID = 36;
    static final String CANAL = "booster";

    @Override
    public void onReceive(Context context, Intent intention) {
        // Après un redémarrage du téléphone, les alarmes sautent : on
        // reprogramme celle restée inscrite dans les préférences.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intention.getAction())) {
            // 0 when nothing is pending, and then the boot does nothing.
            long prevu = Aide.quand(context);
            // The instant is still in the future, so only the alarm is set again.
            if (prevu > System.currentTimeMillis()) {
                Aide.planifier(context, prevu);
            } else if (prevu > 0) {
                // Le rappel tombait pendant que le téléphone était éteint :
                // on le montre plutôt que de le perdre en silence.
                montrer(context);
            }
            return;
        }
        montrer(context);
    }

    /** Montre la notification. */
    static void montrer(Context context) {
        // On oublie le rappel : servi, inutile de le relever au prochain boot.
        context.getSharedPreferences(Aide.PREFS, Context.MODE_PRIVATE).edit().remove(Aide.CLE_QUAND).apply();

        NotificationManager gestionnaire = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel canal = new NotificationChannel(
                CANAL,
                "Booster gratuit",
                NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription("Prévient quand un booster gratuit vous attend.");
        // Creating an existing channel again only refreshes its name and description, so repeating
        // it on each notification keeps a single channel.
        gestionnaire.createNotificationChannel(canal);

        // Toucher la notification ouvre l'app.
        PendingIntent ouverture = PendingIntent.getActivity(
                context,
                0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Touching it opens the launch activity and dismisses the notification.
        Notification notification = new Notification.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF8E1F2F)
                .setContentTitle("Votre booster gratuit est prêt")
                .setContentText("Cinq cartes vous attendent. Ouvrez-le quand vous voulez.")
                .setContentIntent(ouverture)
                .setAutoCancel(true)
                .build();
        gestionnaire.notify(ID, notification);
    }

    /** Retire la notification. */
    static void effacer(Context context) {
        NotificationManager gestionnaire = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        gestionnaire.cancel(ID);
    }
}
