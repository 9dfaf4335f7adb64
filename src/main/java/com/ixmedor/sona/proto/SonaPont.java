/*
 * Exposes to a web page, through methods marked @JavascriptInterface, a fixed set of device
 * actions. These cover locally stored pieces, downloading, saving, opening, sharing and copying
 * files, opening links, and window and screen modes. Calls arrive from the page's JavaScript on
 * the WebView bridge thread. For that reason, window and intent work is posted with runOnUiThread,
 * while network and disk work runs through activite.enFond or a new Thread. Results come back
 * either as a short status string returned at once or later through activity callbacks such as
 * direPieceLocale, rendreVideo or avertir. Apart from the owning activity, the only state held
 * here is the system UI mode saved before full screen.
 */
package com.ixmedor.sona.proto;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pont JavaScript fourni à la coquille. Chaque méthode est
 * un « droit » explicitement accordé : rien n'est accessible depuis la page
 * en dehors de ces méthodes.
 */
public final class SonaPont {

    /**
     * Owning activity; every method routes file paths, callbacks, system services and UI-thread
     * work through it, so the bridge keeps no storage of its own.
     */
    private final MainActivity activite;

    /** Mode d'écran avant le plein écran (visionneuse immersive). */
    private int uiAvantPleinEcran = -1;

    /**
     * Package-private, so only code in this package can build a bridge around an activity.
     */
    SonaPont(MainActivity activite) {
        this.activite = activite;
    }

    /** Taille claire d'une pièce déjà téléchargée, ou 0 si absente. */
    @JavascriptInterface
    public long pieceLocale(String idPiece) {
        // A null from fichierPiece means the activity refused the identifier; both that case and a
        // missing file report 0, so the page cannot tell an invalid id from an absent piece.
        File source = activite.fichierPiece(idPiece);
        if (source == null || !source.exists()) return 0;
        // Returns the clear size computed by SonaCoffre.tailleClaire, not the on-disk file length.
        return SonaCoffre.tailleClaire(source);
    }

