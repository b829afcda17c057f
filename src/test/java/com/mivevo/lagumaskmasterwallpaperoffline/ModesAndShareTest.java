/*
 * Launches the songs screen through a Host, clicks its shuffle and repeat indicators or picks a
 * row's share item, then checks the toast, the AudioService's playlist state and the sent intent.
 * The static helpers savePlaylist and song are also called by PlaylistManagerTest, RingtoneTest
 * and TrackInfoTest. Those tests use them to write a playlist file before launching a screen, so
 * the screen shows those songs instead of the three defaults.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Shuffle and repeat modes of the songs screen, and sharing a song. */
@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts from its own Host.
     */
    private final Host host = new Host();

    /** Saves a playlist as the songs screen's saved playlist, in the app's own file format. */
    static void savePlaylist(Context context, long timestamp, AudioItem... items) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The same id the other tests give PlaylistBuilder; it is also the asset folder that
        // RingtoneTest reads the song files from.
        builder.id = "Audio616642/playlist_1061337_898768_616642";
        builder.ownerClassName = Audio616642.class.getName();
        // Callers choose the age of the file: PlaylistManagerTest passes two days ago and a
        // one-day maximum age to get a STALE load.
        builder.timestamp = timestamp;
        // Arrays.asList returns a fixed-size view, so the items are copied into an ArrayList the
        // playlist can grow or shrink.
        builder.items = new ArrayList<>(Arrays.asList(items));
        // Written with MODE_PRIVATE under Playlist.FILE_NAME, the name PlaylistManagerTest sends
        // as the FILENAME extra. The try-with-resources closes the stream, so the file is complete
        // before any screen is launched.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(Playlist.FILE_NAME, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
    }

    static AudioItem song(String uri, String title, AudioItem.AudioItemType type) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        // The uri goes into fileName whatever it is: an asset name such as song_1.wav, or an http
        // URL for a LIVE_STREAM item.
        builder.fileName = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    @Test
    public void aShuffledOrderHoldsEverySongOnceAndNextFollowsIt() throws Exception {
        Activity screen = host.launch("Songs");
        SongsScreenTest.click(host, screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        AudioService service = host.service(AudioService.class);
        // The order is a permutation only if it has three entries and the same set as items; the
        // set test alone would miss a song listed twice.
        List<AudioItem> order = service.getPlaylist().shuffledItems;
        assertEquals(3, order.size());
        assertEquals(new HashSet<>(service.getPlaylist().items), new HashSet<>(order));

        SongsScreenTest.click(host, screen, R.id.play);
        // Playback may start at any place in the shuffled order, so later steps count from
        // wherever the current song sits.
        int position = order.indexOf(service.getCurrentItem());
        for (int i = 1; i <= 3; i++) {
            SongsScreenTest.click(host, screen, R.id.next);
            // Next wraps modulo 3. Starting at position 2, the three clicks expect positions 0, 1
            // and 2, ending on the song that was playing first.
            assertEquals(order.get((position + i) % 3), service.getCurrentItem());
        }
    }

    @Test
    public void theRepeatCycleAndBothModesSurviveANewScreen() throws Exception {
        Activity screen = host.launch("Songs");
        AudioService service = host.service(AudioService.class);
        // Each click moves the repeat mode one step: OFF to ONE_TRACK, then ONE_TRACK to
        // ALL_TRACKS.
        SongsScreenTest.click(host, screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The saved repeat mode and the playlist's own repeatMode are both checked, one after each
        // click.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getSavedRepeatMode());
        SongsScreenTest.click(host, screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        SongsScreenTest.click(host, screen, R.id.indicator_shuffle);

        // The same Host and AudioService are kept, so the new screen must read the modes set on
        // the old one.
        Activity again = host.launch("Songs");
        // The PopupMenu only provides an empty Menu to inflate the options menu into, so
        // onPrepareOptionsMenu can set the checked items.
        Menu menu = new PopupMenu(again, again.findViewById(R.id.recycler)).getMenu();
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        again.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getSavedRepeatMode());
        // After OFF is chosen from the menu, one indicator click gives ONE_TRACK, so the cycle
        // continues from the menu's choice.
        SongsScreenTest.click(host, again, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void sharingASongSendsItsTitleTagsAndUri() throws Exception {
        Activity screen = host.launch("Songs");
        // Group 4 of a row's context menu is the share item.
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to", the title and the file name, when the song has no
        // album or year.
        assertEquals("Listening to First Song song_1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        AudioItem tagged = song("song_1.wav", "Tagged", AudioItem.AudioItemType.AUDIO_FILE);
        // With album and year set, "(Album, 2001)" appears between the title and the file name.
        tagged.album = "Album";
        tagged.year = "2001";
        // This overwrites the saved playlist, so the next launch shows only the tagged song as row
        // 0.
        savePlaylist(host.app, System.currentTimeMillis(), tagged);
        screen = host.launch("Songs");
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 4);
        assertEquals("Listening to Tagged (Album, 2001) song_1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
