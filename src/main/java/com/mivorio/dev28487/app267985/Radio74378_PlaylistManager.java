/*
 * Runs playlist work as queued requests on a single background thread. LOAD reads a stored
 * playlist file and checks its age. EXPAND rebuilds the current playlist from string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so the static
 * isLoading, isBusy and isExpanding checks work from any component that has a context. Results go
 * out as local broadcasts with the filename, playlist id or status name, and a loaded or expanded
 * playlist becomes the static current playlist. A CANCEL request is handled in onStartCommand,
 * ahead of the queue, by flagging the loader and builder that the worker thread checks once
 * loading or building returns.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio74378_PlaylistManager extends IntentService {

    /**
     * A new loader is created for every load or save. It is kept in a field so that onStartCommand
     * and onDestroy, which run on the main thread, can mark it cancelled while the worker thread
     * uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * This is the builder from the running or most recent EXPAND request. It stays set afterwards,
     * so later cancellation checks still see the last builder created.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the last status written by writeStatus. broadcastError and the not-loaded broadcast
     * send its name, so the specific status must be written before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL request sets this, and nothing in this class clears it. Once it is set, later
     * LOAD and EXPAND requests handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate. Every result broadcast goes through it, so broadcasts reach only
     * receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Shared through the static accessors. EXPAND and SAVE work on whatever this holds when they
     * run, so a LOAD or an earlier EXPAND must have set it first.
     */
    private static Playlist currentPlaylist;


    /**
     * IntentService uses the name passed to the superclass to label its worker thread.
     */
    public Radio74378_PlaylistManager() {
        super("Radio74378_PlaylistManager");
    }

    /**
     * Each action string below begins with this prefix followed by "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when writeStatus has never stored a value. If the stored name is not a
     * PlaylistStatus constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * The field is updated first, then the preference is written with a synchronous commit, so a
     * readStatus made right after this returns sees the new value. Every caller of this method
     * runs on the worker thread, so the blocking commit happens there.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the open was neither cancelled nor failed and the file is
     * young enough. Otherwise it returns null after recording STALE, NOT_FOUND or ERROR_LOADING,
     * or, when the loader stopped, without writing any status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is captured before opening, so the time spent inside open is not
                // counted as part of the file's age.
                long now = System.currentTimeMillis();

                playlistStore.open(this, filename);

                // A cancelled or failed open returns null without writing a status. The caller
                // then either sees the cancellation, or broadcasts PLAYLIST_NOT_LOADED with the
                // status still at LOADING.
                boolean stopped = playlistStore.isCancelled() || playlistStore.hasFailed();
                if (stopped) {
                    return playlist;

                } else {
                    // Check if cached playlist is out-of-date
                    long periodMillis = now - playlistStore.timestamp;
                    // A maxAgeMillis of 0 or less turns this check off, as createLoadIntent's 0
                    // does. With the one-day default of 86,400,000, a file stamped 25 hours ago
                    // gives 90,000,000 and is stale. A timestamp in the future gives a negative
                    // period and is treated as stale too.
                    if (maxAgeMillis > 0 && (periodMillis < 0 || periodMillis > maxAgeMillis)) {
                        writeStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // We have a playlist
                    playlist = playlistStore.readPlaylist(this);

                    // FRESH is written before AudioService is notified, so a readStatus made
                    // during that callback already sees it.
                    writeStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, which lets receivers of PLAYLIST_NOT_LOADED
                // tell it apart from a read error.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
     * broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is written before the loader is replaced, so an onDestroy that arrives
            // mid-save sees SAVING and leaves the new loader alone.
            writeStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // success becomes true only once save returns without throwing. An IOException
                    // skips the SAVED broadcast and falls through to the error path below.
                    success = true;

                    // Tell any clients that we have saved the playlist
                    writeStatus(PlaylistStatus.SAVED);

                    String action = "com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_SAVED";
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        // Bad input also reaches this point, so filename may be null here; it is then left out of
        // the error broadcast.
        if (!success) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name, so callers write the specific failure status first. Filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        String action = "com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Besides these accessors, the worker thread assigns the field directly after a successful
     * load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component, whether or not this service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, so this returns true during both phases.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Only SAVING and EXPANDING count here; LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age loads.
     * Leaving the extra out would give the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String jsonFilename) {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.LOAD", null, context,
                Radio74378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", jsonFilename);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here because the service has no usable Context until onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The builder is cancelled whenever it is running or pending, whatever the status. The loader
     * is spared only while SAVING is recorded.
     */
    @Override
    public void onDestroy() {
        // A running load is stopped, but not while a save is in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the CANCEL action as soon as it arrives, so that the work in
     * progress on the worker thread is stopped.
     *
     * @param intent
     * @param flags
     * @param startId
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, outside the queue, so a CANCEL reaches a LOAD or
            // EXPAND that the worker is already handling. The intent is still passed to the
            // superclass, which queues it; onHandleIntent then does nothing with it.
            if ("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a running or pending builder again,
                // and the loader unless SAVING is recorded.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so even a request with no
                // filename briefly reads as loading.
                writeStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check if we were cancelled whilst loading just now
                    boolean cancelled = this.cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled());
                    // Any of three sources counts: the service flag, the loader, or a builder left
                    // from an earlier EXPAND. If that earlier builder still reports cancelled,
                    // this load is reported as cancelled too.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // We got a playlist, so tell clients that it is ready
                        if (playlist != null) {
                            String actionPlLoaded = "com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_LOADED";
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(actionPlLoaded);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;

                            bcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
                            bcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        // No playlist: not found, stale or failed to load
                        String actionPlNotLoaded = "com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(actionPlNotLoaded);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status still holds what loadPlaylist last wrote: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader stopped after a failure.
                        bcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(bcastIntent);
                    }

                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);

                // Works on whatever a LOAD or an earlier EXPAND left in currentPlaylist. With
                // nothing there, the request ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each id defaults to 0 when its extra is absent. getStringArray throws
                    // Resources.NotFoundException for an id with no array, so callers must supply
                    // all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saveAfter can be true with
                    // no filename; savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Expand the playlist with the track resources
                    Playlist expanded = null;
                    // A CANCEL that arrived earlier stops the request before any building, and the
                    // playlist id is still sent with the error.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] pl_files = res.getStringArray(filesResId);
                                String[] pl_titles = res.getStringArray(titlesResId);
                                String[] pl_descriptions = res.getStringArray(descriptionsResId);
                                String[] pl_trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expanded = expander.addTracks(pl_files, pl_titles, pl_descriptions, pl_trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that lands during addTracks or build
                    // means the expanded result is neither stored nor broadcast.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (expanded != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (expanded != null) {
                                // Broadcast that the expanded playlist is ready for clients
                                String actionPlExpanded = "com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(actionPlExpanded);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist is stored before the broadcast, so
                                // receivers read it through getCurrentPlaylist.
                                currentPlaylist = expanded;

                                bcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcaster.sendBroadcast(bcastIntent);
                            }
                            // Saving runs on the same worker thread straight after expansion,
                            // moving the status through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                // Save if requested by the intent
                                savePlaylist(expanded, filename);
                            }
                        } else if (!cancelled) {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written here and again inside savePlaylist. With no current playlist,
                // or a null or empty filename, the save ends in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is done in onStartCommand()
            }
        }
    }
}
