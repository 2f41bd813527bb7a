package com.mivorio.dev540217.app691273;

/** The audio cache's fixed settings, read by the pages when they bring the cache in line. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether downloaded tracks are kept; when false the pages clear every downloaded flag. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued tracks start downloading when the pages sync the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
