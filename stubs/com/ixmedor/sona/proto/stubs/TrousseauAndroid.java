/*
 * Provides a JCA provider that hands out an in-memory key store and key generators; generating a
 * key or pair through it with a KeyGenParameterSpec files it under the spec's alias, where the
 * store's lookups then find it.
 */
package com.ixmedor.sona.proto.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Remplaçant (stand-in) du trousseau matériel du téléphone : un fournisseur JCA nommé
 * « AndroidKeyStore ». Ses clés sont de vraies clés logicielles, gardées en mémoire le temps de
 * l'exécution ; les autres fournisseurs installés (Conscrypt, ceux du JDK) chiffrent et signent
 * avec elles. Il ne tient ni la protection matérielle ni l'exigence d'authentification du vrai
 * trousseau.
 */
public final class TrousseauAndroid extends Provider {

    public static final String NOM = "AndroidKeyStore";

    /** Alias → SecretKey ou KeyPair. */
    private final Map<String, Object> entrees = new ConcurrentHashMap<String, Object>();

    public TrousseauAndroid() {
        super(NOM, "1.0", "trousseau du telephone, en memoire (remplacant)");
        service("KeyStore", NOM, () -> new Magasin());
        service("KeyGenerator", "AES", () -> new GenerateurAes());
        service("KeyPairGenerator", "EC", () -> new GenerateurPaire("EC"));
        service("KeyPairGenerator", "RSA", () -> new GenerateurPaire("RSA"));
    }

    /** Installe un trousseau neuf (vide) à la place de l'ancien. */
    public static void installer() {
        retirer();
        Security.addProvider(new TrousseauAndroid());
    }

    public static void retirer() { Security.removeProvider(NOM); }

    private interface Fabrique { Object creer(); }

    private void service(String type, String algo, Fabrique f) {
        putService(new Service(this, type, algo, getClass().getName(), null, null) {
            @Override public Object newInstance(Object parametre) { return f.creer(); }
        });
    }

    /** Le certificat que rend le trousseau pour une paire : il porte la clé publique. */
    private static final class Certificat extends Certificate {
        private final PublicKey cle;
        Certificat(PublicKey cle) { super("X.509"); this.cle = cle; }
        @Override public PublicKey getPublicKey() { return cle; }
        @Override public byte[] getEncoded() { return cle.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "certificat " + cle.getAlgorithm(); }
    }

    private final class Magasin extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] mdp) { }
        @Override public Key engineGetKey(String alias, char[] mdp) {
            Object e = entrees.get(alias);
            return e instanceof KeyPair ? ((KeyPair) e).getPrivate() : (Key) e;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object e = entrees.get(alias);
            return e instanceof KeyPair ? new Certificat(((KeyPair) e).getPublic()) : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public boolean engineContainsAlias(String alias) { return entrees.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { entrees.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entrees.keySet()); }
        @Override public int engineSize() { return entrees.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entrees.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Android gives the entry's creation date; this stub gives null, and its
         * engineGetCertificateAlias also always answers null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Unlike Android's keystore, which can import keys through setEntry with a KeyProtection,
         * this stub refuses every key or certificate entry.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] m, Certificate[] c) {
            throw new UnsupportedOperationException("les cles naissent dans le trousseau");
        }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
            throw new UnsupportedOperationException("les cles naissent dans le trousseau");
        }
        @Override public void engineSetCertificateEntry(String a, Certificate c) {
            throw new UnsupportedOperationException("les cles naissent dans le trousseau");
        }
        @Override public void engineStore(OutputStream out, char[] mdp) {
            throw new UnsupportedOperationException("le trousseau ne s'exporte pas");
        }
    }

    private final class GenerateurAes extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override protected void engineInit(SecureRandom alea) {
            throw new IllegalStateException("KeyGenParameterSpec requis");
        }
        @Override protected void engineInit(int taille, SecureRandom alea) {
            throw new IllegalStateException("KeyGenParameterSpec requis");
        }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom alea) {
            spec = (KeyGenParameterSpec) p;
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey k = g.generateKey();
                entrees.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private final class GenerateurPaire extends KeyPairGeneratorSpi {
        private final String algo;
        private KeyGenParameterSpec spec;
        GenerateurPaire(String algo) { this.algo = algo; }
        @Override public void initialize(int taille, SecureRandom alea) {
            throw new IllegalStateException("KeyGenParameterSpec requis");
        }
        @Override public void initialize(AlgorithmParameterSpec p, SecureRandom alea) {
            spec = (KeyGenParameterSpec) p;
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance(algo);
                if (spec.getAlgorithmParameterSpec() != null) g.initialize(spec.getAlgorithmParameterSpec());
                else g.initialize(spec.getKeySize());
                KeyPair paire = g.generateKeyPair();
                entrees.put(spec.getKeystoreAlias(), paire);
                return paire;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
