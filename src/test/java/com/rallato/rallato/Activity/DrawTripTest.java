/*
 * Robolectric tests of the trip screen, DrawTrip, run against the fixture server from ServerBase.
 * prepare adds two fixes dated yesterday, and start opens the screen with the extras a tapped trip
 * carries. map and open wait until the map is ready and then until all its markers are placed. The
 * tests then press the day buttons, the seek bar, the play toggle and the speed bar. They check
 * the polylines, the shown address, the seek bar's progress and the looper's queue of pending
 * tasks.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class DrawTripTest extends ServerBase {

    private DrawTrip trip;

    /**
     * Runs the main looper's tasks that fall due within this much virtual time, so timed playback
     * steps happen without real waiting.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    protected void prepare(ObjectNode data) {
        // Two fixes of Van 1 yesterday evening (UTC).
        String day = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
        ArrayNode positions = (ArrayNode) data.get("positions");
        for (int i = 0; i < 2; i++) {
            // The first two fixture positions are copied, so each new fix keeps all the other
            // fields of its source.
            ObjectNode position = positions.get(i).deepCopy();
            // For example, i = 0 gives id 100 and fixTime "<day>T20:10:00Z", and i = 1 gives id
            // 101 and "<day>T20:11:00Z".
            position.put("id", 100 + i).put("fixTime", day + "T20:1" + i + ":00Z");
            positions.add(position);
        }
    }

    // As ReportActivity opens a tapped trip.
    private void start() {
        // The device id travels as the string "1", and the window is one fixed hour.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawTrip.class)
                .putExtra("device_Id", "1").putExtra("name", "Van 1")
                .putExtra("startTimeMap", "2025-06-02T08:00:00Z").putExtra("endTimeMap", "2025-06-02T09:00:00Z");
        // setup() takes the activity through create, start and resume, so the map fragment exists
        // afterwards.
        trip = Robolectric.buildActivity(DrawTrip.class, intent).setup().get();
    }

    private GoogleMap map() throws Exception {
        // A one-element array lets the anonymous callback store the map, because captured locals
        // must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.mapView1)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Returns only once the callback has handed over the map, so callers never get null.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null;
            }
        });
        return map[0];
    }

    // The trip's map once it holds start and end, the 3 events up to 09:00:00, the stop, and the
    // moving marker.
    private GoogleMap open() throws Exception {
        start();
        final GoogleMap map = map();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 7 = start and end (2) + 3 events + 1 stop + 1 moving marker; fewer means the
                // route or its events have not all arrived.
                return map.getMarkers().size() == 7;
            }
        });
        return map;
    }

    @Test
    public void previousDayShowsThatWholeDay() throws Exception {
        // The old zone is kept so the finally block can restore it for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            final GoogleMap map = open();
            // One day back is yesterday, which holds only the two fixes from prepare; hence a
            // single polyline of 2 points.
            trip.findViewById(R.id.decrease).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 2;
                }
            });
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Before anything has loaded: the seek bar touched, then three quick day changes. Only the
    // last day (yesterday) is drawn, and the screen stays.
    @Test
    public void controlsBeforeTheRouteAndQuickDayChangesShowTheLastDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            start();
            // Simulates a drag on the seek bar before any route exists: start tracking, move to 1,
            // release.
            SeekBar seekBar = trip.findViewById(R.id.seekBar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar);
            seekBar.setProgress(1);
            listener.onStopTrackingTouch(seekBar);
            // Runs whatever the drag posted to the main thread before the day buttons are pressed.
            shadowOf(Looper.getMainLooper()).idle();
            // Back, forward, back: the net result is one day back (yesterday), reached through
            // three quick requests.
            trip.findViewById(R.id.decrease).performClick();
            trip.findViewById(R.id.increase).performClick();
            trip.findViewById(R.id.decrease).performClick();
            final GoogleMap map = map();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 2;
                }
            });
            // The answers for the first two days, let go, draw nothing later either.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Still one polyline of two points, so neither stale answer replaced or added a route.
            assertEquals(1, map.getPolylines().size());
            assertEquals(2, map.getPolylines().get(0).getPoints().size());
            // The screen must not have closed itself during the quick changes.
            assertFalse(trip.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tripIsDrawnAndPlayedBackAgainAfterItsEnd() throws Exception {
        final GoogleMap[] map = {open()};
        // The route for the trip's hour has 4 points.
        assertEquals(4, map[0].getPolylines().get(0).getPoints().size());
        final SeekBar seekBar = trip.findViewById(R.id.seekBar);
        final TextView address = trip.findViewById(R.id.address);
        // Playback draws a point at a time up to the one before the last.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances 1 s of looper time. Playback counts as finished once the
                // address is shown and no further task is queued, which getNextScheduledTaskTime
                // reports as zero.
                advance(1000);
                return address.getText().toString().equals("Viale Monza 50, Milano")
                        && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
            }
        });
        // Playback stops at progress 3.
        assertEquals(3, seekBar.getProgress());
        ((SeekBar) trip.findViewById(R.id.speed_bar)).setProgress(5);
        // The speed bar echoes its new value in a toast.
        assertEquals("5", ShadowToast.getTextOfLatestToast());

        // Pause, then play after the end: playback runs again from the first point.
        address.setText("");
        // The first click pauses and the second plays; since playback had reached the end, it
        // starts over and writes the address again.
        trip.findViewById(R.id.play).performClick();
        trip.findViewById(R.id.play).performClick();
        advance(5000);
        assertEquals("Viale Monza 50, Milano", address.getText().toString());

        // Paused, the seek bar moved to the last point: play has nothing more to draw.
        trip.findViewById(R.id.play).performClick();
        address.setText("");
        // Going through 0 makes the move to 3 a real change; setting a SeekBar to the value it
        // already has does not notify its listener.
        seekBar.setProgress(0);
        seekBar.setProgress(3);
        trip.findViewById(R.id.play).performClick();
        advance(5000);
        // Nothing was written, so play found no point left after 3.
        assertEquals("", address.getText().toString());

        // Paused, the bar dragged back and released: playback runs to the end, and the toggle then
        // pauses instead of playing once more.
        trip.findViewById(R.id.play).performClick();
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Wrapping the move in start and stop tracking makes it count as a drag the user released.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        listener.onStopTrackingTouch(seekBar);
        advance(5000);
        assertEquals("Viale Monza 50, Milano", address.getText().toString());
        // After the replay has finished this click pauses, so no further address is written.
        trip.findViewById(R.id.play).performClick();
        address.setText("");
        advance(5000);
        assertEquals("", address.getText().toString());
    }
}
