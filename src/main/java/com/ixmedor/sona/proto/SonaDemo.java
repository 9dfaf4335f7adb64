package com.ixmedor.sona.proto;

import java.util.Random;

/**
 * Source de DEMONSTRATION : synthétise un ECG (PQRST), le passe dans le codec
 * binaire Bean8 (encoder puis decoder), puis le diffuse via SonaBle.
 */
final class SonaDemo {

    private final SonaBle ble;
    /**
     * The fixed seed makes the noise sequence repeat identically on every run.
     */
    private final Random alea = new Random(7);

    SonaDemo(SonaBle ble) { this.ble = ble; }

    /** Complexe PQRST type, ~92 bpm. */
    private double pqrst(double t, double amp, double pvc) {
        // Fraction of the current beat, in [0, 1). At 92 bpm one beat lasts about 0.652 s, so t =
        // 0.5 s gives a phase of about 0.767.
        double phase = t * 92.0 / 60.0 % 1.0;
        // modèle gaussien de PQRST (fraction de période)
        double v = g(phase, 0.12, 0.028, 0.12)     // P
                 - g(phase, 0.225, 0.014, 0.16)   // Q
                 + g(phase, 0.250, 0.028, 1.35)   // R
                 - g(phase, 0.280, 0.016, 0.30)   // S
                 + g(phase, 0.470, 0.055, 0.28);  // T
        // anomalie ajoutée entre le QRS et l'onde T
        if (phase > 0.27 && phase < 0.42) v += pvc;
        // The noise is uniform in [-0.01, 0.01). It is added after scaling by amp, so it does not
        // depend on the channel amplitude.
        return v * amp + (alea.nextDouble() - 0.5) * 0.020;   // bruit léger
    }

    private static double g(double x, double c, double w, double h) {
        double d = (x - c) / w;
        return h * Math.exp(-d * d);
    }

    /** Boucle bloquante : émet des blocs d'ECG 9 voies jusqu'à arrêt. */
    void boucle(int fsHz) {
        final double[] ampl = { -0.55, 0.25, 0.95, -0.35, 0.55, 0.85, 1.15, 1.00, 0.80 };
        // Channels are indexed by role, and role 3 is never produced. uv has 10 slots, so uv[3]
        // stays null.
        final int[]    role = {   0,    1,    2,    4,    5,    6,    7,    8,    9 };
        final int nv = 9, bloc = 8;
        final double dt = 1.0 / fsHz;
        long t0 = System.currentTimeMillis();
        int seq = 0;
        while (ble.acquisition && !Thread.currentThread().isInterrupted()) {
            try {
                // 5 blocs par tour
                for (int b = 0; b < 5; b++) {
                    double t = seq * dt;
                    double[][] uv = new double[10][];
                    for (int v = 0; v < nv; v++) {
                        Bean8.Trame trame = new Bean8.Trame();
                        trame.electrodeId = role[v];
                        trame.role = role[v];
                        trame.fsHz = fsHz;
                        trame.blockSeq = seq;
                        trame.tRtcMs = (int)(t * 1000);
                        trame.zContact = ble.impedances[role[v]];
                        trame.qFlags = 0;
                        for (int echantillon = 0; echantillon < bloc; echantillon++) {
                            double tt = t + echantillon * dt;
                            double anomalie = (role[v] == 2) ? 0.12 : 0;
                            // Scales by 1e6 / 100, that is by 1e4. An R peak of 1.35 at amp 1.0
                            // becomes about 13500.
                            trame.echantillons[echantillon] =
                                (int)Math.round(pqrst(tt, ampl[v], anomalie) * 1e6 / Bean8.NANOVOLT_PAR_LSB);
                        }
                        // The encode/decode round trip makes the emitted values match what the
                        // codec returns. If decoding fails, a block of bloc zeros is emitted
                        // instead.
                        Bean8.Trame d = Bean8.decoder(Bean8.encoder(trame), 0);
                        uv[role[v]] = d != null ? d.millivolts() : new double[bloc];
                    }
                    ble.emettreBloc(seq, uv);
                    // seq counts samples, not blocks, so it advances by bloc (8) for each block.
                    seq += bloc;
                }
                // régulation temps réel
                long cible = (long)(seq * 1000.0 / fsHz);
                long attendre = cible + t0 - System.currentTimeMillis();
                if (attendre > 0) Thread.sleep(attendre);
            } catch (InterruptedException e) { return; }
        }
    }
}
