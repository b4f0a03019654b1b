/*
 * A request is cancelled by timestamp. onStartCommand, on the main thread, records each CANCEL
 * time in a concurrent map, and the worker compares the request's timestamp with it before
 * connecting and before writing each chunk. Progress broadcasts are spaced at least 500 ms apart.
 * Every result broadcast copies the request's url and cache file name so the receiver can match
 * it. On an I/O error or a cancel during the copy the partial file is deleted.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per intent to the given path on the worker thread and reports DOWNLOADING,
 * PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR. CANCEL is caught in onStartCommand,
 * since a queued intent would reach onHandleIntent only after the download it should stop.
 */
public class FileDownloader extends IntentService {

    // url -> TIMESTAMP of its latest CANCEL; downloads requested up to then are stopped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * The name labels the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.laguhits2019.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
            if (url != null) {
                // A CANCEL without TIMESTAMP uses Long.MAX_VALUE, which stops every request for
                // that url, including requests sent later.
                cancelTimes.put(url, intent.getLongExtra("com.example.laguhits2019.offline.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The CANCEL is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // For example, after a cancel at 2000 a request stamped 1500 stops and one stamped 2500
        // runs. A request without TIMESTAMP reads as 0, so any non-negative cancel time for its
        // url stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            // only download requests carry no action; a CANCEL was handled in onStartCommand
            return;
        }
        String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.laguhits2019.offline.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.example.laguhits2019.offline.extra.TIMESTAMP", 0);
        // A request cancelled while still queued ends here, before any connection is opened.
        if (isCancelled(url, timestamp)) {
            send(result("com.example.laguhits2019.offline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        Intent downloading = result("com.example.laguhits2019.offline.FileDownloader.broadcast.DOWNLOADING", intent);
        downloading.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", toPath);
        send(downloading);

        File file = new File(toPath);
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.laguhits2019.offline.extra.ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection instanceof HttpURLConnection) {
                // Any status other than 200 is an error, for example 206 or 304.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.laguhits2019.offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg". The
            // list therefore has to hold lower-case entries.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + url);
            }
            // -1 when the server sends no length, and it is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLength();
            long copied = 0;
            // Starting at 0 makes the first chunk always produce a progress broadcast.
            long lastProgressTime = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before each write, so a cancel stops the copy within one read of at most
                // 8192 bytes.
                if (isCancelled(url, timestamp)) {
                    // The stream is closed before the file is deleted.
                    out.close();
                    file.delete();
                    send(result("com.example.laguhits2019.offline.FileDownloader.broadcast.CANCELLED", intent));
                    return;
                }
                out.write(buffer, 0, count);
                copied += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now;
                    Intent progress = result("com.example.laguhits2019.offline.FileDownloader.broadcast.PROGRESS", intent);
                    progress.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", toPath);
                    progress.putExtra("com.example.laguhits2019.offline.extra.PROGRESS_BYTES", copied);
                    progress.putExtra("com.example.laguhits2019.offline.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
            // Closed before DOWNLOADED is sent, so receivers see the complete file.
            out.close();
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT");
            Intent downloaded = result("com.example.laguhits2019.offline.FileDownloader.broadcast.DOWNLOADED", intent);
            downloaded.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", toPath);
            downloaded.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false));
            // The AUTOPLAY flag and intent are passed through unchanged for the receiver to act
            // on.
            downloaded.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            send(downloaded);
        } catch (IOException e) {
            // out is closed here so the partial file can be deleted; in is closed in the finally
            // block.
            close(out);
            file.delete();
            Intent error = result("com.example.laguhits2019.offline.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE", e.toString());
            send(error);
        } finally {
            close(in);
            // Only HTTP connections have a disconnect to call.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    // A broadcast about the request's url, for the cache that asked.
    private static Intent result(String action, Intent request) {
        // Each result carries FROM_URI and AUDIO_CACHE_FILENAME from the request, and the caller
        // adds the action's own extras.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI",
                request.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI"));
        intent.putExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
