package cards.bobine.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Notifications push de l'APK.
 *
 * Stratégie : FCM d'abord. Repli par relève : si les services Google manquent
 * ou si Firebase échoue, l'app relève elle-même les notifications toutes les
 * 30 minutes.
 */
public final class Push {

    static final String TAG = "bobine";
    static final String CANAL = "bobine";
    static final String CLE_JETON = "push_jeton";
    static final String CLE_MODE = "push_mode"; // "fcm" ou "releve"

    private Push() {}

    /** Appelé à la création de l'app : canal de notifications, puis FCM ou
     * relève suivant les services Google de l'appareil. */
    public static void demarrer(Context contexte) {
        Context app = contexte.getApplicationContext();
        // The channel exists before any push or poll can post to it.
        canal(app);
        int services;
        try {
            services = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        } catch (Throwable absent) {
            Log.w(TAG, "services Google : " + absent);
            // -1 is not a ConnectionResult code here. It marks that the check itself threw.
            services = -1;
        }
        // 1 SERVICE_MISSING, 9 SERVICE_INVALID, 3 SERVICE_DISABLED et -1 (pas
        // de réponse) : pas de FCM, on passe à la relève.
        boolean credibles = services != ConnectionResult.SERVICE_MISSING
                && services != ConnectionResult.SERVICE_INVALID
                && services != ConnectionResult.SERVICE_DISABLED
                && services != -1;
        if (!credibles) {
            Log.i(TAG, "services Google absents (" + services + ") : relève toutes les 30 minutes");
            passerEnReleve(app);
            return;
        }
        Log.i(TAG, "services Google : " + services + ", jeton FCM demandé");
        try {
            // The listener runs later. Until then, the mode stored by an earlier start still
            // applies.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tache -> {
                // A null or empty token counts as a failure and switches to polling.
                if (tache.isSuccessful() && tache.getResult() != null && !tache.getResult().isEmpty()) {
                    Log.i(TAG, "jeton FCM reçu (" + tache.getResult().length() + " caractères)");
                    garderJeton(app, tache.getResult());
                } else {
                    Log.w(TAG, "jeton FCM refusé : " + tache.getException() + " ; relève toutes les 30 minutes");
                    passerEnReleve(app);
                }
            });
        } catch (Throwable absent) {
            // Firebase mal configuré (ou bibliothèque absente) : même repli,
            // sans planter au démarrage.
            Log.w(TAG, "Firebase indisponible : " + absent + " ; relève toutes les 30 minutes");
            passerEnReleve(app);
        }
    }

    /** Jeton FCM reçu : on le garde, et on coupe la relève. */
    static void garderJeton(Context contexte, String jeton) {
        // Token and "fcm" mode are written in one edit, then polling is stopped.
        prefs(contexte).edit().putString(CLE_JETON, jeton).putString(CLE_MODE, "fcm").apply();
        Releve.arreter(contexte);
    }

    /** Pas de jeton exploitable : l'app relève elle-même. */
    static void passerEnReleve(Context contexte) {
        prefs(contexte).edit().putString(CLE_MODE, "releve").apply();
        Releve.programmer(contexte);
        Releve.releverEnFond(contexte, true);
    }

    /** Le jeton FCM de cet appareil ; null tant que Firebase n'a rien donné. */
    public static String lireJeton(Context contexte) {
        return prefs(contexte).getString(CLE_JETON, null);
    }

    /**
     * Au premier plan : en mode relève, une relève immédiate. Ne fait rien en
     * mode FCM.
     */
    public static void premierPlan(Context contexte) {
        Context app = contexte.getApplicationContext();
        // A missing mode counts as not polling, so nothing runs.
        if ("releve".equals(prefs(app).getString(CLE_MODE, null))) {
            Releve.releverEnFond(app, true);
        }
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(Aide.PREFS, Context.MODE_PRIVATE);
    }

    static void canal(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only once. Later calls find the channel and skip.
        if (nm != null && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(
                    CANAL, "Bobine", NotificationManager.IMPORTANCE_DEFAULT);
            canal.setDescription(
                    "Ventes, enchères, annonces et rappels de Bobine.");
            nm.createNotificationChannel(canal);
        }
    }

    /** Montre une notification : titre, et texte s'il y en a un. */
    static void montrer(Context c, int id, String titre, String texte) {
        // A null or empty title falls back to "Bobine". A null or empty text shows the title
        // alone.
        if (titre == null || titre.isEmpty()) titre = "Bobine";
        canal(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT: all these notifications share one PendingIntent
        // to the launch activity.
        PendingIntent ouverture = PendingIntent.getActivity(
                c, 0, c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(c, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF8E1F2F)
                .setContentTitle(titre)
                .setContentIntent(ouverture)
                .setAutoCancel(true);
        if (texte != null && !texte.isEmpty()) {
            b.setContentText(texte)
                    .setStyle(new Notification.BigTextStyle().bigText(texte));
        }
        nm.notify(id, b.build());
    }
}
