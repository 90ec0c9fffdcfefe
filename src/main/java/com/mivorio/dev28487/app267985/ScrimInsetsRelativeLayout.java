/*
 * Adds the scrim behaviour to a RelativeLayout. The scrim drawable comes from attribute index 0 of
 * the ScrimInsetsFrameLayout styleable. Each fitSystemWindows call replaces the stored insets and
 * schedules a redraw. draw covers each inset edge with the drawable after the children are drawn.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Null when the attribute is absent, which leaves every draw without a scrim.
     */
    private Drawable scrimDrawable;
    private Rect scrimRect = new Rect();
    /**
     * Set only by fitSystemWindows, as a copy of the rect it was given.
     */
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * Drawing starts off, so draw is skipped until insets exist; an early return on null
     * attributes leaves the view's default.
     */
    private void applyAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        final TypedArray attributes = ctx.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) {
            return;
        }

        scrimDrawable = attributes.getDrawable(0);

        attributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // For a 1440x2560 view with insets top 84, bottom 0, left 0 and right 0, only the top
        // strip (0,0,1440,84) has area. The bottom strip (0,2560,1440,2560) and both side strips
        // are empty.
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // The canvas is moved by the scroll amount so the strips stay at the screen edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimRect.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left
            scrimRect.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right
            scrimRect.set(width - systemInsets.right, systemInsets.top,
                    width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Each call overwrites the previous insets, and the next draw uses the new ones.
        this.systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable request redraws of this view; it is removed on detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
