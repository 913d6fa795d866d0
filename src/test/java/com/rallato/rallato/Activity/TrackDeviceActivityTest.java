/*
 * Checks that TrackDeviceActivity, started with a device id, selects that device. Its bottom sheet
 * expands with the device's name, and the camera centres on its stored position at zoom 18. The
 * feed set up in prepare then moves the device's marker, and the camera and the address follow
 * that live fix.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallato.rallato.Fragment.MapFragmentTest;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

public class TrackDeviceActivityTest extends ServerBase {

    @Override
    protected void prepare(ObjectNode data) {
        // Car 2 alone reports, 2 s after the socket opens and every 2 s after.
        data.put("feedSeconds", 2);
        data.putArray("feed").addObject().put("deviceId", 2).put("latitude", 45.46).put("longitude", 9.18)
                .put("speed", 10.0).put("address", "Via Feed 1, Milano").putObject("attributes");
    }

    @Test
    public void selectsAndFollowsTheGivenDevice() throws Exception {
        // The map screen is given fine location permission before it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDeviceActivity.class).putExtra("deviceId", "2");
        final TrackDeviceActivity activity = Robolectric.buildActivity(TrackDeviceActivity.class, intent).setup().get();
        final GoogleMap map = MapFragmentTest.mapOf(activity.getSupportFragmentManager());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the main looper's clock on by one second, so delayed posts on
                // the main thread get to run.
                shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
                View sheet = activity.findViewById(R.id.bottom_sheet);
                return BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED;
            }
        });
        assertEquals("Car 2", ((android.widget.TextView) activity.findViewById(R.id.device_name)).getText().toString());
        // This is Car 2's position before any feed, which later reports 45.46, 9.18.
        assertEquals(new LatLng(45.452, 9.175), map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);

        // Its first live fix moves the marker; camera and sheet show that fix too.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
                for (Marker marker : map.getMarkers()) {
                    // Markers carry the device id as a Long tag, so Long.valueOf(2) is used,
                    // because an Integer 2 would not be equal to it.
                    if (Long.valueOf(2).equals(marker.getTag())) {
                        // The poll ends once Car 2's marker has left its stored position.
                        return !marker.getPosition().equals(new LatLng(45.452, 9.175));
                    }
                }
                return false;
            }
        });
        assertEquals(new LatLng(45.46, 9.18), map.getCameraPosition().target);
        assertEquals("Via Feed 1, Milano", ((android.widget.TextView) activity.findViewById(R.id.address)).getText().toString());
    }
}
