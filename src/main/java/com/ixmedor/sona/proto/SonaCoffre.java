package com.ixmedor.sona.proto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Coffre chiffré de l'app : les données vivent en fichiers AES-GCM dans le sandbox de l'app,
 * sous une clé des données elle-même enveloppée par une clé de l'AndroidKeyStore.
 * <p>
 * Si le coffre matériel est indisponible, la clé des données est enveloppée par une clé
 * dérivée d'un mot de passe (PBKDF2), exigé à chaque ouverture. Tant que ce coffre logiciel
 * n'est pas ouvert, {@link #actif()} répond {@code false}, {@code lire()} rend vide et
 * {@code ecrire()} échoue.
 */
public final class SonaCoffre {
    static final String ALIAS = "ixmedor-coffre";

    private static final String TAG = "SonaCoffre";
    private static Context appli;

    /** Préparer le coffre (sans ouvrir les locaux). */
    SonaCoffre(Context ctx) {
        preparer(ctx);
    }

    /** Préparer le coffre (sans ouvrir les locaux). */
    static synchronized void preparer(Context ctx) {
        // Only the first call counts. The application context is kept instead of the caller's.
        if (appli == null) appli = ctx.getApplicationContext();
    }

    /** Dossier des fichiers chiffrés : dans le sandbox de l'app. */
    static File dossier() {
        // This needs preparer to have run, since appli must not be null.
        File d = new File(appli.getFilesDir(), "coffre");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * La clé du Coffre, dans l'AndroidKeyStore. Exportable : non.
     * Elle enveloppe la clé des données.
     */
    private static SecretKey cleCoffre() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key k = ks.getKey(ALIAS, null);
        // An existing key is reused. A new one is generated only under this alias when none
        // exists.
        if (k instanceof SecretKey) return (SecretKey) k;

        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        gen.init(b.build());
        return gen.generateKey();
    }

    /** Fichier de la clé maîtresse des données, enveloppée par {@link #cleCoffre()}. */
    private static final String FICHIER_CLE = "cle-donnees";

    /**
     * Vrai si le coffre matériel a échoué : la clé des données est alors enveloppée
     * par une clé dérivée du mot de passe.
     */
    private static boolean materielAbsent = false;

    /**
     * Clé des données, chargée ou créée une seule fois ; null tant que le coffre
     * logiciel n'est pas ouvert.
     */
    private static SecretKey cleDonnees;
    private static boolean tente = false;

