/*
 * Connects the web page in the WebView to Google sign-in and hands every outcome back to it as a
 * JSON object through window.onGoogleRetour. The page calls choisir, which tries the Google
 * credential sheet through SonaCredential when the API level and a web client id allow it, and
 * otherwise, or when the sheet fails, opens the system account chooser. The activity must forward
 * onActivityResult to resultat, which builds the Account and has AccountManager fetch a token,
 * passing through an authorization screen when one is needed. demarrer and retour form a separate
 * browser PKCE flow whose redirect, verifier and state are kept in fields between the two calls.
 */
package com.ixmedor.sona.proto;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Connexion Google via le système Android (sélection de compte -> jeton).
 *
 * <p>Flux : la page appelle choisir() -> feuille Google ou sélecteur de compte ->
 * jeton Google -> le résultat est renvoyé à la page via window.onGoogleRetour(...).
 * demarrer()/retour() offrent en plus un flux OAuth (PKCE) par le navigateur.
 */
public class SonaGoogle {

    /**
     * The activity has to pass these codes to resultat unchanged: REQ_COMPTE marks the account
     * chooser result, and REQ_AUTORISATION marks the authorization screen that jeton starts.
     */
    static final int REQ_COMPTE = 45, REQ_AUTORISATION = 46;
    static final String PORTEE = "oauth2:openid email profile";

    private final Activity activite;
    private final WebView vue;
    /**
     * Set by choisir or demarrer; retour rejects the redirect while it is still null.
     */
    private String clientId;
    /**
     * Set in resultat and read by jeton; a REQ_AUTORISATION result only retries the token fetch
     * when it is non-null.
     */
    private Account compte;

    SonaGoogle(Activity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
    }

