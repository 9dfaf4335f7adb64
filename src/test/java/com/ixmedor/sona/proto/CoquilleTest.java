/*
 * Drives MainActivity through Hote to check the shell around the web page. It covers window
 * security, the loaded asset page and the bridges registered on the WebView. It also covers
 * back-key handling decided by the page, lifecycle notifications, cleanup of cached captures and
 * PDFs, link routing, and recovery after the renderer dies. OmbreWebView.repondre sets the answer
 * the page gives to evaluated scripts. The @After hook resets it to null so later tests get no
 * preset answer.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixmedor.sona.proto.stubs.OmbreWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 à 4 et 37 : la coquille MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CoquilleTest {

    @After public void silence() { OmbreWebView.repondre(null); }

    /**
     * Creates an empty file under cache/captures whose modification time is age milliseconds in
     * the past. This lets tests place captures on either side of the purge threshold.
     */
    private static File capture(String nom, long age) throws Exception {
        File d = new File(RuntimeEnvironment.getApplication().getCacheDir(), "captures");
        d.mkdirs();
        File f = new File(d, nom);
        f.createNewFile();
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test public void demarrageSecuriseChargeLaPageEtEnregistreLesPonts() throws Exception {
        // A capture aged 0 ms and a file under cache/pdf exist before startup. Both are gone
        // afterwards, so startup removes them whatever their age.
        File ancienne = capture("vieille.jpg", 0);
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pdf/doc.pdf");
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();

        Hote h = Hote.demarrer();
        // FLAG_SECURE is already set on the window right after setup().
        assertTrue((h.activite.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("file:///android_asset/sona.html",
            Shadows.shadowOf(h.vue()).getLastLoadedUrl());
        try (InputStream page = h.activite.getAssets().open("sona.html")) {
            assertTrue(page.read() > 0);
        }
        // Every bridge name listed here must be registered on the WebView once startup completes.
        for (String nom : new String[]{"SONAPont", "SONAGOOGLE", "SONABLE", "SONARESEAU",
                "SONABASE", "SONACOFFRE", "SONAVISAGE", "SONABIO", "SONACAM"})
            assertNotNull(nom, h.pont(nom));
        assertFalse(ancienne.exists());
        assertFalse(pdf.exists());
    }

    @Test public void toucheRetourSelonLaReponseDeLaPage() {
        Hote h = Hote.demarrer();
        // While the page answers "ok", BACK is consumed and the activity stays open. The last
        // script sent to the page mentions 'sortir'.
        OmbreWebView.repondre("\"ok\"");
        assertTrue(h.activite.onKeyDown(KeyEvent.KEYCODE_BACK,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(h.activite.isFinishing());
        assertTrue(h.scripts().get(h.scripts().size() - 1).contains("'sortir'"));

        // When the page answers "sortir", the same key finishes the activity.
        OmbreWebView.repondre("\"sortir\"");
        h.activite.onKeyDown(KeyEvent.KEYCODE_BACK,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(h.activite.isFinishing());
    }

    @Test public void cycleDeVieVisibiliteEtPurgeDesCaptures() throws Exception {
        Hote h = Hote.demarrer();
        // Startup and pause each send a sonaVisibilite call. With maxMs 0, script() checks the
        // sent scripts once before giving up.
        assertNotNull(h.script("sonaVisibilite('visible')", 0));
        h.controleur.pause();
        assertNotNull(h.script("sonaVisibilite('cachee')", 0));

        // One capture is two hours old and one is one minute old. Resume removes only the older
        // one, so the age threshold lies between them. Destroy later removes the rest.
        File vieille = capture("vieille.jpg", 2 * 3600 * 1000L);
        File recente = capture("recente.jpg", 60 * 1000L);
        h.controleur.resume();
        assertFalse(vieille.exists());
        assertTrue(recente.exists());

        h.controleur.pause().stop().destroy();
        assertFalse(recente.exists());
    }

    @Test public void navigationEtMoteurPerdu() {
        Hote h = Hote.demarrer();
        WebView v = h.vue();
        WebViewClient client = Shadows.shadowOf(v).getWebViewClient();
        // Addresses of the page itself load inside the WebView (false, and no activity started).
        // An outside https address is handed to a VIEW intent. An intent: address is consumed
        // without starting anything.
        assertFalse(client.shouldOverrideUrlLoading(v, "https://sona.local/x"));
        assertFalse(client.shouldOverrideUrlLoading(v, "file:///android_asset/sona.html"));
        assertNull(Shadows.shadowOf(h.activite).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(v, "https://exemple.fr"));
        Intent i = Shadows.shadowOf(h.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://exemple.fr", i.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(v, "intent://x"));
        assertNull(Shadows.shadowOf(h.activite).getNextStartedActivity());

        // Reporting a renderer crash returns true. After the main looper runs, the controller
        // holds a new MainActivity whose WebView has SONAPont again and has reloaded the asset
        // page.
        assertTrue(client.onRenderProcessGone(v, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        h.attendre(0);
        MainActivity nouvelle = h.controleur.get();
        assertNotSame(h.activite, nouvelle);
        WebView nouvelleVue = ReflectionHelpers.getField(nouvelle, "vue");
        assertNotNull(Shadows.shadowOf(nouvelleVue).getJavascriptInterface("SONAPont"));
        assertEquals("file:///android_asset/sona.html", Shadows.shadowOf(nouvelleVue).getLastLoadedUrl());
    }

    @Test public void pontsSansAppel() {
        Hote h = Hote.demarrer();
        // SONARESEAU and SONAVISAGE are registered but expose no @JavascriptInterface method, so
        // the page can see them but call nothing on them.
        for (Object pont : new Object[]{h.pont("SONARESEAU"), h.pont("SONAVISAGE")}) {
            assertNotNull(pont);
            for (Method m : pont.getClass().getMethods())
                assertFalse(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
        }
        assertTrue(h.pont("SONARESEAU") instanceof SonaReseau);
        assertTrue(h.pont("SONAVISAGE") instanceof SonaVisage);
    }
}
