package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9 : les pages d'un PDF rendues en JPEG, et les bornes de page et de largeur. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    private Hote h;

    @Before public void ouvrir() throws Exception {
        h = Hote.demarrer();
        assertTrue(h.<SonaCoffre>pont("SONACOFFRE").ouvrirParMotDePasse("s3cret"));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage(PDRectangle.LETTER));
            d.addPage(new PDPage(PDRectangle.A4));
            d.save(pdf);
        }
        h.<SonaPont>pont("SONAPont").garderPiece("doc1",
            Base64.encodeToString(pdf.toByteArray(), Base64.NO_WRAP), "application/pdf");
        // Setup fails unless a script beginning onPieceLocale("doc1", true shows up within the
        // 3000 wait, so the tests never query a piece that is still being stored.
        assertNotNull(h.script("onPieceLocale(\"doc1\", true", 3000));
    }

    private WebResourceResponse page(String url) { return h.page(url, null); }

    private static byte[] corps(WebResourceResponse r) throws Exception { return Hote.corps(r); }

    private BufferedImage jpeg(String url) throws Exception {
        WebResourceResponse r = page(url);
        assertEquals(url, 200, r.getStatusCode());
        assertEquals("image/jpeg", r.getMimeType());
        return ImageIO.read(new java.io.ByteArrayInputStream(corps(r)));
    }

    @Test public void infoEtPageRendueEnJpeg() throws Exception {
        WebResourceResponse info = page("https://sona.local/pdf/doc1/info");
        assertEquals("application/json", info.getMimeType());
        // Sizes are in PDF points, in page order: Letter is 612 x 792 and A4 is 595 x 842.
        assertEquals("{\"pages\":2,\"tailles\":[[612,792],[595,842]]}",
            new String(corps(info), "UTF-8"));
        BufferedImage p2 = jpeg("https://sona.local/pdf/doc1/2?w=800");
        assertEquals(800, p2.getWidth());
        // The height keeps page 2's A4 ratio: 800 * 842 / 595 = 1132.1, which rounds to 1132.
        assertEquals(Math.round(800 * 842f / 595), p2.getHeight());
        // The mask keeps the high nibble of each channel and sets the low one, so any channel of
        // 0xF0 or more counts as white despite JPEG noise. The blank page must render white.
        assertEquals(0xFFFFFF, p2.getRGB(400, 400) & 0xF0F0F0 | 0x0F0F0F);

        assertEquals(404, page("https://sona.local/pdf/doc1/3").getStatusCode());
        assertEquals(404, page("https://sona.local/pdf/inconnu/info").getStatusCode());
        // An encoded ../ in the id gets the same 404 as an unknown id.
        assertEquals(404, page("https://sona.local/pdf/..%2Fx/info").getStatusCode());

        File copies = new File(h.activite.getCacheDir(), "pdf");
        assertTrue(copies.list().length > 0);
        h.controleur.pause().stop().destroy();
        // Destroying the activity must empty cache/pdf, the folder that held copies while doc1 was
        // served.
        assertEquals(0, copies.list().length);
    }

    @Test public void bornesDePageEtDeLargeur() throws Exception {
        // With no w, a page is 1080 wide. Widths are clamped to 200..2200, and a non-numeric w
        // falls back to 1080.
        assertEquals(1080, jpeg("https://sona.local/pdf/doc1/1").getWidth());
        assertEquals(2200, jpeg("https://sona.local/pdf/doc1/1?w=5000").getWidth());
        assertEquals(200, jpeg("https://sona.local/pdf/doc1/1?w=10").getWidth());
        assertEquals(1080, jpeg("https://sona.local/pdf/doc1/1?w=large").getWidth());
        // A page that is not a number serves page 1 at the default width: 1080 * 792 / 612 =
        // 1397.6, which rounds to 1398.
        assertEquals(1398, jpeg("https://sona.local/pdf/doc1/premiere").getHeight());
        assertEquals(404, page("https://sona.local/pdf/doc1/0").getStatusCode());
        assertEquals(404, page("https://sona.local/pdf/doc1").getStatusCode());
        // A page of -1 only has to fail; any status other than 200 passes.
        assertFalse(page("https://sona.local/pdf/doc1/-1").getStatusCode() == 200);
    }
}
