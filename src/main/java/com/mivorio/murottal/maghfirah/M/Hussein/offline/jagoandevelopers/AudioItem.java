/*
 * One track of a playlist: what the rows, the share text and the track-info dialog show, plus the
 * address the player opens. The track type tells how that address is read: an asset in the
 * playlist's asset folder, a local file, a remote file (cacheable), a live stream or a podcast
 * feed that expanding the playlist turns into remote files. Parcelable, so a screen keeps the item
 * whose info it is fetching across a recreate and services hand items on in intents.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, FILE, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type as written in the track-types arrays ("asset", "url" ...); anything else
         * is taken as a local file.
         */
        static TrackType parse(String name) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String url = "";
    public TrackType trackType = TrackType.FILE;

    public AudioItem(String title, String description, String url, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }

    /**
     * An item that is no track: it matches none of a playlist's items.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote address that means something to whoever receives the share text.
     */
    public boolean isShareableUrl() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && trackType == other.trackType && TextUtils.equals(url, other.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return (a == null) ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{title, artist, album, year, description, url, trackType.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[4], values[5], TrackType.valueOf(values[6]));
            item.artist = values[1];
            item.album = values[2];
            item.year = values[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
