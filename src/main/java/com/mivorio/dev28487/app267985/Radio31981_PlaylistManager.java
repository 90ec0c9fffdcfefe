/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL requests are caught in onStartCommand on the main thread. Each step records a
 * PlaylistStatus through setStatus, both in the status field and in private shared preferences, so
 * static callers can query it with getStatus and the is* helpers without a service reference. A
 * load reads a file into the static current playlist, an expand builds a full playlist from that
 * template plus string-array resources, and a save writes the current playlist out. Outcomes go
 * out as local broadcasts. Cancellation works through the volatile loader, expander and cancelled
 * fields, which are checked after each long step.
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
 * An {@link IntentService} subclass for loading, expanding and saving a Playlist.
 * Progress and results are reported through local broadcasts, and the current
 * status is kept in the shared preferences.
 */
public class Radio31981_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so callers set the status before sending either.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    volatile private Playlist.PlaylistLoader loader;
    /**
     * Set when a CANCEL intent arrives; onHandleIntent checks it after a load and both before and
     * after an expand.
     */
    volatile private boolean cancelled;
    volatile private Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below can
     * rely on it.
     */
    private LocalBroadcastManager broadcaster;
    
    public Radio31981_PlaylistManager() {
        super("Radio31981_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load a Playlist from the
     * given file. The Intent asks for a max age of 0, so the loaded file is
     * never treated as stale.
     *
     * @param context The context used to allow this Intent to be sent.
     * @param filename The filename from which to load the Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string must match the LOAD check in onHandleIntent; the 0 max age passes
        // through to loadPlaylist, whose age test only runs for positive values.
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.LOAD", null, context,
            Radio31981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file, rejects it as STALE when too old, then reads it, sets FRESH and notifies
     * AudioService; every other outcome returns null, and the caller tells the cases apart by the
     * status and the cancel flags.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            // Local variable that shadows the field; only the two catch branches assign it before
            // the shared setStatus call below.
            PlaylistStatus status;
            try {
                // Taken before open so the time spent opening does not add to the file's age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open returns null without touching the status, so it stays
                // LOADING, as set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With a one-day max age of 86400000 and a timestamp two days old, fileAge is
                    // 172800000, which exceeds the limit and gives STALE; a timestamp in the
                    // future makes fileAge negative and is also STALE.
                    long fileAge = currentTime - loader.timestamp;
                    if (maxAgeMilliSecs > 0 &&
                        (fileAge < 0 || fileAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise fall into ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Gets the current Status of the PlaylistManager.
     *
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the preferences rather than the field, so it works from any context; with no
        // stored key it answers UNKNOWN, and setStatus only stores enum names, which valueOf maps
        // back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the ACTION string prefix for this app.
     */
    public static String getActionPrefix() {
        // Action and broadcast strings in this class start with this prefix, for example the
        // prefix followed by "action.LOAD"; the extra keys use a shorter prefix without the
        // Radio31981 part.
        return "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.";
    }

    /**
     * Stores the specified Playlist in the PlaylistManager as the current Playlist.
     *
     * @param playlist The Playlist to store as the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist skips the save and goes straight to
     * ERROR_SAVING; a successful save returns early, so any IOException also lands on the error
     * path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This saving loader takes over the field, and onDestroy leaves it running because the
            // status is SAVING at that point.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Sent only after SAVED is stored, so a receiver calling getStatus sees the
                // finished state.
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(
                    "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename is simply left out of the error broadcast.
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, getStatus on another thread reads the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
            "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; null filename or
     * playlistId extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Gets the current Playlist stored in the PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the PlaylistManager is expanding a template into a full
     * playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the PlaylistManager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips the loader while saving so a write in progress is not interrupted; a pending or
        // running load or expand is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action decides the path; an unknown action and CANCEL both do nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so even a request without a filename moves
                // the status away from its previous value.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
                // Default max age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(
                    "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel that arrived during loading wins over any loaded result, reporting
                    // CANCELLED_LOADING instead.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(
                                "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            playlistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
                            playlistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed open.
                        Intent notPlaylistIntent = new Intent();
                        notPlaylistIntent.setAction(
                            "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS",
                            status.name());
                        notPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME",
                            filename);
                        broadcaster.sendBroadcast(notPlaylistIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.EXPAND".equals(action)) {
                // The current playlist is the template; a missing resource-id extra defaults to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist template = getCurrentPlaylist();
                if (template != null) {
                    final String currentPlaylistId = template.id;
                    final int filesResId =
                        intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                        intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                        intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId =
                        intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving whatever the flag says; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Execute expand operation
                    Playlist playlist = null;
                    // A cancel received before expansion starts reports CANCELLED_EXPANDING and
                    // builds nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else if (template != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                template.id,
                                template.name);
                            if (expander != null) {
                                // Each id must name a string array, since Resources.getStringArray
                                // throws NotFoundException for an unknown id such as the default
                                // 0.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // Copied onto the builder before build() so they are in place
                                // when the playlist is built.
                                builder.sourceName = template.sourceName;
                                builder.sourceTag = template.sourceTag;
                                builder.sourceType = template.sourceType;
                                builder.sourceExtra = template.sourceExtra;
                                playlist = builder
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
                            }
                        }
                    }
                    // A cancel that arrives during build() takes precedence over a built
                    // playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    // The current playlist is set before the broadcast, and the optional save runs
                    // last so it writes the expanded playlist that receivers were just told about;
                    // AudioService is given the template, not the result.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(template);
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(
                                "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist handles a null current playlist or filename by reporting
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename =
                    intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy, so flags and the loader state
        // are set at once instead of waiting in the queue; the CANCEL intent is still passed to
        // super, and onHandleIntent treats it as a no-op.
        if (intent != null
            && "com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
