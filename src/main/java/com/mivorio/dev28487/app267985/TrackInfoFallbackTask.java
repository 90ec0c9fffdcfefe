package com.mivorio.dev28487.app267985;

/**
 * Shows track info with only title and description when metadata could not be read.
 */
final class TrackInfoFallbackTask implements Runnable {

	private final Radio37639 radio;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Radio37639 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio37639.clearTrackInfoState(radio);
		// The layout is updated before the fields are filled and before showingTrackInfo becomes
		// true.
		Radio37639.updateTrackInfoLayout(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;		
		Radio37639.refreshTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
