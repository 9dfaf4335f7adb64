/*
 * Robolectric tests of the page's file field and of video capture. choisir builds
 * FileChooserParams, calls the WebView's WebChromeClient.onShowFileChooser with rappel, and
 * returns the intent started for a result. repondre feeds a result back through the shadow
 * activity, and each array the page receives is queued in recus. The tests check which intent goes
 * out for each accept type, and which URI comes back (camera capture or returned file, picked by
 * size). They also check that filmer's video reaches the page as an onVideoFilmee script and is
 * kept as a local piece.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 16 et 17 : le champ fichier de la page et la vidéo filmée par le téléphone. */
@RunWith(RobolectricTestRunner.class)
public class SelecteurTest {

    private Hote h;
    private final List<Uri[]> recus = new ArrayList<Uri[]>();
    /**
     * Each callback value, including null for a cancel, is appended here. The tests take it with
     * remove(0), which throws if the answer never arrived.
     */
    private final ValueCallback<Uri[]> rappel = recus::add;

    @Before public void ouvrir() {
        h = Hote.demarrer();
        assertTrue(h.<SonaCoffre>pont("SONACOFFRE").ouvrirParMotDePasse("s3cret"));
    }

    private Intent choisir(boolean plusieurs, String... types) {
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return plusieurs ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // onShowFileChooser must return true, meaning the client keeps the callback and will
        // answer it.
        assertTrue(Shadows.shadowOf(h.vue()).getWebChromeClient().onShowFileChooser(h.vue(), rappel, p));
        return Shadows.shadowOf(h.activite).getNextStartedActivityForResult().intent;
    }

