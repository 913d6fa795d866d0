/*
 * Shows a menu screen with two tappable text rows: geoSetting opens MaintenanceListActivity and
 * geoAttachSetting opens MaintenanceDevicesActivity. It keeps no state beyond the context used to
 * build the intents, and each tap starts a new activity on top of this one.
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

public class MaintenanceSettingListActivity extends AppCompatActivity {

    Context context;

    TextView geoSetting,geoAttachSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_setting_list);

        context=this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Maintenance");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        geoSetting=findViewById(R.id.geoSetting);
        geoAttachSetting=findViewById(R.id.geoAttachSetting);

        geoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new instance is started on each tap; this screen stays underneath and is shown
                // again on back.
                startActivity(new Intent(context, MaintenanceListActivity.class));
            }
        });
        geoAttachSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, MaintenanceDevicesActivity.class));
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow finishes this activity and returns true to mark the item
            // handled; any other item goes to the default handling.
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
