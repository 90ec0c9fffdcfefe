/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and Shoutcast blanked. It then swaps dialog 3 for dialog 2 and logs the event under an
 * error label.
 */
package com.mivorio.dev28487.app267985;

final class Radio74376$17 implements Runnable {
    final Radio74376 owner;
    final AudioItem item;

    Radio74376$17(Radio74376 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The pending task and item are cleared, as in the metadata callback.
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
