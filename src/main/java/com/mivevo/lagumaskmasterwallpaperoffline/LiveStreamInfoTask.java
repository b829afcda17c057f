/*
 * Fetches a live stream server's 7.html status page in the background and parses its body with
 * TrackMetadata.parse. The result goes to an HttpInfoListener on the main thread. doInBackground
 * stores any IOException in the error field, and onPostExecute checks that field to choose between
 * onError and onRetrieved.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its server's status page, {@code <stream URL>/7.html}. */
final class LiveStreamInfoTask extends MetadataTask<String, TrackMetadata> {

    /** Receives the status of a stream, or the response of a status page that could not be read. */
    interface Listener {
        void onTrackInfoLoaded(TrackMetadata trackInfo);

        void onTrackInfoFailed(String html, int error);
    }

    private final HttpInfoListener listener;
    /**
     * Written only on the background thread before it returns. AsyncTask makes the write visible
     * to onPostExecute.
     */
    private Exception error;

    LiveStreamInfoTask(HttpInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        // Dropping a trailing slash keeps a single separator, so a URL ending in /live/ becomes
        // .../live/7.html.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
            // stream servers answer their status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 seconds, so an unreachable server ends in an IOException
            // instead of blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 reaches the listener as an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url + "/7.html");
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The whole body is buffered, then decoded as UTF-8 before parsing.
                return TrackMetadata.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onRetrieved(metadata);
        }
    }
}
