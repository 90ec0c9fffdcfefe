/*
 * Sets up the shared station screen for one station and sends its playlist work to
 * Radio65520_PlaylistManager. The constructor fills the inherited fields with this station's
 * resource ids, playlist path and manager class. Each override forwards to a static manager
 * method, passing this screen where a context is needed. The factory methods build a new helper
 * tied to this screen, and to the item where one is given, on every call.
 */
package com.mivorio.dev28487.app267985;

import android.content.Intent;

/**
 * The station screen of Radio31956 for this station: its names, its playlist manager and its own
 * track-info helpers (Radio65520$15 to $18).
 */
public class Radio65520 extends Radio31956 {
  public Radio65520() {
    station = "Radio65520";
    playlistPath = "Radio65520/radio_playlist_267985_28487_65520";
    titleId = R.string.Radio65520_activity_title;
    rowLayoutId = R.layout.audio_list_row_radio65520;
    filesId = R.array.Radio65520_track_files;
    titlesId = R.array.Radio65520_track_titles;
    descriptionsId = R.array.Radio65520_track_descriptions;
    trackTypesId = R.array.Radio65520_track_types;
    managerClass = Radio65520_PlaylistManager.class;
    managerPrefix = Radio65520_PlaylistManager.getActionPrefix();
  }

  /**
   * Asks isLoadingOrExpanding, so an expansion in progress also counts as loading.
   */
  @Override
  boolean isManagerLoading() {
    return Radio65520_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  boolean isManagerSaving() {
    return Radio65520_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  boolean isManagerExpanding() {
    return Radio65520_PlaylistManager.isExpanding(this);
  }

  /**
   * This manager's status and load-intent methods are readStatus and buildLoadIntent rather than
   * the getStatus and createLoadIntent names used elsewhere.
   */
  @Override
  PlaylistStatus managerStatus() {
    return Radio65520_PlaylistManager.readStatus(this);
  }

  @Override
  Intent managerLoadIntent(String filename) {
    return Radio65520_PlaylistManager.buildLoadIntent(this, filename);
  }

  /**
   * The getter takes no context, so every screen of this station gets the same playlist from the
   * manager class.
   */
  @Override
  Playlist managerPlaylist() {
    return Radio65520_PlaylistManager.getSharedPlaylist();
  }

  @Override
  void setManagerPlaylist(Playlist playlist) {
    Radio65520_PlaylistManager.setSharedPlaylist(playlist);
  }

  @Override
  RemoteTrackInfoTask.ActionListener statsListener(AudioItem item) {
    return new Radio65520$15(this, item);
  }

  @Override
  MetadataCallback metadataCallback(AudioItem item) {
    return new Radio65520$16(this, item);
  }

  @Override
  Runnable assetFallback(AudioItem item) {
    return new Radio65520$17(this, item);
  }

  @Override
  Runnable noItemToast() {
    return new Radio65520$18(this);
  }
}
