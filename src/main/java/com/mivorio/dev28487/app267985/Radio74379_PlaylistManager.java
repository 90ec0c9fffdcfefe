/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND adds tracks from string-array resources, and ACTION_SAVE writes the current
 * playlist to a file. Each phase is recorded as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. Outcomes are reported as local broadcasts. The static currentPlaylist links the
 * actions: a successful load or expand sets it, and save and expand read it. Cancel intents are
 * handled in onStartCommand on the main thread, and onHandleIntent checks the resulting flags
 * after its work finishes.
 */
package com.mivorio.dev28487.app267985;

import static com.mivorio.dev28487.app267985.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev28487.app267985.Playlist.PlaylistBuilder;
import com.mivorio.dev28487.app267985.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio74379_PlaylistManager extends IntentService {
    /**
     * The status is kept in this preferences file so that static readers with any ContextWrapper
     * can see it without a reference to the running service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    private static final String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BC_LOADED = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_EXPANDED = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BC_SAVED = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_ERROR = "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.ERROR";

    /**
     * The four *_RES_ID extras hold ids of string-array resources that ACTION_EXPAND reads.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This prefix matches the action and broadcast names above, but the extra keys use a different
     * prefix.
     */
    public static String getPrefix() { return "com.mivorio.dev28487.app267985.Radio74379.PlaylistManager."; }

    /**
     * It is static, so the playlist survives after this service instance is destroyed. It is read
     * by later save and expand intents and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public Radio74379_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio74379_PlaylistManager");
    }

    // builds an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes the check maxAgeMillis > 0 in loadPlaylist false, so the file is
        // read whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio74379_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread; setStatus keeps this field and the stored
     * preference in step.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this
     * instance's life and marks later load and expand intents as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by load and save: savePlaylist replaces it, so onDestroy and a cancel act on
     * whichever of the two ran last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /**
     * The current status name goes with every error, so setStatus must run first. Receivers can
     * then tell, for example, ERROR_LOADING from CANCELLED_LOADING; the filename and id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // send broadcast with error message
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(broadcast);
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and it is set here before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so the file write is left to finish. A load is
        // cancelled by writing the loader state directly.
        if (status != SAVING) {
            if (loader != null) {
                // only cancel while the loader is actually busy
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, but only while it is pending or running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * With no stored key the result is UNKNOWN. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return (currentStatus == LOADING || currentStatus == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == EXPANDING);
    }

    // returns true if SAVING or EXPANDING
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == SAVING || currentStatus == EXPANDING);
    }

    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_STATUS, status.name());
                // commit writes synchronously, so a readStatus on another thread sees the new
                // value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoading reports true during the file read.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND, ERROR_LOADING, or
                // leaves LOADING) and returns null in every case except FRESH.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals counts as a cancel, including an expander left from an
                // earlier expand in this instance.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // send broadcast with update message
                            Intent broadcast = new Intent();
                            broadcast.setAction(BC_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a non-null loaded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // send broadcast with error message
                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE for an old
                        // file or LOADING when the loader failed or was cancelled without
                        // throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses the static currentPlaylist. If no load or expand has set it,
                // savePlaylist reports ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Absent ids default to 0; all four must name string-array resources for the
                    // lookups below to succeed.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null one passes this test, so saving is
                    // tried and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        playlist = currentPlaylist;
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titleId);
                                    String[] descriptions = resources.getStringArray(descriptionId);
                                    String[] trackTypes = resources.getStringArray(trackTypeId);
                                    // Settings, flags, options and extras of the current playlist
                                    // are carried over to the builder so the expanded playlist
                                    // keeps them.
                                    expander.settings = playlist.settings;
                                    expander.flags = playlist.flags;
                                    expander.options = playlist.options;
                                    expander.extras = playlist.extras;
                                    // build produces a new Playlist, while `playlist` still refers
                                    // to the one before expansion.
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Only the expander's own cancel is checked here; the cancelled flag was
                    // checked before building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService receives the playlist as it was before expansion,
                            // before currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (newPlaylist != null) {
                                // send broadcast with update message
                                Intent broadcast = new Intent();
                                broadcast.setAction(BC_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, newFilename);
                            }
                        } else if (!cancelled) {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The age is measured from the time before open. With a max age of 86400000 and a timestamp
     * two days old, the age is 172800000, which is larger than the max, so the status is STALE and
     * null is returned. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long begAgeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillis = begAgeMillis - loader.timestamp;
                    if ((maxAgeMillis > 0) && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or an empty filename skips SAVING and goes straight to ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Replacing the shared loader while the status is SAVING keeps onDestroy from
            // cancelling this write.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(SAVED);

                    // send broadcast with saved message
                    Intent broadcast = new Intent();
                    broadcast.setAction(BC_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        // This covers both bad input and an IOException thrown during the write.
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
