package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves the current playlist on a background thread.
 * It tracks the progress of these operations via a status stored in shared preferences.
 */
public class Audio616642_PlaylistManager extends IntentService {

    // intent actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // intent extras
    private static final String EXTRA_FILENAME = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.FILENAME",
            EXTRA_STATUS = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager";

    // broadcast manager and current playlist reference
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that other components can read the result after the service is destroyed. It is
     * shared process-wide and is replaced on every successful load or expansion.
     */
    private static Playlist currentPlaylist;

    // current playlist status, loader and expander
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    // indicates if the requested operation should be stopped
    private volatile boolean cancelled;

    /**
     * Instantiates the service.
     */
    public Audio616642_PlaylistManager() {
        super(Audio616642_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist (final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     * @return The current playlist, or {@code null} if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the prefix for playlist manager actions.
     * @return String indicating the prefix for playlist manager actions.
     */
    public static String getActionPrefix() {
    	return "com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.";
    }
    
    /**
     * Creates an intent targeted at this class to load the playlist.
     * @param context           The context used to create the intent.
     * @param filename          The name of the file from which the playlist is loaded.
     * @return The intent used to load the playlist data
     */
    static Intent newLoadIntent (final Context context, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio616642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist. Without this extra the
        // default of DateUtils.DAY_IN_MILLIS would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the current playlist status from a shared preference.
     * @param context           The execution context.
     * @return The current playlist status as stored in a shared preference, or
     * {@link PlaylistStatus#UNKNOWN} if not available. 
     */
    static PlaylistStatus getStatus (final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored name is parsed with valueOf, so a name that isn't a PlaylistStatus constant
        // throws IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns whether a playlist is being expanded.
     * @param context           The execution context, used to check the playlist status.
     * @return {@code true} if the playlist is currently being expanded; {@code false} otherwise.
     */
    static boolean isExpanding (final ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether a playlist is currently being loaded or expanded.
     * @param context           The execution context, used to check the playlist status.
     * @return {@code true} if the playlist is currently being loaded or expanded; {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether a playlist is currently being saved or expanded.
     * @param context           The execution context, used to check the playlist status.
     * @return {@code true} if the playlist is currently being saved or expanded; {@code false} otherwise.
     */
    static boolean isSavingOrExpanding (final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(Audio616642_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {

        // if there's a long-running operation, flag it as being cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistFile.State.LOADING || loader.state == Playlist.PlaylistFile.State.SAVING)) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.PENDING || expander.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // load playlist from the requested file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, data older than one day counts as
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {

                    // load playlist from file
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel may come from the flag, the loader or the expander; any one of them
                    // reports CANCELLED_LOADING instead of a result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // notify caller about successful load
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers can
                            // read it at once.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        } else {

                            // notify caller that the playlist wasn't loaded
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed, for example STALE or
                            // NOT_FOUND.
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {

                        // playlist loading cancelled, notify caller
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {

                    // there's no filename to load the playlist from, report an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpand;
                    String filename,
                            playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is set and a filename is given. A null
                    // filename passes this check, but savePlaylist rejects it.
                    saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
                            if (this.expander != null) {
                                // The four arrays come from caller-given resource IDs. An ID of 0
                                // means the extra was missing, and getStringArray then throws
                                // Resources.NotFoundException.
                                final String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // check whether the expansion was cancelled
                    if (this.expander != null) {
                        // A cancel during addTracks/build wins over any result, and the method
                        // returns without broadcasting the playlist.
                        if (this.expander.isCancelled()) {

                            // notify caller of cancellation
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    // report the result of the expansion
                    if (playlist != null) {

                        // notify caller about successful expansion
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the playlist over to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // save expanded playlist if requested to by caller
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        // set error status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    // there's no playlist to expand, report an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // save playlist
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must act at once, on the main thread, because onHandleIntent runs queued
            // intents one at a time and a cancel queued there would wait behind the very work it
            // is meant to stop.
            if (ACTION_CANCEL.equals(action)) {

                // cancel any in-progress playlist operations
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on, so the cancel also reaches
        // onHandleIntent, where it does nothing.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * Sets the {@link PlaylistStatus} of the current playlist operation.
     * @param status        The {@link PlaylistStatus} of the current playlist operation.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message related to the specified filename and playlist ID.
     * @param filename          If non-{@code null}, the name of the file
     * related to the error that's occurred.
     * @param playlistId        If non-{@code null}, the ID of the playlist
     * related to the error that's occurred.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the playlist from local storage.
     * @param filename          The name of the file from which the playlist will be loaded.
     * @param maxAgeInMs        The maximum age of the data to be loaded, in milliseconds; if zero,
     * then the age doesn't matter.
     * @return A {@link Playlist} instance containing the playlist data, or
     * {@code null} if the playlist didn't load.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeInMs) {
        Playlist playlist = null;

        // initiate the loading process
        loader = new Playlist.PlaylistFile();
        if (loader != null) {

            // load playlist from the requested file
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // if the load was successful, create a Playlist instance
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.State.FAILED) {
                    // A negative age means the stored timestamp is in the future, and that also
                    // counts as stale. For example, with a 1000 ms limit an age of 1500 ms is
                    // stale.
                    long age = now - loader.timestamp;
                    if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs)) {
                        // this playlist is "stale"
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = new Playlist(loader, this);
                    }

                    // update status, store data
                    setStatus(PlaylistStatus.FRESH);
                	AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // the file wasn't found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                // flag this as a read error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Saves the supplied playlist to local storage.
     * @param playlist          The playlist to be saved.
     * @param filename          The name of the file to which the playlist will be saved.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // initiate the saving process
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                // this should never happen
                return;
            }

            // save playlist to the requested file
            try {
                DataOutputStream dos = null;
                try {
                    // The SAVING state is what onStartCommand and onDestroy check.
                    loader.state = Playlist.PlaylistFile.State.SAVING;
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(dos);
                    loader.state = Playlist.PlaylistFile.State.COMPLETED;
                } catch (IOException e) {
                    // flag this as a write error
                    loader.state = Playlist.PlaylistFile.State.FAILED;
                    // The exception is rethrown so the outer catch ends in the shared ERROR_SAVING
                    // path.
                    throw e;
                } finally {
                    if (dos != null) {
                        // flush and close run even after a failed write, and close runs even if
                        // flush throws; if they throw, the save is also reported as failed.
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);

                // notify caller about successful save
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // the playlist couldn't be saved, report an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
