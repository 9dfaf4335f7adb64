/*
 * Drives the SONABLE bridge against the simulated box from BoitierSona over Robolectric's
 * Bluetooth shadows. It covers the scan and its failures, the connection phases, reading the box
 * state, acquisition, link loss with automatic reconnection, the retry delays, and the assembly of
 * BEAN-8 frames into blocks. The bridge reports to the page through SONABLEcb scripts and phase
 * JSON, which the tests find with h.script. Some tests skip the box: they set private fields such
 * as connecte, source, tentative and gatt, and push frames straight into the private GATT
 * callback. Delays on the main looper are driven by horloge.
 */
package com.ixmedor.sona.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixmedor.sona.proto.stubs.ApplicationsDuTelephone;
import com.ixmedor.sona.proto.stubs.BoitierSona;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 29 et 30 : le boîtier SONA en Bluetooth LE, et les règles du flux et des reprises. */
@RunWith(RobolectricTestRunner.class)
public class BleBoitierTest {

    private Hote h;
    private SonaBle ble;
    private BoitierSona boitier;
    private BluetoothAdapter adaptateur;

    /**
     * The adapter is switched on and the box installed before the host starts, so the bridge finds
     * both ready.
     */
    @Before public void ouvrir() {
        ApplicationsDuTelephone.installer(RuntimeEnvironment.getApplication());
        adaptateur = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adaptateur).setState(BluetoothAdapter.STATE_ON);
        boitier = BoitierSona.installer(adaptateur);
        h = Hote.demarrer();
        ble = h.pont("SONABLE");
    }

    /**
     * Each test ends disconnected, with 50 ms for the bridge to settle.
     */
    @After public void fermer() { ble.deconnecter(); h.attendre(50); }

    private void permissions(boolean oui) {
        h.repondrePermissions(oui ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    }

    /**
     * Matches the phase JSON by its opening {"phase":"p".
     */
    private String phase(String p, long maxMs) { return h.script("{\"phase\":\"" + p + "\"", maxMs); }

    /** Le temps passe sur l'horloge du fil principal seulement. */
    private static void horloge(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The scan asks for permissions first. They are granted after 20 ms, and the device list must
     * then name the box's address within 3 s.
     */
    private void trouverLeBoitier() {
        ble.scan();
        h.attendre(20);
        permissions(true);
        assertNotNull(h.script("SONABLEcb('appareils',[{\"id\":\"" + BoitierSona.ADRESSE, 3000));
    }

    @Test public void boitierParBluetooth() throws Exception {
        trouverLeBoitier();
        assertNotNull(phase("recherche", 0));
        assertNotNull(h.script("SONABLEcb('vu',{\"id\":\"" + BoitierSona.ADRESSE, 0));
        ble.connecter(BoitierSona.ADRESSE);
        // The connection must pass through these phases in this order, each within 3 s.
        for (String p : new String[]{"connexion", "mtu", "services", "fiche", "abonnement", "pret"})
            assertNotNull(p, phase(p, 3000));

        JSONObject e = new JSONObject(ble.etat());
        // Serial, firmware, battery and electrode data come from the simulated box's info
        // characteristic.
        assertEquals("SONA2026B07", e.getString("serie"));
        assertEquals("v2.1.0", e.getString("firmware"));
        assertEquals(87, e.getInt("batterie"));
        JSONArray el = e.getJSONArray("electrodes");
        assertTrue(el.getJSONObject(0).getBoolean("connectee"));
        assertFalse(el.getJSONObject(3).getBoolean("connectee"));
        // Electrode 3 is reported as not connected but still carries its impedance of 5250.
        assertEquals(5250, el.getJSONObject(3).getInt("impedance"));

        h.scripts().clear();
        // The "effort" mode at 1000 Hz must yield a block at that rate with all 12 leads, plus a
        // log line naming the mode.
        ble.demarrerMode(1000, "effort");
        String bloc = h.script("SONABLEcb('bloc',", 3000);
        // The block JSON runs from the first '{' to the last ')' of the SONABLEcb call.
        JSONObject o = new JSONObject(bloc.substring(bloc.indexOf('{'), bloc.lastIndexOf(')')));
        assertEquals(1000, o.getInt("fs"));
        assertEquals(12, o.getJSONObject("d").length());
        assertNotNull(h.script("examen effort", 1000));
        ble.arreter();
        assertNotNull(h.script("boîtier : batterie 87 %, acquisition arrêtée", 2000));

        h.scripts().clear();
        // Cutting the link gives the phase "deconnecte", then automatic reconnection attempt 1,
        // and the phase returns to "pret". An explicit deconnecter ends in "repos".
        boitier.couper();
        assertNotNull(phase("deconnecte", 1000));
        assertNotNull(h.script("reconnexion automatique 1", 0));
        assertNotNull(phase("pret", 3000));
        ble.deconnecter();
        assertNotNull(phase("repos", 1000));
    }

    @Test public void rechercheSansSucces() throws Exception {
        ble.scan();
        h.attendre(20);
        // Refused permissions end the scan with a message.
        permissions(false);
        assertNotNull(h.script("permissions Bluetooth refusées", 500));

        h.scripts().clear();
        // With Bluetooth off, the scan shows "bluetooth_eteint" and starts the system enable
        // request.
        Shadows.shadowOf(adaptateur).setState(BluetoothAdapter.STATE_OFF);
        ble.scan();
        assertNotNull(phase("bluetooth_eteint", 500));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
            Shadows.shadowOf(h.activite).getNextStartedActivity().getAction());
        // The adapter is still off after 5.9 s with no error, but is reported by 6.1 s, so the
        // deadline lies between the two.
        horloge(5900);
        assertNull(phase("erreur", 0));
        horloge(200);
        assertNotNull(h.script("Bluetooth toujours éteint", 0));

        h.scripts().clear();
        Shadows.shadowOf(adaptateur).setState(BluetoothAdapter.STATE_ON);
        // With the box absent, the scan runs on main-looper time and ends in "aucun_appareil".
        boitier.presence(false);
        ble.scan();
        h.attendre(20);
        permissions(true);
        assertNotNull(phase("recherche", 500));
        h.attendre(500);
        horloge(7500);
        assertNotNull(phase("aucun_appareil", 0));

        // Connecting to an address the scan never saw is refused by name.
        ble.connecter("00:11:22:33:44:55");
        assertNotNull(h.script("appareil 00:11:22:33:44:55 inconnu de la recherche", 500));
    }

    /**
     * With the box absent, each attempt fails within the 10 s step. The retries wait 800 ms, then
     * 1600 ms, as the 790/810 ms and 1610 ms steps bound, and the bridge gives up after the third
     * attempt.
     */
    @Test public void nouvellesTentativesA800Puis1600ms() {
        trouverLeBoitier();
        boitier.presence(false);
        h.scripts().clear();
        ble.connecter(BoitierSona.ADRESSE);
        assertNotNull(h.script("tentative 1\\/3", 500));
        horloge(10_000);
        assertNotNull(h.script("nouvelle tentative dans 800 ms", 0));
        horloge(790);
        assertNull(h.script("tentative 2\\/3", 0));
        horloge(20);
        assertNotNull(h.script("tentative 2\\/3", 0));
        horloge(10_000);
        assertNotNull(h.script("nouvelle tentative dans 1600 ms", 0));
        horloge(1610);
        assertNotNull(h.script("tentative 3\\/3", 0));
        horloge(10_000);
        assertNotNull(h.script("connexion impossible après 3 tentatives", 0));
    }

    /**
     * Builds a GATT by hand whose service has the stream, command and info characteristics with no
     * values. Setting tentative to 3 and gatt to that object makes service discovery reach the
     * "fiche" phase on the last attempt.
     */
    @Test public void lienPerduPendantLaFicheALaDerniereTentative() {
        // Un appareil dont la fiche ne répond pas encore (valeur absente), à la 3e tentative.
        BluetoothGatt g = ShadowBluetoothGatt.newInstance(adaptateur.getRemoteDevice(BoitierSona.ADRESSE));
        BluetoothGattCallback rappel = ReflectionHelpers.getField(ble, "rappelGatt");
        ShadowBluetoothGatt sg = Shadow.extract(g);
        sg.setGattCallback(rappel);
        BluetoothGattService service = new BluetoothGattService(SonaBle.UUID_SERVICE, 0);
        for (UUID u : new UUID[]{SonaBle.UUID_STREAM, SonaBle.UUID_CMD, SonaBle.UUID_INFO})
            service.addCharacteristic(new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        sg.addDiscoverableService(service);
        ReflectionHelpers.setField(ble, "tentative", 3);
        ReflectionHelpers.setField(ble, "gatt", g);
        g.discoverServices();
        assertNotNull(phase("fiche", 500));
        // Losing the link during "fiche" on attempt 3 must end with the failure message, and
        // "abonnement" must never follow, even 3 s later.
        rappel.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertNotNull(h.script("connexion impossible après 3 tentatives", 500));
        horloge(3000);
        assertNull(phase("abonnement", 0));
    }

    /** Une acquisition BLE en cours, sans boîtier : les trames viennent du test. */
    private BluetoothGattCallback acquisitionSansBoitier() {
        // With connecte true and source "ble", demarrerMode starts acquisition without a box. The
        // returned callback lets frames be pushed in directly.
        ReflectionHelpers.setField(ble, "connecte", true);
        ReflectionHelpers.setField(ble, "source", "ble");
        ble.demarrerMode(500, "repos");
        h.attendre(20);
        return ReflectionHelpers.getField(ble, "rappelGatt");
    }

    /**
     * Role and electrode id are equal, and all 8 samples share one value. XORing byte 39 spoils
     * the CRC.
     */
    private static byte[] trame(int role, int seq, int valeur, boolean crcJuste) {
        Bean8.Trame t = new Bean8.Trame();
        t.fsHz = 500; t.role = role; t.electrodeId = role; t.blockSeq = seq;
        Arrays.fill(t.echantillons, valeur);
        byte[] b = Bean8.encoder(t);
        if (!crcJuste) b[39] ^= 0x55;
        return b;
    }

    /**
     * Every frame is sent in one notification on the stream characteristic, so the bridge must
     * split the value into 40-byte frames. The GATT object passed is null.
     */
    private static void recevoir(BluetoothGattCallback rappel, byte[]... trames) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] t : trames) o.write(t);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(SonaBle.UUID_STREAM, 0, 0);
        c.setValue(o.toByteArray());
        rappel.onCharacteristicChanged(null, c);
    }

    @Test public void assemblageDesBlocsSansLeRole3() throws Exception {
        BluetoothGattCallback rappel = acquisitionSansBoitier();
        // Five rounds use seq 0, 8, …, 32. Role 3 is never sent, and the block still forms, so
        // role 3 is not awaited.
        for (int seq = 0; seq < 40; seq += 8) {
            // V1 (rôle 4) : une trame au CRC faux est sautée, un doublon ne remplace pas la première.
            recevoir(rappel, trame(4, seq, 30000, false), trame(4, seq, 10000, true),
                trame(4, seq, 20000, true));
            for (int role : new int[]{0, 1, 2, 5, 6, 7, 8}) recevoir(rappel, trame(role, seq, 0, true));
            // No block is sent until role 9 of seq 32 arrives.
            if (seq == 32) assertNull(h.script("SONABLEcb('bloc',", 0));
            recevoir(rappel, trame(9, seq, 0, true));
        }
        String bloc = h.script("SONABLEcb('bloc',", 500);
        JSONArray v1 = new JSONObject(bloc.substring(bloc.indexOf('{'), bloc.lastIndexOf(')')))
            .getJSONObject("d").getJSONArray("V1");
        // Five rounds of 8 samples give 40 values, all 1.0 mV. So only the 10000-count frame
        // counted: neither the bad-CRC 30000 frame nor the duplicate 20000.
        assertEquals(40, v1.length());
        for (int i = 0; i < 40; i++) assertEquals(1.0, v1.getDouble(i), 1e-9);
    }

    @Test public void chienDeGardeDeLaPremiereTrame() throws Exception {
        acquisitionSansBoitier();
        // With no frame, the command is resent once between 2.96 s and 2.98 s.
        horloge(2960);
        assertNull(h.script("commande renvoyée", 0));
        horloge(20);
        assertNotNull(h.script("aucune trame : commande renvoyée une fois", 0));
        // After 3 s more the bridge gives up and acquisition turns off.
        horloge(3000);
        assertNotNull(h.script("le boîtier n'envoie aucune trame", 0));
        assertFalse(new JSONObject(ble.etat()).getBoolean("acquisition"));

        h.scripts().clear();
        BluetoothGattCallback rappel = acquisitionSansBoitier();
        // A single frame is enough to disarm the watchdog: 6 s pass without a warning and
        // acquisition stays on.
        recevoir(rappel, trame(0, 0, 0, true));
        h.attendre(20);
        horloge(6000);
        assertNull(h.script("aucune trame", 0));
        assertTrue(new JSONObject(ble.etat()).getBoolean("acquisition"));
    }
}
