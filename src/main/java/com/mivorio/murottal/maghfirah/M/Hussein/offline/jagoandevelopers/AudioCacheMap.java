/*
 * The audio cache as a map from remote file uri to CacheItem. It is parcelled between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader; the files are kept in the "audio" folder
 * of the app's cache dir. Each status change is passed to the status listener.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items;
    private StatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    // The item for a uri, created when the uri is not in the map yet.
    private CacheItem item(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(CacheSettings.cacheDir, "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fileUri, int progress) {
        item(fileUri).progress = progress;
    }

    @Override
    public void setProgress(String fileUri, int progress, CacheItem.Status status) {
        item(fileUri).progress = progress;
        setStatus(fileUri, status);
    }

    @Override
    public void setStatus(String fileUri, CacheItem.Status status) {
        CacheItem item = item(fileUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fileUri, status);
            }
        }
    }

    @Override
    public void setPath(String fileUri, String filePath) {
        item(fileUri).filePath = filePath;
    }

    @Override
    public void setComplete(String fileUri, boolean complete) {
        item(fileUri).isComplete = complete;
    }

    @Override
    public boolean contains(String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override
    public boolean isCached(String fileUri) {
        return getItem(fileUri).isComplete;
    }

    @Override
    public CacheItem.Status getStatus(String fileUri) {
        return getItem(fileUri).status;
    }

    @Override
    public String getFilePath(String fileUri) {
        return getItem(fileUri).filePath;
    }

    @Override
    public String getFileName(String fileUri) {
        return new File(getFilePath(fileUri)).getName();
    }

    /**
     * @return a path in the cache folder named after the uri's last segment, with the uri's hash in
     * front so that two uris never share a file
     */
    @Override
    public String createPath(String fileUri) {
        String name = Uri.parse(fileUri).getLastPathSegment();
        name = Integer.toHexString(fileUri.hashCode()) + "_" + (name == null ? "" : name);
        return new File(getCachePath(), name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
