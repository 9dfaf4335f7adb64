/*
 * Exercises the SONABIO bridge under Robolectric: the availability report, EC key generation,
 * fingerprint-gated signing, and a lock that holds a secret behind the fingerprint or a password.
 * A stub keystore is installed before each test and removed after it. Results that the bridge
 * sends to the page arrive as scripts calling a page function with two quoted arguments, which
 * resultat parses. doigt settles the pending prompt through the Robolectric shadow. The password
 * lockout lives in a file under SonaCoffre.dossier(), and essais rewrites that file to shift the
 * failure window back in time.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import com.ixmedor.sona.proto.stubs.TrousseauAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 24 à 27 : le capteur, la clé de signature et le verrou de SONABIO. */
@RunWith(RobolectricTestRunner.class)
public class BiometrieTest {

    private Hote h;
    private SonaBiometrie bio;

    /**
     * The stub keystore goes in before the host starts and before the bridge is fetched from it.
     */
    @Before public void ouvrir() {
        TrousseauAndroid.installer();
        h = Hote.demarrer();
        bio = h.pont("SONABIO");
    }

    @After public void fermer() { TrousseauAndroid.retirer(); }

    /** Le résultat rendu à la page par fonction(statut, donnee), ou null. */
    private String[] resultat(String fonction) {
        // Waits up to 1000 ms for a script containing "fonction(" and yields null if none arrives.
        String s = h.script(fonction + "(", 1000);
        if (s == null) return null;
        // The consumed script is dropped, so the next lookup for the same function sees only newer
        // results. unSeulResultatParInvite relies on this to prove that no second result was sent.
        h.scripts().remove(s);
        // Takes the text between "fonction(" and the last ");". For example, f("ok","abc"); gives
        // "ok","abc".
        String args = s.substring(s.indexOf(fonction + "(") + fonction.length() + 1, s.lastIndexOf(");"));
        // The split happens only at the first quote-comma-quote, so the data part may itself
        // contain that sequence.
        String[] r = args.split("\",\"", 2);
        // Strips the leading quote of the status and the trailing quote of the data.
        return new String[]{r[0].substring(1), r[1].substring(0, r[1].length() - 1)};
    }

    private static void doigt(boolean ok) {
        // A cancel is reported with the user-cancel code and the message "annule", and the bridge
        // must pass "annule" on as the status.
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annule");
    }

    @Test public void capteurDisponible() throws Exception {
        assertEquals("ok", new JSONObject(bio.disponible()).getString("etat"));
    }