    /**
     * Lance le téléchargement d'une pièce en tâche de fond. Le résultat revient
     * par rappel JavaScript (direPieceLocale). Sans effet si déjà présente.
     */
    @JavascriptInterface
    public String telechargerPiece(String idPiece, String url, String mime) {
        // The destination and URL are checked on the calling thread, so refusals come back
        // synchronously before any background job is queued.
        final File destination = activite.fichierPiece(idPiece);
        if (destination == null) return "identifiant refuse";
        // Only http and https pass; null or any other scheme is refused before a connection is
        // opened.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            return "adresse refusee";
        }
        // A non-empty existing file skips the download, but the page still gets a direPieceLocale
        // callback with reason "deja", so its listener fires just as it would after a fresh
        // download.
        if (destination.exists() && destination.length() > 0) {
            activite.direPieceLocale(idPiece, true, SonaCoffre.tailleClaire(destination), "deja");
            return "deja";
        }
        activite.enFond(new Runnable() {
            @Override public void run() {
                try {
                    // Any failure here, such as a malformed URL or a timeout, lands in the catch
                    // and is reported as a failed direPieceLocale carrying the exception message,
                    // which may be the string "null".
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting may take up to 15 s, and each read may block up to 60 s.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    // Only exactly 200 is accepted; any other status, e.g. 404, yields a failure
                    // callback with reason "serveur 404".
                    if (conn.getResponseCode() != 200) {
                        activite.direPieceLocale(idPiece, false, 0, "serveur " + conn.getResponseCode());
                        return;
                    }
                    // ecrirePiece consumes the stream and returns the size sent to the page; the
                    // "ok" returned below only means the job was queued.
                    long taille = activite.ecrirePiece(destination, idPiece, conn.getInputStream(), mime);
                    activite.direPieceLocale(idPiece, true, taille, "");
                } catch (Exception e) {
                    activite.direPieceLocale(idPiece, false, 0, String.valueOf(e.getMessage()));
                }
            }
        });
        return "ok";
    }

    /**
     * Garde localement une pièce fournie par la page. Les octets arrivent en
     * base64 ; écriture en tâche de fond et rappel direPieceLocale.
     */
    @JavascriptInterface
    public String garderPiece(String idPiece, String base64, String mime) {
        // As in telechargerPiece, a refused identifier is reported synchronously, before the
        // background job.
        final File destination = activite.fichierPiece(idPiece);
        if (destination == null) return "identifiant refuse";
        activite.enFond(new Runnable() {
            @Override public void run() {
                try {
                    // Decoding happens in the background; a null payload becomes an empty array,
                    // and malformed base64 throws IllegalArgumentException, which is reported
                    // through the failure callback.
                    byte[] octets = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
                    // There is no existing-file check here, so an existing piece is handed to
                    // ecrirePiece again with the new bytes.
                    long taille = activite.ecrirePiece(destination, idPiece,
                            new ByteArrayInputStream(octets), mime);
                    activite.direPieceLocale(idPiece, true, taille, "");
                } catch (Exception e) {
                    activite.direPieceLocale(idPiece, false, 0, String.valueOf(e.getMessage()));
                }
            }
        });
        return "ok";
    }

    /** Supprime une pièce du coffre local. */
    @JavascriptInterface
    public boolean supprimerPiece(String idPiece) {
        // The side files (.part, .enc, and the .type file in dossierPieces) are deleted first and
        // their results ignored, so only the main file decides the return value.
        File source = activite.fichierPiece(idPiece);
        if (source == null) return false;
        try {
            new File(source.getPath() + ".part").delete();
            new File(source.getPath() + ".enc").delete();
            new File(activite.dossierPieces(), idPiece + ".type").delete();
            // True when the file was already gone or its deletion succeeded; deleting the same
            // piece twice therefore returns true both times.
            return !source.exists() || source.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Efface tous les fichiers du dossier des pièces et renvoie le nombre de
     * pièces (.bin) supprimées.
     */
    @JavascriptInterface
    public int effacerPieces() {
        // Every regular file in the folder is deleted, side files included, but only names ending
        // in .bin are counted; subdirectories are skipped.
        int purgees = 0;
        try {
            File[] fichiers = activite.dossierPieces().listFiles();
            // listFiles gives null when the folder is missing or unreadable, which is reported as
            // nothing purged.
            if (fichiers == null) return 0;
            for (File fichier : fichiers) {
                if (!fichier.isFile()) continue;
                boolean piece = fichier.getName().endsWith(".bin");
                if (fichier.delete() && piece) purgees++;
            }
        } catch (Exception ignore) {
            // On an exception, the count of deletions done so far is returned, so a partial purge
            // still reports its progress.
            return purgees;
        }
        return purgees;
    }

    /** Liste des pièces du coffre local : [{id, taille, mime, modifie}]. */
    @JavascriptInterface
    public String listerPieces() {
        JSONArray liste = new JSONArray();
        try {
            for (File fichier : activite.fichiersPieces()) {
                // The id is the file name minus its last four characters, which assumes a
                // four-character suffix: "abc.bin" gives "abc".
                String id = fichier.getName().substring(0, fichier.getName().length() - 4);
                JSONObject piece = new JSONObject();
                piece.put("id", id);
                piece.put("taille", SonaCoffre.tailleClaire(fichier));
                // The MIME type is looked up by id through the activity rather than read from the
                // file.
                piece.put("mime", activite.typePiece(id));
                // lastModified is in milliseconds since the epoch, the form JavaScript's Date
                // constructor accepts.
                piece.put("modifie", fichier.lastModified());
                liste.put(piece);
            }
        } catch (Exception ignore) {
            // liste partielle en cas d'erreur d'accès
        }
        // Entries added before an error stay in the array, so the page may receive a partial list.
        return liste.toString();
    }

    /** Taille totale du coffre chiffré, en octets clairs. */
    @JavascriptInterface
    public long tailleReserve() {
        // Sums clear sizes rather than disk lengths; on an error, the sum reached so far is
        // returned.
        long total = 0;
        try {
            for (File fichier : activite.fichiersPieces()) {
                total += SonaCoffre.tailleClaire(fichier);
            }
        } catch (Exception ignore) {
            return total;
        }
        return total;
    }

    /** Modèle de l'appareil et version d'Android. */
    @JavascriptInterface
    public String appareil() {
        // trim drops the stray space when the manufacturer or model is empty; the result is the
        // device name, a middle dot, "Android" and the release string.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim()
                + " · Android " + Build.VERSION.RELEASE;
    }

    /**
     * Visionneuse en plein écran : masque la barre d'état et la barre de
     * navigation tant qu'un document est ouvert, pour laisser toute la place
     * au lecteur. Restaure le mode précédent à la fermeture.
     */
    @JavascriptInterface
    public void pleinEcran(boolean actif) {
        // Window settings may only change on the UI thread, while bridge calls arrive on another
        // thread, so the work is posted.
        activite.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    View decor = activite.getWindow().getDecorView();
                    if (actif) {
                        // The previous mode is captured only while the field still holds -1, so
                        // repeated activations never overwrite it with the immersive flags
                        // themselves.
                        if (uiAvantPleinEcran < 0) {
                            uiAvantPleinEcran = decor.getSystemUiVisibility();
                        }
                        // IMMERSIVE_STICKY lets a swipe briefly reveal the bars before they hide
                        // again. The LAYOUT flags lay the content out as if the bars were absent,
                        // so the page does not shift when they appear.
                        decor.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        // Leaving full screen without a prior activation changes nothing; the
                        // saved value is not reset, so the first captured mode is reused for every
                        // later cycle.
                        if (uiAvantPleinEcran >= 0) {
                            decor.setSystemUiVisibility(uiAvantPleinEcran);
                        }
                    }
                } catch (Exception ignore) {
                    // indisponible : la page garde son mode d'affichage
                }
            }
        });
    }

    /**
     * Marque l'écran comme privé : aperçu masqué dans le sélecteur
     * d'applications et captures interdites.
     */
    @JavascriptInterface
    public void masquerApercu(boolean actif) {
        // FLAG_SECURE blanks the window in the recent-apps preview and blocks screenshots; like
        // all window changes, it is applied on the UI thread.
        activite.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (actif) activite.getWindow().addFlags(
                            android.view.WindowManager.LayoutParams.FLAG_SECURE);
                    else activite.getWindow().clearFlags(
                            android.view.WindowManager.LayoutParams.FLAG_SECURE);
                } catch (Exception ignore) { }
            }
        });
    }

    /** Appel, courriel ou lien web : l'application autorisée gère la suite. */
    @JavascriptInterface
    public String ouvrirLien(String adresse) {
        // Three kinds are handled: tel: opens the dialer without placing the call, mailto: opens a
        // mail composer, and http or https goes to a viewer; any other scheme is refused.
        if (adresse == null) return "adresse refusee";
        try {
            if (adresse.startsWith("tel:")) {
                activite.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(adresse)));
                return "ok";
            }
            if (adresse.startsWith("mailto:")) {
                activite.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(adresse)));
                return "ok";
            }
            if (!(adresse.startsWith("https://") || adresse.startsWith("http://"))) {
                return "adresse refusee";
            }
            activite.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adresse)));
            return "ok";
        } catch (Exception e) {
            // An exception, such as ActivityNotFoundException when no app handles the intent, is
            // returned as its message.
            return String.valueOf(e.getMessage());
        }
    }

    /** Feuille de partage système (courriel, message ou autre application). */
    @JavascriptInterface
    public String partager(String destination, String sujet, String texte) {
        try {
            Intent intention;
            // The destination is matched by substring on its lower-cased form, so "Courriel" or
            // "email" both pick the mail branch; null becomes empty and falls through to the
            // generic share.
            String cible = destination == null ? "" : destination.toLowerCase();
            if (cible.contains("courriel") || cible.contains("mail")) {
                // ACTION_SENDTO with a bare mailto: URI limits resolution to mail apps, while
                // subject and body travel as extras.
                intention = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intention.putExtra(Intent.EXTRA_SUBJECT, sujet);
                intention.putExtra(Intent.EXTRA_TEXT, texte);
            } else if (cible.contains("message") || cible.contains("sms")) {
                intention = new Intent(Intent.ACTION_SEND);
                intention.setType("text/plain");
                intention.putExtra(Intent.EXTRA_SUBJECT, sujet);
                intention.putExtra(Intent.EXTRA_TEXT, texte);
                // sms_body repeats the text under the extra name that SMS apps read.
                intention.putExtra("sms_body", texte);
                intention = Intent.createChooser(intention, "Envoyer par message");
            } else {
                intention = new Intent(Intent.ACTION_SEND);
                intention.setType("text/plain");
                intention.putExtra(Intent.EXTRA_SUBJECT, sujet);
                intention.putExtra(Intent.EXTRA_TEXT, texte);
                if (cible.contains("whatsapp")) {
                    // Cible explicite : WhatsApp reçoit le texte directement,
                    // sans feuille de choix supplémentaire.
                    intention.setPackage("com.whatsapp");
                }
            }
            try {
                // Only this first start is guarded by the fallback; if the fallback itself throws,
                // the outer catch returns the exception message.
                activite.startActivity(intention);
            } catch (Exception ciblee) {
                // Application cible absente ou refusée : la feuille système
                // habituelle s'ouvre plutôt que de laisser l'action échouer en
                // silence. L'utilisateur garde donc toujours un chemin visible.
                Intent secours = new Intent(Intent.ACTION_SEND);
                secours.setType("text/plain");
                secours.putExtra(Intent.EXTRA_SUBJECT, sujet);
                secours.putExtra(Intent.EXTRA_TEXT, texte);
                // The fallback chooser uses the subject as its title, so a null subject leaves it
                // untitled.
                activite.startActivity(Intent.createChooser(secours, sujet));
            }
            return "ok";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Enregistre une pièce jointe par le gestionnaire de téléchargements
     * d'Android, dans le dossier privé de l'application (Download/IXMEDOR).
     */
    @JavascriptInterface
    public String enregistrerPiece(String adresse, String nomFichier, String mime) {
        try {
            // The scheme check comes first, so a refused address never reaches the download
            // service.
            if (adresse == null || !(adresse.startsWith("https://")
                    || adresse.startsWith("http://"))) {
                return "adresse refusee";
            }
            // Each run of characters outside letters, digits, dot, underscore and hyphen becomes
            // one hyphen, e.g. "mon reçu (1).pdf" becomes "mon-re-u-1-.pdf"; a null or blank name
            // becomes "piece".
            String nom = nomFichier == null || nomFichier.trim().isEmpty()
                    ? "piece" : nomFichier.replaceAll("[^A-Za-z0-9._-]+", "-");
            DownloadManager gestionnaire = (DownloadManager)
                    activite.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request requete =
                    new DownloadManager.Request(Uri.parse(adresse));
            requete.setTitle(nom)
                    .setDescription("SONA — piece recue");
            if (mime != null && !mime.isEmpty()) {
                requete.setMimeType(mime);
            }
            requete.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in the app's own external files directory, under Downloads and a
            // fixed subfolder, so it is private to the app rather than in the shared Downloads
            // folder.
            requete.setDestinationInExternalFilesDir(
                    activite, Environment.DIRECTORY_DOWNLOADS, "IXMEDOR/" + nom);
            // enqueue returns the download id, which is added to the activity's idsTelechargement
            // and handed to the page as "ok-prive:" followed by the id.
            long id = gestionnaire.enqueue(requete);
            activite.idsTelechargement.add(id);
            return "ok-prive:" + id;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Enregistre dans le dossier privé IXMEDOR un contenu fourni en base64 par
     * la page web.
     */
    @JavascriptInterface
    public String enregistrerContenu(String base64, String nomFichier, String mime) {
        try {
            String nom = nomFichier == null || nomFichier.trim().isEmpty()
                    ? "document" : nomFichier.replaceAll("[^A-Za-z0-9._-]+", "-");
            // A null or empty payload decodes to zero bytes and is refused as "contenu vide"
            // before any folder is created.
            byte[] octets = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
            if (octets.length == 0) return "contenu vide";
            File dossier = new File(activite.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS), "IXMEDOR");
            // mkdirs runs only when the folder is absent; if it fails, the method returns "dossier
            // non cree".
            if (!dossier.exists() && !dossier.mkdirs()) return "dossier non cree";
            File destination = new File(dossier, nom);
            // FileOutputStream truncates, so saving twice under the same sanitised name replaces
            // the earlier file.
            FileOutputStream sortie = new FileOutputStream(destination);
            // The stream is closed in finally even when write throws; the exception then reaches
            // the outer catch.
            try { sortie.write(octets); } finally { sortie.close(); }
            return "ok-prive:" + destination.getAbsolutePath();
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** Ferme le sélecteur de fichiers encore ouvert. */
    @JavascriptInterface
    public String fermerSelecteur() {
        activite.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Answering the pending chooser callback with null and then clearing the field
                // means each open chooser gets at most one answer.
                if (activite.choixFichier != null) {
                    activite.choixFichier.onReceiveValue(null);
                    activite.choixFichier = null;
                }
            }
        });
        return "ok";
    }

    /**
     * Lance la caméra pour filmer une vidéo (durée limitée, 24 Mo au plus).
     * En cas d'échec, l'erreur est aussi rendue à la page.
     */
    @JavascriptInterface
    public String filmer(int maxSecondes) {
        try {
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // A non-positive limit falls back to 60 seconds: 0 or -5 both give 60.
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxSecondes > 0 ? maxSecondes : 60);
            capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // 24 × 1024 × 1024 = 25,165,824 bytes.
            capture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 24L * 1024L * 1024L);
            // The request code REQ_VIDEO tags the capture so the activity can match the returned
            // result.
            activite.startActivityForResult(capture, MainActivity.REQ_VIDEO);
            return "ok";
        } catch (Exception e) {
            // On failure, the page is told twice: through rendreVideo with no video, and through
            // the returned message.
            activite.rendreVideo(null, String.valueOf(e.getMessage()));
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Ouvre un fichier par son application native.
     * Le fichier est copié dans un cache privé puis servi via content:// avec
     * une autorisation temporaire limitée à la visionneuse choisie.
     */
    @JavascriptInterface
    public String ouvrirPiece(String base64, String nomFichier, String mime) {
        try {
            String nom = nomFichier == null || nomFichier.trim().isEmpty()
                    ? "fichier" : nomFichier.replaceAll("[^A-Za-z0-9._-]+", "-");
            // The file goes under cache/captures because the content URI built below names the
            // same captures path after the provider authority.
            File dossier = new File(activite.getCacheDir(), "captures");
            if (!dossier.exists()) dossier.mkdirs();
            // The millisecond prefix keeps repeated openings of the same name from overwriting
            // each other, e.g. piece-<millis>-note.pdf.
            File fichier = new File(dossier, "piece-" + System.currentTimeMillis() + "-" + nom);
            // Empty content is not refused here, unlike in enregistrerContenu, so an empty file
            // may be handed to a viewer.
            byte[] octets = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
            FileOutputStream sortie = new FileOutputStream(fichier);
            try { sortie.write(octets); } finally { sortie.close(); }
            final Uri cible = Uri.parse("content://com.ixmedor.sona.proto.fichiers/captures/"
                    + fichier.getName());
            // When the page gives no MIME type, Fichiers.typeDe derives one from the file name.
            final String type = mime == null || mime.isEmpty()
                    ? Fichiers.typeDe(fichier.getName()) : mime;
            activite.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        Intent ouvrir = new Intent(Intent.ACTION_VIEW);
                        ouvrir.setDataAndType(cible, type);
                        // The read grant is set on both the inner intent and the chooser, so the
                        // chosen viewer receives temporary read access to the content URI.
                        ouvrir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(ouvrir, "Ouvrir avec");
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activite.startActivity(chooser);
                    } catch (Exception ignore) {
                        // A launch failure, usually no app able to view the type, is shown as a
                        // toast because the method has already returned.
                        Toast.makeText(activite, "Aucune application ne lit ce fichier",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            // "ok" means the file was written and the launch was posted, not that an app opened
            // it.
            return "ok";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Partage un document en le téléchargeant temporairement dans le cache
     * privé de l'application, puis en le servant via content://.
     */
    @JavascriptInterface
    public String partagerFichier(String url, String nomFichier, String mime,
                                  String cible, String texte) {
        try {
            if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
                return "adresse refusee";
            }
            // A null or blank name defaults to "fichier.pdf", which also drives the MIME guess
            // below.
            final String nom = nomFichier == null || nomFichier.trim().isEmpty()
                    ? "fichier.pdf" : nomFichier.replaceAll("[^A-Za-z0-9._-]+", "-");
            final String type = mime == null || mime.isEmpty()
                    ? Fichiers.typeDe(nom) : mime;
            // The channel is lower-cased once so that the substring checks on the UI thread are
            // case-insensitive.
            final String canal = cible == null ? "" : cible.toLowerCase();
            // The download runs on a new thread, and "ok" is returned before it even starts; later
            // failures reach the user only through journalPage and avertir.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        File dossier = new File(activite.getCacheDir(), "captures");
                        if (!dossier.exists()) dossier.mkdirs();
                        File destination = new File(dossier,
                                "partage-" + System.currentTimeMillis() + "-" + nom);
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        // Any 2xx status passes: 204 / 100 = 2 is accepted, while 302 / 100 = 3 is
                        // logged under PDF-92 with the status and the user is warned.
                        if (conn.getResponseCode() / 100 != 2) {
                            activite.journalPage("PDF-92", "recu non telecharge",
                                    MainActivity.detail("statut", String.valueOf(conn.getResponseCode())));
                            activite.avertir("Le serveur n'a pas fourni le fichier");
                            return;
                        }
                        // try-with-resources closes both streams even on a read error, which then
                        // falls to the outer catch.
                        try (InputStream entree = conn.getInputStream();
                             FileOutputStream sortie = new FileOutputStream(destination)) {
                            byte[] buffer = new byte[16384];
                            int lu;
                            while ((lu = entree.read(buffer)) > 0) sortie.write(buffer, 0, lu);
                        }
                        final Uri flux = Uri.parse("content://com.ixmedor.sona.proto.fichiers/captures/"
                                + destination.getName());
                        activite.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    Intent intention = new Intent(Intent.ACTION_SEND);
                                    intention.setType(type);
                                    intention.putExtra(Intent.EXTRA_STREAM, flux);
                                    if (texte != null && !texte.isEmpty()) {
                                        intention.putExtra(Intent.EXTRA_TEXT, texte);
                                        // The text doubles as the subject, so mail apps get a
                                        // subject line too.
                                        intention.putExtra(Intent.EXTRA_SUBJECT, texte);
                                    }
                                    intention.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // A named channel pins a fixed package; the mail channel
                                    // instead sets a mailto: selector, so only mail apps resolve
                                    // while the SEND intent still carries the attachment.
                                    if (canal.contains("whatsapp")) intention.setPackage("com.whatsapp");
                                    else if (canal.contains("courriel") || canal.contains("mail")) {
                                        intention.setSelector(new Intent(Intent.ACTION_SENDTO,
                                                Uri.parse("mailto:")));
                                    }
                                    try {
                                        // A pinned package is started directly and any other
                                        // channel goes through a chooser; a missing app throws and
                                        // triggers the fallback below.
                                        activite.startActivity(canal.contains("whatsapp")
                                                ? intention
                                                : Intent.createChooser(intention, "Partager le fichier"));
                                    } catch (Exception canalIndisponible) {
                                        // Le canal demandé peut être absent
                                        // (WhatsApp, messagerie, etc.). Le
                                        // sélecteur système garde les autres
                                        // applications accessibles.
                                        Intent secours = new Intent(Intent.ACTION_SEND);
                                        // The fallback drops the package, the selector and the
                                        // subject, keeping only the type, stream, text and read
                                        // grant.
                                        secours.setType(type);
                                        secours.putExtra(Intent.EXTRA_STREAM, flux);
                                        if (texte != null && !texte.isEmpty()) {
                                            secours.putExtra(Intent.EXTRA_TEXT, texte);
                                        }
                                        secours.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        Intent choix = Intent.createChooser(secours, "Partager le fichier");
                                        choix.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        activite.startActivity(choix);
                                    }
                                } catch (Exception e) {
                                    activite.avertir("Aucune application ne peut partager ce fichier");
                                }
                            }
                        });
                    } catch (Exception e) {
                        // This logs the exception's toString, which includes its class name,
                        // whereas most bridge methods return only getMessage.
                        activite.journalPage("PDF-92", "recu non telecharge",
                                MainActivity.detail("raison", String.valueOf(e)));
                        activite.avertir("Fichier non telecharge");
                    }
                }
            }).start();
            return "ok";
        } catch (Exception e) { return String.valueOf(e.getMessage()); }
    }

    /** Télécharge la pièce dans le cache privé et la copie dans le Presse-papiers (URI content://). */
    @JavascriptInterface
    public String copierFichier(String url, String nomFichier, String mime) {
        try {
            // The same http or https check as in the other download methods runs before any thread
            // starts.
            if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return "adresse refusee";
            final String nom = nomFichier == null || nomFichier.trim().isEmpty() ? "piece" : nomFichier.replaceAll("[^A-Za-z0-9._-]+", "-");
            new Thread(new Runnable() { @Override public void run() {
                try {
                    File dossier = new File(activite.getCacheDir(), "captures"); if (!dossier.exists()) dossier.mkdirs();
                    File destination = new File(dossier, "copie-" + System.currentTimeMillis() + "-" + nom);
                    // The status is not checked here; getInputStream throws for statuses of 400 or
                    // above, so those failures reach the catch and warn "Fichier non copie".
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
                    try (InputStream entree = conn.getInputStream(); FileOutputStream sortie = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[16384]; int lu; while ((lu = entree.read(buffer)) > 0) sortie.write(buffer, 0, lu); }
                    final Uri flux = Uri.parse("content://com.ixmedor.sona.proto.fichiers/captures/" + destination.getName());
                    activite.runOnUiThread(new Runnable() { @Override public void run() {
                        try {
                            ClipboardManager presse = (ClipboardManager) activite.getSystemService(Context.CLIPBOARD_SERVICE);
                            // ClipData.newUri queries the content resolver for the URI's MIME type
                            // and labels the clip with the sanitised name.
                            presse.setPrimaryClip(ClipData.newUri(activite.getContentResolver(), nom, flux));
                            Toast.makeText(activite, "Copié", Toast.LENGTH_SHORT).show();
                        } catch (Exception ignore) { }
                    }});
                } catch (Exception e) { activite.avertir("Fichier non copie"); } }}).start();
            return "ok";
        } catch (Exception e) { return String.valueOf(e.getMessage()); }
    }

    /**
     * Choisit le comportement de la fenêtre à l'ouverture du clavier.
     */
    @JavascriptInterface
    public void modeClavier(String mode) {
        activite.runOnUiThread(new Runnable() {
            @Override public void run() {
                // resize : la fenêtre rétrécit au clavier ; sinon pan : la
                // fenêtre garde sa taille et se décale pour montrer le champ.
                activite.getWindow().setSoftInputMode("resize".equals(mode)
                        ? android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        : android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
    }

    /** Indique à la page que la lecture PDF native est disponible. */
    @JavascriptInterface
    public boolean pdfNatif() {
        // Returns a constant true, so the answer depends only on this bridge being present.
        return true;
    }
}
