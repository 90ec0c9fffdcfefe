/*
 * A RecyclerView that drops its adapter when it is detached from the window, so the adapter and
 * what it references are no longer held through this view afterwards. The three constructors only
 * pass their arguments to RecyclerView.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the Adapter once the view is detached
        swapAdapter(null, true);
    }
}
