/*
 * Serves PNG files from the app's private partage folder as read-only content, so another app can
 * open a card image through a content URI. Every entry point resolves the URI through fichier,
 * which accepts only an existing file named by one path segment of up to 64 lowercase letters,
 * digits or hyphens ending in .png. openFile returns a read-only descriptor, query returns the
 * name and size, and writes are refused.
 */
package cards.bobine.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Fournisseur en lecture seule des images de cartes à partager. Seuls les
 * noms simples en `.png` du répertoire privé `partage` sont servis.
 */
public final class Partage extends ContentProvider {

    static final String AUTORITE = "cards.bobine.app.partage";

    private File fichier(Uri uri) throws FileNotFoundException {
        String nom = uri.getLastPathSegment();
        // The pattern allows no slash or extra dot, so a name like ../x.png is refused, and the
        // segment count rejects nested paths such as a/b.png.
        if (nom == null || !nom.matches("[a-z0-9-]{1,64}\\.png") || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File dossier = new File(getContext().getFilesDir(), "partage");
        File source = new File(dossier, nom);
        if (!source.isFile()) throw new FileNotFoundException(nom);
        return source;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("lecture seule");
        return ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] champs, String selection, String[] arguments, String ordre) {
        try {
            File source = fichier(uri);
            MatrixCursor curseur = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            }, 1);
            curseur.addRow(new Object[] { source.getName(), source.length() });
            return curseur;
        } catch (FileNotFoundException e) {
            // A refused or missing file yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues valeurs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues valeurs, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

}
