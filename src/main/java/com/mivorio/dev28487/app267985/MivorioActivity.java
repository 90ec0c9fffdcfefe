/*
 * Drives each station screen's start-up through abstract hooks. onCreate lets the subclass inflate
 * its layout, then installs the toolbar and turns Up on according to isParentReachable().
 * onPostCreate reports the toolbar's colour and queues the ad hook. Up navigation resolves through
 * getSupportParentActivityIntent(), which walks the subclass's parent class names, and
 * ParentChecker asks the same question from outside the activity.
 */
package com.mivorio.dev28487.app267985;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the station screens: sets the layout through the setContentView() hook, installs the
 * toolbar, offers Up to a reachable parent screen and calls the swatch and delayed ad hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Tells whether a parent screen from getParentClassNamesArray() exists and is enabled. */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String key) {
            return activity.getSupportParentActivityIntent() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Background colour (-1 for none) and text colour (-1 for the toolbar theme's) of the toolbar. */
    protected abstract void onToolbarSwatchReady(int backgroundRgb, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since the toolbar is looked up in it just below.
        setContentView();
        if (isToolbarEnabled()) {
            // When isToolbarEnabled() is true, the layout must contain a Toolbar with id toolbar;
            // after setSupportActionBar, the support action bar is not null.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass onCreate has inflated its views by now.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only a plain colour background yields a swatch; a gradient, an image or a missing
        // toolbar skips the hook. The -1 asks for the theme's text colour.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
        // Posting defers onDelayedAdLoad to a later main-thread pass, after the current lifecycle
        // callbacks have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    /** Called last from onCreateOptionsMenu(Menu); the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The first enabled activity of getParentClassNamesArray(), used by AppCompat's Up navigation. */
    @Override
    public Intent getSupportParentActivityIntent() {
        for (String className : getParentClassNamesArray()) {
            // The ComponentName ties each name to this app's package, and getActivityInfo throws
            // NameNotFoundException when no such activity is declared.
            ComponentName component = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return new Intent().setComponent(component);
            } catch (PackageManager.NameNotFoundException e) {
                // Not in this app; try the next name.
            }
        }
        // An empty array or no match gives null, so ParentChecker reports the parent as
        // unreachable.
        return null;
    }
}
