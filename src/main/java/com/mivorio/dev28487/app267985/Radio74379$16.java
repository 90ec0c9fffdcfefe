/*
 * Handles metadata arriving for one item. It closes dialog 3, clears the radio's info task and
 * pending item, and fills the info fields from the item and the metadata, using empty strings for
 * artist, album and year when the metadata is null. It then shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev28487.app267985;

final class Radio74379$16
  implements MetadataCallback
{
  final Radio74379 radio;
  final AudioItem item;

  Radio74379$16(Radio74379 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null; this.radio.pendingItem = null;
    this.radio.infoTitle = this.item.title;
    if (metadata != null)
    {
      this.radio.infoArtist = metadata.artist;
      this.radio.infoAlbum = metadata.album;
      this.radio.infoYear = metadata.year;
    }
    else
    {
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoYear = "";
    }
    this.radio.infoShoutcast = "";
    this.radio.infoDescription = this.item.description;
    this.radio.infoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
