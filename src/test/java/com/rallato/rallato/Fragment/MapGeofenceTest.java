package com.rallato.rallato.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class MapGeofenceTest extends ServerBase {

    // Without positions no marker refits the camera: only the sign-in moves it, to the user's view.
    @Override
    protected void prepare(ObjectNode data) {
        data.putArray("positions");
    }

    @Test
    public void geofenceFromTheMapIsSentAtTheMapCentre() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapFragment fragment = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null && map[0].getCameraPosition().target.latitude == 45.4642;
            }
        });
        main.findViewById(R.id.create_geo).performClick();
        // The user pans the map; the geocoder finds no address here.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, 9.3), 15));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnSave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText("Yard");
        ((SeekBar) dialog.findViewById(R.id.seekBarNew)).setProgress(120);
        dialog.findViewById(R.id.save).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.data().get("geofences").size() == 3;
            }
        });
        assertEquals("CIRCLE (45.5 9.3, 120)", server.data().get("geofences").get(2).get("area").asText());
    }
}
