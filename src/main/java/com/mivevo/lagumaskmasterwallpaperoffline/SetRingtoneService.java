/*
 * Handles each intent on IntentService's worker thread. It reads the song, an optional asset
 * folder and the sound type from the extras, copies the song's bytes into the public folder for
 * that type, registers the copy in MediaStore and makes it the default for the type. From Android
 * 10 on, the MediaStore row is created first and written through the resolver; before that, the
 * file is written first and the row is inserted with its path. The outcome is a local broadcast,
 * either RINGTONE_SET with the content URI or ERROR with the exception's message, and both carry
 * the type.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a song the device's default ringtone, notification sound or alarm: copies it into the
 * public folder for that kind of sound, registers it in MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra and action, both those read and those broadcast, so senders and
     * receivers must build the same strings.
     */
    private static final String PREFIX = "com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Notification goes to DIRECTORY_NOTIFICATIONS, alarm to DIRECTORY_ALARMS and any
            // other value to DIRECTORY_RINGTONES. For example TYPE_ALARM gives DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment names the copy, so "songs/a.mp3" becomes "a.mp3".
            String name = new File(item.uri).getName();
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension alone, and it is null for an extension the guesser does
            // not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For each of the three known types exactly one of these flags is true; any other type
            // value sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 on, MediaStore places the file in the folder; before, the app writes it there.
            Uri uri = null;
            // Only one of uri and file is set, depending on the branch taken; a null uri further
            // down marks the pre-Android 10 path.
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null insert means MediaStore refused the row, and the IOException turns that
                // into the ERROR broadcast.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; if the folder cannot be made, FileOutputStream throws an
                // IOException, which is caught below.
                dir.mkdirs();
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }

            // An asset is opened as folder + "/" + uri when the folder is non-empty, for example
            // "music" and "a.mp3" give "music/a.mp3". Any other item is read as a file path.
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new FileInputStream(item.uri);
            }
            // Copies 8 KiB at a time until read returns -1; the finally block closes both streams
            // even when the copy throws.
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }

            // On this path the row is inserted only once the file is complete, with DATA holding
            // the absolute path, and getContentUriForPath picks the table from that path.
            if (uri == null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
            }
            // Any RuntimeException from here or above, such as a null item, also ends in the ERROR
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so the error extra is always
            // present.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the try, so an error broadcast still tells which kind of sound failed.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
