package com.ixmedor.sona.proto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stockage local des documents de l'application web SoNa.
 *
 * Une base SQLite locale conserve les documents (type, clé, JSON chiffré,
 * statut d'envoi au serveur) ainsi qu'un journal des opérations.
 *
 * Les méthodes sont exposées à la page web (JavascriptInterface).
 */
public class SonaBase extends SQLiteOpenHelper {

    private static final String TAG = "SonaBase";
    private static final String NOM = "sona-local.db";
    private static final int VERSION = 1;
    /** Lignes de journal conservées (le reste est purgé à chaque écriture). */
    private static final int PLAFOND_JOURNAL = 5000;

    public SonaBase(Context ctx) { super(ctx, NOM, null, VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS documents("
                + "type TEXT NOT NULL, cle TEXT NOT NULL,"
                + " json TEXT NOT NULL,"
                + " envoye INTEGER NOT NULL DEFAULT 0,"
                + " maj TEXT NOT NULL,"
                + " PRIMARY KEY(type, cle))");
        // Journal local des opérations (enregistrements, envois, suppressions).
        db.execSQL("CREATE TABLE IF NOT EXISTS journal("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " quand TEXT NOT NULL, texte TEXT NOT NULL)");
    }

    /** Horodatage aaaa-mm-jjThh:mm:ss, clé d'ordre chronologique. */
    private static String maintenant() {
        // Second resolution with ASCII digits (Locale.ROOT), so string order is chronological
        // order. Writes within the same second compare equal.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /**
     * Enregistre (ou remplace) un document localement. Le document est marqué
     * "non envoyé".
     */
    @JavascriptInterface
    public boolean enregistrer(String type, String cle, String json) {
        try {
            // A string that does not start with a JSON value makes the tokenizer throw. The catch
            // below turns that into false.
            if (json == null || new JSONTokener(json).nextValue() == null)
                throw new IllegalArgumentException("json vide");
            ContentValues cv = new ContentValues();
            // JSON chiffré au repos avant écriture.
            String scelle = SonaCoffre.chiffrerTexte(json);
            if (scelle == null)
                throw new IllegalStateException("coffre logiciel ferme : mot de passe requis");
            cv.put("type", type);
            cv.put("cle", cle);
            cv.put("json", scelle);
            cv.put("envoye", 0);
            cv.put("maj", maintenant());
            // The primary key (type, cle) makes this overwrite an existing row. envoye then goes
            // back to 0.
            getWritableDatabase().insertWithOnConflict("documents", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // Only the length is logged, never the clear-text content.
            journal("enregistre " + type + "/" + cle + " (" + json.length() + " car.)");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "enregistrer : " + e.getMessage());
            return false;
        }
    }

    /** Marque un document comme transmis au serveur. */
    @JavascriptInterface
    public boolean marquerEnvoye(String type, String cle) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("envoye", 1);
            // maj is also refreshed here, so the document moves to the top of lister.
            cv.put("maj", maintenant());
            int n = getWritableDatabase().update("documents", cv,
                    "type=? AND cle=?", new String[] {type, cle});
            if (n > 0) journal("transmis au serveur : " + type + "/" + cle);
            return n > 0;
        } catch (Exception e) { return false; }
    }

    /** Lit un document ; retourne "" si absent. */
    @JavascriptInterface
    public String lire(String type, String cle) {
        Cursor c = null;
        String brut = null;
        try {
            c = getReadableDatabase().query("documents", new String[] {"json"},
                    "type=? AND cle=?", new String[] {type, cle}, null, null, null);
            if (c.moveToFirst()) brut = c.getString(0);
        } catch (Exception e) {
            return "";
        } finally {
            if (c != null) c.close();
        }
        if (brut == null) return "";
        // The migration rewrites the stored row. The return value is still taken from the value
        // read before the rewrite.
        if (!SonaCoffre.estChiffre(brut)) migrerDocument(type, cle, brut);
        return SonaCoffre.dechiffrerTexte(brut);
    }

    /** Chiffre a la volee un document lu en clair (residu d'avant le coffre). */
    private void migrerDocument(String type, String cle, String brut) {
        // Without an active vault the row stays as it is. Write failures are ignored, because the
        // caller already has its text.
        if (!SonaCoffre.actif()) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put("json", SonaCoffre.chiffrerTexte(brut));
            getWritableDatabase().update("documents", cv,
                    "type=? AND cle=?", new String[] {type, cle});
        } catch (Exception e) { /* migration au mieux, la lecture reste correcte */ }
    }

    /**
     * Liste les documents d'un type : [{cle, envoye, maj, json}], du plus récent
     * au plus ancien.
     */
    @JavascriptInterface
    public String lister(String type) {
        JSONArray tab = new JSONArray();
        java.util.List<String[]> aMigrer = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().query("documents",
                    new String[] {"cle", "envoye", "maj", "json"},
                    "type=?", new String[] {type}, null, null, "maj DESC");
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                String brut = c.getString(3);
                if (!SonaCoffre.estChiffre(brut)) aMigrer.add(new String[] {c.getString(0), brut});
                o.put("cle", c.getString(0));
                o.put("envoye", c.getInt(1) == 1);
                o.put("maj", c.getString(2));
                o.put("json", SonaCoffre.dechiffrerTexte(brut));
                tab.put(o);
            }
        } catch (Exception e) { Log.w(TAG, "lister : " + e.getMessage()); }
        finally { if (c != null) c.close(); }
        // curseur clos : seulement ensuite on reecrit en chiffre
        for (String[] e : aMigrer) migrerDocument(type, e[0], e[1]);
        return tab.toString();
    }

    /** Clés des documents enregistrés pour un type. */
    @JavascriptInterface
    public String listerCles(String type) {
        JSONArray tab = new JSONArray();
        Cursor c = null;
        try {
            // Only keys are read, so nothing is decrypted or migrated here.
            c = getReadableDatabase().query("documents", new String[] {"cle"},
                    "type=?", new String[] {type}, null, null, "maj DESC");
            while (c.moveToNext()) tab.put(c.getString(0));
        } catch (Exception e) {
            Log.w(TAG, "listerCles : " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return tab.toString();
    }

    @JavascriptInterface
    public boolean supprimer(String type, String cle) {
        try {
            return getWritableDatabase().delete("documents",
                    "type=? AND cle=?", new String[] {type, cle}) > 0;
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public int supprimerType(String type) {
        try {
            int n = getWritableDatabase().delete("documents", "type=?", new String[] {type});
            if (n > 0) journal("supprime " + n + " document(s) de type " + type);
            return n;
        } catch (Exception e) {
            Log.w(TAG, "supprimerType : " + e.getMessage());
            return 0;
        }
    }

    @JavascriptInterface
    public boolean effacerTout() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("documents", null, null);
            db.delete("journal", null, null);
            // Libère réellement l'espace disque (sinon la base garde ses pages).
            try { db.execSQL("VACUUM"); } catch (Exception ve) { /* best effort */ }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "effacerTout : " + e.getMessage());
            return false;
        }
    }

    /** Octets occupés sur le disque par la base (principal + écritures en cours). */
    @JavascriptInterface
    public long taille() {
        try {
            String chemin = getReadableDatabase().getPath();
            long total = 0;
            // The sidecar files -journal and -wal are added when present, because they hold pages
            // not yet merged into the main file.
            for (String suf : new String[] {"", "-journal", "-wal"}) {
                File f = new File(chemin + suf);
                if (f.exists()) total += f.length();
            }
            return total;
        } catch (Exception e) { return 0; }
    }

    /** Photographie de la base : fichier, chiffrement, taille, nombre de documents. */
    @JavascriptInterface
    public String etat() {
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            JSONObject o = new JSONObject();
            o.put("fichier", db.getPath());
            o.put("chiffre", SonaCoffre.actif());
            o.put("taille", taille());
            // SUM is NULL on an empty table. Read through getInt, en_attente then comes out as 0.
            c = db.rawQuery("SELECT COUNT(*), SUM(CASE WHEN envoye=0 THEN 1 ELSE 0 END) FROM documents", null);
            if (c.moveToFirst()) {
                o.put("documents", c.getInt(0));
                o.put("en_attente", c.getInt(1));
            }
            return o.toString();
        } catch (Exception e) {
            return "{}";
        } finally {
            if (c != null) c.close();
        }
    }

    // --- journal persistant ---

    private void journal(String texte) {
        try {
            ContentValues cv = new ContentValues();
            // Texte chiffré au repos.
            String scelle = SonaCoffre.chiffrerTexte(texte);
            // When the vault is closed, nothing is stored. The line goes to logcat only.
            if (scelle == null) {
                Log.i(TAG, texte);              // coffre fermé : logcat seulement
                return;
            }
            cv.put("quand", maintenant());
            cv.put("texte", scelle);
            SQLiteDatabase db = getWritableDatabase();
            db.insert("journal", null, cv);
            Log.i(TAG, texte);
            // This keeps the last PLAFOND_JOURNAL ids. For example, with MAX(id)=6200, every row
            // with id up to 1200 is deleted.
            db.execSQL("DELETE FROM journal WHERE id <= (SELECT MAX(id) FROM journal) - "
                    + PLAFOND_JOURNAL);
        } catch (Exception e) {
            // le journal ne doit jamais faire échouer l'opération principale
        }
    }

    /** Ajout au journal depuis la page web. */
    @JavascriptInterface
    public boolean journaliser(String source, String texte) {
        try {
            journal("[" + source + "] " + texte);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Les {limite} dernières lignes du journal, de la plus récente à la plus ancienne. */
    @JavascriptInterface
    public String journalRecent(int limite) {
        JSONArray tab = new JSONArray();
        Cursor c = null;
        try {
            c = getReadableDatabase().query("journal", new String[] {"quand", "texte"},
                    null, null, null, null, "id DESC",
                    String.valueOf(Math.max(1, Math.min(limite, 200))));
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("quand", c.getString(0));
                o.put("texte", SonaCoffre.dechiffrerTexte(c.getString(1)));
                tab.put(o);
            }
        } catch (Exception e) {
            // vide si indisponible
        } finally {
            if (c != null) c.close();
        }
        return tab.toString();
    }

    /**
     * This runs only when VERSION is raised, and it currently changes no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int vieux, int neuf) { }
}
