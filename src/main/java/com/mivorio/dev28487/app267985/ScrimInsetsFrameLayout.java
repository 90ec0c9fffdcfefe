/*
 * Paints a scrim drawable over the window insets this layout receives. Construction reads the
 * drawable from the view's attributes and turns drawing off. fitSystemWindows keeps a copy of the
 * insets and turns drawing back on only when a drawable exists. draw then paints the children
 * first and four inset strips on top. The drawable's callback points at this view only while it is
 * attached.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Read from attribute index 0 and may be null, in which case no scrim is ever painted.
     */
    private Drawable scrimDrawable;
    /**
     * Reused for every strip, so draw allocates nothing per frame.
     */
    private Rect scrimRect = new Rect();
    /**
     * Null until the first fitSystemWindows call; draw paints no scrim before then.
     */
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * Turning drawing off keeps draw from being called until fitSystemWindows has insets to paint.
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
        // Children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);

        // For a 1080x1920 view with insets top 63, bottom 126, left 0 and right 0, the top strip
        // is (0,0,1080,63) and the bottom strip is (0,1794,1080,1920). The side strips have zero
        // width and draw nothing. The side strips span only between the top and bottom insets, so
        // corners are not painted twice.
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed on screen while the content
            // scrolls.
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
        // The copy keeps the stored insets unaffected by later changes to the caller's rect.
        this.systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Redraws on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With this view as callback, the drawable can ask for redraws, for example when
            // animated. The callback is cleared on detach so the drawable stops referring to the
            // view.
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

    /**
     * Stores the given insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
