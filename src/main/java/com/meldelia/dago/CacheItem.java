/*
 * A plain holder with public fields that AudioCacheMap changes in place; only path, cached and
 * status reach the saved file.
 */
package com.meldelia.dago;

/**
 * One entry of an AudioCacheMap: the state of a uri's download and the file that holds it.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    public boolean cached;
    public String path = "";

    /**
     * A new item that holds nothing: READY, not cached, with an empty path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
