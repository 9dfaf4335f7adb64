package com.ixmedor.sona.proto;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Base64;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

// ===================================================================
//  SonaCamera — la caméra en temps réel sous la page web.
//
//  On garde la page web par-dessus, et on affiche le flux
//  caméra DERRIÈRE, dans un TextureView posé sous la WebView. La page
//  web règle la ZONE où l'image apparaît (x,y,l,h) : elle se cale
//  sous le cadre du bloc. Enregistrement MP4 via MediaRecorder.
// ===================================================================
public class SonaCamera implements TextureView.SurfaceTextureListener {

    private final Activity act;
    private final WebView vue;
    private final FrameLayout conteneur;
    private final int fondVue;       // couleur d'origine du WebView
    private final int fondConteneur; // couleur d'origine du conteneur
    private final TextureView surface;

    private Camera cam;
    private int camId = -1;
    private boolean arriere = true;     // vrai = caméra arrière (défaut)
    private boolean surfacePrete = false;
    private boolean active = false;     // l'utilisateur a demandé la caméra
    private boolean enregistre = false;
    private MediaRecorder rec;
    private File fichierVideo;
    /**
     * These are fallback values, used for the ratio until ouvrir() reads the real preview size.
     */
    private int largeurApercu = 1280, hauteurApercu = 720;

    // Zone où le flux se projette (px écran). 0,0,0,0 = plein écran.
    private int cadreX, cadreY, cadreL, cadreH;
    private boolean fondPose = false, apercuFige = false;

