/*
 * Turns the intent extras into editable state: the area string is split into lati, longi, radius
 * and rad, which two map-ready callbacks then use. The activity's own callback stores the map and
 * attaches the idle listener, and the second draws the fence. After that the idle listener is the
 * only writer of GeoLatitude and GeoLongitude, and the update button reads them together with the
 * seek bar when it builds the request. The static refresh flag in GeoListActivity is how a save
 * reaches the list screen. One progress dialog covers both the first map draw and the update
 * request.
 */
package com.rallato.rallato.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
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
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.GEO.updateGeoModel;
import com.rallato.rallato.R;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Edit screen for one circular geofence. It reads the fence from intent extras, draws its marker
 * and circle, and tracks the address at the map centre. The fence is saved with the position the
 * camera last rested on and the radius from the seek bar; an area it cannot read is kept as it is.
 */
public class GeoEditActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    Context context;
    private GoogleMap map;
    Button button_update;
    private ProgressDialog progress;
    public String name;
    public String desc;
    public String area;
    private String Id;
    String calendarId = "";
    /**
     * Centre the camera last came to rest on, written only by the idle listener. These are the
     * coordinates an update saves, and they stay null until the camera first settles.
     */
    Double GeoLatitude, GeoLongitude;
    /**
     * Reverse-geocoded address of the parsed centre, used as the marker title. It stays empty when
     * geocoding throws or finds no address with both a line and a country.
     */
    String Address = "";
    EditText edtName, edtDesc;
    IndicatorSeekBar seekBarNew;
    /**
     * Radius as a Float. It first holds the parsed value, used to preset the seek bar and to tell
     * whether parsing worked, and is then replaced by the seek bar value on each update click.
     */
    Float rad;
    private ToggleButton streetView;
    private ToggleButton mapLayer;
    /**
     * Fence centre parsed from the area extra; the map callback passes these to drawMarker.
     */
    Double lati, longi;
    TextView tvAddress;
    /**
     * Parsed radius, drawn as the circle radius. It is left null when parsing fails, and then an
     * update sends the original area string unchanged.
     */
    Double radius;

    private GoogleMap.OnCameraIdleListener onCameraIdleListener;
    GoogleApiClient mGoogleApiClient;
    /**
     * Last known device position, stored by onConnected.
     */
    LatLng MyLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_edit);
        context = this;

        tvAddress = findViewById(R.id.tvAddress);
        seekBarNew = findViewById(R.id.seekBarNew);

        edtName = findViewById(R.id.edtName);
        edtDesc = findViewById(R.id.edtDesc);
        button_update = findViewById(R.id.button_update);

        streetView = findViewById(R.id.street_view);
        ImageSpan streetImg = new ImageSpan(this, R.drawable.street_view);
        streetView.setBackgroundDrawable(streetImg.getDrawable());

        // mapLayer type
        mapLayer = findViewById(R.id.map_layer);
        ImageSpan mapImg = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(mapImg.getDrawable());

        // Id must be a numeric string, since UpdateGeoFences parses it with Integer.parseInt and
        // Long.parseLong, which throw NumberFormatException on null or non-numeric text.
        Id=getIntent().getStringExtra("Id");
        name=getIntent().getStringExtra("name");
        area=getIntent().getStringExtra("area");
        desc=getIntent().getStringExtra("description");
        calendarId=getIntent().getStringExtra("calendarId");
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
        progress.show();

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Any parse error is logged and an area with no space skips the parsing block entirely;
        // either way the fence is not drawn, and the seek bar and button listeners are still set up.
        try {
            // area is expected as "CIRCLE (lat lon, radius)"
            if (area.contains(" ")) {
                // Traced for "CIRCLE (12.5 77.6, 300)": areaSplit holds "CIRCLE" and "(12.5 77.6,
                // 300)". latLngSplit then holds "(12.5" and "77.6, 300)", and substring(1) drops
                // the bracket, so lati is 12.5.
                String[] areaSplit = area.split(" ", 2);
                Log.e("0", areaSplit[0]);
                Log.e("1", areaSplit[1]);
                if (areaSplit[1].contains(" ")) {
                    String[] latLngSplit = areaSplit[1].split(" ", 2);
                    Log.e("00", latLngSplit[0]);
                    Log.e("11", latLngSplit[1]);
                    lati = Double.parseDouble(latLngSplit[0].substring(1).trim());
                    String[] longiDSplit = latLngSplit[1].split(",", 2);
                    Log.e("000", longiDSplit[0]);
                    Log.e("111", longiDSplit[1]);
                    longi =Double.parseDouble(longiDSplit[0].trim());
                    // Continuing the example, longiDSplit holds "77.6" and " 300)", giving longi
                    // 77.6. Every occurrence of the last character, here ")", is removed, leaving
                    // " 300", which trims to radius 300.0 and rad 300.0f.
                    String strRad = longiDSplit[1].replace(longiDSplit[1].substring(longiDSplit[1].length() - 1), "");
                    radius = Double.parseDouble(strRad.trim());
                    rad = Float.valueOf(strRad.trim());
                    Log.e("radius", String.valueOf(radius));
                    // Runs synchronously before either map callback, so Address is already set
                    // when drawMarker uses it as the marker title.
                    getAddress();
                    // drawMarker needs map to be set by onMapReady. This callback is handed the
                    // map after this activity's own onMapReady, so it draws once the map is ready.
                    mapFragment.getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            // Draws at the parsed centre and closes the loading dialog.
                            drawMarker(lati,longi);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e("error",e.getMessage());
        }
        // rad is set only when the parsing block above succeeds. Otherwise nothing is drawn, so
        // the loading dialog is closed here.
        if (rad != null) {
            // When parsing worked, the dialog stays up until drawMarker dismisses it once the map
            // is ready.
            seekBarNew.setProgress(rad);
        } else {
            progress.dismiss();
        }

        // A ToggleButton flips its checked state before calling its click listener, so
        // updateMapType reads the new state.
        mapLayer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                updateMapType();
            }
        });

        button_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set on every click, even when the name check below stops the update, so the list
                // screen reloads in onResume once the user is back on it.
                GeoListActivity.refresh=true;
               name=edtName.getText().toString().trim();
               desc=edtDesc.getText().toString().trim();
               // The saved radius is whatever the seek bar holds at click time, not the parsed
               // value.
               rad= (float) seekBarNew.getProgress();
                // Both fields were trimmed above, so a name of only spaces is also rejected. The
                // description may be empty.
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(context, "Enter Name", Toast.LENGTH_SHORT).show();
                } else {
                    UpdateGeoFences();
                }
            }
        });
        // onMapReady passes onCameraIdleListener to the map, so the listener must already be built
        // by the time that callback runs.
        configureCameraIdle();
    }

    private void configureCameraIdle() {
        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // target is the point at the centre of the view. Both panning and drawMarker's
                // camera move end here, and each changes what an update will save.
                LatLng latLng = map.getCameraPosition().target;
                GeoLongitude = latLng.longitude;
                GeoLatitude = latLng.latitude;
                Geocoder geocoder = new Geocoder(context);
                try {
                    // Asks for at most one result. An IOException, raised for example when the
                    // network is unavailable, leaves the address text as it was.
                    List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        String locality = addressList.get(0).getAddressLine(0);
                        String country = addressList.get(0).getCountryName();
                        // The text updates only when both the address line and the country are
                        // non-null and non-empty.
                        if (!TextUtils.isEmpty(locality) && !TextUtils.isEmpty(country))
                            tvAddress.setText(locality);
                        Log.e("addddd", String.valueOf(locality));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Same lookup as the idle listener, but for the parsed centre and storing into Address instead
     * of the text view. Both the address line and the country must be non-empty for Address to
     * change.
     */
    private void getAddress() {
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addressList = geocoder.getFromLocation(lati, longi, 1);
            if (addressList != null && addressList.size() > 0) {
                String locality = addressList.get(0).getAddressLine(0);
                String country = addressList.get(0).getCountryName();
                if (!TextUtils.isEmpty(locality) && !TextUtils.isEmpty(country))
                    Address=locality;
                Log.e("addddd", String.valueOf(locality));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until onMapReady has stored the map, and in that case the toggle's icon is not
     * changed either.
     */
    private void updateMapType(){
        if( map == null) {
            return;
        }

        // check if mapLayer is checked
        if (mapLayer.isChecked()) {
            // Checked shows hybrid tiles with the satellite_e icon. Unchecked returns to normal
            // tiles and the satellite_d icon first set in onCreate.
            ImageSpan mapImg = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(mapImg.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan mapImg = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(mapImg.getDrawable());

        }
    }

    private void setMyMarker(LatLng MyLatLng) {
        this.MyLatLng = MyLatLng;
    }

    /**
     * map must already be set by onMapReady. The camera animates to zoom 16 around the point; a
     * null point shows a toast and leaves the camera where it is.
     */
    public void moveToCurrentLocation(LatLng currentLocation) {
        if (currentLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
        } else {
            Toast.makeText(context, "Can't find Location!!!", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for the other methods; updateMapType, drawMarker, moveToCurrentLocation and the
        // idle listener all read this field.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Traffic is switched off only after the tiles have loaded.
                map.setTrafficEnabled(false);
            }
        });
        // From here on, every camera stop updates the saved centre and the address text.
        map.setOnCameraIdleListener(onCameraIdleListener);
    }

    /**
     * Needs map to be set and radius to be non-null. It is only reached from the map callback in
     * onCreate, after parsing has produced both.
     */
    public void drawMarker(final Double lat, final Double lng) {
        Log.e("lat = ", lat.toString());
        Log.e("long = ", lng.toString());
        final double latitude=lat;
        final double longitude=lng;
        final BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.event_marker);
        Bitmap b = bitmapdraw.getBitmap();
        final Bitmap smallMarker = Bitmap.createScaledBitmap(b, 80, 80, false);
        LatLng selectedLatLng = new LatLng(lat, lng);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(selectedLatLng).zoom(13).build();
        // The marker is titled with the Address from getAddress, and its snippet reads, for a
        // radius of 300, "Radius: 300.0".
        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude)).title(Address));
        marker.showInfoWindow();
        marker.setSnippet("Radius: "+radius);
        // The circle is drawn once and nothing updates it, so moving the seek bar or the map
        // leaves it where it was.
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(lat, lng));
        // CircleOptions takes its radius in metres, so the parsed value is drawn as metres.
        circleOptions.radius(radius);
        circleOptions.fillColor(context.getResources().getColor(R.color.lightGrey));
        circleOptions.strokeColor(Color.TRANSPARENT);
        circleOptions.strokeWidth(2);
        map.addCircle(circleOptions);
        // Jumps without animation to zoom 13 on the fence centre.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        progress.dismiss();

        // The Street View button gets its listener only here, after a fence is drawn. It passes
        // the parsed centre as strings, not the current camera centre.
        streetView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                intent.putExtra("latitude", String.valueOf(Objects.requireNonNull(latitude)));
                intent.putExtra("longitude", String.valueOf(Objects.requireNonNull(longitude)));
                startActivity(intent);
            }
        });
    }

    /**
     * Sends the edited fence. Its area is rebuilt as "CIRCLE (lat lon, rad)" from the camera
     * centre and the seek bar value, or sent unchanged when onCreate could not read it. On success
     * it closes the screen.
     */
    public void UpdateGeoFences() {
        // Reuses the loading dialog; each outcome below closes it through cancelProgress.
        progress.show();
        final MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService api) {

                String ar = "";
                if (area.contains(",")) {
                    ar = area.split(",")[0];
                    ar = String.valueOf(rad);
                } else {
                    ar = area;
                }

                // The local area hides the field, so the field is reached through
                // GeoEditActivity.this. Traced with GeoLatitude 12.5, GeoLongitude 77.6 and rad
                // 300.0, this gives "CIRCLE (12.5 77.6, 300.0)".
                String area = radius == null ? GeoEditActivity.this.area : "CIRCLE (" + GeoLatitude + " " + GeoLongitude + ", " + rad + ")";
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                updateGeoModel updateGeoModel = new updateGeoModel();
                updateGeoModel.setName(name);
                updateGeoModel.setArea(area);
                updateGeoModel.setDescription(desc);
                // The calendar id sent is 0, not the calendarId extra read in onCreate.
                updateGeoModel.setCalendarId(0);

                updateGeoModel.setAttributes(map);
                // Id must be numeric, because parseInt here and parseLong below both throw
                // NumberFormatException otherwise.
                updateGeoModel.setId(Integer.parseInt(Id));

                api.updateGeoFence(Long.parseLong(Id),updateGeoModel).enqueue(new WebServiceCallback<ResponseBody>(context) {
                    @Override
                    public void onSuccess(Response<ResponseBody> response) {
                        cancelProgress();
                        Toast.makeText(application, "Successfully Updated", Toast.LENGTH_SHORT).show();
                        // Leaves this screen. The list screen reloads on return because the
                        // refresh flag was set when the button was clicked.
                        onBackPressed();
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        cancelProgress();
                        // The screen stays open with the edits still in place, so the user can
                        // send them again.
                        Toast.makeText(application, "Fail ot update", Toast.LENGTH_SHORT).show();
                    }
                });


            }

            @Override
            public boolean onFailure() {
                // Called when the service cannot be obtained. Only the dialog is closed; no
                // message is shown.
                cancelProgress();
                return false;
            }
        });
    }

    /**
     * Dismisses only a dialog that is still showing, so every request outcome can call this.
     */
    private void cancelProgress() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Up both finishes and goes back, so this screen closes.
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Continues only when fine or coarse location has been granted; it does not ask for
        // permission itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastLocation can return null, which makes the next line throw. The catch then skips
        // storing the position and moving the camera.
        Location myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        try {
            MyLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            setMyMarker(MyLatLng);
            moveToCurrentLocation(MyLatLng);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


}
