/*
 * Tests the map tab of MainActivity: device markers and their status icons, geofence circles, the
 * bottom sheet for a selected device and its buttons, the map layer controls, geofence creation,
 * sign-in retry, the menu items, logout, and storing push tokens. The feed and mixed flags change
 * what prepare seeds. Tests that set one stop and start the server again before building the
 * activity. The two public mapOf helpers hand out the GoogleMap of a fragment;
 * DevicesFragmentTest.main uses the one that takes a FragmentManager.
 */
package com.rallato.rallato.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallato.rallato.Activity.AboutActivity;
import com.rallato.rallato.Activity.DevicesActivity;
import com.rallato.rallato.Activity.DevicesInfoActivity;
import com.rallato.rallato.Activity.GeoDevicesActivity;
import com.rallato.rallato.Activity.LoginActivity;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.StreetViewActivity;
import com.rallato.rallato.Activity.WebViewActivity;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;
import com.rallato.rallato.Service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class MapFragmentTest extends ServerBase {

    /**
     * Set by startMap, or directly by tests that need the activity before the map loads.
     */
    private MainActivity activity;
    private GoogleMap map;
    /**
     * Both flags start false, so the default seeding applies unless a test sets one and restarts
     * the server.
     */
    private boolean feed;
    private boolean mixed;

    @Override
    protected void prepare(ObjectNode data) {
        if (feed) {
            // One live position for Van 1, sent every second.
            data.put("feedSeconds", 1);
            // The live fix puts Van 1 at 45.47, 9.2 at 20 knots. socketPositionMovesTheMarker
            // expects the marker there.
            data.putArray("feed").addObject().put("deviceId", 1).put("latitude", 45.47).put("longitude", 9.2)
                    .put("speed", 20.0).put("course", 90.0).putObject("attributes");
        }
        if (mixed) {
            // A polygon before the circles; Van 1 at 37 km/h 2 h ago, Car 2 at 10 km/h 90 s ago,
            // Bike 3 standing with its ignition on, all three online.
            ((com.fasterxml.jackson.databind.node.ArrayNode) data.get("geofences")).insertObject(0).put("id", 3)
                    .put("name", "Zone").put("area", "POLYGON ((45.1 9.1, 45.2 9.2, 45.1 9.3, 45.1 9.1))");
            // Fix times are given here as epoch milliseconds: 7200000 ms is 2 h and 90000 ms is 90
            // s.
            long now = System.currentTimeMillis();
            ((ObjectNode) data.get("positions").get(3)).put("speed", 20.0).put("fixTime", now - 7200000);
            ((ObjectNode) data.get("positions").get(5)).put("fixTime", now - 90000);
            ((ObjectNode) data.get("positions").get(6).get("attributes")).put("ignition", true);
            for (int i = 0; i < 3; i++) {
                ((ObjectNode) data.get("devices").get(i)).put("status", "online");
            }
        }
    }

    /**
     * The map that a MapFragment's SupportMapFragment hands out.
     */
    public static GoogleMap mapOf(FragmentManager fragments) throws Exception {
        // The MapFragment sits in content_layout, and its SupportMapFragment sits in the
        // MapFragment's child fragment manager.
        return mapOf((SupportMapFragment) fragments.findFragmentById(R.id.content_layout).getChildFragmentManager()
                .findFragmentById(R.id.map));
    }

    /**
     * The map that a SupportMapFragment hands out.
     */
    public static GoogleMap mapOf(SupportMapFragment fragment) throws Exception {
        // Unlike the helper in ReportConfigureTest, this one returns as soon as the map exists,
        // without waiting for markers.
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
                return map[0] != null;
            }
        });
        return map[0];
    }

    private void startMap() throws Exception {
        // Fine location is granted before the activity is built, so the screen can read the last
        // known location set up by a test.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = mapOf(activity.getSupportFragmentManager());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly five markers and two circles, which is the whole default data
                // set on the map.
                return map.getMarkers().size() == 5 && map.getCircles().size() == 2;
            }
        });
    }

    private Marker deviceMarker(long id) {
        for (Marker marker : map.getMarkers()) {
            // Tags are Long device ids, so the id is boxed as a Long for equals to match.
            if (Long.valueOf(id).equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }

    private boolean hasIcon(Marker marker, int drawable) {
        // Scales the drawable to 90 × 90 without filtering and compares pixels with the marker's
        // icon. A match therefore needs the screen to scale icons the same way.
        Bitmap bitmap = ((BitmapDrawable) activity.getResources().getDrawable(drawable)).getBitmap();
        return Bitmap.createScaledBitmap(bitmap, 90, 90, false).sameAs(marker.getIcon().getBitmap());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller checks the result.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void mapShowsDevicesAndGeofencesAndActsOnTheSelectedDevice() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        // "location" is the name of the location service, and this fix becomes the user's position
        // for the distance text.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startMap();
        Marker van = deviceMarker(1);
        assertEquals("Van 1", van.getTitle());
        assertEquals(new LatLng(45.48, 9.215), van.getPosition());
        assertTrue(hasIcon(van, R.drawable.marker_truck_static));
        assertTrue(hasIcon(deviceMarker(2), R.drawable.marker_car_offline));
        // Shows that hasIcon tells the offline and online drawables apart instead of matching any
        // icon.
        assertFalse(hasIcon(deviceMarker(2), R.drawable.marker_car_online));
        assertEquals("Bike 3", deviceMarker(3).getTitle());

        // Nothing selected: street view and directions ask for a device.
        for (int button : new int[]{R.id.street_view, R.id.direction}) {
            // Reset so that getLatestDialog returns the dialog this click opened, not one left
            // from the previous button.
            ShadowDialog.reset();
            click(button);
            assertEquals(activity.getString(R.string.please_select_device),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
        // Neither button started an activity while no device was selected.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        map.getOnMarkerClickListener().onMarkerClick(van);
        shadowOf(activity.getMainLooper()).idle();
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // Tapping a marker expands the bottom sheet for that device.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals("Van 1", text(R.id.device_name));
        assertTrue(text(R.id.status).startsWith(activity.getString(R.string.static_txt)));
        assertEquals("Viale Monza 80, Milano", text(R.id.address));
        assertTrue(text(R.id.last_update).startsWith("Update : 02-06-2025"));
        // Expected the same way the screen should compute it: Location.distanceTo gives metres,
        // divided by 1000 and shown to two decimals.
        assertEquals(String.format(" : %.2f km", here.distanceTo(location(45.48, 9.215)) / 1000), text(R.id.txtDistance));

        click(R.id.street_view);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("45.48", intent.getStringExtra("latitude"));
        assertEquals("9.215", intent.getStringExtra("longitude"));
        click(R.id.device_info);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicesInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("deviceId"));
        click(R.id.direction);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The directions intent carries the device as "latitude,longitude" in its destination
        // parameter.
        assertEquals("45.48,9.215", intent.getData().getQueryParameter("destination"));
        // The report menu item hands the device's id and name to ReportConfigure.
        shadowOf(activity).clickMenuItem(R.id.action_report);
        shadowOf(activity.getMainLooper()).idle();
        android.app.Fragment report = activity.getFragmentManager().findFragmentByTag("Report_Configure");
        assertEquals("1", report.getArguments().getString("deviceID"));
        assertEquals("Van 1", report.getArguments().getString("deviceName"));

        // A tap on empty map hides the sheet. Advancing one second lets the posted state change
        // land.
        map.getOnMapClickListener().onMapClick(new LatLng(45.0, 9.0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(sheet).getState());

        click(R.id.layer_traffic);
        assertTrue(map.isTrafficEnabled());
        // One click of the layer button switches the map to hybrid.
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(R.id.reset_map);
        assertEquals(activity.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());

        // The first click removes every circle, and the second draws both back with the first at a
        // 200 m radius.
        click(R.id.ivGeoShoHide);
        assertTrue(map.getCircles().isEmpty());
        click(R.id.ivGeoShoHide);
        assertEquals(2, map.getCircles().size());
        assertEquals(200.0, map.getCircles().get(0).getRadius(), 0.0);
    }

    @Test
    public void iconsAndStatusFollowTheWholeAgeOfTheFixAndTheIgnition() throws Exception {
        mixed = true;
        stopServer();
        // The restart makes the new seeding take effect before startMap builds the screen.
        startServer();
        startMap();
        // Van 1 runs at 20 knots but its fix is 2 h old, so it counts as static. Car 2's fix is
        // only 90 s old and it too shows static. Bike 3 stands with its ignition on, which gives
        // the stop icon.
        assertTrue(hasIcon(deviceMarker(1), R.drawable.marker_truck_static));
        assertTrue(hasIcon(deviceMarker(2), R.drawable.marker_car_static));
        assertTrue(hasIcon(deviceMarker(3), R.drawable.marker_motorcycle_stop));
        map.getOnMarkerClickListener().onMarkerClick(deviceMarker(1));
        shadowOf(activity.getMainLooper()).idle();
        // The age of the fix follows the status word as hours and minutes: 2 h 0 min here.
        assertTrue(text(R.id.status).startsWith(activity.getString(R.string.static_txt) + " 2hr 0min "));
    }

    private static Location location(double latitude, double longitude) {
        // The provider name plays no part in distanceTo; only the coordinates count.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void socketPositionMovesTheMarker() throws Exception {
        feed = true;
        stopServer();
        startServer();
        startMap();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The online truck icon shows that a live fix from the socket has reached Van 1's
                // marker.
                return hasIcon(deviceMarker(1), R.drawable.marker_truck_online);
            }
        });
        // Six seconds of looper time let the fixes sent every second move the marker. The count of
        // five shows it was moved rather than duplicated.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(new LatLng(45.47, 9.2), deviceMarker(1).getPosition());
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void geofenceCreatedAtTheMapCentreCanBeAttached() throws Exception {
        startMap();
        // Entering geofence creation shows the panel that holds the save button.
        click(R.id.create_geo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llGeoInfo).getVisibility());
        // The user pans the map; the geocoder finds no address here.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, 9.3), 15));
        shadowOf(activity.getMainLooper()).idle();
        click(R.id.btnSave);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtName)).setText("Office");
        ((android.widget.SeekBar) popup.findViewById(R.id.seekBarNew)).setProgress(300);
        popup.findViewById(R.id.save).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two geofences exist already, so the new one is the third.
                return server.data().get("geofences").size() == 3;
            }
        });
        assertEquals("Office", server.data().get("geofences").get(2).get("name").asText());
        // The centre comes from the camera target after the pan, and the radius from the seek bar.
        assertEquals("CIRCLE (45.5 9.3, 300)", server.data().get("geofences").get(2).get("area").asText());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The attach prompt is a platform AlertDialog, not the appcompat one imported
                // above, so the check uses the full class name.
                return ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog;
            }
        });
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(GeoDevicesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the class name of the activity the menu item started, or null when it started none.
     */
    private String menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(activity.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void failedSignInOffersRetryAndMenuItemsWork() throws Exception {
        // A wrong stored password makes the first sign-in fail, and the screen answers with a
        // retry alert.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", 0).edit().putString("password", "wrong").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.internet_connection_lost),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The stored password is replaced before retry is pressed, so the second attempt signs in
        // and the markers load.
        activity.getSharedPreferences("APP_PREF", 0).edit().putString("password", "demo").commit();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        map = mapOf(activity.getSupportFragmentManager());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getMarkers().size() == 5;
            }
        });

        assertEquals(AboutActivity.class.getName(), menu(R.id.action_about));
        assertEquals(DevicesActivity.class.getName(), menu(R.id.action_devices));
        assertEquals(WebViewActivity.class.getName(), menu(R.id.web_view));
        // Change password opens a dialog fragment rather than an activity, so the helper's result
        // is not used.
        menu(R.id.change_password);
        assertTrue(activity.getFragmentManager().findFragmentByTag("Change_Password").isAdded());
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // The default passed is true, so this passes only if logout wrote false under the key.
        assertFalse(activity.getSharedPreferences("APP_PREF", 0).getBoolean("authenticated", true));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signOutAndCloseBeforeTheSocketOpens() throws Exception {
        // Signs out and destroys the activity while the failing sign-in is still pending. The test
        // fails only if that teardown throws.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", 0).edit().putString("password", "wrong").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void newPushTokenIsStoredWithTheUser() throws Exception {
        startMap();
        // The service is created directly and handed tokens by calling onNewToken, as the
        // messaging library would.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNewToken("token-1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // path() returns a missing node instead of null, so the check reads as an empty
                // string until the attribute exists.
                return "token-1".equals(server.data().get("user").path("attributes").path("notificationTokens").asText());
            }
        });
        service.onNewToken("token-2");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A second token is added after the first, separated by a comma.
                return "token-1,token-2".equals(server.data().get("user").path("attributes").path("notificationTokens").asText());
            }
        });
    }
}
