package com.rallato.rallato.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rallato.rallato.Fragment.MapFragment;
import com.rallato.rallato.R;

/**
 * Live map of one device: hosts MapFragment and selects the device given as the String extra
 * "deviceId", which makes the map follow it. The map's own menu shows in this toolbar.
 */
public class TrackDeviceActivity extends AppCompatActivity {
    private MapFragment mapFragment;
    private long deviceId;
    private final Handler handler = new Handler();
    /**
     * FocusDevice selects the device only once its first position has come over the socket, so it
     * is tried every second until the selection shows (the bottom sheet leaves its hidden state).
     */
    private final Runnable focus = new Runnable() {
        @Override
        public void run() {
            mapFragment.FocusDevice(deviceId);
            View view = mapFragment.getView();
            View bottomSheet = view == null ? null : view.findViewById(R.id.bottom_sheet);
            if (bottomSheet == null || BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_HIDDEN) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Track Device");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        // After recreation the fragment manager restores the map fragment itself.
        if (savedInstanceState == null) {
            mapFragment = new MapFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, mapFragment)
                    .commit();
        } else {
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.content_layout);
        }
        handler.post(focus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(focus);
        super.onDestroy();
    }
}
