package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23 : le coffre par mot de passe, sans trousseau du téléphone. */
@RunWith(RobolectricTestRunner.class)
public class CoffreTest {

    @Test public void coffreParMotDePasse() {
        Hote h = Hote.demarrer();
        SonaCoffre coffre = h.pont("SONACOFFRE");
        assertTrue(coffre.modeLogiciel());
        assertFalse(coffre.dispo());
        assertFalse(coffre.ecrire("k", "v"));
        assertFalse(coffre.ouvrirParMotDePasse(""));

        assertTrue(coffre.ouvrirParMotDePasse("s3cret"));
        assertTrue(coffre.ecrire("k", "valeur"));
        assertEquals("valeur", coffre.lire("k"));
        assertTrue(coffre.fermer());
        assertFalse(coffre.dispo());
        assertEquals("", coffre.lire("k"));

        assertFalse(coffre.ouvrirParMotDePasse("faux"));
        assertTrue(coffre.ouvrirParMotDePasse("s3cret"));
        assertEquals("valeur", coffre.lire("k"));
        assertTrue(coffre.effacer("k"));
        assertEquals("", coffre.lire("k"));
        assertTrue(coffre.ecrire("k2", "x"));
        assertTrue(coffre.effacerTout());
        assertTrue(new File(SonaCoffre.dossier(), "cle-donnees-logicielle").exists());

        assertTrue(coffre.reinitialiserLogiciel());
        assertFalse(coffre.dispo());
        assertTrue(coffre.ouvrirParMotDePasse("nouveau"));
        assertTrue(coffre.fermer());
        assertFalse(coffre.ouvrirParMotDePasse("s3cret"));
    }
}
