/*
 * Picks a row's ringtone, notification or alarm item from its context menu, then checks the system
 * default of that kind. The default must name a MediaStore entry flagged for that kind whose bytes
 * equal the song asset. The other cases check that a live stream or removed storage is refused
 * with a toast. Before each test, external storage is mounted and WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE are granted, since the refusal case removes storage to trigger its toast.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** Setting a song as the ringtone, notification sound or alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Host host = new Host();

    @Before
    public void grantPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The MediaStore entry a default sound names: whether it is of the kind asked for, and its file's bytes. */
    private byte[] defaultSound(int type, String kindColumn) throws Exception {
        // Polls until a default of that type exists rather than assuming it is set when
        // contextMenu returns.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] { kindColumn }, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The kind column, such as IS_RINGTONE or IS_ALARM, holds 1 when the entry is flagged
            // for that use.
            assertEquals(1, cursor.getInt(0));
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // Every byte is returned, so the caller's assertArrayEquals checks that the whole file
            // was copied, not just its name.
            return in.readAllBytes();
        }
    }

    private byte[] song(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio616642/playlist_1061337_898768_616642/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aSongBecomesTheDefaultRingtoneAndAlarm() throws Exception {
        Activity screen = host.launch("Songs");
        // Group 1 is the ringtone item and group 3 the alarm item; row 2 is the third song, so its
        // bytes are song_3.wav's.
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 1);
        assertArrayEquals(song("song_1.wav"), defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 2), 3);
        assertArrayEquals(song("song_3.wav"), defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithItsToast() throws Exception {
        ModesAndShareTest.savePlaylist(host.app, System.currentTimeMillis(),
                ModesAndShareTest.song("http://127.0.0.1:1/stream", "Radio", AudioItem.AudioItemType.LIVE_STREAM));
        Activity screen = host.launch("Songs");
        // Group 2 is the notification-sound item; for a LIVE_STREAM row it only shows a toast.
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 1);
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // No service has been started by the refused request.
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }
}
