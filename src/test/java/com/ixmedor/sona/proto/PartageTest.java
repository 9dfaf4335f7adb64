package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.ixmedor.sona.proto.stubs.ApplicationsDuTelephone;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 à 15 : fichiers, partage, téléchargements, liens et modes de la fenêtre. */
@RunWith(RobolectricTestRunner.class)
public class PartageTest {

    /**
     * Body served for /recu.pdf; received files are compared byte for byte against it.
     */
    private static final byte[] RECU = "%PDF-1.4 recu".getBytes(StandardCharsets.UTF_8);
    private Hote h;
    private SonaPont pont;
    private HttpServer serveur;
    private String base;

    @Before public void ouvrir() throws Exception {
        ApplicationsDuTelephone.installer(RuntimeEnvironment.getApplication());
        h = Hote.demarrer();
        pont = h.pont("SONAPont");
        // Port 0 lets the system pick a free port, which is read back into base after start.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", ech -> {
            boolean trouve = ech.getRequestURI().getPath().equals("/recu.pdf");
            // A length of -1 sends the 404 with no body, while a found file declares its exact
            // length.
            ech.sendResponseHeaders(trouve ? 200 : 404, trouve ? RECU.length : -1);
            if (trouve) try (OutputStream o = ech.getResponseBody()) { o.write(RECU); }
            // The exchange is closed in both branches so the client sees the response end.
            ech.close();
        });
        serveur.start();
        base = "http://127.0.0.1:" + serveur.getAddress().getPort();
    }

    @After public void fermer() { serveur.stop(0); }

    /** La prochaine activité lancée, attendue au plus maxMs. */
    private Intent lancee(long maxMs) {
        // Polls every 20 ms up to maxMs. With maxMs 0 it checks once, waits 20 ms, then returns
        // null.
        for (long t = 0; t <= maxMs; t += 20) {
            Intent i = Shadows.shadowOf(h.activite).getNextStartedActivity();
            if (i != null) return i;
            h.attendre(20);
        }
        return null;
    }

    private byte[] contenu(Uri u) throws Exception {
        // Reads a content URI fully through the activity's ContentResolver.
        try (InputStream in = h.activite.getContentResolver().openInputStream(u)) {
            return in.readAllBytes();
        }
    }

    @Test public void ouvrirPieceParUnSelecteur() throws Exception {
        // The content is offered through a chooser wrapping a VIEW intent. Its content: URI is
        // typed text/plain from the name, and its bytes read back as "bonjour".
        assertEquals("ok", pont.ouvrirPiece("Ym9uam91cg==", "note.txt", ""));
        Intent choix = lancee(500);
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent vue = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("text/plain", vue.getType());
        assertEquals("content", vue.getData().getScheme());
        assertEquals("bonjour", new String(contenu(vue.getData()), StandardCharsets.UTF_8));
    }

    @Test public void partagerSelonLaDestination() {
        // courriel becomes SENDTO with the subject. message puts an intent carrying sms_body
        // inside a chooser.
        assertEquals("ok", pont.partager("courriel", "Sujet", "Texte"));
        Intent i = lancee(0);
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("Sujet", i.getStringExtra(Intent.EXTRA_SUBJECT));
        pont.partager("message", "Sujet", "Texte");
        Intent sms = lancee(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Texte", sms.getStringExtra("sms_body"));
        // WhatsApp absent du téléphone : la feuille du système à la place.
        pont.partager("whatsapp", "Sujet", "Texte");
        // The chooser's inner intent has no package, so no specific app is targeted.
        i = lancee(0);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertNull(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        // Any other destination becomes a plain SEND carrying the text.
        pont.partager("autre", "Sujet", "Texte");
        i = lancee(0);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("Texte", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void partagerEtCopierUnFichierTelecharge() throws Exception {
        // The file is first fetched from the local server, so up to 3 s are allowed. It is then
        // shared as a stream URI under Fichiers.AUTORITE whose bytes match RECU, and the courriel
        // selector is SENDTO.
        assertEquals("ok", pont.partagerFichier(base + "/recu.pdf", "recu.pdf", "application/pdf",
            "courriel", "Votre reçu"));
        Intent envoi = lancee(3000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", envoi.getType());
        Uri flux = envoi.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Fichiers.AUTORITE, flux.getAuthority());
        assertTrue(java.util.Arrays.equals(RECU, contenu(flux)));
        assertEquals(Intent.ACTION_SENDTO, envoi.getSelector().getAction());

        // A 404 is reported to the page as PDF-92 with statut 404 and shown to the user as a
        // toast.
        pont.partagerFichier(base + "/absent.pdf", "recu.pdf", "application/pdf", "courriel", "");
        assertNotNull(h.script("\"PDF-92\",\"recu non telecharge\",{\"statut\":\"404\"}", 3000));
        assertEquals("Le serveur n'a pas fourni le fichier", ShadowToast.getTextOfLatestToast());

        assertEquals("ok", pont.copierFichier(base + "/recu.pdf", "recu.pdf", "application/pdf"));
        ClipboardManager presse = (ClipboardManager) h.activite.getSystemService(Context.CLIPBOARD_SERVICE);
        // Waits up to 150 × 20 ms = 3 s for the copied clip to appear.
        for (int i = 0; i < 150 && !presse.hasPrimaryClip(); i++) h.attendre(20);
        assertTrue(java.util.Arrays.equals(RECU, contenu(presse.getPrimaryClip().getItemAt(0).getUri())));
        assertEquals("Copié", ShadowToast.getTextOfLatestToast());
        // A file: address is refused before anything is fetched.
        assertEquals("adresse refusee", pont.copierFichier("file:///x", "x", ""));
    }

    @Test public void enregistrerContenuEtPieceTelechargee() throws Exception {
        // The result is ok-prive: followed by the saved path, and substring(9) strips that
        // 9-character prefix.
        String r = pont.enregistrerContenu("Ym9uam91cg==", "bilan.csv", "text/csv");
        assertTrue(r, r.startsWith("ok-prive:") && r.endsWith("/Download/IXMEDOR/bilan.csv"));
        assertEquals("bonjour", new String(Files.readAllBytes(new File(r.substring(9)).toPath()),
            StandardCharsets.UTF_8));
        // Empty content is refused with contenu vide.
        assertEquals("contenu vide", pont.enregistrerContenu("", "bilan.csv", "text/csv"));

        // enregistrerPiece returns ok-prive: plus a numeric download id. Completion reaches the
        // page as onTelechargementFini(id, "ok", ...) with a JSON-escaped path ending in
        // IXMEDOR\/recu.pdf.
        r = pont.enregistrerPiece(base + "/recu.pdf", "recu.pdf", "application/pdf");
        assertTrue(r, r.startsWith("ok-prive:"));
        long id = Long.parseLong(r.substring(9));
        String fini = h.script("onTelechargementFini(" + id + ", \"ok\", ", 3000);
        assertNotNull(fini);
        assertTrue(fini, fini.contains("IXMEDOR\\/recu.pdf"));
        // An ftp address is refused.
        assertEquals("adresse refusee", pont.enregistrerPiece("ftp://x", "x", null));
    }

    @Test public void nomsDeFichierNettoyes() throws Exception {
        // Slashes and spaces become hyphens, so "../../etc/mot passe" gives "..-..-etc-mot-passe"
        // directly inside IXMEDOR. A blank name falls back to "document".
        String r = pont.enregistrerContenu("eA==", "../../etc/mot passe", "");
        assertTrue(r, r.endsWith("/IXMEDOR/..-..-etc-mot-passe"));
        assertTrue(r.endsWith("/IXMEDOR/" + new File(r).getName()));
        r = pont.enregistrerContenu("eA==", " ", "");
        assertTrue(r, r.endsWith("/IXMEDOR/document"));
    }

    @Test public void telechargementEtrangerIgnore() {
        // A completion broadcast for an id that was never enqueued must not produce an
        // onTelechargementFini script.
        h.scripts().clear();
        h.activite.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 4242L));
        h.attendre(50);
        for (String s : h.scripts()) assertFalse(s, s.contains("onTelechargementFini"));
    }

    @Test public void ouvrirLienSelonLeSchema() {
        // tel: opens the dialer, mailto: gives SENDTO and https gives VIEW. ftp and null are
        // refused and start nothing.
        assertEquals("ok", pont.ouvrirLien("tel:+33123456789"));
        assertEquals(Intent.ACTION_DIAL, lancee(0).getAction());
        assertEquals("ok", pont.ouvrirLien("mailto:a@b.fr"));
        assertEquals(Intent.ACTION_SENDTO, lancee(0).getAction());
        assertEquals("ok", pont.ouvrirLien("https://exemple.fr"));
        assertEquals(Intent.ACTION_VIEW, lancee(0).getAction());
        assertEquals("adresse refusee", pont.ouvrirLien("ftp://x"));
        assertEquals("adresse refusee", pont.ouvrirLien(null));
        assertNull(lancee(0));
    }

    @Test public void modesDeLaFenetre() {
        View decor = h.activite.getWindow().getDecorView();
        int avant = decor.getSystemUiVisibility();
        pont.pleinEcran(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        pont.pleinEcran(false);
        // pleinEcran(false) restores exactly the visibility flags seen before, not only the
        // fullscreen bit.
        assertEquals(avant, decor.getSystemUiVisibility());
        // FLAG_SECURE set at startup is cleared first, so the next line is seen to set it again.
        h.activite.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        pont.masquerApercu(true);
        assertTrue((h.activite.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        pont.masquerApercu(false);
        assertEquals(0, h.activite.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE);
        pont.modeClavier("resize");
        // Only the adjust bits of softInputMode are compared, through SOFT_INPUT_MASK_ADJUST.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            h.activite.getWindow().getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        pont.modeClavier("pan");
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
            h.activite.getWindow().getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // appareil() describes the device with a " · Android " separator. pdfNatif() is true here,
        // and fermerSelecteur() answers "ok".
        assertTrue(pont.appareil().contains(" · Android "));
        assertTrue(pont.pdfNatif());
        assertEquals("ok", pont.fermerSelecteur());
    }
}
