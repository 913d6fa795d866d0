/*
 * Exercises MainActivity's bottom navigation against the test server. Each tab puts a different
 * fragment into content_layout and shows or hides the action bar. Leaving the map tab must not end
 * in a retry dialog for its closed socket. Two back presses close the app through SplashScreen.
 * prepare adds Truck 4 with a repeating feed, so the map holds an open socket when it is left.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallato.rallato.Fragment.DevicesFragment;
import com.rallato.rallato.Fragment.MapFragment;
import com.rallato.rallato.Fragment.MapFragmentTest;
import com.rallato.rallato.Fragment.Report;
import com.rallato.rallato.Fragment.Settings;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class MainActivityTest extends ServerBase {

    private MainActivity activity;

    /**
     * Adds Truck 4 and a position feed for it, which repeats every two seconds with feedSeconds
     * set to 2.
     */
    @Override
    protected void prepare(ObjectNode data) {
        ((ArrayNode) data.get("devices")).addObject().put("id", 4).put("name", "Truck 4").put("uniqueId", "358000000000004")
                .put("status", "online").put("category", "truck").putObject("attributes");
        data.put("feedSeconds", 2);
        data.putArray("feed").addObject().put("deviceId", 4).put("latitude", 45.5).put("longitude", 9.1).putObject("attributes").put("totalDistance", 0.0);
    }

    /**
     * Selects a tab, then idles the main looper so the fragment transaction it queued has run
     * before content_layout is read. Returns the class of the fragment now shown.
     */
    private Class<?> select(int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(item);
        shadowOf(activity.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout).getClass();
    }

    @Test
    public void bottomBarSwitchesScreensAndBackTwiceExits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MapFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.content_layout).getClass());
        assertFalse(activity.getSupportActionBar().isShowing());
        // The map's socket is open before it is left; Truck 4's first fix comes after that.
        final GoogleMap map = MapFragmentTest.mapOf(activity.getSupportFragmentManager());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for five markers makes sure the map has loaded its devices before it is
                // left.
                return map.getMarkers().size() == 5;
            }
        });
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.device);
        // Waiting 2.5 s, longer than the 2 s feed interval, lets a feed tick fall after the map is
        // left. select then picks the same tab again, which only idles the looper and reads back
        // the shown fragment.
        Thread.sleep(2500);
        assertEquals(DevicesFragment.class, select(R.id.device));
        assertTrue(activity.getSupportActionBar().isShowing());
        // Leaving the map cancels its socket without offering a retry.
        Thread.sleep(200);
        shadowOf(activity.getMainLooper()).idle();
        // Every dialog shown so far is checked, because none of them may be a showing AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
        }
        assertEquals(Settings.class, select(R.id.setting));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(Report.class, select(R.id.report));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(MapFragment.class, select(R.id.monitor));
        assertFalse(activity.getSupportActionBar().isShowing());

        // The first back press only warns with a toast. The second starts SplashScreen with EXIT
        // set, and that splash finishes as soon as it is set up.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("EXIT", false));
        assertTrue(Robolectric.buildActivity(SplashScreen.class, intent).setup().get().isFinishing());
    }
}
