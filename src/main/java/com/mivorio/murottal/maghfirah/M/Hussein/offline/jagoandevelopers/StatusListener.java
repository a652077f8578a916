/*
 * Told of each cache status change an AudioCacheStore makes.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public interface StatusListener {
    void onStatusChanged(String fileUri, CacheItem.Status status);
}
