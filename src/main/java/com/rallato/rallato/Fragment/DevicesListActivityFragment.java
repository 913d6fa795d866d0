/*
 * Shows the user's devices as a searchable list, each row joining a device's stored details with
 * its latest reported position. On creation it shows a progress dialog and fetches the device list
 * into devices, keyed by id. Only when that answer arrives does it fetch the last positions, so
 * each position can look up its device. Each position becomes a row in rowsById, whose values
 * refill deviceList, the list the adapter is built on once and the click handler reads. Text typed
 * into the options-menu SearchView goes to the adapter's filter, and tapping a row opens
 * TrackDeviceActivity with that device's id.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Activity.TrackDeviceActivity;
import com.rallato.rallato.Adapter.DeviceListViewActivityAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.DeviceListActivityModel;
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

public class DevicesListActivityFragment extends Fragment {

    /**
     * Intent extra key. The value stored under it is the device id converted to a String, not a
     * long.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    DeviceListViewActivityAdapter adapter;
    LinearLayout llAll, llGreen, llRed;
    TextView tvAll, tvGreen, tvRed;
    /**
     * Reassigned for each position in GetPositions, so after a load it holds the attributes of the
     * last position processed.
     */
    Map<String, Object> attributes = new HashMap<>();
    /**
     * One row per device id. A device with several positions in one answer keeps only the last
     * one, and rows from an earlier load stay until a new position for that device replaces them.
     */
    Map<Long, DeviceListActivityModel> rowsById = new HashMap<>();
    Map<Long, DeviceListActivityModel> greenRowsById = new HashMap<>();
    Map<Long, DeviceListActivityModel> redRowsById = new HashMap<>();
    RecyclerView listView;
    public AlertDialog.Builder builder;
    private ProgressDialog progress;
    /**
     * Device details from the first request, keyed by id. GetPositions looks up every position's
     * device here, so it must be filled first.
     */
    private Map<Long, DeviceListActivityModel> devices = new HashMap<>();
    /**
     * This same list object is handed to the adapter and indexed by the row click handler, so it
     * is cleared and refilled in place rather than replaced.
     */
    List<DeviceListActivityModel> deviceList = new ArrayList<>();
    List<DeviceListActivityModel> deviceListGreen = new ArrayList<>();
    List<DeviceListActivityModel> deviceListRed = new ArrayList<>();


    /**
     * Bound to the looper of the thread that creates the fragment; onDestroy empties its queue.
     */
    final Handler handler = new Handler();
    /**
     * Holds "All", "Green" or "Red", set by the three filter rows' click listeners in
     * onCreateView.
     */
    String type = "All";


    public DevicesListActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked and the search item never appears.
        setHasOptionsMenu(true);
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so the user can close it with back; otherwise it closes only when the
        // positions have loaded successfully.
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();
        // Loading starts here, before onCreateView runs. setDataToRecyclerView later uses
        // listView, which onCreateView assigns.
        GetDevices();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The item is built in code rather than inflated from a menu resource; the SearchView
        // becomes its action view at the end of this method.
        MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_action_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = new SearchView(getActivity());
        // These ids name the SearchView's own child views; their icons and text are tinted white
        // below.
        ImageView searchCloseIcon = searchView.findViewById(R.id.search_close_btn);
        ImageView searchIcon = searchView.findViewById(R.id.search_button);
        searchCloseIcon.setColorFilter(getResources().getColor(R.color.white));
        searchIcon.setColorFilter(getResources().getColor(R.color.white));
        EditText searchEditText=searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // A query shorter than four characters, for example "abc", shows a toast and
                // returns true, which consumes the submit. A longer query returns false and is
                // left to the default handling. Submitting never filters; filtering happens on
                // each text change.
                if (query.length()<4){
                    Toast.makeText(getActivity(), "Your search query must not be less than 3 characters", Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // An empty or null query resets the filter to show every row. adapter is created
                // only after positions load, so text typed before then filters nothing.
                if (adapter != null) {
                    if (TextUtils.isEmpty(query)) {
                        adapter.filter("");
                    } else {
                        adapter.filter(query);
                    }
                }
                // Returning true reports the change as handled, even when no adapter exists yet.
                return true;
            }
        });
        searchItem.setActionView(searchView);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        llAll = rootView.findViewById(R.id.llAll);
        llGreen = rootView.findViewById(R.id.llGreen);
        llRed = rootView.findViewById(R.id.llRed);
        tvAll = rootView.findViewById(R.id.tvAll);
        tvGreen = rootView.findViewById(R.id.tvGreen);
        tvRed = rootView.findViewById(R.id.tvRed);

        // Each of these three listeners only stores a label in type.
        llAll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                type = "All";
            }
        });

        llGreen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                type = "Green";
            }
        });
        llRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = "Red";
            }
        });

        listView = rootView.findViewById(R.id.listView);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // content changes need no relayout of the list view itself.
        listView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setFocusable(false);
        return rootView;
    }

    /**
     * Asks MainApplication for the web service asynchronously, requests the device list, fills
     * devices and then calls GetPositions. This chaining is what keeps the position lookups from
     * running before devices is filled.
     */
    public void GetDevices() {
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {

            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getDevicesListActivity()
                        .enqueue(new WebServiceCallback<List<DeviceListActivityModel>>(getActivity()) {
                            @Override
                            public void onSuccess(Response<List<DeviceListActivityModel>> response) {
                                // An answer that comes after the screen was left is let go.
                                if (!isAdded()) {
                                    return;
                                }
                                // A null body still goes on to GetPositions, with devices keeping
                                // whatever it held. Null entries are skipped so getId is never
                                // called on them.
                                if (response.body() != null) {
                                    for (DeviceListActivityModel deviceListActivityModel : response.body()) {
                                        if(deviceListActivityModel != null) {
                                            devices.put(deviceListActivityModel.getId(), deviceListActivityModel);
                                        }
                                    }
                                }
                                // Called even when devices is empty; any position then fails the
                                // device lookups in GetPositions.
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
     * Requests each device's last position and builds one list row from it, choosing a marker icon
     * from the device's status, speed and fix age. It then refills deviceList and creates the
     * adapter on the first load. requireNonNull on getActivity throws if the fragment is already
     * detached when this runs.
     */
    public void GetPositions() {
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {

                webService.getLastPositions()
                        .enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                            @Override
                            public void onSuccess(Response<List<Position>> response) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (response.body() != null) {
                                    for (Position position : response.body()) {
                                        // Every devices.get(Id) below is wrapped in
                                        // requireNonNull, so a position whose device id is missing
                                        // from devices throws a NullPointerException and ends the
                                        // loop.
                                        long Id = position.getDeviceId();
                                        DeviceListActivityModel deviceListActivityModel = new DeviceListActivityModel();
                                        attributes = position.getAttributes();
                                        // knots to km/h
                                        Double speedKm = position.getSpeed() * 1.852;
                                        Date curDate = new Date();
                                        Date fixDate = position.getFixTime();
                                        // Milliseconds between the phone's current time and the
                                        // fix time. For example, 95,000 ms gives ageMinutes 1
                                        // through integer division, while a fix stamped ahead of
                                        // the phone clock gives a negative diff and counts as
                                        // under a minute.
                                        long diff = curDate.getTime() - fixDate.getTime();
                                        // The whole age in minutes, which the status tests below
                                        // use.
                                        long ageMinutes = diff / (1000 * 60);

                                        // getResources needs the fragment to be attached.
                                        if(isAdded()) {
                                            Resources resources = getResources();


                                            // Branch order decides the icon. An online device
                                            // slower than 3 km/h always gets the static icon,
                                            // whatever the fix age. A faster online device gets the
                                            // online icon only while its fix is under a minute old.
                                            if (Objects.equals(Objects.requireNonNull(devices.get(Id)).getStatus(), "online") && speedKm < 3){
                                                String pinName = "marker_" + Objects.requireNonNull(devices.get(Id)).getCategory() + "_static";
                                                // getIdentifier looks up the drawable by name at run
                                                // time and returns 0 when none has that name, so an
                                                // unknown category leaves the row with image id 0.
                                                int resourceId = resources.getIdentifier(pinName, "drawable", getContext().getPackageName());
                                                deviceListActivityModel.setImageId(resourceId);
                                            } else if(Objects.equals(Objects.requireNonNull(devices.get(Id)).getStatus(), "online") && ageMinutes >= 1){
                                                String pinName = "marker_" + Objects.requireNonNull(devices.get(Id)).getCategory() + "_static";
                                                int resourceId = resources.getIdentifier(pinName, "drawable", getContext().getPackageName());
                                                deviceListActivityModel.setImageId(resourceId);
                                            } else if(Objects.equals(Objects.requireNonNull(devices.get(Id)).getStatus(), "online") && ageMinutes < 1){
                                                String pinName = "marker_" + Objects.requireNonNull(devices.get(Id)).getCategory() + "_online";
                                                int resourceId = resources.getIdentifier(pinName, "drawable", getContext().getPackageName());
                                                deviceListActivityModel.setImageId(resourceId);
                                            } else if(Objects.equals(Objects.requireNonNull(devices.get(Id)).getStatus(), "unknown")){
                                                String pinName = "marker_" + Objects.requireNonNull(devices.get(Id)).getCategory() + "_static";
                                                int resourceId = resources.getIdentifier(pinName, "drawable", getContext().getPackageName());
                                                deviceListActivityModel.setImageId(resourceId);
                                            } else {
                                                String pinName = "marker_" + Objects.requireNonNull(devices.get(Id)).getCategory() + "_offline";
                                                int resourceId = resources.getIdentifier(pinName, "drawable", getContext().getPackageName());
                                                deviceListActivityModel.setImageId(resourceId);
                                            }
                                        }
                                        // When the fragment is not attached, the icon block is
                                        // skipped and the row is still built, only without an
                                        // image id.
                                        deviceListActivityModel.setAddress(position.getAddress());
                                        deviceListActivityModel.setLatitude(position.getLatitude());
                                        deviceListActivityModel.setLongitude(position.getLongitude());
                                        deviceListActivityModel.setName(Objects.requireNonNull(devices.get(Id)).getName());
                                        deviceListActivityModel.setId(Objects.requireNonNull(devices.get(Id)).getId());
                                        deviceListActivityModel.setAttributes(Objects.requireNonNull(devices.get(Id)).getAttributes());
                                        deviceListActivityModel.setDisabled(Objects.requireNonNull(devices.get(Id)).getDisabled());
                                        deviceListActivityModel.setContact(Objects.requireNonNull(devices.get(Id)).getContact());
                                        deviceListActivityModel.setPhone(Objects.requireNonNull(devices.get(Id)).getPhone());
                                        deviceListActivityModel.setModel(Objects.requireNonNull(devices.get(Id)).getModel());
                                        deviceListActivityModel.setStatus(Objects.requireNonNull(devices.get(Id)).getStatus());
                                        deviceListActivityModel.setPositionId(Objects.requireNonNull(devices.get(Id)).getPositionId());
                                        // Stored as reported, in knots, not as the km/h value used
                                        // for the icon choice.
                                        deviceListActivityModel.setSpeed(position.getSpeed());
                                        deviceListActivityModel.setCategory(Objects.requireNonNull(devices.get(Id)).getCategory());
                                        deviceListActivityModel.setFixTime(position.getFixTime());
                                        deviceListActivityModel.setLastUpdate(Objects.requireNonNull(devices.get(Id)).getLastUpdate());
                                        deviceListActivityModel.setActivationdate(Objects.requireNonNull(devices.get(Id)).getContact());
                                        deviceListActivityModel.setUniqueId(Objects.requireNonNull(devices.get(Id)).getUniqueId());
                                        deviceListActivityModel.setGroupId(Objects.requireNonNull(devices.get(Id)).getGroupId());
                                        deviceListActivityModel.setGeofenceIds(Objects.requireNonNull(devices.get(Id)).getGeofenceIds());
                                        // Keyed by device id, so a later position for the same
                                        // device in this answer replaces the earlier row.
                                        rowsById.put(position.getDeviceId(), deviceListActivityModel);
                                    }
                                }

                                // Refilled in place from rowsById. The list order is the HashMap's
                                // iteration order, not sorted by name or id.
                                deviceList.clear();
                                deviceList.addAll(rowsById.values());
                                // The adapter is built only on the first load. Later loads change
                                // deviceList's contents but create no new adapter.
                                if (adapter == null) {
                                    setDataToRecyclerView();
                                }

                                // This success path is the only place the dialog is dismissed.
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

    private void setDataToRecyclerView() {

        // The adapter gets deviceList, and the click listener below indexes that same list with
        // the clicked position.
        adapter = new DeviceListViewActivityAdapter(getActivity(), deviceList);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(new DeviceListViewActivityAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int action) {
                // Only action 0 opens tracking; any other action value is ignored.
                if(action == 0) {

                    DeviceListActivityModel device = deviceList.get(position);

                    final Intent intent = new Intent(getContext(), TrackDeviceActivity.class);
                    // The id goes in as a String, so the receiving activity has to read it as a
                    // string extra.
                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(device.getId()));
                    startActivity(intent);
                }
            }



        });
    }



    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy");
        // A null token removes every callback and message still queued on this handler, so none of
        // them run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


}
