/*
 * Tag info of a track (artist, album, year) that the track-info dialog shows when a lookup finds it.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
