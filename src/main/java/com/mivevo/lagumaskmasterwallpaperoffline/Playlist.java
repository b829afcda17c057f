package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The songs of a screen, with the current song and the order and repeat modes they play in.
 * The asset folder of bundled songs is the playlist's id.
 */
public class Playlist {

    enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistUpdatePolicy { AUTOMATIC }

    enum PlaylistType { AUDIO }

    /** Who moves to another song: the user, or the end of the song. */
    enum AdvanceSource { MANUAL, AUTOMATIC }

    /** The file the songs screen saves its playlist in. */
    static final String FILE_NAME = "Audio616642_playlist.json";

    /**
     * Shared by all playlists and replaced by reset(), so orders shuffled afterwards start from a
     * fresh sequence.
     */
    private static Random random = new Random();

    String id;
    PlaylistType type;
    String name;
    String title;
    String annotation;
    String creator;
    String image;
    String ownerClassName;
    String folder;
    PlaylistUpdatePolicy updatePolicy;
    PlaybackOrder playbackOrder;
    RepeatMode repeatMode;
    PlaylistBuilder.PlaylistBuildState buildState;
    long timestamp;
    List<AudioItem> items;
    List<AudioItem> shuffledItems;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current song; itemAt and currentItem then give null.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        type = builder.type;
        name = builder.name;
        title = builder.title;
        annotation = builder.annotation;
        creator = builder.creator;
        image = builder.image;
        ownerClassName = builder.ownerClassName;
        // The folder always equals the id, so a loaded playlist gets its folder back from its
        // saved id.
        folder = builder.id;
        updatePolicy = builder.updatePolicy;
        playbackOrder = builder.playbackOrder;
        repeatMode = builder.repeatMode;
        buildState = builder.buildState;
        timestamp = builder.timestamp;
        // A builder without songs gives an empty list, never null, so size() and the moves still
        // work.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        // A shuffled playlist gets its order at once. A sequential one leaves shuffledItems null
        // until shuffle order is used.
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            shuffle();
        }
    }

    /** Makes the playlist a {@link PlaylistFile} has loaded. */
    Playlist(PlaylistFile file, Context context) {
        // context is not used. Every field comes from the file's builder, which holds whatever
        // load() set before it finished or stopped.
        this(file.builder);
    }

    /** Whether the songs screen's playlist has been saved. */
    static boolean isSaved(Context context) {
        // Only checks that the file exists; it may still fail to load.
        return context.getFileStreamPath(FILE_NAME).exists();
    }

    /** Starts the shuffle orders made from now on from a new random sequence. */
    static void reset() {
        random = new Random();
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // The index must also be in range, so -1 never counts as current, even when it is the
        // stored index.
        return index == currentIndex && isValidIndex(index);
    }

    /** Whether another playlist is the same one, by id. */
    boolean matches(Playlist other) {
        // Two playlists whose ids are both null match each other.
        return other != null && ObjectsCompat.equals(id, other.id);
    }

    /** Makes a new random order of all the songs. */
    void shuffle() {
        // Shuffles a copy, so items keeps its given order.
        shuffledItems = new ArrayList<AudioItem>(items);
        Collections.shuffle(shuffledItems, random);
    }

    /** The songs in the order they play in. */
    private List<AudioItem> playOrder() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // A new order is made when there is none yet or the song count differs from it.
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return items;
    }

    /**
     * Moves to the next song in the play order. At the end of a song, repeat one stays on it, and
     * past the last song only repeat all goes back to the first; the user always wraps around.
     * @return {@code false} if there is no song to go on with.
     */
    boolean advance(AdvanceSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat one holds the song only at its end and only if there is a current song; the
        // user's next still moves on.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<AudioItem> order = playOrder();
        // With no current song indexOf gives -1, so the move goes to position 0, the first song of
        // the order.
        int position = order.indexOf(currentItem()) + 1;
        if (position >= order.size()) {
            // For example, with 3 songs the position after the last is 3. The end of a song stops
            // there unless repeat all is on, while the user's next goes to position 0.
            if (source == AdvanceSource.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // The stored index is into items, not into the play order.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /** Moves to the previous song in the play order, from the first to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<AudioItem> order = playOrder();
        // With no current song this is -1 - 1 = -2, which goes to the last song, the same as
        // moving back from the first.
        int position = order.indexOf(currentItem()) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /** Builds a playlist, from the screen's track arrays or field by field. */
    static final class PlaylistBuilder {

        enum PlaylistBuildState { PENDING, RUNNING, BUILDING, COMPLETE, CANCELLED }

        String id;
        PlaylistType type = PlaylistType.AUDIO;
        String name;
        String title;
        String annotation;
        String creator;
        String image;
        String ownerClassName;
        PlaylistUpdatePolicy updatePolicy = PlaylistUpdatePolicy.AUTOMATIC;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that cancel() from another thread is seen by addTracks between songs.
         */
        volatile PlaylistBuildState buildState = PlaylistBuildState.PENDING;
        long timestamp;
        List<AudioItem> items;

        /**
         * Every field keeps its default; context is not used.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, PlaylistType type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Adds a song for each file name, with the title, description and type name at the same
         * index; arrays of different lengths add no songs. A cancel stops the adding.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Starting a build overwrites a cancel made before it.
            buildState = PlaylistBuildState.RUNNING;
            // Songs from any earlier call are replaced.
            items = new ArrayList<AudioItem>();
            // If the lengths differ, no song is added, yet the build still ends COMPLETE with an
            // empty list.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    // A cancel returns the songs added so far, with the state left CANCELLED and
                    // the timestamp not set.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    item.fileName = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // The type name must match an AudioItemType constant exactly, or valueOf
                    // throws.
                    item.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(item.build());
                }
            }
            // Set only when the build completes; the saved file keeps this time.
            timestamp = System.currentTimeMillis();
            buildState = PlaylistBuildState.COMPLETE;
            return this;
        }

        void cancel() {
            buildState = PlaylistBuildState.CANCELLED;
        }

        boolean isCancelled() {
            return buildState == PlaylistBuildState.CANCELLED;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /** Writes a playlist to a file as JSON, and loads one back. */
    static final class PlaylistFile {

        enum State { READY, LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a state set from another thread, such as CANCELLED, is seen by a load in
         * progress.
         */
        volatile State state = State.READY;
        long timestamp;
        private final Playlist playlist;
        /**
         * Filled by load() and read by Playlist(PlaylistFile, Context). Its id stays null until a
         * load sets it.
         */
        private final PlaylistBuilder builder = new PlaylistBuilder(null, PlaylistType.AUDIO);

        PlaylistFile() {
            // A file made this way can only load, because write() needs a playlist.
            playlist = null;
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            // Copied when the file is made, so later changes to the playlist's timestamp are not
            // seen.
            this.timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Loads the playlist in a private file of the app; a file that is not JSON fails the load. */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException from here, with the state left at
            // LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Checked once, after the whole file is read, so a cancel does not cut the read short.
            if (isCancelled()) {
                return;
            }
            try {
                // Empty or non-JSON text throws JSONException, and the load ends FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                builder.id = string(json, "id");
                // Enum fields need an exact constant name; a missing key or an unknown name fails
                // the load.
                builder.type = PlaylistType.valueOf(json.getString("type"));
                builder.name = string(json, "name");
                builder.title = string(json, "title");
                builder.annotation = string(json, "annotation");
                builder.creator = string(json, "creator");
                builder.image = string(json, "image");
                builder.ownerClassName = string(json, "ownerClassName");
                builder.updatePolicy = PlaylistUpdatePolicy.valueOf(json.getString("updatePolicy"));
                builder.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The file's time becomes both the builder's timestamp and this file's.
                builder.timestamp = timestamp = json.getLong("timestamp");
                builder.items = new ArrayList<AudioItem>();
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    item.type = AudioItem.AudioItemType.valueOf(o.getString("type"));
                    // The saved "uri" is read back as the item's file name.
                    item.fileName = string(o, "uri");
                    item.title = string(o, "title");
                    item.description = string(o, "description");
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    builder.items.add(item.build());
                }
                // Set last, so a load that fails partway leaves the builder PENDING, with the
                // fields set so far.
                builder.buildState = PlaylistBuilder.PlaylistBuildState.COMPLETE;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /** Writes the playlist given to the constructor. */
        void write(DataOutputStream out) throws IOException {
            try {
                // JSONObject.put drops a key whose value is null, so string() reads that field
                // back as null.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("type", playlist.type.name())
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("annotation", playlist.annotation)
                        .put("creator", playlist.creator)
                        .put("image", playlist.image)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("updatePolicy", playlist.updatePolicy.name())
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("type", item.type.name())
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                json.put("items", items);
                // Written as UTF-8, the charset load() decodes with.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String key) {
            // A missing key or a JSON null gives null, where optString alone would give "" or
            // "null". A number such as 1999 comes back as "1999".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
