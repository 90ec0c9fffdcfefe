/*
 * Background service that loads, expands and saves playlists. Each request arrives as an intent.
 * LOAD, EXPAND and SAVE are handled one at a time on the IntentService worker thread. CANCEL is
 * handled on the main thread in onStartCommand, which flags the running loader or builder. After
 * each step the service writes a PlaylistStatus to shared preferences, so other components can
 * poll it through the static getStatus helpers. Results go out as local broadcasts. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read back.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio32556_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, so every broadcast stays inside the app's own process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared. For the rest of this instance,
	 * LOAD results are discarded and EXPAND is skipped.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. The same holds for the fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, either for reading in loadPlaylist or for writing in
	 * savePlaylist. That lets onDestroy tell from status whether a save is underway.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Assigned before addTracks runs, so a cancel from the main thread can reach it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	public Radio32556_PlaylistManager() {
		super("Radio32556_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file however old it is. Without the extra,
	 * onHandleIntent would default to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Radio32556_PlaylistManager.ACTION_LOAD, null, context, Radio32556_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Stops pending or running work when the service is torn down. The loader is cancelled by
	 * setting its state field directly, while the builder is cancelled through cancel().
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	public static final String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.ERROR";

	private static final String PREF_FILE = "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Uses commit(), which writes synchronously, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;

		// Persist the status in shared preferences so it can be read from other components
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if the key was never written. The stored text is parsed with valueOf, so it
	 * must be the exact name of a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The status is persisted in shared preferences by setStatus()
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	public static String getPrefsName() {
		return PREF_FILE + ".";
	}

	/**
	 * EXPANDING also counts as loading, so callers treat an expansion like a load in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio32556_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio32556_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio32556_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the playlist only when it was read and is young enough. Otherwise it returns null
	 * with status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed,
	 * status is left at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist result = null;

		// Stored in the field before open(), so onStartCommand or onDestroy can cancel it while
		// the file is being opened.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open() so that time spent opening is not counted
				// against the file's age.
				final long currentTimeMs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMs = currentTimeMs - loader.timestamp;
					// Example with maxAgeMs 86400000: a timestamp 1000 ms ago gives ageMs 1000,
					// which is fresh. A timestamp 100000000 ms ago, or one in the future (negative
					// age), gives STALE. A maxAgeMs of 0 or less skips the check.
					if ((maxAgeMs <= 0) || (ageMs >= 0 && ageMs <= maxAgeMs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so the branches
	 * never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 applies only when the sender omitted the extra.
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
			final boolean emptyFilename = ((filename == null) || "".equals(filename));
			if (!emptyFilename) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// Checked after loading, so a cancel discards even a loaded playlist. FRESH and
				// AudioService.onPlaylistLoaded have already happened by this point.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist
						// already see the new playlist.
						setCurrentPlaylist(playlist);
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(msgIntent);
					}
				}
				else {
					// The receiver gets the status that loadPlaylist left behind, for example
					// STALE or NOT_FOUND, and can decide whether to fetch anew.
					final Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_STATUS, status.name());
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(msgIntent);
				}
			}
			else {
				// A null or empty filename is reported as a load error without touching any file.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND can only add tracks to a playlist that an earlier LOAD or EXPAND made
			// current. Without one, it falls to ERROR_EXPANDING below.
			final Playlist current = getCurrentPlaylist();
			if (current != null) {
				final String playlistId = current.id;
				// Each id defaults to 0 when its extra is missing, and 0 names no resource, so
				// senders must supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string check. If the save flag is true,
				// savePlaylist then rejects the null and reports ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist;
				// A cancel that arrived before this intent started skips the build entirely and
				// reports CANCELLED_EXPANDING here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
				}
				else if (current != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist keeps the id, name and descriptive fields of the
							// current one and only gains the added tracks.
							expander.description = current.description;
							expander.category = current.category;
							expander.author = current.author;
							expander.imageUrl = current.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}

				// A cancel during the build wins even if build() returned a playlist. That result
				// is dropped and the current playlist stays as it was.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the pre-expansion playlist, because
						// setCurrentPlaylist swaps in the new one only after this call.
						AudioService.onPlaylistExpanded(current);
						if (playlist != null) {
							final Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(msgIntent);
						}
						// Saving runs inside this same intent, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else if (!cancelled) {
						// When cancelled is set, the error was already broadcast in the early
						// cancel branch, so it is not sent twice.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current. savePlaylist reports ERROR_SAVING if there is
			// none or the filename is null or empty.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread as soon as the intent is delivered, before it is queued for the
	 * worker. This is why CANCEL can interrupt a load or expansion already running.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The CANCEL intent is still passed to super below and later reaches onHandleIntent,
			// which ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A successful save returns early. Any other path falls through to the error report at the
	 * end, including a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING is what keeps onDestroy from cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					final Intent msgIntent = new Intent();

					msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(msgIntent);
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status name is always included, while filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent msgIntent = new Intent();

		msgIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(msgIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
