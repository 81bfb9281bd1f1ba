package com.ixbeto.glideapp.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receives the taps and actions of the app's notifications (the consumed pushes).
 */
public class PushConsumedBroadcastReceiver extends BroadcastReceiver {

    private static String campaignId;

    // The campaign of the last consumed push, or null when it came from none.
    public static String getCampaignId() {
        return campaignId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String campaign = intent.getStringExtra("PUSH_DATA_APPBOY_CAMPAIGN_ID");
        campaignId = TextUtils.isEmpty(campaign) ? null : campaign;
    }
}
