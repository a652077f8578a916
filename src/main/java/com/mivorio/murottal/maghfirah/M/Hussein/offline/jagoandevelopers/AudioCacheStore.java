/*
 * State of the audio cache: one CacheItem for each remote file uri.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public interface AudioCacheStore {
    /**
     * AudioCacheMap gives CacheItem.empty() for an unknown uri, so callers get an item rather than
     * null.
     */
    CacheItem getItem(String fileUri);

    String getCachePath();

    void setStatusListener(StatusListener listener);

    void setProgress(String fileUri, int progress);

    void setProgress(String fileUri, int progress, CacheItem.Status status);

    void setStatus(String fileUri, CacheItem.Status status);

    void setPath(String fileUri, String filePath);

    void setComplete(String fileUri, boolean complete);

    /**
     * True once any setter has touched the uri, even if the download is not complete; isCached
     * needs isComplete.
     */
    boolean contains(String fileUri);

    boolean isCached(String fileUri);

    CacheItem.Status getStatus(String fileUri);

    String getFilePath(String fileUri);

    String getFileName(String fileUri);

    String createPath(String fileUri);
}
