package com.mivorio.dev28487.app267985;

/**
 * Shows the track information dialog once the media metadata has been retrieved.
 */
final class Radio65520$16 implements MetadataCallback {
    final Radio65520 this$0;
    final AudioItem val$track;

    Radio65520$16(Radio65520 radio, AudioItem item) {
        this$0 = radio;
        val$track = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$track.title;
        // Null metadata still shows the dialog. Artist, album and year are blanked so values left
        // over from an earlier track are not shown.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The analytics label separates this metadata path from the error fallback.
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
