/*
 * Shows a Street View panorama at the latitude and longitude passed as string extras, with a
 * loading dialog up until the panorama reports a location. The panorama's change listener decides
 * what comes next: when it gets no location or no links, a non-cancelable "Not Found" alert
 * appears and its OK button closes the activity; otherwise the loading dialog is just dismissed.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.rallato.rallato.R;

public class StreetViewActivity extends AppCompatActivity {
    double longitude,latitude;
    private ProgressDialog progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steet_view);
        Toolbar toolbar = findViewById(R.id.street_view_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        // Both extras must be numeric strings, because Double.parseDouble throws when one is
        // missing or malformed.
        latitude = Double.parseDouble(getIntent().getStringExtra("latitude"));
        longitude = Double.parseDouble(getIntent().getStringExtra("longitude"));
        // The panorama fragment is found under R.id.map in the layout and cast, so that id must
        // hold a SupportStreetViewPanoramaFragment.
        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment)
                        getSupportFragmentManager().findFragmentById(R.id.map);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                // The second argument is a search radius in meters, so any panorama within 1000 m
                // of the point may be shown.
                streetViewPanorama.setPosition(new LatLng(latitude, longitude), 1000);

                streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
                    @Override
                    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
                        // A null location, or one without links, is taken to mean no panorama was
                        // found near the point.
                        if (streetViewPanoramaLocation == null || streetViewPanoramaLocation.links == null) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(StreetViewActivity.this);
                            builder.setMessage("Street view not available on this Location...")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        // Cancelling the alert and finishing the activity returns
                                        // the user to the previous screen.
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.setTitle("Not Found");
                            alert.show();
                            // The loading dialog is dismissed in both branches, so it never
                            // outlives the first location change.
                            progress.dismiss();
                        }
                        else{
                            progress.dismiss();
                        }
                    }
                });
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
