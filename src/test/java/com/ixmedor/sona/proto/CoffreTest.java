/*
 * Exercises the SONACOFFRE bridge in its two modes: one backed by the phone keystore when
 * TrousseauAndroid is installed, and a password mode when it is removed. Each test starts a fresh
 * Hote, which resets SonaCoffre's static fields and builds MainActivity. The test then fetches the
 * bridge by its JavaScript name. The @After hook removes the keystore so the next test does not
 * inherit it.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmedor.sona.proto.stubs.TrousseauAndroid;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 22 et 23 : le coffre sous le trousseau du téléphone, ou par mot de passe sans lui. */
@RunWith(RobolectricTestRunner.class)
public class CoffreTest {

    @After public void sansTrousseau() { TrousseauAndroid.retirer(); }

    @Test public void coffreSousLeTrousseau() {
        TrousseauAndroid.installer();
        Hote h = Hote.demarrer();
        SonaCoffre coffre = h.pont("SONACOFFRE");
        // With the keystore present, the vault is not in software mode and is open at once. Any
        // password is accepted, and fermer() returns false in this mode.
        assertFalse(coffre.modeLogiciel());
        assertTrue(coffre.dispo());
        assertTrue(coffre.ouvrirParMotDePasse("ignore"));
        assertFalse(coffre.fermer());
        assertTrue(coffre.ecrire("k", "v"));
        assertEquals("v", coffre.lire("k"));
        File cle = new File(SonaCoffre.dossier(), "cle-donnees");
        // The wrapped data key file is expected to hold 12 + 32 + 16 = 60 bytes.
        assertEquals(12 + 32 + 16, cle.length());

        // Nouveau processus, même trousseau : la clé des données enveloppée est relue.
        Hote.demarrer();
        // The second Hote.demarrer() has cleared SonaCoffre's static cleDonnees and flags, yet the
        // old reference still reads "v". So the key is recovered from the cle-donnees file through
        // the keystore, not kept in memory.
        assertFalse(coffre.modeLogiciel());
        assertEquals("v", coffre.lire("k"));
        // SONABASE uses the same vault, and its etat() JSON reports chiffre as true while the key
        // is available.
        SonaBase base = h.pont("SONABASE");
        assertTrue(base.enregistrer("examen", "e1", "{\"pouls\":72}"));
        assertEquals("{\"pouls\":72}", base.lire("examen", "e1"));
        assertTrue(base.etat().contains("\"chiffre\":true"));
        assertTrue(coffre.effacer("k"));
        assertEquals("", coffre.lire("k"));
        assertTrue(coffre.ecrire("k2", "x"));
        // effacerTout() empties the stored entries but leaves the cle-donnees file in place.
        assertTrue(coffre.effacerTout());
        assertEquals("", coffre.lire("k2"));
        assertTrue(cle.exists());
    }

    @Test public void coffreParMotDePasse() {
        TrousseauAndroid.retirer();
        Hote h = Hote.demarrer();
        SonaCoffre coffre = h.pont("SONACOFFRE");
        // Without the keystore the vault starts in software mode and closed. Writes fail until a
        // password opens it, and an empty password is refused.
        assertTrue(coffre.modeLogiciel());
        assertFalse(coffre.dispo());
        assertFalse(coffre.ecrire("k", "v"));
        assertFalse(coffre.ouvrirParMotDePasse(""));

        assertTrue(coffre.ouvrirParMotDePasse("s3cret"));
        assertTrue(coffre.ecrire("k", "valeur"));
        assertEquals("valeur", coffre.lire("k"));
        // In this mode fermer() drops the key, so reads return the empty string instead of the
        // stored value.
        assertTrue(coffre.fermer());
        assertFalse(coffre.dispo());
        assertEquals("", coffre.lire("k"));

        // Once the first password has set up the vault, a different password is rejected, and the
        // right one reopens the same data.
        assertFalse(coffre.ouvrirParMotDePasse("faux"));
        assertTrue(coffre.ouvrirParMotDePasse("s3cret"));
        assertEquals("valeur", coffre.lire("k"));
        assertTrue(coffre.effacer("k"));
        assertEquals("", coffre.lire("k"));
        assertTrue(coffre.ecrire("k2", "x"));
        assertTrue(coffre.effacerTout());
        assertTrue(new File(SonaCoffre.dossier(), "cle-donnees-logicielle").exists());

        // reinitialiserLogiciel() discards the software key and closes the vault. A new password
        // is then accepted, and the old one no longer opens it.
        assertTrue(coffre.reinitialiserLogiciel());
        assertFalse(coffre.dispo());
        assertTrue(coffre.ouvrirParMotDePasse("nouveau"));
        assertTrue(coffre.fermer());
        assertFalse(coffre.ouvrirParMotDePasse("s3cret"));
    }
}
