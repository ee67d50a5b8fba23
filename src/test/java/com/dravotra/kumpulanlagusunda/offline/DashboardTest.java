/*
 * Starts DashboardActivity under Robolectric on a 2000 by 1000 dp screen and checks its
 * RecyclerView grid: the span count before and after layout, the label and target activity of each
 * section, and which store link the fifth entry opens on each device maker. start() runs the whole
 * lifecycle and idles the main looper so the grid's view holders exist before click() looks them
 * up by adapter position. openStore gives exactly one link a handler for the length of one click,
 * so each call shows which link the dashboard settles on.
 */
package com.dravotra.kumpulanlagusunda.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start screen: its grid of sections and the store link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h1000dp-mdpi")
public class DashboardTest {
    /**
     * Grid position of the store entry, right after the four player sections at positions 0 to 3.
     */
    private static final int STORE = 4;

    private DashboardActivity start() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        Host.idle();
        return controller.get();
    }

    private void click(DashboardActivity dashboard, int position) {
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.grid);
        // The holder is null for a position that is not laid out, so callers must have idled the
        // looper first.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aWideGridGetsColumnsCloseToTheReferenceWidthOnceLaidOut() {
        // Stops short of visible(), so the grid has no width yet and keeps its initial span count
        // of 3.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).create().start().resume();
        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attaching the window triggers layout; at mdpi the 2000-pixel grid is 2000 dp wide, and
        // the expected 5 spans mean columns of about 400 dp each.
        controller.visible();
        Host.idle();
        assertEquals(2000, grid.getWidth());
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void eachSectionOpensItsPlayer() {
        DashboardActivity dashboard = start();
        // Expected targets of grid positions 0 to 3, in order.
        Class<?>[] players = {Audioplayer_1597347336_142d1b3fa6.class, Audioplayer_1597347672_c856a0395b.class,
                Audioplayer_1597348243_67630ffcca.class, Audioplayer_1597348433_d45619b855.class};
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.grid);
        for (int i = 0; i < players.length; i++) {
            TextView label = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.label);
            // Labels come from the dashboard_entries string array, in the same order as the grid.
            assertEquals(dashboard.getResources().getStringArray(R.array.dashboard_entries)[i], label.getText().toString());
            click(dashboard, i);
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only the
            // activity its own click started.
            assertEquals(players[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Opens the store entry on a device of that maker, where only the given link has a handler. */
    private String openStore(String manufacturer, String handled) {
        // The maker is set before the activity exists, so it is in place whenever the activity
        // reads it.
        ShadowBuild.setManufacturer(manufacturer);
        DashboardActivity dashboard = start();
        // With activity checks on, an intent that nothing resolves is not recorded as started, so
        // the dashboard has to reach the one link that has a handler.
        shadowOf(dashboard.getApplication()).checkActivities(true);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "store";
        handler.activityInfo.name = "Store";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(handled)), handler);
        click(dashboard, STORE);
        // The package manager is shared by every activity of the application, so the handler is
        // removed to keep the next call in this test down to its own single resolvable link.
        shadowOf(dashboard.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(handled)), "store");
        return shadowOf(dashboard).getNextStartedActivity().getDataString();
    }

    @Test
    public void theStoreEntryOpensTheStoreOfTheDevice() {
        String market = "market://details?id=com.dravotra.kumpulanlagusunda.offline";
        // On the first maker both the store-app link and the web link are reached, depending on
        // which one has the handler.
        assertEquals(market, openStore("Google", market));
        String web = "http://play.google.com/store/apps/details?id=com.dravotra.kumpulanlagusunda.offline";
        assertEquals(web, openStore("Google", web));

        String amazon = "amzn://apps/android?p=com.dravotra.kumpulanlagusunda.offline";
        // A second maker has its own pair of links, again ending on whichever one is handled.
        assertEquals(amazon, openStore("Amazon", amazon));
        String amazonWeb = "http://www.amazon.com/gp/mas/dl/android?p=com.dravotra.kumpulanlagusunda.offline";
        assertEquals(amazonWeb, openStore("Amazon", amazonWeb));

        String samsung = "samsungapps://ProductDetail/com.dravotra.kumpulanlagusunda.offline";
        // This maker is passed in lower case, and only its store-app link is tried.
        assertEquals(samsung, openStore("samsung", samsung));
    }
}
