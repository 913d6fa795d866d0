/*
 * Tests the report screens that list a device's route and its stops. Each screen opens on a device
 * id and time range from its intent, fills a ListView from the server and opens StopPosition for a
 * tapped row. Both tests also build a second report for another device and destroy it before it is
 * answered. They then check that the dialog it showed was closed with it.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.concurrent.Callable;

public class ReportActivityTest extends ServerBase {

    /**
     * The list counts as ready once its adapter is set.
     */
    private static void waitForList(final ListView list) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
    }

    @Test
    public void routeListOpensThePositionOfARow() throws Exception {
        Locale locale = Locale.getDefault();
        // A decimal comma: the row speeds (21.6 knots) still show.
        Locale.setDefault(Locale.GERMANY);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                    .putExtra("deviceId", "1").putExtra("start", "2025-06-02T00:00:00Z")
                    .putExtra("end", "2025-06-03T00:00:00Z").putExtra("type", "Route").putExtra("DeviceName", "Van 1");
            ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
            final ListView route = report.findViewById(R.id.txtRoutView);
            waitForList(route);
            // Another device's report, left before its answer: its dialog goes with it.
            Robolectric.buildActivity(ReportActivity.class, new Intent(intent).putExtra("deviceId", "2"))
                    .create().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(4, route.getCount());
            // Clicking row 1 opens StopPosition with posId "2", the device id under the key
            // device_Id and the name taken from the DeviceName extra.
            route.performItemClick(route.getAdapter().getView(1, null, route), 1, 1);
            intent = shadowOf(report).getNextStartedActivity();
            assertEquals(StopPosition.class.getName(), intent.getComponent().getClassName());
            assertEquals("2", intent.getStringExtra("posId"));
            assertEquals("Van 1", intent.getStringExtra("name"));
            assertEquals("1", intent.getStringExtra("device_Id"));
            // Show on Map names the device for the trip's moving marker.
            report.findViewById(R.id.full_view).performClick();
            assertEquals("Van 1", shadowOf(report).getNextStartedActivity().getStringExtra("name"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aStopOpensWithTheDeviceOfItsReport() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopReport.class)
                .putExtra("deviceId", "1").putExtra("start", "2025-06-01T00:00:00Z").putExtra("end", "2025-06-03T00:00:00Z");
        StopReport stops = Robolectric.buildActivity(StopReport.class, intent).setup().get();
        // Another device's stop report (as from a notification's new main screen), left while it
        // loads.
        Robolectric.buildActivity(StopReport.class, new Intent(intent).putExtra("deviceId", "2"))
                .create().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView list = stops.findViewById(R.id.stopReportView);
        waitForList(list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("1", shadowOf(stops).getNextStartedActivity().getStringExtra("device_Id"));
    }
}
