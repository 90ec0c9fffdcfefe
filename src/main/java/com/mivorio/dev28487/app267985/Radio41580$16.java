/*
 * Handles loaded metadata for one AudioItem by clearing the pending lookup on Radio41580, filling
 * its track-info fields and showing dialog 2 after removing dialog 3.
 */
package com.mivorio.dev28487.app267985;

final class Radio41580$16 implements MetadataCallback {
  final Radio41580 radio;
  final AudioItem item;

  Radio41580$16(Radio41580 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    radio.removeDialog(3);
    radio.trackInfoTask = null; radio.pendingItem = null;
    radio.trackInfoTitle = this.item.title;
    // When metadata is null, artist, album and year become empty strings, so this callback never
    // leaves those fields null.
    if (metadata != null) {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    // The description always comes from the item and not from the metadata.
    radio.trackInfoDescription = this.item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
