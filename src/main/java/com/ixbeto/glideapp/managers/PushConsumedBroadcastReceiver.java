/*
 * onReceive first stores the push's campaign id in a static field, which getCampaignId reads
 * later, then branches on PUSH_TYPE. That field lives only as long as the process and is
 * overwritten by every push, campaign or not.
 */
package com.ixbeto.glideapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.QueuedNotificationManager;

/**
 * Receives the taps and actions of the app's notifications (the consumed pushes). Mark as read
 * (PUSH_TYPE 990) marks the message read, dismisses its thread and drops its queued item; any
 * other tap opens the main screen on the thread or message, with its PUSH_TYPE.
 */
public class PushConsumedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance.
     */
    private static String campaignId;

    // The campaign of the last consumed push, or null when it came from none.
    public static String getCampaignId() {
        return campaignId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String campaign = intent.getStringExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID");
        // An empty extra is stored as null, so callers test only one case.
        campaignId = TextUtils.isEmpty(campaign) ? null : campaign;

        // A missing PUSH_TYPE becomes -1 and takes the open branch.
        int pushType = intent.getIntExtra("PUSH_TYPE", -1);
        String threadId = intent.getStringExtra("PUSH_DATA_THREAD_ID_2");
        if (pushType == 990) {
            // The message is marked read even when its thread is not found; only the thread
            // cleanup depends on finding it.
            Diablo1DatabaseHelper.getInstance().markMessageRead(intent.getStringExtra("messageId"));
            GlideThread thread = Diablo1DatabaseHelper.getInstance().getThread(threadId);
            if (thread != null) {
                GlideNotificationManager.getInstance(context).dismissThread(thread.getRowId());
                QueuedNotificationManager.getInstance().removeThread(threadId);
            }
            return;
        }
        Intent open = new Intent(context, LandingPageActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings an
        // existing LandingPageActivity forward by closing what sits above it.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("PUSH_TYPE", pushType);
        open.putExtra("threadId", threadId);
        // This branch reads the message id from PUSH_DATA_MESSAGE_ID_2, while mark as read uses
        // messageId; either way the activity receives it as messageId.
        open.putExtra("messageId", intent.getStringExtra("PUSH_DATA_MESSAGE_ID_2"));
        context.startActivity(open);
    }
}
