/*
 * Drives a Bluetooth Low Energy link to the SONA unit on behalf of a WebView page. The page calls
 * the @JavascriptInterface methods, which post their work to the main-thread Handler, and results
 * go back as JavaScript strings evaluated in the page: SONABLEcb events and SONABLEjournal log
 * lines. The connection runs as a chain of GATT callbacks, and most steps arm the single watchdog
 * Runnable that the next callback cancels, so a silent step falls through to a retry, a fallback
 * or an error phase. Stream notifications are decoded on the Bluetooth callback thread under the
 * instance lock, grouped into blocks by sequence number, and turned into 12 lead columns that are
 * flushed every 40 samples. A demo mode replaces the link with a SonaDemo thread.
 */
package com.ixmedor.sona.proto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accès Bluetooth Low Energy au boîtier, via Android (android.bluetooth).
 *
 * <p>Enchaînement : recherche → connexion GATT → négociation de la MTU (247)
 * → découverte des services → lecture de la fiche DEVICE_INFO → activation
 * des notifications sur BEAN_STREAM (CCCD 0x2902) puis sur l'état du boîtier
 * → commande "DEMARRER &lt;mode&gt; &lt;500|1000&gt;" sur BEAN_CMD (écriture
 * avec réponse) → trames de 40 octets reçues, décodées par {@link Bean8} →
 * une notification JavaScript par groupe de 40 échantillons.
 *
 * <p>Les rappels GATT sont renvoyés au fil principal ; seules les trames du
 * flux sont décodées directement dans le fil du rappel.
 */
@SuppressLint("MissingPermission")
public final class SonaBle {

    private static final String TAG = "SonaBle";
    /** Dernière instance créée. */
    static SonaBle instance;

    // === Durées (ms) ==========================================================
    /** première trame attendue en ce délai, puis commande renvoyée une fois. */
    private static final long D_PREMIERE_TRAME = 3000;
    /** lecture de la fiche sans réponse : on s'abonne sans elle. */
    private static final long D_FICHE = 3000;
    /** connexion GATT sans réponse. */
    private static final long D_CONNEXION = 10_000;
    /** découverte des services sans fin en ce délai. */
    private static final long D_SERVICES = 5000;
    /** abonnement sans réponse de onDescriptorWrite. */
    private static final long D_ABONNEMENT = 3000;
    /** durée de la recherche. */
    private static final long D_RECHERCHE = 8000;
    /** négociation MTU sans réponse : on poursuit avec la MTU par défaut. */
    private static final long D_MTU = 2000;
    /** silence du flux au-delà duquel il est déclaré interrompu. */
    private static final long D_FLUX = 2000;

    /** 3 tentatives espacées de 0,8 s puis 1,6 s entre une panne et un abandon. */
    private static final int TENTATIVES_CONNEXION = 3;

    // === UUID SONA ============================================================
    private static final String BASE = "0000%04x-4b41-4d53-4900-534f4e414543";
    /**
     * Each SONA UUID is the BASE pattern with a 16-bit value written into its first group through
     * %04x. For example, 0xBE10 makes that group 0000be10, lowercase because of the x conversion;
     * the other groups never change.
     */
    static final UUID UUID_SERVICE = UUID.fromString(String.format(BASE, 0xBE10));
    static final UUID UUID_STREAM  = UUID.fromString(String.format(BASE, 0xBE11));
    static final UUID UUID_CMD     = UUID.fromString(String.format(BASE, 0xBE12));
    static final UUID UUID_ACK     = UUID.fromString(String.format(BASE, 0xBE13));
    static final UUID UUID_INFO    = UUID.fromString(String.format(BASE, 0xBE15));
    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it asks the peripheral to notify, in addition to the local setCharacteristicNotification
     * call.
     */
    static final UUID UUID_CCCD    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity activite;
    private final WebView vue;
    /**
     * Main-looper Handler. GATT callbacks, except stream decoding, repost here, and so do the page
     * calls, so the connection sequence, the watchdog and the search state are handled on one
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Graine fixe : les valeurs de démonstration sont les mêmes d'un lancement à l'autre. */
    private final Random alea = new Random(7);

    // ── état partagé avec la page (volatile : écrit ici, lu par d'autres fils) ──
    private volatile String phase = "repos";
    /**
     * Set to true by pret, by demo, and by abonner when the stream has no CCCD. It is cleared on
     * disconnect, on the final connection failure and by deconnecter. demarrerMode refuses to
     * start while it is false.
     */
    private volatile boolean connecte = false;
    /**
     * Gate read by traiterNotification and surveillanceFlux: frames are dropped and stream
     * monitoring stops while it is false.
     */
    volatile boolean acquisition = false;
    /**
     * Set by a start request and cleared by arreterInterne or by the no-frame timeout. While it is
     * true, a lost link is not reconnected automatically.
     */
    private volatile boolean enExamen = false;   // l'utilisateur a demandé « démarrer »
    private volatile String source = "aucune";   // "demo" | "ble"
    /**
     * demarrerMode sets only 500 or 1000, but each decoded frame overwrites it with the frame's
     * own rate.
     */
    private volatile int fsHz = 500;
    /**
     * Defaults shown until the DEVICE_INFO sheet (nom, serie, firmware, batterie) or a status
     * notification (batterie) replaces them.
     */
    private String nom = "MY SONA ECG 700";
    private String serie = "SONA202546Y";
    private String firmware = "v1.4.2";
    private int batterie = 64;
    /**
     * Per-electrode arrays indexed by role 0 to 9, in the order of Bean8.ROLES used by etatJson.
     * They get demo values in the constructor and are overwritten by the sheet, by status
     * notifications and by stream frames.
     */
    final int[] impedances = new int[10];
    private final int[] batteries = new int[10];
    private final boolean[] connectees = new boolean[10];
    private final int[] qlvl = new int[10];

