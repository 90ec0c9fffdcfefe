/*
 * Sets up the shared station screen for one station and sends its playlist work to
 * Radio31961_PlaylistManager. The constructor fills the inherited fields with this station's
 * resource ids, playlist path and manager class. Each override forwards to a static manager
 * method, passing this screen where a context is needed. The four factory methods build a new
 * helper tied to this screen, and to the item where one is given, on every call.
 */
package com.mivorio.dev28487.app267985;

import android.content.Intent;

/**
 * The station screen of Radio31956 for this station: its names, its playlist manager and its own
 * track-info helpers (Radio31961$15 to $18).
 */
public class Radio31961 extends Radio31956 {
  /**
   * These are plain assignments of inherited fields, so they are in place before any lifecycle
   * method of the base screen runs.
   */
  public Radio31961() {
    station = "Radio31961";
    playlistPath = "Radio31961/radio_playlist_267985_28487_31961";
    titleId = R.string.Radio31961_activity_title;
    rowLayoutId = R.layout.audio_list_row_radio31961;
    filesId = R.array.Radio31961_track_files;
    titlesId = R.array.Radio31961_track_titles;
    descriptionsId = R.array.Radio31961_track_descriptions;
    trackTypesId = R.array.Radio31961_track_types;
    managerClass = Radio31961_PlaylistManager.class;
    managerPrefix = Radio31961_PlaylistManager.getActionPrefix();
  }

  /**
   * Asks isLoadingOrExpanding, so an expansion in progress also counts as loading.
   */
  @Override
  boolean isManagerLoading() {
    return Radio31961_PlaylistManager.isLoadingOrExpanding(this);
  }

  /**
   * An expansion in progress also counts as saving.
   */
  @Override
  boolean isManagerSaving() {
    return Radio31961_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  boolean isManagerExpanding() {
    return Radio31961_PlaylistManager.isExpanding(this);
  }

  @Override
  PlaylistStatus managerStatus() {
    return Radio31961_PlaylistManager.getStatus(this);
  }

  @Override
  Intent managerLoadIntent(String filename) {
    return Radio31961_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * The getter takes no context, so every screen of this station gets the same playlist from the
   * manager class.
   */
  @Override
  Playlist managerPlaylist() {
    return Radio31961_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setManagerPlaylist(Playlist playlist) {
    Radio31961_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  RemoteTrackInfoTask.ActionListener statsListener(AudioItem item) {
    return new Radio31961$15(this, item);
  }

  @Override
  MetadataCallback metadataCallback(AudioItem item) {
    return new Radio31961$16(this, item);
  }

  @Override
  Runnable assetFallback(AudioItem item) {
    return new Radio31961$17(this, item);
  }

  @Override
  Runnable noItemToast() {
    return new Radio31961$18(this);
  }
}
