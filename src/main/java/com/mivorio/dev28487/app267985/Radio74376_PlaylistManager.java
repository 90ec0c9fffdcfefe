/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through in-process local broadcasts. Callers start it with a LOAD, EXPAND, SAVE or CANCEL
 * action; onHandleIntent handles the first three one at a time on a worker thread, while CANCEL is
 * caught in onStartCommand on the main thread so it can stop work already running. Every step
 * writes a PlaylistStatus to private shared preferences, which the static helpers read back. The
 * latest loaded or expanded playlist is kept in a static field that EXPAND and SAVE work from.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 */
public class Radio74376_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy use it on the main thread while onHandleIntent
     * uses it on the worker thread; it holds the loader for a load or the wrapper for a save,
     * whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later intent handled by this
     * instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the value stored in preferences,
     * and it is the name sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives service instances; it is filled by setCurrentPlaylist or by a
     * successful load or expand broadcast, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio74376_PlaylistManager() {
        super("Radio74376_PlaylistManager");
    }

    // ACTIONS

    private static final String INTENT_PREFIX = "com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    // BROADCASTS

    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    // PARAMS

    private static final String PARAM_KEY_FILE_NAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    private static final String PARAM_KEY_FILES_RESOURCE_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_KEY_TITLES_RESOURCE_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_KEY_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_KEY_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PARAM_KEY_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_KEY_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_KEY_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a LOAD intent has no max-age extra.
     */
    private static final long PARAM_VALUE_DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // = 24 hrs

    // PREFERENCES

    private static final String PREFS_NAME = "com.mivorio.dev28487.app267985.Radio74376.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Helper Methods -- start

    /**
     * Gets the prefix of the intent actions handled by this service.
     * @return the intent action prefix
     */
    public static String getActionPrefix() { return INTENT_PREFIX; }

    /**
     * Creates the intent used to launch this service to load a playlist.
     * @param context the application context.
     * @param filename the name of the file containing the playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio74376_PlaylistManager.class);
        intent.putExtra(PARAM_KEY_FILE_NAME, filename);
        // a max age of 0 disables the age check
        intent.putExtra(PARAM_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the cached playlist, the current playlist.
     * @param playlist the playlist to cache
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the cached playlist, the current playlist.
     * @return the playlist cached
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the result of the last loading, expanding or saving playlist operation and its status.
     * @param contextWrapper the application wrapper.
     * @return the last status reported
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status was ever written; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Gets whether a playlist is still being loaded or is currently being expanded.
     * Scope: loading playlist and expanding playlist
     * @param contextWrapper the application wrapper.
     * @return {@code true}, if still loading or expanding; {@code false}, if not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // The status is read from preferences, so a LOADING or EXPANDING value written before the
        // process died still reads as busy until the next setStatus.
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether a playlist is being expanded; if not, a new one can be expanded.
     * Scope: expanding playlist
     * @param contextWrapper the application wrapper.
     * @return {@code true}, if currently expanding a playlist; {@code false}, if not.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether a playlist is in the process of being saved or expanded.
     * Scope: saving playlist and expanding playlist
     * @param contextWrapper the application wrapper.
     * @return {@code true}, if saving or expanding; {@code false}, if not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    // Helper Methods -- end

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading; a playlist save is not cancelled
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // loadPlaylist checks isCancelled after open returns, so this makes it drop the
            // result.
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // cancel expanding
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets a
     * cancel take effect while onHandleIntent is still busy with an earlier intent. The CANCEL
     * intent is still passed to super, so it later reaches onHandleIntent, where it is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // interrupt handling when requested
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // terminate
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents arrive here one at a time in the order they were started, on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_KEY_FILE_NAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets 0, which turns the age check off.
                final long maxAgeInMilliSecs = intent.getLongExtra(PARAM_KEY_MAX_AGE_MILLISECS, PARAM_VALUE_DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                // report the load result only if nothing was cancelled
                if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // When no playlist came back, loadPlaylist has already set STALE, NOT_FOUND or
                    // ERROR_LOADING, and the not-loaded broadcast carries that status.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a cached playlist, so a load or setCurrentPlaylist must come
                // first.
                Playlist playlist = Radio74376_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so that error broadcasts name the playlist as it was
                // before any new tracks were added.
                final String oldPlaylistId = playlist.id;

                // Each id defaults to 0 when missing; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must pass
                // all four arrays.
                final int filesResId = intent.getIntExtra(PARAM_KEY_FILES_RESOURCE_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_KEY_TITLES_RESOURCE_ID, 0);
                final int descrptionsResId = intent.getIntExtra(PARAM_KEY_DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PARAM_KEY_TRACK_TYPES_RESOURCE_ID, 0);

                final String saveToFilename = intent.getStringExtra(PARAM_KEY_FILE_NAME);
                // Requires the save-after-expanding flag and a filename that is not empty; a
                // missing (null) filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean savePlaylistIfExpanded = (!"".equals(saveToFilename) && intent.getBooleanExtra(PARAM_KEY_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id and name, and the four
                        // lines below copy its version, creator, description and category, so the
                        // expanded playlist keeps this metadata.
                        this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.playlistExpander != null) {

                            // get file list, title list, description list and track types list
                            String[] filenamesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descsArray = resources.getStringArray(descrptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.version = playlist.version;
                            this.playlistExpander.creator = playlist.creator;
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.category = playlist.category;
                            // expand playlist with new tracks
                            expandedPlaylist = playlistExpander.addTracks(filenamesArray, titlesArray, descsArray, trackTypesArray).build();

                        }
                    }
                }
                // check state, set status and notify
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (expandedPlaylist != null) {
                    // Order matters: AudioService is told first, then the broadcast caches the
                    // expanded playlist as current, and only then is it saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (savePlaylistIfExpanded) {
                        savePlaylist(expandedPlaylist, saveToFilename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }  else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_KEY_FILE_NAME);
                // Saves whatever playlist is cached; if none is cached or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Radio74376_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            } else {
                // unsupported action -- ignore
            }
        }
    }

    /**
     * Returns the playlist only when the file opened, loading was neither cancelled nor failed,
     * and it passes the age check; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before open so that the time spent opening the file does not add to the
                // playlist's age.
                long currentSystemMillisecs = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // only return the playlist if loading was neither cancelled nor failed
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // For example, with the default limit a timestamp 25 hours old gives an age of
                    // 90,000,000 ms, which is over 86,400,000, so the status becomes STALE and
                    // null is returned.
                    long playlistAgeMilliSecs = currentSystemMillisecs - playlistStore.timestamp;
                    // reject if too old or in the future
                    if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    Playlist playlist = playlistStore.readPlaylist(this);
                    result = playlist;
                    setStatus(PlaylistStatus.FRESH);
                    // store the loaded playlist in AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Shared by SAVE and by EXPAND with saving; on success it broadcasts the filename, and on bad
     * input or an IOException it sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before the save starts so that onDestroy sees SAVING and leaves this operation
        // running.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist being saved and replaces any loader left from an earlier
        // load.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PARAM_KEY_FILE_NAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Cached before sending so that receivers calling getCurrentPlaylist get this
            // playlist.
            Radio74376_PlaylistManager.currentPlaylist = playlist; // cache the latest playlist
            intent.putExtra(PARAM_KEY_FILE_NAME, filename);
            intent.putExtra(PARAM_KEY_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the failure reason (STALE, NOT_FOUND, ERROR_LOADING) that loadPlaylist left in
        // status.
        intent.putExtra(PARAM_KEY_STATUS, status.name());
        intent.putExtra(PARAM_KEY_FILE_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio74376_PlaylistManager.currentPlaylist = playlist; // cache the latest playlist
            intent.putExtra(PARAM_KEY_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    private void broadcastError(String filename, String oldPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kinds of errors apart by this status name; the filename and the old
        // playlist id are added only when known.
        intent.putExtra(PARAM_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_KEY_FILE_NAME, filename);
        }
        if (oldPlaylistId != null) {
            intent.putExtra(PARAM_KEY_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

}
