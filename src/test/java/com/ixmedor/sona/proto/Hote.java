package com.ixmedor.sona.proto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ixmedor.sona.proto.stubs.OmbreWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Aide des tests : l'activité réelle, ses ponts tels qu'elle les enregistre, et le temps. */
final class Hote {

    final ActivityController<MainActivity> controleur;
    final MainActivity activite;
    private final List<String> scripts = new ArrayList<String>();

    private Hote() {
        // Le coffre garde son état dans des champs statiques, d'un test à l'autre.
        ReflectionHelpers.setStaticField(SonaCoffre.class, "appli", null);
        ReflectionHelpers.setStaticField(SonaCoffre.class, "cleDonnees", null);
        ReflectionHelpers.setStaticField(SonaCoffre.class, "tente", false);
        ReflectionHelpers.setStaticField(SonaCoffre.class, "materielAbsent", false);
        OmbreWebView.prendreScripts();
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
    }

    static Hote demarrer() { return new Hote(); }

    WebView vue() { return ReflectionHelpers.getField(activite, "vue"); }

    @SuppressWarnings("unchecked")
    <T> T pont(String nom) { return (T) Shadows.shadowOf(vue()).getJavascriptInterface(nom); }

    /** ms passent, en temps réel et sur l'horloge du fil principal. */
    void attendre(long ms) {
        ShadowLooper principal = Shadows.shadowOf(Looper.getMainLooper());
        for (long passe = 0; passe < ms; passe += 10) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            principal.idleFor(10, TimeUnit.MILLISECONDS);
        }
        principal.idle();
    }

    /** Les scripts envoyés à la page jusqu'ici. */
    List<String> scripts() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        scripts.addAll(OmbreWebView.prendreScripts());
        return scripts;
    }

    /** La page demande url (avec un en-tête Range s'il est donné) ; l'activité répond. */
    WebResourceResponse page(String url, String range) {
        final Uri u = Uri.parse(url);
        final Map<String, String> entetes = new HashMap<String, String>();
        if (range != null) entetes.put("Range", range);
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return entetes; }
        };
        return Shadows.shadowOf(vue()).getWebViewClient().shouldInterceptRequest(vue(), r);
    }

    static byte[] corps(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) { return in.readAllBytes(); }
    }

    /**
     * L'utilisateur répond à la dernière demande de permissions : un résultat par permission
     * demandée (le dernier vaut pour les suivantes).
     */
    void repondrePermissions(int... resultats) {
        ShadowActivity.IntentForResult d;
        do d = Shadows.shadowOf(activite).getNextStartedActivityForResult();
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(d.intent.getAction()));
        String[] noms = d.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] r = new int[noms.length];
        for (int i = 0; i < noms.length; i++) {
            r[i] = resultats[Math.min(i, resultats.length - 1)];
            if (r[i] == PackageManager.PERMISSION_GRANTED)
                Shadows.shadowOf(activite.getApplication()).grantPermissions(noms[i]);
        }
        Shadows.shadowOf(activite).receiveResult(d.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, r));
    }

    /** Le premier script qui contient texte, attendu au plus maxMs ; null sinon. */
    String script(String texte, long maxMs) {
        for (long t = 0; t <= maxMs; t += 20) {
            for (String s : scripts()) if (s.contains(texte)) return s;
            attendre(20);
        }
        return null;
    }
}
