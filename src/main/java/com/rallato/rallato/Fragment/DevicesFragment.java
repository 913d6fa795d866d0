/*
 * Loads the user's devices and their last positions from the web service and shows them as a list
 * that can be filtered and searched. GetDevices merges the server's devices into the `devices`
 * cache by id and then chains to GetPositions. GetPositions builds a fresh Device for each
 * position, picks its marker drawable, and sorts it into the all, green and red maps. It then
 * refills `deviceList` for the current Status and hands it to the adapter. onCreate starts the
 * first load and a 5-second polling loop, each filter button sets Status and reloads, and
 * onDestroy stops the loop.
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
import com.rallato.rallato.Adapter.DeviceListViewAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Device;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {

    /**
     * Intent extra key under which a tapped device's id is passed to TrackDeviceActivity, as a
     * String made by String.valueOf.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    /**
     * Stays null until the first successful positions load. The search listener and GetPositions
     * both check it before use.
     */
    DeviceListViewAdapter adapter;

    LinearLayout llDeviceFilter, llAll, llGreen, llRed;
    TextView tvRed, tvGreen, tvAll;

    RecyclerView listView;
    public AlertDialog.Builder builder;
    /**
     * Keyed by device id and rebuilt from scratch on each positions load. A device can sit in
     * allDevices without being in greenDevices or redDevices, so the green and red counts need not
     * add up to the All count.
     */
    Map<Long, Device> allDevices = new HashMap<>();
    Map<Long, Device> greenDevices = new HashMap<>();
    Map<Long, Device> redDevices = new HashMap<>();
    /**
     * Holds the attributes of the position being processed and is overwritten on each loop pass,
     * so after a load it holds the last position's attributes.
     */
    Map<String, Object> attributes = new HashMap<>();
    /**
     * Cache of the server's devices, keyed by id and filled by GetDevices. The shown code only
     * puts into it: a newer entry with the same id replaces the older one, and entries are never
     * cleared between loads.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * The same list object is given to the adapter in setDataToRecyclerView, so it is cleared and
     * refilled in place rather than replaced. The row click handler also reads from it by index.
     */
    List<Device> deviceList = new ArrayList<>();
    /**
     * Replaced on each filter tap. GetPositions dismisses whichever dialog this field holds when
     * its answer arrives.
     */
    private ProgressDialog progress;
    /**
     * Created with no Looper argument during onCreate, so it posts to the main thread's queue.
     * onDestroy empties that queue of this handler's tasks.
     */
    final android.os.Handler handler = new android.os.Handler();
    /**
     * Set to "all", "green" or "red" by the filter buttons. Any value other than green or red
     * makes GetPositions show allDevices.
     */
    String Status = "all";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        // The dialog is dismissed at the end of GetPositions' success path. Because it is
        // cancelable, the user can also close it.
        progress.show();
        GetDevices();

        // Reschedules itself before fetching, so polling continues every 5 s until onDestroy
        // clears the handler. GetPositions refreshes the list when the data has arrived.
        final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 5000);
                GetDevices();
            }
        };
        // The first refresh runs 5 s after creation. Each run posts the next one before fetching,
        // so the interval does not wait for the request, and a slow request can overlap the next
        // one.
        handler.postDelayed(refreshTask, 5000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The search field is a SearchView built in code and attached as this menu item's action
        // view, shown in the app bar when there is room.
        MenuItem item = menu.add("Search");
        item.setIcon(R.drawable.ic_action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = new SearchView(getActivity());
        // These ids are the SearchView's own inner views, looked up so that their icons and text
        // can be recoloured.
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        ImageView searchButton = searchView.findViewById(R.id.search_button);

        // Tint the search view icons white
        closeButton.setColorFilter(getResources().getColor(R.color.white));
        searchButton.setColorFilter(getResources().getColor(R.color.white));

        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A query of 3 characters or fewer, such as "abc", shows the toast, and returning
                // true marks the submit as handled. A query of 4 or more returns false and leaves
                // the submit to the SearchView's default handling.
                if (query.length() < 4) {
                    Toast.makeText(getActivity(), "Your search query must not be less than 3 characters", Toast.LENGTH_LONG).show();
                    return true;
                } else
                    return false;

            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typed text filters the list live, and an empty query clears the filter. Text
                // typed before the first load has built the adapter filters nothing.
                if (adapter != null) {
                    if (TextUtils.isEmpty(newText)) {
                        adapter.filter("");
                    } else {
                        adapter.filter(newText);
                    }
                }
                return true;
            }
        });
        item.setActionView(searchView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);

        llDeviceFilter = rootView.findViewById(R.id.llDeviceFilter);
        // The filter bar starts hidden. Its count labels are still written on every load.
        llDeviceFilter.setVisibility(View.GONE);

        llAll = rootView.findViewById(R.id.llAll);
        llGreen = rootView.findViewById(R.id.llGreen);
        llRed = rootView.findViewById(R.id.llRed);
        tvRed = rootView.findViewById(R.id.tvRed);
        tvGreen = rootView.findViewById(R.id.tvGreen);
        tvAll = rootView.findViewById(R.id.tvAll);

        listView = rootView.findViewById(R.id.listView);
        // Tells the RecyclerView that changes to the adapter's content never change its own size,
        // which saves layout passes when the list refreshes.
        listView.setHasFixedSize(true);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.setFocusable(false);
        // Each filter tap highlights its own button, sets Status and reloads; GetPositions
        // refreshes the list when the reload has finished.
        llAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected filter gets the border drawable and the other two get their filled
                // backgrounds; the green and red handlers mirror this.
                llAll.setBackground(getContext().getResources().getDrawable(R.drawable.btn_border_yellow));
                llGreen.setBackground(getContext().getResources().getDrawable(R.drawable.btn_bg_green));
                llRed.setBackground(getContext().getResources().getDrawable(R.drawable.btn_bg_red));
                Status = "all";
                // A new dialog is shown for each tap, and the field now points to it, so that is
                // the one GetPositions dismisses.
                progress = new ProgressDialog(getContext());
                progress.setMessage(getString(R.string.app_loading));
                progress.setCancelable(true);
                builder = new AlertDialog.Builder(getContext());
                progress.show();
                GetDevices();
            }
        });

        llGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAll.setBackground(getContext().getResources().getDrawable(R.drawable.btn_bg_yellow));
                llGreen.setBackground(getContext().getResources().getDrawable(R.drawable.btn_border_green));
                llRed.setBackground(getContext().getResources().getDrawable(R.drawable.btn_bg_red));
                Status = "green";
                progress = new ProgressDialog(getContext());
                progress.setMessage(getString(R.string.app_loading));
                progress.setCancelable(true);
                builder = new AlertDialog.Builder(getContext());
                progress.show();
                GetDevices();
            }
        });

        llRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAll.setBackground(getContext().getResources().getDrawable(R.drawable.btn_bg_yellow));
                llGreen.setBackground(getContext().getResources().getDrawable(R.drawable.btn_bg_green));
                llRed.setBackground(getContext().getResources().getDrawable(R.drawable.btn_border_red));
                Status = "red";
                progress = new ProgressDialog(getContext());
                progress.setMessage(getString(R.string.app_loading));
                progress.setCancelable(true);
                builder = new AlertDialog.Builder(getContext());
                progress.show();
                GetDevices();
            }
        });
        return rootView;
    }

    /**
     * Gets the service from MainApplication asynchronously and enqueues getDevices. GetPositions
     * is called only from this success callback, so positions are always matched against a devices
     * cache refreshed in the same cycle.
     */
    public void GetDevices() {
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                Call<List<Device>> call = service.getDevices();
                call.enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // If the fragment has left its activity by the time the answer arrives,
                        // the cache is not touched and no positions load is started.
                        if (!isAdded()) {
                            return;
                        }
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                // Null entries in the response are skipped. The put replaces any
                                // cached device with the same id.
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }
                        }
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
     * Fetches the last known position of each device and turns each one into a new Device that
     * combines the cached device's identity with the position's location, speed and marker. It
     * finishes by updating the counts, the list and the dialog.
     */
    public void GetPositions() {
        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                Call<List<Position>> call = service.getLastPositions();
                call.enqueue(new WebServiceCallback<List<Position>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        // If the fragment has been detached, the answer is ignored and the maps,
                        // list and dialog stay as they were.
                        if (!isAdded()) {
                            return;
                        }
                        // The maps are rebuilt on each load.
                        allDevices.clear();
                        greenDevices.clear();
                        redDevices.clear();
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                long deviceid = position.getDeviceId();
                                // A new Device is built for each position. The cached Device
                                // objects in `devices` are not changed.
                                Device device = new Device();
                                String totalDistance, ignOn = "false";
                                double speedKmh = 0;
                                attributes = position.getAttributes();
                                // speed is reported in knots, converted to km/h
                                speedKmh = position.getSpeed() * 1.852;
                                Date now = new Date();
                                Date fixTime = position.getFixTime();
                                long duration = now.getTime() - fixTime.getTime();
                                // Integer division truncates to whole minutes. A fix 59 s old
                                // gives 59000 / 60000 = 0 and counts as fresh, while one 61 s old
                                // gives 1 and counts as stale.
                                long ageMinutes = duration / (1000 * 60);
                                if (isAdded()) {
                                    // Ignition is read only for online devices whose fix is under
                                    // a minute old. Every status check below throws if the
                                    // position's deviceId was not loaded by GetDevices.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && ageMinutes < 1 && attributes.containsKey("ignition")) {
                                        // The ignition value is kept as its text form, such as
                                        // "true", and compared with equalsIgnoreCase below.
                                        ignOn = attributes.get("ignition").toString();
                                    }
                                    Resources res = getResources();
                                    // The branch order decides the marker. An online device under
                                    // 3 km/h is "_stop" when its fresh fix reads ignition on, else
                                    // "_static", whatever its age. The "_online" branch is reached
                                    // only at 3 km/h or more.
                                    if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && speedKmh < 3) {
                                        // The drawable name is made from the device category and a
                                        // suffix. For example, category "car", online, 2 km/h,
                                        // with a fresh fix reading ignition true gives
                                        // "marker_car_stop". Resources.getIdentifier returns 0
                                        // when no drawable has that name.
                                        device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + (ignOn.equalsIgnoreCase("true") ? "_stop" : "_static"), "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && ageMinutes >= 1) {
                                        device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && ageMinutes < 1) {
                                        device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + "_online", "drawable", getContext().getPackageName()));
                                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "unknown")) {
                                        device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                    } else {
                                        if (!ignOn.equalsIgnoreCase("")) {
                                            if (ignOn.equalsIgnoreCase("true") && speedKmh < 3 && Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online")) {
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + "_stop", "drawable", getContext().getPackageName()));
                                            } else {
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + "_offline", "drawable", getContext().getPackageName()));
                                            }
                                        } else {
                                            device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceid)).getCategory() + "_offline", "drawable", getContext().getPackageName()));
                                        }
                                    }
                                }
                                // The total distance is stored as the attribute's text form.
                                totalDistance = attributes.get("totalDistance").toString();
                                // Same rule as ignOn above: the value is read only for an online
                                // device with a fix under a minute old and an "ignition"
                                // attribute. Otherwise it stays "false".
                                String ign = "false";
                                Log.e("Ignition :- ", ign);
                                if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && ageMinutes < 1 && attributes.containsKey("ignition")) {
                                    ign = attributes.get("ignition").toString();
                                }
                                device.setIgnition(ign);
                                device.setTotalDistance(totalDistance);
                                device.setLatitude(position.getLatitude());
                                device.setLongitude(position.getLongitude());
                                device.setAddress(position.getAddress());
                                // Identity and status fields come from the cached device, while
                                // location, speed and fix time come from the position.
                                device.setName(Objects.requireNonNull(devices.get(deviceid)).getName());
                                device.setPhone(Objects.requireNonNull(devices.get(deviceid)).getPhone());
                                device.setId(Objects.requireNonNull(devices.get(deviceid)).getId());
                                device.setStatus(Objects.requireNonNull(devices.get(deviceid)).getStatus());
                                device.setPositionId(Objects.requireNonNull(devices.get(deviceid)).getPositionId());

                                // The speed is stored in the position's own unit, knots, not the
                                // km/h value used for the marker and filter tests.
                                device.setSpeed(position.getSpeed());
                                device.setFixTime(position.getFixTime());
                                device.setLastUpdate(Objects.requireNonNull(devices.get(deviceid)).getLastUpdate());
                                // Every device lands in allDevices here. The put in the else branch
                                // below only overwrites the same key with the same object.
                                allDevices.put(position.getDeviceId(), device);
                                // add for filter
                                if (Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && ageMinutes < 1 && speedKmh > 3) {
                                    greenDevices.put(position.getDeviceId(), device);
                                } else if (!Objects.equals(Objects.requireNonNull(devices.get(deviceid)).getStatus(), "online") && ageMinutes >= 1 && !(speedKmh > 3)) {
                                    redDevices.put(position.getDeviceId(), device);
                                } else {
                                    allDevices.put(position.getDeviceId(), device);
                                }
                            }
                        }

                        // Counts come from the maps of this load.
                        tvAll.setText("All (" + allDevices.size() + ")");
                        tvGreen.setText("Online (" + greenDevices.size() + ")");
                        tvRed.setText("Offline (" + redDevices.size() + ")");
                        // The list is refilled in place so the adapter, which holds this same
                        // list, sees the new content. HashMap value order is not defined, so rows
                        // can change order between loads.
                        deviceList.clear();
                        if (Status.equalsIgnoreCase("green")) {
                            deviceList.addAll(greenDevices.values());
                        } else if (Status.equalsIgnoreCase("red")) {
                            deviceList.addAll(redDevices.values());
                        } else {
                            deviceList.addAll(allDevices.values());
                        }

                        // The adapter is built only once, on the first successful load. Later
                        // loads hand it the new list, and it applies the query still typed.
                        if (adapter == null) {
                            setDataToRecyclerView();

                        } else {
                            adapter.refresh();
                        }
                        // Dismisses the dialog only after the list has been updated, so the
                        // loading indicator covers the whole cycle.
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

        // The adapter is bound to deviceList itself, so later loads reach it through the refilled
        // list and adapter.refresh.
        adapter = new DeviceListViewAdapter(getContext(), deviceList);
        listView.setAdapter(adapter);

        adapter.setOnItemClickListener(new DeviceListViewAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int flag) {

                // Only flag 0 opens TrackDeviceActivity. Clicks reported with any other flag do
                // nothing here.
                if (flag == 0) {
                    // The clicked device is looked up by its index in deviceList, and its id is
                    // sent as a String under EXTRA_DEVICE_ID.
                    Device line = deviceList.get(position);
                    Intent intent = new Intent(getContext(), TrackDeviceActivity.class);
                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(line.getId()));
                    startActivity(intent);

                }

            }
        });
    }

    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy");
        // Stops the refresh loop. Requests already enqueued can still complete; their answers
        // are let go once the fragment has left.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
