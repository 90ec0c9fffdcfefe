package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio32092$18 implements Runnable {
    final Radio32092 this$0;

    Radio32092$18(Radio32092 radioFragment) {
        this.this$0 = radioFragment;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
