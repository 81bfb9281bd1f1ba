package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;

import com.ixbeto.wristcam.R;

/**
 * The launcher screen. Its container shows the main screen, WalkieTalkieFragment.
 */
public class LandingPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.landing_container, new WalkieTalkieFragment()).commitNow();
        }
        // request_code 3 comes from the free-storage notification: the storage settings open.
        if (getIntent().getIntExtra("request_code", 0) == 3) {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        }
    }
}
