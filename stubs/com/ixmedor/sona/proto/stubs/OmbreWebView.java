package com.ixmedor.sona.proto.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Remplaçant (stand-in) du moteur JavaScript de la WebView, sur l'ombre ShadowWebView de
 * Robolectric : aucun script n'y tourne. Chaque evaluateJavascript est noté, dans l'ordre ;
 * le rappel d'un script ne reçoit la réponse de la page que si le lancement en donne une.
 */
@Implements(WebView.class)
public class OmbreWebView extends ShadowWebView {

    private static final List<String> SCRIPTS = new ArrayList<String>();
    /** Réponse de la page (valeur JSON, comme la rend evaluateJavascript), ou null. */
    private static volatile String reponse;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        super.evaluateJavascript(script, rappel);
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        String r = reponse;
        if (rappel != null && r != null) rappel.onReceiveValue(r);
    }

    /** La page répondra r (JSON) aux scripts suivants ; null : elle ne répond plus. */
    public static void repondre(String r) { reponse = r; }

    /** Les scripts envoyés depuis le dernier appel, dans l'ordre. */
    public static List<String> prendreScripts() {
        synchronized (SCRIPTS) {
            List<String> l = new ArrayList<String>(SCRIPTS);
            SCRIPTS.clear();
            return l;
        }
    }
}
