/*
 * Runs playlist loading, expansion from string-array resources and saving one request at a time on
 * the IntentService worker thread. The result is kept in a static current playlist that other code
 * reads and sets through static accessors. Each step records a PlaylistStatus in a private
 * SharedPreferences file, which the static getStatus and is* helpers read back from any context.
 * Outcomes go out as local broadcasts carrying the filename, playlist id or status name. An
 * ACTION_CANCEL intent is acted on in onStartCommand on the main thread, so it can stop work
 * already running on the worker; onDestroy also cancels outstanding work.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Radio74381_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate. Every result and error of this service is sent through it, so only
     * receivers registered with LocalBroadcastManager in this app process hear them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * onHandleIntent switches on these action strings; each begins with the prefix returned by
     * getActionPrefix.
     */
    static final String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.CANCEL";

    /**
     * BROADCAST_ERROR carries EXTRA_STATUS plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID where known;
     * the others carry the filename or playlist id of the result.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so the prefix from
     * getActionPrefix does not match them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. Loading and saving each replace it with a new instance, so it always refers
     * to the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and never reset in this class, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the value setStatus last persisted; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A load stores its result here, an expand reads it as input and replaces it with the expanded
     * list, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    // This constructor is required, and calls the super IntentService(String)
    // constructor with the name for a worker thread.
    public Radio74381_PlaylistManager()
    {
        super("Radio74381_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness check. An ACTION_LOAD intent without this
     * extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio74381_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Opens the file and compares its age to maxAgeMillis before reading anything. It returns a
     * playlist only after a fresh read; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If the loader was cancelled or failed without throwing, nothing is read and
                // status is not changed here, so the caller gets null while status is still
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the saved data is the start time minus the loader's timestamp. With
                    // maxAgeMillis 86400000, data stamped two days earlier gives 172800000 and is
                    // STALE. A timestamp later than the start gives a negative age, which is also
                    // STALE. A maxAgeMillis of 0 or less accepts any age.
                    long timeTaken = startTime - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (timeTaken < 0 || timeTaken > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The playback service is told here, before onHandleIntent checks for
                        // cancellation, so it is notified even of a load that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preference file that setStatus writes, so any context in the app can query
     * progress. A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, so callers can recognise this
     * service's intents by prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Without them, or when writing throws
     * IOException, status becomes ERROR_SAVING and BROADCAST_ERROR is sent with the filename,
     * which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel that arrives during the save reaches
            // this writer. onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(playlistIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the static getStatus readers see the new value before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status name is always included. Filename and playlist id are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand ends with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any intent reaches onStartCommand or onHandleIntent,
        // so the broadcaster exists for every send below.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled unless a save is in progress. A pending or
        // running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so loads, expands
     * and saves never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String filename = null;

                // LOADING is recorded before the filename is checked, so even an empty request
                // passes through it before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result. A playlist that was read is then
                    // dropped, and BROADCAST_ERROR with CANCELLED_LOADING is sent instead of
                    // PLAYLIST_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The result becomes the shared current playlist before the broadcast,
                            // so receivers that call getCurrentPlaylist see it.
                            currentPlaylist = newPlaylist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // A null result without cancellation sends PLAYLIST_NOT_LOADED with the
                        // status that loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist partialPlaylist = null;
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a load or setCurrentPlaylist stored. With none, the
                // outer else sends ERROR_EXPANDING with no id.
                partialPlaylist = currentPlaylist;
                if (partialPlaylist != null) {
                    String existingPlaylistId = partialPlaylist.id;
                    // Each id must name a string-array resource; a missing extra reads as 0.
                    int filesRedId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the later
                    // save runs with null and ends in ERROR_SAVING. An empty filename turns saving
                    // off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    } else if (partialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the partial playlist's id and name, so the
                            // expanded list keeps the same identity.
                            expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesRedId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Current index, repeat and shuffle modes and last position are
                                // carried over from the partial playlist.
                                expander.currentIndex = partialPlaylist.currentIndex;
                                expander.repeatMode = partialPlaylist.repeatMode;
                                expander.shuffleMode = partialPlaylist.shuffleMode;
                                expander.lastPosition = partialPlaylist.lastPosition;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while addTracks runs. That
                    // outcome is checked first and wins over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The playback service gets the partial playlist here; currentPlaylist
                        // switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(partialPlaylist);

                        if (expandedPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(playlistIntent);
                        }

                        // The save runs after the expanded broadcast on the same thread, so status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even though savePlaylist sets it again for valid input, so an invalid
                // request still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches a load or expand already running on the worker instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which cancels any loader or expander still pending.
            // super still queues the cancel intent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
