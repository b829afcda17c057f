/*
 * Drives AudioCacheService and FileDownloader with started intents against a local HttpServer that
 * has three paths. /song.mp3 serves the full song, /page serves a 5-byte HTML page, and /slow.mp3
 * sends half of its body and then waits on a latch. A receiver registered on LocalBroadcastManager
 * records every cache and loader broadcast, and the tests wait for these records through
 * Host.await or pump. They cover downloading and deleting, an HTML answer treated as an error,
 * saving and reloading the cache file, and cancelling a transfer with and without extras.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The offline song cache: AudioCacheService with FileDownloader, its saver and loader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PREFIX = "com.mivevo.lagumaskmasterwallpaperoffline.";
    /**
     * Filled with the byte 7 by the constructor, so a downloaded file can be compared with it byte
     * for byte.
     */
    private static final byte[] SONG = new byte[100000];

    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds back the second half of /slow.mp3; the cancel tests or stopServer count it down so the
     * handler thread can finish.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;
    /**
     * The same instance that Host delivers intents to, since Host keeps one service per class.
     */
    private final AudioCacheService cache;

    public AudioCacheTest() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Reports the shared storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The length 5 matches the five bytes of "<p/>\n" exactly.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("<p/>\n".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 200000 bytes but sends only the first 100000 until the latch is released,
            // so the client holds a partial download that is still open.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG);
            body.flush();
            // Waits at most ten seconds; if the client has already closed the connection, the
            // second write throws and is ignored.
            try {
                released.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listing CATEGORY_DEFAULT lets the broadcasts that carry that category match this filter.
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE" }) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created after the receiver is registered, so broadcasts sent while the service is being
        // created are recorded too.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // Released first so that a blocked /slow.mp3 handler returns; stop(0) does not wait for
        // exchanges still running.
        released.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An action such as "DOWNLOAD" becomes PREFIX + "AudioCache.action.DOWNLOAD", and the extra
     * becomes PREFIX + "extra." + extra. The intent is only queued until Host.deliver hands it to
     * the service.
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
    }

    private boolean received(String action) {
        // Matches the whole action after the prefix, such as "AudioCache.broadcast.DOWNLOADED",
        // among every broadcast recorded since the start or since the last clear.
        return broadcasts.stream().anyMatch(intent -> intent.getAction().equals(PREFIX + action));
    }

    @Test
    public void aDownloadLandsAtItsEntrysPathAndDeleteRemovesIt() throws Exception {
        String song = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", song);
        host.await(() -> received("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(cache.isAvailable(song));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(song).state);
        File file = new File(cache.getPath(song));
        // The file lies under the directory that AudioCacheMap reports.
        assertTrue(file.getPath().startsWith(new AudioCacheMap(null).getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // a song already in the cache is not downloaded again and leaves no download notification
        send("DOWNLOAD", "FROM_URI", song);
        // Runs the second request to its end so that the foreground state can be checked.
        host.idle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DELETE", "FROM_URI", song);
        host.await(() -> received("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isAvailable(song));
    }

    @Test
    public void anHtmlAnswerEndsInTheErrorBroadcast() throws Exception {
        String page = url("/page");
        send("DOWNLOAD", "FROM_URI", page);
        // The HTML answer must end in the ERROR broadcast; it must not produce a downloaded entry.
        host.await(() -> received("AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isAvailable(page));
    }

    @Test
    public void savedEntriesLoadBack() throws Exception {
        String song = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", song);
        host.await(() -> received("AudioCache.broadcast.DOWNLOADED"));
        send("SAVE_CACHE", "FILENAME", "songs.dat");
        // Only hands the save to the service, without waiting, so the status change below can land
        // while the save is running.
        host.deliver();
        // a change made while the save runs is saved by the next save of changes
        Thread.sleep(5);
        // Marks the entry changed after the first save has begun.
        cache.setStatus(song, CacheItem.CacheItemState.READY);
        host.await(() -> received("AudioCache.broadcast.SAVED"));
        // Cleared so that the next wait sees only the second SAVED broadcast.
        broadcasts.clear();
        // ONLY_IF_CHANGED still saves here, because of the change made during the first save.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "songs.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.await(() -> received("AudioCache.broadcast.SAVED"));

        // Clears the registry entry for that name, so the wait below sees only the reloaded map.
        AudioCacheService.putCache("songs.dat", null);
        send("LOAD_CACHE", "FILENAME", "songs.dat");
        host.await(() -> AudioCacheService.getCache("songs.dat") != null);
        AudioCacheMap loaded = AudioCacheService.getCache("songs.dat");
        assertTrue(loaded.isAvailable(song));
        assertEquals(cache.getPath(song), loaded.getPath(song));
        assertEquals(CacheItem.CacheItemState.READY, loaded.stateOf(song));
        // the first load makes that file the service's cache, and it can be loaded again
        assertEquals("songs.dat", cache.currentFilename);
        AudioCacheService.putCache("songs.dat", null);
        send("LOAD_CACHE", "FILENAME", "songs.dat");
        host.await(() -> AudioCacheService.getCache("songs.dat") != null);

        // A file that does not exist ends in FILE_NOT_FOUND and registers no map.
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        host.await(() -> received("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertNull(AudioCacheService.getCache("missing.dat"));
    }

    /** Hands on intents and runs the main thread while a download blocks its service's thread. */
    private void pump(BooleanSupplier condition) throws InterruptedException {
        // Fails through an assertion after ten seconds. Unlike Host.await, it does not idle
        // background loopers.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            host.deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Starts the download of /slow.mp3 and returns its file once its first half is written. */
    private File startSlowDownload(String slow) throws InterruptedException {
        send("DOWNLOAD", "FROM_URI", slow);
        host.deliver();
        // The entry's path is known as soon as the intent is delivered, and a non-empty file shows
        // that the first half has arrived.
        File file = new File(cache.getItem(slow).path);
        pump(() -> file.length() > 0);
        return file;
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        String slow = url("/slow.mp3");
        File file = startSlowDownload(slow);

        // Names the transfer to cancel by its URI.
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", slow));
        pump(() -> cache.getItem(slow).state == CacheItem.CacheItemState.CANCELLED);
        // one cancelled download leaves the downloader running for the others
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        // Letting the server finish should still leave no file and no DOWNLOADED broadcast for the
        // cancelled transfer.
        released.countDown();
        pump(() -> !file.exists());
        assertFalse(received("AudioCache.broadcast.DOWNLOADED"));

        // the next download is downloaded, after the cancel, which is no download of its own
        String song = url("/song.mp3");
        // A new download after the cancel completes, while the cancelled entry stays CANCELLED and
        // no ERROR is sent.
        send("DOWNLOAD", "FROM_URI", song);
        pump(() -> cache.isAvailable(song));
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(slow).state);
        assertFalse(received("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void aCancelWithoutExtrasStopsTheTransfer() throws Exception {
        String slow = url("/slow.mp3");
        File file = startSlowDownload(slow);

        // A cancel with no extras at all still ends the running transfer.
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        pump(() -> cache.getItem(slow).state == CacheItem.CacheItemState.CANCELLED);
        released.countDown();
        pump(() -> !file.exists());
    }
}
