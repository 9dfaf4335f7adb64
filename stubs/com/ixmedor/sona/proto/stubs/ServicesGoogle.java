/*
 * Google sign-in is answered locally, without any network: account tokens, ID tokens, browser
 * consent codes, and the token endpoint, which a URL handler serves inside the JVM.
 */
package com.ixmedor.sona.proto.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Remplaçants (stand-ins) des services de connexion de Google, qui calculent leurs réponses à
 * partir de ce qu'on leur demande, sans réseau : le compte Google du téléphone et ses jetons
 * (sur l'ombre ShadowAccountManager de Robolectric), le gestionnaire d'identifiants (un jeton
 * d'identité pour ce compte), la page de connexion du navigateur (un code pour le client) et le
 * point d'échange https://oauth2.googleapis.com/token, répondu dans la JVM (cette adresse
 * seulement). Les jetons d'identité sont des JWT signés RS256 par une clé tirée au lancement.
 */
public final class ServicesGoogle {

    public static final String COMPTE = "patient.sona@gmail.com";
    public static final String NOM = "Patient SONA";
    public static final String PHOTO = "https://lh3.googleusercontent.com/a/patient-sona";
    private static final String PREFIXE = "com.google.android.libraries.identity.googleid.";
    private static final String ECHANGE = "oauth2.googleapis.com";

    /**
     * The key is drawn anew on each run and the token header has no kid, so these tokens verify
     * only against this key and never against Google's published keys.
     */
    private static final KeyPair CLE = paire();
    private static int jetonsEmis = 0;
    private static volatile boolean consentementRequis = false;
    /** Code → {client, redirection, défi PKCE}. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<String, String[]>();

    private ServicesGoogle() { }

    /** Le téléphone a un compte Google ; le point d'échange des codes répond dans la JVM. */
    public static void installer(Context contexte) {
        Shadows.shadowOf(AccountManager.get(contexte)).addAccount(new Account(COMPTE, "com.google"));
        try {
            final URL modele = new URL("https://" + ECHANGE + "/");
            URL.setURLStreamHandlerFactory(protocole -> "https".equals(protocole) ? new Guichet(modele) : null);
        } catch (Error dejaInstalle) {
            // une seule fabrique par JVM : celle d'un lancement précédent sert encore
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Le prochain jeton demandé passera d'abord par l'écran de consentement. */
    public static void exigerConsentement(boolean oui) { consentementRequis = oui; }

    private static KeyPair paire() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Un jeton d'identité (JWT RS256) pour le compte du téléphone. */
    public static String jetonIdentite(String client, String nonce) {
        try {
            // Google's sub is a stable numeric account id, but here it is the hex hash of the
            // account name, and iat and exp follow the local clock.
            JSONObject charge = new JSONObject().put("iss", "https://accounts.google.com")
                .put("aud", client).put("sub", Integer.toHexString(COMPTE.hashCode()))
                .put("email", COMPTE).put("email_verified", true).put("name", NOM)
                .put("picture", PHOTO).put("iat", System.currentTimeMillis() / 1000)
                .put("exp", System.currentTimeMillis() / 1000 + 3600);
            if (nonce != null) charge.put("nonce", nonce);
            String corps = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64(charge.toString().getBytes(StandardCharsets.UTF_8));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(CLE.getPrivate());
            s.update(corps.getBytes(StandardCharsets.US_ASCII));
            return corps + "." + b64(s.sign());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ── la page de connexion du navigateur ──

    /**
     * L'utilisateur sur la page de connexion (URL que l'application a ouverte) consent ou refuse :
     * rend l'adresse de redirection, avec un code ou error=access_denied, et l'état de la page
     * (ou etat, s'il est donné).
     */
    public static Uri repondrePage(Uri page, boolean consent, String etat) {
        // The client and the redirect address are not checked against any registration, although
        // Google checks both.
        String redirection = page.getQueryParameter("redirect_uri");
        Uri.Builder r = Uri.parse(redirection).buildUpon()
            .appendQueryParameter("state", etat != null ? etat : page.getQueryParameter("state"));
        if (!consent) return r.appendQueryParameter("error", "access_denied").build();
        byte[] alea = new byte[18];
        new SecureRandom().nextBytes(alea);
        String code = "4/" + b64(alea);
        CODES.put(code, new String[]{page.getQueryParameter("client_id"), redirection,
            page.getQueryParameter("code_challenge")});
        return r.appendQueryParameter("code", code).build();
    }

    /** Le point d'échange : un code émis, son client et son vérificateur PKCE → un id_token. */
    static String[] echanger(Map<String, String> f) throws Exception {
        String[] emis = f.get("code") == null ? null : CODES.remove(f.get("code"));
        String verificateur = f.get("code_verifier") == null ? "" : f.get("code_verifier");
        // Only an S256 challenge is compared, whatever code_challenge_method says, so a code
        // issued without a challenge always gets invalid_grant, while Google also allows plain or
        // no PKCE.
        String defi = b64(MessageDigest.getInstance("SHA-256").digest(verificateur.getBytes(StandardCharsets.US_ASCII)));
        if (!"authorization_code".equals(f.get("grant_type")) || emis == null
                || !emis[0].equals(f.get("client_id")) || !emis[1].equals(f.get("redirect_uri"))
                || !defi.equals(emis[2]))
            return new String[]{"400", "{\"error\":\"invalid_grant\",\"error_description\":\"Bad Request\"}"};
        return new String[]{"200", new JSONObject().put("access_token", "ya29." + b64(defi.getBytes(StandardCharsets.US_ASCII)))
            .put("expires_in", 3599).put("token_type", "Bearer").put("scope", "openid email profile")
            .put("id_token", jetonIdentite(emis[0], null)).toString()};
    }

    private static final class Guichet extends URLStreamHandler {
        private final URL modele;
        Guichet(URL modele) { this.modele = modele; }
        @Override protected URLConnection openConnection(URL u) throws IOException {
            // toute autre adresse https passe par le gestionnaire du JDK (celui du modèle)
            if (!ECHANGE.equals(u.getHost())) return new URL(modele, u.toExternalForm()).openConnection();
            return new Echange(u);
        }
    }

    private static final class Echange extends HttpURLConnection {
        private final ByteArrayOutputStream envoi = new ByteArrayOutputStream();
        private String[] reponse;
        Echange(URL u) { super(u); }
        @Override public void connect() { connected = true; }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() { return envoi; }
        private String[] repondre() throws IOException {
            if (reponse != null) return reponse;
            Map<String, String> f = new HashMap<String, String>();
            for (String paire : envoi.toString("UTF-8").split("&")) {
                String[] kv = paire.split("=", 2);
                if (kv.length == 2) f.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            try {
                // Only POST to /token is answered, and no header such as Content-Type is ever set,
                // unlike the real endpoint's JSON reply.
                reponse = "POST".equals(getRequestMethod()) && url.getPath().equals("/token")
                    ? echanger(f) : new String[]{"404", "{\"error\":\"not_found\"}"};
            } catch (Exception e) { throw new IOException(e); }
            return reponse;
        }
        @Override public int getResponseCode() throws IOException { return Integer.parseInt(repondre()[0]); }
        @Override public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) throw new IOException("HTTP " + getResponseCode());
            return new ByteArrayInputStream(repondre()[1].getBytes(StandardCharsets.UTF_8));
        }
        @Override public InputStream getErrorStream() {
            try {
                return getResponseCode() >= 400
                    ? new ByteArrayInputStream(repondre()[1].getBytes(StandardCharsets.UTF_8)) : null;
            } catch (IOException e) { return null; }
        }
    }

    // ── le compte Google du téléphone et ses jetons ──

    /** Les jetons du compte : dérivés du compte, de la portée et du nombre de jetons émis. */
    @Implements(AccountManager.class)
    public static class Comptes extends ShadowAccountManager {
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account compte, String portee, boolean avertir) {
            synchronized (ServicesGoogle.class) {
                // A token is made only when none is cached for this account and scope, and the
                // counter makes a token issued after invalidation differ, while Android asks the
                // account's authenticator.
                if (peekAuthToken(compte, portee) == null) {
                    try {
                        byte[] h = MessageDigest.getInstance("SHA-256").digest((compte.name + "|" + portee
                            + "|" + (++jetonsEmis)).getBytes(StandardCharsets.UTF_8));
                        setAuthToken(compte, portee, "ya29." + b64(h));
                    } catch (Exception e) { throw new IllegalStateException(e); }
                }
            }
            return super.blockingGetAuthToken(compte, portee, avertir);
        }

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(Account compte, String portee,
                Bundle options, Activity activite, AccountManagerCallback<Bundle> rappel, Handler h) {
            // When consent is required, the consent intent is returned once even if an activity is
            // passed, which Android would use to launch it, and the future never blocks or
            // cancels.
            if (!consentementRequis) return super.getAuthToken(compte, portee, options, activite, rappel, h);
            consentementRequis = false;
            final Bundle b = new Bundle();
            b.putParcelable(AccountManager.KEY_INTENT, new Intent().setComponent(
                new ComponentName("com.google.android.gms", "com.google.android.gms.auth.ConsentActivity")));
            AccountManagerFuture<Bundle> f = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean i) { return false; }
                public boolean isCancelled() { return false; }
                public boolean isDone() { return true; }
                public Bundle getResult() { return b; }
                public Bundle getResult(long t, TimeUnit u) { return b; }
            };
            new Handler(h != null ? h.getLooper() : Looper.getMainLooper()).post(() -> rappel.run(f));
            return f;
        }
    }

    /** La feuille Google du gestionnaire d'identifiants : un jeton d'identité du compte. */
    @Implements(CredentialManager.class)
    public static class Identifiants {
        @Implementation
        protected void getCredential(Context contexte, GetCredentialRequest requete,
                CancellationSignal annulation, Executor executeur,
                OutcomeReceiver<GetCredentialResponse, GetCredentialException> rappel) {
            // No picker is shown: only the first option and the first Google account are used, and
            // the cancellation signal is ignored.
            Bundle demande = requete.getCredentialOptions().get(0).getCredentialRetrievalData();
            Account[] comptes = AccountManager.get(contexte).getAccountsByType("com.google");
            if (comptes.length == 0) {
                executeur.execute(() -> rappel.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "aucun compte Google sur le telephone")));
                return;
            }
            Bundle d = new Bundle();
            d.putString(PREFIXE + "BUNDLE_KEY_ID_TOKEN", jetonIdentite(
                demande.getString(PREFIXE + "BUNDLE_KEY_SERVER_CLIENT_ID"),
                demande.getString(PREFIXE + "BUNDLE_KEY_NONCE")));
            d.putString(PREFIXE + "BUNDLE_KEY_ID", comptes[0].name);
            d.putString(PREFIXE + "BUNDLE_KEY_DISPLAY_NAME", NOM);
            d.putParcelable(PREFIXE + "BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.parse(PHOTO));
            GetCredentialResponse r = new GetCredentialResponse(new Credential(
                PREFIXE + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", d));
            executeur.execute(() -> rappel.onResult(r));
        }
    }
}
