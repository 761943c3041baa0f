/*
 * A mutable record of one song's cache entry, which AudioCacheMap creates and updates. filePath
 * starts as an empty string rather than null, so writeUTF can store it.
 */
package com.taldenix.jordansandhusongs;

/**
 * One song in the audio cache.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String uri;
    public final String originalName;
    public String filePath = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    public CacheItem(String uri, String originalName) {
        this.uri = uri;
        this.originalName = originalName;
    }

    /**
     * A stand-in for a song that is not in the cache.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing it never affects the cache.
        return new CacheItem("", "");
    }
}
