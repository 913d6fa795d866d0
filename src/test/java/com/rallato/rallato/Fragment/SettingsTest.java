/*
 * Robolectric tests of the settings tab against the test server. openSettings starts MainActivity,
 * waits for the map tab to show its geofences and devices, and then switches the bottom navigation
 * to the settings tab. One test checks that each settings row opens its screen and that logout
 * clears the stored sign-in. The other two drive the change-password dialog. One saves a new
 * password, checks the server's stored user and signs in again with it; the other shows that a
 * mismatch or a refused update leaves the old password in place.
 */
package com.rallato.rallato.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallato.rallato.Activity.AboutActivity;
import com.rallato.rallato.Activity.DevicesActivity;
import com.rallato.rallato.Activity.GeofenceSettingListActivity;
import com.rallato.rallato.Activity.ImmobilizerActivity;
import com.rallato.rallato.Activity.LoginActivity;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.MaintenanceSettingListActivity;
import com.rallato.rallato.Activity.NotificationListActivity;
import com.rallato.rallato.Activity.WebViewActivity;
import com.rallato.rallato.Dialog.ChangePassword;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.R;
import com.rallato.rallato.ServerBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class SettingsTest extends ServerBase {

    private MainActivity main;
    /**
     * Set from the map callback and polled in openSettings; it is a field so the anonymous
     * callback can assign it.
     */
    private GoogleMap map;

    // MainActivity signed in, on the settings tab.
    private void openSettings() throws Exception {
        // Each test calls openSettings itself, after ServerBase has stored the sign-in, so
        // MainActivity starts already authenticated.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // The map settles (2 geofences and 3 devices shown, camera idle) before the tab changes.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map != null && map.getMarkers().size() == 5;
            }
        });
        // Runs queued main-looper tasks so the map is idle before the tab switch.
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.setting);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The name row exists only once the settings fragment's view has been inflated.
                return main.findViewById(R.id.tvName) != null;
            }
        });
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // Returns the Intent the click started, taken off Robolectric's queue, or null if it
        // started none.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void showsEmailRowsOpenScreensAndLogoutSignsOut() throws Exception {
        openSettings();
        // Drops Intents started while opening, so each click below reads only the one its row
        // started.
        shadowOf(main).clearNextStartedActivities();
        assertEquals("demo@example.com", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        // rows and screens are parallel arrays: the row at each index must open the screen at the
        // same index.
        int[] rows = {R.id.about, R.id.device, R.id.notificationsetting, R.id.moredetail, R.id.geoSetting,
                R.id.maintenance, R.id.Immobilizer};
        Class<?>[] screens = {AboutActivity.class, DevicesActivity.class, NotificationListActivity.class,
                WebViewActivity.class, GeofenceSettingListActivity.class, MaintenanceSettingListActivity.class,
                ImmobilizerActivity.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), click(rows[i]).getComponent().getClassName());
        }
        assertEquals(LoginActivity.class.getName(), click(R.id.logout).getComponent().getClassName());
        SharedPreferences preferences = main.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value, so the check passes only if logout
        // stored false here and empty strings for email and password.
        assertFalse(preferences.getBoolean("authenticated", true));
        assertEquals("", preferences.getString("email", null));
        assertEquals("", preferences.getString("password", null));
        // Logout also drops the application's cached web service.
        assertNull(((MainApplication) main.getApplication()).getService());
        assertTrue(main.isFinishing());
    }

    private ChangePassword openChangePassword(String password, String retyped) throws Exception {
        main.findViewById(R.id.changepass).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog is looked up by its tag on the platform fragment manager, not the
                // support one.
                return main.getFragmentManager().findFragmentByTag("Change_Password") != null;
            }
        });
        ChangePassword dialog = (ChangePassword) main.getFragmentManager().findFragmentByTag("Change_Password");
        ((EditText) dialog.getView().findViewById(R.id.new_password)).setText(password);
        ((EditText) dialog.getView().findViewById(R.id.retype_password)).setText(retyped);
        // Both boxes are already filled, so callers only press Save or change the text.
        return dialog;
    }

    @Test
    public void changedPasswordSignsOutAndSignsInAgain() throws Exception {
        openSettings();
        ChangePassword dialog = openChangePassword("secret", "secret");
        // A successful save ends with MainActivity finishing, which waitFor polls for.
        dialog.getView().findViewById(R.id.save_password).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // The server's stored user now has the new password, and its name is unchanged.
        assertEquals("secret", server.data().get("user").get("password").asText());
        assertEquals("Demo User", server.data().get("user").get("name").asText());
        // The finishing activity started LoginActivity, and its Intent builds the login screen
        // below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edtPassword)).setText("secret");
        // Only the new password is typed before login is pressed.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Login finishes itself after signing in and starts MainActivity.
                return login.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mismatchOrRefusedPasswordKeepsTheOldOne() throws Exception {
        openSettings();
        ChangePassword dialog = openChangePassword("", "");
        TextView error = dialog.getView().findViewById(R.id.TextView_PwdProblem);
        // Both boxes left empty: Save sends nothing.
        dialog.getView().findViewById(R.id.save_password).performClick();
        // The empty-box message is a fixed string, while the mismatch message comes from
        // resources.
        assertEquals("Enter a new password", error.getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.new_password)).setText("secret");
        ((EditText) dialog.getView().findViewById(R.id.retype_password)).setText("secreT");
        // No Save press here: the message updates as soon as the text changes.
        assertEquals(main.getString(R.string.password_not_same), error.getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.retype_password)).setText("secret");
        // Matching boxes clear the message.
        assertEquals("", error.getText().toString());
        // The new box typed after the retype box: Save sends nothing.
        ((EditText) dialog.getView().findViewById(R.id.new_password)).setText("secret2");
        dialog.getView().findViewById(R.id.save_password).performClick();
        // Save checks the match again and shows the mismatch message.
        assertEquals(main.getString(R.string.password_not_same), error.getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.new_password)).setText("secret");
        // The stored sign-in no longer matches: the server refuses the update.
        main.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        // This time Save passes the match check and reaches the server, which rejects the stored
        // credentials.
        dialog.getView().findViewById(R.id.save_password).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The refusal shows only as a toast, so the test waits on the toast text.
                return "Password not updated".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The server keeps the original password and MainActivity stays open.
        assertEquals("demo", server.data().get("user").get("password").asText());
        assertFalse(main.isFinishing());
    }
}
