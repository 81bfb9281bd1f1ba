/*
 * Handles the notification's reply action without showing a screen of its own. createIntent packs
 * the extras, and onCreate sends the thread id on to LandingPageActivity and finishes at once.
 */
package com.ixbeto.glideapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Reply action of a message notification: the reply is recorded in the thread, so it opens
 * the thread on the main screen.
 */
public class QuickReplyActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String threadId, String[] messageIds) {
        Intent intent = new Intent(context, QuickReplyActivity.class);
        intent.putExtra("threadId", threadId);
        intent.putExtra("messageIds", messageIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent open = new Intent(this, LandingPageActivity.class);
        open.putExtra("threadId", getIntent().getStringExtra("threadId"));
        // With CLEAR_TOP, an existing LandingPageActivity in the task has the activities above it
        // removed rather than a second copy being stacked.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(open);
        // Finishing right away keeps this activity out of the back stack.
        finish();
    }
}
