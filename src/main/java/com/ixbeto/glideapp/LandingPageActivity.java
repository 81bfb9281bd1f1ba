package com.ixbeto.glideapp;

import android.os.Bundle;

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
    }
}
