/*
 * Checks the BEAN-8 codec in Bean8 through round trips. Each test builds a Trame, encodes it, and
 * then either decodes the bytes directly or corrupts them before decoding. The last test checks
 * the lead arithmetic of derivations on small whole numbers.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Les règles du format BEAN-8 sur lesquelles reposent les jobs 28 et 29. */
public class Bean8Test {

    /**
     * Header fields get fixed, distinct values that the decode checks look for again. Samples
     * beyond those passed in keep their zero default.
     */
    private static Bean8.Trame trame(int fs, int... echantillons) {
        Bean8.Trame t = new Bean8.Trame();
        t.fsHz = fs; t.electrodeId = 5; t.role = 4; t.blockSeq = 16; t.tRtcMs = 32;
        t.zContact = Bean8.Z_NON_MESUREE; t.qFlags = Bean8.Q_LEAD_OFF | 2;
        System.arraycopy(echantillons, 0, t.echantillons, 0, echantillons.length);
        return t;
    }

    @Test public void crc8Poly07() {
        assertEquals(0xF4, Bean8.crc8("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
        assertEquals(0, Bean8.crc8(new byte[3], 0, 3));
    }

    @Test public void allerRetourAvecExtensionDuSigne() {
        // Eight samples make a 40-byte frame. The values -8388608 and 8388607 are the 24-bit
        // signed limits, so the decoder must extend the sign to get them back.
        byte[] b = Bean8.encoder(trame(1000, -1, -8388608, 8388607, 10000, 0, 1, -2, 3));
        assertEquals(40, b.length);
        Bean8.Trame d = Bean8.decoder(b, 0);
        assertArrayEquals(new int[]{-1, -8388608, 8388607, 10000, 0, 1, -2, 3}, d.echantillons);
        // Sample 3 is 10000 counts, which must read as exactly 1.0 mV.
        assertEquals(1.0, d.millivolts()[3], 1e-9);
        assertEquals(4, d.role);
        assertEquals(16, d.blockSeq);
        assertEquals(0xFFFF, d.zContact);
        // The quality flags were the lead-off bit ORed with 2, yet qlvl still yields 2, so the
        // level is read apart from that bit.
        assertEquals(2, d.qlvl());
    }

    @Test public void drapeauDeFrequence() {
        assertEquals(1000, Bean8.decoder(Bean8.encoder(trame(1000)), 0).fsHz);
        assertEquals(500, Bean8.decoder(Bean8.encoder(trame(500)), 0).fsHz);
        // The frame carries only these two rates, and 750 comes back as 500.
        assertEquals(500, Bean8.decoder(Bean8.encoder(trame(750)), 0).fsHz);
    }

    @Test public void tramesRejetees() {
        byte[] b = Bean8.encoder(trame(500, 7));
        assertNull(Bean8.decoder(b, 1));
        // A frame read from the wrong offset is refused, and so is a frame with one flipped bit in
        // byte 20.
        byte[] crc = b.clone(); crc[20] ^= 1;
        assertNull(Bean8.decoder(crc, 0));
        // Byte 39 is rewritten with the CRC of bytes 0 to 38, so the rejection is caused by the
        // sync byte itself and not by the CRC.
        byte[] sync = b.clone(); sync[0] = 0; sync[39] = (byte) Bean8.crc8(sync, 0, 39);
        assertNull(Bean8.decoder(sync, 0));
        byte[] version = b.clone(); version[1] = 0x19; version[39] = (byte) Bean8.crc8(version, 0, 39);
        assertNull(Bean8.decoder(version, 0));
    }

    @Test public void douzeDerivations() {
        double[] d = Bean8.derivations(0, 1, 2, new double[]{1, 2, 3, 4, 5, 6});
        // With limb inputs 0, 1, 2: I = 1, II = 2, III = 1, and the augmented leads are -1.5, 0,
        // 1.5. The chest inputs 1 to 6 minus the limb mean of 1 give 0 to 5.
        assertArrayEquals(new double[]{1, 2, 1, -1.5, 0, 1.5, 0, 1, 2, 3, 4, 5}, d, 1e-12);
    }
}
