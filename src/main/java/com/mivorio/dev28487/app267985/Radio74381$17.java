package com.mivorio.dev28487.app267985;

final class Radio74381$17 implements Runnable {
	final Radio74381 radio;
	final AudioItem item;

	Radio74381$17(final Radio74381 r, final AudioItem i) {
		radio = r;
		item  = i;
	}

	@Override
	public final void run() {
		// Uses the same field values as the metadata path with a null result. Here, though,
		// doUpdateTrackInfo runs before the fields are assigned.
		radio.removeDialog(3);
		radio.doCancelTrackInfo();
		radio.doUpdateTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoDialogListeners();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
