package com.ixmedor.sona.proto;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Pont JavaScript « SONARESEAU », enregistre par MainActivity.
 * La page n'en appelle encore aucune methode.
 */
final class SonaReseau {

    private final Activity activite;
    private final WebView vue;

    SonaReseau(Activity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
    }
}
