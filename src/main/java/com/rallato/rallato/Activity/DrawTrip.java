/*
 * Shows one device's history for one day on a Google map and replays it. Once the map is ready, it
 * asks the web service for the day's events, stops and route, then draws event markers, stop
 * markers, start and end markers and a black polyline. Playback is the worker Runnable on the
 * activity's Handler: it reposts itself every markerSpeed ms. playCount is the shared cursor,
 * moved by the worker, the seek bar and the play toggle. Moving to another day goes through
 * clearMap, whose dayCount bump makes every answer to an earlier request return without drawing.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.APIService.WebServiceCallback;
import com.rallato.rallato.Fragment.MapFragment;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.Model.Position;
import com.rallato.rallato.Model.Report.DeviceEvent;
import com.rallato.rallato.Model.Report.Route;
import com.rallato.rallato.Model.Report.Stops;
import com.rallato.rallato.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/**
 * Activity responsible for drawing a route of vehicle movements
 */

public class DrawTrip extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Checked means the hybrid map with the satellite_e icon; unchecked means the normal map with
     * satellite_d, as set in updateMapType.
     */
    private ToggleButton mapLayer;
    /**
     * Unchecked means playing and checked means paused. The toggle flips its state before the
     * click listener runs, so playPause reads the new state.
     */
    private ToggleButton play;

    private GoogleMap map;//google map object
    /**
     * Keyed by device id. Only deviceId is ever used as a key here, so it holds at most the one
     * moving marker; clearMap empties it so the next frame adds a fresh one.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();// store markers for multiple devices
    /**
     * The moving marker the worker last placed, taken from markers each frame.
     */
    private Marker marker;// marker object designed for animation
    /**
     * Replaced by each events answer; null before the first answer or when a body is missing.
     */
    private List<DeviceEvent> eventSet;
    /**
     * Replaced by each route answer and read by the worker at index playCount; it stays null until
     * a route arrives.
     */
    private List<Route> routeSet; //all positions for device

    private ProgressDialog progress; //loading progress bar
    /**
     * Collects the route points for the polyline. clearMap empties it so a new day does not
     * continue the old line.
     */
    ArrayList<LatLng> points; //route polyline points

    /**
     * Set by fetchRoute to the first route point, where the start marker goes.
     */
    private static LatLng POINT_A; //holds position for starting point
    /**
     * Set by fetchRoute to the last route point, where the end marker goes.
     */
    private static LatLng POINT_B;//holds position for ending point

    /**
     * Icons swapped onto the play toggle to show whether playback is running.
     */
    ImageSpan pauseButton, playButton;
    /**
     * One step per route point, so its progress is a route index.
     */
    SeekBar seekBar;
    private long deviceId;
    public String devicesName="";
    /**
     * Delay in ms between frames, changed by the speed bar.
     */
    private int markerSpeed = 1000;
    /**
     * Index of the next route point the worker will read; it is reset to 0 by clearMap and by play
     * after the end.
     */
    private int playCount = 0;
    // Counts the day changes: an answer asked for before the last one is let go.
    private int dayCount = 0;
    public String start, endTo, startFrom;
    /**
     * Created with the activity on the main thread, so posted frames run on that thread and may
     * touch views.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and reads the intent. Data loading waits for onMapReady, because every
        // callback draws on the map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_trip_map);

        points = new ArrayList<>();//variable to hold route points

        Toolbar toolbar = findViewById(R.id.toolbar);//Set Toolbar as action bar
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mapLayer = findViewById(R.id.map_layer);
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
        play = findViewById(R.id.play);
        pauseButton = new ImageSpan(this, R.drawable.pause_button);
        play.setBackgroundDrawable(pauseButton.getDrawable());
        playButton = new ImageSpan(this, R.drawable.play_button);

        // The extra arrives as a string; Long.parseLong throws NumberFormatException if it is
        // missing or not a number.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        // startTimeMap and endTimeMap give the first window, used unchanged by the requests in
        // onMapReady.
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");
        // Shown until the route answer arrives; the user may cancel it.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView1);
        // Without this fragment, onMapReady never runs and nothing is fetched.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });

        //playback speed adjustment
        final SeekBar speed = findViewById(R.id.speed_bar);
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 4 gives 1000 - 400 = 600 ms between route points, and a
                // higher progress plays faster.
                markerSpeed = (1000 - (progress*100));
                // Shows the raw bar value, not the delay.
                Toast.makeText(getApplicationContext(), String.valueOf(progress), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Nothing to seek in while the route is still loading.
                if (routeSet == null) return;
                // The max is set on every change to the last route index: with 50 points it is 49.
                seekBar.setMax(routeSet.size()-1);
                // The loop leaves playCount at the dragged value, and the worker resumes there.
                // The worker's own setProgress calls also land here, writing back the value it
                // just set.
                for (int i = 1; i < routeSet.size(); i++) {
                    playCount = progress;//progress is the value seekBar is dragged to
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the chain while dragging so frames do not fight the thumb, and shows the
                // paused icon.
                handler.removeCallbacks(worker);
                play.setBackgroundDrawable(playButton.getDrawable());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the chain from the dragged index once the user releases the bar, and the
                // toggle shows it playing, as its icon does.
                play.setChecked(false);
                handler.post(worker);
                play.setBackgroundDrawable(pauseButton.getDrawable());
            }
        });

        // Starts at today and is moved a day at a time by both arrows, which share this one
        // instance.
        final Calendar calendar = Calendar.getInstance();
        // Format of the day label shown between the arrows.
        final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        final TextView dateTxt = findViewById(R.id.date_txt);
        // The label starts at today, even though the first window comes from the intent extras.
        start = df.format(calendar.getTime());
        dateTxt.setText(start);

        // The time of day is a literal in this pattern. Formatting and then parsing back yields
        // the chosen date at 00:00:00 in the device's local zone.
        final SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy 00:00:00",Locale.ENGLISH);
        // Writes instants in GMT with a literal Z, the form sent to the service. For a device at
        // UTC+2, local midnight comes out as 22:00:00 of the previous day.
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        ImageButton decrease = findViewById(R.id.decrease);
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears first so old drawings and playback go, and so dayCount is raised before
                // the new requests take their snapshot of it.
                clearMap();
                calendar.add(Calendar.DATE, -1);

                // The round trip through localFormat drops the current time of day: the window is
                // the chosen day, from its local midnight to the next.
                String formattedTime = localFormat.format(calendar.getTime());
                Date date = null;
                try {
                    // Parses back exactly the text that localFormat just wrote, so the result is
                    // local midnight of the chosen day.
                    date = localFormat.parse(formattedTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                start = df.format(calendar.getTime());
                startFrom = utcFormat.format(date);
                // The end is the start plus 86,400,000 ms, that is 24 hours.
                endTo = utcFormat.format(new Date(date.getTime() + 24 * 60 * 60 * 1000L));

                dateTxt.setText(start);

                // Three independent requests. Their answers may arrive in any order, and each
                // draws its own part.
                fetchEvent(deviceId, startFrom, endTo);
                fetchStops(deviceId, startFrom, endTo);
                fetchRoute(deviceId, startFrom, endTo);
            }
        });

        ImageButton increase = findViewById(R.id.increase);
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMap();
                // Moves one day forward. Nothing here limits how far forward, so days after today
                // can be requested too.
                calendar.add(Calendar.DATE, 1);

                String formattedTime = localFormat.format(calendar.getTime());
                Date date = null;
                try {
                    date = localFormat.parse(formattedTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Same window computation as the back arrow: local midnight in UTC, plus 24 hours.
                startFrom = utcFormat.format(date);
                endTo = utcFormat.format(new Date(date.getTime() + 24 * 60 * 60 * 1000L));
                start = df.format(calendar.getTime());

                dateTxt.setText(start);

                Date now = new Date();
                // Compares the day labels to see if the chosen day is today; the only effect is a
                // log line.
                if (df.format(now.getTime()).equals(start)){
                    Log.e("True","true");
                }

                fetchEvent(deviceId, startFrom, endTo);
                fetchStops(deviceId, startFrom, endTo);
                fetchRoute(deviceId, startFrom, endTo);
            }
        });
    }

    /**
     * play adjustment indicator
     */
    private void playPause() {
        // Checked after the click means the user asked to pause.
        if (play.isChecked()) {
            // Removing the pending post stops the chain after the frame already drawn.
            handler.removeCallbacks(worker);
            play.setBackgroundDrawable(playButton.getDrawable());
        }else {
            // After the end of the route, play starts again from the first point.
            if (routeSet != null && playCount >= routeSet.size()) playCount = 0;
            // Runs a frame on the next pass of the message loop; that frame then schedules the
            // rest.
            handler.post(worker);
            play.setBackgroundDrawable(pauseButton.getDrawable());
        }
    }

    /**
     * clean all var data
     */
    public void clearMap(){
        // Only forgets the reference; the marker itself disappears with map.clear.
        markers.clear();
        // Either list is still null before its first answer, or after an answer without a body.
        if (routeSet != null && !routeSet.isEmpty())
            routeSet.clear();
        if (eventSet != null)
            eventSet.clear();
        // Without this, the next route's polyline would start from the previous day's last point.
        points.clear();
        // Answers still on their way for the previous day are let go.
        dayCount++;
        // Stops any scheduled frame so playback does not continue over the cleared map.
        handler.removeCallbacks(worker);
        playCount = 0;
        // Removes every marker and the polyline. map is only set in onMapReady, so this needs the
        // map to be ready.
        map.clear();
    }

    /**
     * change map type
     */
    private void updateMapType() {
        // Before onMapReady there is no map, so the toggle changes only its own checked state.
        if (map == null) {
            return;
        }

        // Each branch swaps both the map type and the toggle's icon, so they stay paired.
        if (mapLayer.isChecked()) {
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    /**
     * Fetches the device's events in the window and, for each one, asks for its position;
     * drawMarker then draws that position labeled with the event type.
     */
    private void fetchEvent(final long deviceId, final String start, final String end){
        // Snapshot of the day this request belongs to, compared when the answer arrives.
        final int day = dayCount;
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getEvent(new long[] {deviceId}, start, end).enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        // The day has changed since the request, so this answer belongs to a
                        // cleared map.
                        if (day != dayCount) return;
                        eventSet = response.body();
                        if (eventSet != null){
                            for (int i = 0; i < eventSet.size(); i++){

                                long deviceId = eventSet.get(i).getDeviceId();
                                long positionId = eventSet.get(i).getPositionId();
                                String type = eventSet.get(i).getType();
                                // One position request per event. Markers appear as those answers
                                // come in, not in event order.
                                fetchPosition(deviceId, positionId, type);
                            }
                        }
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
     * Fetches the stops in the window and, for each one, requests its position so
     * fetchStopPosition can draw a stop marker showing how long it lasted.
     */
    private void fetchStops(final long deviceId, final String start, final String end){
        final int day = dayCount;
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getStops(deviceId, start, end).enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        // The user has moved to another day, so this answer is dropped.
                        if (day != dayCount) return;
                        if (response.body() != null) {
                            for (Stops stop : response.body()) {
                                // Null entries in the list are skipped; the others each start a
                                // position request.
                                if (stop != null) {
                                    long positionId = stop.getPositionId();
                                    long duration = stop.getDuration();
                                    fetchStopPosition(deviceId, positionId, duration);
                                }
                            }
                        }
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
     * Looks up one position by device and position id. Every non-null entry in the answer is drawn
     * with the event type passed in.
     */
    public void fetchPosition(final long deviceId, final long positionId, final String type){
        final int day = dayCount;
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId, positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        // The day is checked again here, so a position answer that arrives after a
                        // day change is dropped even though its event was current.
                        if (day != dayCount) return;
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null){
                                    drawMarker(position, type);
                                }
                            }
                        }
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
     * Like fetchPosition, but draws a stop marker whose snippet shows the stop's duration.
     */
    public void fetchStopPosition(final long deviceId, final long positionId, final long duration){
        final int day = dayCount;
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getPositions(deviceId, positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (day != dayCount) return;
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null){
                                    // 12-hour clock with AM/PM, in the device's default zone.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

                                    // Shows the literal "Loading..." when the position has no
                                    // address.
                                    String address = position.getAddress() == null ? "Loading..." : position.getAddress();
                                    double latitude = position.getLatitude();
                                    double longitude = position.getLongitude();
                                    Bitmap stopBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.stop)).getBitmap();
                                    // Scaled to 85 by 110 px, so stop-event markers differ from
                                    // the 80 by 80 end-of-route marker.
                                    stopBitmap = Bitmap.createScaledBitmap(stopBitmap, 85, 110, false);

                                    // duration is treated as milliseconds. For 5,400,000 ms, hours
                                    // = 1 and minutes = 1,800,000 / 60,000 = 30, which reads "1hr
                                    // 30Min". Leftover seconds are dropped.
                                    long hours = (duration / 3600000);
                                    long minutes = ((duration % 3600000) / 60000);
                                    String sHour = hours + "hr";
                                    String sMin = minutes + "Min";

                                    String stopDescription = getString(R.string.event)+": Vehicle Stopped\n"
                                            + getString(R.string.duration)+": "+ sHour + " "+ sMin +"\n"
                                            + getString(R.string.last_update)+": "+ simpleDateFormat.format(position.getFixTime())+"\n"
                                            + getString(R.string.address)+": "+ address;

                                    map.addMarker(new MarkerOptions()
                                            .position(new LatLng(latitude, longitude))
                                            .title(devicesName)
                                            .snippet(stopDescription)
                                            .icon(BitmapDescriptorFactory.fromBitmap(stopBitmap)));
                                }
                            }
                        }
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
     * Adds one event marker with a multi-line snippet, then installs the info window that shows
     * title and snippet.
     */
    public void drawMarker(final Position position, final String event){

        // The speed is converted from knots to km/h: 10 knots gives 18.52, shown as "18.5".
        double speedInKpm = position.getSpeed() * 1.852; //received speed in knot converter to km/h
        // Attributes are only read for the alarm type.
        Map<String, Object> attribute = position.getAttributes(); //all attr

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

        String address = position.getAddress() == null ? getString(R.string.app_loading) : position.getAddress();
        double latitude = position.getLatitude();
        double longitude = position.getLongitude();
        Bitmap markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.event_marker)).getBitmap();
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, 80, 80, false);

        String eventMsg = event;
        // alarm, ignitionOn and ignitionOff get localized text; any other type is shown as its raw
        // string. If the alarm attribute is missing, string concatenation prints "null".
        if (event.equals("alarm")){
            eventMsg = getString(R.string.alarm) + " " + attribute.get("alarm");
        }else if (event.equals("ignitionOn")){
            eventMsg = getString(R.string.ignition_on);
        }else if (event.equals("ignitionOff")){
            eventMsg = getString(R.string.ignition_off);
        }

        // String.format uses the default locale, so the decimal sign follows the device's
        // settings.
        String eventDescription = getString(R.string.event)+": "+ eventMsg +"\n"
                + getString(R.string.speed)+": "+ String.format("%.1f", speedInKpm) + " km/h\n"
                + getString(R.string.last_update)+": "+ simpleDateFormat.format(position.getFixTime()) +"\n"
                + getString(R.string.address)+": "+ address;

        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .title(devicesName)
                .snippet(eventDescription)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));

        // Each call installs a new adapter that replaces the previous one. It serves every marker
        // on the map, so route, stop and moving markers use this layout too.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker infoMarker) {
                // Inflated with no parent, since the map renders the returned view itself.
                View v = getLayoutInflater().inflate(R.layout.view_info, null);
                TextView tvTitle = v.findViewById(R.id.title);
                TextView tvDetails = v.findViewById(R.id.details);

                tvTitle.setText(infoMarker.getTitle());
                tvDetails.setText(infoMarker.getSnippet());
                return v;
            }

            @Override
            public View getInfoContents(Marker infoMarker) {
                // Only consulted when getInfoWindow returns null, which it never does here.
                return null;
            }
        });
    }

    /**
     * handle all animation here
     */
    private final Runnable worker = new Runnable() {
        // One frame: it reads the point at playCount and advances the cursor. If more points
        // remain, it schedules the next frame, moves the marker and camera, and updates the panel.
        @Override
        public void run() {

            // No route yet, or playback is past its end: nothing to draw.
            if (routeSet == null || playCount >= routeSet.size()) return;
            // The course is used as the marker's rotation, so the arrow faces the direction of
            // travel.
            float bearing = (float) routeSet.get(playCount).getCourse();
            double latitude = routeSet.get(playCount).getLatitude();
            double longitude = routeSet.get(playCount).getLongitude();

            double speedInKilometer = routeSet.get(playCount).getSpeed() * 1.852; //received speed in knot converter to km/h

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            Date timeOfPoint = routeSet.get(playCount).getFixTime();
            String address = routeSet.get(playCount).getAddress() == null ? getBaseContext().getResources().getString(R.string.app_loading) : routeSet.get(playCount).getAddress();

            // Advanced before the check, so the run that reads the final index ends the chain.
            // Play then restarts from 0 through playPause.
            playCount++;

            if (playCount < routeSet.size()){
                // Scheduled before drawing, so the delay runs from here and changes to markerSpeed
                // apply from the next frame on.
                handler.postDelayed(this, markerSpeed);

                Bitmap markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.navigation)).getBitmap();
                markerBitmap = Bitmap.createScaledBitmap(markerBitmap, 70, 72, false);
                LatLng position = new LatLng(latitude, longitude);

                // Null on the first frame and after clearMap; then a new marker is added.
                marker = markers.get(deviceId);
                if(marker == null) {
                    //add new movable marker
                    marker = map.addMarker(new MarkerOptions().title(devicesName).position(position).flat(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).rotation(bearing));

                    markers.put(deviceId, marker);

                }else {
                    marker.setPosition(position);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                    marker.setFlat(true);
                    marker.setTitle(devicesName);
                    MapFragment.animateMarker(position, marker, bearing);
                }

                // Keeps the bar's thumb in step with playback.
                seekBar.setProgress(playCount);
                //update camera position
                CameraPosition pos = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(map.getCameraPosition().zoom).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));

                ((TextView) findViewById(R.id.device_name)).setText(Objects.requireNonNull(marker.getTitle()));
                ((TextView) findViewById(R.id.status)).setText(getBaseContext().getResources().getString(R.string.speed)+ ": " + String.format("%.1f", speedInKilometer)+" km/h");
                ((TextView) findViewById(R.id.address)).setText(address);
                ((TextView) findViewById(R.id.last_update)).setText(getString(R.string.last_update) + " : "+ simpleDateFormat.format(timeOfPoint));
            }
        }
    };

    /**
     * get route for trip
     * @param deviceId user selected device id
     * @param start start date
     * @param end end date
     */
    private void fetchRoute(final long deviceId, final String start, final String end){
        // Fetches the route for the window. If it has points, it draws the start and end markers
        // and the polyline, then starts playback; if it is empty, it closes the screen.
        final int day = dayCount;
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getRoute(deviceId, start, end).enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        // The route belongs to a day already cleared, so it is ignored.
                        if (day != dayCount) return;
                        // A null body leaves routeSet null: nothing is drawn and the progress
                        // dialog stays up.
                        routeSet = response.body();
                        if (routeSet != null) {
                            if (!routeSet.isEmpty()) {
                                double positionALati = routeSet.get(0).getLatitude();
                                double positionALongi = routeSet.get(0).getLongitude();

                                // Index of the last point; with one point it is 0, so both markers
                                // sit on the same spot.
                                Integer finalPoint = routeSet.size()-1;
                                double positionBLati = routeSet.get(finalPoint).getLatitude();
                                double positionBLongi = routeSet.get(finalPoint).getLongitude();

                                Bitmap startBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.start)).getBitmap();
                                startBitmap = Bitmap.createScaledBitmap(startBitmap, 80, 80, false);

                                Bitmap stopBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.stop)).getBitmap();
                                stopBitmap = Bitmap.createScaledBitmap(stopBitmap, 80, 80, false);

                                //add first marker
                                POINT_A = new LatLng(positionALati, positionALongi);
                                map.addMarker(new MarkerOptions().position(POINT_A).title(getString(R.string.start_point))
                                        .icon(BitmapDescriptorFactory.fromBitmap(startBitmap)));

                                // Jumps without animation to the start at zoom 14; later frames
                                // keep whatever zoom is current.
                                CameraPosition cameraPosition = new CameraPosition.Builder().target(POINT_A).zoom(14).build();
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                //add second marker
                                POINT_B = new LatLng(positionBLati, positionBLongi);
                                map.addMarker(new MarkerOptions().position(POINT_B).title(getString(R.string.stop_point))
                                        .icon(BitmapDescriptorFactory.fromBitmap(stopBitmap)));

                                //draw the route line through all points
                                PolylineOptions lineOptions = new PolylineOptions().width(5).color(Color.BLACK);

                                // Adds every route point in order; points is empty here after
                                // clearMap, so the line holds one day only.
                                for (int i = 0; i < routeSet.size(); i++) {
                                    double latitude = routeSet.get(i).getLatitude();
                                    double longitude = routeSet.get(i).getLongitude();
                                    points.add(new LatLng(latitude, longitude));
                                }

                                lineOptions.addAll(points);
                                map.addPolyline(lineOptions);
                                progress.dismiss();
                                // Playback starts by itself from playCount, which is 0 for a new
                                // day. The play toggle is unchecked by then, and its pause icon
                                // matches.
                                handler.post(worker);

                            } else {
                                // An empty route closes the activity, including after the user
                                // steps to a day with no data.
                                progress.dismiss();
                                Toast.makeText(getBaseContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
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
     * Fits the camera to every point of the given polyline with 40 px of padding, then dismisses
     * the dialog. With no points, LatLngBounds.Builder.build throws IllegalStateException.
     */
    private void moveToBounds(PolylineOptions points) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        List<LatLng> latLngs = points.getPoints();
        for (int i = 0; i < latLngs.size(); i++) {
            bounds.include(latLngs.get(i));
        }
        int padding = 40; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
        map.animateCamera(cu);
        progress.dismiss();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on the fetch callbacks and clearMap can draw.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Traffic is turned off once the map has finished loading.
                map.setTrafficEnabled(false);
            }
        });
        // The requests start once the map is here: their callbacks draw on it.
        fetchEvent(deviceId, startFrom, endTo);
        fetchStops(deviceId, startFrom, endTo);
        fetchRoute(deviceId, startFrom, endTo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a hint to the runtime; the JVM decides whether to collect.
        Runtime.getRuntime().gc();
        // Stops the chain so no frame runs against the views of a destroyed activity.
        handler.removeCallbacks(worker);
        // A dialog still shown would leak with this window, and a later answer's dismiss throws.
        progress.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen and stops playback.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            handler.removeCallbacks(worker);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