    // ── état de la liaison ──
    private BluetoothAdapter adaptateur;
    private BluetoothLeScanner scanner;
    private ScanCallback rappelScan;
    private BluetoothGatt gatt;
    /**
     * Looked up after service discovery and cleared together by fermerGatt. A null carCmd
     * therefore makes ecrireCommande refuse to write until discovery runs again.
     */
    private BluetoothGattCharacteristic carStream, carCmd, carInfo, carAck;
    private BluetoothDevice cible;               // appareil choisi dans la recherche
    /**
     * Devices accepted as SONA during the current search, keyed by address. Insertion order sets
     * the order of the list sent to the page, and connecter looks ids up here first.
     */
    private final Map<String, BluetoothDevice> trouves = new LinkedHashMap<>();
    /** Toute adresse déjà vue par la recherche, marquée SONA ou non (diagnostic). */
    private final Set<String> vus = new HashSet<>();
    /**
     * Attempt counter for the current target. tenterConnexion increments it; connecter and
     * automatic reconnection reset it to 0. echecConnexion compares it with TENTATIVES_CONNEXION.
     */
    private int tentative = 0;
    /**
     * Keeps a second permission request from being made while one is pending; permissionsRepondues
     * clears it.
     */
    private boolean attentePermissions = false;
    /**
     * Time of the last stream frame. Zero means no frame since the last start, and the start
     * watchdogs, the first-frame handling and surveillanceFlux all rely on that value.
     */
    private long derniereTrame = 0;
    /**
     * Number of automatic reconnections. It is compared with 2, so the value 99 set by deconnecter
     * blocks them.
     */
    private int reconnexions = 0;
    /**
     * Pending watchdog, if any. It is kept so that annulerGarde can remove it from the Handler
     * queue.
     */
    private Runnable garde;                      // un seul chien de garde à la fois
    private Thread filDemo;

    // ── assemblage des blocs ──
    private final Map<Integer, double[][]> blocsEnCours = new HashMap<>();
    /**
     * Number of roles received for each block sequence. It is kept in step with blocsEnCours:
     * entries are added and removed together.
     */
    private final Map<Integer, Integer> blocsRemplis = new HashMap<>();
    /**
     * One text accumulator per lead (12 in all), holding comma-separated values until 40 samples
     * are gathered.
     */
    private final StringBuilder[] colonnes = new StringBuilder[12];
    /**
     * Samples appended to colonnes since the last flush. It goes up in steps of 8 and is reset at
     * 40.
     */
    private int echantillonsCumules = 0;
    /**
     * Time of the last state push from the stream path, used to throttle it to one push every 2 s.
     */
    private long dernierEtat = 0;                // borne la fréquence des états poussés

    /**
     * These callbacks arrive on a Bluetooth binder thread. The ones that drive the connection
     * sequence repost their work to main, so they share one thread with the page calls and the
     * watchdogs.
     */
    private final BluetoothGattCallback rappelGatt = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(final BluetoothGatt g, final int statut,
                                                      final int nouvel) {
            main.post(new Runnable() { @Override public void run() {
                // Only a connection reported with GATT_SUCCESS moves on. It cancels the
                // D_CONNEXION watchdog set by tenterConnexion and asks for an MTU of 247.
                if (nouvel == BluetoothProfile.STATE_CONNECTED
                        && statut == BluetoothGatt.GATT_SUCCESS) {
                    annulerGarde();
                    phase("mtu", "liaison établie, négociation MTU 247");
                    boolean mtuDemandee = false;
                    // If requestMtu returns false or throws, the sequence goes straight to
                    // discovery. Otherwise discovery waits for onMtuChanged or for the D_MTU
                    // watchdog, and both call decouvrir.
                    try { mtuDemandee = g.requestMtu(247); } catch (Throwable ignore) {}
                    if (!mtuDemandee) { decouvrir(g); return; }
                    garde(D_MTU, new Runnable() { @Override public void run() {
                        journal("MTU : pas de réponse, on poursuit avec la MTU par défaut");
                        decouvrir(g);
                    } });
                } else if (nouvel == BluetoothProfile.STATE_DISCONNECTED) {
                    // connecte only becomes true once the unit is ready. A disconnect before that
                    // point is therefore handled as a failed attempt, through the retry path. A
                    // disconnect after it is a lost link.
                    boolean etaitConnecte = connecte;
                    connecte = false;
                    acquisition = false;
                    if (!etaitConnecte) {
                        echecConnexion("déconnexion pendant l'établissement (statut "
                            + statut + ")");
                        return;
                    }
                    annulerGarde();
                    fermerGatt();
                    phase("deconnecte", "lien perdu (statut " + statut + ")"
                        + (enExamen ? " pendant un examen" : ""));
                    pousserEtat();
                    // Hors examen, deux reconnexions automatiques au plus.
                    if (!enExamen && reconnexions < 2 && cible != null) {
                        reconnexions++;
                        // The reconnection starts its own cycle of three attempts, waiting 1 s
                        // after the loss.
                        tentative = 0;
                        journal("reconnexion automatique " + reconnexions + "/2");
                        main.postDelayed(new Runnable() { @Override public void run() {
                            tenterConnexion(); } }, 1000);
                    }
                }
            } });
        }

        // The status is not checked. Whatever MTU was agreed, the D_MTU watchdog is cancelled and
        // discovery follows.
        @Override public void onMtuChanged(final BluetoothGatt g, final int mtu, int statut) {
            main.post(new Runnable() { @Override public void run() {
                annulerGarde();
                journal("MTU négociée : " + mtu);
                decouvrir(g);
            } });
        }

        @Override public void onServicesDiscovered(final BluetoothGatt g, int statut) {
            main.post(new Runnable() { @Override public void run() {
                annulerGarde();
                // The stream and command characteristics are required. DEVICE_INFO and the status
                // characteristic are optional and only change which steps follow.
                BluetoothGattService service = g.getService(UUID_SERVICE);
                if (service == null) {
                    phase("erreur", "cet appareil n'expose pas le service SONA");
                    fermerGatt();
                    return;
                }
                carStream = service.getCharacteristic(UUID_STREAM);
                carCmd = service.getCharacteristic(UUID_CMD);
                carInfo = service.getCharacteristic(UUID_INFO);
                carAck = service.getCharacteristic(UUID_ACK);
                if (carStream == null || carCmd == null) {
                    phase("erreur", "service SONA incomplet (flux ou commandes absents)");
                    fermerGatt();
                    return;
                }
                // Without the info characteristic the sheet step is skipped, and nom, serie and
                // firmware keep their current values.
                if (carInfo == null) { abonner(g); return; }
                phase("fiche", "lecture de DEVICE_INFO");
                if (!g.readCharacteristic(carInfo)) {
                    journal("lecture de la fiche refusée, on s'abonne directement");
                    abonner(g);
                    return;
                }
                // Either onCharacteristicRead or this watchdog leads to abonner, so an unanswered
                // read only loses the sheet.
                garde(D_FICHE, new Runnable() { @Override public void run() {
                    journal("fiche : pas de réponse, on s'abonne sans elle");
                    abonner(g);
                } });
            } });
        }

