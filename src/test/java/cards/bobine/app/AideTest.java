/*
 * Robolectric tests of Aide and the pieces around it: the sign-in custom tab and its one-shot
 * browser return through RetourAuth, links and share sheets, image sharing through the
 * cards.bobine.app.partage content provider, the notification permission request, the device info
 * string and vibration. JUnit builds a new instance per test, so each test gets a freshly set-up
 * Accueil on the real Application. Aide, RetourAuth and the tests share state through Push.prefs.
 * The tests seed that state directly, under the same keys Aide reads, to put it in a known
 * condition.
 */
package cards.bobine.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Connexion, liens, partages, permission, infos de l'appareil, vibrations. */
@RunWith(RobolectricTestRunner.class)
public class AideTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Setup runs onCreate, so Accueil has already made its notification permission request before
     * any test body starts.
     */
    private final Activity accueil = Robolectric.buildActivity(Accueil.class).setup().get();

    /**
     * Builds the intent a browser sends for a redirect: VIEW on the address with the BROWSABLE
     * category, the shape the connexion test checks resolves to RetourAuth.
     */
    private static Intent retour(String adresse) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(adresse)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void connexionPuisRetourLuUneFois() {
        // The old return is seeded with a current timestamp, so it has not expired. The null read
        // after ouvrirConnexion therefore shows that opening the sign-in page clears any earlier
        // return.
        Push.prefs(app).edit().putString(Aide.CLE_RETOUR_AUTH, "bobine://auth?code=ancien")
                .putLong("retour_auth_quand", System.currentTimeMillis()).apply();
        Aide.ouvrirConnexion(accueil, "https://appli.example/connexion");
        Intent onglet = shadowOf(accueil).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, onglet.getAction());
        assertEquals("https://appli.example/connexion", onglet.getDataString());
        // The custom tab is a plain VIEW intent that carries the Custom Tabs session extra and the
        // toolbar colour extra, set to the value Aide passes.
        assertTrue(onglet.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        assertEquals(0xFF1C1517, onglet.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertNull(Aide.lireRetourAuth(app));

        Intent navigateur = retour("bobine://auth?code=abc");
        assertEquals(RetourAuth.class.getName(),
                app.getPackageManager().resolveActivity(navigateur, 0).activityInfo.name);
        // RetourAuth does its work in onCreate and finishes at once. It brings Accueil forward
        // with REORDER_TO_FRONT, so the running screen is reused instead of a new one being
        // stacked.
        RetourAuth activite = Robolectric.buildActivity(RetourAuth.class, navigateur).setup().get();
        assertTrue(activite.isFinishing());
        Intent devant = shadowOf(activite).getNextStartedActivity();
        assertEquals(Accueil.class.getName(), devant.getComponent().getClassName());
        assertTrue((devant.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // The stored return is consumed by the first read, and a second read gives null.
        assertEquals("bobine://auth?code=abc", Aide.lireRetourAuth(app));
        assertNull(Aide.lireRetourAuth(app));
    }

    @Test
    public void retourPerimeFuturOuEtrangerEstNul() {
        long maintenant = System.currentTimeMillis();
        // Both timestamps must be rejected: one that is RETOUR_AUTH_VIE_MS plus one second old,
        // and one a minute ahead of now. A return is only read back while its stored time lies
        // inside the lifetime window that ends now.
        for (long quand : new long[] { maintenant - Aide.RETOUR_AUTH_VIE_MS - 1000, maintenant + 60_000 }) {
            Push.prefs(app).edit().putString(Aide.CLE_RETOUR_AUTH, "bobine://auth?code=abc")
                    .putLong("retour_auth_quand", quand).apply();
            assertNull(Aide.lireRetourAuth(app));
        }
        for (String adresse : new String[] { "bobine://autre?code=abc", "https://auth?code=abc" }) {
            Robolectric.buildActivity(RetourAuth.class, retour(adresse)).setup();
            assertNull(Push.prefs(app).getString(Aide.CLE_RETOUR_AUTH, null));
        }
    }

    @Test
    public void lienEtPartageDeTexte() {
        Aide.ouvrirLien(accueil, "https://appli.example/regles");
        Intent lien = shadowOf(accueil).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lien.getAction());
        assertEquals("https://appli.example/regles", lien.getDataString());

        // Text sharing goes through a chooser that wraps a text/plain SEND intent, read back here
        // from EXTRA_INTENT.
        Aide.partager(accueil, "Ma collection");
        Intent selecteur = shadowOf(accueil).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selecteur.getAction());
        Intent partage = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, partage.getAction());
        assertEquals("text/plain", partage.getType());
        assertEquals("Ma collection", partage.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void partageDImageParLeFournisseur() throws Exception {
        File dossier = new File(app.getFilesDir(), "partage");
        dossier.mkdirs();
        // The provider serves files from filesDir/partage, so the image has to be written there
        // before it is shared.
        Files.write(new File(dossier, "carte-12.png").toPath(), new byte[] { 1, 2, 3 });
        Aide.partagerImage(accueil, "carte-12.png", "Ma carte");
        Intent selecteur = shadowOf(accueil).getNextStartedActivity();
        Uri image = Uri.parse("content://cards.bobine.app.partage/carte-12.png");
        // The read grant is set on the chooser, and the URI is also placed in the chooser's
        // ClipData, which is how a grant flag reaches the receiving app.
        assertTrue((selecteur.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(image, selecteur.getClipData().getItemAt(0).getUri());
        assertEquals(image, selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        ContentResolver resolveur = app.getContentResolver();
        // Reading through the resolver proves the URI maps back to the same file: 3 bytes are
        // written and 3 read, and the query reports the file's name and size.
        try (InputStream entree = resolveur.openInputStream(image)) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, entree.readAllBytes());
        }
        try (Cursor curseur = resolveur.query(image, null, null, null, null)) {
            curseur.moveToFirst();
            assertEquals("carte-12.png", curseur.getString(curseur.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, curseur.getLong(curseur.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void fournisseurRefuseMauvaisNomsEtEcriture() throws Exception {
        File dossier = new File(app.getFilesDir(), "partage");
        new File(dossier, "sous").mkdirs();
        Files.write(new File(dossier, "Carte.png").toPath(), new byte[] { 1 });
        Files.write(new File(dossier, "sous/b.png").toPath(), new byte[] { 1 });
        Files.write(new File(dossier, "carte").toPath(), new byte[] { 1 });
        Files.write(new File(dossier, "carte.png").toPath(), new byte[] { 1 });
        ContentResolver resolveur = app.getContentResolver();
        // Each name is refused both by query (null) and by openInputStream
        // (FileNotFoundException): an upper-case letter, a subfolder, no .png suffix, and a
        // missing file. The first three exist on disk, so those refusals come from the name rule,
        // not from absence.
        for (String nom : new String[] { "Carte.png", "sous/b.png", "carte", "absente.png" }) {
            Uri uri = Uri.parse("content://cards.bobine.app.partage/" + nom);
            assertNull(nom, resolveur.query(uri, null, null, null, null));
            try {
                resolveur.openInputStream(uri).close();
                fail(nom);
            } catch (FileNotFoundException attendu) {
            }
        }
        // carte.png is a valid name and the file exists, so refusing the write shows the provider
        // is read-only.
        try {
            resolveur.openOutputStream(Uri.parse("content://cards.bobine.app.partage/carte.png")).close();
            fail("écriture");
        } catch (FileNotFoundException attendu) {
        }
    }

    @Test
    public void permissionDesNotificationsDemandeeSiAbsente() {
        // 7 is the request code Aide uses. Once POST_NOTIFICATIONS is granted, a new Accueil asks
        // for nothing.
        assertEquals(7, shadowOf(accueil).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Activity autre = Robolectric.buildActivity(Accueil.class).setup().get();
        assertNull(shadowOf(autre).getLastRequestedPermission());
    }

    @Test
    public void infosDeLAppareil() {
        ShadowBuild.setManufacturer("Fairphone");
        ShadowBuild.setModel("FP5");
        // The string is version name, version code, Android release, then manufacturer and model
        // joined by a space, with the four parts separated by bars.
        assertEquals("1.0|1|Android " + Build.VERSION.RELEASE + "|Fairphone FP5", Aide.infosAppareil(app));
        // When the model already begins with the manufacturer's name, ignoring case, only the
        // model is kept, so that name does not appear twice.
        ShadowBuild.setModel("fairphone 5");
        assertTrue(Aide.infosAppareil(app).endsWith("|fairphone 5"));
    }

    @Test
    public void vibrationEtHaptique() {
        Vibrator vibreur = app.getSystemService(Vibrator.class);
        // A single vibration is recorded as a duration. haptique(app, 2) gives the pattern 0, 70,
        // 60, 160: the first entry is the delay before vibrating, and the rest alternate on and
        // off times in milliseconds.
        Aide.vibrer(app, 40);
        assertEquals(40, shadowOf(vibreur).getMilliseconds());
        Aide.haptique(app, 2);
        assertArrayEquals(new long[] { 0, 70, 60, 160 }, shadowOf(vibreur).getPattern());
    }
}
