/*
 * Robolectric tests that build the app's views and a station activity and check what they
 * observably do. A RecyclerView subclass must drop its adapter on detach, a text view must report
 * focus, and three scrim layouts must start drawing only after insets arrive. A station must set
 * up its toolbar, long-pressed rows must offer row-specific menu groups, a theme attribute must
 * resolve, and Glide must be configured. Tests share only the application context. Each station
 * test owns a StationHarness in try-with-resources, so the harness is closed even when an
 * assertion fails.
 */
package com.mivorio.dev28487.app267985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's custom views, the MivorioActivity base as a station runs it, the row menu and the Glide setup. */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndBaseTest {
    /**
     * Application context for tests that need no activity or window, such as theme lookup and
     * Glide options.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // Setting the root as content puts it in a window, so adding and removing the list really
        // attaches and detaches it.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // Only whether an adapter is held is asserted, so its null arguments are never read here.
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_main));
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removal from an attached parent is what detaches the list; the adapter must be gone
        // right after.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void scrollingTextViewAlwaysReportsFocus() {
        ScrollingTextView text = new ScrollingTextView(app);
        assertFalse(text.hasFocus());
        // isFocused answers true even though the view never took focus, as the false hasFocus
        // shows.
        assertTrue(text.isFocused());
    }

    @Test
    public void scrimLayoutsDrawOnlyWithAForegroundAndInsets() throws Exception {
        // Only this set gives insetForeground; the plain instance of each layout gets an empty
        // set.
        AttributeSet withScrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000")
                .build();
        // Nonzero top and bottom insets of 24 and 48 give the scrim something to cover.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build();
        // Each layout is built reflectively through its (Context, AttributeSet) constructor, and
        // the class name labels any failed assertion.
        for (Class<?> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class)) {
            ViewGroup scrim = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(app, withScrim);
            ViewGroup plain = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(app, Robolectric.buildAttributeSet().build());
            // A foreground alone is not enough: before insets arrive the layout still skips
            // drawing.
            assertTrue(type.getSimpleName(), scrim.willNotDraw());
            scrim.dispatchApplyWindowInsets(insets);
            plain.dispatchApplyWindowInsets(insets);
            assertFalse(type.getSimpleName(), scrim.willNotDraw());
            // After the same insets, only the layout with a foreground draws, so both conditions
            // are required.
            assertTrue(type.getSimpleName(), plain.willNotDraw());
        }
    }

    @Test
    public void stationInstallsTheToolbarWithoutUpWhenNoParentIsListed() throws Exception {
        try (StationHarness harness = new StationHarness()) {
            AppCompatActivity activity = (AppCompatActivity) harness.open(Radio31954.class);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // An empty class array for this station is the precondition for the no-up checks
            // below.
            assertEquals(0, activity.getResources().getStringArray(R.array.activity_000_classes).length);
            assertEquals(activity.getString(R.string.Radio31954_activity_title), String.valueOf(toolbar.getTitle()));
            // Masking with DISPLAY_HOME_AS_UP isolates that flag; zero means the up affordance is
            // off.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            assertNull(toolbar.getNavigationIcon());
            assertNull(activity.getSupportParentActivityIntent());
        }
    }

    @Test
    public void rowMenuOffersOnlyTheActionsThatApplyToTheRow() throws Exception {
        try (StationHarness harness = new StationHarness()) {
            harness.open(Radio31954.class);
            int stream = harness.row(SourceType.STREAM);
            // The stream row is clicked before any menu is read, so its groups are those shown in
            // the clicked state.
            harness.clickRow(stream);
            // Each list holds group ids in menu order; an asset row gets only 14.
            assertEquals(Arrays.asList(14), rowGroups(harness, harness.row(SourceType.ASSET)));
            assertEquals(Arrays.asList(15, 11, 12, 13, 19), rowGroups(harness, harness.row(SourceType.FILE)));
            assertEquals(Arrays.asList(15, 16, 17, 18), rowGroups(harness, stream));
        }
    }

    @Test
    public void toolbarThemeResolvesFromTheAppTheme() {
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        // resolveAttr must return the style resource that AppTheme assigns to toolbar_theme.
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, ThemeUtils.resolveAttr(themed, R.attr.toolbar_theme));
    }

    @Test
    public void glideDecodesInArgb8888() {
        List<DecodeFormat> set = new ArrayList<>();
        // The anonymous builder records every format passed in and still delegates, so the
        // assertion sees exactly the calls applyOptions makes.
        new GlideConfiguration().applyOptions(app, new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                set.add(format);
                return super.setDecodeFormat(format);
            }
        });
        // A single entry proves setDecodeFormat was called once, with PREFER_ARGB_8888.
        assertEquals(Arrays.asList(DecodeFormat.PREFER_ARGB_8888), set);
    }

    /** The groups 11-19 a long press on the row adds, in menu order. */
    private static List<Integer> rowGroups(StationHarness harness, int row) {
        // The row must already be bound and laid out; otherwise findViewHolderForAdapterPosition
        // gives null.
        View rowView = harness.list().findViewHolderForAdapterPosition(row).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(rowView.getContext());
        // createContextMenu fills the builder the way a long press would, through the row's
        // registered listeners.
        rowView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            // Groups outside 11 to 19 are left out, so only row-specific actions are compared.
            if (group >= 11 && group <= 19) {
                groups.add(group);
            }
        }
        return groups;
    }

}
