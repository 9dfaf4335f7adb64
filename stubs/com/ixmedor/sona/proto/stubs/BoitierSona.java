/*
 * Simulates the SONA ECG unit on Robolectric's Bluetooth shadows. installer names a remote device
 * and intercepts its GATT connection. connexion then, 30 ms later, publishes a service with
 * stream, command, info and state characteristics and reports the link. The Recherche and Liaison
 * shadows send the phone's scans, writes and disconnects to the instance held in actuel. A
 * DEMARRER command starts a thread that sends one BEAN-8 frame per role for each 8-sample block,
 * paced against the clock. ARRETER, couper or disconnect interrupt that thread. Stream and state
 * notifications go out only after their descriptor has enabled them.
 */
package com.ixmedor.sona.proto.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.ixmedor.sona.proto.Bean8;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Remplaçant (stand-in) du boîtier ECG SONA, sur les ombres Bluetooth de Robolectric (adaptateur,
 * recherche LE, appareil, GATT) ; aucun réseau. Il s'annonce avec le service SONA quand le
 * téléphone cherche, expose flux, commandes, fiche DEVICE_INFO et état, et, sur
 * « DEMARRER &lt;mode&gt; &lt;fs&gt; », envoie en temps réel des trames BEAN-8 d'un signal qu'il
 * calcule ; « ARRETER » l'arrête.
 */
public final class BoitierSona {

    public static final String ADRESSE = "C0:FF:EE:50:4E:41";
    public static final String NOM = "MY SONA ECG 700";
    private static final String BASE = "0000%04x-4b41-4d53-4900-534f4e414543";
    static final UUID SERVICE = uuid(0xBE10), FLUX = uuid(0xBE11), COMMANDE = uuid(0xBE12),
        ETAT = uuid(0xBE13), FICHE = uuid(0xBE15),
        CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int[] ROLES = {0, 1, 2, 4, 5, 6, 7, 8, 9};

    private static volatile BoitierSona actuel;

    private final BluetoothDevice appareil;
    private volatile boolean present = true;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattService service;
    private volatile boolean abonneFlux, abonneEtat;
    private volatile Thread emission;
    private volatile String mode = "";
    private final int batterie = 87;

    private BoitierSona(BluetoothDevice appareil) { this.appareil = appareil; }

    private static UUID uuid(int court) { return UUID.fromString(String.format(BASE, court)); }

    /** Pose le boîtier près du téléphone, allumé. */
    public static BoitierSona installer(BluetoothAdapter adaptateur) {
        BluetoothDevice d = adaptateur.getRemoteDevice(ADRESSE);
        Shadows.shadowOf(d).setName(NOM);
        BoitierSona b = new BoitierSona(d);
        Shadows.shadowOf(d).setGattConnectionInterceptor(b::connexion);
        actuel = b;
        return b;
    }

    public static BoitierSona actuel() { return actuel; }

    /** Allumé (présent) ou éteint : éteint, il ne s'annonce ni ne répond plus. */
    public void presence(boolean allume) {
        present = allume;
        if (!allume) couper();
    }

