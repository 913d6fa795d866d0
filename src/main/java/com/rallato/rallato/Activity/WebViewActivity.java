/*
 * Opens the server URL saved at sign-in in a full-screen WebView under a toolbar whose up arrow
 * closes the screen.
 */
package com.rallato.rallato.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallato.rallato.R;

/**
 * Shows the server's own web page, at the url stored by LoginActivity.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Web View");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The settings and client are applied before loadUrl, so the first page already loads with
        // them.
        WebView webView = findViewById(R.id.webView);
        // The web page is a script application; links stay in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The value is the root address as LoginActivity normalised it, without a trailing slash.
        webView.loadUrl(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("url", ""));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the whole screen rather than stepping back through the page's history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
