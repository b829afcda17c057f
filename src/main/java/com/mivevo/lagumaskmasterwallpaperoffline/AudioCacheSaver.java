/*
 * Runs as a foreground service and writes the cache map that AudioCacheService holds under the
 * FILENAME extra into the private file of that name. When done it sends a local broadcast ending
 * in SAVED or ERROR that carries the file name. foregroundNotification is shared with
 * AudioCacheUpdater.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map stored under a file name into that file, and reports SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivevo.lagumaskmasterwallpaperoffline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service that was started in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Built on the "audio_cache" channel ID, with a string-resource title and the system
        // download icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once per service instance, before any intent is handled; both cache services
        // use the same notification ID.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // If no map is registered under this name, the result stays ERROR and the file is not
        // touched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // The failure is only logged, and result stays ERROR.
                e.printStackTrace();
            }
        }
        // The outcome is the last segment of the action, for example
        // "...AudioCacheSaver.broadcast.SAVED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
