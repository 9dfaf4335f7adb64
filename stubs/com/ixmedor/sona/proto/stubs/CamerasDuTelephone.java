/*
 * Fakes the phone's back and front cameras for Robolectric. installer registers camera info and a
 * 720p profile for each camera, and it must run before the activity is built. The shadows below
 * then supply fixed parameters, a drawn JPEG, a recorder that writes a small MP4 at stop, and a
 * surface for the texture view.
 */
package com.ixmedor.sona.proto.stubs;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;

/**
 * Remplaçants (stand-ins) des caméras du téléphone, sur les ombres caméra de Robolectric : une
 * caméra arrière et une avant, leurs réglages (tailles, zoom, mise au point) et leurs profils
 * d'enregistrement ; une photo est un vrai JPEG uni de la taille réglée ; l'enregistreur écrit à
 * l'arrêt un MP4 simple dont la taille suit la durée enregistrée et le débit réglé, et s'arrête de
 * lui-même à sa durée ou à sa taille maximale ; le TextureView reçoit sa surface une fois montré.
 */
public final class CamerasDuTelephone {

    private CamerasDuTelephone() { }

    public static void installer(Application appli) {
        Shadows.shadowOf(appli.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12_000_000, 30,
                    1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 1));
        }
    }

    /** Une caméra : ses réglages possibles et ses photos. */
    @Implements(Camera.class)
    public static class Objectif extends ShadowCamera {
        @RealObject private Camera reel;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // Fixed values are written only once, the first time zoom-ratios is found absent.
            if (p.get("zoom-ratios") == null) {
                p.set("picture-size-values", "4000x3000,4000x2250,1920x1080,1600x1200,1280x720,640x480");
                p.set("preview-size-values", "1920x1080,1280x720,960x720,640x480");
                p.set("zoom-supported", "true");
                p.set("max-zoom", "5");
                p.set("zoom-ratios", "100,125,150,200,300,400");
                p.set("focus-mode-values", "auto,continuous-picture,continuous-video");
                p.set("max-num-focus-areas", "1");
                p.set("max-num-metering-areas", "1");
                p.set("video-stabilization-supported", "true");
                p.setPictureSize(4000, 3000);
                p.setPreviewSize(1280, 720);
            }
            return p;
        }

        /** La photo : un JPEG uni de la taille réglée, rendu par le fil principal. */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback declencheur, Camera.PictureCallback brute,
                final Camera.PictureCallback jpeg) {
            // The raw callback is never called, unlike Android.
            Camera.Parameters p = getParameters();
            Camera.Size t = p.getPictureSize();
            Bitmap image = Bitmap.createBitmap(t.width, t.height, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.rgb(40, 90, 140));
            Paint pinceau = new Paint();
            pinceau.setColor(Color.rgb(240, 200, 60));
            new Canvas(image).drawCircle(t.width / 2f, t.height / 2f, Math.min(t.width, t.height) / 4f, pinceau);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, p.getJpegQuality(), o);
            image.recycle();
            final byte[] octets = o.toByteArray();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (declencheur != null) declencheur.onShutter();
                if (jpeg != null) jpeg.onPictureTaken(octets, reel);
            });
        }
    }

    /** L'enregistreur vidéo. */
    @Implements(MediaRecorder.class)
    public static class Enregistreur extends ShadowMediaRecorder {
        @RealObject private MediaRecorder reel;
        private long debut;
        private Runnable limite;
        private final Handler principal = new Handler(Looper.getMainLooper());

        private long debitTotal() { return (long) getVideoEncodingBitRate() + getAudioEncodingBitRate(); }

        @Implementation
        @Override
        protected void start() {
            super.start();
            debut = SystemClock.uptimeMillis();
            // La durée maximale ou la taille maximale, la première atteinte, l'arrête d'elle-même.
            long parDuree = getMaxDuration() > 0 ? getMaxDuration() : Long.MAX_VALUE;
            long parTaille = getMaxFileSize() > 0 && debitTotal() > 0
                ? getMaxFileSize() * 8000 / debitTotal() : Long.MAX_VALUE;
            if (parDuree == Long.MAX_VALUE && parTaille == Long.MAX_VALUE) return;
            final int quoi = parDuree <= parTaille ? MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                : MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED;
            limite = () -> {
                if (getState() == STATE_RECORDING && getInfoListener() != null)
                    getInfoListener().onInfo(reel, quoi, 0);
            };
            // Unlike Android, reaching the limit only sends the info; recording is not stopped.
            principal.postDelayed(limite, Math.min(parDuree, parTaille));
        }

        /** À l'arrêt : le MP4 (ftyp, moov avec sa durée, mdat) ; trop court, l'arrêt échoue. */
        @Implementation
        @Override
        protected void stop() {
            if (limite != null) principal.removeCallbacks(limite);
            long duree = SystemClock.uptimeMillis() - debut;
            super.stop();
            if (duree < 100) throw new RuntimeException("stop failed.");
            long donnees = debitTotal() * duree / 8000;
            if (getMaxFileSize() > 0) donnees = Math.min(donnees, getMaxFileSize() - 160);
            // The size follows elapsed time times bit rate, not recorded data: 12,096,000 bit/s
            // for 2000 ms gives 3,024,000 bytes of mdat.
            try (DataOutputStream o = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
                o.writeInt(32); o.writeBytes("ftypisom"); o.writeInt(0x200);
                o.writeBytes("isomiso2avc1mp41");
                o.writeInt(116); o.writeBytes("moov");
                o.writeInt(108); o.writeBytes("mvhd"); o.writeInt(0); o.writeInt(0); o.writeInt(0);
                o.writeInt(1000); o.writeInt((int) duree); o.writeInt(0x10000); o.writeShort(0x100);
                o.write(new byte[10]);
                int[] matrice = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
                for (int m : matrice) o.writeInt(m);
                o.write(new byte[24]); o.writeInt(2);
                o.writeInt((int) (donnees + 8)); o.writeBytes("mdat");
                byte[] bloc = new byte[65536];
                for (long reste = donnees; reste > 0; reste -= bloc.length)
                    o.write(bloc, 0, (int) Math.min(bloc.length, reste));
            } catch (IOException e) { throw new RuntimeException(e); }
        }
    }

    /** L'écran sous la page : sa surface arrive au premier affichage, comme sur un téléphone. */
    @Implements(TextureView.class)
    public static class Ecran extends ShadowTextureView {
        @RealObject private TextureView reel;

        @Implementation
        protected void onVisibilityChanged(View vue, int visibilite) {
            if (visibilite != View.VISIBLE || reel.getSurfaceTexture() != null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (reel.getSurfaceTexture() != null) return;
                // Unlike Android, the surface comes on the first VISIBLE change, not when the view
                // is drawn in a hardware-accelerated window.
                SurfaceTexture st = new SurfaceTexture(0);
                reel.setSurfaceTexture(st);
                if (reel.getSurfaceTextureListener() != null)
                    reel.getSurfaceTextureListener().onSurfaceTextureAvailable(st, reel.getWidth(), reel.getHeight());
            });
        }
    }
}
