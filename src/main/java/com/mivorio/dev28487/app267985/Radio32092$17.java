package com.mivorio.dev28487.app267985;

final class Radio32092$17 implements Runnable {
    final AudioItem val$item;
    final Radio32092 this$0;

    Radio32092$17(Radio32092 radioFragment, AudioItem item) {
        this.this$0 = radioFragment;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback without metadata. Only the title and description come from the item, and the
        // other fields are blanked so no earlier track's values remain.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
