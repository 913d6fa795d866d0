/*
 * Lets the user define a circular geofence by panning a map. When the camera goes idle, the map
 * centre is reverse-geocoded, its address is shown and its coordinates are kept in GeoLatitude and
 * GeoLongitude. Pressing create reads the name and description, combines those coordinates with
 * the seek bar value into a CIRCLE area string, and posts it through the web service. The idle
 * listener is built in onCreate and attached in onMapReady, and map-dependent calls do nothing
 * useful before the map is ready. A successful create shows a toast and leaves the screen.
 */
package com.rallato.rallato.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.GEO.createGeoModel;
import com.rallato.rallato.R;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GeoCreateActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient mGoogleApiClient;
    LatLng MyLatLng;
    TextView tvAddress;
    private GoogleMap map;
    private GoogleMap.OnCameraIdleListener onCameraIdleListener;
    Context context;
    EditText edtName, edtDesc;
    Button button_create;
    /**
     * name and desc are reassigned from the text fields on each create click.
     */
    public String name, desc, area;
    IndicatorSeekBar seekBarNew;
    /**
     * Centre of the fence; updated on every camera idle, and null until the camera first rests.
     */
    Double GeoLatitude,GeoLongitude;
    private ToggleButton streetView,mapLayer;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_create);
        context=this;
        tvAddress = findViewById(R.id.tvAddress);
        seekBarNew = findViewById(R.id.seekBarNew);
        edtName = findViewById(R.id.edtName);
        edtDesc = findViewById(R.id.edtDesc);
        button_create = findViewById(R.id.button_create);

        streetView = findViewById(R.id.street_view);
        ImageSpan street_view = new ImageSpan(this, R.drawable.street_view);
        streetView.setBackgroundDrawable(street_view.getDrawable());


        mapLayer = findViewById(R.id.map_layer);
        ImageSpan change_view = new ImageSpan(this,R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(change_view.getDrawable());


        edtName.setText(name);
        edtDesc.setText(desc);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(name);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               updateMapType();
            }
        });

        button_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set on every click, even when the empty-name check below stops the
                // request.
                GeoListActivity.refresh=true;

                name = edtName.getText().toString().trim();
                desc = edtDesc.getText().toString().trim();
                // Only the trimmed name is required; an empty description is sent as an empty
                // string.
                if (name.equalsIgnoreCase(""))
                    Toast.makeText(context, "Enter Name", Toast.LENGTH_SHORT).show();
                else
                {
                    CreateGeoFenceAPI(name, desc, GeoLatitude,GeoLongitude, seekBarNew.getProgress());
                }
            }
        });

        configureCameraIdle();
    }

    /**
     * The checked state selects the hybrid map with the satellite_e icon, and the unchecked state
     * the normal map with satellite_d; nothing changes before onMapReady has set map.
     */
    private void updateMapType(){
        if(map == null)
            return;
        if (mapLayer.isChecked()) {
            ImageSpan change_view = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(change_view.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan change_view = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(change_view.getDrawable());
        }
    }

    /**
     * Only builds the listener; it takes effect when onMapReady hands this field to the map, so it
     * must be assigned before that callback runs.
     */
    private void configureCameraIdle() {
        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng latLng = map.getCameraPosition().target;
                GeoLongitude = latLng.longitude;
                GeoLatitude = latLng.latitude;
                Geocoder geocoder = new Geocoder(context);
                try {
                    // Asks for one address at the camera target; an IOException is logged and
                    // leaves the address text unchanged.
                    List<Address> addressList = geocoder.getFromLocation(
                            latLng.latitude, latLng.longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        String address = addressList.get(0).getAddressLine(0);
                        String country = addressList.get(0).getCountryName();
                        // The address text changes only when both the address line and the country
                        // are non-null and non-empty.
                        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(country)){
                            tvAddress.setText(address);
                        }
                        Log.e("addddd",String.valueOf(address));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds the geofence request once the service is ready and queues it; the seek bar value is
     * written as the last CIRCLE value with no conversion.
     */
    public void CreateGeoFenceAPI(String name, String desc, Double latitude, Double longitude, int seekbar) {
        ((MainApplication) this.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
                String area = "";
                // Latitude 12.5, longitude 77.25 and seek bar 300 give "CIRCLE (12.5 77.25, 300)";
                // null coordinates are written as the text null.
                area = "CIRCLE (" + String.valueOf(latitude) + " " + String.valueOf(longitude) +
                        ", "+String.valueOf(seekbar)+")";
                    createGeoModel createGeoModel = new createGeoModel();
                    createGeoModel.setName(name);
                    createGeoModel.setArea(area);
                    createGeoModel.setDescription(desc);
                    createGeoModel.setCalendarId(0);
                    createGeoModel.setAttributes(attributes);
                    // Id -1 and calendarId 0 are sent as fixed values, together with an empty
                    // attribute map.
                    createGeoModel.setId(-1);

                    Call<createGeoModel> call = service.createGeo(createGeoModel);
                    call.enqueue(new Callback<createGeoModel>() {
                        @Override
                        public void onResponse(Call<createGeoModel> call, Response<createGeoModel> response) {

                            // Success leaves the screen through onBackPressed; an unsuccessful
                            // HTTP status keeps the user here with the form still filled in.
                            if (response.isSuccessful()) {
                                Toast.makeText(context, "Successfully created", Toast.LENGTH_SHORT).show();
                                cancelProgress();
                                onBackPressed();
                            } else {
                                Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                                cancelProgress();
                            }
                        }

                        @Override
                        public void onFailure(Call<createGeoModel> call, Throwable t) {
                            cancelProgress();
                            Log.e("error :- ", String.valueOf(t.getMessage()));
                            Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
            }

            @Override
            public boolean onFailure() {
                // Reached when the service itself could not be obtained; the user sees the same
                // message as for a failed request.
                Toast.makeText(context, "Something is wrong", Toast.LENGTH_SHORT).show();
                cancelProgress();
                return false;
            }
        });
    }
    /**
     * Only stores the point; no marker is drawn here.
     */
    private void setMyMarker(LatLng latLng) {
        MyLatLng = latLng;
    }


    /**
     * Animates to the point at zoom 16 and needs map to be set already by onMapReady; a null point
     * only shows a toast.
     */
    public void moveToCurrentLocation(LatLng currentLocation)
    {
        if(currentLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16.0f));
        }
        else{
            Toast.makeText(context,"Can't find Location!!!",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });

        map.setOnCameraIdleListener(onCameraIdleListener);
        // The my-location layer is enabled only when fine or coarse location permission is already
        // granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        map.setMyLocationEnabled(true);
    }

    /**
     * Dismisses only while the dialog is showing, so every result path can call it.
     */
    private void cancelProgress() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
