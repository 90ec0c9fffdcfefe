/*
 * Listener for a remote track-info request: loaded stats go to radio.showTrackInfo, and the HTML
 * from some errors is kept on the radio.
 */
package com.mivorio.dev28487.app267985;

final class Radio31956$15 extends RemoteTrackInfoTask.ActionListener {
	final Radio31956 radio;
	final AudioItem item;

	Radio31956$15(Radio31956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
			radio.showTrackInfo(this.item, stats);
	}

	@Override
    public final void onError(String html, int httpErrorCode) {
    	// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
    	switch (httpErrorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
