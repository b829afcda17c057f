/*
 * Shows a playlist of audio tracks in a RecyclerView with player controls, and drives a bound
 * AudioService by sending it start intents and by calling it through a local binder, while updates
 * from it arrive as local broadcasts. The playlist is either built in onCreate from four parallel
 * string-array resources or, when a saved copy exists, requested from Audio616642_PlaylistManager
 * through LOAD, EXPAND and SAVE intents whose results come back to PlaylistManagerReceiver.
 * Shuffle and repeat modes are stored in a named SharedPreferences file and pushed to both the
 * activity's playlist and the service's. A per-track context menu leads to ringtone, notification
 * and alarm setting behind permission checks, to sharing, to track-info dialogs filled by
 * background tasks, and to cache downloads. The service binding and the three receivers are set up
 * in onStart and released in onStop, so the two methods must stay paired.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as three listeners at once: View.OnClickListener for the control buttons,
 * TrackClickListener (onTrackSelected) and TrackContextMenuListener (onCreateTrackMenu);
 * refreshPlaylistView passes this activity to the PlaylistAdapter constructor three times to fill
 * those roles.
 */
public class Audio616642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; it is only consulted by
	 * isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Together with pendingTrackIndex this remembers which save was asked for (1 ringtone, 2
	 * notification, 3 alarm) and for which track, across the permission dialogs and the system
	 * settings screen; -1 in either field means nothing is pending, and every outcome path resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Holds the refresh action item only while needRefreshAction is true; onCreateOptionsMenu sets
	 * it, and updateRefreshMenu and hideRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * True when refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu then starts it, and it is saved in the bundle as
	 * "StartProgressWhenActionReady" so a recreated activity resumes the progress display.
	 */
	private boolean progressActive;
	private View trackInfoView;

    /**
     * The showingTrackInfo flag and the trackInfo fields below hold the contents of the track-info
     * dialog (id 2); they go into the instance-state bundle so applyTrackInfo can refill the
     * dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched for the progress dialog (id 3); onPrepareDialog
	 * reads it to choose a fetch task, so it must be set before showDialog(3).
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, kept so it can be cancelled from onDestroy or when the user cancels
	 * the progress dialog.
	 */
	MetadataTask pendingTask;
	/**
	 * Volatile, so a value written on one thread is seen by reads on another;
	 * isDifferentFromLastHtml compares a stream uri against it, and an equal uri makes
	 * onPrepareDialog skip the live-stream fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * The activity's working playlist; it may be replaced by the service's own object in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so other code must
	 * not cache a reference to it.
	 */
	private Playlist playlist;
	/**
	 * True when a saved playlist exists (Playlist.isSaved); it decides whether onStop saves the
	 * playlist and whether onRestart checks the manager for a newer one.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available;
	 * whichever of onServiceConnected or refreshPlaylistView sees that first clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * -1 marks the accent color as not yet chosen; onCreate replaces it with
	 * AccentColors.getDefault, and the share texts use its name as a fallback.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Starting tints that applyToolbarTheme replaces; accentTint colors the transport buttons,
	 * time texts and active indicators, while iconTint colors inactive shuffle and repeat
	 * indicators.
	 */
	private int accentTint = -536870913;
	private int iconTint = -536870913;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called; onStart checks both to avoid a second bind, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Tracks the cache service binding; onServiceDisconnected of cacheConnection clears it
	 * together with activeLoader.
	 */
	private boolean cacheBound;

	/**
	 * The views below are looked up lazily and cached; onStop drops titleView and seekBar so they
	 * are looked up again after a restart.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Which visibility the next blink step applies to the current-time text; flipped by the
	 * blinker runnable on each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing, and is
	 * saved as "StatusText" so the title survives recreation.
	 */
	private String statusText;

	/**
	 * Both references come from the binder's serviceReference in the connection callbacks;
	 * audioService is cleared in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Null means the receiver is not registered; onStart creates and registers each one through
	 * LocalBroadcastManager and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created with the no-argument constructor during activity construction, so it posts to the
	 * main thread's looper; the fetch listeners use it to run dialog changes on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
	 * once, by onServiceConnected or refreshPlaylistView, when both a playlist and the service are
	 * present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi activeLoader;
	/**
	 * Background cache reconciliation; onStop cancels it so it does not run against a stopped
	 * activity.
	 */
	private CacheSyncTask cacheTask;

    /**
     * Sets up the screen in a fixed order: inflate the controls stub, wire the buttons, prepare
     * the list, restore saved state, then build or load the playlist, then ads, rotation and
     * tints. applyToolbarTheme runs last because it looks up views that only exist after the stub
     * is inflated. The service is not bound yet, so any auto-play request waits for
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616642_activity_title);

		// The controls layout is inflated from a ViewStub; NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout, and if inflation yields nothing the stub
		// is hidden.
		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Every control button is optional; a layout without one of these ids just leaves that
		// control unwired, and all wired buttons dispatch through onClick by view id.
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// A vertical linear layout manager; savePlaybackState reads its first fully visible
		// position and refreshPlaylistView scrolls back to it.
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// On a fresh instance the field still holds its -1 initializer, so the default accent
		// color is always looked up here.
		if (this.accentColor == -1) {
			this.accentColor = AccentColors.getDefault(this);
		}

		// Records whether a track-info fetch was in progress when state was saved; together with
		// showingTrackInfo it makes the saved playlist load with maximum age 0 instead of one day.
		boolean hadTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState; a missing boolean
		// reads as false and a missing string as null.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				hadTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown again at once, so the title does not flash back to a
			// default before the service reports.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The "fromNotification" extra is read but its value is not kept.
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here so that auto-play is only triggered by an explicit request later.
		this.autoPlayPending = false;
		// While the manager is still loading or expanding, no new build or load is started here;
		// the result arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
		if (Audio616642_PlaylistManager.isLoadingOrExpanding(this)) {
			//
			// the PlaylistManager is still working on the playlist
			//
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation these flags already came from the
				// bundle.
				this.playlistExpandable = Playlist.isSaved(this);
				this.needRefreshAction = this.playlistExpandable;
			}
			// The options menu does not exist yet, so updateRefreshMenu only sets progressActive,
			// and onCreateOptionsMenu starts the progress display once the menu is built.
			if (Audio616642_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		else {
			// With no saved playlist the list is built in memory from resources; otherwise the
			// manager loads the saved file.
			this.playlistExpandable = Playlist.isSaved(this);
			if (!this.playlistExpandable) {
				//
				// create playlist from the track resource arrays
				//
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is given to the builder in expandPlaylist, so playlists built
				// both ways carry one identity.
				builder.id = "Audio616642/playlist_1061337_898768_616642";
				builder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.BUILDING;

				Resources resources = getResources();
				// The four arrays are parallel: entry i of each describes track i, so all four
				// must have the same length and order.
				final String[] fileNames = resources.getStringArray(R.array.Audio616642_track_files);
				final String[] titles = resources.getStringArray(R.array.Audio616642_track_titles);
				final String[] descriptions = resources.getStringArray(R.array.Audio616642_track_descriptions);
				final String[] typeNamesArray = resources.getStringArray(R.array.Audio616642_track_types);

				builder.items = null;
				builder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.BUILDING;

				// If any array is missing or the lengths differ, no items are built at all; for
				// example 5 file names with 4 titles leave builder.items null, yet the build below
				// is still stamped and marked COMPLETE.
				boolean buildItems = fileNames != null && titles != null && descriptions != null && typeNamesArray != null
						&& fileNames.length == titles.length
						&& fileNames.length == descriptions.length
						&& fileNames.length == typeNamesArray.length;
				// Labelled block so that breaking out of the loop also skips the timestamp and the
				// COMPLETE state below, leaving the builder in BUILDING.
				build:
				{
					if (buildItems) {
						builder.items = new ArrayList<AudioItem>(fileNames.length);

						for (int i = 0, len = fileNames.length; i < len; i++) {
							if (builder.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.CANCELLED) {
								// a cancelled build is left incomplete
								break build;
							}

							final String fileName = fileNames[i];
							// Each entry of the types array must be the exact name of an
							// AudioItemType constant, since Enum.valueOf throws
							// IllegalArgumentException for any other string.
							final AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(typeNamesArray[i]);

							AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
							itemBuilder.fileName = fileName;
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}
					// The timestamp and COMPLETE state are only reached when the loop runs to its
					// end or no items were built.
					builder.timestamp = System.currentTimeMillis();
					builder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.COMPLETE;
				}

				// Shuffle and repeat come from the stored preferences, so a freshly built playlist
				// starts in the mode the user last chose; ownerClassName ties the playlist to this
				// activity class.
				builder.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// The built playlist is shown at once; audioService is still null here, so
				// refreshPlaylistView only sets the adapter and scroll position and leaves
				// auto-play for onServiceConnected.
				this.playlist = builder.build();
				refreshPlaylistView();
			}
			else {
				// load playlist from file (auto-expand if necessary)
				this.needRefreshAction = true;

				// A one-day maximum age lets a recent saved playlist be reused; when
				// track info was showing or being fetched, age 0 is passed instead.
				if (!this.showingTrackInfo && !hadTrackInfo) {
					// The load result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
					// makes the receiver expand the playlist from resources instead.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
				else {
					loadPlaylist(0);
				}
			}
		}

		// allow the user to change media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad banner goes into the content layout here and is loaded again when onDelayedAdLoad
		// fires.
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadInto(this, adContainer);

        // The display rotation at creation time is remembered in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

		// derive the control colors from the toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Cancels a fetch still running so its listener does not post dialog changes to a destroyed
     * activity; cancel(true) also interrupts the worker thread. The service binding itself is
     * released in onStop, not here.
     */
    @Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		// Only the reference is dropped; playback in the service is not stopped.
		this.audioService = null;

        super.onDestroy();
    }

	/**
	 * Binds to the audio service and registers the three local receivers; each step is guarded so
	 * a second onStart without an onStop in between does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read on every start, so a preference changed elsewhere applies
		// when this screen returns.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// start and bind to the audio service
        if (!this.serviceBound && !this.serviceBindRequested) {
			// Set before bindService so that onStop unbinds even if the connection callback has
			// not arrived yet.
			this.serviceBindRequested = true;
			// The START action and player type 0 travel with the bind intent; bindService with
			// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected fires once it
			// is available.
			Intent startIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYER_TYPE", 0);

            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
		// Listens for playback state, now-playing text, position, track change and error
		// broadcasts from the service; AudioServiceReceiver ignores all of them unless this
		// playlist is the one playing.
		if (this.serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.ERROR");
			// The filter lists the default category, as the senders' intents are expected to carry
			// it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.serviceReceiver = new AudioServiceReceiver();
			if (this.serviceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.serviceReceiver, filter);
			}
		}
		// Outcome broadcasts from SetRingtoneService after setTrackAs starts it.
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		// Results of the LOAD, SAVE and EXPAND requests sent to Audio616642_PlaylistManager.
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Brings the seek bar, times, title and play or pause button up to date with the service
		// reference currently held; with no service it shows the idle state.
		refreshPlayerControls();
	}

	/**
	 * Runs each time the menu is shown, so the checked radio items always reflect the stored
	 * modes; for example a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and any
	 * unknown mode leaves repeat_mode_off checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		// use this method to select which menu items the user can choose
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				// Anything other than SEQUENTIAL counts as shuffle on.
				int itemId = (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// getRepeatMode reads the preference each time, so the menu follows changes made
				// by the repeat button.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the playback menu items locally and passes unhandled ones to the superclass;
	 * wasHandled decides whether super.onOptionsItemSelected is also called.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled;
		switch (item.getItemId()) {
			// The shuffle items change the mode and then still go to the superclass, because
			// wasHandled stays false for them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				wasHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				wasHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				else {
					wasHandled = false;
				}
				break;
			// The list position is saved first, so refreshPlaylistView can scroll back to it once
			// the expanded playlist arrives in PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				wasHandled = true;
				break;
			// The stop action is sent through startService to the service's own class; with no
			// service connected, nothing is sent but the item still counts as handled.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				wasHandled = true;
				break;
			// Always shows the no-current-track toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
			// Share text takes its value from the first source available: the service's title and
			// uri when a track is loaded, otherwise the playlist's current item, otherwise a line
			// naming the accent color.
			case R.id.share:
				String status = "";
				if (this.audioService != null && this.audioService.isLoaded()) {
					String title = this.audioService.getTitle();
					// A title equal to the no_track string is the placeholder text, so it is not
					// shared; for example title "Song" with a uri gives the listening_to text for
					// "Song", a space, then the uri.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					// The item's uri is appended even when the title was skipped, so the text can
					// be just the uri.
					final AudioItem playingItem = this.audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasUri()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += playingItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					// Used only when the service has nothing loaded and the playlist has a current
					// index other than -1.
					AudioItem currentItem = this.playlist.currentItem();
					status = formatNowPlaying(currentItem);
				}
				// The accent color's name fills the listening_to text when no track gave any text.
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
				}

				// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);
				wasHandled = true;
				break;
			default:
				wasHandled = false;
				break;
		}
		// Only items this method did not handle reach the superclass.
		if (!wasHandled) {
			wasHandled = super.onOptionsItemSelected(item);
		}
		return wasHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called every time a managed dialog is shown: for id 2 the track-info views are refilled, and
	 * for id 3 a new background fetch of track details starts for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Any id other than 2 or 3 gets only the superclass preparation.
		if (id != 2) {
			if (id != 3) {
				return;
			}
			// Copied to a local so the item stays available even after the field is cleared in the
			// error path below.
			AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// Live streams are fetched with LiveStreamInfoTask unless their uri equals
				// lastBadHtml; in that case the dialog shows the item's own text with empty
				// metadata.
				if (pendingItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(pendingItem.uri)) {
						LiveStreamInfoListener listener = new LiveStreamInfoListener(pendingItem);
						LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
						this.pendingTask = task;
						task.execute(pendingItem.uri);
						return;
					}
					showTrackInfo(pendingItem, TrackMetadata.empty());
					return;
				}
				// Files packaged as assets and remote files share one details listener but use
				// different tasks: AssetInfoTask reads an asset file descriptor, HttpInfoTask
				// reads from the uri.
				Audio616642_TrackDetailsListener detailsListener = new Audio616642_TrackDetailsListener(this, pendingItem);
				if (pendingItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(detailsListener);
					this.pendingTask = assetTask;
					try {
						String fileName = pendingItem.uri;
						// Asset paths are relative to the playlist folder when one is set, for
						// example folder "music" and file "a.mp3" open "music/a.mp3". While a
						// saved playlist is still loading there is no folder to open it in.
						String folder = this.playlist != null ? this.playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor, which leads to the catch below.
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						assetTask.execute(afd);
					}
					catch (IOException e) {
						// On failure the pending state is cleared first, so a later showDialog(3)
						// starts from scratch, and then an item display is posted for the local
						// copy of the item.
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio616642_ItemInfoDisplay(this, pendingItem));
						}
					}
				}
				else {
					// Items that are neither live streams nor assets are fetched over HTTP by uri.
					HttpInfoTask httpTask = new HttpInfoTask(detailsListener);
					this.pendingTask = httpTask;
					httpTask.execute(pendingItem.uri);
				}
			}
			else {
				// With no item to describe, a failure runnable is posted instead of starting any
				// task.
				if (this.handler != null) {
					this.handler.post(new Audio616642_TrackInfoFailure(this));
				}
			}
			return;
		}
		// Dialog id 2 only needs its views refilled from the saved trackInfo fields.
		refreshTrackViews(this);
	}

	/** Clears the track dialog's fields before new track information is filled in. */
	static void resetTrackDialog(Audio616642 owner) {
		owner.trackInfoTitle = null;
		owner.trackInfoArtist = null;
		owner.trackInfoAlbum = null;
		owner.trackInfoYear = null;
		owner.trackInfoShoutcast = null;
		owner.trackInfoDescription = null;
	}

	/** New track information is shown from its top. */
	static void prepareTrackDialog(Audio616642 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Static entry point that refills the track-info views of the given activity; onPrepareDialog
	 * uses it for dialog 2.
	 */
	static void refreshTrackViews(Audio616642 owner) {
		owner.applyTrackInfo();
	}

	/**
	 * Fills the inflated track-info view from the trackInfo fields, only while showingTrackInfo is
	 * true and the view exists. Each of the artist, album, year, trackInfoShoutcast and
	 * description sections shows its heading, divider line and text only when its value is
	 * non-empty, otherwise all three are hidden. showTrackInfo sets artist, album and year to
	 * empty strings, so info shown through it hides those three sections.
	 */
	private void applyTrackInfo() {
		if (this.showingTrackInfo) {
			View view = this.trackInfoView;
			if (view != null) {
				TextView titleText = view.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					// An empty or missing title falls back to the track_has_no_title string rather
					// than leaving the field blank.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					}
					else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				// The same show-or-hide pattern repeats below for album, year, trackInfoShoutcast
				// and description, reusing these three variables.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is restored only for the description section, the long one
						// that can scroll.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the newly set text has been laid
							// out; trackInfoScrollY is read when the runnable runs, not when it is
							// posted.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Creates the two managed dialogs: id 3 is an indeterminate progress dialog shown while track
	 * details are fetched, id 2 the track-info dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3:
				{
					// An indeterminate progress dialog, since the fetch reports no progress
					// amounts.
					final ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling the dialog cancels the running fetch and removes the dialog, so
					// the next showDialog(3) creates a fresh one and onPrepareDialog starts a new
					// fetch; with no task running, cancelling changes nothing.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
					return dialog;
				}
			// The info view is inflated each time this dialog is created, and trackInfoView points
			// at the newest one, which applyTrackInfo and onSaveInstanceState read.
			case 2:
				{
					// create the view to display track information
					this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(this.trackInfoView);
					// Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not
					// restored after recreation.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
					return builder.create();
				}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and current track are saved on every pause, so they survive if the
		// process is later killed.
		savePlaybackState();

		// Cleared here and set again only if a configuration-change retention follows.
		this.retainingInstance = false;
	}

	/**
	 * Releases what onStart acquired: saves an expandable playlist, cancels cache reconciliation,
	 * unbinds the service and unregisters the three receivers, then drops cached views and the
	 * refresh progress display.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A playlist built purely from resources is not saved; only one that came from the
		// manager's saved file is written back.
		if (this.playlistExpandable) {
			if (!Audio616642_PlaylistManager.isSavingOrExpanding(this)) {
				// save playlist only when expansion is complete
				savePlaylist();
			}
		}

		// Read into a local before cancelling so the field can be cleared at once.
		final CacheSyncTask cacheTask = this.cacheTask;
		if (cacheTask != null) {
			cacheTask.cancel(true);
			this.cacheTask = null;
		}

        // Unbinding also clears the request flag so the next onStart binds again; a bind still
        // pending or lost to a disconnect is released too.
        if (this.serviceBound || this.serviceBindRequested) {
            // Unbinding stops onServiceConnected from running for this activity until the next
            // bind.
            unbindService(this.playerConnection);
            this.serviceBound = false;
			this.serviceBindRequested = false;
        }
		// Each receiver is unregistered and its field set to null, which lets onStart create and
		// register a new one.
		if (this.serviceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
			this.serviceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping these references makes setTrackTitle look up the title view again, and
		// refreshPlayerControls, seeing titleView null, takes the title from the service after a
		// restart.
		this.titleView = null;
		this.seekBar = null;

		// Collapses the refresh action view and clears progressActive, so a refresh cut short by
		// onStop is not resumed.
		hideRefreshProgress();
	}

	/**
	 * Dispatches by view id through nested checks: prev, next, play, pause, stop, shuffle and
	 * repeat. Prev and next go to the service only when it is playing this playlist; otherwise
	 * they move the local playlist's current index and redraw the list, or show a no-playlist
	 * toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id != R.id.prev) {
				if (id != R.id.next) {
					if (id != R.id.play) {
						if (id != R.id.pause) {
							if (id != R.id.stop) {
								// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast
								// naming the new state.
								if (id == R.id.indicator_shuffle) {
									Playlist.PlaybackOrder shuffleMode = getShuffleMode();
									if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
										setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else {
										setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else if (id == R.id.indicator_repeat) {
									// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
									// OFF, one step per press.
									Playlist.RepeatMode repeatMode = getRepeatMode();
									switch (repeatMode) {
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											break;
										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											break;
										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											break;
										default:
										break;
									}
								}
							}
							else {
								// Stop and pause do nothing until the service is connected.
								if (this.audioService != null) {
									Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
									startService(serviceIntent);
								}
							}
						}
						else {
							if (this.audioService != null) {
								Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					else {
						// Play always hands the activity's playlist to the service first, so
						// pressing play after browsing another list switches the service to this
						// one.
						if (this.audioService != null) {
							this.audioService.setPlaylist(this.playlist);
							this.audioService.startPosition = 0;
							Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

							// The play index defaults to 0 and is replaced by the playlist's
							// current index when a playlist exists.
							int playIndex = 0;
							if (this.playlist != null) {
								playIndex = this.playlist.currentIndex();
							}
							serviceIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TRACK_INDEX", playIndex);
							serviceIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYER_TYPE", 0);
							startService(serviceIntent);
						}
					}
				}
				else if (isPlayingThisPlaylist()) {
					// The service advances within its own playlist and reports the change through
					// its broadcasts.
					Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
				else if (this.playlist != null) {
					// Without service playback the index is moved locally as a manual advance, and
					// the whole list is redrawn to show the new current row.
					this.playlist.advance(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					// Reached only when neither the service nor a local playlist can take the
					// step.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (isPlayingThisPlaylist()) {
				// Previous mirrors next: service first, then the local playlist, then a toast.
				Intent serviceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				startService(serviceIntent);
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The activity title and the fixed type "Audio" are reported for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio616642_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * Builds the track context menu: the group id names the action and the item id carries the
     * track index, which onContextItemSelected reads back. For example the menu for track 3 has
     * entries with item id 3 in groups 6 (info, when the item exists), 1 (ringtone), 2
     * (notification), 3 (alarm) and 4 (share), each gated by its flag.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // An invalid index builds no menu at all, not even a header.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.itemAt(trackIndex);

			// context menu title
			if (item != null) {
				// The track title becomes the header; a missing item falls back to a generic title
				// and offers no info entry.
				menu.setHeaderTitle(item.title);

				// add menu item for track info
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//
			// set the song as the ringtone on the device
			//
			if (this.ringtoneEnabled && hasPhoneService()) {
				// The ringtone entry needs telephony as well as the flag, since hasPhoneService
				// reports no phone on devices without one.
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			//
			// set the song as a notification sound on the device
			//
			if (this.notificationEnabled) {
				// Notification and alarm entries need only their flags, because they do not depend
				// on telephony.
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			//
			// set the song as an alarm sound on the device
			//
			if (this.alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			//
			// share the song with another application
			//
			if (this.shareEnabled) {
				// Sharing is offered for every valid track when shareEnabled is set.
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * Plays the tapped track; negative indexes are ignored.
	 */
	@Override
	public void onTrackSelected(int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
	}

	/**
	 * Routes a context menu choice by group id, using the item id as the track index. Besides the
	 * groups added by onCreateTrackMenu it handles groups 11 to 19 for caching and playback; an
	 * unknown group, or an item id of -1, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// The item id is the track index set in onCreateTrackMenu.
		int selectedTrackIndex = item.getItemId();
		if (selectedTrackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					//
					// set the song as the default ringtone on this device
					//
					if (this.ringtoneEnabled) {
						// Below Android M canWriteSettings is always true, so the choice goes
						// straight to the storage permission check; on M and later without
						// write-settings permission the user is first sent to the system settings
						// screen.
						if (canWriteSettings()) {
							requestSaveTrack(1, selectedTrackIndex);
						}
						else {
							// The same pattern repeats for notification (2) and alarm (3), passing
							// the group number as the request type.
							requestWriteSettingsPermission(1, selectedTrackIndex);
						}
					}
					break;

				case 2:
					//
					// save the song on the device for use as a notification sound
					//
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							requestSaveTrack(2, selectedTrackIndex);
						}
						else {
							requestWriteSettingsPermission(2, selectedTrackIndex);
						}
					}
					break;

				case 3:
					//
					// save the song on the device for use as an alarm sound
					//
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							requestSaveTrack(3, selectedTrackIndex);
						}
						else {
							requestWriteSettingsPermission(3, selectedTrackIndex);
						}
					}
					break;

				case 4:
					//
					// share the selected song with another application
					//
					if (this.shareEnabled) {
						Intent intent;
						if (this.playlist != null) {
							// A missing playlist or item shows an error toast and starts no share
							// intent.
							AudioItem selectedItem = this.playlist.itemAt(selectedTrackIndex);
							if (selectedItem != null) {
								String shareText = formatNowPlaying(selectedItem);
								// The accent color's name fills the listening_to text when no
								// track text was produced.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								intent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (this.playlist != null) {
						AudioItem infoItem = this.playlist.itemAt(selectedTrackIndex);
						if (infoItem != null) {
							// Must be set before showDialog(3), because onPrepareDialog picks the
							// fetch task from this field.
							this.pendingItem = infoItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					{
						//
						// download the song and play it once it is cached
						//
						if (this.playlist != null) {
							// Only remote, non-live items can be downloaded; local files and
							// streams are ignored without a message.
							AudioItem remoteItem = this.playlist.itemAt(selectedTrackIndex);
							if (remoteItem != null && remoteItem.isRemote() && !remoteItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from IdGenerator,
								// so two downloads with otherwise equal intents are not merged by
								// the system into one PendingIntent.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = remoteItem.title;
								// This play intent, wrapped in a PendingIntent, is what the cache
								// service fires to start playback once the download is done.
								Intent playIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TRACK_INDEX", selectedTrackIndex);
								playIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									// The playlist's owner class name is sent as the playlist id,
									// along with the manager's action prefix, so the receiving
									// side can identify and reload this playlist.
									playIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYLIST_ID", currentPlaylist.ownerClassName);
								}
								playIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio616642_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TITLE", title);
								}
								// A second PendingIntent asks the manager to load this activity's
								// saved playlist file, used when playback starts with the activity
								// gone.
								Intent loadIntent = Audio616642_PlaylistManager.newLoadIntent(this, "Audio616642_playlist.json");
								playIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								// Flags 0 create the PendingIntent or reuse an existing one with
								// the same intent and request code.
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								// Without the autoplay PendingIntent the download is not started
								// at all.
								if (autoplayIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									break;
								}
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent to AudioCacheService, with
								// AUTOPLAY set and the PendingIntent attached.
								if (this.cacheService != null) {
									this.cacheService.download(remoteItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", remoteItem.uri);
									downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				case 12:
					{
						//
						// download the song without playing it
						//
						if (this.playlist != null) {
							AudioItem remoteItem = this.playlist.itemAt(selectedTrackIndex);
							// Group 12 downloads without autoplay under the same remote, non-live
							// rule as group 11.
							if (remoteItem != null && remoteItem.isRemote() && !remoteItem.type.isLiveStream()) {
								// The bound path calls downloadFile, and the unbound path sends
								// DOWNLOAD with AUTOPLAY false and no PendingIntent.
								if (this.cacheService != null) {
									this.cacheService.downloadFile(remoteItem.uri);
								}
								else {
									Intent downloadIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", remoteItem.uri);
									downloadIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				case 13:
					{
						//
						// cancel a queued or running download
						//
						if (this.playlist != null && this.cacheService != null) {
							// Cancelling needs a bound cache service, since the item's state is
							// read from its cacheMap.
							AudioItem cachedItem = this.playlist.itemAt(selectedTrackIndex);
							if (cachedItem != null) {
								AudioCacheService service = this.cacheService;
								String uri = cachedItem.uri;
								// A missing map or an empty uri means there is no download state
								// to cancel.
								if (service.cacheMap != null && uri != null && uri.length() > 0) {
									CacheItem.CacheItemState state = service.cacheMap.stateOf(uri);
									// Only queued or running downloads can be cancelled; finished,
									// streaming or absent entries are left alone.
									if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
										// The cancel goes to FileDownloader with the uri, the
										// current time and the cache file the service has open.
										Intent cancelIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
										cancelIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", uri);
										cancelIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TIMESTAMP", System.currentTimeMillis());
										cancelIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
										service.startService(cancelIntent);
									}
								}
							}
						}
					}
					break;

				// Groups 15 and 14 both simply play the chosen track.
				case 15:
					playTrackAt(selectedTrackIndex);
					break;

				case 14:
					playTrackAt(selectedTrackIndex);
					break;

				case 16:
					//
					// pause the song if it is the current one
					//
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrackIndex)) {
						// Pause, like stop below, only acts when the service plays this playlist
						// and the chosen track is its current one; choosing it on another track
						// does nothing.
						this.audioService.startPosition = 0;
						// Auto start is switched off and the start position reset before the pause
						// is sent.
						this.audioService.setAutoStart(false);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;

				case 17:
					//
					// stop the song if it is the current one
					//
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrackIndex)) {
						// Same guard as pause, then the stop action is sent.
						this.audioService.startPosition = 0;
						this.audioService.setAutoStart(false);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;

				case 18:
					{
						//
						// rewind the song to its start
						//
						if (this.audioService != null && this.playlist != null) {
							// The list is redrawn only when something was actually rewound.
							boolean rewound = false;
							// For the current track, playback seeks to 0 and any stored progress
							// for its uri is reset as well.
							if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrackIndex)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoStart(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null) {
									this.cacheService.setProgress(this.playlist.uriAt(selectedTrackIndex), 0);
								}
								rewound = true;
							}
							else if (this.cacheService != null) {
								// For any other track only the stored progress is reset, which
								// requires a bound cache service.
								this.cacheService.setProgress(this.playlist.uriAt(selectedTrackIndex), 0);
								rewound = true;
							}
							if (rewound) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				case 19:
					{
						//
						// delete the cached copy of the song
						//
						if (this.playlist != null) {
							AudioItem cachedItem = this.playlist.itemAt(selectedTrackIndex);
							if (cachedItem != null) {
								// Deleting goes through the bound cache service when there is one,
								// or through a DELETE intent to AudioCacheService otherwise.
								if (this.cacheService != null) {
									this.cacheService.delete(cachedItem.uri);
								}
								else {
									Intent deleteIntent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", cachedItem.uri);
									startService(deleteIntent);
								}
							}
						}
					}
					break;

				// Unknown groups go to the superclass, whose result becomes the return value.
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			// An item id of -1 carries no track, so the whole choice is left to the superclass.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Marks the track as current and starts it in the service. The item is looked up through the
	 * adapter's playlist, so a track is only played if the adapter already shows a playlist
	 * containing that index. Without a service reference only the current index changes.
	 */
	private void playTrackAt(int trackIndex) {
		// The current index is set even when the service is missing, so the list highlights the
		// choice.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// The adapter is cast to PlaylistAdapter, which refreshPlaylistView always installs.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem selectedTrack = null;
		if (adapter != null && adapter.playlist != null) {
			selectedTrack = adapter.playlist.itemAt(trackIndex);
		}
		if (selectedTrack != null) {
			// The service gets the activity's playlist first so the TRACK_INDEX extra refers to
			// the right list.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				// Auto start is turned off and the start position reset to 0, so the chosen track
				// starts from its beginning.
				this.audioService.setAutoStart(false);

				Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				serviceIntent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Dropping the cached title view lets refreshPlayerControls replace the title with
				// the new track's.
				this.titleView = null;

				// After a disconnect the play intent doubles as the bind intent; otherwise the
				// controls are refreshed at once.
				if (!serviceBound) {
					this.serviceBindRequested = true;
					bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Already bound, so the connection callback will not run again and the
					// controls are updated here.
					refreshPlayerControls();
				}
			}
		}
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags. The refresh item is remembered so progress can be shown on it, and a progress
	 * request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Enabled sharing is always shown on the toolbar with its share icon; otherwise the item
		// is removed.
		if (this.shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps the share action on the toolbar instead of in the
				// overflow.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only screens whose playlist can be expanded get a refresh action.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// progressActive is true when expandPlaylist or onCreate asked for progress before
			// this menu existed.
			if (this.progressActive) {
				updateRefreshMenu();
			}
		}
		else {
			// Clearing the reference keeps updateRefreshMenu and hideRefreshProgress from touching
			// a removed item.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload is given the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the banner when the superclass reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadInto(this, adContainer);
	}

	/**
	 * On return from the stopped state, an expandable playlist is re-read according to the
	 * manager's status: EXPANDED starts a fresh expand, SAVED reloads the saved file with a
	 * one-day maximum age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Playlists built only from resources need no reload, so this whole step is skipped for
		// them.
		if (playlistExpandable) {
			// The ad banner refresh happens only for expandable playlists.
			AdBannerHelper.refresh();

			// check if playlist has been expanded while we were stopped
			PlaylistStatus status = Audio616642_PlaylistManager.getStatus(this);
			// An expansion finished while stopped is followed by another expand request.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// The one-day age lets a recently saved file be reused rather than rebuilt.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Whether the parent screen can be reached is decided by the shared checker with the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	//
	//

	private class MetadataListener implements HttpInfoListener {
		/**
		 * Item the fetched metadata belongs to; it is fixed at construction, so a later change of
		 * pendingItem does not affect it.
		 */
		private AudioItem item;

		MetadataListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onRetrieved(final TrackMetadata metadata) {
			// Success goes straight to showTrackInfo, which removes the progress dialog and opens
			// the info dialog.
			showTrackInfo(this.item, metadata);
		}

		/**
		 * On failure the pending state is cleared and only the progress dialog is removed; no info
		 * dialog is shown.
		 */
		@Override
		public void onError(Exception e) {
			e.printStackTrace();
			// Cleared before posting so a new request can start right away.
			pendingTask = null;
			pendingItem = null;
			if (handler != null) {
				// removeDialog is posted through the handler so it runs on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Listener for live-stream info; it behaves like MetadataListener except that a null result is
	 * shown as empty metadata.
	 */
	private class LiveStreamInfoListener implements HttpInfoListener {
		private AudioItem item;

		LiveStreamInfoListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onRetrieved(final TrackMetadata metadata) {
			// Null metadata is replaced so showTrackInfo always gets an object; it then shows the
			// item's own title and description.
			showTrackInfo(this.item, metadata != null ? metadata : TrackMetadata.empty());
		}

		@Override
		public void onError(Exception e) {
			e.printStackTrace();
			pendingTask = null;
			pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Builds the share text inside the listening_to string. With a title, any album, artist and
	 * year are added in that order in parentheses, then a space and the uri; for example title
	 * "Song", album "A", year "1999" and uri "u" give "Song (A, 1999) u". Without a title only the
	 * uri is used, and a null item or one without title and uri gives an empty part.
	 */
	private String formatNowPlaying(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are only added when at least one of album, artist or year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear) {
					// Commas join only the parts present; with artist alone the result is "Song
					// (B)".
					s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					}
					else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					}
					else if (hasYear) {
						s += year;
					}
					s += ")";
					// The uri is appended only when hasUri reports one.
					if (item.hasUri()) {
						if (s.length() > 0) {
							s += " " + item.uri;
						}
					}
				}
				else {
					// With no extra fields the title stands alone, followed by the uri when
					// present.
					s = title;
					if (item.hasUri()) {
						if (s.length() > 0) {
							s += " " + item.uri;
						}
					}
				}
			}
			else {
				// Without a title, a non-empty uri is the only text.
				String itemFile = item.uri;
				if (itemFile != null && itemFile.length() > 0) {
					s = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string.
		return getString(R.string.listening_to, s);
	}

	/**
	 * Asks the manager service to load this activity's saved playlist file; maxage, in
	 * milliseconds, is the oldest saved copy that may be reused, and 0 is passed from onCreate
	 * when track info was involved.
	 */
	private void loadPlaylist(long maxage) {
		Intent intent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.action.LOAD", null, this, Audio616642_PlaylistManager.class);
		// This file name is the same one savePlaylist, expandPlaylist and the autoplay load intent
		// use, so all four refer to one saved file.
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.FILENAME", "Audio616642_playlist.json");
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * Stores the pending save, then asks the user to grant write-settings access. OK opens the
	 * system screen for this package with request code 50, and onActivityResult retries the save
	 * if access was granted; cancel or dismissal clears the pending save.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingRequestCode = type;
		this.pendingTrackIndex = trackIndex;

		// One listener serves both buttons and tells them apart by which.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS opens the per-app screen, limited to this
						// package by the data uri.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivevo.lagumaskmasterwallpaperoffline"));
						// Request code 50 is the case onActivityResult checks for.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The negative button and any other value clear the pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		// Dismissing by back or a touch outside also clears the pending request, through the
		// cancel listener.
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Saves the track as ringtone, notification or alarm sound once storage permission is held;
	 * without it the request type doubles as the permission request code, so
	 * onRequestPermissionsResult can map codes 1 to 3 back to the sound type.
	 */
	private void requestSaveTrack(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		//
		// check for permission to save the file, and ask if we can if we haven't already
		//
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the permission request waits until
			// the user accepts the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from the field at click time, which is
								// the type stored at the top of this method unless another request
								// replaced it.
								ActivityCompat.requestPermissions(Audio616642.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio616642.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio616642.this.pendingRequestCode = -1;
								Audio616642.this.pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing the rationale dialog forgets the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio616642.this.pendingRequestCode = -1;
						Audio616642.this.pendingTrackIndex = -1;
					}
				});
				// The pending fields stay set, as the permission result callback needs the track
				// index.
				return;
			}
			// Without a rationale to show, permission is requested at once with the type as
			// request code.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}
		//
		// save the file if we have permission
		//
		switch (requestCode) {
			// Permission is held here, so the track is set right away and the pending fields are
			// cleared.
			case 1:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// The alarm request (3) is passed as TYPE_ALARM (4), the value getTypeLabel
				// expects.
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after a direct save, since no callback will follow.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Clears the pending fetch, then on the main thread removes the progress dialog, fills the
	 * trackInfo fields from the item and metadata, and shows dialog 2. The dialog contents come
	 * from the fields, not the arguments, so they must be set before showDialog(2).
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Cleared at once so a cancel of the progress dialog has nothing left to cancel.
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			// All dialog work is posted to the main thread, because the fetch listeners calling
			// this method may not run there.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never appear together.
					removeDialog(3);

					// Metadata that is the same object as TrackMetadata.empty() is treated like
					// null, showing only the item's own text.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty metadata description is placed under the title after a blank
						// line, made from two line separators.
						if (metadata.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getDescription();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline status, current listeners against listener
						// count, peak listeners, maximum listeners and bitrate; online counts as
						// true for any non-zero value.
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerCount) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						// Without metadata the trackInfoShoutcast text is empty, which hides that
						// section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Empty strings hide the artist, album and year sections in applyTrackInfo.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog, through applyTrackInfo, fills the
					// views.
					showingTrackInfo = true;

					// showDialog creates dialog 2 on first use and calls onPrepareDialog every
					// time.
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows a two-button dialog; the same click listener gets both buttons, and the cancel
	 * listener covers back presses and touches outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is built and shown in one chain; nothing keeps a reference to it.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Tints the shuffle indicator with accentTint when shuffling and with iconTint otherwise; the
	 * sequential case also resets the shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int iconColor;
			// A SEQUENTIAL mode and any other value both take the default branch.
			switch (shuffleMode) {
				case SHUFFLE:
					iconColor = this.accentTint;
					break;
				case SEQUENTIAL:
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = this.iconTint;
					break;
			}
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist with a valid
	 * item, that the item is not a live stream, and that a ringtone is only set on a device with
	 * telephony. Each failed check shows its own toast; if all pass, SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type, and reports back through broadcasts.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType) {
		// Only the MEDIA_MOUNTED state passes; a read-only mount counts as no storage.
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (hasStorage) {
			int messageId;
			AudioItem selectedItem = null;
			if (this.playlist != null) {
				// An invalid index leaves selectedItem null and leads to the could-not-get-item
				// toast.
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.itemAt(trackIndex);
				}
				if (selectedItem != null) {
					// Live streams cannot be saved as sounds, and the refusal names the type via
					// getTypeLabel.
					if (!selectedItem.type.isLiveStream()) {
						// The telephony check only applies to ringtones; for example a device
						// without telephony can still set a notification or alarm sound.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The playlist folder goes along with the item, as asset file names
							// may be relative to it.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
							return;
						}
						// The message used when a ringtone is refused for lack of telephony.
						messageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						return;
					}
					// getTypeLabel only accepts the ringtone, notification and alarm types, the
					// only ones passed from this class.
					messageId = R.string.unable_to_set_live_stream;
					Toast.makeText(this, getString(messageId, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				messageId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return;
			}
			messageId = R.string.error_no_playlist;
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return;
		}
		// Without mounted storage the toast names the type that could not be set.
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies the playback order to the activity's playlist and the service's playlist, updates
	 * the indicator, stores the mode and shows an optional toast. Switching to SHUFFLE reshuffles;
	 * switching to SEQUENTIAL only changes the order flag.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message) {
		// The activity's playlist is shuffled first so its order can be copied below.
		if (this.playlist != null) {
			this.playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		// The service's playlist may be a different object from the activity's.
		Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				boolean kept = false;
				// The activity's shuffled order is copied when the service's item list is missing,
				// empty or the same size; for example 10 shuffled items against 10 service items
				// are copied, while 12 service items get their own shuffle.
				if (this.playlist != null && this.playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffledItems.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffledItems = new ArrayList<AudioItem>(this.playlist.shuffledItems);
					kept = true;
				}
				// With differing sizes, the copied order could not cover the service's items, so
				// it shuffles its own.
				if (!kept) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator follows the requested mode even with no playlist at all.
		updateShuffleIndicator(playbackOrder);

		// Stored in the shared named preferences, where getShuffleMode reads it back.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				// commit writes synchronously, so a following read of the preference already sees
				// the new value.
				editor.commit();
			}
		}

		// A null or empty message means no toast, as used by the menu handlers.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * This and setCurrentTimeText look up their view once and quietly skip a layout without it.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so quick presses update the text shown instead of creating a new toast
	 * each time.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// Created with empty text, which the next line replaces.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Picks the repeat icon and tint for the mode: ONE_TRACK shows the repeat-one icon, ALL_TRACKS
	 * and OFF the plain one; active modes use accentTint and OFF uses iconTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			int iconColor;
			// The final color filter after the switch decides the icon's color in every branch.
			switch (repeatMode) {
				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					iconColor = this.accentTint;
					break;
				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = this.accentTint;
					break;
				case OFF:
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = this.iconTint;
					break;
			}
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the indicator, stores
	 * REPEAT_MODE and shows an optional toast; either object may be missing and is then skipped.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is updated directly, since its playlist may not be the activity's object.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Stored in the same named preferences as the shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Connection to the audio service. On connect it reconciles the playlists: a non-empty service
	 * playlist that matches this one is adopted, an empty service gets this one, and a
	 * non-matching busy service is left alone. Then any pending auto-play request is consumed and
	 * the indicators updated.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder iBinder) {
			// The service comes from the binder's serviceReference; the cast assumes the binder is
			// this app's LocalBinder.
			Audio616642.this.audioService = (AudioService)((LocalBinder)iBinder).serviceReference.get();
			Audio616642.this.serviceBound = true;

			// Refreshed first so the controls show the service state before the playlists are
			// reconciled.
			refreshPlayerControls();

			// A paused track of this playlist shows its time blinking, as the Paused broadcast
			// would do.
			if (Audio616642.this.audioService != null && Audio616642.this.isPlayingThisPlaylist() && Audio616642.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				// keep the time of a paused track blinking
				Audio616642.this.startBlinking();
			}

			// Reconciling and auto-play need both a playlist and a service.
			if (Audio616642.this.playlist != null && Audio616642.this.audioService != null) {
				Playlist servicePlaylist = Audio616642.this.audioService.getPlaylist();
				// A null or empty service playlist takes the else branch below.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// adopt the service's playlist if it is the same one
					if (Audio616642.this.playlist.matches(servicePlaylist)) {
						// Adopting the service's own object lets both sides share the current
						// index and player state.
						Audio616642.this.playlist = servicePlaylist;
						// The start position and auto start are reset after adopting.
						Audio616642.this.audioService.startPosition = 0;
						Audio616642.this.audioService.setAutoStart(false);
						// The adapter is pointed at the adopted object so the list shows the
						// service's current track.
						PlaylistAdapter adapter = (PlaylistAdapter)Audio616642.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// the audio service has no playlist yet
					Audio616642.this.audioService.setPlaylist(Audio616642.this.playlist);
					// After handing over the playlist, the start position and auto start are reset
					// as well.
					Audio616642.this.audioService.startPosition = 0;
					Audio616642.this.audioService.setAutoStart(false);
				}

				// An explicit track from the launch intent takes precedence over the generic
				// play-first-track request, and both are cleared after use.
				if (Audio616642.this.autoPlayTrack >= 0) {
					playTrackAt(Audio616642.this.autoPlayTrack);
					Audio616642.this.autoPlayTrack = -1;
					Audio616642.this.autoPlayPending = false;
				}
				else if (Audio616642.this.autoPlayPending) {
					// Track 0 is the default when only autoPlayPending is set.
					playTrackAt(0);
					Audio616642.this.autoPlayPending = false;
				}
			}

			// The indicators are updated from stored preferences even when no playlist exists yet.
			updateShuffleIndicator(Audio616642.this.getShuffleMode());
			updateRepeatIndicator(Audio616642.this.getRepeatMode());
		}

		// Only serviceBound is cleared; serviceBindRequested stays set, so onStart does not bind
		// again until onStop has unbound.
		@Override
		public void onServiceDisconnected(ComponentName comp) {
			//Called when the connection with the service disconnects unexpectedly
			Audio616642.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service. On connect it switches the service to the shared
	 * cache file "audio_cache.dat", saving and closing another open file first, and then has
	 * AudioCacheLoader merge this activity's own cache file into it and delete that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder iBinder) {
			// The cache service reference comes from the same kind of binder as the audio
			// service's.
			Audio616642.this.cacheService = (AudioCacheService)((LocalBinder)iBinder).serviceReference.get();
			Audio616642.this.cacheBound = true;

			// switch the service to the shared cache file, saving the one it had open
			AudioCacheService service = Audio616642.this.cacheService;
			// The name of the shared cache file this activity wants open.
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				// With a map loaded but a different file, or none, named as current, the service
				// is switched below; without a map the file is simply made current.
				if (service.cacheMap != null) {
					// Nothing changes when the shared file is already current.
					if (!cacheFileName.equals(service.currentFilename)) {
						// With no current name the service just takes the shared file, with true
						// as the second argument.
						if (service.currentFilename == null || service.currentFilename.length() <= 0) {
							service.setCurrent(cacheFileName, true);
						}
						else {
							// An open file with another name is saved and closed before the
							// switch, so its entries are not lost.
							service.saveFile(service.currentFilename);
							service.closeCacheFile(service.currentFilename);
							service.setCurrent(cacheFileName, false);
						}
					}
				}
				else {
					// Without any map loaded the shared file is made current with false as the
					// second argument.
					service.setCurrent(cacheFileName, false);
				}
			}

			// merge this activity's own cache file into the shared one
			String mergeFileName = "Audio616642_cache.dat";
			// The merge runs only when this activity's own cache file exists and is not the
			// current file; merging the current file into itself is avoided.
			if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(service, mergeFileName) && !mergeFileName.equals(service.currentFilename)) {
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FILENAME", mergeFileName);
				// MERGE_AND_DELETE asks the loader to fold the file into the current cache and
				// remove it.
				intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			//Called when the connection with the service disconnects unexpectedly
			Audio616642.this.cacheBound = false;
			Audio616642.this.activeLoader = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service broadcasts while this activity is started. Updates about a
	 * playlist other than this one are dropped at the top; the rest update the title, seek bar,
	 * time text, play or pause buttons and blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action decides which branch below runs.
			String intentAction = intent.getAction();

			// The check uses the current playlists on both sides each time, so broadcasts start
			// counting as soon as this playlist is handed to the service.
			if (!isPlayingThisPlaylist()) {
				// updates about another playlist are of no interest here
				return;
			}

			// The STATE extra must hold the exact name of an AudioService.PlaybackState constant
			// for valueOf to accept it.
			if ("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
				String serviceState = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.STATE");
				// The player type extra is read but not used by the branches below.
				int playerType = intent.getIntExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PLAYER_TYPE", 0);

				// Only Playing, Stopped, Preparing and Paused change the controls; other states
				// only redraw the list.
				switch (AudioService.PlaybackState.valueOf(serviceState)) {
					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Stopped rewinds the seek bar and time, shows the play button and ends
					// blinking.
					case Stopped:
						// reset the seekbar
						if (Audio616642.this.seekBar == null) {
							Audio616642.this.seekBar = findViewById(R.id.seekbar);
						}
						if (Audio616642.this.seekBar != null) {
							Audio616642.this.seekBar.setProgress(0);
						}
						// The time is reset even when the seek bar is missing.
						setCurrentTimeText("0:00");
						Audio616642.this.updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked unless it already shows the no-track text, so a
						// stopped player keeps that placeholder.
						if (Audio616642.this.statusText != null && !Audio616642.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the new track's title from the service and resets progress,
					// while the pause button is already shown.
					case Preparing:
						// ensure there is a valid service reference
						if (Audio616642.this.audioService != null) {
							// The service reference is checked since preparing can be reported
							// before or after a reconnect.
							setTrackTitle(Audio616642.this.audioService.getTitle());
						}

						Audio616642.this.updatePlayPauseButtons(true);
						stopBlinking();
						if (Audio616642.this.seekBar != null) {
							Audio616642.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Paused shows the play button and makes the current time blink.
					case Paused:
						Audio616642.this.updatePlayPauseButtons(false);
						Audio616642.this.startBlinking();
						break;

					default:
						break;
				}

				// Every state change redraws the list, since rows may show playback state.
				RecyclerView.Adapter adapter = Audio616642.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Position updates are dropped when the seek bar is not available.
				if (Audio616642.this.seekBar != null) {
					// The position and the time text use the same units that TimeFormatter.format
					// expects from the service.
					int seekPosition = intent.getIntExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.SEEK_POSITION", 0);
					Audio616642.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// An empty or missing text shows the no-track placeholder.
				String nowPlayingText = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.NOW_PLAYING_TEXT");
				// While the service is stopped, a non-placeholder title is blanked instead of
				// showing the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (Audio616642.this.audioService != null && Audio616642.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					// The blanking only applies when the current title is something other than the
					// placeholder.
					if (Audio616642.this.statusText != null && !Audio616642.this.statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.TRACK_CHANGED".equals(intentAction)) {
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.broadcast.ERROR".equals(intentAction)) {
				// A service error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist with the stored modes, push it to the service if the service was on this playlist
	 * or had none, and redraw; LOADED also saves it, and EXPANDED ends the refresh progress.
	 * NOT_LOADED starts an expand, and ERROR ends the progress only for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.PlaybackOrder playbackOrder;
			Playlist playlistArg;

			// syncService starts true and is cleared below when the service must keep its own
			// playlist.
			String action = intent.getAction();
			// whether the audio service gets the new playlist handed over
			boolean syncService = true;
			// The decision is made before this.playlist is replaced, so the comparison is against
			// the previous playlist.
			if ("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Read as: no service, or the service has a playlist that does not match ours; for
				// example a service playing another screen's list keeps it.
				if (Audio616642.this.audioService == null || Audio616642.this.audioService.getPlaylist() != null && !Audio616642.this.audioService.getPlaylist().matches(Audio616642.this.playlist)) {
					syncService = false;
				}
				// The stored modes override whatever the loaded file contained.
				repeatMode = getRepeatMode();
				playbackOrder = getShuffleMode();
				// The manager keeps its result as a static current playlist; a null result leaves
				// everything unchanged.
				playlistArg = Audio616642_PlaylistManager.getCurrentPlaylist();
				if (playlistArg != null) {
					Audio616642.this.playlist = playlistArg;
					Audio616642.this.playlist.repeatMode = repeatMode;
					Audio616642.this.playlist.playbackOrder = playbackOrder;

					// Moves the current index to the track the service is playing, if it is in the
					// new playlist, before the list is drawn.
					Audio616642.this.syncServicePlaylist(Audio616642.this.playlist);
					Audio616642.this.refreshPlaylistView();
					Audio616642.this.updateShuffleIndicator(Audio616642.this.getShuffleMode());
					Audio616642.this.updateRepeatIndicator(Audio616642.this.getRepeatMode());
					// Saved back at once so the file carries the stored modes.
					Audio616642.this.savePlaylist();

					// Handed to the service only when the check above allowed it; the service
					// reference is non-null then.
					if (syncService) {
						Audio616642.this.audioService.setPlaylist(Audio616642.this.playlist);
						Audio616642.this.audioService.startPosition = 0;
					}

					// Refreshed after the hand-over so the controls reflect the new object.
					Audio616642.this.refreshPlayerControls();
					if (Audio616642.this.audioService != null && Audio616642.this.isPlayingThisPlaylist() && Audio616642.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						// keep the time of a paused track blinking
						Audio616642.this.startBlinking();
					}
				}
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is no usable saved copy, the playlist is rebuilt from resources
				// through an expand request.
				Audio616642.this.expandPlaylist();
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as for LOADED, checked against the playlist that is about to be
				// replaced.
				if (Audio616642.this.audioService == null || Audio616642.this.audioService.getPlaylist() != null && !Audio616642.this.audioService.getPlaylist().matches(Audio616642.this.playlist)) {
					syncService = false;
				}
				repeatMode = getRepeatMode();
				playbackOrder = getShuffleMode();
				playlistArg = Audio616642_PlaylistManager.getCurrentPlaylist();
				if (playlistArg != null) {
					Audio616642.this.playlist = playlistArg;
					Audio616642.this.playlist.repeatMode = repeatMode;
					Audio616642.this.playlist.playbackOrder = playbackOrder;

					Audio616642.this.syncServicePlaylist(Audio616642.this.playlist);
					Audio616642.this.refreshPlaylistView();
					Audio616642.this.updateShuffleIndicator(Audio616642.this.getShuffleMode());
					Audio616642.this.updateRepeatIndicator(Audio616642.this.getRepeatMode());

					// No save call here, because the expand request set SAVE_AFTER_EXPANDING.
					if (syncService) {
						Audio616642.this.audioService.setPlaylist(Audio616642.this.playlist);
						Audio616642.this.audioService.startPosition = 0;
					}
				}
				// The refresh progress ends whether or not the manager produced a playlist.
				Audio616642.this.hideRefreshProgress();
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to update once the playlist is saved
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names the manager step that failed.
				String status = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status must be the exact name of a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only a failed expand needs the refresh progress ended, since only
						// expandPlaylist starts it.
						case ERROR_EXPANDING:
							Audio616642.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService's two outcome broadcasts; neither branch changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			}
			else if ("com.mivevo.lagumaskmasterwallpaperoffline.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Gives the audio service a new playlist while keeping its current track. If the service
	 * already has a playlist that differs from the activity's but matches the new one, the
	 * service's playing track is looked up in the new playlist and made current there, and the
	 * player state is copied. A service playlist that does not match makes the method return
	 * without handing anything over.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			// A service with no playlist skips straight to the hand-over below.
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Static reset on Playlist, called before the comparison.
				Playlist.reset();
				Playlist current = this.playlist;
				// Stays true when the activity's playlist is the service's object or equal field
				// by field; then no track search is needed.
				boolean unchanged = true;
				// Compares the field, which callers set to the new playlist before calling.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						// Any differing field counts as a change, including the item and shuffled
						// lists compared with equals.
						if (!ObjectsCompat.equals(servicePlaylist.name, current.name)
								|| !ObjectsCompat.equals(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !ObjectsCompat.equals(servicePlaylist.updatePolicy, current.updatePolicy)
								|| !ObjectsCompat.equals(servicePlaylist.folder, current.folder)
								|| !ObjectsCompat.equals(servicePlaylist.playbackOrder, current.playbackOrder)
								|| !ObjectsCompat.equals(servicePlaylist.buildState, current.buildState)
								|| !ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectsCompat.equals(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectsCompat.equals(servicePlaylist.items, current.items)
								|| !ObjectsCompat.equals(servicePlaylist.shuffledItems, current.shuffledItems)) {
							unchanged = false;
						}
					}
					else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					// A playlist that is not the same list as the service's is not handed over at
					// all.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// find the track the service is playing in the new playlist
					int index = servicePlaylist.currentIndex();
					// The service's own index is kept when the item there is the same track the
					// service is playing; otherwise the new list is searched.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (playlist.items != null) {
								// The first search looks for an item equal to the playing item.
								for (int i = 0, size = playlist.items.size(); i < size; i++) {
									if (currentItem.equals(playlist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (playlist.items != null && uri != null) {
									for (int i = 0, size = playlist.items.size(); i < size; i++) {
										// The first matching uri wins when several items share
										// one.
										if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index still -1, or out of range, leaves the new playlist's current index
					// as it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state, which savePlaybackState
				// later stores.
				playlist.playerState = this.audioService.getState();
			}
			// Reached with no service playlist or after a successful match.
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons; pause is shown only when playing and when
	 * the service is on this playlist, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Both conditions are needed, since the service may be playing a different playlist.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the manager to save the activity's playlist to the shared file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.action.SAVE", null, this, Audio616642_PlaylistManager.class);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.FILENAME", "Audio616642_playlist.json");
		// The playlist is set as the manager's current playlist before the SAVE intent goes out,
		// so it is the one being saved.
		Audio616642_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * A named preferences file for the modes, separate from the activity-private file that
	 * getPreferences returns for the list position and current track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivevo.lagumaskmasterwallpaperoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none has been stored. The fallbacks
	 * below (playlist, then service, then OFF) are only used when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			// The stored string must be a RepeatMode constant name, as valueOf throws
			// IllegalArgumentException for anything else.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		else { repeatMode = null; }
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = audioService.getSavedRepeatMode();
			}
			else { repeatMode = Playlist.RepeatMode.OFF; }
		}
		return repeatMode;
	}

	/**
	 * Reads the stored playback order, defaulting to SEQUENTIAL when none has been stored; the
	 * fallback chain mirrors getRepeatMode.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaybackOrder playbackOrder;
		if (prefs != null) {
			// The stored string must be a PlaybackOrder constant name.
			String playbackOrderName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			playbackOrder = Playlist.PlaybackOrder.valueOf(playbackOrderName);
		}
		else { playbackOrder = null; }
		if (playbackOrder == null) {
			if (this.playlist != null) {
				playbackOrder = this.playlist.playbackOrder;
			}
			else if (this.audioService != null) {
				playbackOrder = audioService.getSavedPlaybackOrder();
			}
			else { playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL; }
		}
		return playbackOrder;
	}

	/**
	 * Stores the list scroll position and, when there is a playlist, its player state and current
	 * index in the activity's private preferences; refreshPlaylistView reads listIndex back.
	 */
	private void savePlaybackState() {
		// save the list position and the current track
		if (this.layoutManager != null) {
			// Only a fully visible row counts; during a scroll or with an empty list there may be
			// none.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is stored as 0, so the list reopens at the top.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// getPreferences is specific to this activity class, unlike getPrefs.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						// The state is stored by enum name.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service and a playlist exist and the service's playlist matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// the write settings permission only exists on Marshmallow and later
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Reports whether the device has telephony; a missing TelephonyManager counts as having it,
	 * and only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service does not block ringtone setting.
		if (manager == null) {
			hasPhoneService = true;
		}
		else {
			int phoneType = manager.getPhoneType();
			// Any phone type other than none, such as GSM or CDMA, counts as telephony.
			hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasPhoneService;
	}

	/**
	 * Picks the control tints and applies them to the transport buttons, indicators and time
	 * texts. A color of -1 means none was given: the accent tint is then taken from the toolbar
	 * theme when that resolves, else the previous tint stays. The icon tint is then derived from
	 * the accent tint through the theme.
	 */
	private void applyToolbarTheme(int color) {
		// -1 comes from onCreate, and from onToolbarSwatchReady when no accent was found.
		if (color == -1) {
			int themeRes = ThemeAttributes.resolveThemeResource(this, R.attr.toolbar_theme);
			// A theme resource of 0 means the attribute did not resolve, so the previous tint is
			// kept.
			if (themeRes != 0) {
				this.accentTint = ThemeAttributes.getThemeColor(ThemeAttributes.themeContext(this, themeRes));
			}
		}
		else {
			this.accentTint = color;
		}
		// The icon tint starts equal to the accent tint and is only replaced when the toolbar
		// theme resolves.
		this.iconTint = this.accentTint;
		int themeRes = ThemeAttributes.resolveThemeResource(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			// tintFor derives the icon color from the theme and the accent tint.
			this.iconTint = ThemeAttributes.tintFor(ThemeAttributes.themeContext(this, themeRes), this.accentTint);
		}

		// Transport buttons and time texts get the accent tint and the two indicators the icon
		// tint; any view missing from the layout is skipped.
		ImageView btn = findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		btn = findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView view = findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(this.accentTint);
		}
		view = findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(this.accentTint);
		}
		btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
		}
		// updateShuffleIndicator and updateRepeatIndicator later set these filters again per mode.
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(this.accentTint);
		}
	}

	/**
	 * Starts the refresh progress on the menu item if it exists, or records it in progressActive
	 * so onCreateOptionsMenu starts it later; progressActive ends up false once the item was
	 * expanded.
	 */
	private void updateRefreshMenu() {
		boolean startWhenReady;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		this.progressActive = startWhenReady;
	}

	/**
	 * Collapses the refresh action view if present and always clears the pending flag.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressActive = false;
	}

	/**
	 * Maps a RingtoneManager type to its display label for messages.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				// Any other type throws, so callers must pass only the ringtone, notification or
				// alarm type.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Updates the title text and statusText together; statusText changes even without a title
	 * view, so saved state and later checks see the latest text.
	 */
	private void setTrackTitle(String title) {
		// Other code compares this value with the no_track string to decide whether the title may
		// be replaced.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resources, save it to the
	 * shared file, and report back with PLAYLIST_EXPANDED or an ERROR broadcast; the refresh
	 * progress runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivevo.lagumaskmasterwallpaperoffline.Audio616642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616642_PlaylistManager.class);
		// The builder has no items; it only carries the id, modes and owner for the manager's
		// current playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio616642/playlist_1061337_898768_616642";
		builder.updatePolicy = Playlist.PlaylistUpdatePolicy.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager's current playlist is set before the intent is sent, so the expansion starts
		// from this identity.
		Audio616642_PlaylistManager.setCurrentPlaylist(builder.build());
		// Resource ids are sent rather than the arrays, so the manager reads the arrays itself.
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616642_track_files);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616642_track_titles);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616642_track_descriptions);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616642_track_types);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.FILENAME", "Audio616642_playlist.json");
		// The save flag is why PLAYLIST_EXPANDED does not call savePlaylist.
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress on the refresh item, or defers it until the menu exists.
		updateRefreshMenu();
	}

	/**
	 * Shows the playlist in the list, restores the saved scroll position and consumes any pending
	 * auto-play request. Auto-play only starts when the service is preparing, or when it is paused
	 * on a different playlist; either way the request is cleared, so it cannot fire twice.
	 */
	private void refreshPlaylistView() {
		// Nothing happens before onCreate has found the list.
		if (this.recyclerView == null) {
			return;
		}
		// set adapter object on the RecyclerView
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later playlists are swapped in with setPlaylist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// The position saved by savePlaybackState, 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				// scrollToPosition brings the row into view without animation.
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs the service; onServiceConnected handles the case where the service
		// arrives later.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playlistEqual = this.playlist.matches(this.audioService.getPlaylist());
				// Reads as preparing, or paused on a different playlist; for example a service
				// paused on this same playlist is not restarted, but the request is still cleared.
				if (this.audioService.isPreparing() || this.audioService.isPaused() && !playlistEqual) {
					playTrackAt(this.autoPlayTrack);
				}
				// The request is cleared whether or not a track was played.
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			}
			else if (this.autoPlayPending) {
				boolean playlistEqual = this.playlist.matches(this.audioService.getPlaylist());
				// The same rule applies to the play-first-track request.
				if (this.audioService.isPreparing() || this.audioService.isPaused() && !playlistEqual) {
					playTrackAt(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Brings the playback controls up to date from the service. While the service plays this
	 * playlist the seek bar is enabled and filled with duration and position, the title is taken
	 * from the service if none is set, and a one-second progress update is scheduled while
	 * playing; otherwise everything is reset to the idle look. With no seek bar in the layout
	 * nothing is changed.
	 */
	private void refreshPlayerControls() {
		// Looked up every time, so a seek bar dropped in onStop is found again.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The seek bar only works for this playlist's playback, so playback of another list
			// shows idle here.
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				// Without a loaded track the bar is enabled but left at 0.
				if (this.audioService.isLoaded()) {
					// The bar's maximum is the track duration, in the same units as the positions
					// given to setProgress.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is only replaced when there is no title view yet, no status text,
					// or the no-track placeholder, so an error or now-playing text is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getTitle());
					}

					int seekPosition = this.audioService.getPosition();
					// -1 from the service means no position is known, shown as 0:00.
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					// A duration of -1 is shown as 0:00 as well.
					String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(totalTime);

					// Progress polling starts only while playing; progressUpdater keeps
					// rescheduling itself every second while that lasts.
					if (this.audioService.isPlaying()) {
						// update the progress periodically
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Replaces the listener on every refresh, so only one is ever attached.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int position, boolean isFromUser) {
						// Only user drags seek; setProgress calls from the code pass isFromUser
						// false and are ignored. The time text follows the drag even when the
						// service has moved to another playlist.
						if (isFromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) { }

					@Override
					public void onStopTrackingTouch(SeekBar seek) { }
				});
				// The buttons follow the service's own playing flag.
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				// The idle look: disabled bar, zero times, play button, no-track title, no
				// blinking.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// The list is redrawn so no row stays marked as playing.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while it plays, updating the bar and time text; it
	 * stops rescheduling as soon as the service is not playing or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Both the service and the seek bar must still exist; a dropped seek bar ends the
			// polling.
			if (Audio616642.this.audioService != null) {
				if (Audio616642.this.seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						Audio616642.this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio616642.this.seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// postDelayed on the seek bar ties the next run to that view's message queue.
					if (Audio616642.this.audioService.isPlaying()) {
						// update again in one second
						Audio616642.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Blink helper whose runnable flips the current-time text between visible and invisible;
	 * startBlinking and stopBlinking schedule and cancel it through the controller's handler.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Audio616642.this.currentTimeView != null) {
				// toggle the current time text to create a blinking effect
				Audio616642.this.currentTimeView.setVisibility(Audio616642.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after use, so runs alternate visible and invisible.
				Audio616642.this.blinkVisible = !Audio616642.this.blinkVisible;
			}
		}
	});

	/**
	 * Saves the track-info and menu state that onCreate reads back under the same keys;
	 * pendingItem is saved only when a fetch is running, and its presence on restore makes the
	 * playlist load with age 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Absent when no fetch runs, so the restored value is null.
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is measured from the live dialog only while it is showing; otherwise
		// the key is not written and onCreate reads 0.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Kept in the field as well, matching what was saved.
					this.trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);

		// The menu state is saved so a refresh in progress shows again after recreation.
		bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Receives colors picked for the toolbar: a primary color other than -1 paints the controls
	 * background, and the accent color, which may be -1, retints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color was found, so the controls keep their background.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// An accent of -1 makes applyToolbarTheme fall back to the toolbar theme.
		applyToolbarTheme(accentColor);
	}

	/**
	 * Handles the return from the write-settings screen (request code 50): with access now granted
	 * the pending save is retried, which may still ask for storage permission; without it the
	 * pending save is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// The result code is not checked, since the permission state is read directly.
			case 50:
                if (canWriteSettings()) {
                    // Retried only if both pending values survived; a dialog cancelled meanwhile
                    // would have reset them.
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        requestSaveTrack(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    // Access refused on the settings screen abandons the request.
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
				break;
		}
		// The superclass still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles the storage permission result for the save requests: the request codes 1, 2 and 3
	 * are the types passed by requestSaveTrack. A grant sets the pending track as ringtone,
	 * notification or alarm sound; a denial does nothing, and the pending fields are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty results array, possible when the request is interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Other codes belong to the superclass.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including those passed to the superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * True only for a non-null uri different from lastBadHtml; a null uri gives false, which sends
	 * live streams to the no-metadata path.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Starts blinking only if it is not already running, so repeated Paused broadcasts do not
	 * queue extra toggles.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			BlinkController blinker = this.blinker;
			// The running flag is the only guard against double scheduling, and stopBlinking
			// resets it.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.toggleTask, blinker.delayMs);
				blinker.running = true;
			}
		}
	}

	/**
	 * Cancels the toggle and leaves the time visible; without a current-time view it does nothing,
	 * not even resetting the running flag.
	 */
	private void stopBlinking() {
		if (this.blinker != null) {
			// The view check comes first because the text is made visible again at the end.
			if (this.currentTimeView != null) {
				BlinkController blinker = this.blinker;
				blinker.handler.removeCallbacks(blinker.toggleTask);
				blinker.running = false;
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with files on storage and with
	 * current playback. For each playlist item it marks downloads available or clears them when
	 * their file is gone, resumes queued downloads when allowed, and sets playing, streaming,
	 * paused or stopped states; it returns whether anything changed so onPostExecute can redraw
	 * the list. It checks isCancelled before each item, which lets onStop end it early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and services the pass reads.
		 */
		Audio616642 activity;

		/**
		 * Runs on a worker thread and reads the activity's playlist and services without
		 * synchronization.
		 */
		@Override
		protected Boolean doInBackground(Void... unused) {
			// Becomes true on any state change, so the list is only redrawn when needed.
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				String mediaState = Environment.getExternalStorageState();
				// A read-only mount still allows checking that cached files exist.
				boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(mediaState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
				// Queued downloads are only resumed when the network policy allows it.
				boolean mayDownload = CacheNetworkPolicy.isAllowed();

				int count;
				// With a service, playback states are reconciled too; the branch without one only
				// checks files.
				if (this.activity.audioService != null) {
					// The current track only counts when the service plays this playlist.
					boolean currentTrackActive = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in so no item
					// is treated as current.
					AudioItem currentTrack = currentTrackActive ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();

					count = this.activity.playlist.size();
					boolean isCurrentTrack;
					for (int index = 0; index < count; index++) {
						// thread was cancelled while processing items in playlist?
						if (isCancelled()) {
							break;
						}
						// The item at each index is read from the playlist's current order.
						AudioItem item = this.activity.playlist.itemAt(index);
						if (item != null) {
							isCurrentTrack = false;
							String uri = item.uri;
							// All three uris must be present for an item to count as the current
							// track.
							if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
								// Items are matched by cache key ignoring case, so two uris that
								// give the same key mark the same track.
								isCurrentTrack = AudioItem.cacheKey(item.uri).equalsIgnoreCase(AudioItem.cacheKey(currentTrack.uri));
							}

							// Items without a cache entry only get the playback state step below.
							if (this.activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// Items marked keep-in-cache are only marked unavailable when
								// their file is missing; they are not marked available here.
								if (cacheItem.keepInCache) {
									boolean fileExists = false;
									// A file only counts as present when storage is readable, the
									// entry has a file key and the file exists at the service's
									// path for that key.
									if (mediaAvailable && this.activity.cacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 && new File(this.activity.cacheService.getPath(cacheItem.fileKey)).exists()) {
										fileExists = true;
									}
									// A missing file flags the entry unavailable and counts as a
									// change.
									if (!fileExists) {
										this.activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								else {
									// Other entries are only checked once downloaded: a present
									// file marks them available, a missing one resets them to
									// NONE.
									if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
										boolean fileExists = false;
										if (mediaAvailable && this.activity.cacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 && new File(this.activity.cacheService.getPath(cacheItem.fileKey)).exists()) {
											fileExists = true;
										}
										// Either outcome counts as a change, even if the entry was
										// already available.
										if (fileExists) {
											this.activity.cacheService.setAvailable(uri, true);
										}
										else {
											this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
										}
										// Counted as changed in both cases, so the list redraws.
										changed = true;
									}
								}
								// resume queued downloads when downloading is allowed
								CacheItem.CacheItemState cacheItemState = cacheItem.state;
								// Only queued remote items that are not live streams are handed to
								// the downloader.
								if (mayDownload && cacheItemState == CacheItem.CacheItemState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											this.activity.cacheService.downloadFile(item.uri);
										}
									}
								}
								else if ((cacheItemState == CacheItem.CacheItemState.PLAYING ||
										cacheItemState == CacheItem.CacheItemState.STREAMING) &&
										(!currentTrackActive || !isCurrentTrack)) {
									// a track that is no longer current is marked as stopped
									this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the service: streaming or playing
							// while it plays, paused while paused, and unchanged otherwise.
							if (currentTrackActive && isCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									// isStreaming separates tracks streamed from their source from
									// tracks played another way.
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
									}
									changed = true;
								}
								else if (this.activity.audioService.isPaused()) {
									// Paused is only set when the service reports paused.
									this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the file checks run; playback states are left
					// untouched.
					count = this.activity.playlist.size();
					for (int index = 0; index < count; index++) {
						// thread was cancelled while processing items in playlist?
						if (isCancelled()) {
							break;
						}
						AudioItem item = this.activity.playlist.itemAt(index);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// Same keep-in-cache and downloaded rules as in the branch with
								// the service.
								if (cacheItem.keepInCache) {
									boolean fileExists = false;
									if (mediaAvailable && this.activity.cacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 && new File(this.activity.cacheService.getPath(cacheItem.fileKey)).exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										this.activity.cacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean fileExists = false;
									if (mediaAvailable && this.activity.cacheService != null && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 && new File(this.activity.cacheService.getPath(cacheItem.fileKey)).exists()) {
										fileExists = true;
									}
									if (fileExists) {
										this.activity.cacheService.setAvailable(uri, true);
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed to Boolean for onPostExecute.
			return changed;
		}

		/**
		 * Runs on the main thread after doInBackground.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task does not touch the views.
			if (!isCancelled()) {
				// The list is redrawn only when something changed and the list still exists.
				if (changed && this.activity.recyclerView != null) {
					// refresh the list with the latest cache states
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Nothing needs undoing after cancellation, since changes already made in the cache
		 * service are kept.
		 */
		@Override
		protected void onCancelled() {
		}
	}
}
