/*
 * Tests Aide's sound effects and music. Short sounds go through a SoundPool whose native load and
 * play hooks are replaced by the Decodeur shadow. It records the length of each valid file loaded
 * and each sound played, and it keeps the load listener so the test can report loads complete by
 * hand. Music runs on Robolectric's MediaPlayer shadow with a one-minute track, and fades are
 * checked by advancing the main looper clock.
 */
package cards.bobine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

/** Sons courts et musique. */
@RunWith(RobolectricTestRunner.class)
public class SonsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Le décodeur d'un appareil : charge un fichier ouvert, rapporte le chargement, joue. */
    @Implements(SoundPool.class)
    public static class Decodeur extends ShadowSoundPool {
        /**
         * These are static because the test reads them without holding the shadow or the
         * SoundPool.
         */
        static final List<Long> longueurs = new ArrayList<>();
        static final List<Integer> joues = new ArrayList<>();
        static SoundPool.OnLoadCompleteListener ecouteur;
        static SoundPool pool;
        @RealObject SoundPool reel;

        @Implementation
        protected int _load(FileDescriptor fichier, long debut, long longueur, int priorite) {
            if (fichier.valid()) longueurs.add(longueur);
            return longueurs.size();
        }

        @Override
        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener ecouteur) {
            Decodeur.ecouteur = ecouteur;
            // The real pool is kept so that the test can call onLoadComplete with it.
            pool = reel;
        }

        @Override
        @Implementation
        protected int _play(int id, float gauche, float droite, int priorite, int boucle, float vitesse, int joueur) {
            joues.add(id);
            return joues.size();
        }
    }

    @Test
    @Config(shadows = Decodeur.class)
    public void sonsPrechargesPuisJoues() {
        Aide.prechargerSons(app);
        // 15 sounds are preloaded, each with a positive length, so each came from a valid file
        // descriptor.
        assertEquals(15, Decodeur.longueurs.size());
        assertTrue(Decodeur.longueurs.stream().allMatch(longueur -> longueur > 0));
        Aide.jouer(app, "clic", 1f);
        // Playing before any load has been reported complete plays nothing.
        assertTrue(Decodeur.joues.isEmpty());

        // Once ids 1 to 15 are reported loaded, clic plays once and an unknown name is ignored, so
        // exactly one play is recorded.
        for (int id = 1; id <= 15; id++) Decodeur.ecouteur.onLoadComplete(Decodeur.pool, id, 0);
        Aide.jouer(app, "clic", 1f);
        Aide.jouer(app, "inconnu", 1f);
        assertEquals(1, Decodeur.joues.size());
    }

    @Test
    public void musiqueEnBoucleFonduPauseEtArret() {
        List<MediaPlayer> lecteurs = new ArrayList<>();
        // Every data source reports a 60 s duration and no preparation delay, so players become
        // prepared without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((lecteur, ombre) -> lecteurs.add(lecteur));
        // Looping music creates two players here, and the first one is the one that starts.
        Aide.musiqueLancer(app, "victoire", true, 0.8f, 500);
        ShadowLooper.idleMainLooper();
        assertEquals(2, lecteurs.size());
        ShadowMediaPlayer courant = shadowOf(lecteurs.get(0));
        assertEquals(State.STARTED, courant.getState());
        // The 500 ms fade-in starts at volume 0 and has reached the 0.8 target after 600 ms of
        // looper time.
        assertEquals(0f, courant.getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0.8f, courant.getLeftVolume(), 0.001f);
        // A duration of 0 applies the new volume at once.
        Aide.musiqueVolume(0.4f, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0.4f, courant.getLeftVolume(), 0.001f);

        Aide.musiquePause(true, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(State.PAUSED, courant.getState());
        // Resuming with a 200 ms fade restarts the player and brings it back to its last volume,
        // 0.4, within 300 ms.
        Aide.musiquePause(false, 200);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, courant.getState());
        assertEquals(0.4f, courant.getLeftVolume(), 0.001f);

        // A 300 ms stop leaves the player running after 100 ms and ends it once the fade has run.
        // The second player is ended as well.
        Aide.musiqueArreter(300);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, courant.getState());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(State.END, courant.getState());
        assertEquals(State.END, shadowOf(lecteurs.get(1)).getState());
    }
}
