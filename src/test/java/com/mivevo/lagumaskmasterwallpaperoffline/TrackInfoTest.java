/*
 * Opens the track info item, group 6, from a row's context menu, waits for the AlertDialog and
 * reads which fields are visible and what they say. A song's tags are given to
 * ShadowMediaMetadataRetriever under a DataSource built from the asset. A live stream's status
 * comes from a local HttpServer that stopServer shuts down after each test. The last tests check
 * the progress dialog around loading and TrackMetadata.parse on its own.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The track info of a song's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    /**
     * Set only by serveStatusPage, so it stays null in tests without a stream.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static AlertDialog trackDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while the latest dialog is a progress dialog or not showing, so await can
        // poll until the track dialog appears.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field gives null, so assertNull means the dialog hides that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves a stream server's status page at /stream/7.html on 127.0.0.1 and returns the stream's URL. */
    private String serveStatusPage(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream/7.html", exchange -> {
            byte[] page = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The URL stops at /stream; the only page served is /stream/7.html below it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void aSongWithTagsShowsThemAgainAfterTheScreenIsRecreated() throws Exception {
        // Builds keys from the offset instead of the descriptor object, so metadata added for this
        // asset matches when the same asset is opened again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio616642/playlist_1061337_898768_616642/song_2.wav");
        // Uses the asset's own descriptor, start offset and length, as the app gives them for a
        // song stored inside the APK.
        DataSource song = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Activity screen = host.launch("Songs");
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 1), 6);
        host.await(() -> trackDialog() != null);
        AlertDialog dialog = trackDialog();
        assertEquals("Second Song", shown(dialog, R.id.title_text));
        assertEquals("The Artist", shown(dialog, R.id.artist_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        // The song has no album tag, so the album field is hidden.
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("A short tone in C", shown(dialog, R.id.description_text));

        // After recreate the dialog is shown again with the same artist, so the tags survive the
        // new screen.
        host.controller.recreate();
        host.idle();
        assertEquals("The Artist", shown(trackDialog(), R.id.artist_text));
    }

    @Test
    public void aScreenRecreatedWhileItsSavedPlaylistLoadsStillShowsTheTrack() throws Exception {
        ModesAndShareTest.savePlaylist(host.app, System.currentTimeMillis(),
                ModesAndShareTest.song("song_2.wav", "Saved Song", AudioItem.AudioItemType.AUDIO_FILE));
        Activity screen = host.launch("Songs");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        SongsScreenTest.row(screen, 0).createContextMenu(menu);
        // the track info item, chosen with no idling, so its progress dialog still shows
        assertEquals(6, menu.getItem(0).getGroupId());
        screen.onContextItemSelected(menu.getItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.controller.recreate();
        // Android shows the managed progress dialog again, before the saved playlist has loaded
        host.controller.get().showDialog(3);
        host.await(() -> trackDialog() != null);
        // The saved title, not the default "Second Song", shows the dialog waited for the saved
        // playlist.
        assertEquals("Saved Song", shown(trackDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        // The fields in order are 5 current listeners, 1 online, 9 peak, 100 max, 3 unique and 128
        // kbps, then the title. The title's own comma stays part of it.
        String stream = serveStatusPage("<html><body>5,1,9,100,3,128,Live Song, Part 2</body></html>");
        ModesAndShareTest.savePlaylist(host.app, System.currentTimeMillis(),
                ModesAndShareTest.song(stream, "Radio", AudioItem.AudioItemType.LIVE_STREAM));
        Activity screen = host.launch("Songs");
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 6);
        host.await(() -> trackDialog() != null);
        String status = shown(trackDialog(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online"));
        assertTrue(status, status.contains("Listeners: 5 (3 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(shown(trackDialog(), R.id.title_text).endsWith("Live Song, Part 2"));
    }

    @Test
    public void anUnreachableStatusPageDismissesTheProgressDialogOnly() throws Exception {
        // Appending /elsewhere means no request made from this URL can match the one context at
        // /stream/7.html.
        String stream = serveStatusPage("") + "/elsewhere";
        ModesAndShareTest.savePlaylist(host.app, System.currentTimeMillis(),
                ModesAndShareTest.song(stream, "Radio", AudioItem.AudioItemType.LIVE_STREAM));
        Activity screen = host.launch("Songs");
        SongsScreenTest.contextMenu(host, screen, SongsScreenTest.row(screen, 0), 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        host.await(() -> shadowOf(screen).getDialogById(3) == null);
        // The failure removed the progress dialog but no track dialog was shown.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
    }

    @Test
    public void theStatusPageIsParsedIntoItsSevenFields() {
        // The HTML tags are dropped even in upper case, " 0" reads as 0, and everything after the
        // sixth comma stays the description.
        TrackMetadata metadata = TrackMetadata.parse("<HTML><body>12, 0,30,500,7,64,A, B</body></HTML>");
        assertEquals(12, metadata.currentListeners);
        assertEquals(0, metadata.online);
        assertEquals(30, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(7, metadata.listenerCount);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getDescription());
        // Only six fields are given, so there is no description and parse returns null.
        assertNull(TrackMetadata.parse("<html>1,1,1,1,1,128</html>"));
        // A field that is not a number, here "up", also makes parse return null.
        assertNull(TrackMetadata.parse("1,up,1,1,1,128,Song"));
    }
}
