/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. The intent's action picks the work in onHandleIntent: loading goes
 * through loadPlaylist, saving goes through savePlaylist, and expansion builds a new playlist from
 * string-array resources and can chain into a save. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from anywhere in the app. The static currentPlaylist is shared with callers: load and expand
 * replace it, and expand and save read it. A cancel intent takes effect in onStartCommand, before
 * it reaches the work queue.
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

public class Radio65519_PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings all begin with the text returned by getActionPrefix, while the
     * extra keys use a shorter prefix without Radio65519.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file holding only the last status under PREF_KEY_STATUS; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Shared through the static accessors. The worker thread assigns it before sending the loaded
     * or expanded broadcast, so receivers find the new playlist here.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcasts copy this value into EXTRA_STATUS, and onDestroy tests it on the main thread
     * while the worker thread writes it, hence volatile.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;
    /**
     * These three are set or cancelled from the main thread in onStartCommand and onDestroy and
     * are read on the worker thread. savePlaylist reuses the loader field, so it may hold a saving
     * loader rather than a reading one.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The name passed to super names the IntentService worker thread. The UNKNOWN status is set
     * only in memory; the stored preference keeps its last value until setStatus runs.
     */
    public Radio65519_PlaylistManager() {
        super("Radio65519_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
     * constant name, as setStatus writes, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains(PREF_KEY_STATUS)))
            result = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Expansion counts as saving because a save-after-expanding request runs savePlaylist inside
     * the same expand intent.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio65519_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Receivers can match every action and broadcast of this service by this prefix; the extra
     * keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every result path in onHandleIntent
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel request reaches the running load or expansion at once
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Marking the loader CANCELLED lets the worker's isCancelled checks end a load,
                // and loadPlaylist then returns without reading.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);        
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the loader and reports ERROR_LOADING directly.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, because a cancelled load may still have
                    // returned a playlist, and that playlist must not replace currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else {
                        // A null result without cancellation carries the reason that loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so the later replacement of currentPlaylist does not change the
                // source that is read here.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist builtPlaylist = null;
                    boolean saveAfterExpanding;
                    String playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0 and are passed unchanged to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save whatever the intent asks; a
                    // null filename is passed on, and savePlaylist then reports ERROR_SAVING.
                    if (("".equals(filename)))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel request that arrived before this point skips the build and reports
                    // CANCELLED_EXPANDING at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before the build starts, so
                            // onStartCommand and onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                // The source playlist's metadata is copied over, so the built
                                // playlist keeps the same id, name, author, image, description and
                                // category, with the resource tracks added.
                                builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder is only cancelled from onStartCommand or onDestroy, and a
                    // cancelled build reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, before currentPlaylist is
                        // replaced with the built one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (builtPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = builtPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // The save runs on this worker thread after the expanded broadcast, so
                        // receivers see EXPANDED first, then SAVED or an error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(builtPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent runs; a null playlist ends
                // in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, with the reason recorded in
     * the status, and assigns the new loader to the field so that cancellation can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        long now;
        long playlistAge;
        boolean loadFail = false;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, with a max age of 86400000 and a file stamped 25 hours ago, the
                    // age is 90000000, which is over the limit, so the status is STALE. A
                    // timestamp in the future gives a negative age and also counts as stale.
                    playlistAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            loadFail = true;
                        }
                    }
                    if (!loadFail) {
                        // FRESH is set only after readPlaylist returns, so an IOException while
                        // reading leaves ERROR_LOADING instead.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
     * falls through to the ERROR_SAVING broadcast at the end. A successful save returns early
     * after its SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save uses the loader field, which is why onDestroy spares the loader while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field is updated first so that broadcasts sent right after read the new value;
     * commit writes the preference synchronously before returning.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers must call setStatus before calling
     * this. Filename and playlist id are attached only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }
}
