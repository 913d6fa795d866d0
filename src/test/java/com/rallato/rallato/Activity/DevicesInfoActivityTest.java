/*
 * Robolectric tests of device info opened from the map. prepare seeds the ServerBase server's
 * data; open() clicks Van 1's marker and the device-info button, then starts DevicesInfoActivity
 * with the intent this produces. One test checks that a read-only user gets no send-command
 * button. The other checks the shown fields and stop total, then the send-command dialog: an early
 * send, and a custom command whose answer arrives after the dialog has closed. Last, it checks
 * that a destroyed activity stops rewriting its views.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.rallato.rallato.Fragment.DevicesFragmentTest;
import com.rallato.rallato.Fragment.MapFragmentTest;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.Callable;

public class DevicesInfoActivityTest extends ServerBase {

    /**
     * Lets prepare see the running test's name, so readOnly* tests get a read-only user.
     */
    @Rule
    public TestName name = new TestName();

    // Van 1 stopped twice today: 1 h 30 min and 30 min; its last fix, at 20 knots, is 1 h old. The
    // user is read-only for readOnly* tests.
    @Override
    protected void prepare(ObjectNode data) {
        ((ObjectNode) data.get("positions").get(3)).put("fixTime", Instant.now().minusSeconds(3620).toString()).put("speed", 20.0);
        // Start of today in the system zone, so the two stops at 00:01 and 00:02 both fall on
        // today's date whenever the test runs.
        ZonedDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        ObjectNode stop = (ObjectNode) data.get("stops").get(0);
        // Set before the deepCopy below, so the copy also starts today. The copy then gets 1800000
        // ms (30 min) and starts a minute later, so 1 h 30 min plus 30 min gives the "2hr 0Min"
        // the test waits for.
        stop.put("startTime", today.plusMinutes(1).toOffsetDateTime().toString());
        ((ArrayNode) data.get("stops")).add(stop.deepCopy().put("duration", 1800000)
                .put("startTime", today.plusMinutes(2).toOffsetDateTime().toString()));
        ((ObjectNode) data.get("user")).put("readonly", name.getMethodName().startsWith("readOnly"));
    }

    // Selects Van 1's marker on the map and opens device info.
    private ActivityController<DevicesInfoActivity> open() throws Exception {
        // DevicesFragmentTest.main starts MainActivity on the monitor item.
        MainActivity main = DevicesFragmentTest.main(R.id.monitor);
        GoogleMap map = MapFragmentTest.mapOf(main.getSupportFragmentManager());
        for (Marker marker : map.getMarkers()) {
            // Uses Long.valueOf(1).equals because a tag is an Object, and a boxed Long never
            // equals an Integer 1.
            if (Long.valueOf(1).equals(marker.getTag())) {
                map.getOnMarkerClickListener().onMarkerClick(marker);
            }
        }
        main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView().findViewById(R.id.device_info).performClick();
        // The button's click should start DevicesInfoActivity; the shadow hands back the intent
        // without starting it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The id travels as a String extra, so it compares as "1" and not as 1L.
        assertEquals("1", intent.getStringExtra("deviceId"));
        // setup() runs create, start, resume and visible, so the views exist before the tests look
        // them up.
        return Robolectric.buildActivity(DevicesInfoActivity.class, intent).setup();
    }

    @Test
    public void readOnlyUserGetsNoSendCommand() throws Exception {
        assertEquals(View.GONE, open().get().findViewById(R.id.send_command).getVisibility());
    }

    @Test
    public void deviceInfoFromTheMapShowsTheDeviceAndSendsACommand() throws Exception {
        ActivityController<DevicesInfoActivity> screen = open();
        final DevicesInfoActivity activity = screen.get();
        final TableLayout table = activity.findViewById(R.id.deviceAttr);
        // The table and stop duration fill in from server answers that come after setup, so the
        // test waits rather than asserting at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five rows, plus the 2-hour total of the two stops seeded in prepare.
                return table.getChildCount() == 5 && "2hr 0Min".equals(text(activity, R.id.stopDuration));
            }
        });
        assertEquals("Van 1", text(activity, R.id.deviceName));
        assertEquals("GT06", text(activity, R.id.txtDeviceModel));
        assertEquals("+390200000001", text(activity, R.id.txtSimNumber));
        assertEquals("122.60 km", text(activity, R.id.txtOdometer));
        assertEquals("45.48000", text(activity, R.id.txtLat));
        assertEquals("9.21500", text(activity, R.id.txtLng));
        assertEquals("NE", text(activity, R.id.txtDirection));
        assertEquals("Viale Monza 80, Milano", text(activity, R.id.txtAddress));
        // Rows are scanned instead of indexed, so the check doesn't depend on where the Hours row
        // sits; cell 0 holds the label and cell 2 the value.
        boolean hours = false;
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            hours |= "Hours".equals(((TextView) row.getChildAt(0)).getText().toString())
                    && "2 hr".equals(((TextView) row.getChildAt(2)).getText().toString());
        }
        assertEquals(true, hours);

        View send = activity.findViewById(R.id.send_command);
        // Visible because prepare set readonly to false for names not starting with readOnly.
        assertEquals(View.VISIBLE, send.getVisibility());
        // Send tapped before the command types have come, then closed: nothing is sent.
        send.performClick();
        // Makes the dialog fragment findable by its tag straight away.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment early = (DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        // Send pressed before the command types have come. The test requires only that nothing
        // goes out, which the later commands.get(0) check proves.
        early.getDialog().findViewById(R.id.button_send).performClick();
        early.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        // Opens a fresh dialog after the first is gone; idling the looper lets its posted work
        // run.
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag")).getDialog();
        final Spinner commands = dialog.findViewById(R.id.commands);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter appears once the command types have come from the server.
                return commands.getAdapter() != null;
            }
        });
        // Five entries, with "Engine Stop" at position 1.
        assertEquals(5, commands.getAdapter().getCount());
        assertEquals("Engine Stop", commands.getAdapter().getItem(1).toString());
        View root = dialog.getWindow().getDecorView();
        // Gives the dialog's views a real 800×800 size before the looper runs posted work and
        // custom_command's visibility is checked.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 800);
        shadowOf(Looper.getMainLooper()).idle();
        EditText custom = dialog.findViewById(R.id.custom_command);
        // custom_command must be visible to take the text that is sent as data.
        assertEquals(View.VISIBLE, custom.getVisibility());
        custom.setText("setdigout 1");
        dialog.findViewById(R.id.button_send).performClick();
        // Closed while the command is on its way: its answer still shows.
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag")).dismiss();
        // The dialog is gone before the answer arrives.
        activity.getFragmentManager().executePendingTransactions();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The toast still appears even though the dialog that sent the command has been
                // dismissed.
                return "Command sent".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The first stored command is the custom one, so the early send stored none.
        JsonNode command = server.data().get("commands").get(0);
        assertEquals(1, command.get("deviceId").asLong());
        assertEquals("custom", command.get("type").asText());
        // The typed text lands in attributes.data, the key that Extensible.set names for a
        // command.
        assertEquals("setdigout 1", command.get("attributes").get("data").asText());

        // Closed, it asks the server no more.
        screen.pause().stop().destroy();
        ((TextView) activity.findViewById(R.id.deviceName)).setText("");
        // Lets 6 s of main-looper time pass and gives background work 500 ms. Any refresh still
        // running would then have rewritten deviceName, which was blanked after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Still blank, so nothing updated the views after destroy.
        assertEquals("", text(activity, R.id.deviceName));
    }

    /**
     * Reads a TextView's current text as a String for the assertions.
     */
    private static String text(DevicesInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
