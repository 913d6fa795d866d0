package com.rallato.rallato.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. Opens the map when a sign-in is stored, else the login screen. Started again with
 * the "EXIT" extra by MainActivity's double back press, it only finishes, which closes the app.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        // Set by LoginActivity, cleared by logout and password change.
        if (getSharedPreferences("APP_PREF", MODE_PRIVATE).getBoolean("authenticated", false)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
