/*
 * Opens dialog 2 with only the captured item's title and description, leaving every metadata field
 * blank, and logs it under an AssetFileDescriptor error label.
 */
package com.mivorio.dev28487.app267985;

final class Radio31955$17
  implements Runnable
{

    Radio31955$17(Radio31955 radio31955, AudioItem audioitem)
    {
        super();
        radio = radio31955;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // These fields are blanked so values left by an earlier lookup do not appear in this
        // display.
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

    private final Radio31955 radio;
    private final AudioItem item;
}
