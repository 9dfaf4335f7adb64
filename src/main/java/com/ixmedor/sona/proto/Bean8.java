package com.ixmedor.sona.proto;

/**
 * Encodage et décodage du format de la trame série ECG.
 *
 * Trame binaire 40 octets, champs multi-octets en big-endian.
 *   [0]      SYNC = 0xAB
 *   [1]      VER_PROFIL = 0x18
 *   [2]      electrodeId
 *   [3]      bits 7-4 = rôle ; bits 3-2 = fsFlag (1:1kHz, sinon 500Hz)
 *   [4..7]   blockSeq uint32 BE
 *   [8..11]  tRtcMs uint32 BE
 *   [12..13] zContact uint16 BE
 *   [14]     qFlags (bits 0-1=qlvl, bit 2=low-pwr, bit 3=buf-ovf, bit 4=clk-stale,
 *            bit 5=time-disc, bit 6=lead-off, bit 7=sat)
 *   [15..38] 8 × int24 ADC BE (signé)
 *   [39]     CRC-8 (poly 0x07 init 0x00, aucune réflexion) sur [0..38]
 *
 * Valeurs dérivées : nV = ADC × 100.
 */
public final class Bean8 {

    public static final int SYNC          = 0xAB;
    public static final int VER_PROFIL    = 0x18;
    public static final int LONGUEUR      = 40;
    public static final int Z_NON_MESUREE = 0xFFFF;
    public static final double NANOVOLT_PAR_LSB = 100.0;

