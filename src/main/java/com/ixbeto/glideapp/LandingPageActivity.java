package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbeto.wristcam.R;

/**
 * The launcher screen. The main screen's parts are put into its container.
 */
public class LandingPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // request_code 3 comes from the free-storage notification: the storage settings open.
        if (getIntent().getIntExtra("request_code", 0) == 3) {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        }
    }
}
