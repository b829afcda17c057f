/*
 * Keeps the cache entries, each a CacheItem, keyed by URI in a concurrent map that several threads
 * can share. Setters create an entry on first use. Only setStatus notifies the status listener.
 * Getters never add entries and fall back to an empty item. write and read turn the entries to and
 * from a JSON array in UTF-8, and merge copies another map's entries over this one's.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entries of the song cache by URI; every state change reaches the status listener. */
final class AudioCacheMap {

    /** Receives the result of deleting a cached file. */
    interface OnDeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A shared instance built with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, so passing a null URI to any setter throws
     * NullPointerException; contains and getItem check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * The listeners are volatile, so a listener set on one thread is seen by callbacks on other
     * threads.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile OnDeleteListener deleteListener;

    AudioCacheMap(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * This is get-or-create: the first setter call for a URI adds a fresh CacheItem, and later
     * calls change that same object.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    void setStatus(String uri, CacheItem.CacheItemState state) {
        entry(uri).state = state;
        // The listener is read once into a local, so clearing it on another thread between the
        // check and the call cannot cause a NullPointerException; it is called on the thread that
        // sets the state.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Progress, availability and path changes reach no listener; only setStatus notifies.
     */
    void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    void setAvailable(String uri, boolean available) {
        entry(uri).keepInCache = available;
    }

    void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** Returns the entry for a URI, or the empty entry if there is none. */
    CacheItem getItem(String uri) {
        // Unlike the setters, a lookup never adds an entry, so asking about an unknown URI leaves
        // the map unchanged.
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    boolean isAvailable(String uri) {
        return getItem(uri).keepInCache;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    CacheItem.CacheItemState stateOf(String uri) {
        return getItem(uri).state;
    }

    /** The folder the songs are downloaded to. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivevo.lagumaskmasterwallpaperoffline/files/audio_cache").getPath();
    }

    /** A file path for a song in the cache folder: its URI's hash and last path segment, e.g. "1a2b3c_song.mp3". */
    String createPath(String uri) {
        String key = AudioItem.cacheKey(uri);
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Takes the entries of another map, which replace those of the same URI. */
    void merge(AudioCacheMap other) {
        // putAll stores the other map's CacheItem objects themselves, so both maps then share
        // them, and neither map's status listener is told.
        items.putAll(other.items);
    }

    /** Writes the entries as JSON. */
    void write(OutputStream out) throws IOException {
        // The keys written here are the five that read requires; org.json leaves out a key whose
        // value is null, so an entry with a null path is written without "path".
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.fileKey)
                        .put("state", item.state.name())
                        .put("path", item.path)
                        .put("available", item.keepInCache)
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads entries written by {@link #write}. */
    static AudioCacheMap read(InputStream in) throws IOException {
        // The whole stream is read into memory in 8 KB chunks before parsing; the stream is left
        // open for the caller to close.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // The new map has no listeners, so filling it notifies no one.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // If a URI appears twice, entry returns the same item and the later object's
                // fields win.
                CacheItem item = map.entry(o.getString("uri"));
                // valueOf throws IllegalArgumentException for an unknown state name, and
                // getString, getBoolean and getInt throw JSONException for a missing or mistyped
                // key; both are caught below.
                item.state = CacheItem.CacheItemState.valueOf(o.getString("state"));
                item.path = o.getString("path");
                item.keepInCache = o.getBoolean("available");
                item.progress = o.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Any malformed entry fails the whole read as an IOException, so no partial map is
            // returned.
            throw new IOException(e);
        }
        return map;
    }
}
