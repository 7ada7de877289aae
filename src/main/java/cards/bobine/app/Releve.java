package cards.bobine.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le téléphone va chercher lui-même les notifications récentes auprès du serveur.
 *
 * <p>Deux relevés n'apprennent pas deux fois la même chose : les identifiants déjà vus
 * sont retenus.
 *
 * <p>Le premier relevé se contente de marquer l'heure : tout ce qui s'est passé avant
 * ne tombe pas d'un coup.
 */
public final class Releve extends BroadcastReceiver {

    static final String ACTION = "cards.bobine.app.RELEVE";
    static final long ECART_MIN = 5L * 60_000;

    static final String SITE = "https://appli.example";
    static final String CLE_DEPUIS = "releve_depuis";
    static final String CLE_IDS = "releve_ids";
    static final String CLE_DERNIERE = "releve_derniere";
    static final int IDS_GARDES = 200;

    @Override
    public void onReceive(Context c, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Après un redémarrage les alarmes s'effacent : on remet celle-ci.
            if ("releve".equals(Push.prefs(c).getString(Push.CLE_MODE, null))) programmer(c);
            return;
        }
        // goAsync keeps the receiver alive past onReceive until finish() in the finally block
        // runs, even if relever throws; the network call then stays off the main thread.
        final PendingResult fin = goAsync();
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    relever(app);
                } finally {
                    fin.finish();
                }
            }
        }, "bobine-releve").start();
    }

    static PendingIntent intention(Context c) {
        // The same request code and action in programmer and arreter yield the same PendingIntent,
        // so cancel matches the alarm.
        return PendingIntent.getBroadcast(c, 2,
                new Intent(c, Releve.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Environ toutes les demi-heures. */
    static void programmer(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, intention(c));
    }

    static void arreter(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(intention(c));
    }

    /**
     * Relève en tâche de fond ; avec {@code espacer}, seulement si le dernier relevé
     * date d'au moins {@link #ECART_MIN}.
     */
    static void releverEnFond(Context c, boolean espacer) {
        long derniere = Push.prefs(c).getLong(CLE_DERNIERE, 0);
        // For example, a run 3 minutes ago with espacer set means nothing happens, since 3 is
        // below 5 minutes.
        if (espacer && System.currentTimeMillis() - derniere < ECART_MIN) return;
        new Thread(new Runnable() { @Override public void run() { relever(c); } }, "bobine-releve")
                .start();
    }

    /** Toujours dans un fil à part : le réseau ne vit jamais sur le fil d'affichage. */
    static synchronized void relever(Context c) {
        String session = session(c);
        if (session == null) return;
        SharedPreferences p = Push.prefs(c);
        long depuis = p.getLong(CLE_DEPUIS, 0);
        long maintenant = System.currentTimeMillis();
        if (depuis <= 0) {
            // La toute première fois, on ne s'occupe que de l'heure.
            p.edit().putLong(CLE_DEPUIS, maintenant).apply();
            return;
        }
        // The time is stamped before the fetch, so a failed attempt also counts toward the
        // ECART_MIN throttle in releverEnFond.
        p.edit().putLong(CLE_DERNIERE, maintenant).apply();

        // An empty preference splits into a single empty string. Empty ids are skipped here and
        // dropped by joindre.
        List<String> ids = new ArrayList<String>(
                Arrays.asList(p.getString(CLE_IDS, "").split(",")));
        // Par pages de cinquante, quatre tours au plus : au-delà, le reste attend le
        // relevé suivant.
        for (int tour = 0; tour < 4; tour++) {
            JSONArray recents = demander(c, session, depuis);
            if (recents == null) return;
            for (int i = 0; i < recents.length(); i++) {
                JSONObject n = recents.optJSONObject(i);
                if (n == null) continue;
                // depuis moves to the newest "le" seen. A date that cannot be read gives 0 and
                // never moves it back.
                long quand = instant(n.opt("le"));
                if (quand > depuis) depuis = quand;
                String id = n.optString("id", "");
                if (id.isEmpty() || ids.contains(id)) continue;
                ids.add(id);
                // The notification number comes from the server id, so a repeated id would land on
                // the same notification slot.
                Push.montrer(c, ("releve:" + id).hashCode(),
                        n.optString("titre", null), n.optString("texte", null));
            }
            while (ids.size() > IDS_GARDES) ids.remove(0);
            // Progress is saved after every page, so a failure on a later page keeps what earlier
            // pages advanced.
            p.edit().putLong(CLE_DEPUIS, depuis).putString(CLE_IDS, joindre(ids)).apply();
            // A page shorter than 50 is the last one. Four full pages show at most 200 items per
            // run.
            if (recents.length() < 50) return; // c'était le tout
        }
    }

    static JSONArray demander(Context c, String session, long depuis) {
        HttpURLConnection co = null;
        try {
            co = (HttpURLConnection) new URL(System.getProperty("bobine.site", SITE) + "/api/push/recents?depuis=" + depuis)
                    .openConnection();
            co.setConnectTimeout(15000);
            co.setReadTimeout(15000);
            co.setRequestProperty("Accept", "application/json");
            co.setRequestProperty("Cookie", "bobine_session=" + session);
            co.setRequestProperty("User-Agent", "BobineApp/" + version(c)
                    + " (Android; +https://appli.example)");
            int code = co.getResponseCode();
            // A null result ends the run with depuis unchanged.
            if (code != 200) {
                // Jamais la session qui part dans un journal.
                Log.i(Push.TAG, "relève : réponse " + code);
                return null;
            }
            return new JSONObject(lire(co.getInputStream())).optJSONArray("notifications");
        } catch (Exception e) {
            Log.i(Push.TAG, "relève impossible : " + e);
            return null;
        } finally {
            if (co != null) co.disconnect();
        }
    }

    /** Le serveur parle de dates en ISO, ou en milliseconds : les deux se lisent. */
    static long instant(Object brut) {
        // Numbers are taken as epoch milliseconds; strings must be ISO-8601 instants ending in Z.
        if (brut instanceof Number) return ((Number) brut).longValue();
        if (brut instanceof String) {
            try {
                return Instant.parse((String) brut).toEpochMilli();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    static String session(Context c) {
        File f = new File(c.getFilesDir(), "session");
        // With no file or an empty file, relever does nothing.
        if (!f.exists()) return null;
        try {
            try (InputStream in = new FileInputStream(f)) {
                String s = lire(in).trim();
                return s.isEmpty() ? null : s;
            }
        } catch (Exception e) {
            return null;
        }
    }

    static String lire(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int n;
        while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    static String joindre(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (id.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }
}
