package com.ixmedor.sona.proto;

import android.app.Activity;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.json.JSONObject;

/**
 * Connexion Google via le Credential Manager d'Android : demande un jeton d'identité signé
 * et le rend avec le compte, le nom et la photo.
 */
class SonaCredential {

    /** Type du jeton d'identité Google. */
    static final String TYPE_JETON = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    /** Type « Se connecter avec Google » (le bouton) : le compte n'est pas filtré. */
    static final String TYPE_BOUTON = "com.google.android.libraries.identity.googleid.SIWG_CREDENTIAL";
    /** Préfixe des clés du Bundle de requête et de réponse. */
    static final String PREFIXE = "com.google.android.libraries.identity.googleid.";

    /** Ce qui revient d'une demande de connexion. */
    interface Suite {
        /** Le compte a approuvé : voici son jeton (clé {@code id_token}) avec son contexte. */
        void reussi(JSONObject preuve);

        /** Pas de jeton : la raison. */
        void echoue(String raison);
    }

    /** Demander la signature d'un jeton au Gestionnaire d'identifiants d'Android. */
    static void demander(Activity activite, String clientId, String nonce, Suite suite) {
        try {
            CredentialManager cm = activite.getSystemService(CredentialManager.class);
            if (cm == null) { suite.echoue("gestionnaire d'identifiants absent"); return; }

            // Le même Bundle sert aux données de la requête et à la recherche des candidats.
            Bundle b = new Bundle();
            b.putString(PREFIXE + "BUNDLE_KEY_SERVER_CLIENT_ID", clientId);
            b.putString(PREFIXE + "BUNDLE_KEY_NONCE", nonce);
            // All accounts on the device are offered, not only previously authorized ones.
            b.putBoolean(PREFIXE + "BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS", false);
            b.putBoolean(PREFIXE + "BUNDLE_KEY_AUTO_SELECT_ENABLED", false);
            b.putBoolean(PREFIXE + "BUNDLE_KEY_REQUEST_VERIFIED_PHONE_NUMBER", false);
            b.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false);

            CredentialOption o = new CredentialOption.Builder(TYPE_BOUTON, b, b)
                    .setIsSystemProviderRequired(false)
                    .build();
            // The request carries no top-level data of its own.
            GetCredentialRequest requete = new GetCredentialRequest.Builder(new Bundle())
                    .addCredentialOption(o).build();

            // Both callbacks run on the activity's main executor, so suite is called on the main
            // thread.
            cm.getCredential(activite, requete, new CancellationSignal(), activite.getMainExecutor(),
                    new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse rep) {
                            try {
                                Credential c = rep.getCredential();
                                Bundle d = c.getData();
                                String jeton = d.getString(PREFIXE + "BUNDLE_KEY_ID_TOKEN");
                                // If no token is found under the expected key, any String under a
                                // key ending in ID_TOKEN is used. The last match wins.
                                if (jeton == null) {                    // repli : toute clé en ID_TOKEN
                                    for (String k : d.keySet())
                                        if (k.endsWith("ID_TOKEN") && d.get(k) instanceof String)
                                            jeton = d.getString(k);
                                }
                                if (jeton == null || jeton.length() == 0) {
                                    suite.echoue("reponse " + c.getType() + " sans jeton");
                                    return;
                                }
                                JSONObject p = new JSONObject();
                                p.put("id_token", jeton);
                                p.put("compte", d.getString(PREFIXE + "BUNDLE_KEY_ID", ""));
                                p.put("nom", d.getString(PREFIXE + "BUNDLE_KEY_DISPLAY_NAME", ""));
                                // An absent picture becomes "null" through valueOf, and replace
                                // then empties it.
                                p.put("photo", String.valueOf(d.get(PREFIXE + "BUNDLE_KEY_PROFILE_PICTURE_URI"))
                                        .replace("null", ""));
                                suite.reussi(p);
                            } catch (Throwable t) {
                                suite.echoue("lecture de la reponse : " + t.getMessage());
                            }
                        }
                        @Override public void onError(GetCredentialException e) {
                            // L'annulation arrive ICI, pas à onResult : c'est attendu.
                            suite.echoue(e.getType() + " " + e.getMessage());
                        }
                    });
        } catch (Throwable t) {
            // This catches failures thrown before the request is sent, such as a builder error.
            suite.echoue(t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }
}
