/*
 * Checks the content provider under the com.ixmedor.sona.proto.fichiers authority, which serves
 * files from cache/captures. It covers opening, typing, querying metadata, appending and deleting,
 * then refusing names that would leave that folder. Each test builds the activity through Hote and
 * goes through its ContentResolver.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19 : le fournisseur Fichiers sert le cache des captures. */
@RunWith(RobolectricTestRunner.class)
public class FichiersTest {

    /**
     * Every test URI is this prefix followed by a single file name.
     */
    private static final String BASE = "content://com.ixmedor.sona.proto.fichiers/captures/";

    @Test public void ouvrirInterrogerTyperSupprimer() throws Exception {
        Hote h = Hote.demarrer();
        ContentResolver cr = h.activite.getContentResolver();
        File d = new File(h.activite.getCacheDir(), "captures");
        d.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(d, "note.txt"))) {
            o.write("bonjour".getBytes("UTF-8"));
        }
        Uri u = Uri.parse(BASE + "note.txt");
        try (InputStream in = cr.openInputStream(u)) {
            assertEquals('b', in.read());
        }
        // The MIME type comes from the extension. RECU.PDF maps to application/pdf even in upper
        // case and without such a file existing.
        assertEquals("text/plain", cr.getType(u));
        assertEquals("application/pdf", cr.getType(Uri.parse(BASE + "RECU.PDF")));
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("note.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // SIZE is 7, the byte count of the UTF-8 "bonjour" written above.
            assertEquals(7, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // « wa » ajoute à la fin : le contenu reste.
        try (OutputStream o = cr.openOutputStream(u, "wa")) { o.write('!'); }
        assertEquals(8, new File(d, "note.txt").length());
        // delete returns 1 for the existing file, then 0 once it is gone.
        assertEquals(1, cr.delete(u, null, null));
        assertEquals(0, cr.delete(u, null, null));
        assertFalse(new File(d, "note.txt").exists());
    }

    @Test public void nomsHorsDuDossierRefuses() throws Exception {
        Hote h = Hote.demarrer();
        ContentResolver cr = h.activite.getContentResolver();
        // Each name either contains ".." or carries an encoded slash (%2F). For every one, opening
        // throws FileNotFoundException, query returns null and delete removes nothing.
        for (String nom : new String[]{"..", "a..b", "..%2Fsona-local.db", "sous%2Fnom"}) {
            Uri u = Uri.parse(BASE + nom);
            try { cr.openInputStream(u).close(); fail(nom); }
            catch (FileNotFoundException attendu) { }
            assertNull(nom, cr.query(u, null, null, null, null));
            assertEquals(0, cr.delete(u, null, null));
        }
    }
}
