/*
 * Robolectric tests of the report tab against the test server. Each test opens MainActivity, waits
 * for the map tab to load its markers and switches the bottom navigation to the report tab. It
 * then picks the device named Van 1 and a custom range of the 1st and 2nd, and reads the Intent
 * that the report button starts. Setup fixes the default time zone to Asia/Kolkata (UTC+5:30) so
 * the expected UTC instants do not depend on the machine, and the zone is restored after each
 * test. Two tests also start the report activity from that Intent and follow a list row to the
 * next screen.
 */
package com.rallato.rallato.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallato.rallato.Activity.DrawTrip;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.ReportActivity;
import com.rallato.rallato.Activity.StopPosition;
import com.rallato.rallato.Activity.StopReport;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class ReportTest extends ServerBase {

    /**
     * The JVM-wide default zone is saved when the test instance is built, before openReportTab
     * changes it, so restoreZone can put it back and later tests do not inherit Asia/Kolkata.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity main;
    private View view;

    /**
     * Runs from ServerBase.startServer before the server is built from the data, so the app
     * receives the reordered list.
     */
    @Override
    protected void prepare(ObjectNode data) {
        // Devices (and so latest positions) in the order 3, 2, 1: the spinner names come in that
        // order, not in id order.
        ArrayNode devices = (ArrayNode) data.get("devices");
        // Worked order for three entries A, B, C: this line gives C, A, B and the next gives C, B,
        // A, so three entries end up reversed.
        devices.insert(0, devices.remove(2));
        devices.insert(1, devices.remove(2));
    }

    @Before
    public void openReportTab() throws Exception {
        // A zone away from UTC, so local midnight differs from the UTC one.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // setup() drives the activity through create, start and resume, so the map tab fragment
        // already sits in content_layout here.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map tab, shown first, loads its markers before the report tab replaces it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The callback writes through an array slot because the anonymous class may only
                // capture effectively final locals.
                map[0] = googleMap;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled by waitFor after each idle of the main looper; three or more markers
                // means the device positions have reached the map.
                return map[0] != null && map[0].getMarkers().size() >= 3;
            }
        });
        // Runs tasks still queued on the main looper so the map tab has settled before the tab
        // switch.
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.report);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is re-read on every poll because the report fragment replaces the map
                // one asynchronously and has no view until it is created.
                view = main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
                // Three spinner entries means the device list from the server has arrived.
                return view != null && ((Spinner) view.findViewById(R.id.selectDevice)).getCount() == 3;
            }
        });
        Spinner devices = view.findViewById(R.id.selectDevice);
        // Because prepare reversed the devices, Van 1 is last, at index 2; the later Intents show
        // that it carries device id 1.
        assertEquals("Van 1", devices.getItemAtPosition(2));
        devices.setSelection(2);
        view.findViewById(R.id.radioCustom).performClick();
        // Start day is the 1st and end day the 2nd; every test begins from this range.
        pickDate(R.id.startDate, 1);
        pickDate(R.id.txtEndDate, 2);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void pickDate(int button, int day) {
        view.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 5 is June; only the day changes between calls.
        dialog.updateDate(2025, 5, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushes callbacks posted after the positive button, so the chosen date reaches the
        // fragment before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickTime(int button, int hour, int minute) {
        view.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on the 24-hour clock; the looper is idled later, in get().
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Intent get(int type) throws Exception {
        ((Spinner) view.findViewById(R.id.selectReport)).setSelection(type);
        // Spinner selection callbacks are posted, so the looper is idled to let the fragment see
        // the new type before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.button1).performClick();
        // Robolectric hands back the latest Intent started from main and removes it from its
        // queue, or returns null if nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void click(ListView list, int row) {
        // A row view is built from the adapter and passed with the row number as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void tripsOfThePickedDaysForThePickedDevice() throws Exception {
        Intent intent = get(0);
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("deviceId"));
        assertEquals("Van 1", intent.getStringExtra("DeviceName"));
        assertEquals("Trips", intent.getStringExtra("type"));
        // From 00:00 of 1 June to the end of 2 June, local time, in UTC.
        assertEquals("2025-05-31T18:30:00Z", intent.getStringExtra("start"));
        assertEquals("2025-06-02T18:30:00Z", intent.getStringExtra("end"));

        final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        final ListView trips = report.findViewById(R.id.txtReportView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting on both the adapter and the end odometer text lets the list and the
                // summary load before any field is read.
                return trips.getAdapter() != null
                        && ((TextView) report.findViewById(R.id.txtendOdometer)).length() > 0;
            }
        });
        // Summary of positions 1 to 4: speeds 0, 21.6, 27, 0 knots.
        assertEquals("Van 1", ((TextView) report.findViewById(R.id.deviceName)).getText().toString());
        // The top speed of 27 knots converts at 1.852 km/h per knot to 50.004, shown as 50.0.
        assertEquals("50.0 Km/hr", ((TextView) report.findViewById(R.id.txtMaxSpeed)).getText().toString());
        assertEquals("22.22 Km/hr", ((TextView) report.findViewById(R.id.txtAvgSpeed)).getText().toString());
        assertEquals("2 Km", ((TextView) report.findViewById(R.id.txtDistance)).getText().toString());
        // One hour, matching the 08:00 to 09:00 UTC bounds that the trip row passes on below.
        assertEquals("1hr 0Min", ((TextView) report.findViewById(R.id.txtEngineHr)).getText().toString());
        assertEquals("120.00 km", ((TextView) report.findViewById(R.id.txtstartOdometer)).getText().toString());
        assertEquals("122.60 km", ((TextView) report.findViewById(R.id.txtendOdometer)).getText().toString());
        assertEquals(1, trips.getCount());

        // Tapping the row opens DrawTrip with that trip's own start and end rather than the report
        // range.
        click(trips, 0);
        Intent trip = shadowOf(report).getNextStartedActivity();
        assertEquals(DrawTrip.class.getName(), trip.getComponent().getClassName());
        assertEquals("1", trip.getStringExtra("device_Id"));
        assertEquals("2025-06-02T08:00:00Z", trip.getStringExtra("startTimeMap"));
        assertEquals("2025-06-02T09:00:00Z", trip.getStringExtra("endTimeMap"));
        // The full view button opens DrawTrip for the whole report range, so it passes the same
        // UTC bounds as the report Intent.
        report.findViewById(R.id.full_view).performClick();
        trip = shadowOf(report).getNextStartedActivity();
        assertEquals("2025-05-31T18:30:00Z", trip.getStringExtra("startTimeMap"));
        assertEquals("2025-06-02T18:30:00Z", trip.getStringExtra("endTimeMap"));
    }

    @Test
    public void pickedTimesRefineTheDaysAndStopsOpenTheirPosition() throws Exception {
        // Start time 12:05 local on the 1st, minus 5 h 30 min, is 06:35 UTC; the end keeps the
        // end-of-day bound of the 2nd.
        pickTime(R.id.startTime, 12, 5);
        // Report spinner index 2 opens the stop report, and index 0 opens the trips report.
        Intent intent = get(2);
        assertEquals(StopReport.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("deviceId"));
        assertEquals("2025-06-01T06:35:00Z", intent.getStringExtra("start"));
        assertEquals("2025-06-02T18:30:00Z", intent.getStringExtra("end"));

        final StopReport stops = Robolectric.buildActivity(StopReport.class, intent).setup().get();
        final ListView list = stops.findViewById(R.id.stopReportView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(1, list.getCount());
        assertEquals("1hr 30Min", ((TextView) stops.findViewById(R.id.txtStopDuration)).getText().toString());
        click(list, 0);
        Intent position = shadowOf(stops).getNextStartedActivity();
        assertEquals(StopPosition.class.getName(), position.getComponent().getClassName());
        // The stop row passes its position id, here 4, to StopPosition.
        assertEquals("4", position.getStringExtra("posId"));
    }

    @Test
    public void timesPickedBeforeAnyDateAreTodayThenMoveToThePickedDates() throws Exception {
        // Today followed by Custom leaves the custom range without picked dates, so the times
        // chosen next fall on the current local day.
        view.findViewById(R.id.radioToday).performClick();
        view.findViewById(R.id.radioCustom).performClick();
        // 09:05 and 20:00 local become 03:35 and 14:30 UTC on the same day after subtracting 5 h
        // 30 min.
        pickTime(R.id.startTime, 9, 5);
        pickTime(R.id.endTimetxt, 20, 0);
        Intent intent = get(0);
        // Today is taken in Asia/Kolkata, the zone the app sees, so the expected day matches the
        // app's date.
        String today = LocalDate.now(ZoneId.of("Asia/Kolkata")).toString();
        assertEquals(today + "T03:35:00Z", intent.getStringExtra("start"));
        assertEquals(today + "T14:30:00Z", intent.getStringExtra("end"));
        // Picking dates after the times keeps the times and moves them onto the 1st and 2nd.
        pickDate(R.id.startDate, 1);
        pickDate(R.id.txtEndDate, 2);
        intent = get(0);
        assertEquals("2025-06-01T03:35:00Z", intent.getStringExtra("start"));
        assertEquals("2025-06-02T14:30:00Z", intent.getStringExtra("end"));
    }
}
