/*
 * Tests the maintenance screens against the test server. The list creates entries through a dialog
 * and deletes them through a confirm. The devices screen filters and opens a device, and the
 * per-device list links or unlinks entries with switches. Launch intents and rows come from
 * GeofenceTest helpers. Every change is checked in server.data(), whose maintenance and
 * permissions arrays the screens write. prepare reads the running test's name, so a test whose
 * name starts with "empty" runs on an empty maintenance array.
 */
package com.rallato.rallato.Activity;

import static com.rallato.rallato.Activity.GeofenceTest.fromSettings;
import static com.rallato.rallato.Activity.GeofenceTest.row;
import static com.rallato.rallato.Activity.GeofenceTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.concurrent.Callable;

public class MaintenanceTest extends ServerBase {

    /**
     * Gives prepare the name of the running test, which it uses to choose the data.
     */
    @Rule
    public TestName test = new TestName();

    @Override
    protected void prepare(ObjectNode data) {
        // A test whose name starts with "empty" gets a fresh, empty maintenance array, while the
        // others see two entries.
        if (test.getMethodName().startsWith("empty")) {
            data.putArray("maintenance");
        }
        // Van 1 online, moving, its fix 1 min 5 s old.
        ((ObjectNode) data.get("positions").get(3)).put("fixTime", Instant.now().minusSeconds(65).toString()).put("speed", 10.0);
    }

    /**
     * Opens the list from the settings screen's intent and returns only once it shows count rows.
     */
    private MaintenanceListActivity openList(int count) throws Exception {
        MaintenanceListActivity list = Robolectric.buildActivity(MaintenanceListActivity.class,
                fromSettings(MaintenanceSettingListActivity.class, R.id.geoSetting)).setup().get();
        waitFor(rows(list, count));
        return list;
    }

    /**
     * Types text into one field and presses save, then returns the latest toast. While a field is
     * still empty, that toast is the validation message.
     */
    private String save(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.save).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listCreatesAndDeletesAndMenuOpensAttach() throws Exception {
        MaintenanceListActivity list = openList(2);
        shadowOf(list).clickMenuItem(R.id.create);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fields are filled one per call, so each save shows the message for the next empty field.
        // The fourth save goes through.
        assertEquals("Enter Name", save(dialog, R.id.edtDesc, "odometer"));
        assertEquals("Enter Start", save(dialog, R.id.edtName, "Tyres"));
        assertEquals("Enter Period", save(dialog, R.id.edtStart, "5"));
        save(dialog, R.id.edtPeriod, "20");
        waitFor(rows(list, 3));
        JsonNode created = server.data().get("maintenance").get(2);
        assertEquals("Tyres", created.get("name").asText());
        assertEquals("odometer", created.get("type").asText());
        // Start and period are stored times 1000, so 5 becomes 5000 and 20 becomes 20000.
        assertEquals(5000, created.get("start").asLong());
        assertEquals(20000, created.get("period").asLong());

        // The menu icon of row 0 opens a delete confirm that names that entry.
        row((RecyclerView) list.findViewById(R.id.listView), 0).itemView.findViewById(R.id.ivMore).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to want to delete Oil change", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(rows(list, 2));
        assertEquals("Service", server.data().get("maintenance").get(0).get("name").asText());
        // Both rows deleted, the second before the first is answered.
        for (int i = 0; i < 2; i++) {
            row((RecyclerView) list.findViewById(R.id.listView), i).itemView.findViewById(R.id.ivMore).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(rows(list, 0));
        assertEquals(0, server.data().get("maintenance").size());
        shadowOf(list).clickMenuItem(R.id.create);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText("Tyres");
        ((EditText) dialog.findViewById(R.id.edtStart)).setText("5 km");
        // Start text with a unit does not save: the general message shows and nothing reaches the
        // server.
        assertEquals("Something is wrong", save(dialog, R.id.edtPeriod, "20"));
        assertEquals(0, server.data().get("maintenance").size());

        // The attach menu item leads to the devices screen.
        shadowOf(list).clickMenuItem(R.id.attach);
        assertEquals(MaintenanceDevicesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListSaysNoneCreated() throws Exception {
        openList(0);
        // With no entries the list shows a toast instead of rows, and that toast is waited for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No Any Maintenance Created".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void deviceSwitchesLinkAndUnlinkAndARecycledRowSendsNothing() throws Exception {
        AppCompatActivity devices = Robolectric.buildActivity(MaintenanceDevicesActivity.class,
                fromSettings(MaintenanceSettingListActivity.class, R.id.geoAttachSetting)).setup().get();
        // Typed before the rows load; every name holds a space.
        Menu menu = ((Toolbar) devices.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery(" ", false);
        waitFor(rows(devices, 3));
        View van = row((RecyclerView) devices.findViewById(R.id.listView), 0).itemView;
        assertTrue(((TextView) van.findViewById(R.id.viewStatus)).getText().toString().startsWith("Static 1min "));
        // Tapping a device passes its id as a string extra.
        van.findViewById(R.id.llData).performClick();
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("deviceId"));
        MaintenanceDeviceMaintenanceListActivity entries = Robolectric.buildActivity(
                MaintenanceDeviceMaintenanceListActivity.class, intent).setup().get();
        waitFor(rows(entries, 2));
        RecyclerView listView = entries.findViewById(R.id.listView);
        assertTrue(((Switch) row(listView, 0).itemView.findViewById(R.id.SwitchBtn)).isChecked());
        assertFalse(((Switch) row(listView, 1).itemView.findViewById(R.id.SwitchBtn)).isChecked());
        // The two conditions go to GeofenceTest.switches. The first holds once entries 2 and 1 are
        // both linked to device 1, and the second once entry 1 is unlinked again.
        GeofenceTest.switches(listView, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return linked(2) && linked(1);
            }
        }, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !linked(1);
            }
        });
        // A link that fails leaves the row unlinked.
        server.shutdown();
        row(listView, 0).itemView.findViewById(R.id.SwitchBtn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((Switch) row(listView, 0).itemView.findViewById(R.id.SwitchBtn)).isChecked();
            }
        });
    }

    /**
     * True when permissions holds a link from device 1 to the given maintenance id. asLong(-1)
     * keeps links without a maintenanceId from matching, and path() avoids nulls on missing
     * fields.
     */
    private boolean linked(long maintenance) {
        for (JsonNode link : server.data().get("permissions")) {
            if (link.path("deviceId").asLong() == 1 && link.path("maintenanceId").asLong(-1) == maintenance) {
                return true;
            }
        }
        return false;
    }
}
