package com.mivorio.dev540217.app691273;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and copies their bodies to files, reporting each chunk to a listener that
 * can stop the transfer.
 */
public final class HttpDownloader {
    /**
     * Told of each chunk as it is written: addBytes first, then onProgress, which returns true to
     * stop the transfer.
     */
    public interface ProgressListener {
        boolean onProgress(long bytes);

        void addBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /** The user agent is sent only when given; null keeps the platform's own. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** Compares the media type of the response, without its parameters, to each of the types. */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (mediaType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. A file left incomplete, because the listener stopped
     * the transfer or reading failed, is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        boolean opened = false;
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                opened = true;
                byte[] buffer = new byte[8192];
                int count;
                boolean stopped = false;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    listener.addBytes(count);
                    stopped = listener.onProgress(count);
                }
                complete = !stopped;
            }
        } finally {
            connection.disconnect();
            if (opened && !complete)
                file.delete();
        }
    }
}
