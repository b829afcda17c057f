/*
 * Drives Audio616642_PlaylistManager by starting it with intents whose actions are MANAGER +
 * "action." + a name, carrying extras under the EXTRA prefix. It then reads the manager's answers
 * through a LocalBroadcastManager receiver that the constructor registers. send clears the
 * collected broadcasts, starts the service, polls the Host until one arrives and returns the
 * first. The tests also read the manager's static current playlist and status, and launch the
 * songs screen to check that it shows what the manager holds.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Audio616642_PlaylistManager's LOAD, EXPAND and SAVE, and the songs screen's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String MANAGER = "com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.";
    /**
     * Extras are named EXTRA + a key such as FILENAME, MAX_AGE_MILLISECS or STATUS.
     */
    private static final String EXTRA = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Filled by the receiver and emptied by send, so get(0) is the first answer to the latest
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only if it holds every category the intent has, so DEFAULT is
        // added in case the manager's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // Registered in the constructor, so the receiver is listening before any test method sends
        // an action.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the manager an action and returns the broadcast it answers with. */
    private Intent send(String action, long maxAge) throws Exception {
        broadcasts.clear();
        // A maxAge of 86400000 is one day in milliseconds; the tests that pass 0 only check that
        // an answer comes back.
        host.app.startService(new Intent(MANAGER + "action." + action, null, host.app, Audio616642_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", Playlist.FILE_NAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // Without the wait, get(0) could run before the manager has answered and throw on an empty
        // list.
        host.await(() -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    /**
     * getChildCount counts only the row views that are laid out, so only those titles are
     * returned.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aSavedPlaylistLoadsBackAndTheScreenShowsIt() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio616642/playlist_1061337_898768_616642", Playlist.PlaylistType.AUDIO);
        // Parallel arrays are given by index: files, titles, descriptions, then types. Index 1 is
        // the remote URL, titled Remote, with description "two".
        builder.addTracks(new String[] { "song_2.wav", "https://127.0.0.1/remote.mp3" }, new String[] { "Kept", "Remote" },
                new String[] { "one", "two" }, new String[] { "AUDIO_FILE", "AUDIO_FILE" });
        Audio616642_PlaylistManager.setCurrentPlaylist(builder.build());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", send("SAVE", 0).getAction());

        // Clearing the current playlist means the LOAD that follows must read the file SAVE wrote.
        Audio616642_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", send("LOAD", 0).getAction());
        Playlist loaded = Audio616642_PlaylistManager.getCurrentPlaylist();
        assertEquals(builder.items, loaded.items);
        assertEquals("two", loaded.itemAt(1).description);
        assertEquals(PlaylistStatus.FRESH, Audio616642_PlaylistManager.getStatus(host.app));

        assertEquals(List.of("Kept", "Remote"), rows(host.launch("Songs")));
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        // No playlist file is written in this test, so LOAD reports NOT_FOUND in the STATUS extra.
        Intent answer = send("LOAD", 0);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theExpandedPlaylistReachesTheAudioService() throws Exception {
        // An empty playlist is given to both the service and the manager, so any items the service
        // ends up with came from EXPAND.
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder("Audio616642/playlist_1061337_898768_616642", Playlist.PlaylistType.AUDIO);
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(placeholder.build());
        Audio616642_PlaylistManager.setCurrentPlaylist(placeholder.build());
        // send only puts FILENAME and MAX_AGE_MILLISECS, so EXPAND's four string-array resource
        // ids are sent by hand.
        host.app.startService(new Intent(MANAGER + "action.EXPAND", null, host.app, Audio616642_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616642_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616642_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616642_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616642_track_types));
        host.await(() -> !broadcasts.isEmpty());
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // The three items match the three entries of the track arrays.
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void aStalePlaylistIsExpandedFromTheArraysAndSaved() throws Exception {
        // 2 × 86400000 ms is two days. With a one-day maximum age the file is too old, so LOAD
        // reports STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        ModesAndShareTest.savePlaylist(host.app, twoDaysAgo,
                ModesAndShareTest.song("song_1.wav", "Old", AudioItem.AudioItemType.AUDIO_FILE));
        assertEquals("STALE", send("LOAD", 86400000L).getStringExtra(EXTRA + "STATUS"));

        Activity screen = host.launch("Songs");
        // The old "Old" song is gone and the three songs from the arrays are shown instead; status
        // SAVED shows the expanded playlist was written.
        assertEquals(List.of("First Song", "Second Song", "Third Song"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio616642_PlaylistManager.getStatus(host.app));
        send("LOAD", 86400000L);
        assertEquals(3, Audio616642_PlaylistManager.getCurrentPlaylist().size());
        // Loading again gives three songs stamped later than the stale file, so the new file
        // replaced the two-day-old one.
        assertTrue(Audio616642_PlaylistManager.getCurrentPlaylist().timestamp > twoDaysAgo);
    }
}
