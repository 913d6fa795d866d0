package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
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

    @Test
    public void selectsAndFollowsTheGivenDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDeviceActivity.class).putExtra("deviceId", "2");
        final TrackDeviceActivity activity = Robolectric.buildActivity(TrackDeviceActivity.class, intent).setup().get();
        final GoogleMap map = MapFragmentTest.mapOf(activity.getSupportFragmentManager());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
                View sheet = activity.findViewById(R.id.bottom_sheet);
                return BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED;
            }
        });
        assertEquals("Car 2", ((android.widget.TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals(new LatLng(45.452, 9.175), map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
    }
}