    /**
     * Lance la connexion. Préfère la FEUILLE GOOGLE (gestionnaire d'identifiants)
     * sur Android 14+ ; sinon le sélecteur de compte du système.
     *
     * La voie choisie est renvoyée à la page via window.onGoogleVoie(voie, info).
     *
     * @param clientId  identifiant client Google
     * @param cidWeb    identifiant « Application Web » (pour la feuille Google)
     */
    @JavascriptInterface
    public String choisir(String clientId, final String cidWeb) {
        this.clientId = clientId;
        // The sheet path needs both the API level and a non-empty web client id; any other case
        // falls through to the system chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && cidWeb != null && cidWeb.length() > 0) {
            // 16 random bytes encoded as unpadded base64url give a 22-character nonce.
            final String nonce = aleatoire(16);
            activite.runOnUiThread(new Runnable() { public void run() {
                // SonaCredential runs on the UI thread. A success payload reaches the page
                // unchanged; a failure reports the new path and then opens the chooser.
                SonaCredential.demander(activite, cidWeb, nonce, new SonaCredential.Suite() {
                    public void reussi(JSONObject charge) { page(charge.toString()); }
                    public void echoue(String raison) {
                        voie("selecteur systeme", "feuille Google indisponible : " + raison);
                        selecteurSysteme();
                    }
                });
            }});
            // Reported right after posting and without waiting, so the page may later get a second
            // report from echoue.
            voie("feuille Google (gestionnaire d'identifiants)", "");
            return "ok";
        }
        // On API level 33, for example, the reason reads "Android 33 (feuille Google : Android
        // 14+)".
        String raison = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? "Android " + Build.VERSION.SDK_INT + " (feuille Google : Android 14+)"
            : "identifiant client Web absent";
        voie("selecteur systeme", raison);
        return selecteurSysteme();
    }

    /** Remonte la voie de connexion réellement empruntée. */
    private void voie(final String nom, final String info) {
        // JSONObject.quote turns both strings into escaped JavaScript string literals, and the
        // leading test skips the call when the page defines no onGoogleVoie.
        final String js = "window.onGoogleVoie && window.onGoogleVoie("
            + JSONObject.quote(nom) + "," + JSONObject.quote(info) + ")";
        activite.runOnUiThread(new Runnable() { public void run() {
            vue.evaluateJavascript(js, null);
        }});
    }

    /** Sélecteur de compte du système (repli). */
    private String selecteurSysteme() {
        try {
            // Only accounts of type com.google are offered. The intent is built on the calling
            // thread and launched on the UI thread; a failure returns the exception message, which
            // may be the text "null".
            final Intent choix = AccountManager.newChooseAccountIntent(
                null, null, new String[]{ "com.google" }, null, null, null, null);
            activite.runOnUiThread(new Runnable() { public void run() {
                activite.startActivityForResult(choix, REQ_COMPTE);
            }});
            return "ok";
        } catch (Throwable e) { return String.valueOf(e.getMessage()); }
    }

    /** Oublie un jeton invalide. */
    @JavascriptInterface
    public void invalider(String jetonInvalide) {
        try {
            // The page calls this after a token has been refused, so that the next getAuthToken
            // fetches a new token instead of returning the cached one; any failure is ignored.
            AccountManager.get(activite).invalidateAuthToken("com.google", jetonInvalide);
        } catch (Throwable ignore) {}
    }

    /** À appeler depuis onActivityResult. */
    void resultat(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so the activity can pass every result
        // here.
        if (requestCode == REQ_COMPTE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                page(erreur("choix du compte annule"));
                return;
            }
            final String nomCompte = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            if (nomCompte == null) { page(erreur("aucun compte choisi")); return; }
            // Without a type extra the account is assumed to be a Google account.
            compte = new Account(nomCompte, type != null ? type : "com.google");
            jeton();
        } else if (requestCode == REQ_AUTORISATION) {
            if (resultCode == Activity.RESULT_OK && compte != null) jeton();
            else page(erreur("autorisation refusee"));
        }
    }

    /** Récupère le jeton Google et le renvoie à la page. */
    private void jeton() {
        // A null handler makes AccountManager run the callback on the main thread, where
        // startActivityForResult can be called directly.
        AccountManager.get(activite).getAuthToken(compte, PORTEE, null, activite,
            new AccountManagerCallback<Bundle>() {
                public void run(AccountManagerFuture<Bundle> fut) {
                    try {
                        // getResult throws OperationCanceledException when the user cancels, which
                        // is reported as a refusal.
                        Bundle b = fut.getResult();
                        String jeton = b == null ? null : b.getString(AccountManager.KEY_AUTHTOKEN);
                        if (jeton != null && jeton.length() != 0) {
                            JSONObject sortie = new JSONObject();
                            sortie.put("access_token", jeton);
                            sortie.put("compte", compte.name);
                            page(sortie.toString());
                            return;
                        }
                        // jeton absent : besoin d'une autorisation explicite
                        Intent besoin = b == null ? null : b.getParcelable(AccountManager.KEY_INTENT);
                        if (besoin != null) {
                            activite.startActivityForResult(besoin, REQ_AUTORISATION);
                        } else {
                            page(erreur("le gestionnaire de comptes n'a pas remis de jeton"));
                        }
                    } catch (OperationCanceledException annule) {
                        page(erreur("autorisation refusee"));
                    } catch (Throwable e) {
                        page(erreur("jeton : " + e.getClass().getSimpleName() + " " + e.getMessage()));
                    }
                }
            }, null);
    }

    // ===== Connexion par le navigateur (OAuth PKCE) =============================
    static final String SUFFIXE = ".apps.googleusercontent.com";
    private String redirection, verificateur, etat;

    /**
     * For a client id "abc.apps.googleusercontent.com" this gives
     * "com.googleusercontent.apps.abc:/oauth2redirect"; any other id falls back to the scheme of
     * the application package.
     */
    static String redirectionPour(String cid) {
        if (cid != null && cid.endsWith(SUFFIXE)) {
            return "com.googleusercontent.apps."
                + cid.substring(0, cid.length() - SUFFIXE.length()) + ":/oauth2redirect";
        }
        return "com.ixmedor.sona.proto:/oauth2redirect";
    }

    /** Identifiant client lu dans les méta-données de l'application. */
    @JavascriptInterface
    public String clientEmbarque() {
        // The caller gets an empty string when the meta-data or key is missing or the lookup
        // fails, so the page only needs to test the length.
        try {
            Bundle meta = activite.getPackageManager()
                .getApplicationInfo(activite.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData;
            String cid = meta == null ? null : meta.getString("com.ixmedor.sona.google_client_id");
            return cid == null ? "" : cid;
        } catch (Throwable e) { return ""; }
    }

    /**
     * Each call replaces the stored verifier and state, so only the redirect of the latest browser
     * flow passes the check in retour.
     */
    @JavascriptInterface
    public String demarrer(final String clientId) {
        try {
            this.clientId = clientId;
            redirection = redirectionPour(clientId);
            // 48 random bytes give a 64-character verifier; its SHA-256 digest is 32 bytes, which
            // encodes to a 43-character challenge.
            verificateur = aleatoire(48);
            etat = aleatoire(16);
            String challenge = base64url(
                MessageDigest.getInstance("SHA-256").digest(verificateur.getBytes("US-ASCII")));
            Uri url = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirection)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("state", etat)
                .appendQueryParameter("prompt", "select_account")
                .build();
            activite.startActivity(new Intent(Intent.ACTION_VIEW, url));
            return "ok";
        } catch (Throwable e) { return String.valueOf(e.getMessage()); }
    }

    /** Retour de Google (redirection OAuth) : échange le code contre un id_token. */
    void retour(Uri data) {
        // Checks run in this order: a Google error first, then a missing code, then a state that
        // differs from the one stored by demarrer.
        if (data == null) return;
        String erreur = data.getQueryParameter("error");
        final String code   = data.getQueryParameter("code");
        String etatU  = data.getQueryParameter("state");
        if (erreur != null)                          { page(erreur(erreur)); return; }
        if (code == null || etatU == null
            || etat == null || !etatU.equals(etat)
            || clientId == null)                     { page(erreur("retour invalide (etat)")); return; }

        // The exchange runs on its own thread because Android forbids network access on the main
        // thread; page then posts the result back to the UI thread.
        new Thread(new Runnable() { public void run() {
            try {
                // Form-encoded body; the same verifier and redirect sent in demarrer must be
                // repeated here for the code to be accepted.
                String corps =
                    "grant_type=authorization_code"
                    + "&code="          + encode(code)
                    + "&client_id="     + encode(clientId)
                    + "&code_verifier=" + encode(verificateur)
                    + "&redirect_uri="  + encode(redirection);
                HttpURLConnection co = (HttpURLConnection) new URL("https://oauth2.googleapis.com/token").openConnection();
                co.setConnectTimeout(15000); co.setReadTimeout(20000);
                co.setRequestMethod("POST");
                co.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                co.setDoOutput(true);
                OutputStream os = co.getOutputStream(); os.write(corps.getBytes("UTF-8")); os.close();
                int st = co.getResponseCode();
                // For statuses of 400 or more the body comes from the error stream and is added to
                // the error message.
                String rep = lire(st >= 400 ? co.getErrorStream() : co.getInputStream());
                if (st >= 400) { page(erreur("echange du code refuse (" + st + ") " + rep)); return; }
                // Only the id_token is passed to the page; any other field of the response is
                // dropped.
                String idToken = new JSONObject(rep).optString("id_token", "");
                if (idToken.length() == 0) { page(erreur("pas de jeton d'identite dans la reponse")); return; }
                JSONObject sortie = new JSONObject();
                sortie.put("id_token", idToken);
                page(sortie.toString());
            } catch (Throwable e) { page(erreur(String.valueOf(e.getMessage()))); }
        }}).start();
    }

    /**
     * Builds {"erreur": m}; if JSON building fails, a fixed object with "inconnue" is returned
     * instead.
     */
    private static String erreur(String m) {
        try { JSONObject o = new JSONObject(); o.put("erreur", m); return o.toString(); }
        catch (Exception e) { return "{\"erreur\":\"inconnue\"}"; }
    }
    /** Remet le résultat à la page web : window.onGoogleRetour(...). */
    private void page(final String json) {
        activite.runOnUiThread(new Runnable() { public void run() {
            // The text is inserted as a raw JavaScript expression, so callers pass JSON produced
            // by JSONObject.
            vue.evaluateJavascript("window.onGoogleRetour && window.onGoogleRetour(" + json + ")", null);
        }});
    }

    private static String lire(InputStream is) throws Exception {
        // A null stream, such as a missing error body, reads as an empty string.
        if (is == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] t = new byte[4096]; int n;
        // The stream is closed even when a read fails.
        try { while ((n = is.read(t)) > 0) bo.write(t, 0, n); } finally { is.close(); }
        return bo.toString("UTF-8");
    }
    /**
     * n random bytes from a new SecureRandom, encoded as unpadded base64url text.
     */
    private static String aleatoire(int n) {
        byte[] r = new byte[n]; new SecureRandom().nextBytes(r); return base64url(r);
    }
    private static String base64url(byte[] b) {
        // URL-safe alphabet, no '=' padding and no line breaks, so the value fits in a query
        // parameter and in the PKCE challenge.
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    /**
     * Form encoding in UTF-8 turns spaces into '+' and escapes '&' and '=' so the values do not
     * break the body.
     */
    private static String encode(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
}