    /** Le boîtier perd la liaison (hors de portée, batterie…). */
    public void couper() {
        BluetoothGatt g = gatt;
        arreterEmission();
        gatt = null;
        if (g == null) return;
        ShadowBluetoothGatt s = Shadow.extract(g);
        ReflectionHelpers.setField(s, "isConnected", false);
        if (!s.isClosed()) s.getGattCallback().onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    // ── liaison ──

    private void connexion(final BluetoothGatt g) {
        if (!present) return;
        apres(30, () -> {
            if (!present) return;
            gatt = g;
            abonneFlux = abonneEtat = false;
            service = construireService();
            ShadowBluetoothGatt s = Shadow.extract(g);
            s.addDiscoverableService(service);
            s.notifyConnection(ADRESSE);
        });
    }

    private BluetoothGattService construireService() {
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(notifiante(FLUX));
        s.addCharacteristic(new BluetoothGattCharacteristic(COMMANDE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic fiche = new BluetoothGattCharacteristic(FICHE,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        fiche.setValue(("{\"n\":\"" + NOM + "\",\"s\":\"SONA2026B07\",\"f\":\"v2.1.0\",\"b\":"
            + batterie + ",\"e\":\"" + electrodes() + "\"}").getBytes(StandardCharsets.UTF_8));
        s.addCharacteristic(fiche);
        s.addCharacteristic(notifiante(ETAT));
        return s;
    }

    private static BluetoothGattCharacteristic notifiante(UUID u) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** « connectée:impédance:qlvl:batterie » pour les dix électrodes. */
    private String electrodes() {
        StringBuilder e = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i > 0) e.append(',');
            e.append(i == 3 ? 0 : 1).append(':').append(impedance(i)).append(":3:").append(90 - i);
        }
        return e.toString();
    }

    private static int impedance(int role) { return 4800 + 150 * role; }

    private void abonnement(BluetoothGattDescriptor d) {
        boolean actif = java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (FLUX.equals(d.getCharacteristic().getUuid())) abonneFlux = actif;
        if (ETAT.equals(d.getCharacteristic().getUuid())) abonneEtat = actif;
    }

    private void commande(String texte) {
        String[] mots = texte.trim().split("\\s+");
        if (mots[0].equals("DEMARRER") && mots.length == 3) {
            arreterEmission();
            mode = mots[1];
            final int fs = Integer.parseInt(mots[2]);
            Thread t = new Thread(() -> emettre(fs), "boitier-sona");
            emission = t;
            t.start();
        } else if (mots[0].equals("ARRETER")) {
            arreterEmission();
            mode = "";
            notifierEtat(false);
        }
    }

    private void arreterEmission() {
        Thread t = emission;
        emission = null;
        if (t != null) t.interrupt();
    }

    // ── émission : un bloc de 8 échantillons = une trame par rôle ──

    private void emettre(int fs) {
        notifierEtat(true);
        long t0 = System.currentTimeMillis();
        int seq = 0;
        try {
            while (emission == Thread.currentThread()) {
                for (int role : ROLES) {
                    Bean8.Trame t = new Bean8.Trame();
                    t.fsHz = fs; t.electrodeId = role + 1; t.role = role; t.blockSeq = seq;
                    t.tRtcMs = (int) (seq * 1000L / fs);
                    t.zContact = impedance(role); t.qFlags = 3;
                    for (int n = 0; n < 8; n++) t.echantillons[n] = signal(role, (seq + n) / (double) fs);
                    notifier(FLUX, Bean8.encoder(t));
                }
                seq += 8;
                if (seq % (2 * fs) == 0) notifierEtat(true);
                long attente = t0 + seq * 1000L / fs - System.currentTimeMillis();
                if (attente > 0) Thread.sleep(attente);
            }
        } catch (InterruptedException fin) {
            // ARRETER, coupure ou déconnexion
        }
    }

    /** Le signal : une onde de 1,2 Hz par électrode, en LSB de 100 nV (1 mV = 10 000). */
    private static int signal(int role, double t) {
        double battement = Math.pow(Math.max(0, Math.sin(2 * Math.PI * 1.2 * t)), 12);
        return (int) Math.round(10000 * (0.2 + 0.1 * role) * battement
            + 500 * Math.sin(2 * Math.PI * 0.3 * t + role));
    }

    private void notifierEtat(boolean acquisition) {
        if (!abonneEtat) return;
        notifier(ETAT, ("{\"b\":" + batterie + ",\"acq\":" + (acquisition ? 1 : 0) + ",\"m\":\""
            + mode.toLowerCase(Locale.ROOT) + "\",\"e\":\"" + electrodes() + "\"}")
            .getBytes(StandardCharsets.UTF_8));
    }

    private void notifier(UUID u, byte[] valeur) {
        BluetoothGatt g = gatt;
        BluetoothGattService s = service;
        if (g == null || s == null || (FLUX.equals(u) && !abonneFlux)) return;
        BluetoothGattCharacteristic c = s.getCharacteristic(u);
        ShadowBluetoothGatt sg = Shadow.extract(g);
        BluetoothGattCallback rappel = sg.getGattCallback();
        synchronized (c) {
            c.setValue(valeur);
            rappel.onCharacteristicChanged(g, c, valeur);
        }
    }

    private static void apres(long ms, Runnable r) {
        Thread t = new Thread(() -> {
            try { Thread.sleep(ms); } catch (InterruptedException e) { return; }
            r.run();
        }, "boitier-sona-radio");
        t.setDaemon(true);
        t.start();
    }

    /** L'annonce du boîtier : son nom et le service SONA. */
    private ScanResult annonce() {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(2); a.write(0x01); a.write(0x06);
        byte[] nom = NOM.getBytes(StandardCharsets.US_ASCII);
        a.write(nom.length + 1); a.write(0x09); a.write(nom, 0, nom.length);
        a.write(17); a.write(0x07);
        long bas = SERVICE.getLeastSignificantBits(), haut = SERVICE.getMostSignificantBits();
        for (int i = 0; i < 8; i++) a.write((int) (bas >>> (8 * i)));
        for (int i = 0; i < 8; i++) a.write((int) (haut >>> (8 * i)));
        return new ScanResult(appareil, ScanRecord.parseFromBytes(a.toByteArray()), -58,
            System.nanoTime());
    }

    /** La recherche LE du téléphone : le boîtier allumé s'annonce peu après son début. */
    @Implements(BluetoothLeScanner.class)
    public static class Recherche extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filtres, ScanSettings reglages, ScanCallback rappel) {
            super.startScan(filtres, reglages, rappel);
            final BoitierSona b = actuel;
            if (b == null) return;
            apres(300, () -> {
                if (b.present && getScanCallbacks().contains(rappel))
                    rappel.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, b.annonce());
            });
        }
    }

    /** Le client GATT du téléphone relié au boîtier. */
    @Implements(BluetoothGatt.class)
    public static class Liaison extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt reel;

        private static BoitierSona boitier(BluetoothGatt g) {
            BoitierSona b = actuel;
            return b != null && b.gatt == g ? b : null;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            BoitierSona b = boitier(reel);
            boolean ok = super.writeCharacteristic(c);
            if (b != null && ok && COMMANDE.equals(c.getUuid()))
                b.commande(new String(c.getValue(), StandardCharsets.UTF_8));
            return ok;
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            BoitierSona b = boitier(reel);
            if (b != null) b.abonnement(d);
            return super.writeDescriptor(d);
        }

        /** Comme sur un téléphone, la fin de liaison arrive plus tard, et jamais après close(). */
        @Implementation
        @Override
        protected void disconnect() {
            BoitierSona b = boitier(reel);
            if (b != null) { b.arreterEmission(); b.gatt = null; }
            if (!isConnected()) return;
            ReflectionHelpers.setField(this, "isConnected", false);
            apres(20, () -> {
                if (!isClosed()) getGattCallback().onConnectionStateChange(reel,
                    BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            });
        }
    }
}
