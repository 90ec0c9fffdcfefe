package com.mivorio.dev28487.app267985;

/**
 * Fallback when metadata cannot be read. It shows the track info dialog with only the title and
 * description, and logs the error path to analytics.
 */
final class Radio65520$17 implements Runnable {
    final Radio65520 this$0;
    final AudioItem val$track;

    Radio65520$17(Radio65520 radio, AudioItem item) {
        this$0 = radio;
        val$track = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
