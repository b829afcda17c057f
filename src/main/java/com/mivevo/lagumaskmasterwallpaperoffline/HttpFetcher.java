package com.mivevo.lagumaskmasterwallpaperoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL into a file over HTTP. */
final class HttpFetcher {

    /** Follows a download and may stop it. */
    interface ProgressCallback {
        /** The size of the chunks the download is read and reported in. */
        int getBufferSize();

        void setTotalBytes(long byteCount);

        /** @return {@code true} to stop the download. */
        boolean onProgress(long bytesDownloaded);
    }

    private HttpFetcher() {
    }

    /**
     * Downloads a URL into a file, reporting the bytes so far after each chunk. A download the
     * callback stops leaves no file.
     * @param acceptHeader              The Accept header to send, or {@code null}.
     * @param unacceptableMimeTypes     Content types that are refused, or {@code null}.
     * @throws IOException if the server answers with an error or a refused type, or the transfer fails.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        // openConnection does not connect yet; the request goes out at getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails: 404 / 100 is 4, and 304 / 100 is 3.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "text/html; charset=UTF-8" compares as
                // "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }
            // This is -1 when the server sends no length, or when the length is over
            // Integer.MAX_VALUE.
            callback.setTotalBytes(connection.getContentLength());

            File parent = file.getParentFile();
            if (parent != null) {
                // If the folders cannot be made, opening the file below throws.
                parent.mkdirs();
            }
            // The size must be positive. A negative size throws here, and with a zero size read
            // returns 0 every time, so only the callback can end the loop.
            byte[] buffer = new byte[callback.getBufferSize()];
            long total = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int n;
                // The stop flag is checked before each read, so a stop ends the loop without
                // reading another chunk.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    stopped = callback.onProgress(total);
                }
            } finally {
                in.close();
                out.close();
            }
            if (stopped) {
                // A stopped download returns without an exception; only the partial file is
                // removed.
                file.delete();
            }
        } finally {
            // This runs on every path out, the error throws above included.
            connection.disconnect();
        }
    }
}
