/*
 * Tests the SONACAM bridge with stub cameras. It covers the native preview placed under the
 * WebView, zoom and focus settings, and photos and videos handed to the page as https addresses
 * that h.page serves back. It also covers how the WebView's camera and microphone requests are
 * granted by origin and by the Android permissions held. Each test opens the SONACOFFRE vault with
 * a password before using the camera.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.ixmedor.sona.proto.stubs.ApplicationsDuTelephone;
import com.ixmedor.sona.proto.stubs.CamerasDuTelephone;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18, 31, 32 et 33 : la caméra native sous la page, et caméra et micro pour la page. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private Hote h;
    private SonaCamera cam;

    @Before public void ouvrir() {
        ApplicationsDuTelephone.installer(RuntimeEnvironment.getApplication());
        CamerasDuTelephone.installer(RuntimeEnvironment.getApplication());
        h = Hote.demarrer();
        cam = h.pont("SONACAM");
        assertTrue(h.<SonaCoffre>pont("SONACOFFRE").ouvrirParMotDePasse("s3cret"));
    }

    /**
     * Reads the bridge's private android.hardware.Camera to inspect its parameters and shadow
     * state.
     */
    private Camera camera() { return ReflectionHelpers.getField(cam, "cam"); }

    private String demarrer(String face) {
        cam.demarrer(face);
        return h.script("onCamNatif('apercu', {face:'" + face + "'", 500);
    }

    /** La photo rendue à la page, lue par son adresse. */
    private BufferedImage photo(int largeurMax) throws Exception {
        h.scripts().clear();
        cam.photoMax(largeurMax);
        String s = h.script("onPhotoNative('', ", 3000);
        // The address is the last quoted https string, with "\/" turned back into "/".
        String url = s.replaceAll(".*\"(https:.*)\"\\)$", "$1").replace("\\/", "/");
        int taille = Integer.parseInt(s.replaceAll(".*'image/jpeg', (\\d+),.*", "$1"));
        WebResourceResponse r = h.page(url, null);
        assertEquals("image/jpeg", r.getMimeType());
        byte[] jpeg = Hote.corps(r);
        assertEquals(taille, jpeg.length);
        return ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
    }

    @Test public void apercuSousLaPage() {
        assertTrue(cam.dispo());
        assertNotNull(demarrer("environment"));
        // The TextureView is the first child of the WebView's FrameLayout, so it is drawn beneath
        // the page.
        TextureView ecran = (TextureView) ((FrameLayout) h.vue().getParent()).getChildAt(0);
        assertEquals(View.VISIBLE, ecran.getVisibility());
        // The box is given in density-independent units. The width of 300 and left margin of 10
        // are multiplied by the screen density and rounded, and the colour becomes the frame's
        // background.
        cam.cadrer(10, 20, 300, 200, "#336699");
        h.attendre(0);
        FrameLayout cadre = (FrameLayout) h.vue().getParent();
        assertEquals(0xFF336699, ((ColorDrawable) cadre.getBackground()).getColor());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ecran.getLayoutParams();
        float d = h.activite.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * d), lp.width);
        assertEquals(Math.round(10 * d), lp.leftMargin);
        cam.retourner();
        assertNotNull(h.script("onCamNatif('apercu', {face:'user'", 500));
        cam.reprendre();
        assertTrue(Shadows.shadowOf(camera()).isPreviewing());
        // Stopping hides the preview and resets the background to opaque black.
        cam.arreter();
        h.attendre(0);
        assertEquals(View.GONE, ecran.getVisibility());
        assertEquals(0xFF000000, ((ColorDrawable) cadre.getBackground()).getColor());

        demarrer("environment");
        Camera ouverte = camera();
        // Pausing the activity must release the open camera.
        h.controleur.pause();
        assertTrue(Shadows.shadowOf(ouverte).isReleased());
    }

    @Test public void zoomMiseAuPointEtCouleur() {
        demarrer("environment");
        float[] facteurs = {2.5f, 10f, 0.5f, 1.3f};
        int[] niveaux = {3, 5, 0, 1};
        // The stub camera maps each factor to a zoom level: 2.5 to 3, 10 to 5, 0.5 to 0, and 1.3
        // to 1.
        for (int i = 0; i < facteurs.length; i++) {
            cam.zoom(facteurs[i]);
            h.attendre(0);
            assertEquals("zoom " + facteurs[i], niveaux[i], camera().getParameters().getZoom());
        }
        cam.pointer(0.5f, 0.5f);
        h.attendre(0);
        // Focus areas use Camera.Area's -1000 to 1000 grid. The centre point gives a 240-wide box
        // around (0, 0).
        assertEquals(new Rect(-120, -120, 120, 120), camera().getParameters().getFocusAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        cam.pointer(0.25f, 0.75f);
        h.attendre(0);
        // The point (0.25, 0.75) lands centred on (500, 500), so the screen axes are turned
        // relative to the sensor's.
        assertEquals(new Rect(380, 380, 620, 620), camera().getParameters().getFocusAreas().get(0).rect);
        cam.retourner();
        h.attendre(0);
        cam.pointer(0.25f, 0.75f);
        h.attendre(0);
        // On the front camera the same point lands on (500, -500), because the second coordinate
        // is mirrored.
        assertEquals(new Rect(380, -620, 620, -380), camera().getParameters().getFocusAreas().get(0).rect);
        // Pendant un film, la caméra ne change pas de côté, ni le miroir de la mise au point.
        cam.filmer(5);
        h.attendre(0);
        cam.retourner();
        cam.stopFilm();
        h.attendre(0);
        cam.pointer(0.25f, 0.75f);
        h.attendre(0);
        // The retourner during filming was ignored, so the front-camera mirroring still holds.
        assertEquals(new Rect(380, -620, 620, -380), camera().getParameters().getFocusAreas().get(0).rect);

        FrameLayout cadre = (FrameLayout) h.vue().getParent();
        // A short hex string, non-hex text or null leaves the background black. Six hex digits
        // without "#" are accepted.
        for (String mauvaise : new String[]{"#3366", "zzzzzz", null}) {
            cam.cadrer(0, 0, 10, 10, mauvaise);
            h.attendre(0);
            assertEquals(0xFF000000, ((ColorDrawable) cadre.getBackground()).getColor());
        }
        cam.cadrer(0, 0, 10, 10, "a0b1c2");
        h.attendre(0);
        assertEquals(0xFFA0B1C2, ((ColorDrawable) cadre.getBackground()).getColor());
    }

    @Test public void photoGardeeCommePiece() throws Exception {
        demarrer("environment");
        // A 1920 maximum gives a 1920 x 1080 photo. After reprendre, 640 gives a width of 640.
        BufferedImage p = photo(1920);
        assertEquals(1920, p.getWidth());
        assertEquals(1080, p.getHeight());
        cam.reprendre();
        assertEquals(640, photo(640).getWidth());
        cam.arreter();
        cam.photo();
        // A photo asked for after arreter fails with "camera fermee".
        assertNotNull(h.script("onCamNatif('erreur', {raison:'camera fermee'})", 500));
    }

    @Test public void tailleDePhotoParRatioPuisLargeur() throws Exception {
        demarrer("environment");
        // aperçu 1280x720 (16/9) : le ratio juste passe avant la plus grande largeur
        assertEquals(1280, photo(1700).getWidth());
        // The 16:9 size that fits within 5000 is 4000 x 2250.
        assertEquals(4000, photo(5000).getWidth());
        assertEquals(2250, photo(5000).getHeight());
    }

    @Test public void videoFilmeeArreteeOuALaDureeLimite() throws Exception {
        demarrer("environment");
        cam.filmer(5);
        assertNotNull(h.script("onCamNatif('debut', {son:1", 500));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        cam.stopFilm();
        String s = h.script("onVideoFilmee('', ", 3000);
        long taille = Long.parseLong(s.replaceAll(".*'video/mp4', (\\d+),.*", "$1"));
        // Two seconds of filming are expected at (2,500,000 + 96,000) × 2 / 8 + 160 = 649,160
        // bytes, within 2000.
        assertEquals((2_500_000 + 96_000) * 2 / 8 + 160, taille, 2000);
        String url = s.replaceAll(".*\"(https:.*)\"\\)$", "$1").replace("\\/", "/");
        WebResourceResponse r = h.page(url, null);
        assertEquals("video/mp4", r.getMimeType());
        // The served video's Content-Length equals the size announced to the page.
        assertEquals(String.valueOf(taille), r.getResponseHeaders().get("Content-Length"));

        h.scripts().clear();
        cam.reprendre();
        // With a 1 s limit the film ends on its own, without stopFilm, and is delivered as a
        // "video-" address.
        cam.filmer(1);
        assertNotNull(h.script("onCamNatif('debut'", 500));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotNull(h.script("onVideoFilmee('', \"video-", 3000));
    }

    /**
     * Hands the WebChromeClient a synthetic request. Granted resources are collected in the list,
     * and a denial adds "refus".
     */
    private List<String> media(String origine, String... ressources) {
        final List<String> recu = new ArrayList<String>();
        final Uri o = Uri.parse(origine);
        Shadows.shadowOf(h.vue()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return o; }
            @Override public String[] getResources() { return ressources; }
            @Override public void grant(String[] r) { recu.addAll(Arrays.asList(r)); }
            @Override public void deny() { recu.add("refus"); }
        });
        return recu;
    }

    @Test public void cameraEtMicroPourLaPage() {
        String v = PermissionRequest.RESOURCE_VIDEO_CAPTURE, a = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        List<String> recu = media("https://sona.local/", v, a);
        // Nothing is granted until the Android permission dialog is answered.
        assertTrue(recu.isEmpty());
        h.repondrePermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(v, a), recu);
        // Other origins are refused at once, including a host that only begins with sona.local,
        // and so are resources other than camera and microphone.
        assertEquals(Arrays.asList("refus"), media("https://autre.example", v));
        assertEquals(Arrays.asList("refus"), media("https://sona.local.autre.example/", v));
        assertEquals(Arrays.asList("refus"), media("https://sona.local/", "android.webkit.resource.MIDI_SYSEX"));
    }

    @Test public void seulementCeQuiEstDetenu() {
        String v = PermissionRequest.RESOURCE_VIDEO_CAPTURE, a = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // The packaged asset page is accepted too. With the camera granted and the microphone
        // denied, only video is granted.
        List<String> recu = media("file:///android_asset/sona.html", v, a);
        h.repondrePermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(v), recu);
        // With camera permission taken from the app and denied again in the dialog, the request is
        // refused.
        Shadows.shadowOf(h.activite.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        recu = media("https://sona.local/", v);
        h.repondrePermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("refus"), recu);
    }
}
