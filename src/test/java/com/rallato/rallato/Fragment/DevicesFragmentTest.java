/*
 * Tests the devices tab of the main screen: the per-status counts, each row's status text,
 * odometer, address and icon, sharing, opening the tracking screen, search, and the periodic
 * refresh after a live fix arrives. prepare rewrites fix times relative to the current time, so
 * the status ages come out the same on every run. It picks a second data set for test methods
 * whose names start with "aged", reading the name from the TestName rule. main and row are public
 * static helpers that DevicesListActivityFragmentTest also calls: main builds the screen and waits
 * for its markers, and row lays out a list and finds a row by device name.
 */
package com.rallato.rallato.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.TrackDeviceActivity;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.Callable;

public class DevicesFragmentTest extends ServerBase {

    @Rule
    public TestName name = new TestName();

    // Van 1 moves now (online), Car 2 stands since 2 h 59 min (offline) until the feed gives it a
    // fix stamped now, 8 s after the map opens its socket; Bike 3 stands since 2 days 20 min.
    @Override
    protected void prepare(ObjectNode data) {
        // Chooses the data by test method name, because the data for both tests is seeded through
        // this one hook.
        if (name.getMethodName().startsWith("aged")) {
            // Van 1 moves at 20.5 knots with a fix 2 h old; Car 2 is online and stands with its
            // ignition on, fix now.
            ((ObjectNode) data.get("positions").get(3)).put("fixTime", Instant.now().minusSeconds(7230).toString()).put("speed", 20.5);
            ((ObjectNode) data.get("devices").get(1)).put("status", "online");
            ((ObjectNode) data.get("positions").get(5)).put("fixTime", Instant.now().toString()).put("speed", 0.0);
            return;
        }
        ((ObjectNode) data.get("positions").get(3)).put("fixTime", Instant.now().minusSeconds(10).toString()).put("speed", 20.0);
        ((ObjectNode) data.get("positions").get(5)).put("fixTime", Instant.now().minusSeconds(179 * 60 + 30).toString()).put("speed", 0.0);
        ((ObjectNode) data.get("positions").get(6)).put("fixTime", Instant.now().minus(Duration.ofMinutes(2900)).toString());
        data.put("feedSeconds", 8);
        // The single feed fix moves Car 2 to a new address, which the refreshed row must show.
        ObjectNode fix = data.putArray("feed").addObject().put("deviceId", 2).put("latitude", 45.46).put("longitude", 9.19)
                .put("speed", 0.0).put("address", "Piazza Duomo 1, Milano");
        fix.putObject("attributes").put("totalDistance", 56600.0);
    }

