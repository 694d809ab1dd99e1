/*
 * Handles queued download intents one at a time on a worker thread, while cancel intents are
 * recorded on the main thread as they arrive. Both paths share the static cancelTimes map:
 * onStartCommand writes a cancel's time, and onHandleIntent reads it before connecting and before
 * each read. Data is written to a ".part" file beside the destination and renamed only when the
 * copy finishes. Each outcome is broadcast locally with the request's extras.
 */
package com.zentelix.developer;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL stops the running or
 * queued downloads of its url and cache file that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.zentelix.developer.extra.";
    /** The time of the last cancel of each cache file and url. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A missing extra becomes "null" in the joined key, so a cancel and a request must agree on
     * both the file name and the url to match.
     */
    private static String cancelKey(Intent intent) {
        return intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + " " + intent.getStringExtra(EXTRA + "FROM_URI");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that is running or queued.
        if (intent != null && "com.zentelix.developer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it cancels every matching
            // request stamped before it.
            cancelTimes.put(cancelKey(intent), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is queued as well; onHandleIntent drops it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(cancelKey(request));
        // A request stamped 1000 is cancelled by a cancel at 1200, while a later one at 1500 runs.
        // An unstamped request counts as 0, so any recorded cancel for its key stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.zentelix.developer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Checked before connecting, so a request cancelled while still queued never opens a
        // connection.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File destination = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(destination.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, such as a redirect, ends as ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // The content type is lowercased and matched by prefix, so "audio/" refuses
                    // every audio subtype. Entries match only if they are lower case too.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException(getString(R.string.unacceptable_mime_type, type));
                    }
                }
            }
            if (destination.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(getString(R.string.file_exists, destination.getPath()));
            }
            // This is -1 when the length is unknown; done never equals it then, so progress is
            // reported only every 64 KiB.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // Cancellation is checked before each read, so a cancel takes effect within one 16
                // KiB buffer.
                for (int n; !(cancelled = isCancelled(intent)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For a 100000-byte body, reports go out at 65536 and at 100000.
                    if (done - lastReport >= 65536 || done == total) {
                        lastReport = done;
                        broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(destination)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException(getString(R.string.file_exists, destination.getPath()));
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_download, intent.getStringExtra(EXTRA + "FROM_URI"), e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.zentelix.developer.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which url and file the event belongs
        // to.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
