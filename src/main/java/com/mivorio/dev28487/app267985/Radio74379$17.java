/*
 * Runs the same steps as Radio74379$16 does with null metadata. It closes dialog 3, clears the
 * info task and pending item, fills the title and description from the item with empty artist,
 * album, year and Shoutcast fields, and shows dialog 2, but logs a different analytics label.
 */
package com.mivorio.dev28487.app267985;

final class Radio74379$17
  implements Runnable
{
  final Radio74379 radio;
  final AudioItem item;

  Radio74379$17(Radio74379 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null; this.radio.pendingItem = null;
    this.radio.infoTitle = this.item.title;
    this.radio.infoArtist = "";
    this.radio.infoAlbum = "";
    this.radio.infoYear = "";
    this.radio.infoShoutcast = "";
    this.radio.infoDescription = this.item.description;
    this.radio.infoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
