/*
 * Drives the real app inside Robolectric for manual inspection. main hands its arguments to the
 * Screens test through a system property and runs it with JUnitCore. show builds the dashboard and
 * reads its grid labels, then either stops or opens the named entry. For an in-app screen it waits
 * for the track list before printing rows, and print renders each screen to a PNG after measuring
 * the window by hand.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in the Robolectric host for a person; it is not one of the tests:
 *
 *     mvn -B -ntp -q test-compile exec:java [-Dexec.args="ENTRY"]
 *
 * It starts the launcher Activity, prints the entries it shows and writes target/screens/dashboard.png.
 * Given an entry's name, it opens that entry and does the same for the screen that opens (a store
 * link prints the link it opened). The players reach the stubs/ server on this machine.
 */
public class AppRunner {
    public static void main(String[] args) {
        // JUnitCore passes no arguments to a test, so the entry name travels in app.entry; a name
        // with spaces arrives as several args and is rejoined with single spaces.
        System.setProperty("app.entry", String.join(" ", args));
        Result result = JUnitCore.runClasses(Screens.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 when the test failed, with each failure's stack trace already on stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screens {
        @Test
        public void show() throws Exception {
            Host host = new Host();
            host.cacheService();
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            Host.idle();
            RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.grid);
            List<String> entries = new ArrayList<>();
            // Only grid rows that are laid out are children, so entries beyond the first screen
            // are neither listed nor openable.
            for (int i = 0; i < grid.getChildCount(); i++) {
                entries.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
            }
            print(dashboard, entries, "dashboard");

            String entry = System.getProperty("app.entry", "");
            if (entry.isEmpty()) return;
            if (!entries.contains(entry)) {
                System.out.println("No entry is named \"" + entry + "\"");
                return;
            }
            dashboard.openEntry(entries.indexOf(entry));
            Intent opened = shadowOf(dashboard).getNextStartedActivity();
            // An intent without a component, or one aimed at another package such as a store link,
            // is only printed.
            if (!dashboard.getPackageName().equals(opened.getComponent() != null ? opened.getComponent().getPackageName() : null)) {
                System.out.println("Opened " + opened.getDataString());
                return;
            }
            // The opened activity is built from the class named in the intent and receives that
            // intent, as if it had been launched.
            Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
                    .setup().get();
            // Waits until the list has rows, or returns at once when the screen has no tracks
            // list.
            host.await(() -> screen.findViewById(R.id.tracks) == null || ((ListView) screen.findViewById(R.id.tracks)).getCount() > 0);
            List<String> rows = new ArrayList<>();
            ListView tracks = (ListView) screen.findViewById(R.id.tracks);
            for (int i = 0; tracks != null && i < tracks.getCount(); i++) {
                // A null convertView makes the adapter inflate a fresh row, which works even for
                // rows that are off screen.
                View row = tracks.getAdapter().getView(i, null, tracks);
                rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " (" + ((TextView) row.findViewById(android.R.id.text2)).getText() + ")");
            }
            print(screen, rows, entry);
        }

        /** Prints the screen's title and lines, and writes it as a PNG under target/screens. */
        private static void print(Activity activity, List<String> lines, String name) throws IOException {
            System.out.println("== " + activity.getTitle());
            for (String line : lines) {
                System.out.println("   " + line);
            }
            View root = activity.getWindow().getDecorView();
            // With the configured qualifiers this is 360dp by 640dp at xhdpi's factor of 2, that
            // is 720 by 1280 pixels.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            // The decor view is measured and laid out by hand to the full screen so that draw has
            // a size to paint.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Each run of non-word characters becomes one underscore, e.g. "My Songs!" gives
            // My_Songs_.png.
            File file = new File("target/screens", name.replaceAll("\\W+", "_") + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen: " + file.getAbsolutePath());
        }
    }
}