        @Override public void onCharacteristicRead(final BluetoothGatt g,
                                                   BluetoothGattCharacteristic c, int statut) {
            // Reads of any other characteristic are ignored. The value is taken here on the
            // callback thread, and the text is parsed later on main.
            if (!UUID_INFO.equals(c.getUuid())) return;
            final byte[] v = c.getValue();
            main.post(new Runnable() { @Override public void run() {
                annulerGarde();
                // A malformed sheet is only logged: subscription still goes ahead with the values
                // parsed before the error.
                try { appliquerInfo(new String(v, StandardCharsets.UTF_8)); }
                catch (Throwable t) { journal("fiche illisible : " + t.getMessage()); }
                abonner(g);
            } });
        }

        // Handles two CCCD writes in sequence. The stream write comes first, and from here the
        // status write is issued. The second write therefore starts only after the first has been
        // answered.
        @Override public void onDescriptorWrite(final BluetoothGatt g,
                                                final BluetoothGattDescriptor d, final int statut) {
            main.post(new Runnable() { @Override public void run() {
                annulerGarde();
                if (d.getCharacteristic() != null
                        && UUID_STREAM.equals(d.getCharacteristic().getUuid())) {
                    // A refused stream subscription stops the sequence in an error phase. The link
                    // stays open and the unit never reaches ready.
                    if (statut != BluetoothGatt.GATT_SUCCESS) {
                        phase("erreur", "abonnement au flux refusé (" + statut + ")");
                        return;
                    }
                    journal("flux BEAN-8 : abonnement confirmé");
                    // Puis l'état du boîtier, s'il est exposé.
                    if (carAck != null) {
                        g.setCharacteristicNotification(carAck, true);
                        BluetoothGattDescriptor cccd = carAck.getDescriptor(UUID_CCCD);
                        if (cccd != null) {
                            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // If the status write is accepted, ready waits for its own
                            // onDescriptorWrite (the branch below) or for the D_ABONNEMENT
                            // watchdog. If there is no status characteristic, no CCCD, or a
                            // refused write, ready is declared at once.
                            if (g.writeDescriptor(cccd)) {
                                garde(D_ABONNEMENT, new Runnable() { @Override public void run() {
                                    journal("état : abonnement sans réponse, on continue");
                                    pret();
                                } });
                                return;
                            }
                        }
                    }
                    pret();
                    return;
                }
                // Any descriptor other than the stream's ends here. A refusal is only logged, and
                // the unit is still declared ready.
                journal("état du boîtier : abonnement "
                    + (statut == BluetoothGatt.GATT_SUCCESS
                        ? "confirmé" : "refusé (" + statut + ")"));
                pret();
            } });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g,
                                                    final BluetoothGattCharacteristic c,
                                                    final int statut) {
            main.post(new Runnable() { @Override public void run() {
                // Write acknowledgements are moved to main so that they are logged in order with
                // the command journal lines.
                ecritureConfirmee(c, statut);
            } });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g,
                                                      BluetoothGattCharacteristic c) {
            // Stream frames are decoded here on the callback thread, without posting. That is why
            // traiterNotification, emettreBloc and the buffer reset in demarrerMode share the
            // instance lock.
            if (UUID_STREAM.equals(c.getUuid())) {
                traiterNotification(c.getValue());
                return;
            }
            if (UUID_ACK.equals(c.getUuid())) {
                // The status JSON is decoded to text on this thread and applied on main.
                final String json = new String(c.getValue(), StandardCharsets.UTF_8);
                main.post(new Runnable() { @Override public void run() {
                    appliquerAck(json);
                } });
            }
        }
    };

    /**
     * Polls every 500 ms while acquiring and switches between the acquisition and flux_interrompu
     * phases. It stops rescheduling itself once acquisition is false. Example: a last frame 2300
     * ms ago gives an age over 2000, so flux_interrompu; the next frame brings the age back under
     * 2000, so acquisition again.
     */
    private final Runnable surveillanceFlux = new Runnable() {
        @Override public void run() {
            if (!acquisition) return;
            long age = System.currentTimeMillis() - derniereTrame;
            if (derniereTrame > 0 && age > D_FLUX
                    && !"flux_interrompu".equals(phase)) {
                phase("flux_interrompu", age + " ms sans trame");
            } else if ("flux_interrompu".equals(phase) && age <= D_FLUX) {
                phase("acquisition", "flux rétabli");
            }
            main.postDelayed(this, 500);
        }
    };

    /**
     * Draws 10 impedances in 8000..13999 and 10 battery levels in 45..84 from the seeded
     * generator. A missing Bluetooth service or any failure leaves adaptateur null, which preparer
     * reports as no BLE.
     */
    SonaBle(Activity activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
        instance = this;
        // Valeurs de démonstration, tirées une fois pour toutes.
        for (int i = 0; i < 10; i++) {
            impedances[i] = 8000 + alea.nextInt(6000);
            batteries[i] = 45 + alea.nextInt(40);
        }
        // Colonnes are created once and later reset with setLength(0), never replaced.
        for (int d = 0; d < 12; d++) colonnes[d] = new StringBuilder();
        try {
            BluetoothManager bm =
                (BluetoothManager) activite.getSystemService(Context.BLUETOOTH_SERVICE);
            adaptateur = bm == null ? null : bm.getAdapter();
        } catch (Throwable t) { adaptateur = null; }
    }

    // ───────────────────────────── vers la page ─────────────────────────────
    private void versPage(final String js) {
        // evaluateJavascript is a WebView call, so every message is routed through runOnUiThread,
        // whichever thread produced it. The result callback is null because nothing is read back.
        activite.runOnUiThread(new Runnable() {
            @Override public void run() { vue.evaluateJavascript(js, null); }
        });
    }

    private void journal(final String s) {
        Log.i(TAG, s);
        // JSONObject.quote turns the text into an escaped JavaScript string literal. The try block
        // and the existence test mean a page without SONABLEjournal does not break the script.
        versPage("try{ if(window.SONABLEjournal) SONABLEjournal("
            + JSONObject.quote(s) + "); }catch(e){}");
    }

    /**
     * Stores the phase, which etat(), surveillanceFlux and error messages read; logs it; then
     * sends a 'phase' event whose detail is empty when null.
     */
    private void phase(final String ph, final String detail) {
        phase = ph;
        journal("phase " + ph + (detail == null || detail.isEmpty()
            ? "" : " — " + detail));
        try {
            JSONObject o = new JSONObject();
            o.put("phase", ph);
            o.put("detail", detail == null ? "" : detail);
            versPage("SONABLEcb('phase'," + o.toString() + ")");
        } catch (Exception ignore) {}
    }

    /** Arme un chien de garde ; il remplace le précédent. */
    private void garde(long ms, final Runnable quoi) {
        // Single slot: arming a watchdog cancels the pending one, so only the latest step's
        // timeout can fire.
        annulerGarde();
        garde = quoi;
        main.postDelayed(quoi, ms);
    }

    private void annulerGarde() {
        if (garde != null) { main.removeCallbacks(garde); garde = null; }
    }

    // ──────────────────────────────── état ──────────────────────────────────
    private JSONObject etatJson() {
        // Any JSON failure yields an empty object rather than a partial one. The electrode index
        // is 1-based for the page, while the arrays are 0-based.
        try {
            JSONObject o = new JSONObject();
            o.put("connecte", connecte);
            o.put("acquisition", acquisition);
            o.put("source", source);
            o.put("phase", phase);
            o.put("nom", nom);
            o.put("serie", serie);
            o.put("firmware", firmware);
            o.put("batterie", batterie);
            o.put("fs", fsHz);
            JSONArray el = new JSONArray();
            for (int i = 0; i < 10; i++) {
                JSONObject e = new JSONObject();
                e.put("index", i + 1);
                e.put("role", Bean8.ROLES[i]);
                e.put("batterie", batteries[i]);
                // Sans liaison, aucune électrode n'est présentée comme connectée.
                e.put("connectee", connecte && connectees[i]);
                e.put("impedance", impedances[i]);
                e.put("qlvl", qlvl[i]);
                el.put(e);
            }
            o.put("electrodes", el);
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }

    private void pousserEtat() {
        // Pushes the same snapshot that etat() returns, as an 'etat' event.
        versPage("SONABLEcb('etat'," + etatJson().toString() + ")");
    }

    /** État courant en JSON, lu par la page. */
    @JavascriptInterface public String etat() { return etatJson().toString(); }

    // ───────────────────────────────── scan ──────────────────────────────────

    /** Lance la recherche après vérification des préalables. */
    @JavascriptInterface public void scan() { main.post(new Runnable() {
        // Work is posted to main because JavaScript interface calls arrive on another thread.
        @Override public void run() { preparer(); }
    }); }

    /**
     * Checks the prerequisites in order: adapter, Bluetooth enabled, permissions, then location on
     * Android 11 and below. Each failure ends in an error phase and an empty device list, or in a
     * request that later re-enters preparer.
     */
    private void preparer() {
        phase("preparation", "vérification des préalables");
        if (adaptateur == null) {
            phase("erreur", "ce téléphone n'a pas de Bluetooth Low Energy");
            versPage("SONABLEcb('appareils',[])"); return;
        }
        if (!adaptateur.isEnabled()) {
            phase("bluetooth_eteint", "activation demandée à l'utilisateur");
            try { activite.startActivity(
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); }
            catch (Throwable ignore) {}
            // On attend l'activation, ensuite on cherche tout seul.
            garde(6000, new Runnable() {
                @Override public void run() {
                    // The state is checked once after 6 s. If Bluetooth is enabled later than
                    // that, a new scan() call is needed.
                    if (adaptateur.isEnabled()) preparer();
                    else { phase("erreur", "Bluetooth toujours éteint");
                        versPage("SONABLEcb('appareils',[])"); }
                }
            });
            return;
        }
        // The permission request is made once. Further scan calls while an answer is pending just
        // return, and permissionsRepondues resumes the sequence.
        if (!MainActivity.permissionsBle(activite)) {
            if (!attentePermissions) {
                attentePermissions = true;
                phase("permissions", "demande à l'utilisateur — la recherche "
                    + "reprendra après sa réponse");
                MainActivity.demanderPermissionsBle(activite);
            }
            return;   // la suite vient de permissionsRepondues()
        }
        // Build.VERSION_CODES.R is Android 11, so the location check applies only up to that
        // version.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !localisationActive()) {
            phase("localisation_desactivee", "Android ≤ 11 exige la localisation pour la recherche BLE");
            versPage("SONABLEcb('appareils',[])"); return;
        }
        rechercher();
    }

    private boolean localisationActive() {
        try {
            LocationManager lm =
                (LocationManager) activite.getSystemService(Context.LOCATION_SERVICE);
            // Either the GPS provider or the network provider counts as active location.
            return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Throwable t) { return true; }   // dans le doute, on tente la recherche
    }

    /**
     * A grant reposts preparer on main, which runs all the checks again. A refusal sends an empty
     * device list so that the page stops waiting.
     */
    void permissionsRepondues(boolean accordees) {
        attentePermissions = false;
        if (accordees) {
            journal("permissions accordées");
            main.post(new Runnable() { @Override public void run() { preparer(); } });
            return;
        }
        phase("erreur", "permissions Bluetooth refusées — la recherche est impossible");
        versPage("SONABLEcb('appareils',[])");
    }

    private void rechercher() {
        scanner = adaptateur.getBluetoothLeScanner();
        if (scanner == null) {
            phase("erreur", "recherche BLE indisponible");
            versPage("SONABLEcb('appareils',[])"); return;
        }
        // Both trouves and vus are emptied for each search, so devices from an earlier search can
        // no longer be connected by id.
        trouves.clear();
        phase("recherche", "service SONA, 8 s au plus");
        List<ScanFilter> filtres = new ArrayList<>();
        filtres.add(new ScanFilter.Builder()
            .setServiceUuid(new ParcelUuid(UUID_SERVICE)).build());
        ScanSettings cfg = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // On recherche sans filtre : un appareil qui n'annonce pas le service
        // ne passerait pas le filtre matériel, et il faut pouvoir le voir.
        vus.clear();
        rappelScan = new ScanCallback() {
            // A device counts as SONA if it advertises UUID_SERVICE or if its advertised or cached
            // name contains SONA in any case. For example, "my sona ecg" uppercased to "MY SONA
            // ECG" matches.
            @Override public void onScanResult(int type, ScanResult r) {
                final BluetoothDevice d = r.getDevice();
                if (d == null) return;
                ScanRecord rec = r.getScanRecord();
                final List<ParcelUuid> svc = rec == null ? null : rec.getServiceUuids();
                // Le service annoncé ne suffit pas : un nom contenant « SONA »
                // marque aussi l'appareil.
                String nomPourSona = rec == null ? null : rec.getDeviceName();
                if (nomPourSona == null) {
                    // getName can throw SecurityException without the connect permission. The name
                    // then stays null, and only the advertised service can mark the device.
                    try { nomPourSona = d.getName(); } catch (SecurityException ignore) {}
                }
                boolean parService = false;
                if (svc != null) {
                    for (ParcelUuid u : svc) {
                        if (UUID_SERVICE.equals(u.getUuid())) { parService = true; break; }
                    }
                }
                boolean parNom = nomPourSona != null
                    && nomPourSona.toUpperCase(Locale.ROOT).contains("SONA");
                final boolean sona = parService || parNom;
                // vus.add returns true only for a new address. Addresses after the 25th are still
                // added to vus and counted in the final message, but they are neither logged nor
                // sent to the page.
                if (vus.add(d.getAddress()) && vus.size() <= 25) {
                    journal("vu : " + d.getAddress()
                        + " « " + (nomPourSona == null ? "?" : nomPourSona)
                        + " » rssi " + r.getRssi()
                        + (svc == null || svc.isEmpty()
                            ? "" : " services " + svc.toString())
                        + (sona ? "  ← SONA" : ""));
                    // La page reçoit chaque appareil vu, marqué SONA ou non.
                    try {
                        JSONObject o = new JSONObject();
                        o.put("id", d.getAddress());
                        o.put("nom", nomPourSona == null ? "?" : nomPourSona);
                        o.put("rssi", r.getRssi());
                        o.put("sona", sona);
                        versPage("SONABLEcb('vu'," + o.toString() + ")");
                    } catch (Exception ignore) {}
                }
                // Repeated results for an accepted address are dropped, so each device produces
                // one 'trouve' phase. Each new device resends the whole list.
                if (!sona) return;
                if (trouves.containsKey(d.getAddress())) return;
                trouves.put(d.getAddress(), d);
                phase("trouve", d.getAddress() + " « " + nomPourSona
                    + " » (rssi " + r.getRssi() + " dBm)");
                pousserAppareils();
            }
            @Override public void onScanFailed(int code) {
                phase("erreur", "recherche en échec, code " + code);
                arreterRecherche();
                versPage("SONABLEcb('appareils',[])");
            }
        };
        // startScan gets no filter list, so every advertiser reaches onScanResult, which does the
        // SONA test itself. cfg asks for low-latency scanning.
        try { scanner.startScan(null, cfg, rappelScan); }
        catch (Throwable t) {
            phase("erreur", "recherche refusée : " + t.getMessage());
            versPage("SONABLEcb('appareils',[])"); return;
        }
        // Stops the scan after 8 s. When SONA devices were found, pousserAppareils has already
        // sent them, so only a log line is added. connecter cancels this watchdog and stops the
        // scan earlier.
        garde(D_RECHERCHE, new Runnable() { @Override public void run() {
            arreterRecherche();
            if (trouves.isEmpty()) {
                phase("aucun_appareil", vus.size() + " appareil(s) Bluetooth vu(s), "
                    + "aucun SONA en 8 s");
                versPage("SONABLEcb('appareils',[])");
            } else {
                journal("recherche terminée : " + trouves.size() + " appareil(s)");
            }
        } });
    }

    private void arreterRecherche() {
        try {
            // Stopping is guarded because the scanner may refuse once the adapter changes state.
            // rappelScan is then cleared, so a second stop does nothing.
            if (scanner != null && rappelScan != null) scanner.stopScan(rappelScan);
        } catch (Throwable ignore) {}
        rappelScan = null;
    }

    /**
     * Every entry carries the address as both id and serie, along with the single current box
     * battery value. A null or empty name falls back to the default model name.
     */
    private void pousserAppareils() {
        JSONArray a = new JSONArray();
        for (BluetoothDevice d : trouves.values()) {
            try {
                JSONObject o = new JSONObject();
                String n = null;
                try { n = d.getName(); } catch (SecurityException ignore) {}
                o.put("id", d.getAddress());
                o.put("nom", n == null || n.length() == 0 ? "MY SONA ECG 700" : n);
                o.put("serie", d.getAddress());
                o.put("batterie", batterie);
                o.put("source", "ble");
                a.put(o);
            } catch (Exception ignore) {}
        }
        versPage("SONABLEcb('appareils'," + a.toString() + ")");
    }

    // ──────────────────────────────── démo ──────────────────────────────────
    @JavascriptInterface public void demo() { main.post(new Runnable() {
        // Tears down any search, watchdog and GATT link before switching to the internal demo
        // unit. All ten electrodes are marked connected, so etatJson reports them.
        @Override public void run() {
            annulerGarde();
            arreterRecherche();
            fermerGatt();
            source = "demo";
            connecte = true;
            reconnexions = 0;
            for (int i = 0; i < 10; i++) connectees[i] = true;
            phase("pret", "boîtier de démonstration interne");
            versPage("SONABLEcb('appareils',[{\"id\":\"DEMO\","
                + "\"nom\":\"MY SONA ECG 700 (démonstration)\","
                + "\"serie\":\"SONA202546Y\",\"batterie\":" + batterie
                + ",\"source\":\"demo\"}])");
            pousserEtat();
        }
    }); }

    // ──────────────────────────── connexion BLE ─────────────────────────────
    @JavascriptInterface public void connecter(final String id) {
        // Because && binds tighter than ||, the demo branch is taken for the id DEMO, or when demo
        // is the current source and no BLE target has been chosen.
        main.post(new Runnable() { @Override public void run() {
            if ("DEMO".equals(id) || "demo".equals(source) && cible == null) {
                demo(); return;
            }
            BluetoothDevice d = trouves.get(id);
            // getRemoteDevice is tried only for addresses seen in this search. An address never
            // seen ends in the unknown-device error.
            if (d == null && adaptateur != null && vus.contains(id)) {
                // Compromis : l'adresse a été vue par le scan mais ne se
                // signalait pas comme SONA. On laisse le boîtier décider.
                try { d = adaptateur.getRemoteDevice(id);
                    journal("connexion demandée à un appareil vu sans marque SONA : " + id); }
                catch (Throwable ignore) {}
            }
            if (d == null) { phase("erreur", "appareil " + id + " inconnu de la recherche");
                return; }
            arreterRecherche();
            annulerGarde();
            // Choosing a target resets both counters, so a manual connection gets full retries and
            // full automatic reconnections.
            cible = d;
            source = "ble";
            tentative = 0;
            reconnexions = 0;
            tenterConnexion();
        } });
    }

    private void tenterConnexion() {
        // tentative is incremented before the phase line, so the first attempt shows 1/3.
        if (cible == null) return;   // déconnexion demandée entre-temps
        tentative++;
        phase("connexion", cible.getAddress() + ", tentative " + tentative + "/"
            + TENTATIVES_CONNEXION);
        // The previous GATT client is closed before connectGatt, so at most one is open at a time.
        // autoConnect false asks for a direct connection, bounded here by the 10 s watchdog.
        fermerGatt();
        try {
            // Transport LE forcé, pour un appareil bimode.
            gatt = cible.connectGatt(activite, false, rappelGatt,
                BluetoothDevice.TRANSPORT_LE);
        } catch (Throwable t) {
            echecConnexion("connectGatt : " + t.getMessage());
            return;
        }
        garde(D_CONNEXION, new Runnable() { @Override public void run() {
            echecConnexion("pas de réponse en " + (D_CONNEXION / 1000) + " s");
        } });
    }

    /** Échec d'une tentative : on réessaie, puis on abandonne après la dernière. */
    private void echecConnexion(String motif) {
        // tenterConnexion has already incremented tentative, so a retry is scheduled after
        // attempts 1 and 2. After attempt 3 the connection is declared impossible and the state is
        // pushed to the page.
        journal("connexion : " + motif);
        // The watchdog of the failed step goes too, so no step runs on the closed link.
        annulerGarde();
        fermerGatt();
        if (tentative < TENTATIVES_CONNEXION) {
            final long apres = 800L * tentative;    // 0,8 s puis 1,6 s
            journal("nouvelle tentative dans " + apres + " ms");
            main.postDelayed(new Runnable() { @Override public void run() {
                tenterConnexion(); } }, apres);
            return;
        }
        connecte = false;
        phase("erreur", "connexion impossible après " + TENTATIVES_CONNEXION
            + " tentatives — " + motif);
        pousserEtat();
    }

    /**
     * The client is disconnected, then closed, and each call is guarded so that a failing handle
     * cannot stop the teardown. Clearing the characteristics ties their validity to this link.
     */
    private void fermerGatt() {
        if (gatt != null) {
            try { gatt.disconnect(); } catch (Throwable ignore) {}
            try { gatt.close(); } catch (Throwable ignore) {}
            gatt = null;
        }
        carStream = carCmd = carInfo = carAck = null;
    }

    /** Les abonnements sont faits : le boîtier accepte un démarrage d'examen.
     *  On ne démarre RIEN, on le signale à la page. */
	private void pret() {
		// Cancels any pending status-subscription watchdog, since both the descriptor answer and
		// that watchdog lead here.
		annulerGarde();
		connecte = true;
		reconnexions = 0;
		phase("pret", nom + " · " + serie + " · batterie " + batterie + " %");
		pousserEtat();
	}

	/** État du boîtier : sa batterie, l'état de chaque électrode
     *  (« connectée:Z:qlvl[:batterie] », séparés par des virgules) et l'examen
     *  en cours. */
    private void appliquerAck(String json) {
        // Example electrode string: "1:9500:2:70,0:0:0" sets role 0 to connected, impedance 9500,
        // qlvl 2, battery 70, and role 1 to disconnected with zeros, leaving its battery
        // unchanged. Entries past the tenth are ignored. A non-numeric field throws, which stops
        // the update at that point and logs the whole message as unreadable.
        try {
            JSONObject o = new JSONObject(json);
		// "b"=batterie boîtier, "acq"=acquisition, "m"=examen.
            if (o.has("b")) batterie = o.optInt("b", batterie);
            Object eo = o.opt("e");
            if (eo instanceof String) {
                String[] elecs = ((String) eo).split(",");
                for (int i = 0; i < elecs.length && i < 10; i++) {
                    String[] c = elecs[i].split(":");
                    if (c.length >= 3) {
                        connectees[i] = "1".equals(c[0]);
                        impedances[i] = Integer.parseInt(c[1]);
                        qlvl[i] = Integer.parseInt(c[2]);
                    }
                    if (c.length >= 4) batteries[i] = Integer.parseInt(c[3]);
                }
            }
            // The acq and m fields are only logged; they do not change acquisition or enExamen.
            final String m = o.optString("m", "");
            journal("boîtier : batterie " + batterie + " %, acquisition "
                + (o.optInt("acq", 0) == 1 ? "en cours" : "arrêtée")
                + (m.isEmpty() ? "" : ", examen " + m));
            pousserEtat();
        } catch (Exception e) { journal("état illisible : " + json); }
    }

    /** Découverte des services. */
    private void decouvrir(final BluetoothGatt g) {
        // A refused request counts as a failed connection attempt, and so does the 5 s timeout.
        // Both re-enter the retry cycle with a fresh connectGatt.
        phase("services", "découverte des services GATT");
        if (!g.discoverServices()) {
            echecConnexion("discoverServices refusé"); return;
        }
        garde(D_SERVICES, new Runnable() { @Override public void run() {
            echecConnexion("services non découverts en 5 s");
        } });
    }

    /** Abonnement au flux. Sans CCCD, les notifications sont supposées actives. */
    private void abonner(BluetoothGatt g) {
        phase("abonnement", "activation des notifications BEAN_STREAM");
        // The local enable only lets Android deliver notifications. The CCCD write below asks the
        // unit to send them, and its answer arrives in onDescriptorWrite.
        g.setCharacteristicNotification(carStream, true);
        BluetoothGattDescriptor cccd = carStream.getDescriptor(UUID_CCCD);
        // Ready is declared here directly, without a descriptor write or its callback.
        if (cccd == null) {
            connecte = true;
            phase("pret", "sans descripteur CCCD (notifications supposées actives)");
            pousserEtat();
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(cccd)) {
            phase("erreur", "écriture du descripteur refusée");
            return;
        }
        // The status subscription continues after a timeout, but a silent stream subscription ends
        // in an error phase and never reaches ready.
        garde(D_ABONNEMENT, new Runnable() { @Override public void run() {
            phase("erreur", "abonnement sans réponse en 3 s");
        } });
    }

    /**
     * Keys n, s, f and b are optional and keep the current values when absent. The electrode field
     * e can be the same colon string as the status message, or an array of arrays in which indices
     * 0 and 1 are not read. Parsing errors propagate to onCharacteristicRead, which logs them and
     * still subscribes.
     */
    private void appliquerInfo(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        nom = o.optString("n", nom);
        serie = o.optString("s", serie);
        firmware = o.optString("f", firmware);
        batterie = o.optInt("b", batterie);
        Object eo = o.opt("e");
        if (eo instanceof String) {
            String[] elecs = ((String) eo).split(",");
            for (int i = 0; i < elecs.length && i < 10; i++) {
                String[] c = elecs[i].split(":");
                if (c.length >= 3) {
                    connectees[i] = "1".equals(c[0]);
                    impedances[i] = Integer.parseInt(c[1]);
                    qlvl[i] = Integer.parseInt(c[2]);
                }
                if (c.length >= 4) batteries[i] = Integer.parseInt(c[3]);
            }
        } else if (eo instanceof JSONArray) {
            // Forme tableau : une entrée par électrode, avec batterie,
            // connexion, impédance et qlvl aux indices 2 à 5.
            JSONArray el = (JSONArray) eo;
            for (int i = 0; i < el.length() && i < 10; i++) {
                JSONArray c = el.getJSONArray(i);
                batteries[i] = c.getInt(2);
                connectees[i] = c.getInt(3) == 1;
                impedances[i] = c.getInt(4);
                qlvl[i] = c.getInt(5);
            }
        }
        journal("fiche : " + nom + " · " + serie + " · " + firmware
            + " · batterie " + batterie + " %");
    }

    @JavascriptInterface public void deconnecter() { main.post(new Runnable() {
        @Override public void run() {
            // Cancels every pending activity before closing the link, so that no watchdog or retry
            // runs against the closed link.
            annulerGarde();
            arreterRecherche();
            if (acquisition) arreterInterne();
            cible = null;
            reconnexions = 99;     // pas de reconnexion après un geste volontaire
            fermerGatt();
            connecte = false;
            source = "aucune";
            phase("repos", "déconnecté à la demande");
            pousserEtat();
        }
    }); }

    // ───────────────────── acquisition : écrire et démarrer ──────────────────

    @JavascriptInterface public void demarrer(int fs) {
        // A plain start uses the REPOS mode.
        demarrerMode(fs, "REPOS");
    }

    @JavascriptInterface public void demarrerMode(final int fs, final String mode) {
        // This journal line runs on the calling thread and records the flags as they were at
        // request time. Everything after it runs on main.
        journal("demande de la page : démarrer " + mode + " à " + fs
            + " Hz (source " + source + ", connecté " + connecte
            + ", acquisition " + acquisition + ")");
        main.post(new Runnable() { @Override public void run() {
            if (acquisition) { journal("démarrage ignoré : acquisition déjà en cours"); return; }
            if (!connecte) { phase("erreur", "démarrage demandé sans boîtier "
                + "prêt (phase " + phase + ")"); return; }
            // Any rate of 1000 or more becomes 1000, and anything else becomes 500: 750 gives 500,
            // and 2000 gives 1000.
            fsHz = fs >= 1000 ? 1000 : 500;
            // Mode normalisation: null or empty gives REPOS, and "repos long" gives REPOS_LONG, so
            // the command text never contains a space inside the mode.
            final String m = mode == null || mode.isEmpty() ? "REPOS"
                : mode.toUpperCase(Locale.ROOT).replace(' ', '_');
            acquisition = true;
            enExamen = true;
            // The lock is the one held by traiterNotification and emettreBloc, so the buffers are
            // not reset in the middle of a decode on the Bluetooth thread.
            synchronized (SonaBle.this) {
                echantillonsCumules = 0;
                derniereTrame = 0;
                blocsEnCours.clear();
                blocsRemplis.clear();
                for (int d = 0; d < 12; d++) colonnes[d].setLength(0);
            }
            if ("ble".equals(source)) {
                // "DEMARRER <mode> <freq>" — les premières trames confirment
                // le démarrage ; sans elles, la commande est renvoyée une fois.
                phase("acquisition", "commande DEMARRER " + m + " " + fsHz
                    + " Hz, première trame attendue sous 3 s");
                ecrireCommande("DEMARRER " + m + " " + fsHz);
                // Two-stage watchdog. After 3 s without a frame, the command is sent once more.
                // After another 3 s without one, the examination ends in an error. The first frame
                // cancels it through the post in traiterNotification.
                garde(D_PREMIERE_TRAME, new Runnable() { @Override public void run() {
                    if (derniereTrame == 0 && acquisition) {
                        journal("aucune trame : commande renvoyée une fois");
                        ecrireCommande("DEMARRER " + m + " " + fsHz);
                        garde(D_PREMIERE_TRAME, new Runnable() {
                            @Override public void run() {
                                if (derniereTrame == 0 && acquisition) {
                                    acquisition = false; enExamen = false;
                                    phase("erreur", "le boîtier n'envoie "
                                        + "aucune trame");
                                    pousserEtat();
                                }
                            } });
                    }
                } });
            } else {
                // Boîtier de démonstration : le signal vient d'un fil SonaDemo.
                phase("acquisition", "boîtier de démonstration, " + fsHz + " Hz");
                // The demo loop receives the current rate. arreterInterne interrupts this thread
                // and drops the reference.
                filDemo = new Thread(new Runnable() {
                    @Override public void run() { new SonaDemo(SonaBle.this).boucle(fsHz); }
                }, "sona-demo");
                filDemo.start();
            }
        } });
    }

    @JavascriptInterface public void arreter() {
        main.post(new Runnable() { @Override public void run() { arreterInterne(); } });
    }

    /**
     * enExamen is cleared even when nothing is running, so a later link loss can reconnect
     * automatically. ARRETER is sent only over a live BLE link. The phase returns to ready or idle
     * depending on connecte.
     */
    private void arreterInterne() {
        if (!acquisition) { enExamen = false; return; }
        acquisition = false;
        enExamen = false;
        annulerGarde();
        if ("ble".equals(source) && gatt != null && carCmd != null) {
            ecrireCommande("ARRETER");
        }
        if (filDemo != null) { filDemo.interrupt(); filDemo = null; }
        phase(connecte ? "pret" : "repos", "acquisition arrêtée");
    }

    private void ecrireCommande(String texte) {
        ecrireCommande(texte, 0);
    }

    /**
     * Write with response (WRITE_TYPE_DEFAULT), so onCharacteristicWrite reports the unit's
     * acknowledgement. When writeCharacteristic returns false, the write is retried 400 ms later
     * with essai 1 to 4, five writes in all.
     */
    private void ecrireCommande(final String t, final int essai) {
        try {
            if (gatt == null || carCmd == null) {
                journal("commande " + t + " : pas de liaison (gatt "
                    + (gatt != null) + ", cmd " + (carCmd != null) + ")");
                return;
            }
            carCmd.setValue(t.getBytes(StandardCharsets.UTF_8));
            carCmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (gatt.writeCharacteristic(carCmd)) {
                journal("commande transmise à la pile Bluetooth : " + t
                    + (essai > 0 ? " (essai " + (essai + 1) + ")" : ""));
            } else if (essai < 4) {
                // Pile occupée : on ne laisse pas la commande se perdre.
                journal("commande " + t + " : pile Bluetooth occupée, nouvel essai dans 400 ms");
                main.postDelayed(new Runnable() { @Override public void run() {
                    ecrireCommande(t, essai + 1);
                } }, 400);
            } else {
                journal("commande " + t + " : écriture refusée après 5 essais");
            }
        } catch (Throwable th) { journal("commande " + t + " : " + th.getMessage()); }
    }

    /** Le seul écho d'une commande : l'acquittement GATT de son écriture. */
    private void ecritureConfirmee(BluetoothGattCharacteristic c, int status) {
        // Acknowledgements for any characteristic other than the command are ignored.
        if (!UUID_CMD.equals(c.getUuid())) return;
        journal("commande " + (status == BluetoothGatt.GATT_SUCCESS
            ? "acquittée par le boîtier" : "rejetée par le boîtier (" + status + ")"));
    }

    // ─────────────────────── réception et décodage ───────────────────────────

    /* Les trames BEAN-8 sont regroupées par numéro de bloc ; un bloc est émis
     * dès qu'il est exploitable. */
    private synchronized void traiterNotification(byte[] v) {
        // Runs on the Bluetooth callback thread under the instance lock. Frames that arrive
        // outside an acquisition are discarded.
        if (v == null || !acquisition) return;
        // On the first frame after a start, with derniereTrame still 0, main cancels the start
        // watchdog, announces the stream and starts surveillanceFlux 500 ms later. derniereTrame
        // is set right after, so later frames do not post again.
        if (derniereTrame == 0) main.post(new Runnable() {
            @Override public void run() {
                annulerGarde();
                phase("acquisition", "flux BEAN-8 reçu");
                main.postDelayed(surveillanceFlux, 500); } });
        derniereTrame = System.currentTimeMillis();
        // Une notification porte une ou plusieurs trames de 40 octets.
        for (int o = 0; o + Bean8.LONGUEUR <= v.length; o += Bean8.LONGUEUR) {
            Bean8.Trame t = Bean8.decoder(v, o);
            // Frames that fail to decode, or that carry a role outside 0..9, are skipped, which
            // keeps the array indexing in range.
            if (t == null || t.role < 0 || t.role > 9) continue;
            connectees[t.role] = (t.qFlags & Bean8.Q_LEAD_OFF) == 0;   // absente = bit armé
            // Z_NON_MESUREE marks an unmeasured impedance, and the previous value is kept in that
            // case.
            if (t.zContact != Bean8.Z_NON_MESUREE) impedances[t.role] = t.zContact;
            qlvl[t.role] = t.qlvl();
            fsHz = t.fsHz;
            // Frames are grouped by blockSeq. Each role keeps its first frame for a block; later
            // frames for the same role are neither stored nor counted.
            double[][] bloc = blocsEnCours.get(t.blockSeq);
            if (bloc == null) {
                bloc = new double[10][];
                blocsEnCours.put(t.blockSeq, bloc);
                blocsRemplis.put(t.blockSeq, 0);
            }
            if (bloc[t.role] == null) {
                bloc[t.role] = t.millivolts();
                blocsRemplis.put(t.blockSeq, blocsRemplis.get(t.blockSeq) + 1);
            }
            // A block is emitted as soon as every role except 3 is present, and it is then
            // forgotten along with its count.
            if (blocExploitable(bloc)) {
                emettreBloc(t.blockSeq, bloc);
                blocsEnCours.remove(t.blockSeq);
                blocsRemplis.remove(t.blockSeq);
            }
        }
        // Un bloc troué qui ne se complétera jamais n'encombre pas la mémoire.
        if (blocsEnCours.size() > 40) { blocsEnCours.clear(); blocsRemplis.clear(); }
        // L'état (batterie, impédances) change lentement : toutes les 2 s au plus.
        long t = System.currentTimeMillis();
        // The state push is throttled to one every 2 s. The first frame of a session pushes at
        // once when dernierEtat is old.
        if (t - dernierEtat > 2000) { dernierEtat = t; pousserEtat(); }
    }

    /** Un bloc est exploitable quand toutes les électrodes, sauf celle
     *  d'indice 3, ont livré leurs échantillons. */
    private static boolean blocExploitable(double[][] bloc) {
        // Role 3 is the one electrode that is not required. emettreBloc reads only roles 0, 1, 2
        // and 4 to 9.
        for (int role = 0; role < 10; role++) {
            if (role != 3 && bloc[role] == null) return false;
        }
        return true;
    }

    /* 8 échantillons par bloc ; les 12 dérivations sont envoyées à la page
     * par groupes de 40 échantillons. */
    synchronized void emettreBloc(int seq, double[][] bloc) {
        // For each of the 8 sample positions n, roles 0, 1 and 2 are passed as separate values and
        // roles 4 to 9 as a six-value array. The first 12 results from Bean8.derivations are
        // appended with four decimals, using Locale.ROOT so that the decimal separator is a dot.
        for (int n = 0; n < 8; n++) {
            double[] entr = new double[6];
            for (int k = 0; k < 6; k++) entr[k] = bloc[4 + k][n];
            double[] ecg = Bean8.derivations(bloc[0][n], bloc[1][n], bloc[2][n], entr);
            for (int d = 0; d < 12; d++) {
                if (colonnes[d].length() > 0) colonnes[d].append(',');
                colonnes[d].append(String.format(Locale.ROOT, "%.4f", ecg[d]));
            }
        }
        // Five blocks of 8 samples make 40: after the fifth call the counter reaches 40 and the
        // columns are flushed as one 'bloc' event with 40 values per lead. The seq field is the
        // last block's number plus 8.
        echantillonsCumules += 8;
        if (echantillonsCumules < 40) return;
        StringBuilder js = new StringBuilder("SONABLEcb('bloc',{\"seq\":")
                .append(seq + 8).append(",\"fs\":").append(fsHz).append(",\"d\":{");
        for (int d = 0; d < 12; d++) {
            if (d > 0) js.append(',');
            // Lead names come from Bean8.DERIVATIONS, in the same order as the columns. Each
            // column's text is inserted as a JSON array and then emptied for the next group.
            js.append('"').append(Bean8.DERIVATIONS[d]).append("\":[")
                    .append(colonnes[d]).append(']');
            colonnes[d].setLength(0);
        }
        js.append("}})");
        echantillonsCumules = 0;
        versPage(js.toString());
    }
}
