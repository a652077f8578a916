/*
 * The ordered tracks of one screen with a cursor on the current track and the repeat and shuffle
 * rules that move it. PlaylistExpander builds a playlist from the screen's four resource arrays,
 * fetching the RSS feed of each feed track; PlaylistFile keeps a playlist as a JSON file in the
 * app's files folder so that the playlist managers can load it again while it is fresh.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadType { AUTOMATIC }

    /**
     * MANUAL is a user's skip; AUTOMATIC is the player reaching the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Folder under the app's assets that holds the asset tracks. */
    public String assetFolder = "";
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String ownerClassName;
    public LoadType loadType = LoadType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * A playlist can be expanded when one of its tracks is a feed.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two copies of a playlist are reconciled. A playlist shares no state with the
     * others, so there is nothing to bring back in line.
     */
    public static void validateState() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist (same id), whatever its tracks, order or cursor.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    public boolean isIdenticalTo(Object other) {
        if (other == this) return true;
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) currentIndex = items.indexOf(current);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the playlist leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) return i;
        }
        return -1;
    }

    /**
     * Moves to the track that plays next. At a track's end ONE_TRACK keeps the current track.
     * After the last track the cursor wraps to the first unless repeat is OFF, when it stays and
     * false tells that there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /**
     * Moves to the track before the current one; before the first it wraps to the last unless
     * repeat is OFF, when it stays and false tells that there is no previous track.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) return false;
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = items.size() - 1;
        }
        return true;
    }

    /**
     * Builds a playlist: addTracks takes the resource arrays as they are, expand also replaces each
     * feed track by the enclosures of the feed's items. The asset folder is the first part of the
     * id ("Audio290868/playlist_…" keeps its assets in "Audio290868").
     */
    public static class PlaylistExpander {
        private enum Step { PENDING, EXPANDING, DONE, CANCELLED }

        public String id;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String ownerClassName;
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Step step = Step.PENDING;
        private Playlist playlist;

        public PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            try {
                add(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
            } catch (IOException e) {
                // nothing is fetched without feeds
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each feed. getPlaylist then gives the playlist, or null when
         * a feed could not be read or the expander was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (step == Step.CANCELLED) return this;
                step = Step.EXPANDING;
            }
            Playlist result = null;
            try {
                add(files, titles, descriptions, types, true);
                result = build();
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (step != Step.CANCELLED) {
                    playlist = result;
                    step = Step.DONE;
                }
            }
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public Playlist build() {
            Playlist result = new Playlist(new ArrayList<AudioItem>(tracks));
            result.id = id;
            result.title = title;
            result.assetFolder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
            result.creator = creator;
            result.info = info;
            result.annotation = annotation;
            result.image = image;
            result.ownerClassName = ownerClassName;
            result.loadType = loadType;
            result.repeatMode = repeatMode;
            result.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) result.shuffle();
            return result;
        }

        public synchronized void cancel() {
            step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isExpanding() {
            return step == Step.EXPANDING;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetchFeeds) throws IOException {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                if (fetchFeeds && type == AudioItem.TrackType.FEED) {
                    addFeed(files[i]);
                } else {
                    tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                }
            }
        }

        private static String at(String[] values, int index) {
            return (index < values.length) ? values[index] : "";
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a remote-file track.
         */
        private void addFeed(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (InputStream in = connection.getInputStream()) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("item");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element item = (Element) nodes.item(i);
                    NodeList enclosures = item.getElementsByTagName("enclosure");
                    if (enclosures.getLength() == 0) continue;
                    String url = ((Element) enclosures.item(0)).getAttribute("url");
                    tracks.add(new AudioItem(text(item, "title"), text(item, "description"), url, AudioItem.TrackType.URL));
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                connection.disconnect();
            }
        }

        private static String text(Element element, String tag) {
            NodeList nodes = element.getElementsByTagName(tag);
            return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : "";
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder; lastModified is the time it was saved.
     * The managers set state to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final String[] TRACK_KEYS = {"title", "artist", "album", "year", "description", "url", "type"};

        public volatile FileState state = FileState.IDLE;
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; java.io.FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                if (isCancelled()) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist(new ArrayList<AudioItem>());
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.assetFolder = json.optString("assetFolder", "");
                result.creator = json.optString("creator", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.image = json.optString("image", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.loadType = LoadType.valueOf(json.getString("loadType"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject trackJson = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(trackJson.getString("title"), trackJson.getString("description"), trackJson.getString("url"), AudioItem.TrackType.valueOf(trackJson.getString("type")));
                    item.artist = trackJson.getString("artist");
                    item.album = trackJson.getString("album");
                    item.year = trackJson.getString("year");
                    result.items.add(item);
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                lastModified = json.getLong("lastModified");
                playlist = result;
                done();
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    String[] values = {item.title, item.artist, item.album, item.year, item.description, item.url, item.trackType.name()};
                    JSONObject trackJson = new JSONObject();
                    for (int i = 0; i < values.length; i++) trackJson.put(TRACK_KEYS[i], values[i]);
                    tracks.put(trackJson);
                }
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", p.id).put("title", p.title).put("assetFolder", p.assetFolder)
                        .put("creator", p.creator).put("info", p.info).put("annotation", p.annotation).put("image", p.image)
                        .put("ownerClassName", p.ownerClassName).put("loadType", p.loadType.name())
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("currentIndex", p.currentIndex).put("lastModified", now).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                lastModified = now;
                done();
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void done() {
            if (state != FileState.CANCELLED) state = FileState.DONE;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }
    }
}
