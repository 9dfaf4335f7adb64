/*
 * Runs MainActivity under Robolectric and replays a call file line by line. lancer installs the
 * phone shadows before building the activity. jouer turns each line into a bridge call, a WebView
 * client callback or a phone event. After every line, reposer advances the main looper and prints
 * scripts, started intents, toasts and clipboard copies. Requests that wait for an answer
 * (permissions, activity results, the sign-in page) are captured by reposer and answered by later
 * lines.
 */
package com.ixmedor.sona.proto.stubs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixmedor.sona.proto.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Le lancement de SONA sous Robolectric (l'hôte ici) : il construit MainActivity et joue,
 * ligne à ligne, le fichier d'appels nommé par la propriété sona.appels — les appels que ferait
 * le JavaScript de la page et les événements du téléphone. Voir README.md.
 * ./lancer &lt;fichier&gt; le passe par Maven ; il ne fait pas partie des tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Lancement {

    private static final Pattern APPEL = Pattern.compile("^(\\w+)\\.(\\w+)\\((.*)\\)$");
    private static final long REPOS_MS = 100;

    private ActivityController<MainActivity> controleur;
    private MainActivity activite;
    /** Les appels du pont arrivent, comme sur le téléphone, sur un fil à part. */
    private final ExecutorService pont = Executors.newSingleThreadExecutor();
    private int toastsVus = 0;
    private final List<String> copies = new ArrayList<String>();
    /** Ce que le rappel du champ fichier de la page a reçu. */
    private final List<String> recus = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /** La dernière page de connexion Google ouverte dans le navigateur. */
    private Uri pageConnexion;
    /** La demande de permissions qui attend la réponse de l'utilisateur. */
    private Intent demandePermissions;
    /** La dernière activité lancée pour un résultat, qui attend sa réponse. */
    private Intent demande;

    @Test
    public void lancer() throws Exception {
        String chemin = System.getProperty("sona.appels");
        if (chemin == null) throw new IllegalArgumentException("-Dsona.appels=<fichier> manquant");
        List<String> lignes = Files.readAllLines(Paths.get(chemin), StandardCharsets.UTF_8);
        // Un téléphone a son trousseau ; « sans trousseau » en première ligne l'enlève.
        boolean trousseau = lignes.isEmpty() || !lignes.get(0).trim().equals("sans trousseau");
        if (trousseau) TrousseauAndroid.installer(); else TrousseauAndroid.retirer();
        ApplicationsDuTelephone.installer(RuntimeEnvironment.getApplication());
        // Le Bluetooth du téléphone est allumé, le boîtier SONA est à portée.
        BluetoothAdapter adaptateur = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adaptateur).setState(BluetoothAdapter.STATE_ON);
        BoitierSona.installer(adaptateur);
        ServicesGoogle.installer(RuntimeEnvironment.getApplication());
        CamerasDuTelephone.installer(RuntimeEnvironment.getApplication());
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        ClipboardManager presse = (ClipboardManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        presse.addPrimaryClipChangedListener(() -> {
            ClipData.Item e = presse.getPrimaryClip().getItemAt(0);
            synchronized (copies) { copies.add(e.getUri() != null ? e.getUri().toString() : String.valueOf(e.getText())); }
        });
        System.out.println("== SONA lancée : " + Shadows.shadowOf(vue()).getLastLoadedUrl()
            + (trousseau ? "" : " (sans trousseau)"));
        reposer();
        for (String brute : lignes) {
            String ligne = brute.trim();
            if (ligne.isEmpty() || ligne.startsWith("#") || ligne.equals("sans trousseau")) continue;
            try { jouer(ligne); }
            catch (Throwable t) { System.out.println(ligne + "  ✗ " + t); }
            try { reposer(); }
            catch (Throwable t) { System.out.println("   ✗ " + t); }
        }
        pont.shutdownNow();
    }

    private void jouer(String ligne) throws Exception {
        Matcher m = APPEL.matcher(ligne);
        if (m.matches()) { appeler(ligne, m.group(1), m.group(2), m.group(3)); return; }
        String[] mots = ligne.split("\\s+", 2);
        String reste = mots.length > 1 ? mots[1] : "";
        switch (mots[0]) {
            case "attendre":
                System.out.println(ligne);
                attendre(Long.parseLong(reste.trim()));
                break;
            case "page": page(reste); break;
            case "retour": retour(reste.trim()); break;
            case "pause":
                System.out.println(ligne);
                controleur.pause();
                break;
            case "reprise":
                System.out.println(ligne);
                controleur.resume();
                break;
            case "doigt": doigt(reste.trim()); break;
            case "naviguer": naviguer(reste.trim()); break;
            case "choisir": choisir(reste.trim()); break;
            case "permissions": permissions(reste.trim()); break;
            case "navigateur": navigateur(reste.trim()); break;
            case "media": media(reste.trim()); break;
            case "bluetooth":
                System.out.println(ligne);
                Shadows.shadowOf(((BluetoothManager) activite.getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter()).setState(reste.trim().equals("eteint")
                        ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON);
                break;
            case "boitier":
                System.out.println(ligne);
                if (reste.trim().equals("coupe")) BoitierSona.actuel().couper();
                else BoitierSona.actuel().presence(!reste.trim().equals("absent"));
                break;
            case "resultat": resultat(reste.trim()); break;
            case "moteur":
                System.out.println(ligne);
                moteurPerdu();
                break;
            case "google":
                System.out.println(ligne);
                if (reste.trim().equals("consentement")) ServicesGoogle.exigerConsentement(true);
                else System.out.println("   ✗ ligne inconnue");
                break;
            case "fin":
                System.out.println(ligne);
                controleur.pause().stop().destroy();
                System.out.println("   activité détruite");
                break;
            default:
                System.out.println(ligne + "  ✗ ligne inconnue");
        }
    }

    // ── NOM.methode(args) : l'appel du JavaScript de la page ──
    private void appeler(String ligne, String nom, String methode, String args) throws Exception {
        final Object pontJs = Shadows.shadowOf(vue()).getJavascriptInterface(nom);
        if (pontJs == null) { System.out.println(ligne + "  ✗ pont " + nom + " absent"); return; }
        final JSONArray valeurs = new JSONArray("[" + args + "]");
        Method choisie = null;
        for (Method x : pontJs.getClass().getMethods()) {
            if (x.getName().equals(methode) && x.getParameterCount() == valeurs.length()
                    && x.isAnnotationPresent(JavascriptInterface.class)) choisie = x;
        }
        if (choisie == null) {
            System.out.println(ligne + "  ✗ " + nom + " n'expose pas " + methode + " à "
                + valeurs.length() + " argument(s)");
            return;
        }
        final Method cible = choisie;
        cible.setAccessible(true);   // comme le pont de la WebView, même sur une classe du paquet
        final Object[] params = new Object[valeurs.length()];
        Class<?>[] types = cible.getParameterTypes();
        // Arguments are converted here by convertir, not by the WebView: a null gives null, false
        // or 0, and a number is truncated for int and long, so 2.9 becomes 2.
        for (int i = 0; i < params.length; i++) params[i] = convertir(valeurs.opt(i), types[i]);
        // Bridge methods run one at a time on a single executor thread, and the caller waits at
        // most 60 seconds for each.
        Object r = pont.submit(() -> cible.invoke(pontJs, params)).get(60, TimeUnit.SECONDS);
        System.out.println(ligne + " → " + (cible.getReturnType() == void.class ? "undefined" : r));
    }

    private static Object convertir(Object v, Class<?> t) {
        boolean nul = v == null || v == JSONObject.NULL;
        if (t == String.class) return nul ? null : String.valueOf(v);
        if (t == boolean.class) return !nul && (v instanceof Boolean ? (Boolean) v
            : Boolean.parseBoolean(String.valueOf(v)));
        double d = nul ? 0 : (v instanceof Number ? ((Number) v).doubleValue()
            : Double.parseDouble(String.valueOf(v)));
        if (t == int.class) return (int) d;
        if (t == long.class) return (long) d;
        if (t == float.class) return (float) d;
        if (t == double.class) return d;
        throw new IllegalArgumentException("type " + t + " non pris en charge");
    }

    // ── page URL [Range: bytes=…] : une requête de la page ──
    private void page(String reste) throws Exception {
        String[] morceaux = reste.trim().split("\\s+", 2);
        final Uri url = Uri.parse(morceaux[0]);
        final Map<String, String> entetes = new HashMap<String, String>();
        if (morceaux.length > 1 && morceaux[1].contains(":")) {
            String[] e = morceaux[1].split(":", 2);
            entetes.put(e[0].trim(), e[1].trim());
        }
        System.out.println("page " + reste.trim());
        final WebResourceRequest requete = requete(url, entetes);
        final WebView v = vue();
        WebResourceResponse r = pont.submit(() ->
            Shadows.shadowOf(v).getWebViewClient().shouldInterceptRequest(v, requete))
            .get(60, TimeUnit.SECONDS);
        if (r == null) { System.out.println("   ← non interceptée (la WebView la charge)"); return; }
        byte[] corps = lireTout(r.getData());
        Map<String, String> h = r.getResponseHeaders() == null
            ? new HashMap<String, String>() : r.getResponseHeaders();
        System.out.println("   ← " + r.getStatusCode() + " " + r.getReasonPhrase()
            + ", Content-Type " + r.getMimeType()
            + (h.containsKey("Content-Length") ? ", Content-Length " + h.get("Content-Length") : "")
            + (h.containsKey("Content-Range") ? ", Content-Range " + h.get("Content-Range") : "")
            + ", corps " + corps.length + " octets");
        String type = r.getMimeType() == null ? "" : r.getMimeType();
        if (corps.length > 0 && (type.startsWith("text/") || type.contains("json")))
            System.out.println("   " + new String(corps, StandardCharsets.UTF_8));
    }

    private static WebResourceRequest requete(final Uri url, final Map<String, String> entetes) {
        // Unlike a WebView request, this one is always GET, never for the main frame, never a
        // redirect and never from a gesture, whatever the URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return entetes; }
        };
    }

    // ── retour ANSWER : la touche retour, la page répond ANSWER ──
    private void retour(String reponse) {
        System.out.println("retour " + reponse);
        OmbreWebView.repondre(JSONObject.quote(reponse));
        try {
            activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } finally { OmbreWebView.repondre(null); }
        System.out.println("   activité " + (activite.isFinishing() ? "en fermeture" : "ouverte"));
    }

    // ── permissions oui|non : l'utilisateur répond à la dernière demande de permissions ──
    private void permissions(String reponse) {
        System.out.println("permissions " + reponse);
        if (demandePermissions == null) { System.out.println("   aucune demande en attente"); return; }
        String[] noms = demandePermissions.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        boolean oui = reponse.equals("oui");
        int[] resultats = new int[noms.length];
        // Every requested permission gets the same answer, whereas the phone's dialog lets each
        // one be answered separately.
        Arrays.fill(resultats, oui ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (oui) Shadows.shadowOf(activite.getApplication()).grantPermissions(noms);
        System.out.println("   " + Arrays.toString(noms) + (oui ? " accordées" : " refusées"));
        Intent requete = demandePermissions;
        demandePermissions = null;
        Shadows.shadowOf(activite).receiveResult(requete, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultats));
    }

    // ── media video|audio|video audio [ORIGINE] : la page demande caméra et/ou micro ──
    private void media(String reste) {
        System.out.println("media " + reste);
        String origine = "https://sona.local/";
        final List<String> ressources = new ArrayList<String>();
        for (String mot : reste.split("\\s+")) {
            if (mot.equals("video")) ressources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            else if (mot.equals("audio")) ressources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            else origine = mot;
        }
        final Uri o = Uri.parse(origine);
        PermissionRequest demande = new PermissionRequest() {
            @Override public Uri getOrigin() { return o; }
            @Override public String[] getResources() { return ressources.toArray(new String[0]); }
            // grant and deny only record a line for reposer to print; unlike Android's request,
            // nothing is actually granted to the page.
            @Override public void grant(String[] r) { recus.add("media ← accordé " + Arrays.toString(r)); }
            @Override public void deny() { recus.add("media ← refusé"); }
        };
        Shadows.shadowOf(vue()).getWebChromeClient().onPermissionRequest(demande);
    }

    // ── navigateur ok|refus [ETAT] : l'utilisateur sur la dernière page de connexion ouverte ──
    private void navigateur(String reste) {
        System.out.println("navigateur " + reste);
        if (pageConnexion == null) { System.out.println("   aucune page de connexion ouverte"); return; }
        String[] mots = reste.split("\\s+");
        Uri retour = ServicesGoogle.repondrePage(pageConnexion, mots[0].equals("ok"),
            mots.length > 1 ? mots[1] : null);
        System.out.println("   le navigateur ouvre " + retour);
        Intent i = new Intent(Intent.ACTION_VIEW, retour).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo cible = activite.getPackageManager().resolveActivity(i, 0);
        if (cible == null || !cible.activityInfo.name.equals(MainActivity.class.getName())) {
            System.out.println("   aucune activité de l'application ne reçoit cette adresse");
            return;
        }
        controleur.newIntent(i);
    }

    // ── choisir TYPES [plusieurs] : le champ fichier de la page est touché ──
    private void choisir(String reste) {
        System.out.println("choisir " + reste);
        String[] mots = reste.split("\\s+");
        final String[] types = mots[0].split(",");
        final int mode = mots.length > 1 && mots[1].equals("plusieurs")
            ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            : WebChromeClient.FileChooserParams.MODE_OPEN;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // createIntent returns null here, unlike Android, which builds a content-picking
            // intent from the accept types.
            @Override public Intent createIntent() { return null; }
        };
        WebView v = vue();
        boolean pris = Shadows.shadowOf(v).getWebChromeClient().onShowFileChooser(v,
            uris -> recus.add("fichiers ← " + (uris == null ? "null" : Arrays.toString(uris))), params);
        if (!pris) System.out.println("   le sélecteur n'est pas pris en charge");
    }

    // ── resultat ok|annule [URI…] | resultat capture FICHIER : l'activité lancée répond ──
    private void resultat(String reste) throws Exception {
        System.out.println("resultat " + reste);
        if (demande == null) { System.out.println("   aucune activité n'attend de réponse"); return; }
        String[] mots = reste.split("\\s+");
        Intent donnees = null;
        int code = Activity.RESULT_OK;
        if (mots[0].equals("capture")) {
            // L'appareil photo écrit le fichier dans la destination donnée, sans rien rendre.
            Intent camera = demande;
            Parcelable[] initiales = demande.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            if (initiales != null && initiales.length > 0) camera = (Intent) initiales[0];
            Uri sortie = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream o = activite.getContentResolver().openOutputStream(sortie)) {
                o.write(Files.readAllBytes(Paths.get(mots[1])));
            }
        } else if (mots[0].equals("ok")) {
            donnees = new Intent();
            for (int i = 1; i < mots.length; i++) {
                String champ = mots[i];
                if (champ.contains("=") && !champ.contains(":")) {
                    String[] kv = champ.split("=", 2);
                    donnees.putExtra(kv[0], kv[1]);
                } else if (donnees.getData() == null && mots.length == 2) {
                    donnees.setData(Uri.parse(champ));
                } else {
                    ClipData.Item item = new ClipData.Item(Uri.parse(champ));
                    if (donnees.getClipData() == null) donnees.setClipData(new ClipData("", new String[0], item));
                    else donnees.getClipData().addItem(item);
                }
            }
        } else code = Activity.RESULT_CANCELED;
        Intent requete = demande;
        demande = null;
        Shadows.shadowOf(activite).receiveResult(requete, code, donnees);
    }

    // ── naviguer URL : la page navigue ; l'application décide (shouldOverrideUrlLoading) ──
    private void naviguer(String adresse) {
        System.out.println("naviguer " + adresse);
        final Uri u = Uri.parse(adresse);
        WebResourceRequest r = requete(u, new HashMap<String, String>());
        WebView v = vue();
        boolean retenue = Shadows.shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, r);
        System.out.println(retenue ? "   la WebView reste sur sa page"
            : "   la WebView charge " + adresse);
    }

    // ── moteur perdu : le processus de rendu meurt (onRenderProcessGone) ──
    private void moteurPerdu() {
        WebView v = vue();
        boolean gere = Shadows.shadowOf(v).getWebViewClient().onRenderProcessGone(v,
            new android.webkit.RenderProcessGoneDetail() {
                // The renderer is always reported as crashed with priority 0, so the client never
                // sees the case where the system killed it.
                @Override public boolean didCrash() { return true; }
                @Override public int rendererPriorityAtExit() { return 0; }
            });
        MainActivity avant = activite;
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        activite = controleur.get();
        String chargee = Shadows.shadowOf(vue()).getLastLoadedUrl();
        System.out.println("   perte " + (gere ? "gérée" : "non gérée") + ", activité "
            + (activite != avant ? "recréée" : "inchangée") + ", page " + (chargee == null ? "aucune" : chargee));
    }

    // ── doigt ok|annule|erreur : le doigt sur l'invite biométrique ouverte ──
    private static void doigt(String quoi) {
        System.out.println("doigt " + quoi);
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            System.out.println("   aucune invite ouverte");
            return;
        }
        if ("ok".equals(quoi)) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else if ("annule".equals(quoi)) ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "annulé par l'utilisateur");
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "capteur en erreur");
    }

    // ── le temps : réel et horloge du fil principal ensemble ──
    private static void attendre(long ms) throws InterruptedException {
        ShadowLooper principal = Shadows.shadowOf(Looper.getMainLooper());
        // Real time and the main looper's clock move together in 10 ms steps, so a wait rounds up
        // to a multiple of 10: 25 ms sleeps and advances 30 ms.
        for (long passe = 0; passe < ms; passe += 10) {
            Thread.sleep(10);
            principal.idleFor(10, TimeUnit.MILLISECONDS);
        }
        principal.idle();
    }

    /** Laisse le temps se poser, puis montre ce que l'application a produit. */
    private void reposer() throws InterruptedException {
        attendre(REPOS_MS);
        for (String js : OmbreWebView.prendreScripts()) System.out.println("   page ← " + js);
        Intent i;
        while ((i = Shadows.shadowOf(activite).getNextStartedActivity()) != null) {
            System.out.println("   systeme ← " + decrire(i));
            if (i.getData() != null && "accounts.google.com".equals(i.getData().getHost()))
                pageConnexion = i.getData();
        }
        ShadowActivity.IntentForResult r;
        while ((r = Shadows.shadowOf(activite).getNextStartedActivityForResult()) != null)
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()))
                demandePermissions = r.intent;
            else demande = r.intent;
        for (String x : recus) System.out.println("   " + x);
        recus.clear();
        List<Toast> toasts = Shadows.shadowOf(activite.getApplication()).getShownToasts();
        for (; toastsVus < toasts.size(); toastsVus++) {
            Object texte = ReflectionHelpers.getField(Shadows.shadowOf(toasts.get(toastsVus)), "text");
            System.out.println("   toast ← " + texte);
        }
        synchronized (copies) {
            for (String c : copies) System.out.println("   presse-papiers ← " + c);
            copies.clear();
        }
    }

    static String decrire(Intent i) {
        StringBuilder s = new StringBuilder(i.getAction() != null ? i.getAction()
            : String.valueOf(i.getComponent() == null ? null : i.getComponent().flattenToShortString()));
        if (i.getData() != null) s.append(' ').append(i.getData());
        if (i.getType() != null) s.append(' ').append(i.getType());
        if (i.getPackage() != null) s.append(" paquet=").append(i.getPackage());
        Bundle b = i.getExtras();
        if (b != null && !b.isEmpty()) {
            s.append(" {");
            String sep = "";
            for (String k : b.keySet()) {
                s.append(sep).append(k).append('=').append(valeur(b.get(k)));
                sep = ", ";
            }
            s.append('}');
        }
        return s.toString();
    }

    private static String valeur(Object o) {
        if (o instanceof Intent) return "[" + decrire((Intent) o) + "]";
        if (o instanceof Object[]) {
            StringBuilder s = new StringBuilder("[");
            for (Object x : (Object[]) o) s.append(s.length() > 1 ? ", " : "").append(valeur(x));
            return s.append(']').toString();
        }
        return String.valueOf(o);
    }

    /** La WebView de l'activité, trouvée dans sa vue (après une recréation aussi). */
    WebView vue() {
        WebView w = chercher(activite.getWindow().getDecorView());
        if (w == null) throw new IllegalStateException("aucune WebView dans l'activité");
        return w;
    }

    private static WebView chercher(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = chercher(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static byte[] lireTout(InputStream in) throws Exception {
        if (in == null) return new byte[0];
        try (InputStream f = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = f.read(b)) > 0) o.write(b, 0, n);
            return o.toByteArray();
        }
    }
}