    // The map screen once its device markers are placed and its camera has settled, then the given tab.
    public static MainActivity main(int tab) throws Exception {
        // Waits until a marker tagged with device id 3 is present. The tag is compared as a Long,
        // because an Integer 3 would not equal a Long tag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GoogleMap map = MapFragmentTest.mapOf(main.getSupportFragmentManager());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Marker marker : map.getMarkers()) {
                    if (Long.valueOf(3).equals(marker.getTag())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Runs pending main-looper work so the map tab has settled before another tab is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        // The monitor tab is the one already showing, so only other tabs need selecting.
        if (tab != R.id.monitor) {
            ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(tab);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /**
     * Measures and lays out the list at 1000 × 5000 px so the RecyclerView creates a child view
     * for each row that fits. Only laid-out rows can be found. The name must match exactly, and
     * the method returns null when no row has it.
     */
    public static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            if (name.equals(((TextView) view.findViewById(R.id.textDeviceName)).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void devicesTabListsCountsSharesSearchesOpensAndRefreshes() throws Exception {
        final MainActivity activity = main(R.id.device);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check covers the time before the tab's views are inflated. Waiting on
                // "All (3)" makes sure the first load has finished.
                return activity.findViewById(R.id.tvAll) != null
                        && "All (3)".equals(((TextView) activity.findViewById(R.id.tvAll)).getText().toString());
            }
        });
        assertEquals("Online (1)", ((TextView) activity.findViewById(R.id.tvGreen)).getText().toString());
        assertEquals("Offline (2)", ((TextView) activity.findViewById(R.id.tvRed)).getText().toString());
        final RecyclerView list = activity.findViewById(R.id.listView);
        View car = row(list, "Car 2");
        assertTrue(((TextView) car.findViewById(R.id.viewStatus)).getText().toString().startsWith("Offline 2hr 59min"));
        assertEquals("Odo. 56.50 km", ((TextView) car.findViewById(R.id.textDistance)).getText().toString());
        assertEquals("Via Solari 40, Milano", ((TextView) car.findViewById(R.id.viewAddress)).getText().toString());
        // Robolectric's shadow records which drawable resource built the image, so the icon is
        // checked by resource id.
        assertEquals(R.drawable.marker_car_offline,
                shadowOf(((ImageView) car.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) row(list, "Van 1").findViewById(R.id.viewStatus)).getText().toString().startsWith("Moving 37.0 KM/H"));

        car.findViewById(R.id.ivShare).performClick();
        // Sharing starts a chooser. The ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Phone :- +390200000002"));

        car.findViewById(R.id.llData).performClick();
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDeviceActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("2", track.getStringExtra("deviceId"));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SearchView search = null;
        for (int i = 0; i < menu.size(); i++) {
            // The search item is found by its title rather than its position in the menu.
            if ("Search".equals(menu.getItem(i).getTitle().toString())) {
                search = (SearchView) menu.getItem(i).getActionView();
            }
        }
        assertNotNull(search);
        search.setQuery("car", false);
        // "car" matches only Car 2. The filter applies at once, without submitting the query.
        assertEquals(1, list.getAdapter().getItemCount());

        // The next 5 s refresh after the feed: counts of that load only, the rows that match the
        // query still typed, up to date.
        for (int i = 0; i < 200 && server.data().get("devices").get(1).get("positionId").asLong() == 6; i++) {
            Thread.sleep(100);
        }
        // Advances the looper clock by 5 s so the scheduled refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Car 2 now has a fresh fix, so the offline count drops from 2 to 1 while the
                // total stays at 3.
                return "Offline (1)".equals(((TextView) activity.findViewById(R.id.tvRed)).getText().toString());
            }
        });
        assertEquals("All (3)", ((TextView) activity.findViewById(R.id.tvAll)).getText().toString());
        // The refreshed list is still filtered by "car".
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Piazza Duomo 1, Milano", ((TextView) row(list, "Car 2").findViewById(R.id.viewAddress)).getText().toString());
        search.setQuery("bik", true);
        assertEquals("Your search query must not be less than 3 characters", ShadowToast.getTextOfLatestToast());

        // Leaving the tab while a refresh is in flight: its answer is let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.setting);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets the late answer arrive, and the idle delivers it after the tab is gone.
        // No assertion follows, so the test fails here only if that delivery throws.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agedFixIsStaticStandingWithIgnitionIsStopInACommaLocale() throws Exception {
        // The locale is saved so the finally block restores it even if an assertion fails.
        Locale locale = Locale.getDefault();
        try {
            MainActivity activity = main(R.id.monitor);
            // Switched to a locale that writes decimal commas only after the map has loaded, so
            // the list and its status texts are built under it.
            Locale.setDefault(Locale.GERMANY);
            // Searched before the list has loaded (the server answers once the lock is released):
            // nothing to filter yet.
            synchronized (server) {
                ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.device);
                shadowOf(Looper.getMainLooper()).idle();
                Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
                ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("van", false);
            }
            final RecyclerView list = activity.findViewById(R.id.listView);
            // The list's adapter appears only after the lock is released and the server answers.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter() != null;
                }
            });
            View van = row(list, "Van 1");
            // Van 1's fix is 7230 s old, so despite its speed of 20.5 knots it is shown as static
            // for 2 h 0 min.
            assertTrue(((TextView) van.findViewById(R.id.viewStatus)).getText().toString().startsWith("Static 2hr 0min"));
            assertEquals(R.drawable.marker_truck_static,
                    shadowOf(((ImageView) van.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
            // Car 2 is online with a fresh fix and no speed, and the icon is the stop variant.
            assertEquals(R.drawable.marker_car_stop,
                    shadowOf(((ImageView) row(list, "Car 2").findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
