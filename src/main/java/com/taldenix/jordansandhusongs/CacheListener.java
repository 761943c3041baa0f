/*
 * AudioCacheMap calls this, by URI, only when a song's status really changes.
 */
package com.taldenix.jordansandhusongs;

public interface CacheListener {
    void onStatusChanged(String path, CacheItem.Status status);
}
