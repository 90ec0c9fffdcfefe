/*
 * Asks the package manager for this app's MAIN/LAUNCHER activities through a throwaway
 * StationHarness, which is closed before any screen opens. Each activity is then opened in its own
 * harness and closed by try-with-resources, so no screen state carries from one entry to the next.
 * For each screen it builds one text block with the action bar title, the class name, numbered
 * list rows, visible player controls and the now-playing title. Nothing is asserted, so only an
 * exception fails it.
 */
package com.mivorio.dev28487.app267985;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches every launcher entry of the manifest under Robolectric, the app's host
 * here, and prints what each screen shows. Not part of the test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StationHarness probe = new StationHarness();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(probe.app.getPackageName());
        List<ResolveInfo> entries = probe.app.getPackageManager().queryIntentActivities(main, 0);
        probe.close();
        for (ResolveInfo entry : entries) {
            try (StationHarness harness = new StationHarness()) {
                // The class is loaded by name. The cast and getSupportActionBar need an
                // AppCompatActivity with a support action bar, or the run ends with an exception.
                AppCompatActivity screen = (AppCompatActivity) harness.open(Class.forName(entry.activityInfo.name));
                StringBuilder out = new StringBuilder("== " + screen.getSupportActionBar().getTitle() + " ("
                        + entry.activityInfo.name + ")\n");
                PlaylistAdapter rows = (PlaylistAdapter) harness.list().getAdapter();
                // A screen whose list has no adapter prints no rows. Rows are numbered from 1.
                for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                    AudioItem item = (AudioItem) rows.getItem(i);
                    out.append("  ").append(i + 1).append(". ").append(item.title).append(" [")
                            .append(item.type).append("] ").append(item.description).append('\n');
                }
                out.append("  controls:");
                for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
                    View control = screen.findViewById(id);
                    // A control is listed, by its content description, only when it exists on the
                    // screen and is visible.
                    if (control != null && control.getVisibility() == View.VISIBLE) {
                        out.append(' ').append(control.getContentDescription());
                    }
                }
                TextView title = screen.findViewById(R.id.track_title);
                out.append("\n  now playing: ").append(title == null ? "" : title.getText());
                System.out.println(out);
            }
        }
    }
}
