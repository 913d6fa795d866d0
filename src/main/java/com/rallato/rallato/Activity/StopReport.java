/*
 * Shows the stops one device made between two times, fetched from the server, as a tappable list.
 * The device id and the start and end times come as string extras of the launching intent. When
 * the answer arrives, the last non-null stop fills the header with a device name and a duration,
 * the stops are bound to the list through StopReportAdapter, and the loading dialog is dismissed.
 * Tapping a row formats that stop's start and end times in UTC, keeps them in the static fields,
 * and opens StopPosition with the device, the time window and the position id.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Adapter.StopReportAdapter;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Report.Stops;
import com.rallato.rallato.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StopReport extends AppCompatActivity{

    /**
     * Static, so these hold the times of the row tapped last, are shared by every instance, and
     * keep their values after this screen closes.
     */
    public static String startFrom = "";
    public static String endTo = "";
    Context context = this;
    public String start;
    public String end;
    private long deviceId;
    /**
     * Each successful answer is appended here and never cleared, so the list grows if the request
     * is made again.
     */
    ArrayList<Stops> myList = new ArrayList<>();
    private ListView reportList;
    private String name;
    private ProgressDialog progress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Stop Report");
        reportList = findViewById(R.id.stopReportView);
        Button fullView = findViewById(R.id.full_view);
        // Long.parseLong throws NumberFormatException when the "deviceId" extra is missing or not
        // numeric, so callers must always send it as a numeric string.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start");
        end = getIntent().getStringExtra("end");
        fetchStops();
        // The dialog stays up until onSuccess dismisses it, or until the user cancels it, which
        // setCancelable(true) allows.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
    }

    private void fetchStops(){
        Log.e("Fetch Stop", "Fetch Stop");
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The start and end extras are passed to the request exactly as received, with no
                // parsing or check here.
                Call<List<Stops>> stopCall = service.getStops(deviceId, start, end);
                stopCall.enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(@NonNull Response<List<Stops>> response) {
                        if (response.body() != null) {
                            // If the body is empty or every entry is null, these keep their
                            // defaults and the header shows no name and "0hr 0Min".
                            long duration = 0;
                            String deviceName = null;
                            // The last stop in the list supplies the shown duration and device name
                            for (Stops stop :
                                    response.body()) {
                                if (stop != null) {
                                    duration = stop.getDuration();
                                    deviceName = stop.getDeviceName();
                                }
                            }
                            TextView durationView = findViewById(R.id.txtStopDuration);
                            TextView deviceNameView = findViewById(R.id.deviceName);
                            deviceNameView.setText(deviceName);
                            // Duration is in milliseconds, and integer division drops the rest:
                            // 5,400,000 / 3,600,000 gives "1hr", while 5,400,000 % 3,600,000 =
                            // 1,800,000, and / 60,000 gives "30Min", so the header reads "1hr
                            // 30Min".
                            String hours = duration/3600000 + "hr";
                            String min = duration%3600000/(60*1000) + "Min";

                            durationView.setText(hours + " " + min);
                            myList.addAll(response.body());
                            Log.e("Size", String.valueOf(myList.size()));
                            // A new adapter is built over the whole accumulated list on each
                            // success.
                            reportList.setAdapter(new StopReportAdapter(context, myList));
                            reportList.setOnItemClickListener(new stopReportClick());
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

    private class stopReportClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is read back from the adapter by its position and cast to Stops.
            Stops stop = (Stops) reportList.getAdapter().getItem(position);
            // 'Z' is a literal here, and it is true only because the zone is set to UTC next, so a
            // stop at 14:05:00 UTC is written as "...T14:05:00Z".
            SimpleDateFormat formatGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",  Locale.ENGLISH);
            formatGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
            startFrom = formatGMT.format(stop.getStartTime());
            endTo = formatGMT.format(stop.getEndTime());
            long positionId = stop.getPositionId();
            Intent intent = new Intent(StopReport.this, StopPosition.class);
            intent.putExtra("name", stop.getDeviceName());
            // The ids travel as strings, so StopPosition has to parse "device_Id" and "posId" back
            // into numbers.
            intent.putExtra("device_Id", String.valueOf(deviceId));
            intent.putExtra("startTimeMap", startFrom);
            intent.putExtra("endTimeMap", endTo);
            intent.putExtra("title", "Position" );
            intent.putExtra("posId", String.valueOf(positionId));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still shown would leak with this window, and a later answer's dismiss throws.
        progress.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
