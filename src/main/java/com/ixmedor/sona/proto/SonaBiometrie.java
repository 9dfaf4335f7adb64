/*
 * Exposes two separate uses of Android secure hardware to a WebView page through
 * JavascriptInterface methods. The first is an EC signing key gated by strong biometrics. The
 * second is a one-shot lock that stores a page secret at rest under a biometric RSA envelope, a
 * password envelope, or both. Most methods answer directly with JSON or booleans, but signer and
 * deverrouiller show a BiometricPrompt on the UI thread and report later through rendre and
 * rendreVerrou, each guarded by its own once-only flag. Lock material lives in "verrou-*" files in
 * the SonaCoffre folder. poserMotDePasse must run before verrouiller can write the password
 * envelope, and any successful unlock deletes both envelopes.
 */
package com.ixmedor.sona.proto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

/**
 * Pont JavaScript des secrets locaux.
 *
 * Deux usages independants :
 *  - {ALIAS} (sona-signature-empreinte) : cle privee EC generee dans le Keystore
 *    Android, protegee par l'empreinte. Sert a signer un defi.
 *  - le verrou (cle RSA "ALIAS_VERROU" du Keystore et/ou mot de passe, + AES-GCM) :
 *    secret de la page chiffre au repos.
 *
 * Contrat :
 *  - Le resultat de signer est rendu UNE fois via window.sonaEmpreinteResultat(statut, data) :
 *      statut "ok"            → data = signature (base64), vide si signer("")
 *      statut "annule"        → utilisateur a annule
 *      statut "echec"         → refus / erreur
 *      statut "cle_invalide"  → cle absente ou invalidee par une nouvelle empreinte
 *    et, pour le verrou, via window.sonaVerrouResultat(statut, data) :
 *      "ok" → data = contenu deverrouille (chaine)
 *      "indisponible" → verrou biometrique absent ou capteur indisponible
 *      "cle_invalidee" / "annule" / "erreur"
 */
class SonaBiometrie {

    /**
     * Single Keystore entry shared by genererCle, clePublique and signer, so generating a key
     * replaces the previous pair.
     */
    static final String ALIAS = "sona-signature-empreinte";
    /**
     * RSA wrapping key of the biometric envelope; verrouiller recreates it on each biometric lock
     * and verrouOublier deletes it.
     */
    static final String ALIAS_VERROU = "ixmedor-verrou";

    // Format du fichier biometrique du verrou :
    //   "KVR1" | longueur de la cle enveloppee (2 o) | cle AES enveloppee en RSA-OAEP
    //   | iv (12 o) | chiffre AES-GCM (tag de 16 o inclus)
    private static final byte[] MAGIQUE_VERROU = {75, 86, 82, 49}; // KVR1

    /**
     * Compared with the failure count "n" stored in the "essais" file; once reached, password
     * unlocks answer "bloque" until the window ends.
     */
    private static final int ESSAIS_MAX = 5; // tentatives de mot de passe
    private static final int ATTENTE_S = 900; // 15 minutes
    // OAEP : SHA-256 pour le condensat, MGF1 avec SHA-1.
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256",
            "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    /**
     * Changing this makes keys derived from existing salts differ, so existing "mdp" envelopes
     * would no longer decrypt.
     */
    private static final int PBKDF2_TOURS = 120000;

    /**
     * Used for system services, for posting to the UI thread and as the BiometricPrompt context.
     */
    private final Activity act;
    private final WebView vue;
    /**
     * Once-only flag for signing results: signer clears it, the first rendre sets it and later
     * results are dropped. It is read under synchronized(this) because the bridge thread and UI
     * callbacks both reach it.
     */
    private boolean rendu = false;
    /**
     * Same role for lock results, cleared by deverrouiller and set by rendreVerrou.
     */
    private boolean renduVerrou = false;

    SonaBiometrie(Activity act, WebView vue) {
        this.act = act;
        this.vue = vue;
    }

