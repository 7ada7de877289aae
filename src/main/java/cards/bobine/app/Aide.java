package cards.bobine.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.HashMap;

/**
 * Aides natives de Bobine.
 *
 *  · planifier / annuler : rappel du booster gratuit. L'instant est gardé dans
 *    les préférences pour que {@link BoosterPret} puisse reprogrammer après un
 *    redémarrage du téléphone.
 *  · connexion : ouverture de la page de connexion et lecture de son retour.
 *  · partager : ouvre le sélecteur système de partage.
 *  · vibrations, sons et musique.
 */
public final class Aide {

    static final String PREFS = "bobine";
    static final String CLE_QUAND = "rappel_quand";
    static final String CLE_RETOUR_AUTH = "retour_auth";
    /**
     * 10 × 60 × 1000 = 600 000 ms, ten minutes. The L keeps the product a long.
     */
    static final long RETOUR_AUTH_VIE_MS = 10 * 60 * 1000L;

    private Aide() {}

    /** Programme le rappel et mémorise l'instant (survit au redémarrage). */
    public static void planifier(Context context, long quand) {
        // Stored before the alarm is set, so BoosterPret can restore the alarm after a reboot.
        // Alarms do not survive one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(CLE_QUAND, quand).apply();
        // The alarm is inexact: the system may deliver it somewhat late.
        AlarmManager gestionnaire = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // allowWhileIdle : sonne même quand l'appareil est en veille.
        gestionnaire.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, intention(context));
    }

    /** Annule le rappel en cours. */
    public static void annuler(Context context) {
        // With the key removed, the boot receiver will not bring the reminder back.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CLE_QUAND).apply();
        AlarmManager gestionnaire = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        gestionnaire.cancel(intention(context));
        // Et on retire une notification déjà montrée.
        BoosterPret.effacer(context);
    }

    /**
     * Request code, component and action never change. planifier therefore replaces the pending
     * alarm instead of adding one, and annuler cancels exactly that alarm.
     */
    static PendingIntent intention(Context context) {
        return PendingIntent.getBroadcast(
                context,
                1,
                new Intent(context, BoosterPret.class).setAction("cards.bobine.app.BOOSTER_PRET"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Ouvre l'URL de connexion dans un onglet personnalisé. Le retour se lit
     * ensuite par {@link #lireRetourAuth}.
     */
    public static void ouvrirConnexion(Activity activite, String url) {
        // On oublie le retour d'une précédente tentative : seul celui de
        // CETTE connexion doit être rendu.
        activite.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CLE_RETOUR_AUTH).apply();
        // Intent à la main (sans la bibliothèque customtabs), avec la couleur
        // de la barre d'outils.
        Intent onglet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        // The session extra, even when null, marks this VIEW intent as a Custom Tabs request.
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        onglet.putExtras(extras);
        onglet.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF1C1517);
        onglet.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
        onglet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activite.startActivity(onglet);
    }

    /**
     * Lit le retour de la dernière connexion (consommé une fois).
     */
    public static String lireRetourAuth(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String valeur = prefs.getString(CLE_RETOUR_AUTH, null);
        // Timestamp of the return in epoch ms, or 0 when absent.
        long date = prefs.getLong("retour_auth_quand", 0L);
        if (valeur != null) {
            // Removed on the first read, fresh or stale, so a second call returns null.
            prefs.edit().remove(CLE_RETOUR_AUTH).remove("retour_auth_quand").apply();
        }
        // Passé un court délai, le retour est périmé.
        long age = System.currentTimeMillis() - date;
        // Rejected when the timestamp is missing, in the future (the clock moved back), or older
        // than RETOUR_AUTH_VIE_MS.
        if (valeur != null && (date == 0L || age < 0 || age > RETOUR_AUTH_VIE_MS)) {
            return null;
        }
        return valeur;
    }

    /** Ouvre une URL dans le navigateur du téléphone. */
    public static void ouvrirLien(Activity activite, String url) {
        Intent intention = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activite.startActivity(intention);
    }

    /** Ouvre le sélecteur système de partage avec ce texte. */
    public static void partager(Activity activite, final String texte) {
        // Hops to the UI thread, so this can be called from any thread.
        activite.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent partage = new Intent(Intent.ACTION_SEND);
                partage.setType("text/plain");
                partage.putExtra(Intent.EXTRA_TEXT, texte);
                Intent selecteur = Intent.createChooser(partage, "Partager");
                selecteur.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activite.startActivity(selecteur);
            }
        });
    }

    /**
     * Partage une image de carte. Le fichier reste dans le répertoire privé de
     * l'app ; le fournisseur {@link Partage} donne un droit de lecture
     * temporaire à l'application choisie.
     */
    public static void partagerImage(Activity activite, String nomFichier, String texte) {
        // nomFichier must match Partage's rule (1–64 lowercase letters, digits or hyphens, then
        // .png) and exist in files/partage. Otherwise the receiving app cannot open it.
        Uri image = Uri.parse("content://" + Partage.AUTORITE + "/" + nomFichier);
        Intent partage = new Intent(Intent.ACTION_SEND);
        partage.setType("image/png");
        partage.putExtra(Intent.EXTRA_STREAM, image);
        partage.putExtra(Intent.EXTRA_TEXT, texte);
        // The ClipData carries the URI so the read grant reaches the app picked in the chooser.
        partage.setClipData(ClipData.newRawUri("", image));
        partage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent selecteur = Intent.createChooser(partage, "Partager la carte");
        selecteur.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activite.startActivity(selecteur);
    }

    /**
     * Android 13+ exige la permission d'afficher une notification. On la
     * demande sans bloquer, seulement si elle n'est pas encore accordée.
     */
    public static void demanderNotifications(Activity activite) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activite.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED) {
            activite.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Request code 7 is what the activity gets back in onRequestPermissionsResult.
                    activite.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 7);
                }
            });
        }
    }

    /**
     * Empreintes de ce téléphone. Format : version|code|Android|appareil.
     */
    public static String infosAppareil(Context context) {
        // Both stay empty if the package info cannot be read, giving "||Android
        // <release>|<device>".
        String version = "";
        String code = "";
        try {
            PackageInfo paquet = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = paquet.versionName == null ? "" : paquet.versionName;
            code =
                    String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? paquet.getLongVersionCode()
                            : paquet.versionCode);
        } catch (Exception ignore) {
        }
        String modele = Build.MODEL == null ? "" : Build.MODEL;
        String fabricant = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Le modèle commence souvent déjà par la marque.
        String appareil =
                fabricant.isEmpty() || modele.toLowerCase().startsWith(fabricant.toLowerCase())
                ? modele
                : fabricant + " " + modele;
        return version + "|" + code + "|Android " + Build.VERSION.RELEASE + "|" + appareil;
    }

    /** Vibration simple de la durée donnée. */
    public static void vibrer(Context context, long millisecondes) {
        Vibrator vibreur = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibreur == null || !vibreur.hasVibrator()) return;
        vibreur.vibrate(VibrationEffect.createOneShot(millisecondes, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // ===== Retour haptique =====
    // Deux ressentis distincts :
    //   - léger : un tap sec ;
    //   - fort  : deux coups courts.
    // L'intensité passe par l'amplitude quand le matériel l'expose ; sinon la
    // distinction reste dans les motifs.

    /** Retour haptique (0 = très léger, 1 = léger, 2 et plus = fort). */
    public static void haptique(Context context, int force) {
        Vibrator vibreur = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibreur == null || !vibreur.hasVibrator()) return;
        boolean avecAmplitude = vibreur.hasAmplitudeControl();
        VibrationEffect effet;
        if (force >= 2) {
            // Deux coups courts.
            long[] motif = new long[] { 0, 70, 60, 160 };
            if (avecAmplitude) {
                // Full strength (255) on both pulses, 0 in the gaps.
                int[] amp = new int[] { 0, 255, 0, 255 };
                effet = VibrationEffect.createWaveform(motif, amp, -1);
            } else {
                effet = VibrationEffect.createWaveform(motif, -1);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Effets prédéfinis (API 29+).
            effet = VibrationEffect.createPredefined(force == 1
                    ? VibrationEffect.EFFECT_HEAVY_CLICK
                    : VibrationEffect.EFFECT_TICK);
        } else if (avecAmplitude) {
            // Before API 29: 45 ms at amplitude 220 for force 1, otherwise 12 ms at 90, on the
            // 1–255 scale.
            effet = VibrationEffect.createOneShot(force == 1 ? 45 : 12, force == 1 ? 220 : 90);
        } else {
            effet = VibrationEffect.createOneShot(force == 1 ? 45 : 12, VibrationEffect.DEFAULT_AMPLITUDE);
        }
        vibreur.vibrate(effet);
    }

    // ===== Sons courts =====
    // Joués par SoundPool depuis assets/sons.

    // Bibliothèque des 15 sons.
    private static final String[] NOMS = {
        "dechirure",
        "revele",
        "rare",
        "legendaire",
        "clic",
        "pieces",
        "pose",
        "attaque",
        "degats",
        "detruit",
        "combo",
        "faction",
        "tour",
        "victoire",
        "defaite"
    };

    /**
     * Maps each name to its SoundPool id, filled as loads are queued. prets maps an id to load
     * success and is filled later by the load listener.
     */
    private static final HashMap<String, Integer> ids = new HashMap<String, Integer>();
    private static final HashMap<Integer, Boolean> prets = new HashMap<Integer, Boolean>();
    private static SoundPool sons;

    /**
     * Prépare la bibliothèque une seule fois, pour que le premier tir soit
     * instantané.
     */
    public static synchronized void prechargerSons(Context context) {
        if (sons != null) return;
        AudioAttributes attributs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most four short sounds play at once. A fifth makes SoundPool drop a stream.
        sons = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributs).build();
        sons.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int id, int statut) {
                // Same lock as the synchronized static methods, so prets is never read mid-update.
                synchronized (Aide.class) {
                    // A status of 0 means loaded. Any other value marks the sound as failed, so
                    // jouer stays silent for it.
                    prets.put(id, statut == 0);
                }
            }
        });
        for (String nom : NOMS) {
            try {
                AssetFileDescriptor source = context.getAssets().openFd("sons/" + nom + ".mp3");
                // load is asynchronous. The id exists at once, but the sound can only play after
                // its load completes.
                ids.put(nom, sons.load(source, 1));
                source.close();
            } catch (Exception ignore) {
                // Illisible : ce son restera silencieux.
            }
        }
    }

    /**
     * Joue un son déjà préparé. Silencieux s'il n'est pas encore chargé, ou
     * inconnu.
     */
    public static synchronized void jouer(Context context, String nom, float volume) {
        // A call made before preloading starts the loads. This call itself stays silent, because
        // nothing is ready yet.
        if (sons == null) prechargerSons(context);
        Integer id = ids.get(nom);
        if (id == null || !Boolean.TRUE.equals(prets.get(id))) return;
        sons.play(id, volume, volume, 1, 0, 1f);
    }

    // ===== Musique =====
    // MediaPlayer, pas SoundPool : la piste est lue en streaming depuis les
    // assets. Tout transite par le Handler principal, qui sérialise les
    // demandes.
    private static final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Application context kept by lancer. creer needs it to open assets, including when the
     * completion listener prepares the next loop copy.
     */
    private static Context appli;
    private static MediaPlayer courant;
    private static MediaPlayer suivant; // pré-préparé, pour la boucle sans trou
    private static String piste;
    private static boolean boucle;
    private static float nominal; // volume de consigne quand on n'est pas en fondu
    private static float volume; // volume EFFECTIF, celui envoyé au lecteur
    private static boolean enPause;
    private static boolean finie; // lecture terminée d'elle-même (one-shot)
    private static boolean arret; // arrêt demandé : on coupe une fois le fondu joué
    private static int jetonFondu; // incrémenté à chaque fondu ; un ancien fondu s'arrête de lui-même

    /** Lance une piste des assets, avec un fondu entrant si `fonduMs` > 0. */
    public static void musiqueLancer(Context context, final String nom, final boolean boucleDemandee, final float vol, final int fonduMs) {
        // Only the application context is kept, so the static fields never hold an activity.
        final Context app = context.getApplicationContext();
        principal.post(new Runnable() {
            @Override
            public void run() {
                lancer(app, nom, boucleDemandee, vol, fonduMs);
            }
        });
    }

    /** Nouveau volume cible. `fonduMs` à 0 pour un effet immédiat. */
    public static void musiqueVolume(final float vol, final int fonduMs) {
        principal.post(new Runnable() {
            @Override
            public void run() {
                // Ignored while paused or stopping, so it cannot unmute a paused track or undo a
                // fade-out.
                if (courant == null || enPause || arret) return;
                nominal = vol;
                fondu(vol, fonduMs, false);
            }
        });
    }

    /** Arrêt avec fondu, puis libération du lecteur. */
    public static void musiqueArreter(final int fonduMs) {
        principal.post(new Runnable() {
            @Override
            public void run() {
                if (courant == null) return;
                // A fade-out only applies to audible music. Paused or finished music is released
                // immediately.
                if (fonduMs > 0 && !enPause && !finie) {
                    // arret keeps musiqueVolume from overriding the fade-out, and makes a pause
                    // during it release the players at once.
                    arret = true;
                    fondu(0f, fonduMs, true);
                } else {
                    liberer();
                }
            }
        });
    }

    /**
     * Met la musique en pause ou la reprend. À la reprise, le volume repart de
     * zéro et remonte par un fondu jusqu'au volume de consigne.
     */
    public static void musiquePause(final boolean enAttente, final int fonduMs) {
        principal.post(new Runnable() {
            @Override
            public void run() {
                if (courant == null) return;
                if (enAttente) {
                    if (arret) {
                        liberer(); // l'arrêt a déjà été demandé : on libère
                        return;
                    }
                    if (enPause) return;
                    enPause = true;
                    // Stops a running fade so the volume does not keep changing during the pause.
                    jetonFondu++;
                    try {
                        if (courant.isPlaying()) courant.pause();
                    } catch (IllegalStateException ignore) {
                    }
                } else {
                    if (!enPause) return;
                    enPause = false;
                    if (finie) return; // one-shot déjà joué : rien à reprendre
                    // Départ de zéro, exprès : une pause pendant un fondu
                    // entrant ne doit pas laisser la musique à mi-volume.
                    volume = 0f;
                    appliquerVolume();
                    try {
                        courant.start();
                    } catch (IllegalStateException e) {
                        return;
                    }
                    // Rises back to nominal, the volume last given to musiqueLancer or musiqueVolume.
                    fondu(nominal, fonduMs, false);
                }
            }
        });
    }

    private static void lancer(Context context, String source, boolean enBoucle, float vol, int fonduMs) {
        // Any previous track is released first, along with its fades, so only one track plays at a
        // time.
        liberer();
        appli = context;
        piste = source;
        boucle = enBoucle;
        nominal = vol;
        // With a fade-in, playback starts silent and fondu raises it to `vol`. Without one, it
        // starts at `vol` directly.
        volume = fonduMs > 0 ? 0f : vol;
        courant = creer(source);
        // If the asset is missing or unreadable, nothing plays and courant stays null, so the
        // other music calls return early.
        if (courant == null) return;
        if (boucle) {
            // Pré-préparée : la fin de piste s'enchaîne sans trou.
            suivant = creer(source);
            if (suivant != null) courant.setNextMediaPlayer(suivant);
            else courant.setLooping(true); // repli si la copie a échoué
        }
        appliquerVolume();
        try {
            courant.start();
        } catch (IllegalStateException e) {
            liberer();
            return;
        }
        if (fonduMs > 0) fondu(vol, fonduMs, false);
    }

    /**
     * Returns a prepared player for assets/sons/<nom>.mp3, or null on any failure after releasing
     * a half-built player. prepare() is synchronous and blocks the calling thread while the file
     * is opened.
     */
    private static MediaPlayer creer(String nom) {
        MediaPlayer lecteur = null;
        AssetFileDescriptor source = null;
        try {
            source = appli.getAssets().openFd("sons/" + nom + ".mp3");
            lecteur = new MediaPlayer();
            lecteur.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            lecteur.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            source.close();
            lecteur.setOnCompletionListener(finLecture);
            lecteur.prepare();
            return lecteur;
        } catch (Exception ignore) {
            if (lecteur != null) lecteur.release();
            if (source != null) try { source.close(); } catch (Exception fermeture) {}
            return null;
        }
    }

    private static final MediaPlayer.OnCompletionListener finLecture = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer fini) {
            if (fini != courant) {
                // Ce lecteur n'est plus le courant : on le libère.
                fini.release();
                return;
            }
            // In loop mode the finished player has already handed over to `suivant`. It is
            // released, the copy becomes current, and a fresh copy is prepared so the chain never
            // runs dry. If the copy fails, the current player falls back to setLooping.
            if (boucle && suivant != null) {
                fini.release();
                courant = suivant;
                suivant = creer(piste);
                // The new copy takes the current effective volume, so a loop that turns over
                // mid-fade keeps its level.
                appliquerVolume();
                if (suivant != null) courant.setNextMediaPlayer(suivant);
                else courant.setLooping(true);
            } else {
                // A one-shot has ended but courant is kept. musiqueArreter then frees it without a
                // fade, and a resume does not restart it.
                finie = true;
            }
        }
    };

    /**
     * Both players are set, so the queued loop copy takes over at the same level.
     */
    private static void appliquerVolume() {
        try {
            if (courant != null) courant.setVolume(volume, volume);
            if (suivant != null) suivant.setVolume(volume, volume);
        } catch (IllegalStateException ignore) {
        }
    }

    /**
     * Fades linearly from the current effective volume to `vers`, one step every 25 ms on the main
     * handler. For example, a fade from 0 to 0.8 over 500 ms sets 0.4 at 250 ms and exactly 0.8 on
     * its last step, after about twenty steps. Taking a new token makes any older fade stop at its
     * next step.
     */
    private static void fondu(final float vers, final int ms, final boolean puisLiberer) {
        final int jeton = ++jetonFondu;
        final float depuis = volume;
        final long debut = SystemClock.uptimeMillis();
        principal.post(new Runnable() {
            @Override
            public void run() {
                if (jeton != jetonFondu) return; // un fondu plus récent a pris la main
                // An `ms` of 0 or less reaches the target in a single step. The min keeps t at 1,
                // so a late step never overshoots.
                float t = ms <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - debut) / (float) ms);
                volume = depuis + (vers - depuis) * t;
                appliquerVolume();
                if (t < 1f) principal.postDelayed(this, 25);
                else if (puisLiberer) liberer();
            }
        });
    }

    /** Coupe net et libère les lecteurs. */
    private static void liberer() {
        // Bumping the token stops any queued fade. A pending stop-fade can then no longer release
        // a track started afterwards.
        jetonFondu++;
        if (courant != null) try { courant.release(); } catch (Exception ignore) {}
        if (suivant != null) try { suivant.release(); } catch (Exception ignore) {}
        courant = null;
        suivant = null;
        enPause = false;
        finie = false;
        arret = false;
    }

    /** Instant du rappel en attente, ou 0 s'il n'y en a pas. */
    static long quand(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(CLE_QUAND, 0);
    }
}
