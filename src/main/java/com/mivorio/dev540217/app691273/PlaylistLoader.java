/*
 * Declares an audio cache keyed by track address, where each record holds a status, a size and a
 * local file path, and a listener set through setListener hears of status changes.
 */
package com.mivorio.dev540217.app691273;

/** The audio cache: one record per track address, with its status and local file. */
public interface PlaylistLoader {
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    void setItemSize(String fromUri, int size);

    /**
     * Sets both the size and the status of one record in a single call.
     */
    void setStatusAt(String fromUri, int size, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setFilePath(String fromUri, String filePath);

    String getCacheDirPath();

    String getTempPath(String filePath);

    String generateFilePath(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    void setListener(CacheListener listener);
}
