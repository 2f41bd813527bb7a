package com.mivorio.dev540217.app691273;

/** What the audio cache records about one remote track. */
public class CacheItem {
    /** The download states the cache sets, and the play states the pages set on the track that plays. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public String filePath = "";
    public boolean downloaded;
    public int size;

    /** A fresh record for a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
