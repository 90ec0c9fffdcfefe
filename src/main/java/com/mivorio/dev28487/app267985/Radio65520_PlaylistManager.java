/*
 * Runs playlist load, save and expand jobs one at a time on an IntentService worker thread,
 * choosing the job by the intent's action string. Each outcome goes out as a local broadcast. Each
 * status change is also written to private SharedPreferences, so other components can query it
 * through readStatus and its helpers without binding. Playlists pass between jobs and callers
 * through the static sharedPlaylist: LOAD and EXPAND set it, while SAVE and EXPAND read it. A
 * CANCEL is handled in onStartCommand on the main thread, so it can reach a job already running;
 * it works through volatile flags and the loader and builder fields.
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

public class Radio65520_PlaylistManager extends IntentService {
	
	/**
	 * Each action string this service checks begins with this prefix, followed by "action." and
	 * the action name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.";
	}
		
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This static is the only handoff of playlist objects. A SAVE or EXPAND started before any
	 * LOAD or setSharedPlaylist finds null and ends in ERROR_SAVING or ERROR_EXPANDING.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * This is set by CANCEL on the main thread and is checked by the worker after loading and
	 * before and after expanding.
	 */
	private volatile boolean cancelRequested;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public Radio65520_PlaylistManager() {
		super("Radio65520_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 disables the age check in loadPlaylist, so a saved file is accepted whatever
	 * its timestamp.
	 */
	static Intent buildLoadIntent(Context c, String filename) {
		Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.action.LOAD", null, c, Radio65520_PlaylistManager.class);		
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
	}
	
	/**
	 * This reads the persisted status rather than the field, so it reports the last setStatus even
	 * from another component or after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// When the key is absent the result stays UNKNOWN. A stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		SharedPreferences sp = c.getSharedPreferences("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				retval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// The loader is left alone during a save, so destroying the service does not mark a write
		// in progress as cancelled. The builder is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs before the intent is queued, so a CANCEL takes effect while the worker is busy.
	 * Other actions only pass through to the queue, and onHandleIntent has no branch for CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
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
			if ("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing. buildLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the null test, so a cancelled load is
					// reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// The status extra tells receivers why loading failed. loadPlaylist
							// has already set it to STALE, NOT_FOUND or ERROR_LOADING, or left it
							// at LOADING when the loader failed without throwing.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
							
							broadcastManager.sendBroadcast(notLoadedIntent);

						} else {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							
							// The playlist is published before the broadcast, so a receiver can
							// fetch it with getSharedPlaylist using the PLAYLIST_ID it is sent.
							setSharedPlaylist(playlist);
							
							loadedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);

						}
					}
				}
			} else if ("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Whatever playlist was shared last gets saved. A null playlist or an empty
				// filename leads savePlaylist to report ERROR_SAVING.
				final Playlist playlist = getSharedPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.action.EXPAND".equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					
					final String playlistId = playlist.id;
					
					// Callers must supply all four array ids. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
					// An empty filename turns auto-save off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean autoSave = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					final Playlist expandedPlaylist;

					if (cancelRequested) {
						expandedPlaylist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources r = getResources();
						if (r != null) {
							// The builder is stored in a field so a CANCEL or onDestroy can call
							// cancel on it while addTracks or build is running.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								final String files[] = r.getStringArray(filesResId);
								final String titles[] = r.getStringArray(titlesResId);
								final String descriptions[] = r.getStringArray(descriptionsResId);
								final String trackTypes[] = r.getStringArray(trackTypesResId);
							
								// Only the tracks come from the four resource arrays. Description,
								// author, image URL and link are copied from the current shared
								// playlist.
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.link = playlist.link;
								
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								
							} else {
								expandedPlaylist = null;
							}						
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					
					// This catches a cancel that arrived during the build. When cancelRequested
					// was already seen before building, that report has gone out above, and the
					// !cancelRequested test keeps the branches below from running.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (!cancelRequested) {
						
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the playlist as it was before expansion, and
							// it is called before the shared playlist is replaced.
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								setSharedPlaylist(expandedPlaylist);
								
								expandedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(expandedIntent);

							}
							
							// The auto-save runs after the EXPANDED broadcast, so status then
							// moves on to SAVING and ends at SAVED or ERROR_SAVING.
							if (autoSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
			}
		}
		
	}

	
	
	/**
	 * The new loader replaces the field while status is SAVING, which is the case where onDestroy
	 * leaves the loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					savedIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);					
					broadcastError(filename, null);
				}			
			}
		}
	}

	/**
	 * Only a fresh file yields a playlist. Every other path returns null with the reason left in
	 * status, and a loader that was cancelled or has failed leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before open, so the time spent opening does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long ageMillis = now - loader.timestamp;
					
					// With maxAgeMillis 86400000 and ageMillis 90000000 the file is STALE. A
					// negative age, meaning a timestamp in the future, is also STALE. When
					// maxAgeMillis is 0 this test is skipped.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This handler must come before the IOException catch because
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return playlist;
	}
	

	/**
	 * commit writes synchronously, so the stored value is in place before the job continues to its
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
        // Write to shared prefs for access by other activites
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());		
				spe.commit();									
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this. Filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errIntent = new Intent();
		errIntent.setAction("com.mivorio.dev28487.app267985.Radio65520.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errIntent);
	}

}
