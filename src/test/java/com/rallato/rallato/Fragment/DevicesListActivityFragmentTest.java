/*
 * Opens the devices list from the settings tab and tests it in DevicesActivity: a row's address,
 * IMEI and status, sharing, opening tracking, the edit dialog, and search. It reuses
 * DevicesFragmentTest.main to reach the settings tab and DevicesFragmentTest.row to find rows.
 * Before the real run, the test builds an activity and destroys it while the server's lock is
 * held, so that activity's answers arrive only after it is gone. The edit checks cover both the
 * values the dialog sends and the device fields it does not show, such as group, geofences and
 * fuel type, which must survive the save.
 */
package com.rallato.rallato.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rallato.rallato.Activity.DevicesActivity;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.TrackDeviceActivity;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.concurrent.Callable;

public class DevicesListActivityFragmentTest extends ServerBase {

    // Van 1 belongs to group 5 and geofences 1 and 2 and has a fuel type, which an edit must keep;
    // it moves at 20 knots with a fix 1 min 30 s old.
    @Override
    protected void prepare(ObjectNode data) {
        ((ObjectNode) data.get("positions").get(3)).put("fixTime", Instant.now().minusSeconds(90).toString()).put("speed", 20.0);
        ((ObjectNode) data.get("devices").get(0)).put("groupId", 5).putArray("geofenceIds").add(1).add(2);
        ((ObjectNode) data.get("devices").get(0).get("attributes")).put("fuelType", "diesel");
    }

    @Test
    public void settingsDevicesListsSharesOpensAndEdits() throws Exception {
        MainActivity main = DevicesFragmentTest.main(R.id.setting);
        main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView().findViewById(R.id.device).performClick();
        // The settings tab starts DevicesActivity through an intent, and the test replays that
        // intent to build the activity itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), intent.getComponent().getClassName());
        // Searched and left before the list has loaded (the server answers once the lock is
        // released): its late answers are let go.
        Menu menu;
        synchronized (server) {
            // Built, searched and destroyed while the lock is held, so no answer can reach this
            // activity before it is destroyed.
            ActivityController<DevicesActivity> early = Robolectric.buildActivity(DevicesActivity.class, intent).setup();
            menu = ((Toolbar) early.get().findViewById(R.id.toolbar)).getMenu();
            ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("car", false);
            early.pause().stop().destroy();
        }
        // A fresh activity from the same intent. Its list must show all 3 devices, with nothing of
        // the destroyed activity's "car" query carried over.
        final DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
        View van = DevicesFragmentTest.row(list, "Van 1");
        assertEquals("Viale Monza 80, Milano", ((TextView) van.findViewById(R.id.viewAddress)).getText().toString());
        assertEquals("IMEI :- 358000000000001", ((TextView) van.findViewById(R.id.textIMEI)).getText().toString());
        assertTrue(((TextView) van.findViewById(R.id.viewStatus)).getText().toString().startsWith("Static 1min"));

        van.findViewById(R.id.ivShare).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Van 1"));

        van.findViewById(R.id.llData).performClick();
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDeviceActivity.class.getName(), track.getComponent().getClassName());
        assertEquals("1", track.getStringExtra("deviceId"));

        van.findViewById(R.id.ivEdit).performClick();
        // The edit dialog is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 27 mph stored shows as 43 km/h.
        assertEquals("43", ((EditText) dialog.findViewById(R.id.editTextSpped)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        // With the name cleared, saving is refused with a toast.
        dialog.findViewById(R.id.save).performClick();
        assertEquals("Enter Vehicle Name", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText)).setText("Van 9");
        ((EditText) dialog.findViewById(R.id.editTextSpped)).setText("100");
        // Picks the bus category, which the server must store as "bus".
        dialog.findViewById(R.id.bus).performClick();
        dialog.findViewById(R.id.save).performClick();
        // The toast appears only once the server has answered the update.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Successfully updated".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        JsonNode device = server.data().get("devices").get(0);
        assertEquals("Van 9", device.get("name").asText());
        assertEquals("bus", device.get("category").asText());
        // 100 km/h is entered and stored in mph: 100 / 1.609344 ≈ 62.137.
        assertEquals(62.137, device.get("attributes").get("speedLimit").asDouble(), 0.001);
        assertEquals("diesel", device.get("attributes").get("fuelType").asText());
        assertEquals(5, device.get("groupId").asLong());
        assertEquals("[1,2]", device.get("geofenceIds").toString());
        // The list has reloaded, so the row is found under its new name and shows the bus icon for
        // its static status.
        van = DevicesFragmentTest.row(list, "Van 9");
        assertEquals(R.drawable.marker_bus_static,
                shadowOf(((ImageView) van.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());

        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("car", false);
        // On this activity the "car" query does filter, leaving just Car 2.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(DevicesFragmentTest.row(list, "Car 2"));
    }
}
