package com.mivorio.dev28487.app267985;

final class Radio32092$15 extends RemoteTrackInfoTask.ActionListener {
    final AudioItem val$item;
    final Radio32092 this$0;

    Radio32092$15(Radio32092 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.this$0.showTrackInfo(this.val$item, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -3 and -1 record the failing url in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = url;
                break;
            default:
                return;
        }
    }
}
