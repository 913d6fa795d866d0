/*
 * A two-entry menu screen. Tapping geoSetting opens the geofence list, and tapping
 * geoAttachSetting opens the device-attach screen, each as a new activity on top of this one. The
 * toolbar's Up arrow finishes this screen.
 */
package com.rallato.rallato.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallato.rallato.R;

public class GeofenceSettingListActivity extends AppCompatActivity {
    Context context;
    TextView geoSetting,geoAttachSetting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_setting_list);
        // Kept for the click listeners, because inside them "this" refers to the listener rather
        // than the activity.
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Geofence");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        geoSetting = findViewById(R.id.geoSetting);
        geoAttachSetting = findViewById(R.id.geoAttachSetting);

        geoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,GeoListActivity.class));
            }
        });
        geoAttachSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,GeoDevicesActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity directly; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
