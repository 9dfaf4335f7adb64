package com.ixmedor.sona.proto.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Remplaçant (stand-in) des applications du téléphone, déclarées au gestionnaire de paquets de
 * Robolectric : composeur, courriel, navigateur, messagerie, sélecteur du système, appareil
 * photo, documents, réglages Bluetooth, demande de permissions, sélecteur de comptes et
 * consentement de Google. WhatsApp n'y est pas. Une fois installées, une activité
 * que rien ne sert lève ActivityNotFoundException, comme sur un téléphone.
 */
public final class ApplicationsDuTelephone {

    private ApplicationsDuTelephone() { }

    public static void installer(Application appli) {
        ShadowPackageManager pm = Shadows.shadowOf(appli.getPackageManager());
        declarer(pm, "com.android.dialer", filtre(Intent.ACTION_DIAL, "tel", null));
        declarer(pm, "com.android.email", filtre(Intent.ACTION_SENDTO, "mailto", null));
        IntentFilter web = filtre(Intent.ACTION_VIEW, "http", null);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        declarer(pm, "com.android.chrome", web);
        declarer(pm, "com.android.messaging", filtre(Intent.ACTION_SEND, null, "*/*"));
        declarer(pm, "android", filtre(Intent.ACTION_CHOOSER, null, null));
        declarer(pm, "com.android.camera", filtre(MediaStore.ACTION_IMAGE_CAPTURE, null, null));
        declarer(pm, "com.android.camera", filtre(MediaStore.ACTION_VIDEO_CAPTURE, null, null));
        for (String action : new String[]{Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT}) {
            IntentFilter f = filtre(action, null, "*/*");
            f.addCategory(Intent.CATEGORY_OPENABLE);
            declarer(pm, "com.android.documentsui", f);
        }
        declarer(pm, "com.android.settings", filtre(BluetoothAdapter.ACTION_REQUEST_ENABLE, null, null));
        declarer(pm, appli.getPackageManager().getPermissionControllerPackageName(),
            filtre(PackageManager.ACTION_REQUEST_PERMISSIONS, null, null));
        // Le sélecteur de comptes et l'écran de consentement de Google, appelés par leur nom.
        pm.addActivityIfNotPresent(new ComponentName("android", "android.accounts.ChooseTypeAndAccountActivity"));
        pm.addActivityIfNotPresent(new ComponentName("com.google.android.gms",
            "com.google.android.gms.auth.ConsentActivity"));
        Shadows.shadowOf(appli).checkActivities(true);
    }

    private static IntentFilter filtre(String action, String schema, String type) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (schema != null) f.addDataScheme(schema);
        try { if (type != null) f.addDataType(type); }
        catch (IntentFilter.MalformedMimeTypeException e) { throw new IllegalArgumentException(e); }
        return f;
    }

    private static void declarer(ShadowPackageManager pm, String paquet, IntentFilter f) {
        ComponentName c = new ComponentName(paquet, paquet + "." + f.getAction(0));
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }
}
