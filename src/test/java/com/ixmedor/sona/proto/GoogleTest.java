/*
 * Covers the three sign-in paths of the SONAGOOGLE bridge. The first is the Google sheet, reached
 * through choisir with a web client id. The second is the system account picker with token fetch
 * and consent screen, reached through choisir with an empty web id. The third is the browser flow
 * with PKCE and a redirect back into MainActivity. Before each test, ApplicationsDuTelephone and
 * ServicesGoogle are installed on the application and a fresh Hote is built. Results reach the
 * page as onGoogleRetour(...) scripts, which retour() waits for and parses. Consent is switched
 * off after each test, so only a test that asks for it sees the consent screen.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ixmedor.sona.proto.stubs.ApplicationsDuTelephone;
import com.ixmedor.sona.proto.stubs.ServicesGoogle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 34 à 36 : la connexion Google par la feuille, le sélecteur de comptes ou le navigateur. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {

    /**
     * Web client id passed to choisir; the sheet's ID token must carry it as aud.
     */
    private static final String WEB = "web.apps.googleusercontent.com";
    private Hote h;
    private SonaGoogle google;

    @Before public void ouvrir() {
        ApplicationsDuTelephone.installer(RuntimeEnvironment.getApplication());
        ServicesGoogle.installer(RuntimeEnvironment.getApplication());
        h = Hote.demarrer();
        google = h.pont("SONAGOOGLE");
    }

    @After public void fermer() { ServicesGoogle.exigerConsentement(false); }

    /** Ce que la page reçoit par onGoogleRetour, attendu au plus 3 s. */
    private JSONObject retour() throws Exception {
        String s = h.script("onGoogleRetour(", 3000);
        assertNotNull(s);
        h.scripts().remove(s);
        // Removing the matched script makes the next retour() wait for a new one instead of
        // returning the same one. The JSON is cut from just after "onGoogleRetour(" (15
        // characters) up to the last closing parenthesis.
        return new JSONObject(s.substring(s.indexOf("onGoogleRetour(") + 15, s.lastIndexOf(')')));
    }

    private static JSONObject charge(String jwt) throws Exception {
        // Decodes the JWT payload, the second dot-separated part, from URL-safe Base64 into JSON.
        return new JSONObject(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE),
            StandardCharsets.UTF_8));
    }

    private ShadowActivity.IntentForResult lanceePourResultat() {
        return Shadows.shadowOf(h.activite).getNextStartedActivityForResult();
    }

    private void choisirLeCompte() {
        ShadowActivity.IntentForResult c = lanceePourResultat();
        assertEquals(SonaGoogle.REQ_COMPTE, c.requestCode);
        // Answers the pending REQ_COMPTE request with RESULT_OK and the ServicesGoogle account of
        // type com.google.
        Shadows.shadowOf(h.activite).receiveResult(c.intent, Activity.RESULT_OK, new Intent()
            .putExtra(AccountManager.KEY_ACCOUNT_NAME, ServicesGoogle.COMPTE)
            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    }

    @Test public void feuilleGoogle() throws Exception {
        // With a web id, choisir returns "ok" at once and announces the sheet through
        // onGoogleVoie. The result holds the account, name, photo and an ID token whose nonce has
        // 22 characters.
        assertEquals("ok", google.choisir("cid.apps.googleusercontent.com", WEB));
        assertNotNull(h.script("onGoogleVoie(\"feuille Google", 500));
        JSONObject r = retour();
        assertEquals(ServicesGoogle.COMPTE, r.getString("compte"));
        assertEquals(ServicesGoogle.NOM, r.getString("nom"));
        assertEquals(ServicesGoogle.PHOTO, r.getString("photo"));
        JSONObject jeton = charge(r.getString("id_token"));
        assertEquals(WEB, jeton.getString("aud"));
        assertEquals(22, jeton.getString("nonce").length());
    }

    @Test public void sansCompteLaFeuilleCedeAuSelecteur() throws Exception {
        // With every account removed, the sheet path reports itself unavailable and falls back to
        // the system picker, launched for REQ_COMPTE.
        Shadows.shadowOf(AccountManager.get(h.activite)).removeAllAccounts();
        google.choisir("cid.apps.googleusercontent.com", WEB);
        assertNotNull(h.script("\"selecteur systeme\",\"feuille Google indisponible", 1000));
        assertEquals(SonaGoogle.REQ_COMPTE, lanceePourResultat().requestCode);
    }

    @Test public void selecteurDeComptesPuisJeton() throws Exception {
        // An empty web id goes straight to the system picker. After the account is chosen, the
        // returned access token starts with ya29.
        assertEquals("ok", google.choisir("cid.apps.googleusercontent.com", ""));
        assertNotNull(h.script("onGoogleVoie(\"selecteur systeme\"", 500));
        choisirLeCompte();
        JSONObject r = retour();
        assertEquals(ServicesGoogle.COMPTE, r.getString("compte"));
        assertTrue(r.getString("access_token").startsWith("ya29."));

        google.choisir("cid.apps.googleusercontent.com", "");
        ShadowActivity.IntentForResult c = lanceePourResultat();
        // Cancelling the picker yields an erreur message instead of a token.
        Shadows.shadowOf(h.activite).receiveResult(c.intent, Activity.RESULT_CANCELED, null);
        assertEquals("choix du compte annule", retour().getString("erreur"));

        // Le consentement demandé : l'écran de Google, puis le jeton.
        ServicesGoogle.exigerConsentement(true);
        google.choisir("cid.apps.googleusercontent.com", "");
        choisirLeCompte();
        // Once the account is chosen, the consent screen is launched later, so the test waits 20
        // ms before taking it. Approving it yields the same access token as the first request.
        h.attendre(20);
        c = lanceePourResultat();
        assertEquals(SonaGoogle.REQ_AUTORISATION, c.requestCode);
        Shadows.shadowOf(h.activite).receiveResult(c.intent, Activity.RESULT_OK, null);
        assertEquals(r.getString("access_token"), retour().getString("access_token"));
    }

    @Test public void jetonInvalideRemplace() throws Exception {
        google.choisir("cid.apps.googleusercontent.com", "");
        choisirLeCompte();
        // Asking again for the same account returns the same token until invalider(premier) is
        // called. After that, a different token is issued.
        String premier = retour().getString("access_token");
        google.choisir("cid.apps.googleusercontent.com", "");
        choisirLeCompte();
        assertEquals(premier, retour().getString("access_token"));
        google.invalider(premier);
        google.choisir("cid.apps.googleusercontent.com", "");
        choisirLeCompte();
        assertNotEquals(premier, retour().getString("access_token"));
    }

    private Uri pageOuverte() {
        // Takes the next started activity, which must be a VIEW intent to accounts.google.com, and
        // returns its address.
        Intent vue = Shadows.shadowOf(h.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("accounts.google.com", vue.getData().getHost());
        return vue.getData();
    }

    private void redirection(Uri u) {
        // Delivers the redirect as a new intent with CATEGORY_BROWSABLE to the running activity.
        h.controleur.newIntent(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test public void connexionParLeNavigateur() throws Exception {
        // clientEmbarque() gives the built-in client id, and demarrer opens the browser with it
        // using S256 PKCE.
        String cid = google.clientEmbarque();
        assertEquals("000000000000-sona.apps.googleusercontent.com", cid);
        assertEquals("ok", google.demarrer(cid));
        Uri page = pageOuverte();
        assertEquals("S256", page.getQueryParameter("code_challenge_method"));
        Uri retour = ServicesGoogle.repondrePage(page, true, null);
        Intent i = new Intent(Intent.ACTION_VIEW, retour).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager resolves a BROWSABLE VIEW of the redirect address to MainActivity.
        assertEquals(MainActivity.class.getName(),
            h.activite.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        h.controleur.newIntent(i);
        JSONObject jeton = charge(retour().getString("id_token"));
        assertEquals(cid, jeton.getString("aud"));

        google.demarrer(cid);
        // A refused consent page (false) comes back as erreur access_denied.
        redirection(ServicesGoogle.repondrePage(pageOuverte(), false, null));
        assertEquals("access_denied", retour().getString("erreur"));
    }

    @Test public void redirectionPkceEtEtat() throws Exception {
        // redirectionPour turns an id ending in .apps.googleusercontent.com into a reversed
        // scheme. For example, 123-abc becomes com.googleusercontent.apps.123-abc:/oauth2redirect.
        // Any other id, or null, gets the app's own package scheme.
        assertEquals("com.googleusercontent.apps.123-abc:/oauth2redirect",
            SonaGoogle.redirectionPour("123-abc.apps.googleusercontent.com"));
        assertEquals("com.ixmedor.sona.proto:/oauth2redirect", SonaGoogle.redirectionPour("autre"));
        assertEquals("com.ixmedor.sona.proto:/oauth2redirect", SonaGoogle.redirectionPour(null));

        // A redirect that arrives before any demarrer has no state to match, so it is rejected as
        // retour invalide (etat).
        redirection(Uri.parse("com.ixmedor.sona.proto:/oauth2redirect?code=x&state=y"));
        assertEquals("retour invalide (etat)", retour().getString("erreur"));

        google.demarrer("autre-client");
        Uri page = pageOuverte();
        String verificateur = ReflectionHelpers.getField(google, "verificateur");
        // The verifier is 64 characters long. The code_challenge must equal its SHA-256 digest in
        // URL-safe Base64 with no padding and no line breaks, as S256 requires.
        assertEquals(64, verificateur.length());
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(
                verificateur.getBytes(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
            page.getQueryParameter("code_challenge"));
        assertEquals("com.ixmedor.sona.proto:/oauth2redirect", page.getQueryParameter("redirect_uri"));
        // A wrong state and a state parameter stripped by the regex are both rejected in the same
        // way.
        redirection(ServicesGoogle.repondrePage(page, true, "autre-etat"));
        assertEquals("retour invalide (etat)", retour().getString("erreur"));
        redirection(Uri.parse(ServicesGoogle.repondrePage(page, true, null).toString()
            .replaceAll("state=[^&]*&?", "")));
        assertEquals("retour invalide (etat)", retour().getString("erreur"));
        // With the right state but an unknown code, the token exchange fails and the error starts
        // with echange du code refuse (400).
        redirection(Uri.parse("com.ixmedor.sona.proto:/oauth2redirect?code=inconnu&state="
            + page.getQueryParameter("state")));
        assertTrue(retour().getString("erreur").startsWith("echange du code refuse (400)"));
    }
}
