/*
 * Shows one row per tracked device by fetching the device list and then the last positions, and
 * joining the two on device id. onCreate shows a progress dialog and calls GetDevices. Its success
 * handler fills devices and then calls GetPositions, which builds one row per position into
 * rowsById, copies those rows into deviceList and dismisses the dialog. The adapter is created on
 * the first such pass over deviceList. The options-menu SearchView filters that adapter, and
 * tapping a row opens the maintenance list for that device, passing its id as a String extra.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Activity.MaintenanceDeviceMaintenanceListActivity;
import com.rallato.rallato.Adapter.MaintenanceDeviceListViewActivityAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Maintenance.MaintenanceDeviceListActivityModel;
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

public class MaintenanceDevicesListActivityFragment extends Fragment {

    /**
     * Intent extra key; its value is the device id converted with String.valueOf, not a long.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    private ProgressDialog progress;
    public AlertDialog.Builder builder;
    /**
     * Finished rows keyed by device id, so a later position for the same device replaces the
     * earlier row and each device appears at most once.
     */
    Map<Long, MaintenanceDeviceListActivityModel> rowsById = new HashMap<>();
    /**
     * Filled by GetDevices and read by GetPositions, which uses it to skip unknown devices and to
     * supply each row's device fields.
     */
    private Map<Long, MaintenanceDeviceListActivityModel> devices = new HashMap<>();
    /**
     * The list handed to the adapter. It is cleared and refilled in place, and row clicks index
     * into it.
     */
    List<MaintenanceDeviceListActivityModel> deviceList = new ArrayList<>();
    final Handler handler = new Handler();
    MaintenanceDeviceListViewActivityAdapter adapter;
    RecyclerView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        // The dialog stays up across both requests and is dismissed only at the end of the
        // GetPositions success handler.
        progress.show();
        GetDevices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The SearchView built below becomes this item's action view, so it expands in the action
        // bar.
        MenuItem item = menu.add("Search");
        item.setIcon(R.drawable.ic_action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = new SearchView(getActivity());

        // These ids name the SearchView's own internal views; they are tinted white to match the
        // toolbar.
        ImageView cancel = searchView.findViewById(R.id.search_close_btn);
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        cancel.setColorFilter(getResources().getColor(R.color.white));
        searchIcon.setColorFilter(getResources().getColor(R.color.white));
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted query of 3 characters, such as "abc", shows the toast and returns
                // true, which consumes the submit. A query of 4 or more characters returns false
                // and leaves the default handling to SearchView.
                if (s.length() < 4) {
                    Toast.makeText(getActivity(), "Your search query must not be less than 3 characters",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Filtering happens on every keystroke. Until GetPositions has created the
                // adapter, adapter is null here and nothing is filtered.
                if (adapter != null) {
                    // TextUtils.isEmpty is also true for null, so the adapter is always given a
                    // non-null string, and "" when the box is cleared.
                    if (TextUtils.isEmpty(text)) {
                        adapter.filter("");
                    } else {
                        adapter.filter(text);
                    }
                }
                return true;
            }
        });

        item.setActionView(searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the RecyclerView is set up here; its adapter is attached later, once the position
        // data has arrived.
        View rootView = inflater.inflate(R.layout.fragment_maintenance_devices, container, false);
        listView = rootView.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(llm);
        listView.setFocusable(false);
        return rootView;
    }

    /**
     * Gets the web service asynchronously from the application, then requests the device list. A
     * failure to get the service returns false and goes no further. getActivity() must be non-null
     * when this runs.
     */
    public void GetDevices() {
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getMaintenanceDevicesListActivity().enqueue(new WebServiceCallback<List<MaintenanceDeviceListActivityModel>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<MaintenanceDeviceListActivityModel>> response) {
                        if (response.body() != null) {
                            for (MaintenanceDeviceListActivityModel model : response.body()) {
                                if (model != null) {
                                    // Null entries are skipped. A repeated id overwrites the
                                    // earlier model.
                                    devices.put(model.getId(), model);
                                }
                            }
                        }
                        // Called even when the body is null. With an empty devices map, every
                        // position is skipped and the list shows no rows.
                        GetPositions();
                    }
                });
            }
        });
    }

    /**
     * Requests the last known position of each device and turns each one whose device is in
     * devices into a row, merging position data with the stored device data.
     */
    public void GetPositions() {
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public boolean onFailure() {
                return false;
            }

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getLastPositions().enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                long id = position.getDeviceId();
                                // A position whose device is not in devices is skipped, so the
                                // other rows still load.
                                if (devices.get(id) == null) {
                                    continue;
                                }
                                MaintenanceDeviceListActivityModel model = new MaintenanceDeviceListActivityModel();
                                // Speed is multiplied by the knot-to-km/h factor of 1.852; for
                                // example, 1.5 gives 2.778 km/h, which is below the 3 km/h cut-off
                                // used below.
                                double speedKmh = position.getSpeed() * 1.852;
                                Date date = new Date();
                                // Age of the fix in ms. Fix times in the future give a negative age.
                                long offset = date.getTime() - position.getFixTime().getTime();
                                // Integer division truncates toward zero: 119999 ms gives 1
                                // minute, 59999 ms gives 0, and -30000 ms also gives 0, so it
                                // counts as under a minute.
                                long ageMinutes = offset / (1000 * 60);
                                // getResources needs the fragment to be attached; when it is not,
                                // no image id is set and the row is still built.
                                if (isAdded()) {
                                    Resources res = getResources();
                                    // Branch order matters: slow online devices are static
                                    // whatever their age; then the whole age of the fix decides.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "online") && speedKmh < 3) {
                                        String mDrawableName = "marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_static";
                                        int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                                        model.setImageId(resID);
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "online") && ageMinutes >= 1) {
                                        String mDrawableName = "marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_static";
                                        int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                                        model.setImageId(resID);
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "online") && ageMinutes < 1) {
                                        String mDrawableName = "marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_online";
                                        int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                                        model.setImageId(resID);
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "unknown")) {
                                        String mDrawableName = "marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_static";
                                        int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                                        model.setImageId(resID);
                                    } else {
                                        String mDrawableName = "marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_offline";
                                        int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                                        model.setImageId(resID);
                                    }
                                }
                                // Address, coordinates, raw speed and fix time come from the
                                // position; the remaining fields come from the matching device.
                                model.setAddress(position.getAddress());
                                model.setLatitude(position.getLatitude());
                                model.setLongitude(position.getLongitude());
                                model.setName(Objects.requireNonNull(devices.get(id)).getName());
                                model.setId(Objects.requireNonNull(devices.get(id)).getId());
                                model.setDisabled(Objects.requireNonNull(devices.get(id)).getDisabled());
                                model.setContact(Objects.requireNonNull(devices.get(id)).getContact());
                                model.setStatus(Objects.requireNonNull(devices.get(id)).getStatus());
                                model.setPositionId(Objects.requireNonNull(devices.get(id)).getPositionId());
                                model.setSpeed(position.getSpeed());
                                model.setCategory(Objects.requireNonNull(devices.get(id)).getCategory());
                                model.setFixTime(position.getFixTime());
                                model.setLastUpdate(Objects.requireNonNull(devices.get(id)).getLastUpdate());
                                model.setActivationdate(Objects.requireNonNull(devices.get(id)).getContact());
                                model.setUniqueId(Objects.requireNonNull(devices.get(id)).getUniqueId());

                                // Keyed by the position's device id, which equals the device's id
                                // here because the lookup above matched it.
                                rowsById.put(position.getDeviceId(), model);
                            }
                        }
                        deviceList.clear();
                        // rowsById is a HashMap, so the row order in the list follows no set rule.
                        deviceList.addAll(rowsById.values());

                        // The adapter and click listener are created only the first time rows
                        // arrive.
                        if (adapter == null) {
                            setDataToRecyclerView();
                        }
                        progress.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Binds deviceList to a new adapter and handles row clicks: mode 0 opens the maintenance list
     * for the tapped device, and any other mode does nothing.
     */
    private void setDataToRecyclerView() {
        adapter = new MaintenanceDeviceListViewActivityAdapter(getActivity(), deviceList);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MaintenanceDeviceListViewActivityAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int mode) {
                if (mode == 0) {
                    // The adapter position is used directly as an index into deviceList.
                    MaintenanceDeviceListActivityModel selectedDevice = deviceList.get(position);
                    Intent intent = new Intent(MaintenanceDevicesListActivityFragment.this.getContext(), MaintenanceDeviceMaintenanceListActivity.class);
                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(selectedDevice.getId()));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy");
        // Passing null drops every callback and message still queued on handler before the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
