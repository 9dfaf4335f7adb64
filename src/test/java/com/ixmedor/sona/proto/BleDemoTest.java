/*
 * Checks SONABLE with no box. Demo mode must stream blocks carrying all twelve leads, and etat
 * must describe the ten electrodes both before and during the demo.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 28 et 30 : le boîtier de démonstration et l'état du boîtier. */
@RunWith(RobolectricTestRunner.class)
public class BleDemoTest {

    @Test public void demoDiffuseLesDouzeDerivations() throws Exception {
        Hote h = Hote.demarrer();
        SonaBle ble = h.pont("SONABLE");
        // The demo lists a device with id "DEMO", and demarrer(500) needs no scan or connection
        // first.
        ble.demo();
        assertNotNull(h.script("SONABLEcb('appareils',[{\"id\":\"DEMO\"", 500));
        ble.demarrer(500);
        String bloc = h.script("SONABLEcb('bloc',", 3000);
        ble.arreter();
        // Stopping returns to the phase "pret" with the detail "acquisition arrêtée".
        assertNotNull(h.script("\"phase\":\"pret\",\"detail\":\"acquisition arrêtée\"", 500));

        JSONObject o = new JSONObject(bloc.substring(bloc.indexOf('{'), bloc.lastIndexOf(')')));
        assertEquals(500, o.getInt("fs"));
        JSONObject d = o.getJSONObject("d");
        assertEquals(12, d.length());
        for (String derivation : Bean8.DERIVATIONS)
            assertEquals(derivation, 40, d.getJSONArray(derivation).length());
    }

    @Test public void etatDuBoitierEtDeSesDixElectrodes() throws Exception {
        Hote h = Hote.demarrer();
        SonaBle ble = h.pont("SONABLE");
        // Before any connection the state is "repos", and all ten electrodes are listed as not
        // connected.
        JSONObject e = new JSONObject(ble.etat());
        assertFalse(e.getBoolean("connecte"));
        assertEquals("repos", e.getString("phase"));
        JSONArray el = e.getJSONArray("electrodes");
        assertEquals(10, el.length());
        assertFalse(el.getJSONObject(0).getBoolean("connectee"));

        ble.demo();
        h.attendre(50);
        e = new JSONObject(ble.etat());
        assertTrue(e.getBoolean("connecte"));
        assertEquals("demo", e.getString("source"));
        el = e.getJSONArray("electrodes");
        // Electrodes run from RA first to V6 last, and the last one has the 1-based index 10.
        assertEquals("RA", el.getJSONObject(0).getString("role"));
        assertEquals("V6", el.getJSONObject(9).getString("role"));
        assertEquals(10, el.getJSONObject(9).getInt("index"));
        assertTrue(el.getJSONObject(9).getBoolean("connectee"));
    }
}