    private Uri fichier(String nom, int taille) throws Exception {
        File f = new File(h.activite.getCacheDir(), nom);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[taille]); }
        return Uri.fromFile(f);
    }

    private void repondre(Intent demande, int code, Intent donnees) {
        Shadows.shadowOf(h.activite).receiveResult(demande, code, donnees);
    }

    private Uri capture(Intent choix, int taille) throws Exception {
        // The camera intent is the first extra initial intent of the chooser. The test writes the
        // fake photo at its EXTRA_OUTPUT URI, as a camera app would.
        Intent camera = (Intent) choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri sortie = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = h.activite.getContentResolver().openOutputStream(sortie)) {
            o.write(new byte[taille]);
        }
        return sortie;
    }

    @Test public void champFichierSelonLesTypes() throws Exception {
        Intent photo = choisir(false, "image/*");
        assertEquals(Intent.ACTION_CHOOSER, photo.getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) photo.getParcelableArrayExtra(
            Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        Uri prise = capture(photo, 6000);
        // RESULT_OK without data returns the URI the capture was written to.
        repondre(photo, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{prise}, recus.remove(0));

        Intent video = choisir(false, "video/*");
        assertNull(video.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        assertEquals(Intent.ACTION_GET_CONTENT,
            ((Intent) video.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        repondre(video, Activity.RESULT_CANCELED, null);
        assertNull(recus.remove(0));

        Intent doc = choisir(false, "application/pdf");
        // A PDF type starts OPEN_DOCUMENT directly, with no chooser.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.getAction());
        Uri pdf = fichier("a.pdf", 100);
        repondre(doc, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[]{pdf}, recus.remove(0));

        Intent plusieurs = choisir(true, "image/*");
        Uri a = fichier("a.jpg", 10), b = fichier("b.jpg", 20);
        ClipData clip = new ClipData("", new String[0], new ClipData.Item(a));
        clip.addItem(new ClipData.Item(b));
        Intent deux = new Intent();
        deux.setClipData(clip);
        // In multiple mode the URIs are read from ClipData, in item order.
        repondre(plusieurs, Activity.RESULT_OK, deux);
        assertArrayEquals(new Uri[]{a, b}, recus.remove(0));

        choisir(false, "image/*");
        // Closing the selector while a choice is pending answers the callback with null.
        h.<SonaPont>pont("SONAPont").fermerSelecteur();
        assertNull(recus.remove(0));
    }

    /**
     * Each case writes a capture and then answers. A 6000-byte capture beats a 100-byte returned
     * file, but a 3000-byte capture does not. A 300000-byte returned file beats a 6000-byte
     * capture. With no returned data, even a 3000-byte capture is used, and with no capture and no
     * data the result is null.
     */
    @Test public void captureOuFichierRenvoyeSelonLaTaille() throws Exception {
        Uri gros = fichier("gros.jpg", 300000), petit = fichier("petit.jpg", 100);
        Intent c = choisir(false, "image/*");
        Uri prise = capture(c, 6000);
        repondre(c, Activity.RESULT_OK, new Intent().setData(petit));
        assertArrayEquals("capture assez lourde", new Uri[]{prise}, recus.remove(0));

        c = choisir(false, "image/*");
        capture(c, 6000);
        repondre(c, Activity.RESULT_OK, new Intent().setData(gros));
        assertArrayEquals("renvoyee plus lourde", new Uri[]{gros}, recus.remove(0));

        c = choisir(false, "image/*");
        capture(c, 3000);
        repondre(c, Activity.RESULT_OK, new Intent().setData(petit));
        assertArrayEquals("renvoyee petite", new Uri[]{petit}, recus.remove(0));

        c = choisir(false, "image/*");
        prise = capture(c, 3000);
        repondre(c, Activity.RESULT_OK, null);
        assertArrayEquals("capture petite", new Uri[]{prise}, recus.remove(0));

        c = choisir(false, "image/*");
        repondre(c, Activity.RESULT_OK, null);
        assertNull("rien", recus.remove(0));
    }

    @Test public void videoFilmeeParLeTelephone() throws Exception {
        SonaPont pont = h.pont("SONAPont");
        // filmer(30) starts VIDEO_CAPTURE with 30 as the duration limit.
        assertEquals("ok", pont.filmer(30));
        ShadowActivity.IntentForResult f = Shadows.shadowOf(h.activite).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, f.intent.getAction());
        assertEquals(30, f.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        repondre(f.intent, Activity.RESULT_OK, new Intent().setData(fichier("clip.mp4", 120000)));
        String s = h.script("onVideoFilmee(''", 3000);
        // The script carries a generated video-<digits>.mp4 name, the MIME type, the size 120000,
        // and a pieces URL to an id gal<digits> whose slashes are escaped as \/.
        assertTrue(s, s.matches(".*\"video-\\d+\\.mp4\", 'video/mp4', 120000, "
            + "\"https:\\\\/\\\\/sona.local\\\\/pieces\\\\/gal\\d+\"\\);"));
        String id = s.replaceAll(".*pieces\\\\/(gal\\d+).*", "$1");
        // The video is kept as a local piece of the same 120000 bytes.
        assertEquals(120000, pont.pieceLocale(id));

        // Clearing the recorded scripts makes the next search see only scripts from this capture.
        h.scripts().clear();
        pont.filmer(30);
        f = Shadows.shadowOf(h.activite).getNextStartedActivityForResult();
        // The clip is one byte over 24 MiB (25165825 bytes), and the page is told "video trop
        // lourde".
        repondre(f.intent, Activity.RESULT_OK, new Intent().setData(fichier("gros.mp4", 24 * 1024 * 1024 + 1)));
        assertNotNull(h.script("{raison:\"video trop lourde\"}", 5000));

        h.scripts().clear();
        pont.filmer(30);
        f = Shadows.shadowOf(h.activite).getNextStartedActivityForResult();
        repondre(f.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture sends onVideoFilmee with empty values. The zero wait on the next
        // line then checks, without waiting, that no MSG-97 script was sent.
        assertNotNull(h.script("onVideoFilmee('', '', '', 0)", 500));
        assertNull(h.script("MSG-97", 0));
    }
}
