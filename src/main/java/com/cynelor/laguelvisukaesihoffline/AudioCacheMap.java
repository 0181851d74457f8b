/*
 * Keeps download-cache entries keyed by track uri and reports changes to two listeners. setStatus
 * tells the status listener about a state change. setPath deletes a superseded complete file in
 * the background and tells the delete listener the result. Reads go through getItem, which never
 * returns null, and writes go through entry, which creates missing entries. toJson and fromJson
 * store one JSON object per uri, used by the loader, saver and updater services.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, one a track uri. Files live in one folder on external storage.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * A shared map built with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys and values. The writing methods therefore need a
     * non-null uri, while contains and getItem check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        // contains is checked first, and no entry is ever removed here, so get does not return
        // null at this point.
        return contains(uri) && items.get(uri).cached;
    }

    /**
     * The entry, or CacheItem.empty() for an unknown uri.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // The fallback spares callers a null check; getState and getPath read straight from it.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh CacheItem stored at once, so later field writes land in the
        // map.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Points the entry at path. A complete file it pointed at before is deleted, and the result
     * goes to the delete listener.
     */
    public void setPath(final String uri, String path) {
        CacheItem item = entry(uri);
        final String oldPath = item.path;
        // A delete happens only when the old file was complete (cached), its path is non-empty,
        // the path differs from the new one, and the file is still on disk. Setting the same path
        // again deletes nothing.
        if (item.cached && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
            // The entry counts as not cached immediately, without waiting for the delete result.
            // AudioCacheUpdater sets the flag again right after calling setPath.
            item.cached = false;
        }
        item.path = path;
        // Only the last path part is kept, so /x/AudioCache/a.mp3 gives a.mp3.
        item.filename = new File(path).getName();
    }

    /**
     * Where a download of uri is written: the cache folder, a name made from the whole uri so
     * that two tracks never share a file, and the uri's own file name.
     */
    public String getTempPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        // The path is rebuilt on every call from the external storage root that Environment
        // returns at that moment.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cynelor.laguelvisukaesihoffline/files/AudioCache").getPath();
    }

    /**
     * Sets the entry's state; a change goes to the status listener.
     */
    public void setStatus(String uri, CacheItem.State state) {
        CacheItem item = entry(uri);
        // An unchanged state sends nothing, so the listener only hears real changes.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public void setProgress(String uri, int percentage) {
        // The percentage is stored exactly as given, with no range check.
        entry(uri).progress = percentage;
    }

    /**
     * Takes the entries of other that this map lacks; its own entries stay.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // For a uri both maps hold, this map's entry wins and the other map's entry is
            // dropped. The CacheItem objects taken from the other map are shared, not copied.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each uri maps to an object with four keys: cached, path, state (the enum name) and
            // progress. fromJson reads back the same keys; filename is not stored.
            json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("path", item.path)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject object = json.getJSONObject(uri);
            // setPath creates the entry and derives filename from the stored path. The other
            // fields are then overwritten from the JSON.
            map.setPath(uri, object.getString("path"));
            CacheItem item = map.entry(uri);
            item.cached = object.getBoolean("cached");
            // An unknown state name throws IllegalArgumentException, which the loader turns into
            // an IOException.
            item.state = CacheItem.State.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
        }
        return map;
    }
}