    /**
     * The hardware attempt runs once per process because of tente. After a failure this returns
     * null until ouvrirParMotDePasse sets the key. Once set, any key, hardware or
     * password-derived, is returned first.
     */
    static synchronized SecretKey cleDonnees() {
        if (cleDonnees != null) return cleDonnees;
        if (tente) return null;
        // This returns null before preparer has run, and tente stays false so a later call can
        // still try.
        if (appli == null) return null;
        tente = true;

        try {
            SecretKey wrap = cleCoffre();     // clé de l'AndroidKeyStore
            File f = new File(dossier(), FICHIER_CLE);

            if (f.exists()) {
                // Lecture : [iv 12o][k chiffré][tag 16o], enveloppée par la clé du Coffre.
                byte[] blob = lireTout(new FileInputStream(f));
                // The minimum is 12 IV bytes, 32 key bytes and a 16-byte tag, 60 bytes in all.
                if (blob.length < 12 + TAILLE_ETIQUETTE + 32) throw new IOException("cle de donnees illisible");
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV is read from the first 12 bytes. The remainder is ciphertext followed by
                // the tag.
                c.init(Cipher.DECRYPT_MODE, wrap, new GCMParameterSpec(128, blob, 0, 12));
                byte[] kb = c.doFinal(blob, 12, blob.length - 12);
                cleDonnees = new SecretKeySpec(kb, "AES");
            } else {
                // Première fois : on génère la clé maîtresse aléatoire et on l'enveloppe.
                byte[] kb = new byte[32];
                new SecureRandom().nextBytes(kb);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, wrap);
                // The IV is chosen by the cipher and written before the ciphertext, matching the
                // layout read above.
                byte[] iv = c.getIV();
                byte[] ct = c.doFinal(kb);
                // The key is written to a temporary file and then renamed, so the final name never
                // holds a partly written key.
                File tmp = new File(f.getPath() + ".part");
                FileOutputStream out = new FileOutputStream(tmp);
                out.write(iv); out.write(ct); out.close();
                if (!tmp.renameTo(f)) throw new IOException("cle de donnees non ecrite");
                cleDonnees = new SecretKeySpec(kb, "AES");
                Log.i(TAG, "cle de donnees creee, enveloppee par " + ALIAS);
            }
        } catch (Exception e) {
            // Matériel absent ou clé invalidée : repli sur le coffre logiciel.
            Log.w(TAG, "coffre materiel indisponible : " + e
                    + " — cle logicielle derivee du mot de passe, exigee a chaque ouverture");
            // On any failure, including a corrupt key file, the vault switches to software mode
            // for the rest of the process.
            cleDonnees = null;
            materielAbsent = true;
        }
        return cleDonnees;
    }

    /** Mode logiciel : le mot de passe est exigé à chaque ouverture. */
    static boolean logiciel() {
        cleDonnees();
        return materielAbsent;
    }

    /** 120 000 tours de PBKDF2-HmacSHA256. */
    private static final int PBKDF2_TOURS = 120000;
    private static final String FICHIER_SEL_LOGICIEL = "cle-donnees-sel";
    private static final String FICHIER_CLE_LOGICIELLE = "cle-donnees-logicielle";

    private static byte[] deriver(String motDePasse, byte[] sel) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The 256-bit PBKDF2 output is used directly as an AES-256 key.
        return f.generateSecret(new PBEKeySpec(motDePasse.toCharArray(), sel, PBKDF2_TOURS, 256)).getEncoded();
    }

    /**
     * Le mot de passe ouvre le coffre logiciel.
     * <p>
     * Premier appel : un sel et une clé maîtresse des données sont tirés au hasard ; la clé
     * est enveloppée par la clé dérivée du mot de passe (PBKDF2), et tous deux sont écrits
     * dans le dossier du coffre.
     */
    @android.webkit.JavascriptInterface
    public boolean ouvrirParMotDePasse(String motDePasse) {
        synchronized (SonaCoffre.class) {
            // In hardware mode the password is ignored and the current state is returned.
            if (!logiciel()) return actif();             // coffre matériel : rien à faire
            if (motDePasse == null || motDePasse.isEmpty()) return false;
            try {
                File dossier = dossier();
                File fSel = new File(dossier, FICHIER_SEL_LOGICIEL);
                File fCle = new File(dossier, FICHIER_CLE_LOGICIELLE);

                byte[] sel;
                // The stored salt is reused only when both files exist. Otherwise a new salt is
                // drawn, and a key wrapped under the old salt can never be unwrapped.
                if (fSel.exists() && fCle.exists()) {
                    sel = lireTout(new FileInputStream(fSel));
                } else {
                    sel = new byte[16];
                    new SecureRandom().nextBytes(sel);
                    // Pas de sel valide : l'éventuelle clé orpheline ne vaut plus rien.
                    fCle.delete();
                }

                SecretKeySpec cleMdp = new SecretKeySpec(deriver(motDePasse, sel), "AES");
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");

                // After the delete above, this file exists only when the salt was read from disk.
                if (fCle.exists()) {
                    // Lecture : [iv 12o][k chiffré][tag 16o], enveloppée par la clé dérivée.
                    byte[] blob = lireTout(new FileInputStream(fCle));
                    if (blob.length < 12 + TAILLE_ETIQUETTE + 32) throw new IOException("cle logicielle illisible");
                    // A wrong password fails the tag check here and lands in the catch.
                    c.init(Cipher.DECRYPT_MODE, cleMdp, new GCMParameterSpec(128, blob, 0, 12));
                    byte[] kb = c.doFinal(blob, 12, blob.length - 12);
                    cleDonnees = new SecretKeySpec(kb, "AES");
                } else {
                    // Première fois avec ce mot de passe : nouvelle clé des données.
                    byte[] kb = new byte[32];
                    byte[] iv = new byte[12];
                    SecureRandom rng = new SecureRandom();
                    rng.nextBytes(kb);
                    rng.nextBytes(iv);
                    c.init(Cipher.ENCRYPT_MODE, cleMdp, new GCMParameterSpec(128, iv));
                    byte[] ct = c.doFinal(kb);
                    File tmpSel = new File(fSel.getPath() + ".part");
                    File tmpCle = new File(fCle.getPath() + ".part");
                    FileOutputStream out = new FileOutputStream(tmpSel);
                    out.write(sel); out.close();
                    out = new FileOutputStream(tmpCle);
                    out.write(iv); out.write(ct); out.close();
                    // The salt is renamed before the key. If only the salt lands, the next open
                    // sees no key file and treats it as a first time.
                    if (!tmpSel.renameTo(fSel) || !tmpCle.renameTo(fCle))
                        throw new IOException("cle logicielle non ecrite");
                    cleDonnees = new SecretKeySpec(kb, "AES");
                    Log.i(TAG, "cle de donnees creee, enveloppee par le mot de passe (coffre logiciel)");
                }
                return true;
            } catch (Exception e) {
                // Mauvais mot de passe : AEADBadTag, même exception qu'une donnée altérée.
                Log.w(TAG, "ouvrirParMotDePasse : " + e);
                // A failed open leaves the vault closed.
                cleDonnees = null;
                return false;
            }
        }
    }

    /**
     * Oublie le mot de passe : efface la clé logicielle et son sel. Les données chiffrées
     * sous l'ancienne clé deviennent illisibles.
     */
    @android.webkit.JavascriptInterface
    public boolean reinitialiserLogiciel() {
        synchronized (SonaCoffre.class) {
            // Coffre matériel : pas de mot de passe à oublier.
            if (!logiciel()) return false;
            // Data written under the old key now decrypts to nothing, so lire returns "".
            cleDonnees = null;
            boolean ok = true;
            for (String f : new String[]{FICHIER_CLE_LOGICIELLE, FICHIER_SEL_LOGICIEL}) {
                File g = new File(dossier(), f);
                if (g.exists() && !g.delete()) ok = false;
            }
            return ok;
        }
    }

    /** Referme la session logicielle. */
    @android.webkit.JavascriptInterface
    public boolean fermer() {
        synchronized (SonaCoffre.class) {
            if (!logiciel()) return false;                // coffre matériel : rien à fermer
            cleDonnees = null;
            return true;
        }
    }

    /** true si une clé des données est disponible. */
    static boolean actif() {
        return cleDonnees() != null;
    }

    /** Exposé au JavaScript : le coffre est-il ouvert ? */
    @android.webkit.JavascriptInterface
    public boolean dispo() { return actif(); }

    /** Le coffre fonctionne-t-il en mode logiciel (mot de passe) ? */
    @android.webkit.JavascriptInterface
    public boolean modeLogiciel() { return logiciel(); }

    // ── Données chiffrées par clé ───────────────────────────────────────────────

    /** Nom de fichier = SHA-256 de la clé : on ne livre pas les noms en clair. */
    private static File fichierDe(String cle) throws Exception {
        if (cle == null || cle.isEmpty()) throw new IllegalArgumentException("cle vide");
        // The name is the UTF-8 SHA-256 as 64 lowercase hex characters. One key always maps to the
        // same file.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(cle.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(64);
        for (byte b : d) sb.append(String.format("%02x", b));
        return new File(dossier(), sb.toString());
    }

    /** LIRE : renvoyer la donnée déchiffrée, ou "" si absente ou illisible. */
    @android.webkit.JavascriptInterface
    public String lire(String cle) {
        try {
            File f = fichierDe(cle);
            // An absent entry and an unreadable entry both give "", so a caller cannot tell them
            // apart.
            if (!f.exists()) return "";                    // absent : chaîne vide
            byte[] clair = dechiffrer(lireTout(new FileInputStream(f)));
            return clair == null ? "" : new String(clair, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "lire : " + e);
            return "";                                        // Coffre illisible : on ne raconte rien
        }
    }

    /** ÉCRIRE : chiffrer sous le sandbox de l'app. FALSE si la clé manque. */
    @android.webkit.JavascriptInterface
    public boolean ecrire(String cle, String valeur) {
        // Writing needs an open key. A null value is stored as an empty string.
        if (!actif()) return false;                       // pas de clé, pas de fichier
        try {
            File f = fichierDe(cle);
            File tmp = new File(f.getPath() + ".part");    // écriture+renameTo : pas de torn write
            FileOutputStream brut = new FileOutputStream(tmp);
            try {
                OutputStream o = fluxChiffrement(brut);
                o.write((valeur == null ? "" : valeur).getBytes("UTF-8"));
                o.close();
            } catch (Exception e) { brut.close(); tmp.delete(); throw e; }
            // If the rename fails, the temporary file is removed and the old file is left in
            // place.
            if (!tmp.renameTo(f)) { tmp.delete(); return false; }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ecrire : " + e);
            return false;
        }
    }

    /** EFFACER : supprimer une donnée. */
    @android.webkit.JavascriptInterface
    public boolean effacer(String cle) {
        try {
            File f = fichierDe(cle);
            // An entry that is already absent counts as a success.
            return !f.exists() || f.delete();
        } catch (Exception e) { return false; }
    }

    /**
     * Efface toutes les données du coffre. Les fichiers de clé (« cle-donnees* ») sont
     * conservés.
     */
    @android.webkit.JavascriptInterface
    public boolean effacerTout() {
        try {
            File[] entrees = dossier().listFiles();
            if (entrees == null) return true;
            boolean ok = true;
            for (File f : entrees) {
                // Les fichiers de clé sont gardés.
                if (f.isFile() && !f.getName().startsWith(FICHIER_CLE) && !f.delete()) ok = false;
            }
            return ok;
        } catch (Exception e) { return false; }
    }

    // ── Le format : [MAGIQUE 4o][préfixe 8o][bloc]* ──────────────────────────────
    // Un bloc = [drapeau 1o][longueur 4o][ciphertext + étiquette GCM].

    static final byte[] MAGIQUE = {'K', 'C', 'H', '1'};
    static final int TAILLE_BLOC = 512 * 1024;
    private static final int TAILLE_ETIQUETTE = 16;
    static final String MAGIQUE_TEXTE = "KCH1:";

    static boolean estChiffre(byte[] d) {
        return d != null && d.length >= 4
                && d[0] == 'K' && d[1] == 'C' && d[2] == 'H' && d[3] == '1';
    }

    /** Ce fichier commence-t-il par l'en-tête chiffré (lecture sans rien déchiffrer) ? */
    static boolean estChiffre(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] d = new byte[4];
                return in.read(d) == 4 && estChiffre(d);
            } finally { in.close(); }
        } catch (Exception e) { return false; }
    }

    /** Chiffrer un tampon entier. Sans clé : null en mode logiciel, le clair sinon. */
    static byte[] chiffrer(byte[] clair) {
        // With no key, software mode returns null and hardware mode returns the plaintext
        // unchanged.
        if (!actif()) return materielAbsent ? null : clair;    // matériel : clair ; logiciel: null
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream(clair.length + 64);
            OutputStream o = fluxChiffrement(bas);
            o.write(clair);
            o.close();
            return bas.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "chiffrer : " + e);
            // Same rule as without a key: nothing in clear in software mode.
            return materielAbsent ? null : clair;
        }
    }

    /**
     * Déchiffrer un tampon. Tout ou rien : un seul bloc altéré casse l'étiquette, et la
     * lecture s'arrête (AEADBadTagException). Jamais de clair partiel au bout d’un enregistrement tronqué.
     */
    static byte[] dechiffrer(byte[] donnees) {
        // Data without the magic is returned unchanged. A failed decryption returns null.
        if (!estChiffre(donnees)) return donnees;              // pas chiffré : rendu tel quel
        try {
            return lireTout(fluxDechiffrement(new ByteArrayInputStream(donnees)));
        } catch (Exception e) {
            Log.w(TAG, "dechiffrer : " + e);
            return null;
        }
    }

    /**
     * Chiffrer du texte : préfixe {@link #MAGIQUE_TEXTE}. Sans clé : null en mode logiciel,
     * le clair sinon.
     */
    static String chiffrerTexte(String s) {
        if (s == null) return null;
        if (!actif()) return materielAbsent ? null : s;
        try {
            // NO_WRAP keeps the output on a single line after the KCH1: prefix.
            return MAGIQUE_TEXTE + Base64.encodeToString(chiffrer(s.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // A failed or refused encryption (chiffrer gives null) stores nothing in software mode.
            return materielAbsent ? null : s;
        }
    }

    /** Porte ce texte le préfixe du Coffre ? */
    static boolean estChiffre(String s) { return s != null && s.startsWith(MAGIQUE_TEXTE); }

    /** Relire du texte. Un texte sans préfixe du Coffre est rendu tel quel. */
    static String dechiffrerTexte(String s) {
        if (!estChiffre(s)) return s;                       // texte non chiffré
        try {
            byte[] clair = dechiffrer(Base64.decode(s.substring(MAGIQUE_TEXTE.length()), Base64.NO_WRAP));
            return clair == null ? "" : new String(clair, "UTF-8"); // illisible : chaîne vide
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The stream is always closed, even on error, so callers hand it over.
     */
    static byte[] lireTout(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            byte[] tmp = new byte[32768];
            int n;
            while ((n = in.read(tmp)) > 0) bas.write(tmp, 0, n);
            return bas.toByteArray();
        } finally { in.close(); }
    }

    /** Taille en clair d'un fichier selon son en-tête chiffré. */
    static long tailleClaire(File f) {
        long total = f.length();
        if (total < 12 || !estChiffre(f)) return total;
        // en-tête 4o + préfixe 8o ; chaque bloc ajoute 5o d'en-tête + 16o d'étiquette GCM.
        long reste = total - 12;
        // Every block on disk takes 5 header bytes, the ciphertext and a 16-byte tag, so a full
        // block is 524309 bytes. For one full block plus a final block holding 100 bytes, the file
        // is 12 + 524309 + 121 bytes, and this returns 524288 + 100 = 524388.
        long gros = reste / (5 + TAILLE_BLOC + TAILLE_ETIQUETTE);
        long queue = reste % (5 + TAILLE_BLOC + TAILLE_ETIQUETTE);
        // A final empty block leaves a 21-byte tail and adds 0. A tail shorter than 21 bytes is
        // clamped to 0 rather than going negative.
        return gros * TAILLE_BLOC + Math.max(0, queue - 5 - TAILLE_ETIQUETTE);
    }

    /**
     * Avec la clé : un flux qui chiffre à l'écriture. Sans clé : exception en mode logiciel,
     * le flux nu sinon.
     */
    static OutputStream fluxChiffrement(OutputStream fichier) throws IOException {
        SecretKey k = cleDonnees();
        if (k == null) {
            // In software mode nothing is ever written in clear.
            if (materielAbsent) throw new IOException("coffre logiciel ferme : mot de passe requis");
            return fichier;                                  // matériel : mode permissif, le clair passe
        }
        return new FluxChiffre(fichier, k);
    }

    /** Flux chiffré → clair si l'en-tête est présent ; sinon le flux tel quel. */
    static InputStream fluxDechiffrement(InputStream fichier) throws IOException {
        // The pushback size of 4 matches the most bytes that can be pushed back on the next lines.
        PushbackInputStream in = new PushbackInputStream(fichier, 4);
        byte[] tete = new byte[4];
        int n = 0;
        while (n < 4) {
            int l = in.read(tete, n, 4 - n);
            if (l <= 0) break;
            n += l;
        }
        // The bytes are pushed back so the returned stream starts at byte 0 in both cases. The
        // decrypting stream reads the magic again.
        if (n > 0) in.unread(tete, 0, n);                    // on remet les octets lus en tête
        if (n < 4 || !estChiffre(tete)) return in;           // pas chiffré : le clair passe
        SecretKey k = cleDonnees();
        if (k == null) throw new IOException("coffre indisponible : enregistrement chiffre illisible");
        return new FluxDechiffre(in, k);
    }

    /** IV de bloc = préfixe aléatoire de l'enregistrement + rang sur 32 bits. */
    private static byte[] iv(byte[] prefixe, int rang) {
        byte[] iv = new byte[12];
        System.arraycopy(prefixe, 0, iv, 0, 8);
        iv[8] = (byte) (rang >>> 24);
        iv[9] = (byte) (rang >>> 16);
        iv[10] = (byte) (rang >>> 8);
        iv[11] = (byte) rang;
        return iv;
    }

    private static byte[] aad(int rang, boolean dernier) {
        return new byte[]{(byte) (rang >>> 24), (byte) (rang >>> 16), (byte) (rang >>> 8), (byte) rang,
                (byte) (dernier ? 1 : 0)};
    }

    /** Flux clair → chiffré, bloc par bloc. Le dernier bloc (même vide) porte le drapeau. */
    private static final class FluxChiffre extends OutputStream {
        private final OutputStream fichier;
        private final SecretKey k;
        private final byte[] prefixe = new byte[8];
        private final byte[] tampon = new byte[TAILLE_BLOC];
        private int rempli = 0;
        private int rang = 0;
        private boolean ferme = false;

        FluxChiffre(OutputStream fichier, SecretKey k) throws IOException {
            this.fichier = fichier;
            this.k = k;
            new SecureRandom().nextBytes(prefixe);
            fichier.write(MAGIQUE);
            fichier.write(prefixe);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            while (len > 0) {
                // Only what fits in the buffer is copied, so a large write spans several blocks.
                int c = Math.min(len, TAILLE_BLOC - rempli);
                System.arraycopy(buf, off, tampon, rempli, c);
                rempli += c;
                off += c;
                len -= c;
                // A full buffer is written as non-final. If the data ends exactly on a boundary,
                // close adds an empty final block.
                if (rempli == TAILLE_BLOC) {
                    // Le buffer est plein : ce n'est pas (encore) le dernier bloc.
                    bloc(false);
                }
            }
        }

        private void bloc(boolean dernier) throws IOException {
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv(prefixe, rang)));
                // The AAD binds the block rank and the final flag to the tag. Moving, dropping or
                // re-flagging a block therefore makes decryption fail.
                c.updateAAD(aad(rang, dernier));
                byte[] out = c.doFinal(tampon, 0, rempli);
                // The flag is stored in clear and also covered by the AAD.
                fichier.write(dernier ? 1 : 0);
                fichier.write(new byte[]{(byte) (out.length >>> 24), (byte) (out.length >>> 16),
                        (byte) (out.length >>> 8), (byte) out.length});
                fichier.write(out);
                rempli = 0;
                rang++;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Le fichier écrit reste tronqué.
                throw new IOException("chiffrement : " + e);
            }
        }

        @Override
        public void flush() throws IOException {
            fichier.flush();
        }

        @Override
        public void close() throws IOException {
            // Without this guard a second close would append another final block.
            if (ferme) return;
            ferme = true;
            // Close always writes a final block, even an empty one. An empty value still yields 12
            // + 21 = 33 bytes.
            bloc(true);                                  // dernier bloc : partiel ou vide
            fichier.close();
        }
    }

    /**
     * Flux chiffré → clair, bloc par bloc. Un bloc n'est rendu qu'une fois son étiquette
     * vérifiée : une altération lève une exception au moment de ce bloc, jamais dans le flou.
     */
    private static final class FluxDechiffre extends InputStream {
        private final InputStream fichier;
        private final SecretKey k;
        private final byte[] prefixe = new byte[8];
        private byte[] clair = new byte[0];
        private int pos = 0;
        private int rang = 0;
        private boolean fini = false;

        FluxDechiffre(InputStream fichier, SecretKey k) throws IOException {
            this.fichier = fichier;
            this.k = k;
            byte[] magique = new byte[4];
            // The prefix bytes are read before the magic is checked, and the prefix drives every
            // block IV.
            lireExact(magique, 4);
            lireExact(prefixe, 8);
            if (!estChiffre(magique)) throw new IOException("prefixe attendu");
        }

        private void lireExact(byte[] buf, int len) throws IOException {
            int n = 0;
            while (n < len) {
                int l = fichier.read(buf, n, len - n);
                if (l < 0) throw new EOFException("enregistrement tronque");
                n += l;
            }
        }

        private boolean suivant() throws IOException {
            if (fini) return false;
            int flag = fichier.read();
            // A record whose flag-1 block is missing ends here with an error. A cut at a block
            // boundary cannot pass for a complete record.
            if (flag < 0) throw new EOFException("enregistrement tronque (dernier bloc absent)");
            byte[] longueur = new byte[4];
            lireExact(longueur, 4);
            int len = ((longueur[0] & 0xff) << 24) | ((longueur[1] & 0xff) << 16)
                    | ((longueur[2] & 0xff) << 8) | (longueur[3] & 0xff);
            // A block holds at least the tag and at most a full buffer plus the tag. This stops a
            // forged length from forcing a huge allocation.
            if (len < TAILLE_ETIQUETTE || len > TAILLE_BLOC + TAILLE_ETIQUETTE)
                throw new IOException("bloc de taille invalide");
            byte[] ct = new byte[len];
            lireExact(ct, len);
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv(prefixe, rang)));
                c.updateAAD(aad(rang, flag == 1));
                clair = c.doFinal(ct);
            } catch (Exception e) {
                throw new IOException("bloc " + rang + " illisible : " + e);
            }
            pos = 0;
            rang++;
            if (flag == 1) fini = true;
            // This returns false only for an empty final block. An empty non-final block returns
            // true and the read loop fetches the next one.
            return clair.length > 0 || !fini;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return n < 0 ? -1 : (b[0] & 0xff);
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (len == 0) return 0;
            // This loops past empty decrypted blocks until data arrives or the last block is
            // reached.
            while (pos >= clair.length) {
                if (!suivant()) return -1;
            }
            int c = Math.min(len, clair.length - pos);
            System.arraycopy(clair, pos, buf, off, c);
            pos += c;
            return c;
        }

        @Override
        public int available() {
            // Only bytes already decrypted and not yet read are counted.
            return clair.length - pos;
        }

        @Override
        public void close() throws IOException {
            fichier.close();
        }
    }
}
