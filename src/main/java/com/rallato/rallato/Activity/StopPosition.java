/*
 * Shows one stored position of a device as a marker on a map. onCreate reads the device id, the
 * position id, the title and the name from the intent, shows a progress dialog and asks for the
 * map asynchronously. onMapReady keeps the map and only then fetches the position, so drawMarker
 * always has a map to draw on. drawMarker places the marker with speed, fix time and address in
 * its info window, centres the camera, and arms the street-view button with that point. The layer
 * toggle switches between a hybrid and a normal map once the map exists.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class StopPosition extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    private ToggleButton mapLayer;
    private ToggleButton streetView;
    public String start;
    public String startFrom;
    public String endTo;
    private long deviceId;
    /**
     * Parsed from the "posId" extra; together with deviceId it picks the position the server
     * returns.
     */
    private long positionId;
    private ProgressDialog progress;
    String Title = "";
    public String devicesName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_position);

        // Both toggles get their icons from ImageSpan drawables; updateMapType later swaps the
        // layer icon as the toggle changes.
        streetView = findViewById(R.id.street_view);
        ImageSpan streetViewIcon = new ImageSpan(this, R.drawable.street_view);
        streetView.setBackgroundDrawable(streetViewIcon.getDrawable());
        mapLayer = findViewById(R.id.map_layer);
        ImageSpan satelliteIcon = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(satelliteIcon.getDrawable());

        // The "device_Id" and "posId" extras must be decimal strings; otherwise parseLong throws
        // in onCreate.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");
        Title = getIntent().getStringExtra("title");
        positionId = Long.parseLong(getIntent().getStringExtra("posId"));

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(Title);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView1);

        // If the fragment is missing, onMapReady never runs, so no position is fetched and the
        // dialog stays until the user cancels it.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });
    }

    /**
     * Does nothing before onMapReady has set map. After that, a checked toggle gives a hybrid map
     * and the satellite_e icon, and an unchecked toggle gives a normal map and the satellite_d
     * icon.
     */
    private void updateMapType() {
        if (map != null) {
            if (mapLayer.isChecked()) {
                ImageSpan image = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_e);
                mapLayer.setBackgroundDrawable(image.getDrawable());
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID); // Toggle on
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL); // Toggle off
                ImageSpan image = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_d);
                mapLayer.setBackgroundDrawable(image.getDrawable());
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;
        map.getUiSettings().setZoomControlsEnabled(false);
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });
        // The position is asked for once the map is here: drawMarker draws on it.
        fetchPosition(deviceId, positionId);
    }

    /**
     * Null bodies and null positions are skipped; each remaining position gets its own marker, and
     * the camera ends on the last one drawn.
     */
    public void fetchPosition(final long deviceId, final long positionId) {
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId, positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null) {
                                    drawMarker(position);
                                }
                            }
                        }
                        progress.dismiss();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    public void drawMarker(Position position) {
        // The speed is scaled by 1.852 for the km/h label: 10 becomes 18.52, shown as "18.5" with
        // one decimal.
        double speedKm = position.getSpeed() * 1.852;
        // Twelve-hour clock with an AM/PM marker, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

        String address;
        // With no address yet, the loading string is shown in its place.
        if (position.getAddress() == null) {
            address = getString(R.string.app_loading);
        } else {
            address = position.getAddress();
        }

        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();

        // The cast needs event_marker to be a bitmap drawable; the bitmap is then scaled to 80 by
        // 80 pixels without filtering.
        Drawable markerDrawable = getResources().getDrawable(R.drawable.event_marker);
        Bitmap bitmap = ((BitmapDrawable) markerDrawable).getBitmap();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);

        // The three parts are joined with newlines, such as a speed line, a last-update line and
        // an address line; the info window below prints this text as it is.
        String snippet = getString(R.string.speed) + ": " + String.format("%.1f", speedKm)
                + " km/h" + "\n"
                + getString(R.string.last_update) + ": " + sdf.format(position.getFixTime()) + "\n"
                + getString(R.string.address) + ": " + address;
        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(devicesName)
                .snippet(snippet)
                .icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap)));

        LatLng target = new LatLng(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(target)
                .zoom(14)
                .build();
        // The move is instant, with no animation, to zoom level 14 centred on this position.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Because getInfoWindow returns a full view, it replaces the whole default window, so
        // getInfoContents is never asked for content.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.view_info, null);
                TextView txtView = v.findViewById(R.id.title);
                txtView.setText(marker.getTitle());
                TextView details = v.findViewById(R.id.details);
                details.setText(marker.getSnippet());
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // The dialog may also be dismissed again in fetchPosition after this loop.
        progress.dismiss();
        // The button is armed only after a marker exists; with several positions, it opens street
        // view at the last one drawn.
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                intent.putExtra("latitude", String.valueOf(Objects.requireNonNull(latitude)));
                intent.putExtra("longitude", String.valueOf(Objects.requireNonNull(longitude)));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still shown would leak with this window, and a later answer's dismiss throws.
        progress.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
