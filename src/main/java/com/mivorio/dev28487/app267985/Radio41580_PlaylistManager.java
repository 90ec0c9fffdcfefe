/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers send intents whose actions share one
 * prefix, and onHandleIntent dispatches on that action. loadPlaylist and savePlaylist do the file
 * work through Playlist.PlaylistLoader, while expansion builds a copy through
 * Playlist.PlaylistBuilder from string-array resources. The loaded or expanded playlist sits in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. Every
 * status change is also written to shared preferences for readStatus and its helpers, and CANCEL
 * is caught in onStartCommand on the main thread, hence the volatile fields.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio41580_PlaylistManager extends IntentService {
    /**
     * Every action string here starts with this prefix plus a dot (the broadcast actions repeat it
     * literally), so getActionPrefix matches all of them; it also names the preferences file.
     */
    private static final String BROADCAST_PLAYLIST_ACTION_PREFIX =
            "com.mivorio.dev28487.app267985.Radio41580.PlaylistManager";
    private static final String BROADCAST_PLAYLIST_ERROR_ACTION =
            "com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Request actions, each the prefix plus ".action." and a verb; onHandleIntent handles all but
     * CANCEL, which onStartCommand acts on.
     */
    private static final String LOAD_ACTION = BROADCAST_PLAYLIST_ACTION_PREFIX + ".action.LOAD";
    private static final String EXPAND_ACTION = BROADCAST_PLAYLIST_ACTION_PREFIX + ".action.EXPAND";
    private static final String SAVE_ACTION = BROADCAST_PLAYLIST_ACTION_PREFIX + ".action.SAVE";
    private static final String CANCEL_ACTION = BROADCAST_PLAYLIST_ACTION_PREFIX + ".action.CANCEL";

    /**
     * The status is stored under the short EXTRA_STATUS_KEY in this file, while EXTRA_STATUS_KEY_2
     * is only ever used as an intent extra on broadcasts.
     */
    private static final String LOAD_PREFS_NAME = BROADCAST_PLAYLIST_ACTION_PREFIX;
    private static final String EXTRA_STATUS_KEY = "STATUS";

    private static final String EXTRA_KEY_BASE = "com.mivorio.dev28487.app267985.PlaylistManager.extra";
    private static final String EXTRA_FILENAME_KEY = EXTRA_KEY_BASE + ".FILENAME";
    private static final String EXTRA_FILES_RES_ID_KEY = EXTRA_KEY_BASE + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_KEY = EXTRA_KEY_BASE + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = EXTRA_KEY_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = EXTRA_KEY_BASE + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = EXTRA_KEY_BASE + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS_KEY_2 = EXTRA_KEY_BASE + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID_KEY = EXTRA_KEY_BASE + ".PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_BASE + ".MAX_AGE_MILLISECS";
    /**
     * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Last value given to setStatus; broadcastError tags each error broadcast with it, and
     * onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; nothing here
     * resets it, so once set it affects every later request this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives between service instances; EXPAND and SAVE act on whatever is held
     * here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The most recent loader and builder, replaced by each load, save or expand, kept so a cancel
     * arriving on another thread can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio41580_PlaylistManager() {
        super(Radio41580_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request whose max age of 0 makes loadPlaylist accept a saved playlist no
     * matter how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio41580_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the work already running instead of waiting behind it in the queue.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed to super below and later reaches onHandleIntent,
            // where it does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so destroying the service does not
        // cancel a save mid-write; a pending or running builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and is reported as ERROR_LOADING with the
                // filename as received.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and overrides any result, so a
                    // playlist read while a cancel arrived is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // A null playlist covers a stale file, a missing file, an I/O error or a
                        // failed open; the status extra carries the last status set, which stays
                        // LOADING when open reported failure.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoadedIntent.putExtra(EXTRA_STATUS_KEY_2, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; without
                // one it reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // A missing resource-id extra leaves its id at 0, which is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);

                    // Only an empty filename blocks saving here; a null filename passes this test
                    // and is then rejected by savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts with the current id and name, so the expanded
                                // copy replaces the current playlist under the same id.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Carry the playlist's settings over to the expanded copy.
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.currentIndex = playlist.currentIndex;
                                    builder.repeatMode = playlist.repeatMode;
                                    builder.shuffleMode = playlist.shuffleMode;
                                    builder.lastPosition = playlist.lastPosition;

                                    expandedPlaylist = builder
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand or onDestroy makes the outcome count
                    // as cancelled even if build returned a playlist; a null result without a
                    // cancel is ERROR_EXPANDING, while with the cancel flag set the earlier branch
                    // has already broadcast the error.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static field is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist see the expanded copy.
                                currentPlaylist = expandedPlaylist;

                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the expanded broadcast on the same worker thread,
                            // so receivers get PLAYLIST_EXPANDED before the saved or error
                            // broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Writes whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);

                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the stored playlist only when open succeeds and the saved copy is young enough;
     * otherwise it returns null, leaves the reason in status, and only the success path calls
     * AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }

                // Age of the saved playlist, from its stored timestamp to the moment this load
                // began.
                long duration = startTime - loader.timestamp;

                // A max age of zero or less accepts a saved playlist of any age.
                if (maxAgeMillis > 0 && (duration < 0 || duration > maxAgeMillis)) {
                    // With the default of one day (86,400,000 ms), a file saved 90,000,000 ms
                    // before the load is over the limit and is reported STALE; a timestamp later
                    // than startTime gives a negative duration and is also STALE.
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to keep NOT_FOUND distinct from ERROR_LOADING; this case is also not
                // logged.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();

                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves through a new PlaylistLoader stored in the shared field, so onDestroy sees it and
     * leaves it running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        // On success it broadcasts PLAYLIST_SAVED and returns; an IOException falls through to the
        // error report below.
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            savedIntent.putExtra(EXTRA_FILENAME_KEY, filename);

            broadcastManager.sendBroadcast(savedIntent);

            return;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(LOAD_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(EXTRA_STATUS_KEY, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(LOAD_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(EXTRA_STATUS_KEY)) {
                final String statusName = prefs.getString(EXTRA_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * Like the two helpers below, reads the stored value rather than the field, so callers need no
     * reference to a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status extra is taken from the field, so each caller sets the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS_KEY_2, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME_KEY, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The trailing dot lets receivers match every request and broadcast action of this service by
     * string prefix.
     */
    public static String getActionPrefix() {
        return BROADCAST_PLAYLIST_ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio41580_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
