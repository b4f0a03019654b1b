package com.valterio.laguhits2019.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page "7.html" of a live stream's server, whose body is
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. A result, or DownloadResult.empty() after an
 * error, is delivered on the main thread. Errors reach a DownloadListener first, on the worker
 * thread: -1 for a page that is not a status page, -2 for a failed connection, -3 for an HTTP
 * error; the text of -1 and -3 is the stream URL.
 */
public class LoadCallbacks extends MetadataTask {

    public interface DownloadListener {
        void onResult(DownloadResult result);

        void onError(String text, int code);
    }

    private final DownloadListener downloadListener;
    private final MetadataTask.Listener listener;

    public LoadCallbacks(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        this.listener = null;
    }

    public LoadCallbacks(MetadataTask.Listener listener) {
        this.downloadListener = null;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String streamUrl = (String) params[0];
        try {
            URL url = new URL(streamUrl);
            URL page = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Servers answer a player's user agent with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error(streamUrl, -3);
                    return DownloadResult.empty();
                }
                DownloadResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    error(streamUrl, -1);
                    return DownloadResult.empty();
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error(e.toString(), -2);
            return DownloadResult.empty();
        }
    }

    private void error(String text, int code) {
        if (downloadListener != null) {
            downloadListener.onError(text, code);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0 && out.size() < 65536) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** The status in an html body, or null when it isn't one. The title may hold commas. */
    static DownloadResult parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (downloadListener != null) {
            downloadListener.onResult((DownloadResult) result);
        } else if (listener != null) {
            listener.onMetadataLoaded((DownloadResult) result);
        }
    }
}
