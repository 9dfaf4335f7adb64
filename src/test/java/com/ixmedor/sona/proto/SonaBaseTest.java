/*
 * Robolectric tests of SONABASE, the bridge's SQLite store of JSON documents and log lines. Setup
 * opens the vault, and brut reads the raw json column to check that stored values start with KCH1:
 * rather than plain JSON. The tests cover saving, reading, listing, marking as sent and deleting
 * documents. They also cover the refusal of invalid JSON and of writes while the vault is closed,
 * migration of plain rows on read, log order and caps, and the etat summary.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 20 et 21 : les documents chiffrés, le journal et l'état de SONABASE. */
@RunWith(RobolectricTestRunner.class)
public class SonaBaseTest {

    private Hote h;
    private SonaBase base;
    private SonaCoffre coffre;

    @Before public void ouvrir() {
        h = Hote.demarrer();
        base = h.pont("SONABASE");
        coffre = h.pont("SONACOFFRE");
        assertTrue(coffre.ouvrirParMotDePasse("s3cret"));
    }

    private String brut(String type, String cle) {
        try (Cursor c = base.getReadableDatabase().rawQuery(
                "SELECT json FROM documents WHERE type=? AND cle=?", new String[]{type, cle})) {
            // Returns null when no row matches the type and key.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test public void documentsChiffresListesEtSupprimes() throws Exception {
        assertTrue(base.enregistrer("examen", "e1", "{\"pouls\":72}"));
        assertTrue(base.enregistrer("examen", "e2", "[1,2]"));
        assertTrue(base.enregistrer("note", "n1", "\"texte\""));
        assertTrue(brut("examen", "e1").startsWith("KCH1:"));
        assertEquals("{\"pouls\":72}", base.lire("examen", "e1"));
        // A missing document reads as an empty string, not null.
        assertEquals("", base.lire("examen", "absent"));
        JSONArray liste = new JSONArray(base.lister("examen"));
        assertEquals(2, liste.length());
        // New documents start with envoye false; marquerEnvoye changes it and returns false for an
        // unknown key.
        assertFalse(liste.getJSONObject(0).getBoolean("envoye"));
        assertEquals(2, new JSONArray(base.listerCles("examen")).length());

        assertTrue(base.marquerEnvoye("examen", "e1"));
        assertFalse(base.marquerEnvoye("examen", "absent"));
        assertEquals("e1", new JSONArray(base.listerCles("examen")).getString(0));
        assertTrue(base.supprimer("examen", "e2"));
        assertFalse(base.supprimer("examen", "e2"));
        // Only e1 is left after e2's delete, so supprimerType reports 1.
        assertEquals(1, base.supprimerType("examen"));
        assertTrue(base.effacerTout());
        assertEquals("[]", base.lister("note"));
    }

    @Test public void jsonInvalideRefuseEtLigneEnClairMigree() {
        // Malformed, empty and null JSON are all refused.
        assertFalse(base.enregistrer("examen", "x", "{pas du json"));
        assertFalse(base.enregistrer("examen", "x", ""));
        assertFalse(base.enregistrer("examen", "x", null));
        ContentValues cv = new ContentValues();
        cv.put("type", "examen"); cv.put("cle", "ancien");
        cv.put("json", "{\"a\":1}"); cv.put("maj", "2020-01-01T00:00:00");
        // This row is inserted in plain text, bypassing enregistrer. Reading it returns the JSON
        // and leaves the row stored with the KCH1: prefix.
        base.getWritableDatabase().insert("documents", null, cv);
        assertEquals("{\"a\":1}", base.lire("examen", "ancien"));
        assertTrue(brut("examen", "ancien").startsWith("KCH1:"));
    }

    @Test public void rienNestEcritCoffreFerme() {
        assertTrue(coffre.fermer());
        assertFalse(base.enregistrer("examen", "e1", "{}"));
        // journaliser still returns true while the vault is closed, yet after reopening nothing
        // from that time is listed.
        assertTrue(base.journaliser("page", "coffre ferme"));
        assertTrue(coffre.ouvrirParMotDePasse("s3cret"));
        assertEquals("[]", base.lister("examen"));
        assertEquals("[]", base.journalRecent(10));
    }

    @Test public void journalDuPlusRecentEtEtat() throws Exception {
        for (int i = 1; i <= 3; i++) assertTrue(base.journaliser("page", "ligne " + i));
        // Newest lines come first, and texte is prefixed with the source in brackets. A limit of 0
        // still returns 1 line.
        JSONArray j = new JSONArray(base.journalRecent(2));
        assertEquals(2, j.length());
        assertEquals("[page] ligne 3", j.getJSONObject(0).getString("texte"));
        assertEquals(1, new JSONArray(base.journalRecent(0)).length());
        for (int i = 4; i <= 205; i++) base.journaliser("page", "ligne " + i);
        // Of 205 lines, a request for 5000 returns 200, so reads are capped at 200.
        assertEquals(200, new JSONArray(base.journalRecent(5000)).length());

        base.enregistrer("examen", "e1", "{}");
        JSONObject etat = new JSONObject(base.etat());
        assertTrue(etat.getBoolean("chiffre"));
        assertEquals(1, etat.getInt("documents"));
        // The one document has not been sent, so it is also the one pending. The etat taille must
        // equal taille().
        assertEquals(1, etat.getInt("en_attente"));
        assertTrue(base.taille() > 0);
        assertEquals(base.taille(), etat.getLong("taille"));
    }

    @Test public void journalPlafonneAuxCinqMilleDernieres() {
        SQLiteDatabase db = base.getWritableDatabase();
        for (int id : new int[]{1, 2, 5000}) {
            ContentValues cv = new ContentValues();
            cv.put("id", id); cv.put("quand", "2020"); cv.put("texte", "t" + id);
            db.insert("journal", null, cv);
        }
        // Ids 1, 2 and 5000 exist, and the new line is written as "5001". Only the newest 5000 ids
        // are kept, so id 1 goes and 2, 5000 and 5001 remain: MIN 2, COUNT 3.
        base.journaliser("page", "5001");
        try (Cursor c = db.rawQuery("SELECT MIN(id), COUNT(*) FROM journal", null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
            assertEquals(3, c.getInt(1));
        }
    }
}
