/*
 * Shows one device's report for a time range, picking a layout from the "type" extra and fetching
 * the matching data. onCreate reads the device id, range and type from the intent, hides every
 * panel, and re-shows only the ones that type needs. It then starts one or two asynchronous
 * requests through MainApplication. Each success callback fills a field list and binds it to its
 * ListView, or writes summary figures into text views, then dismisses the shared progress dialog.
 * Tapping a trip opens DrawTrip for that trip's own times, and tapping a route or event row opens
 * StopPosition for a single position.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Adapter.EventReportAdapter;
import com.rallato.rallato.Adapter.ReportAdapter;
import com.rallato.rallato.Adapter.RoutReportAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Report.DeviceEvent;
import com.rallato.rallato.Model.Report.DeviceEventTp;
import com.rallato.rallato.Model.Report.Route;
import com.rallato.rallato.Model.Report.Summary;
import com.rallato.rallato.Model.Report.Trip;
import com.rallato.rallato.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares these; tripListClick overwrites them with the tapped trip's
     * UTC start and end just before opening DrawTrip.
     */
    public static String startFrom = "";
    public static String endTo = "";
    private long deviceId;
    /**
     * Range strings are passed unchanged to every server request and to DrawTrip from the
     * full-view button.
     */
    public String start;
    public String end;
    Context context = this;
    /**
     * Filled only by fetchTrip; it backs the trip adapter and the toast text in onItemClick.
     */
    ArrayList<Trip> myList = new ArrayList<>();
    RoutReportAdapter routReportAdapter;
    EventReportAdapter eventReportAdapter;
    String Type = "";
    private ListView reportList;
    private ListView routList;
    private ListView eventList;
    private ProgressDialog progress;
    /**
     * Extra sent to DrawTrip; it starts as the intent's DeviceName and displaySummary replaces it
     * with the summary's device name.
     */
    private String name;
    private List<Route> routeSet;
    private List<DeviceEvent> eventSet;
    private String DeviceName;
    CardView cvData;

    /**
     * Holds events that are neither deviceOffline nor deviceOnline; fetchEvent only appends to it,
     * and setEventData binds it.
     */
    private ArrayList<DeviceEventTp> eventSetTp = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_view);
        reportList = findViewById(R.id.txtReportView);
        cvData = findViewById(R.id.cvData);
        routList = findViewById(R.id.txtRoutView);
        eventList = findViewById(R.id.txtEventView);
        Button fullView = findViewById(R.id.full_view);
        Intent intent = getIntent();
        // The "deviceId" extra must be a decimal string; otherwise parseLong throws
        // NumberFormatException and the activity fails in onCreate.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = intent.getStringExtra("start");
        end = intent.getStringExtra("end");
        Type = intent.getStringExtra("type");
        DeviceName = intent.getStringExtra("DeviceName");
        // The summary, where there is one, gives the same name again.
        name = DeviceName;
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // For a device named A and type Route, the title reads "A :- Route".
        toolbar.setTitle(DeviceName + " :- " + Type);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so the user can close the dialog while requests are still running; the
        // callbacks still call dismiss later.
        progress.setCancelable(true);
        progress.show();

        // Every panel is hidden first, so each branch below only needs to re-show the panels its
        // type uses.
        cvData.setVisibility(View.GONE);
        eventList.setVisibility(View.GONE);
        routList.setVisibility(View.GONE);
        reportList.setVisibility(View.GONE);

        // Matching ignores case, so "summary" and "SUMMARY" also take this branch.
        if (Type.equalsIgnoreCase("Summary")) {
            cvData.setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
            routList.setVisibility(View.GONE);
            reportList.setVisibility(View.GONE);
            fetchSummary();
        } else if (Type.equalsIgnoreCase("Route")) {
            cvData.setVisibility(View.GONE);
            eventList.setVisibility(View.GONE);
            routList.setVisibility(View.VISIBLE);
            reportList.setVisibility(View.GONE);
            fetchRoute(deviceId, start, end);
        } else if (Type.equalsIgnoreCase("Events")) {
            cvData.setVisibility(View.GONE);
            eventList.setVisibility(View.VISIBLE);
            routList.setVisibility(View.GONE);
            reportList.setVisibility(View.GONE);
            fetchEvent(deviceId, start, end);
        } else {
            cvData.setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
            routList.setVisibility(View.GONE);
            reportList.setVisibility(View.VISIBLE);
            fetchSummary();
            fetchTrip();
        }

        // Opens DrawTrip for the whole requested range, while a trip tap opens it for one trip's
        // own start and end only.
        fullView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, DrawTrip.class);
                intent.putExtra("device_Id", String.valueOf(deviceId));
                intent.putExtra("startTimeMap", start);
                intent.putExtra("endTimeMap", end);
                intent.putExtra("name", name);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests events for a single device, wrapped in a one-element id array, over the range. The
     * list is filtered before the adapter is built and the dialog is dismissed.
     */
    private void fetchEvent(final long deviceId, final String start, final String end) {
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getEvent(new long[]{deviceId}, start, end).enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        eventSet = response.body();
                        // Online and offline status events are dropped; every other event is
                        // copied field by field into a DeviceEventTp.
                        for (int i = 0; i < eventSet.size(); i++) {
                            if (!(eventSet.get(i).getType().equalsIgnoreCase("deviceOffline")) && !(eventSet.get(i).getType().equalsIgnoreCase("deviceOnline"))) {
                                DeviceEventTp newDeviceEventTp = new DeviceEventTp();
                                newDeviceEventTp.setAttrib(eventSet.get(i).getAttrib());
                                newDeviceEventTp.setDeviceId(eventSet.get(i).getDeviceId());
                                newDeviceEventTp.setDeviceTime(eventSet.get(i).getDeviceTime());
                                newDeviceEventTp.setGeofenceId(eventSet.get(i).getGeofenceId());
                                newDeviceEventTp.setId(eventSet.get(i).getId());
                                newDeviceEventTp.setName(eventSet.get(i).getName());
                                newDeviceEventTp.setPositionId(eventSet.get(i).getPositionId());
                                newDeviceEventTp.setServerTime(eventSet.get(i).getServerTime());
                                newDeviceEventTp.setType(eventSet.get(i).getType());
                                newDeviceEventTp.setAttributes(eventSet.get(i).getAttributes());
                                eventSetTp.add(newDeviceEventTp);
                            }
                        }
                        // The adapter is built only after the loop, so it sees every kept event at
                        // once.
                        setEventData();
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
     * Requests the route positions for the range and hands the body unchanged to setRoutData.
     */
    private void fetchRoute(final long deviceId, final String start, final String end) {
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getRoute(deviceId, start, end).enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        routeSet = response.body();
                        setRoutData();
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
     * Uses the deviceId, start and end fields rather than parameters, so it must run after
     * onCreate has set them.
     */
    private void fetchTrip() {
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getTrip(deviceId, start, end).enqueue(new WebServiceCallback<List<Trip>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Trip>> response) {
                        List<Trip> trips = response.body();
                        // Each trip is copied into a fresh Trip that holds only the addresses,
                        // times, distance, speeds and duration; the copy is what the adapter
                        // shows.
                        for (int i = 0; i < trips.size(); i++) {
                            Trip t = new Trip();
                            long distance = trips.get(i).getDistance();
                            long speed = trips.get(i).getAverageSpeed();
                            long maxSpeed = trips.get(i).getMaxSpeed();
                            long duration = trips.get(i).getDuration();
                            String startAddress = trips.get(i).getStartAddress();
                            String endAddress = trips.get(i).getEndAddress();
                            Date startTime = trips.get(i).getStartTime();
                            Date endTime = trips.get(i).getEndTime();
                            t.setStartAddress(startAddress);
                            t.setEndAddress(endAddress);
                            t.setStartTime(startTime);
                            t.setEndTime(endTime);
                            t.setDistance(distance);
                            t.setAverageSpeed(speed);
                            t.setMaxSpeed(maxSpeed);
                            t.setDuration(duration);
                            myList.add(t);
                        }
                        progress.dismiss();
                        // tripListClick reads rows back through this adapter's getItem, so the
                        // adapter must keep myList's order.
                        reportList.setAdapter(new ReportAdapter(context, myList));
                        reportList.setOnItemClickListener(new tripListClick());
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
     * Binds routeSet and attaches the listener that opens a single route position.
     */
    private void setRoutData() {
        routReportAdapter = new RoutReportAdapter(context, routeSet);
        routList.setAdapter(routReportAdapter);
        routList.setOnItemClickListener(new routListClick());
    }

    /**
     * Binds the filtered eventSetTp and attaches the listener that opens the event's position.
     */
    private void setEventData() {
        eventReportAdapter = new EventReportAdapter(context, eventSetTp);
        eventList.setAdapter(eventReportAdapter);
        eventList.setOnItemClickListener(new eventListClick());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The number shown is one-based: a tap at position 0 shows "Item 1: " followed by that
        // Trip's string form.
        Toast toast = Toast.makeText(getApplicationContext(),
                "Item " + (position + 1) + ": " + myList.get(position),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Null bodies and null elements are skipped. Every summary writes into the same text views, so
     * when several arrive the last one is what stays on screen.
     */
    public void fetchSummary() {
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getSummary(deviceId, start, end).enqueue(new WebServiceCallback<List<Summary>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Summary>> response) {
                        if (response.body() != null) {
                            for (Summary summary : response.body()) {
                                if (summary != null) {
                                    displaySummary(summary);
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

    private void displaySummary(Summary summary) {
        progress.dismiss();

        long speedAvg = summary.getAverageSpeed();
        long speedMax = summary.getMaxSpeed();
        long distance = summary.getDistance();
        long hour = summary.getEngineHours();
        long starts = summary.getStartOdometer();
        long ends = summary.getEndOdometer();
        // The speed is scaled by 1.852 and rounded to two decimals: speedMax 10 gives 18.52, then
        // Math.round(1852.0) / 100 = 18.52.
        float roundMax = Math.round((float) ((speedMax * 1.852)) * 100.0f) / 100.0f;
        float roundAvg = Math.round((float) ((speedAvg * 1.852)) * 100.0f) / 100.0f;
        String maxSpeed = roundMax + " Km/hr";
        String avgSpeed = roundAvg + " Km/hr";
        // Integer division drops the remainder: a distance of 12345 becomes "12 Km".
        String actualDistance = distance / 1000 + " Km";
        // Engine time is split from milliseconds: 5400000 gives 5400000 / 3600000 = 1 "hr" and a
        // 1800000 remainder / 60000 = 30 "Min", shown as "1hr 30Min".
        String engineHour = hour / (60 * 60 * 1000) + "hr";
        String engineMin = (hour % (60 * 60 * 1000)) / (60 * 1000) + "Min";
        String hrMin = engineHour + " " + engineMin;
        // From here on, the full-view button and trip taps send this name to DrawTrip.
        name = summary.getDeviceName();
        ((TextView) findViewById(R.id.deviceName)).setText(summary.getDeviceName());
        ((TextView) findViewById(R.id.txtAvgSpeed)).setText(avgSpeed);
        ((TextView) findViewById(R.id.txtMaxSpeed)).setText(maxSpeed);
        ((TextView) findViewById(R.id.txtDistance)).setText(actualDistance);
        ((TextView) findViewById(R.id.txtEngineHr)).setText(hrMin);

        // The "##.##" pattern on a long prints only its integer digits, so 123456 is parsed back
        // as 123456.0, divided by 1000 to 123.456, and shown as "123.46 km".
        double startFinal = ((Double.parseDouble(new DecimalFormat("##.##").format(starts))) / 1000);
        String startOdometer = String.format("%.2f", startFinal) + " km";
        ((TextView) findViewById(R.id.txtstartOdometer)).setText(startOdometer);
        double endFinal = ((Double.parseDouble(new DecimalFormat("##.##").format(ends))) / 1000);
        String endOdometer = String.format("%.2f", endFinal) + " km";
        ((TextView) findViewById(R.id.txtendOdometer)).setText(endOdometer);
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

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the tapped Trip back from the adapter and opens DrawTrip limited to that trip's time
     * span.
     */
    private class tripListClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            Trip trip = (Trip) reportList.getAdapter().getItem(position);
            // Times are written in UTC with a literal Z, so a start at 10:05:00 UTC becomes
            // "…T10:05:00Z" whatever the phone's zone is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            startFrom = sdf.format(trip.getStartTime());
            endTo = sdf.format(trip.getEndTime());

            Intent intent = new Intent(ReportActivity.this, DrawTrip.class);
            intent.putExtra("name", name);
            intent.putExtra("device_Id", String.valueOf(deviceId));
            intent.putExtra("startTimeMap", startFrom);
            intent.putExtra("endTimeMap", endTo);
            startActivity(intent);
        }
    }

    /**
     * Sends the route row's own id as posId, with empty time extras, so StopPosition fetches just
     * that one position.
     */
    private class routListClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            Route routePos = (Route) routList.getAdapter().getItem(position);
            long positionId = routePos.getId();

            Intent intent = new Intent(context, StopPosition.class);
            intent.putExtra("name", DeviceName);
            intent.putExtra("device_Id", String.valueOf(deviceId));
            intent.putExtra("startTimeMap", "");
            intent.putExtra("endTimeMap", "");
            intent.putExtra("title", "Position");
            intent.putExtra("posId", String.valueOf(positionId));
            startActivity(intent);
        }
    }

    /**
     * Unlike a route row, an event row uses its positionId (not the event id) as posId for
     * StopPosition.
     */
    private class eventListClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            DeviceEventTp event = (DeviceEventTp) eventList.getAdapter().getItem(position);
            long positionId = event.getPositionId();

            Intent intent = new Intent(context, StopPosition.class);
            intent.putExtra("name", DeviceName);
            intent.putExtra("device_Id", String.valueOf(deviceId));
            intent.putExtra("startTimeMap", "");
            intent.putExtra("endTimeMap", "");
            intent.putExtra("title", "Position");
            intent.putExtra("posId", String.valueOf(positionId));
            startActivity(intent);
        }
    }
}
