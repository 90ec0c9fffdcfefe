/*
 * Shows track info for one AudioItem when no metadata is available: the title and description come
 * from the item, and the artist, album, year and Shoutcast fields are left empty.
 */
package com.mivorio.dev28487.app267985;

final class Radio41580$17 implements Runnable {
  final Radio41580 radio;
  final AudioItem item;

  Radio41580$17(Radio41580 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null; radio.pendingItem = null;
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    // The "Error (AssetFileDescriptor)" label keeps this path apart from the MediaMetadata path in
    // the logged events.
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
