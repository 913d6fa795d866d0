/*
 * Collects a server URL, e-mail and password, rejects the form if any is blank, strips trailing
 * slashes from the URL and saves all three before asking MainApplication for a signed-in service.
 * The current session is dropped first, so getServiceAsync cannot hand back the old one. A
 * progress dialog covers the wait. On success the authenticated flag is set and the map replaces
 * this screen; on failure a Toast appears and the form stays.
 */
package com.rallato.rallato.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallato.rallato.APIService.WebService;
import com.rallato.rallato.MainApplication;
import com.rallato.rallato.R;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Sign-in screen: server URL, e-mail and password. They are stored in APP_PREF, where
 * MainApplication reads them to open the session, and the map opens once it is open.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Kept so the click listener and the service callback can show Toasts and start activities
     * without naming the outer class.
     */
    Context context;
    EditText edtUrl, edtEmail, edtPassword;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Login");
        setSupportActionBar(toolbar);

        edtUrl = findViewById(R.id.edtUrl);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        Button btnLogin = findViewById(R.id.btnLogin);

        final SharedPreferences preferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // Only the URL and e-mail are prefilled from the last sign-in; the password field starts
        // empty.
        edtUrl.setText(preferences.getString("url", ""));
        edtEmail.setText(preferences.getString("email", ""));

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so the user can dismiss the wait; the sign-in keeps running and its callback
        // still acts when it completes.
        progress.setCancelable(true);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = edtUrl.getText().toString().trim();
                String email = edtEmail.getText().toString().trim();
                String password = edtPassword.getText().toString();
                if (url.isEmpty() || email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(context, "Enter server URL, e-mail and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The stored url has no trailing "/": readers append "/api/...".
                while (url.endsWith("/")) {
                    // Strips every trailing slash, so an entry ending in two slashes loses both;
                    // MainApplication later appends exactly one to form the Retrofit base URL.
                    url = url.substring(0, url.length() - 1);
                }
                preferences.edit().putString("url", url).putString("email", email)
                        .putString("password", password).apply();
                MainApplication application = (MainApplication) getApplication();
                // Drops any earlier session, so the next call signs in with these values.
                application.removeService();
                progress.show();
                application.getServiceAsync(new MainApplication.GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        progress.dismiss();
                        // This is the flag SplashScreen checks, so later launches go straight to
                        // the map.
                        preferences.edit().putBoolean("authenticated", true).apply();
                        startActivity(new Intent(context, MainActivity.class));
                        // Finishing removes the login screen from the back stack, so pressing back
                        // on the map does not return here.
                        finish();
                    }

                    @Override
                    public boolean onFailure() {
                        progress.dismiss();
                        Toast.makeText(context, "Login failed", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
            }
        });
    }
}
