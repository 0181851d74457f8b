/*
 * Keeps the track list, a current index, shuffle and repeat settings in one mutable object. next
 * and previous step through order(), which is either the identity order or the stored shuffle
 * order, rebuilt whenever its length no longer matches the items. PlaylistExpander builds a fresh
 * list from four parallel string arrays. PlaylistStore writes it as JSON with a timestamp through
 * toJson and reads it back through fromJson. The constructor that takes a store copies the store's
 * loaded list, so load must have completed first.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track. next and previous walk the shuffle order when
 * shuffling, and the repeat mode decides what lies past either end.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a user's next; AUTOMATIC is the player moving on at a track's end.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    /**
     * The assets folder that holds the playlist's bundled tracks.
     */
    public String folder;
    public String snapshotId;
    public String activityClassName;
    /**
     * Starts empty and is filled by build or fromJson. size still treats a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 listing track indexes in play order. It is null until shuffled,
     * and order() rebuilds it when its length differs from size().
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistExpander.Source source;
    /**
     * Neither toJson nor the store constructor carries this field, so every loaded copy starts as
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Either -1 for no current track or a valid index, since setCurrentIndex and fromJson clamp to
     * that range.
     */
    private int currentIndex = -1;

    /**
     * Used only by fromJson and build, which fill in the fields themselves.
     */
    private Playlist() {
    }

    /**
     * The playlist that store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        author = loaded.author;
        description = loaded.description;
        imageUrl = loaded.imageUrl;
        folder = loaded.folder;
        snapshotId = loaded.snapshotId;
        activityClassName = loaded.activityClassName;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        loadMode = loaded.loadMode;
        source = loaded.source;
        currentIndex = loaded.currentIndex;
    }

    /**
     * A list is expandable when the caller's tracks name one that is not bundled (a URL or a
     * stream): such a list is kept in a saved copy that the refresh item renews.
     */
    public static boolean isExpandable(Context context) {
        // Any single type other than ASSET is enough for true; an empty array gives false. A name
        // that typeOf does not know throws IllegalArgumentException from valueOf.
        for (String type : context.getResources().getStringArray(R.array.Audio548325_track_types)) {
            if (PlaylistExpander.typeOf(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 on a list of 3, becomes -1 and leaves no current track,
        // rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex itself is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two lists are the same list when their ids match, whatever copy each is.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random order; the current track, if any, leads it.
     */
    public void shuffle() {
        // Always rebuilt from 0..size()-1, so any earlier order is discarded.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        // Example: size 4, current 2, shuffled [3,2,0,1]. Removing the value 2 gives [3,0,1], and
        // inserting it at the front gives [2,3,0,1]. Integer.valueOf makes remove work by value,
        // not by position.
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * In SHUFFLE mode it returns the stored list itself, reshuffling first when that list is
     * missing or stale. In SEQUENTIAL mode it builds a new identity list on every call.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none:
     * past the end with repeat off, or at a track's end with repeat off on the last track. At a
     * track's end with ONE_TRACK the same track comes again.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // Only an automatic advance repeats the track; a manual next under ONE_TRACK moves on like
        // ALL_TRACKS.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, so position becomes 0 and next starts
        // at the first track of the order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Reached only at the end of the order. OFF returns -1 and leaves currentIndex
            // unchanged. The AUTOMATIC and ONE_TRACK case already returned above, so a manual next
            // under ONE_TRACK or ALL_TRACKS wraps. Example: order [0,1,2] with current 2 gives
            // position 3, which wraps to 0.
            if (repeatMode == RepeatMode.OFF || (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)) {
                return -1;
            }
            position = 0;
        }
        // The returned value is a track index, not a position, and may differ from position when
        // shuffling.
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one and returns its index. Before the first track it
     * wraps to the last unless repeat is off, where it stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = order();
        // Without a current track, indexOf gives -1, so position is -2 and is then forced to 0,
        // the first track of the order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Example: current at order position 0 gives -1. With OFF it stays at 0; with any
            // repeat mode it goes to order.size()-1, the last track in play order.
            position = (repeatMode == RepeatMode.OFF || currentIndex == -1) ? 0 : order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * A null field given to put removes that key, so it is simply absent from the output, and
     * optString(key, null) in fromJson restores it as null. playerState is not written.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("imageUrl", imageUrl).put("folder", folder)
                .put("snapshotId", snapshotId).put("activityClassName", activityClassName)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("loadMode", loadMode.name()).put("currentIndex", currentIndex);
        if (source != null) {
            json.put("source", source.name());
        }
        JSONArray array = new JSONArray();
        // Every item must have a non-null type, since type.name() is called for each one.
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("path", item.path)
                    .put("type", item.type.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            // Written only when a shuffle order exists, so a list that was never shuffled reads
            // back with a null order.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * shuffleMode, repeatMode, loadMode, items and each item's type are required. A missing key
     * throws JSONException, and an unknown enum name throws IllegalArgumentException; load turns
     * both into IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.folder = json.optString("folder", null);
        playlist.snapshotId = json.optString("snapshotId", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        if (json.has("source")) {
            playlist.source = PlaylistExpander.Source.valueOf(json.getString("source"));
        }
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = object.optString("uri", null);
            item.title = object.optString("title", null);
            item.description = object.optString("description", null);
            item.album = object.optString("album", null);
            item.artist = object.optString("artist", null);
            item.year = object.optString("year", null);
            item.path = object.optString("path", null);
            item.type = AudioItem.Type.valueOf(object.getString("type"));
            playlist.items.add(item);
        }
        // A stored order is taken as it is; if its length no longer matches the items, order()
        // reshuffles on first use.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        // Runs after the items are added so the range check sees them. A stored index that is out
        // of range reads back as -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Reads and writes a playlist file in the app's files: the list as JSON with the time it was
     * written.
     */
    public static class PlaylistStore {

        /**
         * load sets LOADING, COMPLETE or FAILED; CANCELLED is only read here through isCancelled.
         */
        public enum StoreState { LOADING, SAVING, COMPLETE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set on another thread is seen by the read loop of a running
         * load.
         */
        public volatile StoreState state;
        /**
         * Milliseconds since the epoch, set by write and read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Setting LOADING here replaces any earlier state, including CANCELLED, so a cancel
            // only counts if it happens during this call.
            state = StoreState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked after each read of up to 8192 bytes; the chunk just read is
                // dropped when cancelled.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                // On cancel the state stays CANCELLED, playlist and timestamp are unchanged, and
                // no exception is thrown.
                return;
            }
            try {
                // The whole file is decoded as UTF-8 only after it has been fully read. It must be
                // {"timestamp":..., "playlist":{...}}, as write produces.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = StoreState.COMPLETE;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * Stamps the current time before writing, so the timestamp loaded later is the save time.
         * The caller owns the stream, and it is not closed here.
         */
        public void write(DataOutputStream stream) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from four parallel arrays: file, title, description and type of each
     * track.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        public enum ExpanderState { PENDING, RUNNING, COMPLETE }

        public String snapshotId;
        public Source source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        /**
         * volatile so another thread can see RUNNING and COMPLETE while build runs.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        private String id;
        private String name;
        /**
         * volatile so that cancel called on another thread is seen by the loop in build.
         */
        private volatile boolean cancelled;
        /**
         * Each entry is {file, title, description, type}, in that order, as read by build.
         */
        private final List<String[]> tracks = new ArrayList<>();

        /**
         * Leaves id and name null, so build falls back to snapshotId for the id.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static AudioItem.Type typeOf(String type) {
            // Trims and upper-cases in the US locale, so " asset " becomes ASSET. An unknown name
            // throws IllegalArgumentException.
            return AudioItem.Type.valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }

        /**
         * Replaces the pending tracks, whereas addTracks appends to them.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The length of files drives the loop, so titles, descriptions and types must each be
            // at least that long or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The list, or null when cancelled. Its id is the given one, else the snapshot id, whose
         * first part names the assets folder: "Audio548325/playlist_1" keeps its tracks under
         * "Audio548325".
         */
        public Playlist build() {
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : snapshotId;
            playlist.name = name;
            playlist.snapshotId = snapshotId;
            playlist.source = source;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            // A folder is set only when a '/' comes after the first character. An id with no '/'
            // or one starting with '/' leaves folder null.
            if (playlist.id != null && playlist.id.indexOf('/') > 0) {
                playlist.folder = playlist.id.substring(0, playlist.id.indexOf('/'));
            }
            for (String[] track : tracks) {
                if (cancelled) {
                    return null;
                }
                AudioItem item = new AudioItem();
                item.uri = track[0];
                item.title = track[1];
                item.description = track[2];
                // Types are parsed here, during build, so a bad type name fails build rather than
                // addTracks.
                item.type = typeOf(track[3]);
                // Example: folder "Audio548325" with asset "a.mp3" gives path "Audio548325/a.mp3".
                // Items for which isAsset is false, or any item without a folder, keep the uri as
                // their path.
                item.path = item.isAsset() && playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri;
                playlist.items.add(item);
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so no track is forced to the front of the new
                // order.
                playlist.shuffle();
            }
            state = ExpanderState.COMPLETE;
            // A cancel that arrives after the loop still gives null, even though state already
            // reads COMPLETE.
            return cancelled ? null : playlist;
        }
    }
}
