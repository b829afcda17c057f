/*
 * Plays a playlist through a MediaPlayer that is rebuilt for each song. Bundled songs open as
 * asset descriptors under the playlist's folder, and other URIs are passed straight to the player.
 * Commands arrive as start intents or, after binding, as direct calls. Each state change is
 * mirrored into the playlist and sent as a local broadcast. A static instance lets a freshly
 * loaded or expanded copy of the current playlist replace the one being played, on the main
 * thread, keeping the current song, repeat mode and order. Repeat mode and playback order are
 * saved in shared preferences.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with {@link MediaPlayer}: bundled songs from the assets under the playlist's
 * folder, remote songs and live streams by their URL. It takes the START, PLAY, PAUSE, STOP, NEXT
 * and PREV intents, is bound through {@link LocalBinder}, and reports its state with local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcasts carry name(), so receivers see the capitalised strings such as "Playing".
     */
    enum PlaybackState { Playing, Stopped, Preparing, Paused }

    private static final String PREFIX = "com.mivevo.lagumaskmasterwallpaperoffline.";
    private static final String ACTION_START = PREFIX + "audio.action.START",
            ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_NEXT = PREFIX + "audio.action.NEXT",
            ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /** The running service, to which a playlist loaded or expanded elsewhere is handed. */
    private static AudioService instance;

    /** Where in the next prepared song playback starts, in milliseconds. */
    int startPosition;

    /**
     * Can be replaced by handOver through the main-thread handler.
     */
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Starts as Stopped; setState is the only method that changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean autoStart;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so a playlist handed over from another thread is swapped in on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * These expose the private action names, so other code can build intents that onStartCommand
     * accepts.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    /** Hands a playlist the manager has loaded to the service if it plays the same one. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist the manager has expanded to the service if it plays the same one. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replacement happens only when matches accepts the current playlist;
                    // otherwise the new copy is ignored.
                    if (playlist.matches(service.playlist)) {
                        // keep playing the same song in the new copy of the playlist
                        int index = playlist.items.indexOf(service.currentItem);
                        // indexOf relies on AudioItem.equals, which compares URI, title and type;
                        // when no item matches, -1 leaves the new copy's own current index.
                        if (index != -1) {
                            playlist.setCurrentIndex(index);
                        }
                        playlist.repeatMode = service.playlist.repeatMode;
                        playlist.playbackOrder = service.playlist.playbackOrder;
                        service.playlist = playlist;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // handOver can only reach a running service; onDestroy clears this again, but only if it
        // still points to this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, leads to no command.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play replaces with the current or first song.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance or previous returns false, nothing changes and the current song keeps
            // playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                startCurrent();
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startCurrent();
            }
        } else if (ACTION_START.equals(action) && autoStart && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.currentIndex());
        }
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays the song at an index, or resumes it if it is the paused song; an invalid index plays the current or first song. */
    private void play(int index) {
        // With no playlist or an empty one, an error is broadcast and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with index -1 and a valid current index of 3, song 3 plays; if the current
            // index is also invalid, song 0 plays.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        // Resuming the paused song restarts the existing player at its paused position instead of
        // preparing the song again.
        if (state == PlaybackState.Paused && player != null && playlist.itemAt(index).equals(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrent();
    }

    /** Prepares the playlist's current song; it starts playing once prepared. */
    private void startCurrent() {
        // The old player is released first, so at most one MediaPlayer is held at a time.
        releasePlayer();
        currentItem = playlist.currentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String fileName = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // Example: folder "songs" and URI "a.mp3" open "songs/a.mp3"; an empty or null
                    // folder opens "a.mp3" at the asset root.
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            } else {
                // Remote URLs, live streams and absolute file paths go to the player as they are.
                player.setDataSource(currentItem.uri);
            }
            // The state turns to Preparing before the track broadcasts, so receivers that query
            // the service then see the new song as preparing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play_track));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The start position is applied once and then reset, so later songs start from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a song, goes on as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playlist.advance decides whether another song follows; when it returns false, the player
        // is released and the state becomes Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
            startCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing song can be paused; a pause while preparing is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Safe to call repeatedly; the null check makes later calls do nothing.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so that code holding only the playlist can
            // see it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so every receiver of
        // these broadcasts has to list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Whether a song is prepared, playing or paused. */
    boolean isLoaded() {
        // While a song is preparing or stopped, it is not loaded, so getPosition and getDuration
        // return -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Whether the current song comes over the network. */
    boolean isStreaming() {
        // Anything that is not an asset counts, including absolute file paths and remote URLs.
        return currentItem != null && !currentItem.isAsset();
    }

    int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    /** The current song's title, or "no track" when none is loaded. */
    String getTitle() {
        // A stopped service reports the "no track" text even though the last item is still kept.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Setting a null playlist clears it without touching the saved order.
            getPrefs().edit().putString("PLAYBACK_ORDER", playlist.playbackOrder.name()).apply();
        }
    }

    /** Whether a START intent resumes the current song. */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    void seekTo(int position) {
        // Seeks are ignored, and nothing is broadcast, unless a song is playing or paused.
        if (isLoaded()) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is saved even with no playlist set, so the next playlist can start with it.
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).apply();
    }

    Playlist.RepeatMode getSavedRepeatMode() {
        // valueOf throws IllegalArgumentException if the saved text is not a constant name; OFF
        // and SEQUENTIAL apply only when nothing is saved.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    Playlist.PlaybackOrder getSavedPlaybackOrder() {
        return Playlist.PlaybackOrder.valueOf(getPrefs().getString("PLAYBACK_ORDER", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }

    private SharedPreferences getPrefs() {
        // Both saved settings live in the private preferences file named "AudioService".
        return getSharedPreferences("AudioService", Context.MODE_PRIVATE);
    }
}
