/*
 * Shows a live map of tracked devices and lets the user select one, inspect it, and create or
 * toggle circular geofences. After the map is ready, createWebSocket loads the device list and
 * geofences over the app's Retrofit service, then opens a socket whose JSON updates go through
 * handleMessage on the main thread. handleMessage keeps the devices, positions and markers arrays
 * in step by device id, and then draws or animates markers. Selecting a device sets device_id and
 * track, which drive the bottom sheet, the camera-follow behaviour and the toolbar buttons. A
 * local broadcast receiver, active between onStart and onStop, sends refreshed notification tokens
 * to the user record on the server.
 */
package com.rallato.rallato.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Activity.AboutActivity;
import com.rallato.rallato.Activity.DevicesActivity;
import com.rallato.rallato.Activity.DevicesInfoActivity;
import com.rallato.rallato.Activity.GeoDevicesActivity;
import com.rallato.rallato.Activity.LoginActivity;
import com.rallato.rallato.Activity.StreetViewActivity;
import com.rallato.rallato.Activity.WebViewActivity;
import com.rallato.rallato.Dialog.ChangePassword;
import com.rallato.rallato.Dialog.ReportConfigure;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Device;
import com.rallato.rallato.Model.GEO.GeoList;
import com.rallato.rallato.Model.GEO.createGeoModel;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.Model.Update;
import com.rallato.rallato.Model.User;
import com.rallato.rallato.R;
import com.rallato.rallato.Utils.PermissionUtils;
import com.warkiz.widget.IndicatorSeekBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Map screen fragment that is also the map-ready callback. The connection callbacks are
 * implemented with empty bodies. A device_id of 0 means no device is selected, and every
 * device-dependent action checks for that value first.
 */
