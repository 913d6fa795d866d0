/*
 * Drives the report configuration dialog that the map screen's report menu opens, then follows its
 * result into ReportActivity and StopPosition. prepare adds two connection events to the server
 * data that ServerBase's hook lets each test seed, so the test can check that the events report
 * leaves them out. The test sets the JVM's default zone to New York, picks start and end times and
 * dates through the picker dialogs, and checks the instants the dialog builds. restoreZone puts
 * the earlier default zone back after each test, because the test changes a process-wide setting.
 */
package com.rallato.rallato.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.google.android.gms.maps.model.Marker;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.ReportActivity;
import com.rallato.rallato.Activity.StopPosition;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class ReportConfigureTest extends ServerBase {

    /**
     * Read when the test object is built, before the test changes the default, so restoreZone can
     * put back the zone that was in force.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private View view;

    @Override
    protected void prepare(ObjectNode data) {
        // Connection events of the same device, which the events report leaves out.
        ArrayNode events = (ArrayNode) data.get("events");
        events.addObject().put("id", 6).put("type", "deviceOffline").put("deviceId", 1).put("positionId", 2)
                .put("serverTime", "2025-06-02T08:10:00.000+00:00");
        events.addObject().put("id", 7).put("type", "deviceOnline").put("deviceId", 1).put("positionId", 2)
                .put("serverTime", "2025-06-02T08:11:00.000+00:00");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Hands back the map only once it also carries at least one marker, so callers know the screen
     * has placed its positions and not just created the map. The one-element array lets the
     * anonymous callback store the map, because it can only capture effectively final locals.
     */
    private static GoogleMap map(SupportMapFragment fragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null && map[0].getMarkers().size() >= 1;
            }
        });
        return map[0];
    }

    @Test
    public void eventsOfTheDeviceUntilThePickedEndTime() throws Exception {
        // Set before the activity is built, so everything the screen formats or parses with the
        // default zone uses New York.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the map tab load, as it has when its menu starts the dialog.
        map((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().findFragmentById(R.id.map));
        // Runs the tasks queued on the main looper so the map tab has finished settling before the
        // dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle bundle = new Bundle();
        bundle.putString("deviceID", "1");
        bundle.putString("deviceName", "Van 1");
        ReportConfigure reportConfigure = new ReportConfigure();
        reportConfigure.setArguments(bundle);
        // Shown through the platform fragment manager under the same tag that MapFragmentTest
        // looks up after using the report menu item.
        reportConfigure.show(main.getFragmentManager().beginTransaction(), "Report_Configure");
        shadowOf(Looper.getMainLooper()).idle();
        view = reportConfigure.getView();

        // Choosing the custom range is what makes the start and end pickers the source of the
        // range.
        view.findViewById(R.id.radioCustom).performClick();
        // A start time picked before any date is today's.
        view.findViewById(R.id.startTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ZoneId zone = ZoneId.of("America/New_York");
        // The expected date comes from LocalDate.now in New York, not UTC, so the check still
        // holds when the two zones are on different days.
        assertEquals(LocalDate.now(zone).atTime(9, 5).atZone(zone).toInstant().toString(), ReportConfigure.startFrom);
        // Then it moves to the date picked; so does an end time picked before the end date.
        view.findViewById(R.id.startDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 5 is June: the range starts on 2025-06-01.
        date.updateDate(2025, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 09:05 on 2025-06-01 in New York is daylight time, UTC minus 4, which gives 13:05 UTC.
        assertEquals("2025-06-01T13:05:00Z", ReportConfigure.startFrom);
        view.findViewById(R.id.endTimetxt).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(12, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view.findViewById(R.id.txtEndDate).performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, 5, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) view.findViewById(R.id.selectReport)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.button1).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("deviceId"));
        assertEquals("Van 1", intent.getStringExtra("DeviceName"));
        assertEquals("Events", intent.getStringExtra("type"));
        assertEquals("2025-06-01T13:05:00Z", intent.getStringExtra("start"));
        // The end time of 12:30 was picked before its date, 2025-06-02; at UTC minus 4 that is
        // 16:30 UTC.
        assertEquals("2025-06-02T16:30:00Z", intent.getStringExtra("end"));

        final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        final ListView events = report.findViewById(R.id.txtEventView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.getAdapter() != null;
            }
        });
        // ignitionOn, geofenceExit, alarm, ignitionOff; not deviceOffline nor deviceOnline.
        assertEquals(4, events.getCount());
        // Builds the first row straight from the adapter. The time is shown as day-month-year with
        // a 12-hour clock.
        View row = events.getAdapter().getView(0, null, events);
        assertEquals("Event :- Ignition on", ((TextView) row.findViewById(R.id.txtEventType)).getText().toString());
        assertEquals("Time :- 02-06-2025 04:00:01 AM", ((TextView) row.findViewById(R.id.txtEventTime)).getText().toString());

        // Clicks the third row. Its intent names position 3, which StopPosition then loads.
        events.performItemClick(events.getAdapter().getView(2, null, events), 2, 2);
        intent = shadowOf(report).getNextStartedActivity();
        assertEquals(StopPosition.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("posId"));
        StopPosition position = Robolectric.buildActivity(StopPosition.class, intent).setup().get();
        // Reuses the helper, so the marker is read only after the StopPosition map has placed it.
        Marker marker = map((SupportMapFragment) position.getSupportFragmentManager().findFragmentById(R.id.mapView1))
                .getMarkers().get(0);
        assertEquals(45.4785, marker.getPosition().latitude, 1e-9);
        assertEquals("Van 1", marker.getTitle());
        // The snippet is passed as the failure message. Only its ending is fixed: the address
        // follows whatever the snippet puts first.
        assertTrue(marker.getSnippet(), marker.getSnippet().endsWith("Address: Viale Monza 50, Milano"));
    }
}
