/*
 * Runs as a foreground service and marks one song as DOWNLOADED, with its path and availability,
 * in a named cache file. It prefers the map AudioCacheService already holds for that name, and
 * otherwise reads the file or starts from an empty map. The whole map is written back, and a local
 * broadcast ending in SAVED or ERROR returns every extra of the request.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file other than the current one (SET_DOWNLOADED: the file, the
 * song's KEY and the PATH it was downloaded to), and reports SAVED or ERROR with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivevo.lagumaskmasterwallpaperoffline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and
        // saver use.
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            // Updating the registered map changes the copy other code is using, so its status
            // listener sees the change as well.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet is not an error; the song becomes the first
                    // entry of a new map.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and availability are set before the status, so a listener that setStatus
            // notifies already sees the complete entry.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            // If reading the file failed, the code jumps past this point, so a corrupt file is
            // left as it was and ERROR is reported.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras returns the file name, KEY and PATH, so the receiver
        // knows which song the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