    public SonaCamera(Activity activity, WebView web, FrameLayout racine, int couleurFond) {
        act = activity;
        vue = web;
        conteneur = racine;
        fondVue = couleurFond;
        // La couleur d'origine du conteneur, mémorisée pour la rétablir à l'arrêt.
        Drawable db = racine.getBackground();
        // A background that is not a plain colour is restored as black.
        fondConteneur = (db instanceof ColorDrawable)
                ? ((ColorDrawable) db).getColor() : Color.BLACK;

        // TextureView plein écran, posé SOUS la WebView (donc derrière
        // le cadre de la page, qui reste transparent là où l'image passe).
        surface = new TextureView(activity);
        surface.setSurfaceTextureListener(this);
        surface.setVisibility(View.GONE);
        // Index 0 places the TextureView under the WebView. The page only shows it where its
        // background is transparent.
        racine.addView(surface, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY));
    }

    @JavascriptInterface
    public boolean dispo() {
        return act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @JavascriptInterface
    public String demarrer(final String orientation) {
        final boolean avant = arriere;
        // Any value other than "user", including null, selects the back camera.
        arriere = !"user".equals(orientation);   // par défaut → arrière
        // JavascriptInterface methods run on a WebView background thread, so all camera and view
        // work is posted to the UI thread. The "ok" returned means only that the work was queued.
        // Real results arrive through onCamNatif, onPhotoNative and onVideoFilmee.
        act.runOnUiThread(new Runnable() { public void run() {
            active = true;
            // fond transparent : le flux caméra (derrière) devient visible
            vue.setBackgroundColor(Color.TRANSPARENT);
            surface.setVisibility(View.VISIBLE);
            // A camera open on the other side is closed, so the one asked for opens below; while
            // recording it stays, and so does its side.
            if (cam != null && arriere != avant) { if (enregistre) arriere = avant; else fermer(); }
            // If a camera is already open, this is a return from a paused preview, so it is not
            // opened again.
            if (cam != null) {
                reprendreApercu();                // sortant de la pause : reprend le flux
            } else if (surfacePrete) {
                ouvrir();                         // la surface est déjà prête : on ouvre
            }
            // sinon : la surface n'existe pas encore → c'est onSurfaceTextureAvailable
            // qui ouvrira la caméra dès que le cadre sera prêt.
        }});
        return "ok";
    }

    @JavascriptInterface
    public String arreter() {
        act.runOnUiThread(new Runnable() { public void run() {
            active = false;
            stopRec(true);
            fermer();
            surface.setVisibility(View.GONE);
            vue.setBackgroundColor(fondVue);
            // vide le cadre : la prochaine session reprend en plein écran
            cadreX = 0; cadreY = 0; cadreL = 0; cadreH = 0;
            // rend au conteneur sa couleur d'origine
            if (fondPose) {
                fondPose = false;
                conteneur.setBackgroundColor(fondConteneur);
            }
            ajusterSurface();
        }});
        return "ok";
    }

    /** Cadre + fond posés d'un coup. Le fond est OPTIONNEL : c'est le
     *  conteneur derrière l'aperçu qui peint le pourtour autour de la bulle.
     *  Coordonnées en px de la page, converties en px écran. */
    @JavascriptInterface
    public String cadrer(final int x, final int y, final int l, final int h,
                         final String fond) {
        act.runOnUiThread(new Runnable() { public void run() {
            // px de la page → px écran réels, à l'échelle de la vue
            // (densité de l'écran à défaut)
            float sf = 0f;
            // If getScale fails or returns 0, screen density is used instead. For example, x = 10
            // at a scale of 2.75 gives 28 px.
            try { sf = vue.getScale(); } catch (Exception ignore) {}
            if (sf <= 0f) sf = act.getResources().getDisplayMetrics().density;
            if (l > 0 && h > 0) {
                cadreX = Math.round(x * sf);
                cadreY = Math.round(y * sf);
                // At least 1 px, so a tiny box never turns into 0 and falls back to full screen.
                cadreL = Math.max(1, Math.round(l * sf));
                cadreH = Math.max(1, Math.round(h * sf));
            } else {
                cadreX = 0; cadreY = 0; cadreL = 0; cadreH = 0;   // plein écran
            }
            // couleur de la bulle (#RRGGBB) → fond du conteneur,
            // peinte partout autour du flux caméra.
            int c = couleur(fond);
            // A missing or invalid colour returns 0, which leaves the container background
            // unchanged. fondPose records that arreter must restore it.
            if (c != 0) {
                fondPose = true;
                conteneur.setBackgroundColor(c);
            }
            ajusterSurface();
        }});
        return "ok";
    }

    /** Repart du flux en direct (sortir de la pause). Ne ferme jamais
     *  la caméra. Sans cam (pas encore ouverte) ou pendant un
     *  enregistrement : rien à reprendre. */
    @JavascriptInterface
    public String reprendre() {
        act.runOnUiThread(new Runnable() { public void run() {
            // Preview is not restarted while recording, because the recorder holds the camera.
            if (cam == null || !active || enregistre) return;
            reprendreApercu();
        }});
        return "ok";
    }

    @JavascriptInterface
    public String retourner() {
        act.runOnUiThread(new Runnable() { public void run() {
            // While recording the camera stays as it is, and so does its side.
            if (enregistre) return;
            arriere = !arriere;
            fermer();
            if (surfacePrete && active) ouvrir();
        }});
        return "ok";
    }

    /** Zoom numérique : facteur 1..4 (1 = pas de zoom).
     *  Sans effet si la caméra ne zoome pas. */
    @JavascriptInterface
    public String zoom(final float facteur) {
        act.runOnUiThread(new Runnable() { public void run() {
            if (cam == null) return;
            try {
                Camera.Parameters p = cam.getParameters();
                if (!p.isZoomSupported()) return;
                int max = p.getMaxZoom();
                List<Integer> pas = p.getZoomRatios();
                // Zoom ratios are in hundredths, so 100 means 1x. The factor is clamped to 1..4
                // first, so 2.5 becomes 250 and anything above 4 becomes 400.
                int voulu = Math.round(Math.max(1f, Math.min(4f, facteur)) * 100f);
                // dernier niveau qui ne dépasse pas le facteur demandé
                int niveau = 0;
                if (pas != null) {
                    for (int i = 0; i < pas.size(); i++) {
                        // The ratio list runs from small to large, so this keeps the last index at
                        // or below the target. Index 0 (1x) is used if nothing matches.
                        if (pas.get(i) <= voulu) niveau = i;
                    }
                }
                // This keeps the index within the range the camera accepts.
                p.setZoom(Math.min(max, niveau));
                cam.setParameters(p);
            } catch (Exception ignore) {}
        }});
        return "ok";
    }

    /** Met au point au doigt. x,y en FRACTIONS de l'image affichée
     *  (0..1), converties en zone de mise au point. */
    @JavascriptInterface
    public String pointer(final float x, final float y) {
        act.runOnUiThread(new Runnable() { public void run() {
            if (cam == null || enregistre) return;
            try {
                Camera.Parameters p = cam.getParameters();
                // d'abord le mode auto, une fois le tap fait on revient au
                // suivi continu (voir onAutoFocus plus bas)
                List<String> modes = p.getSupportedFocusModes();
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                if (p.getMaxNumFocusAreas() > 0) {
                    // coordonnées du pilote : -1000..1000 dans les axes du
                    // capteur. L'affichage est pivoté de 90°, et la caméra
                    // avant est en miroir.
                    int cx = Math.round(1000f - x * 2000f);
                    int cy = Math.round(y * 2000f - 1000f);
                    if (!arriere) cx = -cx;
                    int d = 120;
                    // Left/right take cy and top/bottom take cx because the sensor axes are turned
                    // 90° from the screen. Each side is clamped to the driver range -1000..1000. A
                    // tap at the centre (0.5, 0.5) gives the square -120..120 on both axes.
                    Rect zone = new Rect(
                            Math.max(-1000, cy - d), Math.max(-1000, cx - d),
                            Math.min(1000, cy + d), Math.min(1000, cx + d));
                    List<Camera.Area> zones = new ArrayList<Camera.Area>();
                    zones.add(new Camera.Area(zone, 1000));
                    p.setFocusAreas(zones);
                    if (p.getMaxNumMeteringAreas() > 0) p.setMeteringAreas(zones);
                }
                cam.setParameters(p);
                // This clears any focus pass still running so the new tap takes over.
                cam.cancelAutoFocus();
                cam.autoFocus(new Camera.AutoFocusCallback() {
                    // Whether focus succeeded or not, this switches back to continuous focus when
                    // the camera supports it.
                    public void onAutoFocus(boolean ok, Camera c) {
                        try {
                            Camera.Parameters pp = c.getParameters();
                            List<String> m = pp.getSupportedFocusModes();
                            if (m != null && m.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                pp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                c.setParameters(pp);
                            }
                        } catch (Exception e) {}
                    }
                });
            } catch (Exception ignore) {}
        }});
        return "ok";
    }

    // ==================================================
    //  PHOTO — prise dans une largeur maximale donnée.
    // ==================================================
    /** Photo limitée à 1920 px de large. */
    @JavascriptInterface
    public String photo() {
        return prendrePhoto(1920);
    }

    /** Photo calée sur une largeur (1920 si non précisée). */
    @JavascriptInterface
    public String photoMax(final int largeurMax) {
        return prendrePhoto(largeurMax > 0 ? largeurMax : 1920);
    }

    private String prendrePhoto(final int largeurMax) {
        act.runOnUiThread(new Runnable() { public void run() {
            if (cam == null) {
                js("window.onCamNatif && onCamNatif('erreur', {raison:'camera fermee'})");
                return;
            }
            try {
                Camera.Parameters p = cam.getParameters();
                // This rotation matches the portrait display. The front camera uses 270 because
                // its image is mirrored.
                p.setRotation(arriere ? 90 : 270);
                // ratio DE L'APERÇU : la photo garde le même que l'image affichée.
                double ratioVise = hauteurApercu > 0
                        ? (double) largeurApercu / hauteurApercu : 16.0 / 9.0;
                Camera.Size best = null;
                // This starting value only acts as a placeholder, because the first size that fits
                // is always taken while best is null.
                double ecartMeilleur = 9;
                for (Camera.Size s : p.getSupportedPictureSizes()) {
                    if (s.width > largeurMax) continue;   // largeur maximale demandée
                    double r = (double) s.width / s.height;
                    double e = Math.abs(r - ratioVise);
                    // d'abord le ratio juste, puis la plus grande dimension
                    if (best == null || e < ecartMeilleur - 0.01
                            || (Math.abs(e - ecartMeilleur) <= 0.01
                                && s.width > best.width)) {
                        best = s;
                        ecartMeilleur = e;
                    }
                }
                if (best != null) p.setPictureSize(best.width, best.height);
                p.setJpegQuality(90);
                cam.setParameters(p);
                // prise immédiate, sans autofocus préalable ; l'aperçu
                // reste figé après la prise.
                cam.takePicture(null, null, new Camera.PictureCallback() {
                    public void onPictureTaken(final byte[] data, final Camera cam2) {
                        // Preview stops after takePicture, so the image stays frozen until
                        // reprendre() or demarrer() starts it again.
                        apercuFige = true;
                        if (data == null || data.length == 0) {
                            // When there is no data, live preview is restarted straight away so
                            // the screen does not stay frozen.
                            try { cam2.startPreview(); } catch (Exception ignore) {}
                            apercuFige = false;
                            js("window.onCamNatif && onCamNatif('erreur', {raison:'photo vide'})");
                            return;
                        }
                        // Encoding and storing happen off the UI thread. js() posts each result
                        // back to the UI thread.
                        new Thread(new Runnable() { public void run() {
                            // On passe par le cache natif : JavaScript reçoit
                            // seulement le chemin du fichier (Base64 en secours).
                            String id = "cam" + System.currentTimeMillis();
                            String nom = "photo-" + id.substring(3) + ".jpg";
                            String gardee = act instanceof MainActivity
                                    ? ((MainActivity) act).garderPieceCamera(
                                        id, data, "image/jpeg") : null;
                            // When a stored path comes back, the page gets an empty Base64
                            // argument and the path. Otherwise it gets the Base64 data and an
                            // empty path.
                            if (gardee != null) {
                                js("window.onPhotoNative && onPhotoNative('', "
                                        + JSONObject.quote(nom) + ", 'image/jpeg', "
                                        + data.length + ", " + JSONObject.quote(gardee) + ")");
                                return;
                            }
                            String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
                            js("window.onPhotoNative && onPhotoNative('" + b64 + "', "
                                    + JSONObject.quote(nom) + ", 'image/jpeg', "
                                    + data.length + ", '')");
                        }}).start();
                    }
                });
            } catch (Exception e) {
                js("window.onCamNatif && onCamNatif('erreur', {raison:'photo : " + prop(e) + "'})");
            }
        }});
        return "ok";
    }

    // ==================================================
    //  FILMER — enregistrement MP4 (son inclus si dispo).
    // ==================================================
    @JavascriptInterface
    public String filmer(final int maxSec) {
        act.runOnUiThread(new Runnable() { public void run() {
            if (cam == null) {
                js("window.onCamNatif && onCamNatif('erreur', {raison:'camera fermee'})");
                return;
            }
            if (enregistre) return;
            int duree = maxSec > 0 ? maxSec : 60;
            // essai avec le son ; s'il échoue, vidéo seule
            boolean lance = lancerRec(duree, true);
            // If the attempt with sound fails, the recording is retried without audio.
            if (!lance) lance = lancerRec(duree, false);
            if (!lance)
                js("window.onCamNatif && onCamNatif('erreur', {raison:'enregistreur indisponible'})");
        }});
        return "ok";
    }

    @JavascriptInterface
    public String stopFilm() {
        act.runOnUiThread(new Runnable() { public void run() { stopRec(false); }});
        return "ok";
    }

    // ===================================================================
    //  MOTEUR — Camera (API 1).
    // ===================================================================

    private void ouvrir() {
        // This prevents a second open when demarrer and onSurfaceTextureAvailable both arrive.
        if (cam != null) return;
        try {
            int nb = Camera.getNumberOfCameras();
            int voulu = arriere ? Camera.CameraInfo.CAMERA_FACING_BACK
                                : Camera.CameraInfo.CAMERA_FACING_FRONT;
            camId = -1;
            for (int i = 0; i < nb; i++) {
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(i, ci);
                if (ci.facing == voulu) { camId = i; break; }
            }
            // With no camera facing the requested side, the first camera is used.
            if (camId < 0 && nb > 0) camId = 0;   // n'importe quelle caméra
            if (camId < 0) {
                js("window.onCamNatif && onCamNatif('erreur', {raison:'aucune camera'})");
                return;
            }
            cam = Camera.open(camId);
            cam.setDisplayOrientation(90);   // portrait
            Camera.Parameters p = cam.getParameters();
            // taille d'aperçu : elle impose le ratio du flux, repris
            // ensuite par la mise à l'échelle de l'image.
            Camera.Size choisie = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // This picks the largest area among sizes at most 1280 wide. If none fits, the
                // fallback size is kept.
                if (s.width <= 1280) {           // ~HD au plus
                    if (choisie == null
                            || s.width * s.height > choisie.width * choisie.height)
                        choisie = s;
                }
            }
            if (choisie != null) {
                p.setPreviewSize(choisie.width, choisie.height);
                largeurApercu = choisie.width;
                hauteurApercu = choisie.height;
            }
            // netteté continue : mise au point automatique maintenue
            List<String> modesAf = p.getSupportedFocusModes();
            if (modesAf != null && modesAf.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // stabilisation si le téléphone l'offre
            if (p.isVideoStabilizationSupported()) p.setVideoStabilization(true);
            cam.setParameters(p);
            // The preview ratio is only known at this point, so the transform is set before frames
            // arrive.
            ajusterSurface();   // ratio connu → image à l'échelle
            // This only runs once the surface exists, because ouvrir is called only when
            // surfacePrete is true.
            cam.setPreviewTexture(surface.getSurfaceTexture());
            cam.startPreview();
            js("window.onCamNatif && onCamNatif('apercu', {face:'"
                    + (arriere ? "environment" : "user") + "', largeur:" + largeurApercu
                    + ", hauteur:" + hauteurApercu + "})");
        } catch (Exception e) {
            // This releases a camera that opened but failed during setup, so the next attempt can
            // open it again.
            fermer();
            js("window.onCamNatif && onCamNatif('erreur', {raison:'ouverture : " + prop(e) + "'})");
        }
    }

    /** Place la zone d'affichage : le cadre fourni par la page,
     *  ou le plein écran sans cadre. */
    private void ajusterSurface() {
        FrameLayout.LayoutParams lp;
        int vw, vh;
        if (cadreL > 0 && cadreH > 0) {
            lp = new FrameLayout.LayoutParams(cadreL, cadreH, Gravity.NO_GRAVITY);
            lp.leftMargin = cadreX;
            lp.topMargin  = cadreY;
            vw = cadreL; vh = cadreH;
        } else {
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.NO_GRAVITY);
            // Before layout the container size can be 0. ajusterImage then does nothing, and
            // onSurfaceTextureSizeChanged applies the transform later.
            vw = conteneur.getWidth(); vh = conteneur.getHeight();
        }
        surface.setLayoutParams(lp);
        ajusterImage(vw, vh);
    }

    /**
     * Ajuste le flux au conteneur, tout en CONSERVANT le ratio.
     *
     * Le TextureView étire le flux dans la zone affichée. On prend le
     * plus petit agrandissement qui remplit toute la zone : la partie
     * qui dépasse est rognée au lieu de déformer l'image.
     */
    private void ajusterImage(int vw, int vh) {
        if (vw <= 0 || vh <= 0) return;
        // dimensions du flux dans son orientation portrait (pivot pris en compte)
        float flux_w = hauteurApercu, flux_h = largeurApercu;
        // This takes the larger of the two ratios, so the stream covers the whole box and the
        // overflow is cropped. For example, a 720x1280 stream in a 1080x1080 box gives max(1.5,
        // 0.84375) = 1.5.
        float ech = Math.max(vw / flux_w, vh / flux_h);
        Matrix m = new Matrix();
        // 1. ramène le flux à son ratio dans le cadre
        // 2. agrandit juste assez pour qu'il ne laisse aucun vide
        m.setScale(flux_w * ech / vw, flux_h * ech / vh);
        // 3. centre : les côtés débordants deviennent des marges hors vue
        m.postTranslate((vw - flux_w * ech) / 2f, (vh - flux_h * ech) / 2f);
        surface.setTransform(m);
    }

    /** Redémarre le flux vidéo (après une image figée) — la caméra
     *  reste ouverte. */
    private void reprendreApercu() {
        try {
            if (cam != null) {
                cam.setPreviewTexture(surface.getSurfaceTexture());
                cam.startPreview();
            }
        } catch (Exception ignore) {}
        // The frozen flag is cleared even if restarting failed.
        apercuFige = false;
    }

    private void fermer() {
        if (cam == null) return;
        apercuFige = false;
        // Preview is stopped before the camera is released. Each step is guarded so release always
        // runs.
        try { cam.stopPreview(); } catch (Exception ignore) {}
        try { cam.release(); } catch (Exception ignore) {}
        cam = null;
    }

    private boolean lancerRec(int maxSec, boolean avecSon) {
        try {
            // passer en focale continue pour la vidéo
            Camera.Parameters p = cam.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                cam.setParameters(p);
            }
            // The camera must be unlocked before MediaRecorder can take it. Every failure path
            // locks it again (see the catch block and stopRec).
            cam.unlock();
            rec = new MediaRecorder();
            rec.setCamera(cam);
            // MediaRecorder only accepts its calls in this order: sources, then output format,
            // then size, rate and encoders, then output file, then prepare. setProfile also
            // configures audio, which is why the no-sound path sets each video field by hand.
            if (avecSon) rec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Qualité progressive : 720p si possible, sinon 480p, sinon la plus basse.
            CamcorderProfile prof;
            if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_720P))
                prof = CamcorderProfile.get(camId, CamcorderProfile.QUALITY_720P);
            else if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_480P))
                prof = CamcorderProfile.get(camId, CamcorderProfile.QUALITY_480P);
            else
                prof = CamcorderProfile.get(camId, CamcorderProfile.QUALITY_LOW);
            if (avecSon) {
                // profil complet, avec le son.
                prof.videoBitRate = Math.min(prof.videoBitRate, 2500000);
                rec.setProfile(prof);
            } else {
                // vidéo seule : réglage manuel, sans piste audio.
                rec.setOutputFormat(prof.fileFormat);
                rec.setVideoFrameRate(prof.videoFrameRate);
                rec.setVideoSize(prof.videoFrameWidth, prof.videoFrameHeight);
                rec.setVideoEncodingBitRate(Math.min(prof.videoBitRate, 2500000));
                rec.setVideoEncoder(prof.videoCodec);
            }
            File dossier = new File(act.getCacheDir(), "captures");
            if (!dossier.exists()) dossier.mkdirs();
            fichierVideo = new File(dossier, "video-" + System.currentTimeMillis() + ".mp4");
            rec.setOutputFile(fichierVideo.getAbsolutePath());
            rec.setOrientationHint(arriere ? 90 : 270);
            // l'enregistreur s'arrête de lui-même à la durée demandée
            // ou à la taille admise (voir onInfo).
            rec.setMaxDuration(maxSec * 1000);
            // 24 MiB is 25,165,824 bytes. When this is reached, onInfo stops the recording and the
            // clip is kept.
            rec.setMaxFileSize(24L * 1024 * 1024);
            rec.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder r, int ce, int extra) {
                    if (ce == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                            || ce == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                        stopRec(false);
                }
            });
            rec.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                public void onError(MediaRecorder r, int ce, int extra) {
                    js("window.onCamNatif && onCamNatif('erreur', {raison:'enregistreur "
                            + ce + "/" + extra + "'})");
                    // A recorder error is handled as a cancel, so the partial file is deleted.
                    stopRec(true);
                }
            });
            rec.prepare();
            // enregistre becomes true only after start() succeeds, so a failed attempt leaves the
            // state unchanged.
            rec.start();
            enregistre = true;
            js("window.onCamNatif && onCamNatif('debut', {son:" + (avecSon ? 1 : 0)
                    + ", largeur:" + prof.videoFrameWidth + ", hauteur:" + prof.videoFrameHeight + "})");
            return true;
        } catch (Exception t) {
            js("window.onCamNatif && onCamNatif('essai', {son:" + (avecSon ? 1 : 0)
                    + ", raison:'" + prop(t) + "'})");
            try {
                // This frees a recorder that was partly configured before the retry or the error.
                if (rec != null) { rec.reset(); rec.release(); }
            } catch (Exception ign) {}
            rec = null;
            try { cam.lock(); } catch (Exception ign) {}
            return false;
        }
    }

    private void stopRec(boolean annule) {
        // stopRec can be reached from stopFilm, onInfo, onError, arreter and surface destruction.
        // Clearing the flag and the recorder first makes any repeated call do nothing.
        if (!enregistre || rec == null) return;
        enregistre = false;
        MediaRecorder r = rec;
        rec = null;
        // stop() throws when almost nothing was recorded. This is reported only for a normal stop,
        // not for a cancel.
        try { r.stop(); } catch (Exception stopErr) {
            // arrêt raté (enregistrement trop court / vide) : signalé
            // sauf en cas d'annulation
            if (!annule) js("window.onCamNatif && onCamNatif('erreur', {raison:'arret : " + prop(stopErr) + "'})");
        }
        try { r.reset(); r.release(); } catch (Exception ignore) {}
        try {
            if (cam != null) {
                cam.lock();
                // A cancelled recording goes back to the live preview. A finished one leaves the
                // last image frozen until reprendre().
                if (annule) cam.startPreview();
                else { cam.stopPreview(); apercuFige = true; }  // vidéo = image figée
            }
        } catch (Exception ignore) {}

        final File f = fichierVideo;
        fichierVideo = null;
        // A cancelled recording's file is deleted unread, and no clip is sent to the page.
        if (annule || f == null) {
            if (f != null) f.delete();
            return;
        }
        // Même chemin que la photo : cache natif, Base64 en secours.
        new Thread(new Runnable() { public void run() {
            try {
                byte[] data = lire(f);
                // The temporary file is deleted as soon as it is read, whichever way the bytes are
                // sent after that.
                f.delete();
                // Anything under 1000 bytes is treated as an empty clip.
                if (data.length < 1000) {
                    js("window.onCamNatif && onCamNatif('erreur', {raison:'video vide'})");
                    return;
                }
                String id = "cam" + System.currentTimeMillis();
                String nom = "video-" + id.substring(3) + ".mp4";
                String gardee = act instanceof MainActivity
                        ? ((MainActivity) act).garderPieceCamera(id, data, "video/mp4") : null;
                if (gardee != null) {
                    js("window.onVideoFilmee && onVideoFilmee('', "
                            + JSONObject.quote(nom) + ", 'video/mp4', "
                            + data.length + ", " + JSONObject.quote(gardee) + ")");
                    return;
                }
                // Chemin de secours si la pièce n'a pas pu être gardée.
                String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
                js("window.onVideoFilmee && onVideoFilmee('" + b64 + "', "
                        + JSONObject.quote(nom) + ", 'video/mp4', "
                        + data.length + ", '')");
            } catch (Exception e) {
                js("window.onCamNatif && onCamNatif('erreur', {raison:'lecture : " + prop(e) + "'})");
            }
        }}).start();
    }

    private static byte[] lire(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[32 * 1024];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    // ===================================================================
    //  SURFACE — callbacks du TextureView (sur le thread UI).
    // ===================================================================
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        surfacePrete = true;
        // This opens the camera in the case demarrer deferred because the surface was not ready
        // yet.
        if (active) ouvrir();
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        ajusterImage(w, h);
    }
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        surfacePrete = false;
        // The surface is going away, so any recording is cancelled and the camera released.
        // Returning true lets the TextureView release the SurfaceTexture.
        stopRec(true);
        fermer();
        return true;
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    // ===================================================================
    //  UTILITAIRES
    // ===================================================================

    /** "#RRGGBB" → couleur Android opaque (0 si invalide). */
    private static int couleur(String hex) {
        if (hex == null) return 0;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() != 6) return 0;
        try {
            long v = Long.parseLong(h, 16);
            // The alpha byte is always 0xFF, so a valid colour never comes out as 0. For example,
            // "#336699" becomes 0xFF336699.
            return 0xFF000000 | (int) v;   // opaque
        } catch (Exception e) { return 0; }
    }

    /** Exécute du JS dans la page web, sur le thread UI. */
    private void js(final String code) {
        // evaluateJavascript has to run on the UI thread, and background threads also call js().
        act.runOnUiThread(new Runnable() { public void run() {
            try { vue.evaluateJavascript(code, null); } catch (Exception ignore) {}
        }});
    }

    /** Message d'erreur sans apostrophe, antislash ni saut de ligne. */
    private static String prop(Exception e) {
        String m = e == null ? "" : (e.getMessage() != null ? e.getMessage()
                : e.getClass().getSimpleName());
        // These characters would break the single-quoted JavaScript strings the message is placed
        // into.
        return m.replace("'", " ").replace("\\", " ").replace("\n", " ");
    }
}