@SuppressWarnings("deprecation")
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Name of the extra that carries the refreshed token string in EVENT_TOKEN broadcasts read by
     * broadcastReceiver.
     */
    public static final String KEY_TOKEN = "keyToken";
    /**
     * Action that broadcastReceiver listens for while the fragment is started.
     */
    public static final String EVENT_TOKEN = "eventToken";
    /**
     * Action broadcast from onStart, just before the token receiver is registered.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    GoogleApiClient mGoogleApiClient;
    /**
     * Result code that onActivityResult requires, together with REQUEST_DEVICE, before it reads a
     * "deviceId" extra.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int REQUEST_DEVICE = 1;
    private LocalBroadcastManager broadcastManager;
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    /**
     * When true, every position message re-centres the camera on the selected device through
     * moveCamera. Selecting a device sets it; clicking the map or resetting clears it.
     */
    private Boolean track = false;
    private ImageView statusImage;
    private WebSocket webSocket;
    private GoogleMap map;
    /**
     * Created when the fragment instance is constructed, so it is bound to that thread's looper.
     * Socket callbacks post through it so that handleMessage can touch the map and views.
     */
    private Handler handler = new Handler();
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Overwritten with the attributes of each position as handleMessage walks it; only the
     * "ignition" entry is read from it.
     */
    Map<String, Object> attributes = new HashMap<>();

    /**
     * Id of the currently selected device, or 0 when none is selected. Marker clicks, the device
     * picker, FocusDevice and the map-click handler all write it.
     */
    private long device_id;
    /**
     * Drawable resource id chosen for the position being processed, then loaded and scaled into
     * that device's marker icon.
     */
    private int customIcon;

    /**
     * Latest device records, keyed by device id. They are filled from the REST list and from
     * socket updates, and handleMessage ignores positions whose device is not in here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();

    /**
     * Last position stored for each device id. handleMessage stores a position only after that
     * device's marker has been updated.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();

    /**
     * Marker per device id. A missing entry tells handleMessage to add a new marker instead of
     * animating an existing one.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();

    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();

    /**
     * Every device marker in insertion order. resetMap and first-time marker creation use it to
     * fit the camera to all devices.
     */
    private List<Marker> markersList = new ArrayList<>();

    /**
     * Geofence centre markers and their circles, appended by createMarker. hideGeo removes them
     * from the map but leaves them in these lists.
     */
    private List<Marker> markersListGeo = new ArrayList<>();

    private List<Circle> markersListGeoCircle = new ArrayList<>();

    private ProgressDialog progress;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    private FusedLocationProviderClient fusedLocationClient;

    private View bottomSheet;
    private BottomSheetBehavior behavior;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    private ChangePassword changePassword;
    private ReportConfigure reportConfigure;
    private FragmentTransaction fragmentTransaction;
    private View dialogView;
    private AdView adView;

    private GoogleMap.OnCameraIdleListener onCameraIdleListener;

    TextView tvAddress;
    Button btnCancel, btnSave;
    ToggleButton createGeo;
    LinearLayout llGeoAddress, llGeoInfo;
    /**
     * Centre of the geofence the user is drawing. It is taken from the camera target at the last
     * idle event for which the geocoder returned an address.
     */
    Double GeoLatitude, GeoLongitude;
    LatLng MyLatLng;
    /**
     * Reused holder for the phone's last known location when the distance to the selected device
     * is computed.
     */
    Location current = new Location("");
    /**
     * Last address resolved by getAddressFromLocation. It keeps its previous value when a lookup
     * fails or finds nothing.
     */
    String googleAddress = "";
    ImageView ivGeoShowHide;
    /**
     * Geofences fetched from the server, replaced by each successful GetGeoList. showGeo draws
     * them.
     */
    List<GeoList> geoLists = new ArrayList<>();

    /**
     * Interpolates between two map points, where fraction 0 gives a and 1 gives b. animateMarker
     * uses it for smooth marker movement.
     */
    private interface LatLngInterpolator {

        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {

            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated linearly. For example, a.lat 10, b.lat 20 and fraction
                // 0.25 give 12.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // For a.lng 170 and b.lng -170, the delta -340 becomes 20, so at fraction 0.5
                    // the result is 180 rather than 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Sets up the broadcast manager, the location client and the ad banner. The camera-idle
     * listener is built here so it already exists when onMapReady installs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        AudienceNetworkAds.initialize(getActivity());
        adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adView.loadAd();
        configureCameraIdle();
    }
    /**
     * Builds the listener that stores the camera centre as the candidate geofence centre used by
     * btnSave after each movement stops, and shows its reverse-geocoded address in tvAddress.
     */
    private void configureCameraIdle() {
        onCameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                //get latlng at the center
                LatLng latLng = map.getCameraPosition().target;
                GeoLongitude = latLng.longitude;
                GeoLatitude = latLng.latitude;
                // Geocoder.getFromLocation blocks while it resolves the address, and this listener
                // runs on the main thread.
                Geocoder geocoder = new Geocoder(getContext());

                try {
                    //Get address from latlng
                    List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

                    if (addressList != null && addressList.size() > 0) {
                        String locality = addressList.get(0).getAddressLine(0);
                        String country = addressList.get(0).getCountryName();
                        // The address text changes only when both the address line and the
                        // country are non-empty.
                        if (locality != null && country != null && !locality.isEmpty() && !country.isEmpty()) {
                            tvAddress.setText(locality);
                            Log.e("addddd", locality);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Inflates the layout, finds the toolbar toggles and wires their click handlers. It also
     * requests the map asynchronously and shows the loading dialog, which stays up until data or a
     * "No Data" toast arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        ivGeoShowHide = view.findViewById(R.id.ivGeoShoHide);
        llGeoAddress = view.findViewById(R.id.llGeoAddress);
        llGeoInfo = view.findViewById(R.id.llGeoInfo);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnSave = view.findViewById(R.id.btnSave);
        tvAddress = view.findViewById(R.id.tvAddress);
        traffic = view.findViewById(R.id.layer_traffic);
        mapLayer = view.findViewById(R.id.map_layer);
        ToggleButton resetMap = view.findViewById(R.id.reset_map);
        createGeo = view.findViewById(R.id.create_geo);
        statusImage = view.findViewById(R.id.status_image);
        ToggleButton device_info = view.findViewById(R.id.device_info);
        ToggleButton street = view.findViewById(R.id.street_view);
        ToggleButton direction = view.findViewById(R.id.direction);
        // Geofence-drawing mode starts off, with its address and info panels hidden until
        // createGeo is tapped.
        isCreateGeo = false;
        llGeoAddress.setVisibility(View.GONE);
        tvAddress.setVisibility(View.GONE);
        llGeoInfo.setVisibility(View.GONE);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // onMapReady on this fragment receives the map. Everything that needs map is therefore
            // set up there rather than here.
            mapFragment.getMapAsync(this);
        }
        dialogView = inflater.inflate(R.layout.view_settings, null);

        ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());


        ImageSpan satellite = new ImageSpan(getContext(), R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(satellite.getDrawable());


        ImageSpan reset_map = new ImageSpan(getContext(), R.drawable.refresh);
        resetMap.setBackgroundDrawable(reset_map.getDrawable());


        ImageSpan creategeo = new ImageSpan(getContext(), R.drawable.fance);
        createGeo.setBackgroundDrawable(creategeo.getDrawable());

        ImageSpan info = new ImageSpan(getContext(), R.drawable.ic_info);
        device_info.setBackgroundDrawable(info.getDrawable());

        ImageSpan directions = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(directions.getDrawable());

        ImageSpan street_view = new ImageSpan(getContext(), R.drawable.ic_street);
        street.setBackgroundDrawable(street_view.getDrawable());


        street.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Street view needs a stored position for the selected device. It sends latitude
                // and longitude to StreetViewActivity as strings.
                if (device_id == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));

                    alert.show();
                } else {
                    Intent streetIntent = new Intent(getActivity(), StreetViewActivity.class);
                    streetIntent.putExtra("latitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                    streetIntent.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                    startActivity(streetIntent);
                }

            }
        });
        device_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The device info screen receives the selected id as a String extra under
                // "deviceId".
                if (device_id == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.select_device);

                    alert.show();
                } else {
                    Intent deviceInfoIntent = new Intent(getContext(), DevicesInfoActivity.class);
                    deviceInfoIntent.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(deviceInfoIntent);
                }
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device_id == 0) {
                    AlertDialog alert = new AlertDialog.Builder(getContext()).setMessage(R.string.please_select_device)
                            .setCancelable(false).setNegativeButton("OK", null).create();
                    alert.setTitle(R.string.select_device);
                    alert.show();
                    return;
                }
                // Builds a web maps directions link whose destination is the selected device
                // marker's current position, for example "...?api=1&destination=12.5,77.6".
                // ACTION_VIEW then opens it in whatever app handles the link.
                Uri.Builder directionsBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", (Objects.requireNonNull(markers.get(device_id))).getPosition().latitude
                                + "," + (Objects.requireNonNull(markers.get(device_id))).getPosition().longitude);

                startActivity(new Intent(Intent.ACTION_VIEW, directionsBuilder.build()));
            }
        });

        resetMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMap();
            }
        });
        // Enters drawing mode. The user pans the map so that the camera centre marks the geofence
        // centre, which the idle listener then resolves.
        createGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCreateGeo = true;
                llGeoAddress.setVisibility(View.VISIBLE);
                tvAddress.setVisibility(View.VISIBLE);
                llGeoInfo.setVisibility(View.VISIBLE);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCreateGeo = false;
                llGeoInfo.setVisibility(View.GONE);
                llGeoAddress.setVisibility(View.GONE);
                tvAddress.setVisibility(View.GONE);
            }
        });
        // Uses the last centre captured by the camera-idle listener, not the point where the user
        // tapped.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGeoFenceDialog(GeoLatitude, GeoLongitude);
            }
        });
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());

        // Shown here and dismissed once moveCamera, handleMessage or a socket callback runs.
        progress.show();

        bottomSheet = view.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet peeks at 200 px when collapsed, but it starts hidden. Selecting a device
        // expands it.
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        adContainer.addView(adView);

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTraffic();
            }
        });
        // Toggles the geofence overlay. Showing it reuses geoLists when it already holds entries
        // and fetches from the server only when the list is empty. Each show draws new markers and
        // circles.
        ivGeoShowHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGeoShow) {
                    isGeoShow = false;
                    hideGeo();
                    Glide.with(getActivity()).load(R.drawable.ic_hide).into(ivGeoShowHide);

                } else {
                    Glide.with(getActivity()).load(R.drawable.ic_show).into(ivGeoShowHide);
                    isGeoShow = true;
                    if (geoLists.size() > 0) {
                        showGeo();
                    } else {
                        GetGeoList();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Pops up a form for the name, description and radius, taken from the seek bar's progress, of
     * a geofence centred at the given point. A blank name only shows a toast. Otherwise the form
     * starts the create call and leaves drawing mode.
     */
    private void createGeoFenceDialog(Double latitude, Double longitude) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.popup_geofence_create);
        dialog.setTitle("Custom GeoFence Dialog");
        IndicatorSeekBar seekBar = dialog.findViewById(R.id.seekBarNew);
        EditText edtName = dialog.findViewById(R.id.edtName);
        EditText edtDesc = dialog.findViewById(R.id.edtDesc);
        final Button save = dialog.findViewById(R.id.save);
        final Button cancel = dialog.findViewById(R.id.cancel);
        ImageView ivCancel = dialog.findViewById(R.id.ivCancel);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edtName.getText().toString();
                String description = edtDesc.getText().toString();
                int radius = seekBar.getProgress();
                if (name.equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "Enter Name", Toast.LENGTH_SHORT).show();
                } else {
                    // Replaces the shared progress field so that cancelProgress in the API
                    // callbacks dismisses this dialog.
                    progress = new ProgressDialog(getContext());
                    progress.setMessage(getString(R.string.app_loading));
                    progress.setCancelable(true);
                    progress.show();

                    CreateGeoFenceAPI(name, description, device_id, latitude, longitude, radius);

                    dialog.dismiss();
                    isCreateGeo = false;
                    tvAddress.setVisibility(View.GONE);
                    llGeoAddress.setVisibility(View.GONE);
                    llGeoInfo.setVisibility(View.GONE);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * Posts a circular geofence to the server. The area uses the same "CIRCLE (lat lng, radius)"
     * text that showGeo parses back. For example, lat 12.5, lng 77.6 and radius 300 give "CIRCLE
     * (12.5 77.6, 300)".
     */
    public void CreateGeoFenceAPI(String name, String desc, Long device_id, Double latitude, Double longitude, int radius) {
        MainApplication application = ((MainApplication) getActivity().getApplication());

        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                int calendarId = 0;
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                String area = "CIRCLE (" + String.valueOf(latitude) + " " + String.valueOf(longitude) + ", " + String.valueOf(radius) + ")";
                createGeoModel createGeoModel = new createGeoModel();
                createGeoModel.setName(name);
                createGeoModel.setArea(area);
                createGeoModel.setDescription(desc);
                createGeoModel.setCalendarId(calendarId);
                createGeoModel.setAttributes(map);
                // Id -1, calendar 0 and an empty attribute map are sent for a geofence that does
                // not exist yet.
                createGeoModel.setId(-1);
                service.createGeo(createGeoModel).enqueue(new retrofit2.Callback<createGeoModel>() {
                    @Override
                    public void onResponse(retrofit2.Call<createGeoModel> call, retrofit2.Response<createGeoModel> response) {
                        // On success, offers to open GeoDevicesActivity so the new geofence can be
                        // linked to devices. Any non-2xx response shows a generic error toast.
                        if (response.isSuccessful()) {
                            Toast.makeText(getActivity(), "Successfully created", Toast.LENGTH_SHORT).show();
                            cancelProgress();
                            android.app.AlertDialog.Builder attachBuilder = new android.app.AlertDialog.Builder(getContext());
                            attachBuilder.setMessage("Attach this geofence with devices");
                            attachBuilder.setPositiveButton(
                                    "Now",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(getContext(), GeoDevicesActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                            attachBuilder.setNegativeButton(
                                    "Later",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            attachBuilder.create().show();

                        } else {
                            Toast.makeText(getActivity(), "Something is wrong", Toast.LENGTH_SHORT).show();
                            cancelProgress();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<createGeoModel> call, Throwable t) {
                        cancelProgress();
                        Log.e("error :- ", t.getMessage());
                        Toast.makeText(getActivity(), "Something is wrong", Toast.LENGTH_SHORT).show();
                    }

                });

            }

            @Override
            public boolean onFailure() {
                Toast.makeText(getActivity(), "Something is wrong", Toast.LENGTH_SHORT).show();
                cancelProgress();

                return false;
            }

        });
    }


    /**
     * Dismisses whichever dialog the progress field currently refers to, and does nothing if it is
     * not showing.
     */
    private void cancelProgress() {
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;
            case R.id.action_devices:
                startActivity(new Intent(getContext(), DevicesActivity.class));
                return true;
            // Logout clears the stored authenticated flag and password, cancels the socket and
            // drops the app's cached service. It then finishes this activity and opens the login
            // screen.
            case R.id.action_logout:
                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putBoolean("authenticated", false).putString("password", null).apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();
                getActivity().finish();

                startActivity(new Intent(getContext(), LoginActivity.class));
                return true;
            case R.id.action_report:
                // Reports need a selected device, whose id and name are passed to ReportConfigure
                // as the "deviceID" and "deviceName" string arguments.
                if (device_id == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Please select any Device")
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Select Device");

                    alert.show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceID", String.valueOf(device_id));
                    bundle.putString("deviceName", devices.get(device_id).getName());
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(bundle);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }
                return true;

            case R.id.change_password:
                Bundle bundle = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(bundle);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;
            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Applies the traffic toggle to the map and swaps its icon. onMapReady also calls it, so the
     * toggle's state is carried onto a newly ready map.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), "Traffic Enabled", Toast.LENGTH_SHORT).show();

            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());

        } else {
            map.setTrafficEnabled(false);
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());

        }
    }

    /**
     * Guards map-dependent toggles, showing a toast while the map callback has not yet arrived.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Switches between the hybrid and normal map types to match the layer toggle, and keeps its
     * icon in step.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }

        if (mapLayer.isChecked()) {
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        }
    }

    /**
     * Re-centres on the given device's stored position and keeps the current zoom level.
     * handleMessage calls it on every position while a device is tracked.
     */
    private void moveCamera(long deviceId) {
        if (!positions.isEmpty()) {
            Position position = positions.get(deviceId);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = null;
            if (position != null) {

                cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoom).build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();

        } else {
            Toast.makeText(getContext(), "No Data", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Selects a device from outside this fragment. It does nothing unless a position is already
     * stored for that id, then opens the sheet and zooms to 18, the map's maximum preference.
     */
    public void FocusDevice(long item_id) {

        Position position = positions.get(item_id);
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            device_id = item_id;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            createGeo.setVisibility(View.VISIBLE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18).build();


            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * Same selection steps as FocusDevice, driven by the device picker's result. A missing extra
     * gives id 0, which finds no position and is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                createGeo.setVisibility(View.VISIBLE);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Stores the map, applies the UI settings and location layer, and installs the click and idle
     * listeners. It ends with createWebSocket, so data loading starts only once the map exists.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        updateTraffic();
        // Caps zoom at 18, the same level FocusDevice and onActivityResult zoom to.
        map.setMaxZoomPreference(18);
        UiSettings uis = map.getUiSettings();
        uis.setZoomControlsEnabled(false);
        uis.setCompassEnabled(false);
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            uis.setMyLocationButtonEnabled(true);
        } else {
            // Permission to access the location is missing, request it

            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);

        }
        // Device markers carry their device id as a Long tag. Geofence markers have no tag, so
        // unboxing the tag throws. The catch branch then only shows the info window and hides the
        // sheet, leaving the selection unchanged.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {

                try {
                    device_id = (long) marker.getTag();
                    track = true;
                    marker.showInfoWindow();
                    updateBottomSheetContent();
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                            .zoom(14).build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } catch (Exception e) {
                    Log.e("a", e.getMessage());
                    marker.showInfoWindow();


                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                            .zoom(14).build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }


                // Returning true stops the map's default marker-click camera move, so only the
                // explicit zoom-14 move here applies.
                return true;
            }
        });

        // Tapping empty map clears the selection and stops camera following.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            }
        });

        map.setOnCameraIdleListener(onCameraIdleListener);
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

            @Override
            public void onCameraMove() {

            }
        });


        createWebSocket();
    }

    /**
     * Clears the selection and fits every device marker into view with 200 px padding. The camera
     * animation is handed to the map's loaded callback rather than run immediately.
     */
    private void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });
            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the bottom sheet for the selected device: distance, status, address and last fix time.
     * It needs location permission, because it returns before updating anything when neither the
     * fine nor the coarse permission is granted.
     */
    private void updateBottomSheetContent() {


        if (device_id != 0) {

            SimpleDateFormat s = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            Location deviceLatlng = new Location("");
            final float[] dist = new float[1];
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The distance is filled in asynchronously once the last known location arrives, after
            // the rest of the sheet has been set. For example, 12345 m shows as " : 12.35 km".
            fusedLocationClient.getLastLocation().addOnSuccessListener(Objects.requireNonNull(getActivity()), new OnSuccessListener<Location>() {

                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {

                        current.setLatitude(location.getLatitude());
                        current.setLongitude(location.getLongitude());
                        deviceLatlng.setLatitude(Objects.requireNonNull(positions.get(device_id)).getLatitude());
                        deviceLatlng.setLongitude(Objects.requireNonNull(positions.get(device_id)).getLongitude());
                        dist[0] = current.distanceTo(deviceLatlng);

                        TextView distance = bottomSheet.findViewById(R.id.txtDistance);
                        distance.setText(String.format(" : %.2f", dist[0] / 1000) + " km");

                    }
                }
            });
            // The speed is multiplied by 1.852 to give the km/h figure shown in the moving status.
            // For example, 10 becomes 18.52.
            double speed = Objects.requireNonNull(positions.get(device_id)).getSpeed() * 1.852;

            Date currentDateTime = new Date();
            Date oldDate = Objects.requireNonNull(positions.get(device_id)).getFixTime();
            long diff = currentDateTime.getTime() - oldDate.getTime();
            // Splits the age of the fix into parts. For example, diff 90061000 ms gives 1 day, 1
            // hr, 1 min and 1 sec, displayed as "1days 1hr 1min 1sec ".
            int days = (int) (diff / (1000 * 60 * 60 * 24));
            int hrs = (int) ((diff - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            int minutes = (int) (((diff - (1000L * 60 * 60 * 24 * days)) - (1000 * 60 * 60 * hrs)) / (1000 * 60));
            int sec = (int) (diff / 1000) % 60;
            long ageMinutes = diff / (1000 * 60);
            String strDays = Long.toString(days);
            String strhours = Long.toString(hrs);
            String strminutes = Long.toString(minutes);
            String strsec = Long.toString(sec);
            String time_ago;

            // Leading zero units are dropped. A fix under an hour old reads as "Xmin Ysec ".
            if (days == 0 && hrs != 0) {
                time_ago = strhours + "hr " + strminutes + "min " + strsec + "sec ";
            } else if (days == 0) {
                time_ago = strminutes + "min " + strsec + "sec ";
            } else {
                time_ago = strDays + "days " + strhours + "hr " + strminutes + "min " + strsec + "sec ";
            }
            String status;

            // The branches are tested in order. An online device below 3 km/h, or one whose fix
            // is a minute old or more, counts as static. An online device whose fix is under a
            // minute old counts as moving. Other devices are unknown or offline.
            if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && speed < 3.0) {
                status = getString(R.string.static_txt) + " " + time_ago;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && ageMinutes >= 1) {
                status = getString(R.string.static_txt) + " " + time_ago;
                statusImage.setImageResource(R.drawable.ic_static);

            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && ageMinutes < 1) {
                status = getString(R.string.moving) + " " + String.format("%.1f", speed) + " km/h";
                statusImage.setImageResource(R.drawable.online);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                status = getString(R.string.unknown) + " " + time_ago;
                statusImage.setImageResource(R.drawable.ic_static);
            } else {
                status = getString(R.string.offline) + " " + time_ago;
                statusImage.setImageResource(R.drawable.offline);
            }


            String currentAddress;
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
            // The "geoAddress" preference defaults to "false", in which case the server-supplied
            // address on the position is used. Any other value resolves the address on the device
            // through the Geocoder.
            String geoAddress = sharedPreferences.getString("geoAddress", "false");
            if (geoAddress != null) {
                if (geoAddress.equalsIgnoreCase("false")) {
                    currentAddress = Objects.requireNonNull(positions.get(device_id)).getAddress() == null ? getString(R.string.address_not_found) : Objects.requireNonNull(positions.get(device_id)).getAddress();
                } else {
                    getAddressFromLocation(Objects.requireNonNull(positions.get(device_id)).getLatitude(), Objects.requireNonNull(positions.get(device_id)).getLongitude(), getContext());
                    // googleAddress is a field, so a failed lookup here shows the address of an
                    // earlier lookup if there was one.
                    if (googleAddress.equalsIgnoreCase("")) {
                        currentAddress = getString(R.string.address_not_found);
                    } else {
                        currentAddress = googleAddress;
                    }
                }
            } else {
                currentAddress = Objects.requireNonNull(positions.get(device_id)).getAddress() == null ? getString(R.string.address_not_found) : Objects.requireNonNull(positions.get(device_id)).getAddress();
            }

            TextView name = bottomSheet.findViewById(R.id.device_name);
            name.setText(Objects.requireNonNull(devices.get(device_id)).getName());

            TextView state = bottomSheet.findViewById(R.id.status);
            state.setText(status);

            TextView address = bottomSheet.findViewById(R.id.address);
            address.setText(currentAddress);

            TextView upDate = bottomSheet.findViewById(R.id.last_update);
            upDate.setText("Update : " + s.format(oldDate));
        }
    }

    /**
     * Blocking reverse-geocode of a single result into googleAddress. An IOException is logged,
     * and the field keeps its old value.
     */
    private void getAddressFromLocation(double lat, double lng, Context context) {

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {

            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null && addresses.size() > 0) {

                googleAddress = "" + addresses.get(0).getAddressLine(0);

            }

        } catch (IOException e) {

            Log.e("ContentValues", "Unable connect to Geocoder", e);

        }

    }

    private void getLocalAddress(LatLng target) {
        try {
            Geocoder geoCoder = new Geocoder(getActivity(),
                    Locale.getDefault());
            @SuppressWarnings("deprecation")
            List<Address> addresses = geoCoder.getFromLocation(
                    target.latitude, target.longitude, 1);

            String add = addresses.get(0).getAddressLine(0);
            tvAddress.setText(add);
            Log.e("address11", add);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies one socket message. The text is parsed with Jackson into an Update, and devices are
     * merged first so that positions in the same message can find their device. Each position then
     * updates or creates that device's marker.
     */
    private void handleMessage(String data) throws IOException {

        Update update = objectMapper.readValue(data, Update.class);
        if (update != null) {
            if (update.devices != null) {
                for (Device device : update.devices) {
                    devices.put(device.getId(), device);
                }
            }
        }
        if (update != null) {
            if (update.positions != null) {
                for (Position position : update.positions) {
                    attributes = position.getAttributes();
                    long deviceId = position.getDeviceId();
                    // Positions for devices not yet known are skipped entirely. No marker is
                    // created and nothing is stored.
                    if (devices.containsKey(deviceId)) {
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        Marker marker = markers.get(deviceId);
                        double speed = position.getSpeed() * 1.852;
                        //ignition
                        String ignition = "";

                        //Time Difference start
                        Date currentDateTime = new Date();
                        Date oldDate = position.getFixTime();
                        long diff = currentDateTime.getTime() - oldDate.getTime();
                        long ageMinutes = diff / (1000 * 60);

                        if (isAdded()) {

                            // A position without an "ignition" attribute is treated as "false".
                            if (attributes.containsKey("ignition")) {
                                ignition = attributes.get("ignition").toString();
                            } else {
                                ignition = "false";
                            }

                            // The icon name is "marker_<category>_<state>" and is resolved at run
                            // time to a drawable. For example, an online device with category
                            // "car" moving at 3 km/h or more with a fix under a minute old uses
                            // "marker_car_online". Online below 3 km/h it is "stop" with the
                            // ignition on, else "static".
                            if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && speed < 3.0) {
                                customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + (ignition.equalsIgnoreCase("true") ? "stop" : "static"), "drawable", getContext().getPackageName());
                            } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && ageMinutes >= 1) {
                                customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + "static", "drawable", getContext().getPackageName());
                            } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && ageMinutes < 1) {
                                customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + "online", "drawable", getContext().getPackageName());
                            } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                                customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + "static", "drawable", getContext().getPackageName());
                            } else {
                                // Devices not matched above use the "stop" icon only when ignition
                                // is true, speed is below 3 and the status is online. Every other
                                // device uses the "offline" icon.
                                if (!ignition.equalsIgnoreCase("")) {
                                    if (ignition.equalsIgnoreCase("true") && speed < 3.0 && Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online")) {
                                        customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + "stop", "drawable", getContext().getPackageName());
                                    } else {
                                        customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + "offline", "drawable", getContext().getPackageName());
                                    }
                                } else {
                                    customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_" + "offline", "drawable", getContext().getPackageName());
                                }
                            }
                        }

                        BitmapDrawable bitmapdraw = null;
                        Bitmap mDotMarkerBitmap = null;
                        if (getActivity() != null) {
                            bitmapdraw = (BitmapDrawable) getActivity().getResources().getDrawable(customIcon);
                            if (bitmapdraw != null) {

                                mDotMarkerBitmap = bitmapdraw.getBitmap();
                            }
                        }