    /** Etat du capteur biometrique, en JSON. */
    @JavascriptInterface
    public String disponible() {
        // Fills etat ("ok", "non_enrole", "absent" or "ancien"), a diagnostic raison and the API
        // level; which check runs depends on the Android version.
        String etat;
        String raison;
        JSONObject o = new JSONObject();
        try {
            // From Android 11 the query asks for strong biometrics, the same class the prompts
            // later require, so "ok" means those prompts can run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager bm = act.getSystemService(BiometricManager.class);
                // A missing manager counts as no hardware, which traduire maps to "absent".
                int code = bm != null ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        : BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                etat = traduire(code);
                raison = "canAuthenticate=" + code;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 only offers the parameterless canAuthenticate, which cannot restrict
                // the authenticator class.
                BiometricManager bm = act.getSystemService(BiometricManager.class);
                int code = bm != null ? bm.canAuthenticate() : BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
                etat = traduire(code);
                raison = "canAuthenticate=" + code;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Below Android 9 there is no system BiometricPrompt, so the biometric operations
                // of this class refuse early on these versions.
                etat = "ancien";
                raison = "Android " + Build.VERSION.RELEASE + " : l'invite biometrique du systeme demande Android 9";
            } else {
                // Android 9 has BiometricPrompt but no BiometricManager, so the deprecated
                // FingerprintManager checks hardware and enrolment.
                @SuppressWarnings("deprecation")
                android.hardware.fingerprint.FingerprintManager fm =
                        (android.hardware.fingerprint.FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fm == null || !fm.isHardwareDetected()) {
                    etat = "absent"; raison = "pas de capteur d'empreinte";
                } else if (!fm.hasEnrolledFingerprints()) {
                    etat = "non_enrole"; raison = "aucune empreinte enregistree sur le telephone";
                } else {
                    etat = "ok";
                    raison = "";
                }
            }
        } catch (Exception e) {
            // Any failure of the probe reads as "absent", with the exception text as raison.
            etat = "absent"; raison = String.valueOf(e);
        }
        // Errors while filling the object are ignored, so the caller always receives a JSON
        // string.
        try {
            o.put("etat", etat);
            o.put("raison", raison);
            o.put("api", Build.VERSION.SDK_INT);
        } catch (Exception ignore) { }
        return o.toString();
    }

    /**
     * Success maps to "ok", no enrolled biometric maps to "non_enrole", and every other code maps
     * to "absent".
     */
    private static String traduire(int code) {
        if (code == BiometricManager.BIOMETRIC_SUCCESS) return "ok";
        if (code == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "non_enrole";
        return "absent";
    }

    /**
     * load(null) must run before entries can be queried; each call opens a new handle on the same
     * system store.
     */
    private KeyStore coffre() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /** Cle publique de la cle existante, base64 ; "" si aucune / indisponible. */
    private String clePublique() {
        // The public key comes from the certificate the Keystore stores with the pair, so no
        // biometric is needed; any error is folded into "" like a missing key.
        try {
            java.security.cert.Certificate cert = coffre().getCertificate(ALIAS);
            if (cert == null) return "";
            return Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean cleExiste() {
        // Existence means a readable certificate under ALIAS; any error gives false.
        return !clePublique().isEmpty();
    }

    /** Identifiant court de la cle (6 premiers octets du SHA-256 de la cle publique, en hexadecimal). */
    @JavascriptInterface
    public String cleId() {
        // Hashes the decoded public key bytes, not the base64 text.
        try {
            String pub = clePublique();
            if (pub.isEmpty()) return "";
            byte[] h = MessageDigest.getInstance("SHA-256").digest(Base64.decode(pub, Base64.NO_WRAP));
            StringBuilder s = new StringBuilder();
            // %02x keeps leading zeros, so 6 bytes always give 12 hex characters; for example,
            // 0x0a becomes "0a".
            for (int i = 0; i < 6; i++) s.append(String.format("%02x", h[i]));
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Cree la cle de signature dans le Keystore. Le biometre est exige a CHAQUE
     * signature (setUserAuthenticationRequired, sans duree de validite).
     */
    @JavascriptInterface
    public String genererCle() {
        // On success returns {"cle_publique","appareil"}, otherwise {"erreur"}; a failure after
        // supprimerCle leaves no signing key at all.
        JSONObject o = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw new Exception("Android 9 requis");
            // Deleting first leaves the alias holding only the newly generated pair.
            supprimerCle();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    // Une nouvelle empreinte invalide la cle.
                    .setInvalidatedByBiometricEnrollment(true);
            // Timeout 0 with strong biometrics means every use of the private key needs its own
            // authentication, bound through a CryptoObject.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                spec.setUserAuthenticationParameters(0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                // Before Android 11, a validity of -1 has the same per-operation meaning.
                spec.setUserAuthenticationValidityDurationSeconds(-1);
            }
            kpg.initialize(spec.build());
            kpg.generateKeyPair();
            // Read back from the Keystore, so the returned key is the stored one.
            o.put("cle_publique", clePublique());
            o.put("appareil", (Build.MANUFACTURER + " " + Build.MODEL).trim()
                    + " · Android " + Build.VERSION.RELEASE);
        } catch (Exception e) {
            // Uses the message if there is one; otherwise uses the exception's own text.
            try { o.put("erreur", String.valueOf(e.getMessage() != null ? e.getMessage() : e)); } catch (Exception ignore) { }
        }
        return o.toString();
    }

    @JavascriptInterface
    public void supprimerCle() {
        // Errors are swallowed, so callers cannot tell a failed deletion from an absent key.
        try {
            KeyStore ks = coffre();
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignore) { }
    }

    /**
     * Signe defi (string) avec l'empreinte. defi vide => simple authentification
     * sans signature.
     */
    @JavascriptInterface
    public void signer(final String defi, final String titre, final String sousTitre) {
        // Clears the flag so that this call can deliver exactly one result.
        synchronized (this) { rendu = false; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            rendre("echec", "Android 9 requis");
            return;
        }
        // The prompt is built and shown on the UI thread, since bridge methods are called from
        // another thread.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // A non-empty defi produces a real signature; a null or empty defi only checks
                    // the user's presence and answers "ok" with empty data.
                    final boolean cleFixee = defi != null && !defi.isEmpty();
                    Signature sig = null;
                    BiometricPrompt.CryptoObject crypto = null;
                    if (cleFixee) {
                        KeyStore ks = coffre();
                        // getKey needs no authentication; it returns a handle whose use is gated.
                        PrivateKey cle = (PrivateKey) ks.getKey(ALIAS, null);
                        if (cle == null) { rendre("cle_invalide", "aucune cle dans le coffre"); return; }
                        sig = Signature.getInstance("SHA256withECDSA");
                        try {
                            // Initialising before the prompt binds the authentication to this
                            // Signature; a key invalidated by a new enrolment fails here.
                            sig.initSign(cle);
                        } catch (android.security.keystore.KeyPermanentlyInvalidatedException kpie) {
                            rendre("cle_invalide", "cle invalidee par une nouvelle empreinte");
                            return;
                        }
                        crypto = new BiometricPrompt.CryptoObject(sig);
                    }
                    // Callbacks run on the main executor, so the work after authentication stays
                    // on the UI thread.
                    Executor exec = act.getMainExecutor();
                    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(act)
                            .setTitle((titre != null && !titre.isEmpty()) ? titre : "Signer")
                            .setSubtitle(sousTitre != null ? sousTitre : "")
                            .setNegativeButton("Annuler", exec, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    // The negative button is the user's cancel; because of the
                                    // flag, a later error callback cannot send a second result.
                                    rendre("annule", "annule");
                                }
                            });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Restricts the prompt to strong biometrics, which the key demands; with
                        // no confirmation step, a passive biometric completes at once.
                        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                        builder.setConfirmationRequired(false);
                    }
                    BiometricPrompt prompt = builder.build();
                    BiometricPrompt.AuthenticationCallback cb =
                            new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            try {
                                if (!cleFixee) { rendre("ok", ""); return; }
                                // The Signature is taken from the result, because only the
                                // authenticated object may use the key.
                                Signature s = r.getCryptoObject() == null
                                        ? null : r.getCryptoObject().getSignature();
                                if (s == null) { rendre("echec", "signature sans cle"); return; }
                                // A verifier must use these same UTF-8 bytes with SHA256withECDSA
                                // and the returned public key.
                                s.update(defi.getBytes("UTF-8"));
                                // SHA256withECDSA yields a DER-encoded signature, sent here as
                                // base64 without line breaks.
                                rendre("ok", Base64.encodeToString(s.sign(), Base64.NO_WRAP));
                            } catch (Exception e) {
                                rendre("echec", String.valueOf(e));
                            }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // User and system cancellation both become "annule"; any other code,
                            // such as a lockout, becomes "echec" with the system message.
                            boolean annule = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                            rendre(annule ? "annule" : "echec", String.valueOf(msg));
                        }
                        // A rejected attempt leaves the prompt open for another try, so no result
                        // is sent.
                        @Override public void onAuthenticationFailed() { /* tentative de + */ }
                    };
                    if (cleFixee) prompt.authenticate(crypto, new CancellationSignal(), exec, cb);
                    else prompt.authenticate(new CancellationSignal(), exec, cb);
                } catch (Exception e) {
                    // Any setup failure, including Keystore errors, ends as "echec".
                    rendre("echec", String.valueOf(e));
                }
            }
        });
    }

    // --- Verrou material ----------------------------------------------------

    private static File fichierVerrou(String nom) {
        // All lock files share this prefix: bio, mdp, sel, cle and essais.
        return new File(SonaCoffre.dossier(), "verrou-" + nom);
    }

    /**
     * Returns null both when the file is absent and when reading fails, so callers treat
     * unreadable as missing.
     */
    private static byte[] lireFichier(File f) {
        try {
            if (!f.exists()) return null;
            return SonaCoffre.lireTout(new java.io.FileInputStream(f));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the chunks in order to a ".part" sibling and then renames it onto the target, so an
     * interrupted write never truncates the target. On any failure it returns false and removes
     * the temporary file.
     */
    private static boolean ecrireFichier(File f, byte[]... morceaux) {
        try {
            File tmp = new File(f.getPath() + ".part");
            java.io.FileOutputStream os = new java.io.FileOutputStream(tmp);
            try { for (byte[] m : morceaux) os.write(m); } finally { os.close(); }
            if (tmp.renameTo(f)) return true;
            tmp.delete();
            return false;
        } catch (Exception e) {
            new File(f.getPath() + ".part").delete();
            return false;
        }
    }

    /**
     * GCM with a 128-bit tag over donnees[deb, deb+lng). Encryption appends the 16-byte tag, and
     * decryption checks it and throws on a wrong key or altered data.
     */
    private static byte[] aesGcm(int mode, byte[] cle, byte[] iv, byte[] donnees, int deb, int lng)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new javax.crypto.spec.SecretKeySpec(cle, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
        return c.doFinal(donnees, deb, lng);
    }

    /**
     * A 256-bit output gives a 32-byte AES key; the same password and salt always produce the same
     * key.
     */
    private static byte[] deriver(String mdp, byte[] sel) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(mdp.toCharArray(), sel,
                        PBKDF2_TOURS, 256)).getEncoded();
    }

    /** La cle AES derivee du mot de passe (32 octets), dechiffree par le coffre ; null si absente. */
    private static byte[] cleMotDePasse() {
        // The "cle" file holds the derived key encrypted by SonaCoffre, so verrouiller can build
        // the password envelope without asking for the password.
        byte[] enc = lireFichier(fichierVerrou("cle"));
        if (enc == null) return null;
        byte[] clair = SonaCoffre.dechiffrer(enc);
        // Any other length is rejected, since deriver always yields 32 bytes.
        return (clair != null && clair.length == 32) ? clair : null;
    }

    /** Cree la cle RSA 2048 d'enveloppe du mode biometrique, invalidee par une nouvelle empreinte. */
    private PublicKey creerCleVerrou() throws Exception {
        // Deleting the old wrapping key makes any previous "bio" file undecryptable, which is why
        // verrouiller rewrites that file right after.
        KeyStore ks = coffre();
        if (ks.containsAlias(ALIAS_VERROU)) ks.deleteEntry(ALIAS_VERROU);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // SHA-256 and SHA-1 are both authorised because OAEP here hashes with SHA-256 and runs
        // MGF1 with SHA-1.
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(ALIAS_VERROU,
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // Uses the same per-use authentication rule as genererCle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            spec.setUserAuthenticationValidityDurationSeconds(-1);
        }
        kpg.initialize(spec.build());
        // Encrypting with the returned public half needs no prompt; decrypting with the private
        // half does.
        return kpg.generateKeyPair().getPublic();
    }

    // --- Mode mot de passe (PBKDF2 + AES-GCM puis AES du coffre) ------------

    @JavascriptInterface
    public boolean poserMotDePasse(String mdp) {
        // Needs a non-empty password and an active SonaCoffre, which stores the derived key
        // encrypted.
        if (mdp == null || mdp.isEmpty() || !SonaCoffre.actif()) return false;
        try {
            // A fresh 16-byte salt is drawn each time, so setting the same password again still
            // yields a new key.
            byte[] sel = new byte[16];
            new SecureRandom().nextBytes(sel);
            byte[] enc = SonaCoffre.chiffrer(deriver(mdp, sel));
            if (enc == null) return false;
            // The salt is written before the key; if the key write fails, the salt has already
            // been replaced and false is returned.
            if (!ecrireFichier(fichierVerrou("sel"), sel)
                    || !ecrireFichier(fichierVerrou("cle"), enc)) return false;
            // A new password restarts the failure count. The "mdp" envelope itself is only written
            // by the next verrouiller.
            fichierVerrou("essais").delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True si le mode mot de passe peut fonctionner (cle du mot de passe presente). */
    @JavascriptInterface
    public boolean motDePasseConnu() {
        // Tests the decryptable key rather than the salt, since verrouiller needs that key.
        return cleMotDePasse() != null;
    }

    /**
     * Chiffre le secret du verrou avec les enveloppes disponibles (biometre
     * et/ou mot de passe). Retourne {"bio":bool,"mdp":bool} selon ce qui
     * a effectivement ete enregistre.
     */
    @JavascriptInterface
    public String verrouiller(String contenu) {
        // Each flag turns true only once its file is fully written, so the result reports what is
        // really on disk.
        boolean bio = false, mdp = false;
        byte[] clair = null;
        // Null or empty content writes no envelope: both flags stay false and both old files are
        // deleted below.
        if (contenu != null && !contenu.isEmpty()) {
            try { clair = contenu.getBytes("UTF-8"); } catch (Exception ignore) { }
        }
        if (clair != null) {
            // Enveloppe biometrique : le secret est chiffre en AES-256-GCM,
            // la cle AES en RSA-OAEP par la cle du Keystore.
            try {
                // The biometric envelope is made only when the check used by disponible says
                // strong biometrics can run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && "ok".equals(new JSONObject(disponible()).optString("etat", "absent"))) {
                    PublicKey pub = creerCleVerrou();
                    // A new 32-byte AES key and 12-byte IV are drawn for each lock; on disk the
                    // AES key exists only wrapped by RSA.
                    byte[] aes = new byte[32];
                    byte[] ivc = new byte[12];
                    new SecureRandom().nextBytes(aes);
                    new SecureRandom().nextBytes(ivc);
                    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, pub, OAEP);
                    byte[] kw = rsa.doFinal(aes);
                    byte[] chiffre = aesGcm(Cipher.ENCRYPT_MODE, aes, ivc, clair, 0, clair.length);
                    // The length is stored big-endian in two bytes; for RSA-2048, kw is 256 bytes
                    // and is written as {1, 0}.
                    bio = ecrireFichier(fichierVerrou("bio"), MAGIQUE_VERROU,
                            new byte[] { (byte) (kw.length >>> 8), (byte) kw.length }, kw, ivc, chiffre);
                }
            } catch (Exception e) {
                // Any failure simply leaves the biometric mode off.
                bio = false;
            }
            // Enveloppe mot de passe : cle derivee a la pose du mot de passe.
            try {
                // Without a prior poserMotDePasse there is no key, so no password envelope is
                // written.
                byte[] cle = cleMotDePasse();
                if (cle != null) {
                    byte[] ivc = new byte[12];
                    new SecureRandom().nextBytes(ivc);
                    byte[] chiffre = aesGcm(Cipher.ENCRYPT_MODE, cle, ivc, clair, 0, clair.length);
                    // Layout is a 12-byte IV followed by the ciphertext with its tag;
                    // deverrouillerParMotDePasse splits it at offset 12.
                    mdp = ecrireFichier(fichierVerrou("mdp"), ivc, chiffre);
                }
            } catch (Exception ignore) { }
        }
        // Un mode non enregistre ne garde aucun ancien fichier.
        if (!bio) fichierVerrou("bio").delete();
        if (!mdp) fichierVerrou("mdp").delete();
        return new StringBuilder().append("{\"bio\":").append(bio)
                .append(",\"mdp\":").append(mdp).append("}").toString();
    }

    /** Etat des modes poses. */
    @JavascriptInterface
    public String verrouModes() {
        // The mode counts only if both the file and the wrapping key exist.
        boolean bio = false;
        try { bio = fichierVerrou("bio").exists() && coffre().containsAlias(ALIAS_VERROU); }
        catch (Exception ignore) { }
        // The file alone counts; without a salt, deverrouillerParMotDePasse then answers "absent".
        boolean mdp = fichierVerrou("mdp").exists();
        return new StringBuilder().append("{\"bio\":").append(bio)
                .append(",\"mdp\":").append(mdp).append("}").toString();
    }

    @JavascriptInterface
    public boolean verrouPose() {
        // True if any envelope file exists, whether or not it can still be opened.
        return fichierVerrou("bio").exists() || fichierVerrou("mdp").exists();
    }

    @JavascriptInterface
    public void verrouOublier() {
        // Removes every lock file, including the salt, the key and the failure count, and then the
        // RSA key.
        String[] fichiers = { "bio", "mdp", "sel", "cle", "essais" };
        for (String n : fichiers) {
            try { fichierVerrou(n).delete(); } catch (Exception ignore) { }
        }
        try {
            KeyStore ks = coffre();
            if (ks.containsAlias(ALIAS_VERROU)) ks.deleteEntry(ALIAS_VERROU);
        } catch (Exception ignore) { }
    }

    /**
     * Runs after a successful unlock. The envelopes go, but the salt and password key stay, so
     * verrouiller can lock again without a new password.
     */
    private void verrouRendu() {
        fichierVerrou("bio").delete();
        fichierVerrou("mdp").delete();
    }

    /**
     * Deverrouille PAR MOT DE PASSE : derive la cle localement, tente le
     * dechiffrement et, seulement s'il aboutit, rend le secret. Statuts :
     * "ok", "faux" (+restants), "bloque" (+attente_s), "absent", "erreur".
     */
    @JavascriptInterface
    public String deverrouillerParMotDePasse(String mdp) {
        try {
            // A missing envelope or salt, or an empty password, answers "absent" before any
            // attempt is counted.
            byte[] enc = lireFichier(fichierVerrou("mdp"));
            byte[] sel = lireFichier(fichierVerrou("sel"));
            if (enc == null || sel == null || mdp == null || mdp.isEmpty()) {
                return "{\"etat\":\"absent\"}";
            }
            // Seconds since the epoch, the unit used by "depuis" and ATTENTE_S.
            long maintenant = System.currentTimeMillis() / 1000;
            int essais = 0; long depuis = 0;
            // The file holds {"n": failures, "depuis": time of the first failure in the current
            // window}.
            byte[] e = lireFichier(fichierVerrou("essais"));
            if (e != null) {
                try {
                    JSONObject o = new JSONObject(new String(e, "UTF-8"));
                    essais = o.optInt("n", 0); depuis = o.optLong("depuis", 0);
                } catch (Exception ignore) { depuis = 0; }
                // Once more than ATTENTE_S seconds have passed since the first failure, the count
                // restarts. An unreadable file gives depuis 0 and therefore also resets.
                if (maintenant - depuis > ATTENTE_S) { essais = 0; depuis = 0; }
            }
            // Example: a window opened at depuis 1000, with five failures and a call at 1300,
            // answers attente_s 900 - 300 = 600; from 1901 the count resets.
            if (essais >= ESSAIS_MAX) {
                return "{\"etat\":\"bloque\",\"attente_s\":"
                        + Math.max(1, ATTENTE_S - (maintenant - depuis)) + "}";
            }
            // A wrong password derives a different key, so the GCM tag check fails below.
            byte[] cle = deriver(mdp, sel);
            byte[] clair;
            try {
                clair = aesGcm(Cipher.DECRYPT_MODE, cle, java.util.Arrays.copyOfRange(enc, 0, 12),
                        enc, 12, enc.length - 12);
            } catch (Exception mauvais) {
                int n = essais + 1;
                // The window starts at the first failure and later failures do not move it.
                long dep = depuis != 0 ? depuis : maintenant;
                ecrireFichier(fichierVerrou("essais"),
                        ("{\"n\":" + n + ",\"depuis\":" + dep + "}").getBytes("UTF-8"));
                // Example: the third wrong password stores n 3 and answers restants 5 - 3 = 2.
                return "{\"etat\":\"faux\",\"restants\":" + Math.max(0, ESSAIS_MAX - n) + "}";
            }
            // Success clears the failure count before the envelopes are removed.
            fichierVerrou("essais").delete();
            // Le secret n'est rendu qu'une fois : les fichiers du verrou sont effaces.
            verrouRendu();
            return new JSONObject().put("etat", "ok")
                    .put("secret", new String(clair, "UTF-8")).toString();
        } catch (Exception ex) {
            // Unexpected failures, such as a derivation error, answer "erreur" without counting an
            // attempt.
            return "{\"etat\":\"erreur\"}";
        }
    }

    /**
     * Deverrouille le mode biometrique et rend le secret via
     * window.sonaVerrouResultat("ok", secret).
     */
    @JavascriptInterface
    public void deverrouiller(String titre, String sousTitre) {
        // Clears the flag so that this call delivers exactly one result.
        synchronized (this) { renduVerrou = false; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            rendreVerrou("indisponible", null);
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Kept final because the success callback decrypts from it later.
                    final byte[] blob = lireFichier(fichierVerrou("bio"));
                    if (blob == null) { rendreVerrou("indisponible", null); return; }
                    // 34 bytes is the minimum size: a 6-byte header, a 12-byte IV and a 16-byte
                    // tag. A blob that does not start with MAGIQUE_VERROU is rejected.
                    if (blob.length < 6 + 12 + 16
                            || blob[0] != MAGIQUE_VERROU[0] || blob[1] != MAGIQUE_VERROU[1]
                            || blob[2] != MAGIQUE_VERROU[2] || blob[3] != MAGIQUE_VERROU[3]) {
                        rendreVerrou("erreur", null);
                        return;
                    }
                    // Masking with 0xff prevents sign extension, so the bytes {1, 0} give 256.
                    final int lEnv = ((blob[4] & 0xff) << 8) | (blob[5] & 0xff);
                    // Checks that the whole layout fits; for lEnv 256 that means at least 6 + 256
                    // + 12 + 16 = 290 bytes.
                    if (blob.length < 6 + lEnv + 12 + 16) { rendreVerrou("erreur", null); return; }
                    PrivateKey cle = (PrivateKey) coffre().getKey(ALIAS_VERROU, null);
                    // A missing key, for example after verrouOublier, is reported as invalidated.
                    if (cle == null) { rendreVerrou("cle_invalidee", null); return; }
                    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    try {
                        try {
                            // Must match the encryption side. If the provider rejects the explicit
                            // spec, init falls back to its defaults for this transformation.
                            rsa.init(Cipher.DECRYPT_MODE, cle, OAEP);
                        } catch (java.security.InvalidAlgorithmParameterException pas) {
                            rsa.init(Cipher.DECRYPT_MODE, cle);
                        }
                    } catch (android.security.keystore.KeyPermanentlyInvalidatedException kpie) {
                        // Initialising before the prompt reveals invalidation by a new enrolment
                        // without asking the user anything.
                        rendreVerrou("cle_invalidee", null);
                        return;
                    }
                    Executor exec = act.getMainExecutor();
                    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(act)
                            .setTitle((titre != null && !titre.isEmpty()) ? titre : "Déverrouiller")
                            .setSubtitle(sousTitre != null ? sousTitre : "")
                            .setNegativeButton("Annuler", exec, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    rendreVerrou("annule", null);
                                }
                            });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                        builder.setConfirmationRequired(false);
                    }
                    BiometricPrompt prompt = builder.build();
                    BiometricPrompt.AuthenticationCallback cb =
                            new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            try {
                                // Only the Cipher inside the authenticated CryptoObject may use
                                // the private key.
                                Cipher c = r.getCryptoObject() == null ? null : r.getCryptoObject().getCipher();
                                if (c == null) { rendreVerrou("erreur", null); return; }
                                // The wrapped key sits at offsets 6 to 6 + lEnv; for lEnv 256 the
                                // IV is at 262 and the ciphertext starts at 274.
                                byte[] aes = c.doFinal(blob, 6, lEnv);
                                byte[] ivc = java.util.Arrays.copyOfRange(blob, 6 + lEnv, 6 + lEnv + 12);
                                byte[] clair = aesGcm(Cipher.DECRYPT_MODE, aes, ivc,
                                        blob, 6 + lEnv + 12, blob.length - 6 - lEnv - 12);
                                // The envelopes are deleted before the secret is handed to the
                                // page, so it is released only once.
                                verrouRendu();
                                rendreVerrou("ok", new String(clair, "UTF-8"));
                            } catch (Exception ex) {
                                rendreVerrou("erreur", null);
                            }
                        }
                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // Cancellation becomes "annule"; missing or unavailable hardware, or
                            // no enrolled biometric, becomes "indisponible"; anything else becomes
                            // "erreur".
                            boolean annule = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                            boolean indispo = code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT;
                            rendreVerrou(annule ? "annule" : (indispo ? "indisponible" : "erreur"), null);
                        }
                        // A rejected attempt keeps the prompt open, so no result is sent.
                        @Override public void onAuthenticationFailed() { /* tentative de + */ }
                    };
                    prompt.authenticate(new BiometricPrompt.CryptoObject(rsa),
                            new CancellationSignal(), exec, cb);
                } catch (android.security.keystore.KeyPermanentlyInvalidatedException kpie) {
                    // Catches invalidation raised by other Keystore calls in this block.
                    rendreVerrou("cle_invalidee", null);
                } catch (Exception e) {
                    rendreVerrou("erreur", null);
                }
            }
        });
    }

    /**
     * The flag is tested and set atomically, then the script is posted to the UI thread, where
     * WebView calls must run.
     */
    private void rendreVerrou(String statut, String donnee) {
        synchronized (this) {
            if (renduVerrou) return;
            renduVerrou = true;
        }
        // JSONObject.quote turns both arguments into JavaScript string literals, escaping quotes
        // and line breaks in the secret. The try block and the existence test keep a page without
        // the callback from failing.
        final String js = "try{ if(window.sonaVerrouResultat) sonaVerrouResultat("
                + JSONObject.quote(statut) + "," + JSONObject.quote(donnee == null ? "" : donnee)
                + "); }catch(e){}";
        act.runOnUiThread(new Runnable() {
            @Override public void run() { vue.evaluateJavascript(js, null); }
        });
    }

    /**
     * Same once-only delivery for signer results, with its own flag so that a signature and an
     * unlock can be pending together.
     */
    private void rendre(String statut, String donnee) {
        synchronized (this) {
            if (rendu) return;
            rendu = true;
        }
        final String js = "try{ if(window.sonaEmpreinteResultat) sonaEmpreinteResultat("
                + JSONObject.quote(statut) + "," + JSONObject.quote(donnee == null ? "" : donnee)
                + "); }catch(e){}";
        act.runOnUiThread(new Runnable() {
            @Override public void run() { vue.evaluateJavascript(js, null); }
        });
    }
}
