/*
 * The contract that AudioCacheMap fulfils: each song's status, progress, file path and download
 * flag, plus how a song's cache file is named.
 */
package com.taldenix.jordansandhusongs;

/**
 * The cache of downloaded songs, keyed by the song's URI.
 */
public interface CacheStore {
    /**
     * In AudioCacheMap, an unknown key yields an empty item rather than null.
     */
    CacheItem getCacheItem(String path);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String path, int progress);

    void setProgressAndStatus(String path, int progress, CacheItem.Status status);

    void setStatus(String path, CacheItem.Status status);

    void setItemPath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean containsItem(String path);

    boolean isDownloaded(String path);

    CacheItem.Status getStatus(String path);

    String getFilePath(String path);

    String getOriginalName(String path);

    String generateFileName(String path);
}
