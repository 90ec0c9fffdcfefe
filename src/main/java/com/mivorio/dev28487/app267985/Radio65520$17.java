/*
 * Shows the track info dialog with only the item's own title and description, clearing the
 * metadata fields and logging the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev28487.app267985;

final class Radio65520$17 implements Runnable {
    final Radio65520 radio;
    final AudioItem item;

    Radio65520$17(Radio65520 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
