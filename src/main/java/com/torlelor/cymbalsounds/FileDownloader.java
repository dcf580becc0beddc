/*
 * Runs each request on the IntentService worker thread in arrival order. It checks TO_PATH, asks
 * for FROM_URI, and rejects a non-200 reply or a listed content type. It then copies the body into
 * the file in 8 KiB chunks, with throttled progress. The main thread and the worker share only the
 * synchronized set of cancelled uris, which onStartCommand fills and the copy loop checks before
 * each read. Every outcome is a local broadcast carrying all the request's extras, so a receiver
 * tells requests apart by FROM_URI or TO_PATH.
 */
package com.torlelor.cymbalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A file is kept only when
 * the download completes. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.torlelor.cymbalsounds.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.torlelor.cymbalsounds.extra.";

    /** Uris whose downloads are cancelled, up to the handling of their CANCEL intent. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is marked at once, so the download on the worker thread sees it. It is then queued
     * like a download, and clears the mark when it is reached, after the downloads queued before it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Example: two downloads of A are queued, then CANCEL A; both see the mark and end as
            // CANCELLED, this clears it, and a download of A queued afterwards runs normally.
            cancelled.remove(fromUri);
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // OVERWRITE defaults to false, so an existing file ends the request with ERROR before any
        // network use.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(event("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", file + " exists"));
            return;
        }
        broadcast(event("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other code, 206 or 304 included, becomes an IOException and so an ERROR
            // broadcast whose message holds the code and reason.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; list entries match only in that bare lower-case form.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            long nextReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel mark is read before each read, so a cancel stops the copy after at
                // most one more 8192-byte chunk.
                while (!cancelled.contains(fromUri) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // The first chunk is reported, then at most two a second.
                    long now = SystemClock.elapsedRealtime();
                    // nextReport starts at 0, below any uptime, so the first chunk is always
                    // reported. With chunks at 1000, 1200 and 1600 ms, only 1000 and 1600 are
                    // sent. The last bytes may go unreported before DOWNLOADED.
                    if (now >= nextReport) {
                        nextReport = now + 500;
                        broadcast(event("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // Checked again because the loop also ends at end of stream; a mark set after the last
            // read still makes the result CANCELLED and deletes the file.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast(event("CANCELLED", intent));
            } else {
                broadcast(event("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Removes whatever is at TO_PATH, including an earlier file that OVERWRITE allowed to
            // be replaced, even when the failure came before any byte was written.
            file.delete();
            broadcast(event("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the named event that carries every extra of the request. */
    private static Intent event(String name, Intent request) {
        Intent intent = new Intent("com.torlelor.cymbalsounds.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the event carries FROM_URI, TO_PATH and any other
        // extras the caller set.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
