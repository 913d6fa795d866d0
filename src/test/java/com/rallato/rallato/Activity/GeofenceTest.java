/*
 * Robolectric tests of the geofence screens (the list, create, edit, the device list and a
 * device's geofence switches), run against the fixture server from ServerBase. prepare reshapes
 * the fixture by the prefix of the running test's name. The helpers open screens the way settings
 * does, lay out RecyclerView rows so their holders exist, and build waitFor conditions on row
 * counts, on a progress dialog being gone and on the server data. Results are checked both on
 * screen and in server.data() after each request.
 */
package com.rallato.rallato.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rallato.rallato.Fragment.DevicesFragmentTest;
import com.rallato.rallato.Fragment.MapFragmentTest;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.concurrent.Callable;

public class GeofenceTest extends ServerBase {

    /**
     * Gives prepare the name of the running test, so the fixture can differ between tests.
     */
    @Rule
    public TestName test = new TestName();

    /**
     * Two areas the edit screen cannot read as a circle; in the unread test, entry i belongs to
     * geofence i + 1 and must come back unchanged after a rename.
     */
    private static final String[] UNREAD = {"POLYGON ((45.46 9.19, 45.47 9.2, 45.46 9.21, 45.46 9.19))", "CIRCLE(45.48,9.215,150)"};

    @Override
    protected void prepare(ObjectNode data) {
        if (test.getMethodName().startsWith("empty")) {
            // putArray replaces the fixture's geofences with an empty array.
            data.putArray("geofences");
        }
        if (test.getMethodName().startsWith("unread")) {
            ((ObjectNode) data.get("geofences").get(0)).put("area", UNREAD[0]);
            ((ObjectNode) data.get("geofences").get(1)).put("area", UNREAD[1]);
        }
        if (test.getMethodName().startsWith("fix")) {
            // Van 1 (online) moving at 20 knots, its fix 90 s old.
            ((ObjectNode) data.get("positions").get(3)).put("fixTime", Instant.now().minusSeconds(90).toString()).put("speed", 20.0);
        }
    }

