/*
 * Hosts the app's main screens in one container and switches them from a bottom navigation bar,
 * starting on the map. The action bar is shown for the device and report screens and hidden for
 * the map and settings screens. Back presses go through doExit, which needs two presses within two
 * seconds and then starts SplashScreen with an EXIT extra in a fresh task.
 */
package com.rallato.rallato.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallato.rallato.Fragment.DevicesFragment;
import com.rallato.rallato.Fragment.MapFragment;
import com.rallato.rallato.Fragment.Report;
import com.rallato.rallato.Fragment.Settings;
import com.rallato.rallato.R;

public class MainActivity extends AppCompatActivity {
    BottomNavigationView bottomNavigationView;
    /**
     * Time of the last back press that showed the exit hint; 0 at first, so the first press always
     * shows the hint.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A device or report screen restored after recreation keeps its action bar.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (!(shown instanceof DevicesFragment) && !(shown instanceof Report)) {
            getSupportActionBar().hide();
        }
        // Only on first creation; after recreation the fragment manager restores the current
        // fragment, and adding again would stack a second MapFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, new MapFragment())
                    .commit();
        }
        bottomNavigationView = findViewById(R.id.bottom_nav);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each tab replaces the container content with a new fragment instance; true marks
                // the tab selected, and false for any other id leaves the selection unchanged.
                switch (item.getItemId()) {
                    case R.id.device:
                        getSupportActionBar().show();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new DevicesFragment()).commit();
                        return true;

                    case R.id.monitor:
                        getSupportActionBar().hide();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new MapFragment()).commit();
                        return true;

                    case R.id.report:
                        getSupportActionBar().show();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new Report()).commit();
                        return true;

                    case R.id.setting:
                        getSupportActionBar().hide();
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, new Settings()).commit();
                        return true;
                }
                return false;
            }
        });

    }

    /**
     * "返回键"监听
     */
    public void onBackPressed() {
        doExit();
    }

    /**
     * 退出方法
     */
    public void doExit() {
        // 在2000毫秒内按两次"返回键"才退出应用
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            // With exitTime 0 the difference is the full current time, far over 2000; a second
            // press 1500 ms after the hint falls into the else branch.
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setFlags replaces the flags set on the line above, so the intent carries only
            // CLEAR_TASK and NEW_TASK, which clear the task and start SplashScreen as its new
            // root.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXIT", true);
            startActivity(intent);
        }
    }
}
