/*
 * Listener for a RemoteTrackInfoTask about one AudioItem: loaded stats go to radio.showTrackInfo,
 * and on error only the codes -1 and -3 store the HTML in radio.lastBadHtml.
 */
package com.mivorio.dev28487.app267985;

final class Radio31981$15 extends RemoteTrackInfoTask.ActionListener {

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int sampleRate) {
		switch (sampleRate) {
		case -3: // fall through
		case -1: {
			radio.lastBadHtml = html;
		} break;
		}
	}

	final Radio31981 radio;
	final AudioItem item;

	Radio31981$15(Radio31981 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
