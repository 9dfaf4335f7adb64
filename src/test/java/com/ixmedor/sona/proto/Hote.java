package com.ixmedor.sona.proto;

import android.os.Looper;
import android.webkit.WebView;

import com.ixmedor.sona.proto.stubs.OmbreWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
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

    /** Le premier script qui contient texte, attendu au plus maxMs ; null sinon. */
    String script(String texte, long maxMs) {
        for (long t = 0; t <= maxMs; t += 20) {
            for (String s : scripts()) if (s.contains(texte)) return s;
            attendre(20);
        }
        return null;
    }
}
