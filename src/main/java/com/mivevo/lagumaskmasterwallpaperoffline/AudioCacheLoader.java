/*
 * Reads a cache map from the private file named in the FILENAME extra and registers it with
 * AudioCacheService under that same name. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the request's
 * MERGE_AND_DELETE flag.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a map that it stores under the file's name with
 * {@link AudioCacheService#putCache}, and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivevo.lagumaskmasterwallpaperoffline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            InputStream in = openFileInput(filename);
            try {
                // The stream is closed even when parsing fails; AudioCacheMap.read turns malformed
                // JSON into an IOException, so a corrupt file reports ERROR and registers nothing.
                AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A file that does not exist is reported apart from other read failures, so receivers
            // can tell a cache that was never saved from one that could not be read.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action's last segment, for example
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND", so a receiver filters for each outcome
        // separately.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // The flag is passed back unchanged, false when the request lacked it, so the receiver can
        // decide what to do with the loaded map.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
