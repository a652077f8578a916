/*
 * Cache state of one remote audio file: its status, the local file it is downloaded to, whether
 * that file is complete, the download progress and the playback position to resume from.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import java.io.Serializable;

public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    public String filePath = "";
    public boolean isComplete;
    public int progress;
    public int playbackPosition;

    /**
     * @return a new item that is in no cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
