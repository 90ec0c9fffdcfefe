/*
 * Fills the activity's track-info fields from retrieved media metadata and shows the track info
 * dialog. Missing metadata leaves artist, album and year as empty strings.
 */
package com.mivorio.dev28487.app267985;

/**
 * Shows the track information dialog once the media metadata has been retrieved.
 */
final class Radio65520$16 implements MetadataCallback {
    final Radio65520 radio;
    final AudioItem item;

    Radio65520$16(Radio65520 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        // Clearing the pending task and item marks the lookup as finished before the dialog opens.
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No Shoutcast data comes from media metadata, so that field is always empty here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
