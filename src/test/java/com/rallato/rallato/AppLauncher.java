/*
 * Runs the app's start-up path against a live server. The splash's intent opens LoginActivity and
 * the typed credentials are submitted. Whatever LoginActivity starts next is followed into
 * MainActivity, whose map markers are then listed. Progress and the outcome go to standard output
 * instead of to assertions.
 */
package com.rallato.rallato;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.rallato.rallato.Activity.LoginActivity;
import com.rallato.rallato.Activity.MainActivity;
import com.rallato.rallato.Activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a run (not a test; `mvn test` leaves it out): starts the launcher activity,
 * signs in on LoginActivity with -Dserver, -Demail and -Dpassword, and prints what the screen it
 * reaches shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen opened " + intent.getComponent().getShortClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edtUrl)).setText(System.getProperty("server"));
        ((EditText) login.findViewById(R.id.edtEmail)).setText(System.getProperty("email"));
        ((EditText) login.findViewById(R.id.edtPassword)).setText(System.getProperty("password"));
        login.findViewById(R.id.btnLogin).performClick();
        // Reset so the loop below sees only what the login starts.
        intent = null;
        // Up to 500 passes of idling plus a 20 ms sleep, about 10 s, give the sign-in answer time
        // to arrive and its callbacks time to run.
        for (int i = 0; i < 500 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(login).getNextStartedActivity();
            Thread.sleep(20);
        }
        // If nothing was started the sign-in did not succeed, and the latest toast is printed as
        // the reason.
        if (intent == null) {
            System.out.println("LoginActivity stays: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("LoginActivity opened " + intent.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The map is a child fragment of the screen shown in content_layout.
        SupportMapFragment mapFragment = (SupportMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_layout).getChildFragmentManager().findFragmentById(R.id.map);
        // A one-slot array receives the map from the callback.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // 150 passes of roughly 20 ms each, some 3 s, let the map become ready and markers arrive
        // before they are printed.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Map markers:");
        for (Marker marker : map[0].getMarkers()) {
            System.out.println("  " + marker.getTitle() + " at " + marker.getPosition());
        }
    }
}