    public static final String[] ROLES = {"RA", "LA", "LL", "RL", "V1", "V2", "V3", "V4", "V5", "V6"};
    public static final String[] DERIVATIONS = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};

    // Bits du qFlags.
    public static final int Q_LOW_PWR    = 0x04;
    public static final int Q_BUF_OVF    = 0x08;
    public static final int Q_CLK_STALE  = 0x10;
    public static final int Q_TIME_DISC  = 0x20;
    public static final int Q_LEAD_OFF   = 0x40;
    public static final int Q_SAT        = 0x80;

    /** Représentation décodée d'une trame. */
    public static final class Trame {
        public int fsHz;
        public int electrodeId;
        /** Rôle émetteur (4 bits). */
        public int role;
        public int blockSeq;
        public int tRtcMs;
        public int zContact;
        public int qFlags;
        /** 8 échantillons int24 signés (LSB pleine échelle). */
        public final int[] echantillons = new int[8];

        /** Échantillons en millivolts. */
        public double[] millivolts() {
            double[] mv = new double[8];
            for (int i = 0; i < 8; i++) {
                // Each LSB is 100 nV, so dividing by 1e6 gives mV. For example, ADC 10000 gives
                // 1,000,000 nV, which is 1.0 mV.
                mv[i] = echantillons[i] * NANOVOLT_PAR_LSB / 1_000_000.0;
            }
            return mv;
        }

        /** Niveau de qualité : bits 0-1 du qFlags. */
        public int qlvl() { return qFlags & 0x03; }
    }

    /**
     * CRC-8 (poly 0x07, init 0x00, pas de réflexion).
     */
    public static int crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // The shift is masked back to 8 bits on every step, so crc always stays in 0..255
                // and fits the byte at [39].
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /**
     * Encode une trame dans un tampon de 40 octets.
     */
    public static byte[] encoder(Trame t) {
        byte[] bloc = new byte[LONGUEUR];
        bloc[0] = (byte) SYNC;
        bloc[1] = (byte) VER_PROFIL;
        bloc[2] = (byte) t.electrodeId;
        // Only role bits 0-3 are kept. fsFlag is 1 for exactly 1000 Hz and 0 for any other rate,
        // which decodes as 500 Hz.
        bloc[3] = (byte) (((t.role & 0x0F) << 4) | ((t.fsHz == 1000 ? 1 : 0) << 2));
        ecrire32(bloc, 4, t.blockSeq);
        ecrire32(bloc, 8, t.tRtcMs);
        // Only the low 16 bits are sent. Z_NON_MESUREE (0xFFFF) marks an unmeasured contact.
        bloc[12] = (byte) ((t.zContact >>> 8) & 0xFF);
        bloc[13] = (byte) (t.zContact & 0xFF);
        bloc[14] = (byte) (t.qFlags & 0xFF);
        for (int i = 0; i < 8; i++) {
            int v = t.echantillons[i];
            // Only the low 24 bits of each sample are written. A value outside -8388608..8388607
            // wraps instead of saturating.
            bloc[15 + 3 * i]     = (byte) ((v >>> 16) & 0xFF);
            bloc[15 + 3 * i + 1] = (byte) ((v >>> 8)  & 0xFF);
            bloc[15 + 3 * i + 2] = (byte) (v & 0xFF);
        }
        // The CRC is computed last, over bytes [0..38], after every other field has been written.
        bloc[39] = (byte) crc8(bloc, 0, 39);
        return bloc;
    }

    /**
     * Décode une trame ; renvoie null si tampon trop court, sync absent, version inconnue ou CRC KO.
     */
    public static Trame decoder(byte[] buffer, int offset) {
        // There is no check that offset is non-negative. The sum offset + 39 must stay inside
        // buffer.
        if (buffer.length - offset < LONGUEUR) return null;
        if ((buffer[offset] & 0xFF) != SYNC) return null;
        if ((buffer[offset + 1] & 0xFF) != VER_PROFIL) return null;
        int crcRecu = buffer[offset + 39] & 0xFF;
        // Frame integrity is verified before any field is read, so a corrupted frame never yields
        // a partial Trame.
        if (crc8(buffer, offset, 39) != crcRecu) return null;

        Trame t = new Trame();
        t.electrodeId = buffer[offset + 2] & 0xFF;
        t.role        = (buffer[offset + 3] & 0xF0) >> 4;
        int fsFlag    = (buffer[offset + 3] & 0x0C) >> 2;
        // fsFlag values 0, 2 and 3 all decode as 500 Hz.
        t.fsHz        = (fsFlag == 1) ? 1000 : 500;
        // A uint32 is read into an int, so values of 2^31 or more come out negative.
        t.blockSeq    = lire32(buffer, offset + 4);
        t.tRtcMs      = lire32(buffer, offset + 8);
        t.zContact    = ((buffer[offset + 12] & 0xFF) << 8) | (buffer[offset + 13] & 0xFF);
        t.qFlags      = buffer[offset + 14] & 0xFF;
        for (int i = 0; i < 8; i++) {
            int p = offset + 15 + 3 * i;
            int v = ((buffer[p] & 0xFF) << 16) | ((buffer[p + 1] & 0xFF) << 8) | (buffer[p + 2] & 0xFF);
            // Bit 23 is the int24 sign. For example, 0x800000 becomes -8388608 and 0xFFFFFF
            // becomes -1.
            if ((v & 0x800000) != 0) v |= 0xFF000000;   // extension du signe sur 32 bits
            t.echantillons[i] = v;
        }
        return t;
    }

    /**
     * Calcule les 12 dérivations standard à partir des valeurs brutes
     * des électrodes ; les précordiales sont rapportées au terminal central de Wilson.
     * Le résultat reste dans l'unité d'entrée.
     */
    public static double[] derivations(double ra, double la, double ll,
                                       double[] ecgPositives) {
        // The central terminal is the mean of the three limb electrodes. With ra=0, la=1, ll=2 it
        // is 1.
        double wct = (ra + la + ll) / 3.0;
        double[] d = new double[12];
        d[0]  = la - ra;
        d[1]  = ll - ra;
        d[2]  = ll - la;
        // With ra=0, la=1, ll=2 the augmented leads give aVR=-1.5, aVL=0 and aVF=1.5. They always
        // sum to 0, and II = I + III.
        d[3]  = ra - (la + ll) / 2.0;
        d[4]  = la - (ra + ll) / 2.0;
        d[5]  = ll - (ra + la) / 2.0;
        // ecgPositives must hold at least 6 values, ordered V1 to V6.
        for (int i = 0; i < 6; i++) d[6 + i] = ecgPositives[i] - wct;
        return d;
    }

    private static void ecrire32(byte[] b, int offset, int v) {
        b[offset]     = (byte) ((v >>> 24) & 0xFF);
        b[offset + 1] = (byte) ((v >>> 16) & 0xFF);
        b[offset + 2] = (byte) ((v >>> 8)  & 0xFF);
        b[offset + 3] = (byte) (v & 0xFF);
    }

    private static int lire32(byte[] b, int offset) {
        // Shifting the top byte left by 24 makes lire32 the exact inverse of ecrire32, including
        // the sign bit.
        return ((b[offset]     & 0xFF) << 24)
             | ((b[offset + 1] & 0xFF) << 16)
             | ((b[offset + 2] & 0xFF) << 8)
             |  (b[offset + 3] & 0xFF);
    }
}
