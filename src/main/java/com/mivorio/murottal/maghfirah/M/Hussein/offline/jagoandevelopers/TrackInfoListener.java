/*
 * Hears the tag info (TrackInfo) found for a track; a null result means none was found.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
