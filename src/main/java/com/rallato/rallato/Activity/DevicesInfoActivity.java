/*
 * Shows live details for one tracked device whose numeric id arrives as the "deviceId" intent
 * extra. onCreate fetches today's stop report once, then calls fetchInfo right away and every 5
 * seconds after that. fetchInfo loads the device list; displayInfo fills the header fields for the
 * matching device and calls fetchPos; displayPos then rebuilds the attribute table, stop-duration
 * text, odometer, coordinates, compass direction and address from the position. The devices cache,
 * posId and totalStopDuration are shared between these asynchronous callbacks. displayPos reads a
 * device's status from the cache, so it relies on fetchInfo having stored that device first.
 */
package com.rallato.rallato.Activity;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Dialog.SendDeviceCommand;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Device;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.Model.Report.Stops;
import com.rallato.rallato.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {

    /**
     * Heading in degrees of the last displayed position, and the compass label displayPos derives
     * from it.
     */
    private double course;
    private String cDirection;

    /**
     * Position id of the matched device, reassigned on every displayInfo and passed straight to
     * fetchPos.
     */
    private long posId;
    private FragmentTransaction fragmentTransaction;
    private TextView deviceCharge,OdoMeter;
    private TextView satStatus;

    private SendDeviceCommand sendDeviceCommand;
    private TableLayout deviceAttrTable;
    private TableRow batteryLvl, satLevel;
    private String device_id;
    private ProgressDialog progress;

    /**
     * Every non-null device from the latest fetchInfo, keyed by id; displayPos reads the shown
     * device's status from here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    private final Handler handler = new Handler();
    /**
     * Written by fetchStops and treated as milliseconds by displayPos; stays 0 until the stop
     * request succeeds.
     */
    public long totalStopDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_content);

        deviceAttrTable = findViewById(R.id.deviceAttr);

        OdoMeter = findViewById(R.id.txtOdometer);
        Button commandButton = findViewById(R.id.send_command);

        Toolbar toolbar = findViewById(R.id.device_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // Must be a numeric string, because fetchStops parses it with Long.parseLong and
        // displayInfo compares it with each device id's decimal form.
        device_id = intent.getStringExtra("deviceId");
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        // The command button is made visible only for users who are not read-only; otherwise it
        // keeps the visibility set by the layout.
        if ( ! ((MainApplication) this.getApplicationContext()).getSignedInUser().getReadonly() )
            commandButton.setVisibility(View.VISIBLE);

        findViewById(R.id.send_command).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The command dialog receives the id under the key "deviceID", which differs in
                // case from the intent extra "deviceId".
                bundle.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(bundle);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });
        // Stops are fetched once per screen opening, so the periodic timer below never refreshes
        // the stop duration.
        fetchStops(Long.parseLong(device_id));
        fetchInfo();

        final int delay = 5000; // milliseconds

        // Refresh the device info periodically
        handler.postDelayed(new Runnable() {
            public void run() {
                // Re-posting before fetching keeps the 5000 ms cycle going until onDestroy
                // clears the handler; each cycle reloads device info, which in turn reloads the
                // position.
                handler.postDelayed(this, delay);
                fetchInfo();
            }
        }, delay);

    }

    public void fetchInfo() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                    // The full device list is requested; displayInfo ignores every device except
                    // the one named by device_id.
                    service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                        @Override
                        public void onSuccess(Response<List<Device>> response) {
                            if (response.body() != null) {
                                for (Device d : response.body()) {
                                    if (d != null) {
                                        // displayInfo runs before the cache put, but fetchPos only
                                        // queues a network request, so the device is stored by the
                                        // time displayPos looks up its status.
                                        displayInfo(d);
                                        devices.put(d.getId(), d);
                                        progress.dismiss();
                                    }
                                }
                            }
                        }
                    });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    public void fetchPos(final long posId, final long deviceId) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Every non-null position returned is passed to displayPos in turn, so the last
                // one in the list is what stays on screen.
                service.getPositions(deviceId, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position p : response.body()) {
                                if (p != null) {
                                    displayPos(p);
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    public void displayInfo(Device d) {
        long DeviceId = d.getId();
        // device_id is a string, so the numeric id is converted for the comparison; non-matching
        // devices leave the screen untouched.
        if(device_id.equals(String.valueOf(DeviceId))){
        String DeviceName = d.getName();
        String DeviceModel = d.getModel();
        String Devicestatus = d.getStatus();
        String DeviceSIMnumber= d.getPhone();

        Date lastupdate = d.getLastUpdate();

        posId = d.getPositionId();
        // Each matching info refresh starts a position fetch, which is how the position part of
        // the screen follows the 5-second cycle.
        fetchPos(posId,DeviceId);

        // hh with a gives a 12-hour clock, so a time of 14:05:09 is shown as 02:05:09 PM.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

        ((TextView) findViewById(R.id.deviceName)).setText(DeviceName);
        ((TextView) findViewById(R.id.txtDeviceModel)).setText(DeviceModel);
        ((TextView) findViewById(R.id.txtDeviceStatus)).setText(Devicestatus);
        ((TextView) findViewById(R.id.txtSimNumber)).setText(DeviceSIMnumber);
        ((TextView) findViewById(R.id.txtLastUpdate)).setText(dateFormat.format(lastupdate));
        }
    }

    private void fetchStops(long deviceId) {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern prints a literal Z, which is accurate only because the formatter is switched
        // to UTC on the next lines.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        df.setTimeZone(tz);
        // Zeroing HOUR and HOUR_OF_DAY moves the calendar to local midnight today; milliseconds
        // are left as they are, but the pattern does not print them.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // The window runs from local midnight to the next local midnight, printed in UTC: on a
        // phone at UTC+05:30 it runs from 18:30:00Z of the previous day to 18:30:00Z of today.
        final String from = df.format(calendar.getTime());
        calendar.add(Calendar.DATE, 1);
        final String to = df.format(calendar.getTime());

        ((MainApplication) this.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getStops(deviceId,from,to).enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        long dura = 0;
                        if (response.body() != null) {
                            for (Stops stops : response.body()) {

                                if (stops == null) continue;
                                dura += stops.getDuration();
                            }
                            // Only written when a body is present; an empty list stores 0.
                            totalStopDuration = dura;
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // A failed stop request leaves totalStopDuration at its previous value and does
                // not touch the progress dialog.
                return false;
            }
        });
    }

    public void displayPos(Position p) {
        progress.dismiss();
        Map<String, Object> attributes = p.getAttributes();
        // Clearing first makes each refresh replace the rows instead of appending below the
        // previous ones.
        deviceAttrTable.removeAllViews();

        // 1.852 is the number of kilometres in a nautical mile, so a value in knots becomes km/h;
        // the stop logic below compares this with 3.
        double speed = p.getSpeed()*1.852;
        Date date = new Date();
        Date devicetime = p.getFixTime();

        // Age of the fix in milliseconds; a fix time in the future gives a negative diff and so a
        // negative minutesDifference.
        long diff = date.getTime() - devicetime.getTime();
        // The whole age in minutes
        int minutesDifference = (int) (diff / (1000 * 60));

        // One row per attribute, in the map's key order; an empty map adds no rows and leaves the
        // stop-duration text unchanged.
        for (String attr_key : attributes.keySet()) {
            TableRow tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            // requireNonNull throws NullPointerException for an attribute whose value is null,
            // which ends this refresh.
            String attr_value = Objects.requireNonNull(attributes.get(attr_key)).toString();
            if (attr_key.equals("totalDistance")) {
                // Distances are treated as metres and shown in km with two decimals, so 12340
                // becomes 12.34 km; the cast requires the value to be a Double.
                double dist = (double)(attributes.get("totalDistance"));
                dist = dist / 1000;
                attr_value = String.format("%.2f",dist) + " km";
            } else if (attr_key.equals("distance")) {
                double dist = (double)(attributes.get("distance"));
                dist = dist / 1000;
                attr_value = String.format("%.2f",dist) + " km";
            }else if(attr_key.equals("hours")) {
                // The value is treated as milliseconds and integer-divided, so 9,000,000 shows as
                // 2 hr and anything below 3,600,000 shows as 0 hr.
                long hours = Long.parseLong(Objects.requireNonNull(attributes.get("hours")).toString());
                hours=hours/(1000*3600);
                attr_value=hours + " hr";
            }

            // Calculate hours and minutes
            long stopHours = totalStopDuration / (3600 * 1000);
            // For totalStopDuration = 5,400,000 ms this gives 1 hour and 30 minutes, shown as "1hr
            // 30Min".
            long stopMinutes = (totalStopDuration % (3600 * 1000)) / (60 * 1000);

            String formattedStopDuration = stopHours + "hr";
            String formattedRemainingDuration = stopMinutes + "Min";

            // The same stop text is recomputed and set once for each attribute row, so only the
            // final pass counts.
            TextView stopduration = findViewById(R.id.stopDuration);
            // Only an online device with speed of at least 3 and a fix under a minute old shows
            // the moving text. Every other case shows the stop duration, including unknown or
            // other statuses. devices.get must find the device here.
            if(Objects.equals(devices.get(p.getDeviceId()).getStatus(), "online") && speed < 3 ){
                stopduration.setText(formattedStopDuration + " " + formattedRemainingDuration);
            }
            else if(Objects.equals(devices.get(p.getDeviceId()).getStatus(), "online") && minutesDifference>=1){
                stopduration.setText(formattedStopDuration + " " + formattedRemainingDuration);
            }
            else if(Objects.equals(devices.get(p.getDeviceId()).getStatus(), "online") && minutesDifference<1){
                stopduration.setText(R.string.moving);
            }
            else if (Objects.equals(devices.get(p.getDeviceId()).getStatus(), "unknown")){
                stopduration.setText(formattedStopDuration + " " + formattedRemainingDuration);
            }
            else {
                stopduration.setText(formattedStopDuration + " " + formattedRemainingDuration);
            }

            TextView t1v = new TextView(this);
            t1v.setText(capitalize(attr_key));
            t1v.setTextSize(16);
            t1v.setPadding(0,0,0,5);
            tr.addView(t1v);

            TextView t2v = new TextView(this);
            t2v.setText("  : ");
            t2v.setPadding(3,3,3,3);
            tr.addView(t2v);

            TextView t3v = new TextView(this);
            t3v.setText(attr_value);
            t3v.setTextSize(16);
            t1v.setPadding(0,0,0,5);
            tr.addView(t3v);

            deviceAttrTable.addView(tr);
        }
        course = p.getCourse();
        // Eight labels with unequal sectors: NE covers 15 to 75 and E covers 75 to 105. Anything
        // below 15, from 345 up, or outside 0 to 360 is N; for example, 200 gives SW.
        if ( 75 > course && course >= 15 )
            cDirection = "NE";
        else if ( 105 > course && course >= 75 )
            cDirection = "E";
        else if ( 165 > course && course >= 105 )
            cDirection = "SE";
        else if ( 195 > course && course >= 165 )
            cDirection = "S";
        else if ( 255 > course && course >= 195 )
            cDirection = "SW";
        else if ( 285 > course && course >= 255 )
            cDirection = "W";
        else if ( 345 > course && course >= 285 )
            cDirection = "NW";
        else
            cDirection = "N";

        // The odometer uses the same km formatting as the table row and is hidden when the
        // position has no totalDistance.
        if (attributes.containsKey("totalDistance"))
        {
            double Odometer = (double)(attributes.get("totalDistance"));
            Odometer = Odometer / 1000;
            OdoMeter.setText(String.format("%.2f",Odometer) + " km");
        }else{
            OdoMeter.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.txtLat)).setText(String.format("%.5f",p.getLatitude()));
        ((TextView) findViewById(R.id.txtLng)).setText(String.format("%.5f",p.getLongitude()));
        ((TextView) findViewById(R.id.txtDirection)).setText(cDirection);
        ((TextView) findViewById(R.id.txtAddress)).setText(p.getAddress());
    }

    /**
     * Upper-cases only the first character, so totalDistance becomes TotalDistance; null and empty
     * strings are returned as given.
     */
    public static String capitalize(String str)
    {
        if(str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