    // Opens a row of the geofence settings screen, as Settings -> geofences does.
    static Intent fromSettings(Class<? extends AppCompatActivity> screen, int row) {
        // Builds the settings screen and taps the row; the intent it started is returned for the
        // caller to build the target screen with.
        AppCompatActivity settings = Robolectric.buildActivity(screen).setup().get();
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Measures and lays out the list at 1000 x 2000. Without a layout,
        // findViewHolderForAdapterPosition has no holders and returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * A waitFor condition that stays false while the adapter is still null, that is, before the
     * data has loaded.
     */
    static Callable<Boolean> rows(final AppCompatActivity activity, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.listView)).getAdapter();
                return adapter != null && adapter.getItemCount() == count;
            }
        };
    }

    private ActivityController<GeoListActivity> openList(int count) throws Exception {
        Intent intent = fromSettings(GeofenceSettingListActivity.class, R.id.geoSetting);
        ActivityController<GeoListActivity> list = Robolectric.buildActivity(GeoListActivity.class, intent).setup();
        // Waits until exactly count rows are listed, so tests start with the data loaded.
        waitFor(rows(list.get(), count));
        return list;
    }

    // Taps the row's menu and picks an item.
    private void rowMenu(GeoListActivity list, int position, int item) {
        RecyclerView.ViewHolder holder = row((RecyclerView) list.findViewById(R.id.listView), position);
        holder.itemView.findViewById(R.id.ivMore).performClick();
        // The row's more button has just opened this popup; its listener is invoked directly with
        // the chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private GoogleMap map(AppCompatActivity activity) throws Exception {
        return MapFragmentTest.mapOf((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView1));
    }

    /**
     * Looks the id up in the server's current data and returns null when absent; callers call .get
     * on the result straight away.
     */
    private JsonNode geofence(long id) {
        for (JsonNode geofence : server.data().get("geofences")) {
            if (geofence.get("id").asLong() == id) {
                return geofence;
            }
        }
        return null;
    }

    @Test
    public void listDeletesAfterConfirmAndMenuOpensCreateAndAttach() throws Exception {
        final GeoListActivity list = openList(2).get();
        // Row 1 is the fence named Customer.
        rowMenu(list, 1, R.id.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to want to delete Customer", shadowOf(confirm).getMessage().toString());
        // Confirming sends the delete; the list must then show 1 row and the server must hold 1
        // geofence.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(rows(list, 1));
        assertEquals(1, server.data().get("geofences").size());
        assertEquals("Successfully deleted", ShadowToast.getTextOfLatestToast());

        // The create and attach menu items only start their screens, which are checked by class
        // name.
        shadowOf(list).clickMenuItem(R.id.create);
        assertEquals(GeoCreateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.attach);
        assertEquals(GeoDevicesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListSaysNoneCreated() throws Exception {
        openList(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No Any GeoFence Created".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void createSendsTheMapCentreAndTheListReloads() throws Exception {
        ActivityController<GeoListActivity> list = openList(2);
        shadowOf(list.get()).clickMenuItem(R.id.create);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        final GeoCreateActivity create = Robolectric.buildActivity(GeoCreateActivity.class, intent).setup().get();
        // Without a name nothing is sent, and a toast asks for one.
        create.findViewById(R.id.button_create).performClick();
        assertEquals("Enter Name", ShadowToast.getTextOfLatestToast());

        // The user pans the map; the geocoder finds no address here.
        map(create).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, 9.3), 15));
        // Runs the tasks the camera move posted, including the geocoder lookup that finds no
        // address.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) create.findViewById(R.id.edtName)).setText("Yard");
        ((EditText) create.findViewById(R.id.edtDesc)).setText("South yard");
        ((SeekBar) create.findViewById(R.id.seekBarNew)).setProgress(250);
        // The fence is sent with the map centre (45.5, 9.3) and the seek bar's 250 as radius.
        create.findViewById(R.id.button_create).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.isFinishing();
            }
        });
        // The new fence is stored as id 3, with the area written as "CIRCLE (lat lon, radius)".
        assertEquals("CIRCLE (45.5 9.3, 250)", geofence(3).get("area").asText());
        assertEquals("South yard", geofence(3).get("description").asText());


        // Made without moving the map: the fence is at the centre where the map first rests.
        final GeoCreateActivity still = Robolectric.buildActivity(GeoCreateActivity.class, intent).setup().get();
        // Called only to wait until this screen's map is ready; the map itself is not needed.
        map(still);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) still.findViewById(R.id.edtName)).setText("Depot");
        still.findViewById(R.id.button_create).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return still.isFinishing();
            }
        });
        // Untouched map and seek bar give centre 0.0 0.0 and radius 100.
        assertEquals("CIRCLE (0.0 0.0, 100)", geofence(4).get("area").asText());

        // Pausing and resuming the list makes it load again; it then shows all 4 fences.
        list.pause().resume();
        waitFor(rows(list.get(), 4));
    }

    @Test
    public void editDrawsTheFenceAndUpdatesIt() throws Exception {
        ActivityController<GeoListActivity> list = openList(2);
        rowMenu(list.get(), 0, R.id.edit);
        final GeoEditActivity edit = Robolectric.buildActivity(GeoEditActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        // Waits for the map; the fence is drawn once it is ready.
        GoogleMap map = map(edit);
        // Drawn once the map is ready, with no fixed wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(45.4642, 9.19), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(45.4642, 9.19), map.getCircles().get(0).getCenter());
        // Row 0 is fence 1, a 200 m circle, so the marker, the circle and the seek bar all reflect
        // it.
        assertEquals(200, map.getCircles().get(0).getRadius(), 0);
        assertEquals(200, ((SeekBar) edit.findViewById(R.id.seekBarNew)).getProgress());

        // The layer button switches the map to hybrid.
        edit.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        edit.findViewById(R.id.street_view).performClick();
        Intent street = shadowOf(edit).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // Street view gets the fence centre as string extras.
        assertEquals("45.4642", street.getStringExtra("latitude"));

        ((EditText) edit.findViewById(R.id.edtName)).setText("Depot 2");
        ((SeekBar) edit.findViewById(R.id.seekBarNew)).setProgress(300);
        edit.findViewById(R.id.button_update).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals("Depot 2", geofence(1).get("name").asText());
        // The update writes the radius as 300.0 with a decimal part, unlike the create request.
        assertEquals("CIRCLE (45.4642 9.19, 300.0)", geofence(1).get("area").asText());

        list.pause().resume();
        // The reloaded list shows the new name in row 0.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.ViewHolder holder = row((RecyclerView) list.get().findViewById(R.id.listView), 0);
                return holder != null && "Depot 2".equals(((android.widget.TextView) holder.itemView.findViewById(R.id.tvName)).getText().toString());
            }
        });
    }

    // An area the screen cannot read as a circle: it opens, and a rename keeps that area.
    @Test
    public void unreadAreasOpenAndKeepTheirAreaOnRename() throws Exception {
        ActivityController<GeoListActivity> list = openList(2);
        // Row i holds geofence i + 1; each loop opens that row's editor, renames the fence and
        // waits for the screen to close.
        for (int i = 0; i < 2; i++) {
            rowMenu(list.get(), i, R.id.edit);
            final GeoEditActivity edit = Robolectric.buildActivity(GeoEditActivity.class,
                    shadowOf(list.get()).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The editor opens without leaving a progress dialog showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ((EditText) edit.findViewById(R.id.edtName)).setText("Renamed");
            edit.findViewById(R.id.button_update).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return edit.isFinishing();
                }
            });
            assertEquals("Renamed", geofence(i + 1).get("name").asText());
            // The area string is unchanged, character for character.
            assertEquals(UNREAD[i], geofence(i + 1).get("area").asText());
        }
    }

    // Typed before the list has loaded, the search filters nothing; a 90 s old fix is not fresh.
    @Test
    public void fixOfNinetySecondsIsStaticAndEarlySearchIsSkipped() throws Exception {
        // The attach row of settings opens the device list.
        AppCompatActivity devices = Robolectric.buildActivity(GeoDevicesActivity.class,
                fromSettings(GeofenceSettingListActivity.class, R.id.geoAttachSetting)).setup().get();
        Menu menu = ((Toolbar) devices.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("Van", false);
        // All 3 devices are listed, so the early query filtered nothing.
        waitFor(rows(devices, 3));
        View van = DevicesFragmentTest.row((RecyclerView) devices.findViewById(R.id.listView), "Van 1");
        // A 90 s old fix at 20 knots still shows as static, with the static truck icon.
        assertTrue(((TextView) van.findViewById(R.id.viewStatus)).getText().toString().startsWith("Static "));
        assertEquals(R.drawable.marker_truck_static,
                shadowOf(((ImageView) van.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deviceSwitchesLinkAndUnlinkAndARecycledRowSendsNothing() throws Exception {
        AppCompatActivity devices = Robolectric.buildActivity(GeoDevicesActivity.class,
                fromSettings(GeofenceSettingListActivity.class, R.id.geoAttachSetting)).setup().get();
        waitFor(rows(devices, 3));
        // Tapping a device's row opens its geofence list, with the device id as a string extra.
        row((RecyclerView) devices.findViewById(R.id.listView), 0).itemView.findViewById(R.id.llData).performClick();
        Intent intent = shadowOf(devices).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("deviceId"));
        GeoDeviceGeoListActivity geos = Robolectric.buildActivity(GeoDeviceGeoListActivity.class, intent).setup().get();
        waitFor(rows(geos, 2));
        RecyclerView listView = geos.findViewById(R.id.listView);
        // For device 1, geofence 1 starts linked and geofence 2 starts unlinked.
        assertTrue(((Switch) row(listView, 0).itemView.findViewById(R.id.SwitchBtn)).isChecked());
        assertFalse(((Switch) row(listView, 1).itemView.findViewById(R.id.SwitchBtn)).isChecked());
        // First condition: after the first switch, device 1 is linked to geofence 2 and still to
        // geofence 1. Second condition: after the second switch, it is no longer linked to
        // geofence 1.
        switches(listView, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return linked(1, 2) && linked(1, 1);
            }
        }, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !linked(1, 1);
            }
        });
    }

    /**
     * Binds row 0's holder (linked) to row 1 (not linked), as scrolling does: nothing may be sent.
     * Its switch then links row 1; row 0's switch unlinks row 0.
     */
    @SuppressWarnings("unchecked")
    static void switches(RecyclerView listView, Callable<Boolean> linked, Callable<Boolean> unlinked) throws Exception {
        RecyclerView.ViewHolder holder = row(listView, 0);
        ((RecyclerView.Adapter) listView.getAdapter()).onBindViewHolder(holder, 1);
        // No request was sent, so no progress dialog is showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The recycled holder now shows row 1, so its switch sends a link for row 1.
        holder.itemView.findViewById(R.id.SwitchBtn).performClick();
        waitFor(and(linked));
        // Looked up again, row 0 is rebound to position 0, and its switch unlinks that fence.
        row(listView, 0).itemView.findViewById(R.id.SwitchBtn).performClick();
        waitFor(and(unlinked));
    }

    // The condition, once the progress dialog is gone.
    private static Callable<Boolean> and(final Callable<Boolean> condition) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The dialog is checked first, so the condition reads the server data only once
                // the request has finished.
                return !ShadowDialog.getLatestDialog().isShowing() && condition.call();
            }
        };
    }

    private boolean linked(long device, long geofence) {
        for (JsonNode link : server.data().get("permissions")) {
            // path gives a missing node instead of null; asLong(-1) makes a permission without
            // geofenceId never match a geofence id.
            if (link.path("deviceId").asLong() == device && link.path("geofenceId").asLong(-1) == geofence) {
                return true;
            }
        }
        return false;
    }
}
