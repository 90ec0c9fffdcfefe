/*
 * Fallback when metadata cannot be read: shows track info with only the item's title and
 * description, after clearing the pending task and blanking artist, album, year and Shoutcast.
 * Dialog 3 is swapped for dialog 2 and the event is logged.
 */
package com.mivorio.dev28487.app267985;

final class Radio31961$17 implements Runnable {

    final Radio31961 radio;
    final AudioItem item;

    Radio31961$17(Radio31961 radio, AudioItem item) {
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
