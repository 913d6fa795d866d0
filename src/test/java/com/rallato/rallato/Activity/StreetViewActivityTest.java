/*
 * Checks that StreetViewActivity centres its panorama on the latitude and longitude passed as
 * string extras. It also checks that the dialog shown when no imagery is found closes the screen.
 * The test runs on plain Robolectric, without the test server.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rallato.rallato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StreetViewActivityTest {

    @Test
    public void opensOnThePositionAndClosesWithoutImagery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class)
                .putExtra("latitude", "45.48").putExtra("longitude", "9.215");
        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        // A one-slot array lets the anonymous callback hand the panorama back to the test.
        final StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                    @Override
                    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                        panorama[0] = streetViewPanorama;
                    }
                });
        // Idling the main looper delivers the ready callback, so panorama[0] is set before it is
        // read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(new LatLng(45.48, 9.215), panorama[0].getPosition());
        // The stand-in has no imagery: the "Not Found" dialog's OK closes the screen.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's OK is its negative button.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
