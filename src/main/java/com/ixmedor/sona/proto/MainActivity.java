/*
 * Hosts one WebView that runs the bundled sona.html interface, registers the native JavaScript
 * bridges, and then serves as the interface's local server and system glue. Requests to the local
 * host under /pieces/ are answered from files in the private "pieces" folder, which are written
 * through SonaCoffre's cipher stream, with support for a single byte range. Requests under /pdf/
 * are decrypted into a cache copy and rendered page by page with PdfRenderer, all under one lock.
 * File chooser requests start a camera, gallery or document picker, and the result comes back
 * through onActivityResult and the saved choixFichier callback. Native events reach the page only
 * through evaluateJavascript on the UI thread, and plain cache copies are purged at creation,
 * resume and destruction.
 */
package com.ixmedor.sona.proto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/* Activite principale : heberge la WebView de l'interface locale
 * (sona.html) et les ponts JavaScript natifs. */
public class MainActivity extends Activity {

    /**
     * Request code of the chooser started by onShowFileChooser. Once the SonaGoogle and video
     * cases are handled, onActivityResult ignores any result that does not carry this code.
     */
    private static final int REQ_FICHIER = 43;
    /**
     * Package-visible. onActivityResult sends its result to lireVideo, or to rendreVideo when the
     * pick is cancelled or carries no data.
     */
    static final int REQ_VIDEO = 47;   // video choisie depuis le telephone
    /**
     * The only WebView. It is set to null when its render process dies, just before recreate(),
     * which is why signalerVisibilite and onSaveInstanceState check for null.
     */
    private WebView vue;
    /**
     * Pending chooser callback from the page, kept until onActivityResult answers it. It is reset
     * to null after each answer so it is never answered twice, and a new chooser answers any
     * pending one with null first.
     */
    ValueCallback<Uri[]> choixFichier;
    /**
     * Replaced each time a chooser opens. onActivityResult compares its size with the returned
     * URI, then schedules its deletion if it is a MediaStore entry.
     */
    private Uri uriCapture;     // destination de la photo prise par l'appareil
    /* Vrai quand la destination de la capture est une entree MediaStore,
     * supprimee peu apres le retour. */
    private boolean captureMediaStore = false;

    /**
     * Registered in onCreate and unregistered in onDestroy. It reports only downloads whose id was
     * placed in idsTelechargement.
     */
    private BroadcastReceiver finTelechargement;  // fin des telechargements lances par l'interface

    /* Travaux en arriere-plan sur un pool fixe de 3 threads. */
    final Set<Long> idsTelechargement =
            Collections.synchronizedSet(new HashSet<Long>());  // ids des telechargements attendus
    /**
     * Three worker threads shared by piece migration and the startup vault check. onDestroy shuts
     * the pool down, after which enFond falls back to plain threads.
     */
    private final ExecutorService travaux = Executors.newFixedThreadPool(3);
    /**
     * execute throws once the pool has been shut down in onDestroy. The catch then starts a new
     * thread, so the task still runs.
     */
    void enFond(Runnable tache) {
        try { travaux.execute(tache); }
        catch (Exception e) { new Thread(tache).start(); }
    }

