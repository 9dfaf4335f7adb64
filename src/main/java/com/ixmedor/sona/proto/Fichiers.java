/*
 * Serves the files of a "captures" folder under the app's cache directory through a content
 * provider. Each URI's last path segment names a file in that folder; openFile, query and delete
 * all resolve it through fichier(). getType and query report a MIME type that typeDe guesses from
 * the extension. insert and update change nothing and return null and 0.
 */
package com.ixmedor.sona.proto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Expose les fichiers du dossier de captures (cache de l'application)
 * par un fournisseur de contenu.
 */
public class Fichiers extends ContentProvider {

    /** Autorité du fournisseur. */
    public static final String AUTORITE = "com.ixmedor.sona.proto.fichiers";

    /**
     * Only the last path segment is used, so for .../x/photo.jpg the file is captures/photo.jpg
     * and any earlier segments are ignored.
     */
    private File fichier(Uri uri) throws FileNotFoundException {
        String nom = uri.getLastPathSegment();
        // Null names and names containing ".." or "/" raise FileNotFoundException, so the resolved
        // file is always a direct child of captures; query turns this into null and delete into 0.
        if (nom == null || nom.contains("..") || nom.contains("/"))
            throw new FileNotFoundException("nom invalide");
        File dossier = new File(getContext().getCacheDir(), "captures");
        // The folder is created on first use; the result of mkdirs is not checked, so a failure
        // shows up later when the file is opened.
        if (!dossier.exists()) dossier.mkdirs();
        return new File(dossier, nom);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is read as Android defines it: "w" and "rwt" truncate, "wa" appends, "rw" keeps
        // the contents.
        int access = ParcelFileDescriptor.parseMode(mode);
        // parseMode throws IllegalArgumentException for a mode string it does not recognise.
        return ParcelFileDescriptor.open(fichier(uri), access);
    }

    /** Type MIME déduit de l'extension. */
    public static String typeDe(String nom) {
        // Lowercasing lets "SCAN.PDF" match ".pdf"; a null name becomes "" and falls through to
        // application/octet-stream.
        String n = nom == null ? "" : nom.toLowerCase();
        // Matching is by suffix and the first match wins, so "a.tar.gz" gets
        // application/octet-stream.
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".xml")) return "application/xml";
        if (n.endsWith(".doc")) return "application/msword";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".xls")) return "application/vnd.ms-excel";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    @Override
    public String getType(Uri uri) { return typeDe(uri.getLastPathSegment()); }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selArgs, String tri) {
        File f;
        try { f = fichier(uri); } catch (Exception e) { return null; }
        // With no projection, four columns are returned: display name, size, MIME type and
        // absolute path.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        // There is always exactly one row, even for a missing file, whose SIZE is then 0 because
        // File.length returns 0.
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] ligne = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) ligne[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) ligne[i] = f.length();
            else if (MediaStore.MediaColumns.MIME_TYPE.equals(projection[i])) ligne[i] = typeDe(f.getName());
            else if (MediaStore.MediaColumns.DATA.equals(projection[i])) ligne[i] = f.getAbsolutePath();
            else ligne[i] = null;   // colonne inconnue
        }
        c.addRow(ligne);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selArgs) {
        // The result is 1 only when File.delete succeeds, and 0 for a missing file or a rejected
        // name.
        try { return fichier(uri).delete() ? 1 : 0; } catch (Exception e) { return 0; }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selArgs) { return 0; }

    @Override
    public boolean onCreate() { return true; }
}
