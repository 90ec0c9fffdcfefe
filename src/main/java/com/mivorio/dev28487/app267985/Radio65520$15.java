package com.mivorio.dev28487.app267985;

/**
 * Passes remote track info results on to the activity and keeps the HTML
 * reported with error codes -3 and -1.
 */
final class Radio65520$15 extends RemoteTrackInfoTask.ActionListener {
    final Radio65520 radio;
    final AudioItem item;

    Radio65520$15(Radio65520 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other codes leave lastBadHtml unchanged, so it keeps the HTML from the most recent -3 or
        // -1 error.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
