/*
 * Starts the app on the main screen. On first creation it may also open a profile card built from
 * the intent, and the storage settings when the intent asks for them.
 */
package com.ixbeto.glideapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbeto.glideapp.fragments.ProfileViewFragment;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;

import com.ixbeto.wristcam.R;

/**
 * The launcher screen. Its container shows the main screen, WalkieTalkieFragment, and over it the
 * profile card of the user or contact that the intent names.
 */
public class LandingPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // Runs only on first creation: after recreation the fragment manager restores the
        // fragments itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            // commitNow attaches the main fragment at once, before the profile dialog's
            // transaction is built on top of it.
            getSupportFragmentManager().beginTransaction().add(R.id.landing_container, new WalkieTalkieFragment()).commitNow();
            Bundle extras = getIntent().getExtras();
            if (extras != null && (extras.containsKey("KEY_GLIDE_USER") || extras.containsKey("nabster"))) {
                Bundle card = new Bundle();
                // Copies just these four keys, so a key missing from the intent is passed to the
                // card as null.
                for (String key : new String[]{"KEY_GLIDE_USER", "nabster", "KEY_FULL_NAME", "KEY_PIC_URL"}) {
                    card.putString(key, extras.getString(key));
                }
                ProfileViewFragment profile = new ProfileViewFragment();
                profile.setArguments(card);
                // show commits the transaction. Putting it on the back stack lets Back close the
                // card and leave the main screen.
                profile.show(getSupportFragmentManager().beginTransaction().addToBackStack("profile"), "profile");
            }
        }
        // request_code 3 comes from the free-storage notification: the storage settings open.
        if (getIntent().getIntExtra("request_code", 0) == 3) {
            startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        }
    }
}
