/*
 * Shows a searchable list of tracked devices, each row joining a device record with its last known
 * position. onCreate shows a progress dialog and calls GetDevices, which fills devices keyed by
 * id; only its success callback calls GetPositions, which builds rows from the positions, picks a
 * marker drawable for each, copies the rows into deviceList and creates the adapter on the first
 * response. The search menu item filters that adapter as text changes. Tapping a row opens
 * GeoDeviceGeoListActivity with the device id.
 */
package com.rallato.rallato.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Activity.GeoDeviceGeoListActivity;
import com.rallato.rallato.Adapter.GeoDeviceListViewActivityAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.GEO.GeoDeviceListActivityModel;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class GeoDevicesListActivityFragment extends Fragment {

    /**
     * Key for the intent extra; the value put under it is the id converted with String.valueOf, so
     * the receiving activity gets a String, not a long.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    /**
     * Finished rows keyed by device id. A later position for the same device replaces the earlier
     * row, and entries are never removed, so deviceList is always rebuilt from the full set held
     * here.
     */
    Map<Long, GeoDeviceListActivityModel> rowsById = new HashMap<>();

    GeoDeviceListViewActivityAdapter adapter;
    RecyclerView listView;
    /**
     * Device records from the first request keyed by id; GetPositions reads name, status, category
     * and other fields from here for each position.
     */
    private Map<Long, GeoDeviceListActivityModel> devices = new HashMap<>();

    public AlertDialog.Builder builder;
    /**
     * The list object handed to the adapter when it is created; it is cleared and refilled rather
     * than replaced, and row clicks use their position as an index into it.
     */
    List<GeoDeviceListActivityModel> deviceList = new ArrayList<>();

    final Handler handler = new Handler();
    private ProgressDialog progress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The dialog is shown before the first request and dismissed only at the end of a
        // successful positions response; setCancelable(true) lets the user close it with back.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);

        builder = new AlertDialog.Builder(getContext());


        // The positions response ends in setDataToRecyclerView, which uses listView; that field is
        // assigned only in onCreateView, which runs after this, so the code relies on the network
        // callbacks arriving once the view exists.
        progress.show();
        GetDevices();
    }



        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The search item is built in code instead of from a menu resource, with the
            // SearchView below attached as its action view.
            MenuItem item = menu.add("Search");
            item.setIcon(R.drawable.ic_action_search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            SearchView searchView = new SearchView(getActivity());

            // These lookups use the ids of the SearchView's own inner views so its close icon,
            // search icon and text can be tinted white.
            ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
            ImageView icon = searchView.findViewById(R.id.search_button);
            // Tint the search icons white
            closeButton.setColorFilter(getResources().getColor(R.color.white));
            icon.setColorFilter(getResources().getColor(R.color.white));

            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(getResources().getColor(R.color.white));
            searchEditText.setHintTextColor(getResources().getColor(R.color.white));
            // Set listeners for SearchView
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit only checks length; filtering already happened while typing. "abc"
                    // (length 3) shows the toast and returns true, consuming the submit, while
                    // "abcd" returns false and leaves the SearchView's default handling.
                    if (query.length() < 4) {
                        Toast.makeText(getActivity(), "Your search query must not be less than 3 characters", Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        return false;
                    }


                }


                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing the box passes "" to restore the full list; any other text is
                    // passed unchanged on every keystroke, and true marks the change as handled.
                    if (TextUtils.isEmpty(newText)) {
                        // The adapter is null until the first positions response; typing before
                        // then filters nothing.
                        if (adapter != null) adapter.filter("");
                    } else {

                        if (adapter != null) adapter.filter(newText);
                    }
                    return true;

                }


            });

            // Set SearchView to expand in the ActionBar
            item.setActionView(searchView);


        }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_geo_devices, container, false);



        listView = rootView.findViewById(R.id.listView);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip re-measuring itself.
        listView.setHasFixedSize(true);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext() , RecyclerView.VERTICAL , false);
        listView.setLayoutManager(layoutManager);
        listView.setFocusable(false);

        return rootView;
    }
    /**
     * Requests the device list through the application's asynchronously provided service; null
     * entries in the body are skipped and a repeated id overwrites the earlier record.
     */
    public void GetDevices() {
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getGeoDevicesListActivity().enqueue(new WebServiceCallback<List<GeoDeviceListActivityModel>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<GeoDeviceListActivityModel>> response) {

                        // A null body leaves devices unchanged, but GetPositions is still called,
                        // and with an empty map it builds no rows.
                        if (response.body() != null) {
                            for (GeoDeviceListActivityModel geoDeviceListActivityModel : response.body()) {
                               if (geoDeviceListActivityModel != null) {
                                   devices.put(geoDeviceListActivityModel.getId() , geoDeviceListActivityModel);
                               }
                            }
                        }

                        // Positions are requested only after the device map is filled, because
                        // each position is joined to its device by id. Calling this earlier would
                        // leave the map empty and every position below skipped.
                        GetPositions();

                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Requests the last position of each device and turns each one into a list row, combining it
     * with the device record of the same id.
     */
    public void GetPositions() {
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {

                        // A position whose device id is not a key in devices is skipped, so the
                        // other rows still show.
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                long deviceId = position.getDeviceId();
                                if (devices.get(deviceId) == null) continue;
                                GeoDeviceListActivityModel geoDeviceListActivityModel = new GeoDeviceListActivityModel();
                                // Only this scaled value drives the icon choice; for example a raw
                                // speed of 2 becomes 3.704 and fails speed < 3, while the unscaled
                                // raw value is what setSpeed stores later.
                                double speed = position.getSpeed()  *  (Double.parseDouble("1.852"));
                                Date currentTime = new Date();
                                Date fixTime = position.getFixTime();
                                // The status below uses the whole age in minutes, ageMinutes.
                                long diff = currentTime.getTime() - fixTime.getTime();
                                // Integer division truncates: a 119,000 ms gap gives 1 minute and
                                // 59,999 ms gives 0. A fix time ahead of the device clock makes
                                // diff negative, which counts as under one minute.
                                long ageMinutes = diff / (1000 * 60);
                                // getResources needs the fragment attached to an activity; while
                                // detached no image id is set on the row, but the row is still
                                // built and stored.
                                if (isAdded()) {
                                    Resources res = getResources();

                                    // Branch order matters: an online device gets the "_online"
                                    // marker only when its speed is at least 3 and its fix is
                                    // under a minute old. Online at speed 10 with a 5-minute-old
                                    // fix falls to the second branch and gets "_static"; "unknown"
                                    // also gets "_static"; every other status gets "_offline".
                                    // getIdentifier returns 0 when no drawable named
                                    // marker_<category>_<suffix> exists.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && speed < 3) {
                                        int resourceId = res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                                        geoDeviceListActivityModel.setImageId(resourceId);
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && ageMinutes >= 1) {
                                        int resourceId = res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                                        geoDeviceListActivityModel.setImageId(resourceId);
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && ageMinutes < 1) {
                                        int resourceId = res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_online", "drawable", getContext().getPackageName());
                                        geoDeviceListActivityModel.setImageId(resourceId);
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                                        int resourceId = res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                                        geoDeviceListActivityModel.setImageId(resourceId);
                                    } else {
                                        int resourceId = res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_offline", "drawable", getContext().getPackageName());
                                        geoDeviceListActivityModel.setImageId(resourceId);
                                    }
                                }
                                // Location, address, speed and fix time come from the position;
                                // every other field comes from the device record.
                                // setActivationdate is given getContact(), the same value passed
                                // to setContact.
                                geoDeviceListActivityModel.setAddress(position.getAddress());
                                geoDeviceListActivityModel.setLatitude(position.getLatitude());
                                geoDeviceListActivityModel.setLongitude(position.getLongitude());
                                geoDeviceListActivityModel.setName(Objects.requireNonNull(devices.get(deviceId)).getName());
                                geoDeviceListActivityModel.setId(Objects.requireNonNull(devices.get(deviceId)).getId());
                                geoDeviceListActivityModel.setDisabled(Objects.requireNonNull(devices.get(deviceId)).getDisabled());
                                geoDeviceListActivityModel.setContact(Objects.requireNonNull(devices.get(deviceId)).getContact());
                                geoDeviceListActivityModel.setStatus(Objects.requireNonNull(devices.get(deviceId)).getStatus());
                                geoDeviceListActivityModel.setPositionId(Objects.requireNonNull(devices.get(deviceId)).getPositionId());
                                geoDeviceListActivityModel.setSpeed(position.getSpeed());
                                geoDeviceListActivityModel.setCategory(Objects.requireNonNull(devices.get(deviceId)).getCategory());
                                geoDeviceListActivityModel.setFixTime(position.getFixTime());
                                geoDeviceListActivityModel.setLastUpdate(Objects.requireNonNull(devices.get(deviceId)).getLastUpdate());
                                geoDeviceListActivityModel.setActivationdate(Objects.requireNonNull(devices.get(deviceId)).getContact());
                                geoDeviceListActivityModel.setUniqueId(Objects.requireNonNull(devices.get(deviceId)).getUniqueId());

                                rowsById.put(position.getDeviceId(), geoDeviceListActivityModel);

                            }
                        }
                        // HashMap gives no defined order, so rows can appear in any order. The
                        // adapter is created only on the first response; after that deviceList is
                        // refilled in place.
                        deviceList.clear();
                        deviceList.addAll(rowsById.values());
                        if (adapter == null) {
                            setDataToRecyclerView();
                        }
                        // This is the only place the progress dialog is dismissed; the onFailure
                        // callbacks return false without touching it.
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

    /**
     * Creates the adapter over deviceList and wires row clicks; it runs only while adapter is
     * null, so the listener is attached once.
     */
    private void setDataToRecyclerView() {


        adapter = new GeoDeviceListViewActivityAdapter(getActivity(), deviceList);
        listView.setAdapter(adapter);

        adapter.setOnItemClickListener(new GeoDeviceListViewActivityAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int buttonType) {
                // Only buttonType 0 opens the detail screen; other values are ignored. The clicked
                // position indexes deviceList directly.
                if (buttonType == 0) {
                    GeoDeviceListActivityModel selectedDevice = deviceList.get(position);

                    Intent intent = new Intent(getContext(), GeoDeviceGeoListActivity.class);

                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(selectedDevice.getId()));


                    startActivity(intent);

                }
            }

        });

    }


    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy");
        // A null token removes every pending callback and message on this handler before the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
