/*
 * Callback for a track-info request on one item: loaded listener stats are shown through the
 * radio, and error codes -3 and -1 store the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoActionListener extends RemoteTrackInfoTask.ActionListener {

	TrackInfoActionListener(Radio37640 paramRadio, AudioItem paramAudioItem) {
		this.radio = paramRadio;
		this.item = paramAudioItem;
	}

	final Radio37640 radio;
	final AudioItem item;

	@Override
	public final void onStatsLoaded(ListenerStats paramListenerStats) {
		this.radio.showTrackInfo(this.item, paramListenerStats);
	}

	@Override
	public final void onError(String html, int code) {
		// Any other error code leaves lastBadHtml unchanged and shows nothing.
		switch (code) {
			case -3:
				this.radio.lastBadHtml = html;
				break;
			case -1:
				this.radio.lastBadHtml = html;
				break;
		}
	}
}
