package com.mivorio.dev28487.app267985;

final class Radio41580$16 implements MetadataCallback {
  final Radio41580 radio;
  final AudioItem item;

  Radio41580$16(Radio41580 paramTrackInfoTask, AudioItem paramAudioItem) {
    this.radio = paramTrackInfoTask;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata paramTrackInfoTask) {
    radio.removeDialog(3);
    Radio41580.access$5200(radio);
    radio.trackInfoTitle = this.item.title;
    // Null metadata blanks artist, album and year, so values from the previous track are not
    // shown. Title and description always come from the item.
    if (paramTrackInfoTask != null) {
      radio.trackInfoArtist = paramTrackInfoTask.artist;
      radio.trackInfoAlbum = paramTrackInfoTask.album;
      radio.trackInfoYear = paramTrackInfoTask.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    Radio41580.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio41580.access$5400(radio);
    // Dialog 3 is removed before dialog 2 is shown.
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
