/*
 * Holds the songs screen tests and the static helpers text, row, contextMenu and click that the
 * other test classes call. Each helper that acts on the screen idles the Host afterwards, so work
 * posted by the action has run before the caller asserts. The tests play songs through
 * AudioService, move its main looper forward past a song's end and check the resulting state
 * against the repeat mode. They also check TimeFormatter directly.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The songs screen, its controls and playback through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class SongsScreenTest {

    private final Host host = new Host();

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static View row(Activity screen, int index) {
        // Returns the laid-out child at that index; 0 is the first row shown.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Opens a view's context menu and selects its item of a group, as a long press and a tap do. */
    static void contextMenu(Host host, Activity screen, View view, int group) {
        // Fills a menu from the view's own context-menu code, as a long press would. Then it
        // selects the first item in the group; the tests use group ids to name items (1 ringtone,
        // 2 notification, 3 alarm, 4 share, 6 track info).
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.idle();
                return;
            }
        }
        // Fails the test rather than returning quietly when the row offers no item in that group.
        fail("no menu item in group " + group);
    }

    static void click(Host host, Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    @Test
    public void opensFromLauncherWithARowPerTrack() throws Exception {
        Activity screen = host.launch("Songs");
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Second Song", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        // Nothing has played yet, so the player shows "No track".
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatSong() throws Exception {
        Activity screen = host.launch("Songs");
        row(screen, 1).performClick();
        host.idle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second Song", text(screen, R.id.track_title));
        // TimeFormatter drops the milliseconds, so "0:03" means the second song lasts from 3000 up
        // to 3999 ms.
        assertEquals("0:03", text(screen, R.id.time_total));
        // While a song plays, the play button is hidden and the pause button shown in its place.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsReachTheStatesTheyName() throws Exception {
        Activity screen = host.launch("Songs");
        AudioService service = host.service(AudioService.class);
        click(host, screen, R.id.play);
        assertEquals("First Song", service.getTitle());
        click(host, screen, R.id.next);
        assertEquals("Second Song", text(screen, R.id.track_title));
        click(host, screen, R.id.prev);
        // Prev from the second song goes back to index 0.
        assertEquals(0, service.getPlaylist().currentIndex());
        click(host, screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(host, screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(host, screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void theEndOfTheLastSongFollowsTheRepeatMode() throws Exception {
        Activity screen = host.launch("Songs");
        AudioService service = host.service(AudioService.class);
        // 100 ms past Host.SONG_MS, so the looper runs beyond the end of the song.
        Duration song = Duration.ofMillis(Host.SONG_MS + 100);

        row(screen, 2).performClick();
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(song);
        // With repeat OFF, the end of the last song stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // One click sets ONE_TRACK, so the third song starts again and the index stays 2.
        click(host, screen, R.id.indicator_repeat);
        row(screen, 2).performClick();
        host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(song);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().currentIndex());

        // A second click sets ALL_TRACKS, so the end of the last song wraps to index 0.
        click(host, screen, R.id.indicator_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(song);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().currentIndex());
    }

    @Test
    public void timesAreMinutesAndSecondsOrHours() {
        // A negative time shows as 0:00. 59999 ms truncates to 0:59, and 65000 gives 1:05 with the
        // seconds padded to two digits. 3723000 ms is 1 h 2 min 3 s, shown as 1:02:03 with the
        // minutes padded once hours appear.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
