/*
 * Each queued request is really fetched over HTTP, on its own thread.
 */
package com.ixmedor.sona.proto.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Remplaçant (stand-in) du service de téléchargement d'Android, sur l'ombre ShadowDownloadManager
 * de Robolectric : une demande mise en file télécharge vraiment son adresse HTTP dans sa
 * destination, sur un fil à elle, puis la diffusion ACTION_DOWNLOAD_COMPLETE part pour son id ;
 * query rend son statut, sa raison (le code HTTP d'un échec) et son URI locale.
 */
@Implements(DownloadManager.class)
public class OmbreTelechargements extends ShadowDownloadManager {

    private static final class Etat {
        volatile int statut = DownloadManager.STATUS_PENDING;
        volatile int raison;
    }

    private static final Map<Long, Etat> ETATS = new ConcurrentHashMap<Long, Etat>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request demande) {
        final long id = super.enqueue(demande);
        final ShadowRequest s = Shadow.extract(demande);
        final Etat e = new Etat();
        ETATS.put(id, e);
        new Thread(() -> telecharger(id, s, e), "telechargement-" + id).start();
        return id;
    }

    private static void telecharger(long id, ShadowRequest s, Etat e) {
        e.statut = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(s.getUri().toString()).openConnection();
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                e.raison = code;
                e.statut = DownloadManager.STATUS_FAILED;
            } else {
                File f = new File(s.getDestination().getPath());
                f.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                    byte[] b = new byte[16384]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
                e.statut = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Exception x) {
            // Every exception becomes an HTTP data error, whereas Android reports file problems as
            // file errors.
            e.raison = DownloadManager.ERROR_HTTP_DATA_ERROR;
            e.statut = DownloadManager.STATUS_FAILED;
        }
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication()
            .sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query q) {
        // Only these three columns exist, while Android's cursor has many more, such as the id and
        // the byte counts.
        MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI});
        ShadowQuery sq = Shadow.extract(q);
        // Only ids set on the query give rows, and status filters are ignored, unlike Android.
        for (long id : sq.getIds()) {
            Etat e = ETATS.get(id);
            DownloadManager.Request r = getRequest(id);
            if (e == null || r == null) continue;
            ShadowRequest s = Shadow.extract(r);
            Uri local = e.statut == DownloadManager.STATUS_SUCCESSFUL ? s.getDestination() : null;
            c.addRow(new Object[]{e.statut, e.raison, local == null ? null : local.toString()});
        }
        return c;
    }
}