//create bitmap ready to attach with marker as an icon
                        Bitmap smallMarker = null;
                        if (mDotMarkerBitmap != null) {
                            // Every marker icon is scaled to 90×90 pixels without filtering.
                            smallMarker = Bitmap.createScaledBitmap(mDotMarkerBitmap, 90, 90, false);
                        }

                        final float rotation = (float) position.getCourse();
                        // For a device's first marker, the camera is refitted to all device
                        // markers with 200 px padding once the map reports it has loaded.
                        if (marker == null) {
                            marker = map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .flat(true)
                                    .title(devices.get(deviceId).getName())
                                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                    .rotation(rotation));
                            markers.put(deviceId, marker);
                            markersList.add(marker);
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (Marker mark : markersList) {
                                builder.include(mark.getPosition());
                            }
                            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    map.animateCamera(cu);
                                }
                            });

                        } else {

                            // An existing marker glides to the new position and course over 5 s
                            // instead of jumping there.
                            animateMarker(latLng, marker, rotation);
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                            marker.setTitle(devices.get(deviceId).getName());
                            marker.setFlat(true);
                        }
                        // The device id tag is what the marker-click listener reads to select this
                        // device.
                        marker.setTag(Objects.requireNonNull(devices.get(deviceId)).getId());
                        positions.put(deviceId, position);
                        progress.dismiss();
                        // While following a device, the camera is re-centred on it and the sheet
                        // filled from its newest stored position.
                        if (track && Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0.0) {
                            moveCamera(device_id);
                        }
                        updateBottomSheetContent();

                    }
                }

            }
        }
    }


    /**
     * Moves a marker from its current position and rotation to the target over 5 s with linear
     * timing. Interpolation goes through LinearFixed and computeRotation, and any exception in a
     * frame is swallowed.
     */
    public static void animateMarker(final LatLng toPosition,
                                     final Marker marker, final float rotation) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);

            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator;
            latLngInterpolator = new LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

            valueAnimator.setDuration(5000); // duration 5 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, rotation));
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Interpolates a bearing along the shorter way round. For start 350, end 10 and fraction 0.5,
     * normalizedEndAbs is 20, so it turns clockwise, 0.5·20+350 = 360, and the result is 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    private void setMyMarker(LatLng location) {
        MyLatLng = location;
    }

    /**
     * Zooms the camera to level 16 on the given point, or shows a toast when the point is null.
     */
    public void moveToCurrentLocation(LatLng currentLocation) {
        if (currentLocation != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16));
        } else
            Toast.makeText(getContext(), "Can't find Location!!!", Toast.LENGTH_SHORT).show();


    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    Boolean isCreateGeo = false;

    /**
     * Fetches every geofence and replaces geoLists, then draws them through showGeo. The progress
     * dialog is dismissed on every outcome.
     */
    public void GetGeoList() {

        progress.show();
        MainApplication application = ((MainApplication) Objects.requireNonNull(getActivity()).getApplication());

        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                service.getGeofences().enqueue(new WebServiceCallback<List<GeoList>>(getActivity()) {


                    @Override
                    public void onSuccess(retrofit2.Response<List<GeoList>> response) {

                        if (response.body() != null) {
                            cancelProgress();
                            geoLists.clear();
                            geoLists.addAll(response.body());
                            showGeo();
                        } else {
                            cancelProgress();
                        }

                    }

                    @Override
                    public void onFailure(retrofit2.Call<List<GeoList>> call, Throwable t) {
                        super.onFailure(call, t);
                        cancelProgress();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                cancelProgress();
                return false;
            }
        });
    }

    /**
     * Tracks whether the geofence overlay is visible. It starts true because createWebSocket draws
     * geofences as soon as devices load.
     */
    Boolean isGeoShow = true;

    // Areas are parsed from the form "CIRCLE (latitude longitude, radius)".
    private void showGeo() {

        // Worked example for "CIRCLE (12.5 77.6, 300)": the first split gives "(12.5 77.6, 300)".
        // The second gives "(12.5" and "77.6, 300)", so latitude is 12.5. The comma split gives
        // "77.6" and " 300)", and stripping ")" leaves radius 300.
        for (int i = 0; i < geoLists.size(); i++) {

            String area = geoLists.get(i).getArea();
            Double radius = null;
            try {
                if (area.contains(" ")) {
                    String[] separated = area.split(" ", 2);
                    Log.e("0", separated[0]);
                    Log.e("1", separated[1]);

                    // An area with only one space ends the whole method, so later geofences are
                    // not drawn. An area that does not parse as a circle (a polygon, say) is
                    // skipped.
                    if (!separated[1].contains(" ")) {
                        return;
                    }
                    String[] separate = separated[1].split(" ", 2);

                    Log.e("00", separate[0]);
                    Log.e("11", separate[1]);

                    // skip the opening parenthesis
                    Double latitude = Double.parseDouble(separate[0].substring(1).trim());
                    String[] lngAndRadius = separate[1].split(",", 2);

                    Log.e("000", lngAndRadius[0]);
                    Log.e("111", lngAndRadius[1]);

                    Double longitude = Double.parseDouble(lngAndRadius[0].trim());
                    String secondPart = lngAndRadius[1];
                    // replace removes every occurrence of the last character, not only the final
                    // one. For ")" that only strips the closing parenthesis.
                    String replaceLastChar = secondPart.replace(secondPart.substring(secondPart.length() - 1), "");
                    radius = Double.parseDouble(replaceLastChar.trim());
                    Log.e("radius", String.valueOf(radius));
                    createMarker(latitude, longitude, geoLists.get(i).getName(), radius);
                }
            } catch (Exception e) {
                Log.e("error", e.getMessage());
                continue;
            }
        }

    }

    /**
     * Draws one geofence as a light grey filled circle with the given radius in metres and a
     * centre marker titled with its name. Both are appended to the geo lists so that hideGeo can
     * remove them later.
     */
    protected void createMarker(double latitude, double longitude, String title, Double radius) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(latitude, longitude));
        circleOptions.radius(radius);
        circleOptions.fillColor(getActivity().getResources().getColor(R.color.lightGrey));
        circleOptions.strokeColor(Color.TRANSPARENT);
        circleOptions.strokeWidth(2);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.geo_show);
        Marker marker = this.map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(icon).title(title));
        marker.showInfoWindow();
        marker.setSnippet("Radius: " + radius);
        Circle circle = map.addCircle(circleOptions);
        markersListGeo.add(marker);
        markersListGeoCircle.add(circle);
    }

    /**
     * Removes the geofence overlays from the map. The lists keep their entries, and showGeo
     * appends new overlays the next time it runs.
     */
    public void hideGeo() {
        for (final Marker marker : markersListGeo) {
            marker.remove();
        }
        for (final Circle circle : markersListGeoCircle) {
            circle.remove();
        }
    }

    /**
     * Connects to live updates. It first moves the camera to the user's saved centre and zoom and
     * loads all devices and geofences. It then opens the socket at the service base URL plus
     * "api/socket", reusing the Retrofit client's OkHttpClient.
     */
    private void createWebSocket() {


        final MainApplication application = ((MainApplication) Objects.requireNonNull(getActivity()).getApplication());
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                final User user = application.getSignedInUser();
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }
                            // Geofences are cleared and refetched on every (re)connection.
                            geoLists.clear();
                            GetGeoList();
                        }
                        // The socket is opened even when the device list body is null.
                        // handleMessage can still add devices that arrive in socket updates.
                        Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();

                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String text) {
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // OkHttp delivers messages on its own thread, and handleMessage
                                // touches the map and views, so each message is posted to the
                                // fragment's handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            // Both a socket failure and a normal close lead to retryDialog. Its
                            // Retry button goes through reconnectWebSocket, which calls
                            // createWebSocket again.
                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                                super.onFailure(webSocket, t, response);

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }


                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });

    }

    /**
     * Re-runs the whole connection sequence on the handler thread and shows the loading dialog
     * while it runs.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    /**
     * Merges a refreshed notification token into the user's comma-separated "notificationTokens"
     * attribute and PUTs the full user JSON to "<url>/api/users/<id>" with basic auth. For
     * example, an existing "a,b" and token "c" become "a,b,c", while a token already in the list
     * leaves the value unchanged.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String refreshedToken = intent.getStringExtra(KEY_TOKEN);
            final User user = (((MainApplication) Objects.requireNonNull(getActivity()).getApplication())).getSignedInUser();

            if (user.getAttributes() != null) {
                Map<String, Object> attributes = user.getAttributes();
                // The split regex drops spaces around commas, so "a , b" is matched as "a" and
                // "b". A missing attribute becomes the single entry "null".
                List<String> tokens = Arrays.asList(String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*"));
                if (!tokens.contains(refreshedToken)) {
                    if (attributes.containsKey("notificationTokens")) {
                        if (!attributes.get("notificationTokens").equals(refreshedToken)) {
                            String newToken = attributes.get("notificationTokens") + "," + refreshedToken;
                            attributes.put("notificationTokens", newToken);
                        }
                    } else {
                        attributes.put("notificationTokens", refreshedToken);
                    }
                }

                JSONObject jsonParam = new JSONObject();
                JSONObject jsonAttributes = new JSONObject();
                // Every attribute value goes through JSONObject.wrap so that nested maps and lists
                // become JSON. A null key is rejected with an exception instead of being sent.
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    final String nullSafeKey = entry.getKey();
                    if (nullSafeKey == null) {
                        throw new NullPointerException("key == null");
                    }
                    Object value = entry.getValue();
                    try {
                        jsonAttributes.put(nullSafeKey, JSONObject.wrap(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    jsonParam.put("id", user.getId());
                    jsonParam.put("name", user.getName());
                    jsonParam.put("email", user.getEmail());
                    jsonParam.put("attributes", jsonAttributes);
                    jsonParam.put("login", user.getLogin());
                    jsonParam.put("phone", user.getPhone());
                    jsonParam.put("readonly", user.getReadonly());
                    jsonParam.put("administrator", user.getAdministrator());
                    jsonParam.put("map", null);
                    jsonParam.put("latitude", user.getLatitude());
                    jsonParam.put("longitude", user.getLongitude());
                    jsonParam.put("zoom", user.getZoom());
                    jsonParam.put("twelveHourFormat", user.getTwelveHourFormat());
                    jsonParam.put("coordinateFormat", user.getCoordinateFormat());
                    jsonParam.put("disabled", user.isDisabled());
                    jsonParam.put("expirationTime", user.getExpirationTime());
                    jsonParam.put("deviceLimit", user.getDeviceLimit());
                    jsonParam.put("userLimit", user.getUserLimit());
                    jsonParam.put("deviceReadonly", user.isDeviceReadonly());
                    jsonParam.put("token", user.getToken());
                    jsonParam.put("limitCommands", user.isLimitCommands());
                    jsonParam.put("poiLayer", user.getPoiLayer());
                    jsonParam.put("password", user.getPassword());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);

                String url = sharedPreferences.getString(("url"), null) + "/api/users/" + user.getId();


                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                RequestBody body = RequestBody.create(jsonParam.toString(), JSON);
                // Credentials come from the "email" and "password" stored in APP_PREF, and the
                // response body is read and discarded.
                String credentials = Credentials.basic(sharedPreferences.getString("email", null), sharedPreferences.getString("password", null));

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(url)
                        .put(body)
                        .header("Authorization", credentials)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        try {
                            response.body().string();
                        } catch (IOException e) {
                            System.out.println("Exception caught" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        System.out.println("Failed" + e.getMessage());
                    }
                });
            }
        }
    };

    /**
     * EVENT_LOGIN is sent before the receiver is registered. LocalBroadcastManager delivers on the
     * main looper after this call returns, so an EVENT_TOKEN sent in reply still reaches the
     * receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Unregistering here pairs with the registration in onStart, so tokens are handled only while
     * the fragment is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Cancels the live socket, if one was opened, when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    /**
     * Builds the connection-lost dialog on the main looper, dismissing any earlier alert and the
     * progress dialog first. Retry dismisses the alert and restarts the connection through
     * reconnectWebSocket. The shared builder is reused, so each call sets its message and buttons
     * again. A fragment that was left (its socket cancelled) offers no retry.
     */
    private void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                builder.setMessage(R.string.internet_connection_lost)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                alert.show();

            }
        });
    }
}
