/*
 * Downloads one URL per queued request to a local file on the IntentService worker thread and
 * reports each stage through broadcasts: DOWNLOADING, PROGRESS, then ERROR, DOWNLOADED or
 * CANCELLED. onStartCommand runs on the main thread and handles cancel requests at once, before
 * they wait in the queue. It sets the volatile flags that the worker thread reads. onHandleIntent
 * reads the request extras and calls downloadFile. downloadFile resolves the target file, holds a
 * Wi-Fi lock, and streams the response through HttpDownloader with a progress listener that both
 * reports progress and carries the cancel flag back to the transfer.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	// Request parameters
	public static final String EXTRA_FROM_URI = "com.mivorio.dev540217.app691273.extra.FROM_URI";
	/**
	 * May name a file or an existing directory; the broadcasts reuse this key for the resolved
	 * absolute file path.
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev540217.app691273.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev540217.app691273.extra.ACCEPT_HEADER";
	/**
	 * If the response content type matches any entry, the download is refused and reported as an
	 * ERROR.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev540217.app691273.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Read with a default of true, so an existing file is replaced unless this is explicitly
	 * false.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev540217.app691273.extra.OVERWRITE";
	/**
	 * Defaults to false and is only echoed back in the DOWNLOADED broadcast.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev540217.app691273.extra.AUTOPLAY";

    // Broadcast parameters
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev540217.app691273.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Sent repeatedly with EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES while the transfer runs.
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev540217.app691273.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_ERROR = "com.mivorio.dev540217.app691273.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev540217.app691273.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev540217.app691273.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev540217.app691273.extra.PROGRESS_BYTES";
    /**
     * Holds the running sum of every addBytes call, not a value taken from the server.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev540217.app691273.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE";

    /**
     * An optional EXTRA_FROM_URI selects which download to cancel; without it, the current one is
     * cancelled.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, so
     * it is volatile for visibility.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being processed; cancel requests are matched against it.
     */
    private volatile String currentUri;
    /**
     * Replaced for each download so a cancel can flag the listener that the running transfer is
     * polling.
     */
    volatile DownloadProgressListener downloadListener;

	public FileDownloader() {
        // Name used for the worker thread.
        super("FileDownloader");
	}

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Returns the target file on success, or when it exists and overwrite is false. Returns null
     * for null arguments, or after broadcasting ERROR on an IOException. The
     * IllegalArgumentException for an undeterminable filename propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // Path is a directory, so generate the filename
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // An existing file counts as success, so the caller still broadcasts DOWNLOADED without
        // any network access.
        if (!overwrite && file.exists()) {
            // A file already exists at the target path, so do not overwrite it.
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathAbsolute = file.getAbsolutePath();
            // Sent before connecting and carries the absolute path, so receivers learn the final
            // location even when a directory was requested.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
            sendBroadcast(broadcastIntent);

            downloadListener = new DownloadProgressListener(fromUri);

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            // Download the file
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before the body is read. The FileNotFoundException
                // is an IOException, so the catch below turns it into an ERROR broadcast with this
                // message.
                if (unacceptableTypes != null && HttpDownloader.matchesContentType(connection, unacceptableTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, file, downloadListener);
            }

            // Return the file
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // Runs on every exit path, including the successful return and uncaught exceptions, so
            // the lock is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and carries nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Extract the request parameters
    	currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Checked before the result, so a cancelled download reports CANCELLED even if a file came
        // back. A null file without a cancel means ERROR has already been broadcast.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else if (file != null) {
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(currentUri, file.getAbsolutePath(), autoplay);
        }
    }

    @Override
    public void onDestroy() {
        // Flags the service and the active listener so an in-flight transfer stops and stops
        // sending progress broadcasts.
        cancelled = true;
        if (downloadListener != null)
            downloadListener.cancelled = true;
        super.onDestroy();
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A null URI cancels whatever is current. A non-empty URI must equal currentUri,
                // and an empty string matches nothing. With current x.mp3, a cancel for y.mp3 is
                // ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                    cancelled = true;

                    if (downloadListener != null)
                        downloadListener.cancelled = true;
                    broadcastCancelled(currentUri);

                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent discards it by its action.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }
}