    @Test public void signatureALEmpreinte() throws Exception {
        // The JSON holds a device description and a Base64 X.509 public key, which are used below
        // to check the signature.
        JSONObject cle = new JSONObject(bio.genererCle());
        assertTrue(cle.getString("appareil").contains("Android"));
        assertTrue(bio.cleExiste());
        // The key id is exactly 12 lowercase hex digits.
        assertTrue(bio.cleId().matches("[0-9a-f]{12}"));

        bio.signer("defi-42", "Signer", "");
        doigt(true);
        String[] r = resultat("sonaEmpreinteResultat");
        assertEquals("ok", r[0]);
        // Verifies the returned signature outside the bridge, as SHA256withECDSA over the UTF-8
        // bytes of the challenge.
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.decode(cle.getString("cle_publique"), Base64.NO_WRAP)));
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(pub);
        v.update("defi-42".getBytes(StandardCharsets.UTF_8));
        // The page argument escapes "/" as "\/", so the escape is undone before Base64 decoding.
        assertTrue(v.verify(Base64.decode(r[1].replace("\\/", "/"), Base64.NO_WRAP)));

        bio.signer("defi-42", "Signer", "");
        doigt(false);
        assertEquals("annule", resultat("sonaEmpreinteResultat")[0]);
        bio.signer("", "Signer", "");
        doigt(true);
        // An empty challenge still succeeds and yields empty data.
        assertEquals("ok|", String.join("|", resultat("sonaEmpreinteResultat")));
        bio.supprimerCle();
        assertFalse(bio.cleExiste());
        assertEquals("", bio.cleId());
        bio.signer("defi-42", "Signer", "");
        // Once the key is deleted, signing reports "cle_invalide" without a prompt being answered.
        assertEquals("cle_invalide", resultat("sonaEmpreinteResultat")[0]);
    }

    @Test public void unSeulResultatParInvite() throws Exception {
        bio.signer("", "Signer", "");
        doigt(true);
        h.scripts();
        // Une annulation tardive de la même invite ne rend rien de plus.
        ReflectionHelpers.callInstanceMethod(bio, "rendre",
            ReflectionHelpers.ClassParameter.from(String.class, "annule"),
            ReflectionHelpers.ClassParameter.from(String.class, "annule"));
        // Only the success from the finger is delivered; the late "annule" passed to rendre is
        // dropped, and a second lookup finds nothing.
        assertEquals("ok", resultat("sonaEmpreinteResultat")[0]);
        assertNull(resultat("sonaEmpreinteResultat"));
    }

    @Test public void verrouParMotDePasse() throws Exception {
        // An empty password is refused.
        assertFalse(bio.poserMotDePasse(""));
        assertTrue(bio.poserMotDePasse("1234"));
        assertTrue(bio.motDePasseConnu());
        // verrouiller answers with the unlock modes, and both are on once a password exists.
        assertEquals("{\"bio\":true,\"mdp\":true}", bio.verrouiller("mon secret"));
        assertEquals("{\"bio\":true,\"mdp\":true}", bio.verrouModes());
        assertTrue(bio.verrouPose());
        // A wrong password leaves 4 attempts, so five attempts are allowed in all.
        assertEquals("{\"etat\":\"faux\",\"restants\":4}", bio.deverrouillerParMotDePasse("0000"));
        JSONObject ok = new JSONObject(bio.deverrouillerParMotDePasse("1234"));
        assertEquals("ok", ok.getString("etat"));
        assertEquals("mon secret", ok.getString("secret"));
        // A successful unlock returns the secret and removes the lock, so a repeat reports
        // "absent".
        assertFalse(bio.verrouPose());
        assertEquals("{\"etat\":\"absent\"}", bio.deverrouillerParMotDePasse("1234"));
        bio.verrouOublier();
        assertFalse(bio.motDePasseConnu());
    }

    @Test public void cinqEssaisPuisQuinzeMinutes() throws Exception {
        assertTrue(bio.poserMotDePasse("1234"));
        bio.verrouiller("s");
        // Five wrong tries count down from 4 to 0.
        for (int i = 4; i >= 0; i--)
            assertEquals(i, new JSONObject(bio.deverrouillerParMotDePasse("0000")).getInt("restants"));
        // The sixth try is blocked even with the right password, with at most 900 s (15 minutes)
        // and more than 890 s left.
        JSONObject b = new JSONObject(bio.deverrouillerParMotDePasse("1234"));
        assertEquals("bloque", b.getString("etat"));
        assertTrue(b.getInt("attente_s") > 890 && b.getInt("attente_s") <= 900);

        long maintenant = System.currentTimeMillis() / 1000;
        // Five failures dated 300 s back leave about 600 s to wait, give or take 2.
        essais(5, maintenant - 300);
        assertEquals(600, new JSONObject(bio.deverrouillerParMotDePasse("1234")).getInt("attente_s"), 2);
        // Failures dated 901 s back are past the 900 s window. The counter starts over, a wrong
        // password again leaves 4, and the right one opens the lock.
        essais(5, maintenant - 901);
        assertEquals(4, new JSONObject(bio.deverrouillerParMotDePasse("0000")).getInt("restants"));
        assertEquals("ok", new JSONObject(bio.deverrouillerParMotDePasse("1234")).getString("etat"));
    }

    private static void essais(int n, long depuis) throws Exception {
        // The counter file holds JSON with the failure count n and its start "depuis" in Unix
        // seconds.
        try (FileOutputStream o = new FileOutputStream(new File(SonaCoffre.dossier(), "verrou-essais"))) {
            o.write(("{\"n\":" + n + ",\"depuis\":" + depuis + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test public void verrouALEmpreinte() throws Exception {
        // With no password set, only the fingerprint mode is offered.
        assertEquals("{\"bio\":true,\"mdp\":false}", bio.verrouiller("mon secret"));
        bio.deverrouiller("Ouvrir", "");
        doigt(false);
        assertEquals("annule", resultat("sonaVerrouResultat")[0]);
        bio.deverrouiller("Ouvrir", "");
        doigt(true);
        assertEquals("ok|mon secret", String.join("|", resultat("sonaVerrouResultat")));
        bio.deverrouiller("Ouvrir", "");
        // The fingerprint unlock consumed the lock, so a third call reports "indisponible" without
        // any prompt.
        assertEquals("indisponible", resultat("sonaVerrouResultat")[0]);
    }

    @Test public void fichierDuVerrouMalForme() throws Exception {
        bio.verrouiller("mon secret");
        File f = new File(SonaCoffre.dossier(), "verrou-bio");
        byte[] bon = java.nio.file.Files.readAllBytes(f.toPath());
        byte[] magique = bon.clone(); magique[0] = 'X';
        // Three bad copies of "verrou-bio" are tried: byte 0 changed, byte 4 set to 0x7f, and the
        // file cut to 33 bytes. Each must give "erreur" and not a secret.
        byte[] longueur = bon.clone(); longueur[4] = 0x7f;
        for (byte[] mauvais : new byte[][]{magique, longueur, Arrays.copyOf(bon, 33)}) {
            java.nio.file.Files.write(f.toPath(), mauvais);
            bio.deverrouiller("Ouvrir", "");
            assertEquals("erreur", resultat("sonaVerrouResultat")[0]);
        }
    }
}
