/*
 * What a Shoutcast server's 7.html status page tells about a live stream: whether the stream is up,
 * the listener counts, the bitrate and the song now playing. empty() is the one no-info value; the
 * screens compare it by identity and then show only the track's own title and description.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public class Failure {
    private static final Failure EMPTY = new Failure();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static Failure empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
