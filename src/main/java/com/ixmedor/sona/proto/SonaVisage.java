package com.ixmedor.sona.proto;

/**
 * Pont JavaScript « SONAVISAGE », enregistre par MainActivity.
 * La page n'en appelle encore aucune methode.
 */
final class SonaVisage {

    SonaVisage() { }
}