    /* Permissions BLE requises selon la version d'Android (API 31 = Android 12). */
    static String[] permissionsRequises() {
        // From API 31 the Bluetooth scan and connect permissions are requested. Older versions ask
        // for fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return new String[]{ Manifest.permission.BLUETOOTH_SCAN,
                                 Manifest.permission.BLUETOOTH_CONNECT };
        return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
    }
    /**
     * Returns true only when every permission from permissionsRequises is granted. A single
     * refusal returns false.
     */
    static boolean permissionsBle(Activity a) {
        for (String p : permissionsRequises())
            if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }
    /**
     * The request is posted to the UI thread so this can be called from a bridge thread. The
     * answer arrives in onRequestPermissionsResult under code 42, which passes it to
     * SonaBle.instance.
     */
    static void demanderPermissionsBle(final Activity a) {
        a.runOnUiThread(new Runnable() { public void run() {
            a.requestPermissions(permissionsRequises(), 42);
        }});
    }

    /* Stockage interne des pieces ; le contenu est chiffre par SonaCoffre
     * lors de l'ecriture. */
    File dossierPieces() {
        // Created on demand. A failed mkdirs is not checked here; later writes into the folder
        // then fail with their own IOException.
        File d = new File(getFilesDir(), "pieces");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * An id starts with a letter or digit and continues with up to 80 letters, digits, underscores
     * or hyphens, so it is at most 81 characters and never holds a dot or a slash. For example
     * "gal1712" passes, while "../x" and "a.b" fail.
     */
    private static boolean idPieceValide(String id) {
        return id != null && id.matches("^[A-Za-z0-9][A-Za-z0-9_-]{0,80}$");
    }

    /**
     * Returns null for an invalid id, and every caller treats null as an absent piece (404, null
     * URL or no PDF). Each piece is stored as <id>.bin, with its MIME type in <id>.type beside it.
     */
    File fichierPiece(String id) {
        if (!idPieceValide(id)) return null;
        return new File(dossierPieces(), id + ".bin");
    }

    /**
     * Reads at most 200 bytes of the .type file in a single read and trims them. A missing, empty
     * or unreadable file gives application/octet-stream.
     */
    String typePiece(String id) {
        try {
            File f = new File(dossierPieces(), id + ".type");
            if (f.exists()) {
                byte[] b = new byte[200];
                FileInputStream fis = new FileInputStream(f);
                int n = fis.read(b); fis.close();
                if (n > 0) return new String(b, 0, n, "UTF-8").trim();
            }
        } catch (Exception ignore) {}
        return "application/octet-stream";
    }

    /**
     * A null type writes an empty file, which typePiece later reports as application/octet-stream.
     * Write errors are swallowed, leaving the piece with no type file.
     */
    private void ecrireTypePiece(String id, String type) {
        try {
            FileOutputStream fos = new FileOutputStream(new File(dossierPieces(), id + ".type"));
            fos.write((type == null ? "" : type).getBytes("UTF-8")); fos.close();
        } catch (Exception ignore) {}
    }

    /* Ecrit la piece chiffree dans un fichier .part puis le renomme ;
     * renvoie le nombre d'octets en clair. */
    long ecrirePiece(File destination, String id, InputStream in, String mime)
            throws IOException {
        // The piece is written to a .part sibling first, so a reader never sees a half-written
        // .bin. On any failure the .part file is deleted and the error is rethrown as an
        // IOException.
        File tmp = new File(destination.getPath() + ".part");
        long total = 0;
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            // Every byte passes through SonaCoffre's cipher stream, so total counts plain bytes,
            // not the size on disk.
            out = SonaCoffre.fluxChiffrement(out);
            byte[] buf = new byte[32768]; int n;
            // The copy ends on a read that returns 0 or -1.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); total += n; }
            // The cipher stream is closed and out nulled before the rename. Its last bytes
            // therefore reach the file before it takes the final name, and the finally block does
            // not close it again.
            out.close(); out = null;
            // A failed rename deletes the temporary file and fails the call. The type file is
            // written only once the .bin is in place.
            if (!tmp.renameTo(destination)) { tmp.delete(); throw new IOException("renommage"); }
            ecrireTypePiece(id, mime);
            return total;
        } catch (Exception e) {
            tmp.delete();
            // Non-IO exceptions are wrapped so callers only handle IOException. The message is
            // turned into text even when it is null.
            throw e instanceof IOException ? (IOException) e
                : new IOException(String.valueOf(e.getMessage()), e);
        } finally {
            // The input is closed on every path, including success, so the caller hands over
            // ownership of the stream.
            try { in.close(); } catch (Exception ignore) {}
            if (out != null) try { out.close(); } catch (Exception ignore) {}
        }
    }

    /* Chiffre en arriere-plan une piece encore stockee en clair. */
    private void migrerPiece(final File f) {
        // Does nothing while SonaCoffre is not active, or while the same path is already in
        // migrationsEnCours, because add returns false for a path already present. Repeated
        // requests for a plain piece therefore start at most one migration at a time.
        if (!SonaCoffre.actif() || !migrationsEnCours.add(f.getPath())) return;
        enFond(new Runnable() { public void run() {
            // The encrypted copy goes to a .enc sibling and replaces the original by rename only
            // once complete. A failed rename or any error deletes the copy and leaves the plain
            // file unchanged.
            File tmp = new File(f.getPath() + ".enc");
            try (InputStream in = new FileInputStream(f);
                 FileOutputStream brut = new FileOutputStream(tmp)) {
                OutputStream out = SonaCoffre.fluxChiffrement(brut);
                byte[] b = new byte[32768]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                // The cipher stream is closed before the rename so all encrypted bytes are on disk
                // when the file is swapped.
                out.close(); in.close();
                if (!tmp.renameTo(f)) tmp.delete();
            } catch (Exception ignore) {
                tmp.delete();
            } finally {
                // The path is always removed, so a failed migration is tried again the next time
                // the piece is served.
                migrationsEnCours.remove(f.getPath());
            }
        }});
    }
    /**
     * Paths whose migration is under way. The set is synchronized because workers remove entries
     * while request threads add them.
     */
    private final Set<String> migrationsEnCours =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Keeps only regular files ending in .bin, leaving out the .type, .part and .enc siblings. An
     * unreadable folder gives an empty array rather than null.
     */
    File[] fichiersPieces() {
        File[] f = dossierPieces().listFiles();
        ArrayList<File> out = new ArrayList<File>();
        if (f != null) for (File x : f) {
            if (x.isFile() && x.getName().endsWith(".bin")) out.add(x);
        }
        return out.toArray(new File[0]);
    }

    /**
     * Stores the bytes as a piece and returns its address under /pieces/ on the local host.
     * Returns null when the id is invalid, the bytes are null or the write fails.
     */
    String garderPieceCamera(String id, byte[] octets, String mime) {
        File f = fichierPiece(id);
        if (f == null || octets == null) return null;
        try { ecrirePiece(f, id, new ByteArrayInputStream(octets), mime); }
        catch (Exception e) { return null; }
        return "https://sona.local/pieces/" + id;
    }

    /**
     * Calls window.onPieceLocale only when the page defines it. The id and MIME type are
     * JSON-quoted so quotes in them cannot break the script, and a null type is sent as an empty
     * string.
     */
    void direPieceLocale(String id, boolean ok, long bytes, String mime) {
        final String js = "window.onPieceLocale && onPieceLocale("
            + JSONObject.quote(id) + ", " + (ok ? "true" : "false")
            + ", " + bytes + ", " + JSONObject.quote(mime == null ? "" : mime) + ");";
        runOnUiThread(new Runnable() { public void run() { vue.evaluateJavascript(js, null); } });
    }

    /* Rendu PDF natif via l'API PdfRenderer d'Android. Le document ouvert
     * est conserve tant que l'identifiant demande reste le meme. */
    private PdfRenderer pdfRendu;
    /**
     * Id of the piece the open renderer belongs to. moteurPdf reuses the renderer only while this
     * matches.
     */
    private String pdfRenduId;
    /**
     * Descriptor of the plain cache copy. fermerPdf closes it together with the renderer.
     */
    private ParcelFileDescriptor pdfFd;
    /**
     * Guards the three PDF fields. pdfInfo, pdfPage and purgerPdf take it because request
     * interception runs off the UI thread, and PdfRenderer allows only one open page at a time.
     */
    private final Object verrouPdf = new Object();

    /**
     * Cache folder holding decrypted PDF copies named <id>.pdf. purgerPdf empties it.
     */
    private File dossierPdf() {
        File d = new File(getCacheDir(), "pdf");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /* Supprime les captures du cache plus anciennes que delaiMs. */
    private void purgerCaptures(long delaiMs) {
        // A delay of 0 deletes every capture whose modification time is not in the future.
        // onResume passes one hour, so a capture made 30 minutes ago stays and one made 2 hours
        // ago is removed.
        try {
            File[] fichiers = new File(getCacheDir(), "captures").listFiles();
            long limite = System.currentTimeMillis() - delaiMs;
            // listFiles returns null while the captures folder does not exist yet.
            if (fichiers == null) return;
            for (File f : fichiers) {
                if (f.isFile() && f.lastModified() <= limite) f.delete();
            }
        } catch (Exception ignore) {}
    }

    /* Ferme le document ouvert et supprime les copies en clair du cache PDF. */
    private void purgerPdf() {
        // The renderer and descriptor are closed under the lock before the copies are deleted, so
        // no open page is reading a file being removed.
        synchronized (verrouPdf) { fermerPdf(); }
        try {
            File[] fichiers = dossierPdf().listFiles();
            if (fichiers == null) return;
            for (File f : fichiers) f.delete();
        } catch (Exception ignore) {}
    }

    /**
     * Closes the renderer before its descriptor and clears all three fields even when a close
     * fails. Callers must hold verrouPdf.
     */
    private void fermerPdf() {
        try { if (pdfRendu != null) pdfRendu.close(); } catch (Exception ignore) {}
        try { if (pdfFd != null) pdfFd.close(); } catch (Exception ignore) {}
        pdfRendu = null; pdfFd = null; pdfRenduId = null;
    }

    /**
     * Must be called with verrouPdf held. The open renderer is reused for the same id; any other
     * id closes it first, so at most one PDF is open.
     */
    private PdfRenderer moteurPdf(String id) {
        if (pdfRendu != null && id.equals(pdfRenduId)) return pdfRendu;
        fermerPdf();

        File source = fichierPiece(id);
        // An invalid id or an absent piece gives null, which the interceptor turns into a 404.
        if (source == null || !source.exists()) return null;
        try {
            File clair = new File(dossierPdf(), id + ".pdf");
            // An existing non-empty plain copy is reused without decrypting again. An empty copy
            // is written anew.
            if (!clair.exists() || clair.length() == 0) {
                // Pieces not yet migrated are copied as they are; encrypted ones go through the
                // decrypting stream.
                try (InputStream in = SonaCoffre.estChiffre(source)
                        ? SonaCoffre.fluxDechiffrement(new FileInputStream(source))
                        : new FileInputStream(source);
                     FileOutputStream out = new FileOutputStream(clair)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            // PdfRenderer needs a seekable file descriptor, so the piece is first decrypted into a
            // real file instead of being streamed.
            pdfFd = ParcelFileDescriptor.open(clair,
                ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRendu = new PdfRenderer(pdfFd);
            pdfRenduId = id;
            return pdfRendu;
        } catch (Exception e) {
            // On failure all state is reset and a clear copy cut short is removed, so the next
            // request tries again from scratch.
            fermerPdf();
            new File(dossierPdf(), id + ".pdf").delete();
            return null;
        }
    }

    /**
     * Builds JSON such as {"pages":2,"tailles":[[612,792],[595,842]]}, giving each page's width
     * and height in points. Any failure, including a missing renderer, gives null and so a 404.
     */
    private byte[] pdfInfo(String id) {
        synchronized (verrouPdf) {
            PdfRenderer r = moteurPdf(id);
            if (r == null) return null;
            try {
                StringBuilder s = new StringBuilder("{\"pages\":"
                    + r.getPageCount() + ",\"tailles\":[");
                for (int i = 0; i < r.getPageCount(); i++) {
                    // Each page is closed before the next one is opened, as PdfRenderer requires.
                    PdfRenderer.Page p = r.openPage(i);
                    s.append(i > 0 ? "," : "").append("[")
                     .append(p.getWidth()).append(",").append(p.getHeight())
                     .append("]");
                    p.close();
                }
                return s.append("]}").toString().getBytes("UTF-8");
            } catch (Exception e) { return null; }
        }
    }

    /**
     * Pages are numbered from 1 in the URL and from 0 in PdfRenderer. A number outside 1 to the
     * page count gives null.
     */
    private byte[] pdfPage(String id, int num, int largeur) {
        synchronized (verrouPdf) {
            PdfRenderer r = moteurPdf(id);
            if (r == null || num < 1 || num > r.getPageCount()) return null;
            Bitmap bmp = null;
            PdfRenderer.Page p = null;
            try {
                p = r.openPage(num - 1);
                // The height keeps the page's aspect ratio at the requested width. A 612 by 792
                // page at width 1080 gives round(1080 × 792 / 612) = 1398 pixels. Both max calls
                // guard against a zero width or a zero result.
                int hauteur = Math.max(1, Math.round(largeur
                    * ((float) p.getHeight()) / Math.max(1, p.getWidth())));
                bmp = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
                // The bitmap is painted white first, because rendering leaves unpainted areas
                // transparent and JPEG keeps no alpha channel.
                bmp.eraseColor(Color.WHITE);
                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                p.close(); p = null;
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                // JPEG at quality 85 keeps responses small. The bitmap is recycled in finally once
                // its bytes have been copied out.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, s);
                return s.toByteArray();
            } catch (Exception e) {
                return null;
            } catch (OutOfMemoryError erreur) {
                return null;   // seule la page echoue
            } finally {
                // A page left open by a failure is closed, or no other page could be opened.
                if (p != null) p.close();
                if (bmp != null) bmp.recycle();
            }
        }
    }

    /* Destination de la prise de vue : sur Android 10+, une entree MediaStore
     * temporaire (supprimee plus tard) ; sinon le fournisseur de fichiers de
     * l'application. */
    private Uri creerUriCapture(File f) {
        // Reset first, so a fallback to the file provider is never taken for a MediaStore entry
        // that supprimerCapturePlusTard would delete.
        captureMediaStore = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                v.put(MediaStore.Images.Media.RELATIVE_PATH,
                    "Pictures/IXMEDOR-temporaire");
                // IS_PENDING marks the entry as still being written, which hides it from other
                // apps while the flag is set.
                v.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                // Only a non-null insert counts as a MediaStore destination. A null result or an
                // exception falls through to the file-provider address.
                if (uri != null) { captureMediaStore = true; return uri; }
            } catch (Exception ignoree) {}
        }
        // The fallback names the file inside the cache captures folder through the app's
        // file-provider authority. Nothing creates the file here.
        return Uri.parse(
            "content://com.ixmedor.sona.proto.fichiers/captures/" + f.getName());
    }

    /**
     * The size is read from an opened descriptor. -1 stands for null, unreadable or unknown, so it
     * never beats a real size in the comparisons of onActivityResult.
     */
    private long tailleUri(Uri u) {
        if (u == null) return -1;
        try (ParcelFileDescriptor pfd =
                 getContentResolver().openFileDescriptor(u, "r")) {
            return pfd == null ? -1 : pfd.getStatSize();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * May be called from any thread. The toast is posted to the UI thread and any failure is
     * ignored.
     */
    void avertir(final String message) {
        runOnUiThread(new Runnable() { public void run() {
            try { Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show(); }
            catch (Exception ignore) {}
        }});
    }

    /**
     * Builds a one-entry JSON object for journalPage. A failed put returns the empty object.
     */
    static JSONObject detail(String k, String v) {
        JSONObject o = new JSONObject();
        try { o.put(k, v); } catch (Exception ignore) {}
        return o;
    }

    /* Transmet un evenement au journal de sona.html. */
    void journalPage(final String action, final String texte, final JSONObject detail) {
        // Action and text are JSON-quoted and detail is inlined as a JSON literal, so detail must
        // not be null. The call is wrapped in try/catch so a missing or failing journalApp raises
        // no page error.
        final String js = "try{ if(window.journalApp) journalApp("
            + JSONObject.quote(action) + "," + JSONObject.quote(texte) + ","
            + detail.toString() + "); }catch(e){}";
        runOnUiThread(new Runnable() { public void run() {
            vue.evaluateJavascript(js, null);
        }});
    }

    /* Supprime l'entree MediaStore de la capture 15 minutes plus tard. */
    private void supprimerCapturePlusTard(final Uri u) {
        // Only MediaStore entries are deleted; file-provider captures are left to purgerCaptures.
        // The delete runs on the main looper after 15 × 60 × 1000 = 900000 ms.
        if (u == null || !captureMediaStore) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try { getContentResolver().delete(u, null, null); }
                catch (Exception ignoree) {}
            }
        }, 15 * 60 * 1000L);
    }

    /* Retour de l'appareil photo ou de la galerie. Le fichier retenu se
     * choisit sur la TAILLE : une capture d'au moins 5000 octets, au moins
     * aussi lourde que le fichier renvoye, l'emporte. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQ_COMPTE and REQ_AUTORISATION belong to SonaGoogle and are checked first, so they
        // never reach the chooser handling.
        if ((requestCode == SonaGoogle.REQ_COMPTE || requestCode == SonaGoogle.REQ_AUTORISATION)
                && google != null) {
            google.resultat(requestCode, resultCode, data);
            return;
        }
        // Video picks are handled apart from the chooser and never touch choixFichier.
        if (requestCode == REQ_VIDEO) {
            /* Video choisie sur le telephone, lue en arriere-plan. */
            final Uri u = (data != null) ? data.getData() : null;
            // A cancel passes an empty error, so the page gets the empty callback with no journal
            // entry. Any other failure is logged as "aucune video".
            if (resultCode != RESULT_OK || u == null) {
                rendreVideo(null, resultCode == RESULT_CANCELED ? "" : "aucune video");
                return;
            }
            // lireVideo reads on its own thread, keeping the UI thread free while up to 24 MB are
            // copied.
            lireVideo(u);
            return;
        }
        // A chooser result with no pending callback is dropped.
        if (requestCode != REQ_FICHIER || choixFichier == null) return;
        JSONObject j = new JSONObject();
        Uri[] resultat = null;
        try {
            // j gathers the diagnostics that go to the page journal under KYC-05, whatever the
            // outcome.
            j.put("resultat", resultCode == RESULT_OK ? "ok" : "code " + resultCode);
            j.put("mediastore", captureMediaStore);
            if (resultCode == RESULT_OK) {
                Uri retour = (data != null) ? data.getData() : null;
                // Some pickers return a single selection only as ClipData, so its one item is
                // taken as the returned URI.
                if (retour == null && data != null && data.getClipData() != null
                        && data.getClipData().getItemCount() == 1) {
                    retour = data.getClipData().getItemAt(0).getUri();
                }
                // selection multiple : toutes les URI sont transmises
                if (data != null && data.getClipData() != null
                        && data.getClipData().getItemCount() > 1) {
                    // A multiple selection skips the size comparison and is passed on in picker
                    // order.
                    ClipData clip = data.getClipData();
                    resultat = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        resultat[i] = clip.getItemAt(i).getUri();
                    }
                    j.put("retenu", "plusieurs (" + resultat.length + ")");
                    journalPage("KYC-05", "retour de la galerie : plusieurs fichiers", j);
                    choixFichier.onReceiveValue(resultat);
                    choixFichier = null;
                    supprimerCapturePlusTard(uriCapture);
                    return;
                }
                // Both sizes are -1 when unknown. With capture 250000 and returned 0, the capture
                // is chosen. With capture 0 and returned 80000, the returned file is chosen. With
                // capture 1200 and no returned URI, the capture is still chosen, as a small one.
                long tailleCapture = tailleUri(uriCapture);
                long tailleRetour = tailleUri(retour);
                j.put("taille_capture", tailleCapture);
                j.put("uri_renvoyee", retour != null);
                j.put("taille_renvoyee", tailleRetour);
                // vignette only records whether a thumbnail came back in the extras. It is logged
                // and never used as the result.
                j.put("vignette", data != null && data.getExtras() != null
                    && data.getExtras().get("data") != null);
                // A capture of at least 5000 bytes wins whenever the returned file is no larger,
                // including when the returned size is -1.
                if (tailleCapture >= 5000 && tailleCapture >= tailleRetour) {
                    resultat = new Uri[]{ uriCapture };
                    j.put("retenu", "capture");
                } else if (retour != null && tailleRetour >= 5000) {
                    resultat = new Uri[]{ retour };
                    j.put("retenu", "renvoyee");
                } else if (retour != null) {
                    resultat = new Uri[]{ retour };
                    j.put("retenu", "renvoyee (petite)");
                } else if (tailleCapture > 0) {
                    // appareil qui ne renvoie rien mais a ecrit le fichier
                    resultat = new Uri[]{ uriCapture };
                    j.put("retenu", "capture (petite)");
                }
            }
        } catch (Exception e) { try { j.put("erreur", String.valueOf(e.getMessage())); } catch (Exception x) {} }
        // Every single or empty outcome ends here, cancellations and exceptions included. resultat
        // stays null unless a rule above chose a file, and null tells the WebView that nothing was
        // picked.
        journalPage("KYC-05", "retour de l'appareil photo ou de la galerie", j);
        choixFichier.onReceiveValue(resultat);
        choixFichier = null;
        // Scheduled on every path that answers the callback.
        supprimerCapturePlusTard(uriCapture);
    }

    /* Supprime le dossier "modeles" et son contenu. */
    private void supprimerModeleEmbarque() {
        // Only the folder's direct entries are deleted before the folder itself, and all errors
        // are ignored.
        try {
            File dossier = new File(getFilesDir(), "modeles");
            if (!dossier.isDirectory()) return;
            File[] entrees = dossier.listFiles();
            if (entrees != null) {
                for (File f : entrees) f.delete();
            }
            dossier.delete();
        } catch (Exception ignore) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground removes captures older than one hour, then tells the page
        // it is visible.
        purgerCaptures(60 * 60 * 1000L);
        signalerVisibilite("visible");
    }
    @Override
    protected void onDestroy() {
        // Plain PDF copies and all captures are removed first. The receiver, pool, BLE session and
        // WebView follow, each in its own try so one failure does not skip the rest.
        purgerPdf();
        purgerCaptures(0);
        try { if (finTelechargement != null) unregisterReceiver(finTelechargement); } catch (Exception ignore) {}
        // shutdown lets tasks already queued finish. Later enFond calls fall back to new threads.
        try { travaux.shutdown(); } catch (Exception ignore) {}
        // deconnecte et oublie la session BLE
        try {
            // SonaBle.instance is static. Clearing it means a recreated activity does not find
            // this activity's session.
            if (SonaBle.instance != null) {
                SonaBle.instance.deconnecter();
                SonaBle.instance = null;
            }
        } catch (Exception ignore) {}
        // The WebView is detached from its parent before destroy is called.
        try { if (vue != null && vue.getParent() instanceof ViewGroup) ((ViewGroup) vue.getParent()).removeView(vue); if (vue != null) vue.destroy(); } catch (Exception ignore) {}
        super.onDestroy();
    }

    /* Capture arretee quand l'activite n'est plus au premier plan. */
    @Override
    protected void onPause() {
        // SonaCamera capture stops on every pause, before the page is told it is hidden.
        if (camera != null) camera.arreter();
        signalerVisibilite("cachee");
        super.onPause();
    }

    /* Previent sona.html que l'application est visible ou cachee. */
    private void signalerVisibilite(String etat) {
        // vue is null between a render-process loss and the recreated activity.
        if (vue == null) return;
        // etat comes only from the two literals passed by onResume and onPause, which is why it is
        // inlined inside quotes without escaping.
        try { vue.evaluateJavascript(
            "try{ if(window.sonaVisibilite) sonaVisibilite('" + etat + "'); }catch(e){}",
            null); }
        catch (Exception ignore) {}
    }

    /**
     * Created in onCreate and exposed to the page as SONAGOOGLE. onActivityResult and onNewIntent
     * forward to it.
     */
    private SonaGoogle google;
    /**
     * Shares the FrameLayout with the WebView and is exposed as SONACAM. onPause stops it.
     */
    private SonaCamera camera;  // camera native

    /* Retour par lien : l'URI recue est transmise a SonaGoogle. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest link. A data URI is passed to
        // SonaGoogle only once SonaGoogle exists.
        setIntent(intent);
        if (intent != null && intent.getData() != null
                && google != null) google.retour(intent.getData());
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);

        /* bloque les captures d'ecran et l'apercu dans les applications recentes */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                             WindowManager.LayoutParams.FLAG_SECURE);

        /* Nettoyage au lancement : aucune copie en clair laissee par une
         * session precedente. */
        purgerPdf();
        purgerCaptures(0);

        /* Prepare le coffre ; journalise l'usage d'une cle logicielle. */
        SonaCoffre.preparer(this);
        // One SonaBase serves both for the startup journal entry and as the page's SONABASE
        // bridge.
        final SonaBase base = new SonaBase(this);
        // The vault check runs on the pool. SYS-97 is written only when SonaCoffre is inactive and
        // reports a software key.
        enFond(new Runnable() { public void run() {
            if (!SonaCoffre.actif() && SonaCoffre.logiciel()) {
                base.journaliser("SYS-97", "coffre materiel indisponible : cle logicielle derivee du mot de passe, exigee a chaque ouverture");
            }
        }});

        /* Telechargements : la fin d'un telechargement connu est transmise a sona.html. */
        finTelechargement = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent it) {
                try {
                    // -1 when the broadcast carries no id; that value is never in the set.
                    long id = it.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    /* Ignore un telechargement non lance par l'application. */
                    if (!idsTelechargement.remove(id)) return;
                    android.app.DownloadManager dm = (android.app.DownloadManager)
                        getSystemService(Context.DOWNLOAD_SERVICE);
                    // Status, reason and local path come from the DownloadManager row. A missing
                    // row leaves "inconnu" and an empty path.
                    android.database.Cursor cu = dm.query(new android.app.DownloadManager.Query().setFilterById(id));
                    String statut = "inconnu", chemin = "";
                    if (cu != null && cu.moveToFirst()) {
                        int st = cu.getInt(cu.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
                        int raison = cu.getInt(cu.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON));
                        chemin = cu.getString(cu.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI));
                        // A failed download is reported as "echec" followed by its numeric reason.
                        statut = (st == android.app.DownloadManager.STATUS_SUCCESSFUL) ? "ok" : "echec " + raison;
                    }
                    if (cu != null) cu.close();
                    // The id is inserted as a number; status and path are JSON-quoted, and a null
                    // path becomes empty.
                    String js = "window.onTelechargementFini && onTelechargementFini(" + id + ", "
                        + JSONObject.quote(statut) + ", " + JSONObject.quote(chemin == null ? "" : chemin) + ");";
                    // A receiver registered like this runs on the main thread, so
                    // evaluateJavascript is called directly.
                    vue.evaluateJavascript(js, null);
                } catch (Exception ignore) {}
            }
        };
        // From API 33 registerReceiver takes an explicit export flag. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(finTelechargement,
            new android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED);
        else registerReceiver(finTelechargement,
            new android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        vue = new WebView(this);

        final WebSettings s = vue.getSettings();
        s.setJavaScriptEnabled(true);          // interface SONA
        s.setDomStorageEnabled(true);          // stockage local de l'interface
        s.setAllowFileAccess(false);           // pas d'acces aux fichiers du telephone
        s.setMediaPlaybackRequiresUserGesture(false);
        // taille de texte fixe, sans zoom
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);

        // Each name becomes a global object in the page. All bridges are registered before
        // loadUrl, the load from which the page can see them.
        vue.addJavascriptInterface(new SonaPont(this), "SONAPont");

        // Clears the "modeles" folder on every launch.
        supprimerModeleEmbarque();

        // Kept in a field because onActivityResult and onNewIntent forward to it.
        google = new SonaGoogle(this, vue);
        vue.addJavascriptInterface(google, "SONAGOOGLE");
        // Pont BLE (scan/connexion).
        vue.addJavascriptInterface(new SonaBle(this, vue), "SONABLE");
        vue.addJavascriptInterface(new SonaReseau(this, vue), "SONARESEAU");
        vue.addJavascriptInterface(base, "SONABASE");
        vue.addJavascriptInterface(new SonaCoffre(this), "SONACOFFRE");
        vue.addJavascriptInterface(new SonaVisage(), "SONAVISAGE");
        vue.addJavascriptInterface(new SonaBiometrie(this, vue), "SONABIO");

        vue.setWebViewClient(new WebViewClient() {
            /* Navigation limitee a l'interface locale : un lien web s'ouvre
             * dans le navigateur du systeme, la WebView reste sur SONA. */
            private boolean navigationRefusee(String url) {
                // A null URL is refused and nothing is opened.
                if (url == null) return true;
                // Bundled assets, the local host and about:blank stay inside the WebView.
                if (url.startsWith("file:///android_asset/")
                        || url.startsWith("https://sona.local/")
                        || url.equals("about:blank")) return false;   // notre interface
                // Other http and https links open in the system browser and are refused here. Any
                // other scheme is refused without leaving the app.
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url))); } catch (Exception ignore) {}
                }
                return true;
            }
            // Both overloads go through the same rule.
            @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r) {
                return navigationRefusee(r != null && r.getUrl() != null ? r.getUrl().toString() : null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return navigationRefusee(url);
            }
            /* Si le processus de rendu meurt, la vue est detruite et
             * l'activite recreee. */
            @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
                // didCrash is read only from API 26; otherwise the log says the system killed the
                // renderer.
                android.util.Log.w("SONA", "moteur de rendu perdu (" + ((d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && d.didCrash()) ? "plantage" : "tue par le systeme") + ") : relance");
                try { if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v); v.destroy(); } catch (Exception ignore) {}
                // vue is cleared before recreate so methods that guard on null skip the destroyed
                // view.
                vue = null;
                // Returning true tells WebView the loss was handled, so the app process is not
                // ended with it.
                recreate();
                return true;   // consomme : la vue est detruite
            }
            /* Sert les pieces locales (/pieces/, avec requetes Range) et le
             * rendu des PDF (/pdf/<id>/info ou /pdf/<id>/<page>). */
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                    android.webkit.WebResourceRequest r) {
                // Runs on a WebView background thread, not the UI thread, which is why the PDF
                // work takes verrouPdf.
                try {
                    Uri uri = r.getUrl();
                    if (uri != null && "sona.local".equals(uri.getHost())
                            && uri.getPath() != null && uri.getPath().startsWith("/pieces/")) {
                        // The last segment is checked by fichierPiece, so only a valid id reaches
                        // the disk.
                        String id = uri.getLastPathSegment();
                        File f = fichierPiece(id);
                        // Every answer, errors included, allows any origin and forbids caching.
                        HashMap<String, String> h = new HashMap<String, String>();
                        h.put("Access-Control-Allow-Origin", "*");
                        h.put("Cache-Control", "no-store");
                        if (f == null || !f.exists()) {
                            return new WebResourceResponse("text/plain", "utf-8", 404,
                                "Absente", h, new ByteArrayInputStream(new byte[0]));
                        }
                        boolean chiffre = SonaCoffre.estChiffre(f);
                        // The size reported is the plain size: from SonaCoffre for an encrypted
                        // file, from the file length otherwise.
                        long taille = chiffre ? SonaCoffre.tailleClaire(f) : f.length();
                        InputStream fluxPiece;
                        try {
                            // The stream itself tells whether it is encrypted, so a piece that its
                            // migration renames in the meantime is still served in clear.
                            fluxPiece = SonaCoffre.fluxDechiffrement(new FileInputStream(f));
                        } catch (IOException e) {
                            return new WebResourceResponse("text/plain", "utf-8", 500,
                                "Illisible", h, new ByteArrayInputStream(new byte[0]));
                        }
                        // Serving a piece still stored in plain schedules its encryption through
                        // migrerPiece.
                        if (!chiffre) migrerPiece(f);
                        h.put("Accept-Ranges", "bytes");
                        h.put("Access-Control-Expose-Headers", "Content-Length, Content-Range, Accept-Ranges");
                        String range = null;
                        try {
                            Map<String, String> rh = r.getRequestHeaders();
                            // Both capitalisations of the header name are tried.
                            if (rh != null) { range = rh.get("Range"); if (range == null) range = rh.get("range"); }
                        } catch (Exception ignoree) {}
                        // With no Range header, a unit other than bytes, or a size of zero or
                        // less, the whole piece is sent with status 200.
                        if (range == null || !range.startsWith("bytes=") || taille <= 0) {
                            h.put("Content-Length", String.valueOf(taille));
                            return new WebResourceResponse(typePiece(id), null, 200, "OK",
                                    h, fluxPiece);
                        }
                        /* Seule la premiere plage demandee est servie. */
                        String partie = range.substring(6).split(",")[0].trim();
                        // The -1 limit keeps empty parts, so "500-" gives ["500",""] and "-500"
                        // gives ["","500"].
                        String[] bornes = partie.split("-", -1);
                        long debut, fin;
                        try {
                            // Suffix form: "bytes=-500" on a 2000-byte piece gives 1500-1999, and
                            // a suffix larger than the piece starts at 0.
                            if (bornes[0].length() == 0) {
                                long suffixe = Long.parseLong(bornes[1]);
                                debut = Math.max(0, taille - suffixe); fin = taille - 1;
                            } else {
                                // Start form: "bytes=100-" runs to taille-1, and an end past the
                                // piece is cut, so "bytes=0-9999" on 2000 bytes gives 0-1999.
                                // Unparseable numbers fall back to the whole piece.
                                debut = Long.parseLong(bornes[0]);
                                if (bornes.length > 1 && bornes[1].length() > 0)
                                    fin = Math.min(Long.parseLong(bornes[1]), taille - 1);
                                else fin = taille - 1;
                            }
                        } catch (Exception e) { debut = 0; fin = taille - 1; }
                        // A start past the end, or after the end, answers 416 with the total size.
                        // The stream is closed because no response will take it.
                        if (debut > fin || debut >= taille) {
                            try { fluxPiece.close(); } catch (Exception ignoree) {}
                            h.put("Content-Range", "bytes */" + taille);
                            return new WebResourceResponse("text/plain", "utf-8", 416,
                                "Range Not Satisfiable", h,
                                new ByteArrayInputStream(new byte[0]));
                        }
                        // The decrypted stream cannot seek, so the start is reached by skipping.
                        // When skip makes no progress a single byte is read instead, and end of
                        // stream stops the loop.
                        long reste = debut;
                        while (reste > 0) {
                            long passe = fluxPiece.skip(reste);
                            if (passe <= 0) {
                                if (fluxPiece.read() < 0) break; passe = 1;
                            }
                            reste -= passe;
                        }
                        // For example, 100-199 gives 100 bytes. FluxBorne stops the body after
                        // exactly that many plain bytes.
                        long longueur = fin - debut + 1;
                        h.put("Content-Range", "bytes " + debut + "-" + fin + "/" + taille);
                        h.put("Content-Length", String.valueOf(longueur));
                        return new WebResourceResponse(typePiece(id), null, 206,
                            "Partial Content", h,
                            new FluxBorne(fluxPiece, longueur));
                    }
                    // Anything on the local host outside /pieces/ and /pdf/, and any other host,
                    // gets the default handling.
                    if (uri == null || !"sona.local".equals(uri.getHost())
                            || uri.getPath() == null || !uri.getPath().startsWith("/pdf/")) {
                        return super.shouldInterceptRequest(v, r);
                    }
                    HashMap<String, String> entetes = new HashMap<String, String>();
                    entetes.put("Access-Control-Allow-Origin", "*");
                    entetes.put("Cache-Control", "no-store");
                    // The segments are pdf, id and action. Fewer than three answers 404.
                    java.util.List<String> morceaux = uri.getPathSegments();
                    if (morceaux.size() < 3) return new WebResourceResponse("text/plain", "utf-8", 404,
                        "Absente", entetes, new ByteArrayInputStream(new byte[0]));
                    String id = morceaux.get(1), action = morceaux.get(2);
                    byte[] corps; String type;
                    // "info" returns the JSON from pdfInfo; any other action is read as a page
                    // number.
                    if ("info".equals(action)) { corps = pdfInfo(id); type = "application/json"; }
                    else {
                        // A non-numeric action falls back to page 1.
                        int num = 1; try { num = Integer.parseInt(action); } catch (Exception e) {}
                        int largeur = 1080;
                        try { String w = uri.getQueryParameter("w"); if (w != null) largeur = Integer.parseInt(w); } catch (Exception e) {}
                        // The width comes from the w parameter, 1080 by default, clamped to
                        // 200–2200, so w=5000 renders at 2200 and w=50 at 200.
                        largeur = Math.max(200, Math.min(2200, largeur));
                        corps = pdfPage(id, num, largeur); type = "image/jpeg";
                    }
                    // A null body, whether from an unknown id, a bad page or a render failure,
                    // answers 404.
                    if (corps == null) return new WebResourceResponse("text/plain", "utf-8", 404,
                        "Absente", entetes, new ByteArrayInputStream(new byte[0]));
                    entetes.put("Content-Length", String.valueOf(corps.length));
                    // A charset is given only for JSON; the JPEG bytes take none.
                    return new WebResourceResponse(type,
                        "application/json".equals(type) ? "utf-8" : null, 200, "OK",
                        entetes, new ByteArrayInputStream(corps));
                } catch (Exception e) {
                    // Any exception during interception falls back to the default handling.
                    return super.shouldInterceptRequest(v, r);
                }
            }
        });

        vue.setWebChromeClient(new WebChromeClient() {
            /* Camera et micro accordes seulement a l'origine locale, apres
             * obtention des permissions Android manquantes ; toute autre
             * origine ou ressource est refusee. */
            @Override public void onPermissionRequest(PermissionRequest r) {
                // Only origins from bundled files or the local host may capture; all others are
                // denied at once.
                String ori = (r.getOrigin() == null) ? "" : r.getOrigin().toString();
                if (!(ori.startsWith("file://") || ori.startsWith("https://sona.local/"))) { r.deny(); return; }
                String[] ress = r.getResources();
                boolean media = false, son = false;
                for (String x : ress) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x)) media = true;
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(x)) son = true;
                }
                if (!media && !son) { r.deny(); return; }   // ni camera ni micro -> refus
                // Missing Android permissions are requested and the web request is parked in
                // demandeCamera until code 44 arrives. A second request arriving meanwhile
                // replaces the parked one.
                ArrayList<String> man = new ArrayList<String>();
                if (media && checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                    man.add(Manifest.permission.CAMERA);
                if (son && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED)
                    man.add(Manifest.permission.RECORD_AUDIO);
                // When every needed permission is already held, the request is granted at once.
                if (man.isEmpty()) accorderWeb(r);
                else { demandeCamera = r; requestPermissions(man.toArray(new String[0]), 44); }
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> rappel,
                    FileChooserParams ps) {
                // A chooser opened while another is pending answers the old callback with null, as
                // WebView expects every callback to be answered.
                if (choixFichier != null) choixFichier.onReceiveValue(null);
                choixFichier = rappel;
                try {
                    File dir = new File(getCacheDir(), "captures");
                    if (!dir.exists()) dir.mkdirs();
                    // Each opening creates a new timestamped capture destination, even if the user
                    // then picks from the gallery.
                    File f = new File(dir, "capture-" + System.currentTimeMillis() + ".jpg");
                    uriCapture = creerUriCapture(f);
                    final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uriCapture);
                    /* le ClipData porte l'autorisation d'ecriture sur la destination */
                    camera.setClipData(ClipData.newRawUri("", uriCapture));
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent galerie = new Intent(Intent.ACTION_GET_CONTENT);
                    galerie.addCategory(Intent.CATEGORY_OPENABLE);
                    String[] types = ps.getAcceptTypes();
                    ArrayList<String> mimes = new ArrayList<String>();
                    // galerieSeule : video ou galerie demandee, pas d'appareil photo propose
                    boolean tousImages = true, imagesOuVideos = true, galerieSeule = false;
                    if (types != null) for (String t : types) {
                        if (t == null || t.trim().length() == 0) continue;
                        // This special accept type marks a gallery-only request and is not passed
                        // on as a MIME filter.
                        if ("image/ixmedor-galerie".equals(t.trim())) { galerieSeule = true; continue; }
                        mimes.add(t.trim());
                        // For example, image/png alone keeps tousImages. image/png with video/mp4
                        // keeps only imagesOuVideos and sets galerieSeule. application/pdf clears
                        // both flags.
                        if (!t.trim().startsWith("image/")) tousImages = false;
                        if (!t.trim().startsWith("image/")
                                && !t.trim().startsWith("video/")) imagesOuVideos = false;
                        if (t.trim().startsWith("video/")) galerieSeule = true;
                    }
                    galerie.setType(tousImages || mimes.isEmpty() ? "image/*" : "*/*");
                    if (!mimes.isEmpty())
                        galerie.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
                    galerie.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        ps.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                    // The document picker replaces the gallery only when a type other than image
                    // or video is accepted, and it offers no camera.
                    if (!tousImages && !imagesOuVideos) {
                        /* autres types que images et videos : selecteur de documents */
                        Intent fichiers = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        fichiers.addCategory(Intent.CATEGORY_OPENABLE);
                        fichiers.setType("*/*"); fichiers.putExtra(Intent.EXTRA_MIME_TYPES,
                            mimes.toArray(new String[0]));
                        fichiers.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                            ps.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                        startActivityForResult(fichiers, REQ_FICHIER); return true;
                    }
                    // Photo : galerie avec l'appareil photo en choix supplementaire.
                    if (!galerieSeule) {
                        // The camera is offered as an extra chooser entry through
                        // EXTRA_INITIAL_INTENTS.
                        Intent choix = Intent.createChooser(galerie, "Photo");
                        choix.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camera });
                        startActivityForResult(choix, REQ_FICHIER);
                        return true;
                    }
                    // Video or gallery-only requests get the gallery with no camera.
                    startActivityForResult(Intent.createChooser(galerie, "Galerie"), REQ_FICHIER);
                    return true;
                } catch (Exception e) {
                    // On failure the callback is answered with null and cleared before returning
                    // false.
                    choixFichier.onReceiveValue(null); choixFichier = null; return false;
                }
            }
        });

        /* WebView sur fond sombre dans un FrameLayout partage avec SonaCamera. */
        vue.setOverScrollMode(View.OVER_SCROLL_NEVER);   // pas de halo sur le bord
        // The same dark colour is passed to SonaCamera.
        vue.setBackgroundColor(0xFF0B0B10);
        FrameLayout cadre = new FrameLayout(this);
        cadre.setBackgroundColor(Color.BLACK);
        camera = new SonaCamera(this, vue, cadre, 0xFF0B0B10);
        cadre.addView(vue, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered after the other bridges but still before loadUrl.
        vue.addJavascriptInterface(camera, "SONACAM");

        setContentView(cadre, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        garderLesBarresDuSysteme(cadre, vue);

        // A recreated activity restores the page state; with none to restore, sona.html loads.
        if (etat == null || vue.restoreState(etat) == null) vue.loadUrl("file:///android_asset/sona.html");
    }

    /* Marge interieure egale aux barres systeme et a l'encoche, pour que
     * le contenu ne passe pas dessous (Android 11+). */
    private void garderLesBarresDuSysteme(final View racine, final WebView cible) {
        // Below API 30 no insets are applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        final View.OnApplyWindowInsetsListener insets = new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets w) {
                Insets i = w.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                // The padding goes on the root frame, moving everything it holds, not just the
                // WebView.
                v.setPadding(i.left, i.top, i.right, i.bottom);
                // The insets are returned unconsumed.
                return w;
            }
        };
        racine.setOnApplyWindowInsetsListener(insets);
        // Asks for an insets pass so the padding applies at once.
        racine.requestApplyInsets();
    }

    /* Rend la video (Base64) ou une erreur a sona.html (cf. onVideoFilmee). */
    void rendreVideo(final String b64, final String erreur) {
        runOnUiThread(new Runnable() { public void run() {
            final String js = (b64 == null)
                ? "window.onVideoFilmee && onVideoFilmee('', '', '', 0);"
                : "window.onVideoFilmee && onVideoFilmee('" + b64 + "', 'video-"
                    + System.currentTimeMillis() + ".mp4', 'video/mp4', " + (b64.length() / 4 * 3) + ");";
            vue.evaluateJavascript(js, null);
            // Only a non-empty error logs MSG-97, so a cancel stays silent.
            if (erreur != null && erreur.length() > 0)
                vue.evaluateJavascript("window.journalApp && journalApp('MSG-97','video du telephone en echec', {raison:"
                    + JSONObject.quote(erreur) + "});", null);
        }});
    }

    /* Signale a sona.html une video stockee comme piece locale,
     * sans faire passer son contenu par le pont JS. */
    private void rendreVideoLocale(final String nom, final long taille,
                                   final String url) {
        // Name and URL are JSON-quoted. The first argument is empty because the content does not
        // go through the bridge.
        runOnUiThread(new Runnable() { public void run() {
            vue.evaluateJavascript("window.onVideoFilmee && onVideoFilmee('', "
                + JSONObject.quote(nom) + ", 'video/mp4', "
                + taille + ", " + JSONObject.quote(url) + ");", null);
        }});
    }

    /* Lit la video choisie sur un thread d'arriere-plan, plafonnee a 24 Mo.
     * Elle est gardee comme piece locale, sinon transmise en Base64. */
    private void lireVideo(final Uri u) {
        // Runs on its own thread, not on the pool.
        new Thread(new Runnable() { public void run() {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(u);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[32768]; int n; long total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The limit is 24 × 1024 × 1024 = 25165824 bytes. Passing it stops reading at
                    // once and reports the error.
                    if (total > 24 * 1024 * 1024) {   // plafond 24 Mo
                        rendreVideo(null, "video trop lourde");
                        return;
                    }
                    bo.write(buf, 0, n);
                }
                byte[] octets = bo.toByteArray();
                // "gal" followed by milliseconds passes idPieceValide, and the file name reuses
                // the millisecond part.
                String id = "gal" + System.currentTimeMillis();
                String nom = "video-" + id.substring(3) + ".mp4";
                // When garderPieceCamera returns null, the whole video goes to the page as Base64
                // instead.
                String url = garderPieceCamera(id, octets, "video/mp4");
                if (url != null) rendreVideoLocale(nom, octets.length, url);
                else rendreVideo(Base64.encodeToString(octets, Base64.NO_WRAP), null);
            } catch (Exception e) {
                rendreVideo(null, String.valueOf(e.getMessage()));
            } finally {
                try { if (in != null) in.close(); } catch (Exception ignore) {}
            }
        }}).start();
    }

    /* Demande getUserMedia en attente de la reponse aux permissions Android. */
    private PermissionRequest demandeCamera;

    /* Accorde seulement les ressources dont la permission Android est detenue. */
    private void accorderWeb(PermissionRequest r) {
        // Checks each resource against the Android permission actually held. With the camera
        // granted and the microphone refused, only video capture is granted.
        ArrayList<String> ok = new ArrayList<String>();
        for (String x : r.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(x)
                    && checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) ok.add(x);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(x)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) ok.add(x);
        }
        if (ok.isEmpty()) r.deny(); else r.grant(ok.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Code 44 resumes the parked request whatever the answer, since accorderWeb reads the real
        // permissions again.
        if (code == 44 && demandeCamera != null) {
            accorderWeb(demandeCamera);
            demandeCamera = null;
        }
        else if (code == 42) {   // permissions Bluetooth
            // Bluetooth counts as granted only when there is at least one result and every result
            // is granted. An empty array, as from an interrupted request, counts as refused.
            boolean ok = res.length > 0;
            for (int r : res) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
            if (SonaBle.instance != null) SonaBle.instance.permissionsRepondues(ok);
        }
    }

    /* Sauvegarde l'etat de la WebView. */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Paired with restoreState in onCreate.
        if (vue != null) vue.saveState(out);
    }

    /* Touche retour : l'interface decide (fermer une fenetre, revenir en
     * arriere ou quitter). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. The page script decides, and finish runs only when its answer
        // contains sortir.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            vue.evaluateJavascript(RETOUR, new ValueCallback<String>() {
                public void onReceiveValue(String r) {
                    // evaluateJavascript returns the result as JSON text, with the string inside
                    // quotes, hence contains rather than equals.
                    if (r != null && r.contains("sortir")) finish();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* Script de retour : renvoie 'sortir' quand il n'y a plus rien a fermer
     * ni d'ecran precedent. */
    private static final String RETOUR =
        "(function(){ try{"
        + "  if(typeof window.sonaRetour==='function') return sonaRetour();"
        + "  var o=document.querySelectorAll('.popup');"
        + "  for(var i=0;i<o.length;i++){ if(o[i].style.display && o[i].style.display!=='none'){"
        + "    if(typeof closeSheet==='function') closeSheet(o[i].id); else o[i].style.display='none';"
        + "    return 'ok'; } }"
        + "  if(typeof fermerRecherche==='function') fermerRecherche();"
        + "  if(typeof current!=='undefined' && current && current!=='splash'"
        + "     && typeof back==='function'){ back(); return 'ok'; }"
        + "}catch(e){} return 'sortir'; })()";

    /**
     * Limits a stream to a set number of bytes for a 206 response while reads still come from the
     * source stream.
     */
    private static final class FluxBorne extends InputStream {
        private final InputStream source;
        /**
         * Bytes still allowed out of the source.
         */
        private long reste;
        FluxBorne(InputStream source, long reste) {
            this.source = source;
            this.reste = reste;
        }
        @Override public int read() throws IOException {
            // At zero, returns end of stream without touching the source.
            if (reste <= 0) return -1;
            int b = source.read();
            if (b >= 0) reste--;
            return b;
        }
        @Override public int read(byte[] buffer, int offset, int longueur)
                throws IOException {
            if (reste <= 0) return -1;
            // Each read is capped at the remaining count, so a 32768-byte buffer with 100 left
            // reads at most 100.
            int lus = source.read(buffer, offset,
                (int) Math.min(longueur, reste));
            if (lus > 0) reste -= lus;
            return lus;
        }
        /**
         * close is passed through so the underlying file is released when WebView finishes the
         * response.
         */
        @Override public void close() throws IOException { source.close(); }
    }
}
