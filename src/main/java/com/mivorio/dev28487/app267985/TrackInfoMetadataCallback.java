/*
 * Receives loaded metadata for one item and shows it as track info. It closes dialog 3, clears the
 * pending task and item, then fills artist, album and year from the metadata.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoMetadataCallback implements MetadataCallback {

	private final Radio37639 radio;
	private final AudioItem item;
	
	TrackInfoMetadataCallback(Radio37639 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata md) {
		radio.removeDialog(3);
		
		radio.trackInfoTask = null; radio.pendingItem = null;
		
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank, giving the same fields as
		// TrackInfoFallbackTask but logged under a different label.
		if (md != null) {
			radio.trackInfoArtist = md.artist;
			radio.trackInfoAlbum = md.album;
			radio.trackInfoYear = md.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
