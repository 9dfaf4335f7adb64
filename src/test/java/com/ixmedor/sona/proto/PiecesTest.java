package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 à 8 : les pièces locales, chiffrées au repos, et leur lecture par la page. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    private Hote h;
    private SonaPont pont;
    /**
     * Only the download test sets this, which is why fermer checks for null.
     */
    private HttpServer serveur;

    @Before public void ouvrir() {
        h = Hote.demarrer();
        pont = h.pont("SONAPont");
        assertTrue(h.<SonaCoffre>pont("SONACOFFRE").ouvrirParMotDePasse("s3cret"));
    }

    @After public void fermer() { if (serveur != null) serveur.stop(0); }

    private String garder(String id, String texte) {
        assertEquals("ok", pont.garderPiece(id,
            android.util.Base64.encodeToString(texte.getBytes(StandardCharsets.UTF_8), 0),
            "text/plain"));
        // Returns the first script text starting with onPieceLocale("id" seen within the 3000
        // wait, or null if none appears.
        return h.script("onPieceLocale(\"" + id + "\"", 3000);
    }

    private WebResourceResponse page(String url, String range) { return h.page(url, range); }

    private static String corps(WebResourceResponse r) throws Exception {
        return new String(Hote.corps(r), StandardCharsets.UTF_8);
    }

    @Test public void garderPieceChiffreeEtRefusDunMauvaisId() throws Exception {
        // The regex keeps only the onPieceLocale(...) call. "hello world" is 11 bytes, and the
        // empty last argument is the error text, which is blank on success.
        assertEquals("onPieceLocale(\"p1\", true, 11, \"\")",
            garder("p1", "hello world").replaceAll(".*(onPieceLocale\\(.*\\));", "$1"));
        File f = h.activite.fichierPiece("p1");
        assertTrue(SonaCoffre.estChiffre(f));
        // Ids containing ../ or a dot are refused and never written.
        assertEquals("identifiant refuse", pont.garderPiece("../x", "aGk=", "text/plain"));
        assertEquals("identifiant refuse", pont.garderPiece("a.b", "aGk=", "text/plain"));
    }

    @Test public void telechargerPieceDepuisLeServeur() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", ech -> {
            boolean trouve = ech.getRequestURI().getPath().equals("/recu.pdf");
            byte[] b = "%PDF-contenu".getBytes(StandardCharsets.UTF_8);
            // Any path other than /recu.pdf gets 500 with -1 as the length, meaning no body. The
            // bridge reports this as "serveur 500".
            ech.sendResponseHeaders(trouve ? 200 : 500, trouve ? b.length : -1);
            if (trouve) try (OutputStream o = ech.getResponseBody()) { o.write(b); }
            ech.close();
        });
        serveur.start();
        String base = "http://127.0.0.1:" + serveur.getAddress().getPort();

        // "%PDF-contenu" is 12 bytes, the size that both the script and pieceLocale must report.
        assertEquals("ok", pont.telechargerPiece("d1", base + "/recu.pdf", "application/pdf"));
        assertNotNull(h.script("onPieceLocale(\"d1\", true, 12, \"\")", 5000));
        assertEquals(12, pont.pieceLocale("d1"));
        // Downloading an id that is already stored returns "deja" instead of fetching again.
        assertEquals("deja", pont.telechargerPiece("d1", base + "/recu.pdf", "application/pdf"));
        // "ok" only means the download started. The failure arrives later as a script with false,
        // 0 and the error text.
        assertEquals("ok", pont.telechargerPiece("d2", base + "/panne", "application/pdf"));
        assertNotNull(h.script("onPieceLocale(\"d2\", false, 0, \"serveur 500\")", 5000));
        assertEquals("identifiant refuse", pont.telechargerPiece("", base, null));
        // A file: address is refused before any request is made.
        assertEquals("adresse refusee", pont.telechargerPiece("d3", "file:///etc/passwd", null));
    }

    @Test public void inventaireEtSuppressionDesPieces() throws Exception {
        garder("a1", "abc");
        garder("a2", "defgh");
        assertEquals(3, pont.pieceLocale("a1"));
        assertEquals(0, pont.pieceLocale("absente"));
        // The reserve equals the two sizes pieceLocale reports: 3 + 5 = 8.
        assertEquals(8, pont.tailleReserve());
        JSONArray liste = new JSONArray(pont.listerPieces());
        assertEquals(2, liste.length());
        assertEquals("text/plain", liste.getJSONObject(0).getString("mime"));
        assertTrue(pont.supprimerPiece("a1"));
        assertFalse(pont.supprimerPiece("../a2"));
        // The ../a2 delete was refused, so a2 is still there and effacerPieces counts 1 removal.
        assertEquals(1, pont.effacerPieces());
        assertEquals("[]", pont.listerPieces());
    }

    @Test public void lectureParLaPageAvecPlages() throws Exception {
        garder("p1", "hello world");
        WebResourceResponse r = page("https://sona.local/pieces/p1", null);
        assertEquals(200, r.getStatusCode());
        assertEquals("text/plain", r.getMimeType());
        assertEquals("hello world", corps(r));

        // The range is inclusive: bytes 0-4 of the 11-byte "hello world" give "hello", answered
        // with 206 and Content-Range bytes 0-4/11.
        r = page("https://sona.local/pieces/p1", "bytes=0-4");
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 0-4/11", r.getResponseHeaders().get("Content-Range"));
        assertEquals("hello", corps(r));
        // An open end reads to the last byte, a suffix -3 takes the last 3 bytes, and an end past
        // 10 is cut to 10.
        assertEquals("world", corps(page("https://sona.local/pieces/p1", "bytes=6-")));
        assertEquals("rld", corps(page("https://sona.local/pieces/p1", "bytes=-3")));
        assertEquals("world", corps(page("https://sona.local/pieces/p1", "bytes=6-99")));

        r = page("https://sona.local/pieces/p1", "bytes=11-");
        assertEquals(416, r.getStatusCode());
        assertEquals("bytes */11", r.getResponseHeaders().get("Content-Range"));
        assertEquals(404, page("https://sona.local/pieces/absente", null).getStatusCode());
        assertEquals(404, page("https://sona.local/pieces/a.b", null).getStatusCode());
    }

    @Test public void pieceEnClairServiepuisChiffree() throws Exception {
        // The file is written in plain text straight at the piece path, bypassing garderPiece.
        File f = h.activite.fichierPiece("clair");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write("en clair".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("en clair", corps(page("https://sona.local/pieces/clair", null)));
        // The plain file is still served, and it gets encrypted in the background. Polling allows
        // up to 100 x 20 ms, about 2 s, before asserting, and the content must read the same
        // afterwards.
        for (int i = 0; i < 100 && !SonaCoffre.estChiffre(f); i++) h.attendre(20);
        assertTrue(SonaCoffre.estChiffre(f));
        assertEquals("en clair", corps(page("https://sona.local/pieces/clair", null)));
    }
}
