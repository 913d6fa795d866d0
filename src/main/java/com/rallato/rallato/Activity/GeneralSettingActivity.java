/*
 * Opens the general settings screen by inflating its layout; nothing beyond that layout is set up
 * here.
 */
package com.rallato.rallato.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallato.rallato.R;

public class GeneralSettingActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting);
    }
}
