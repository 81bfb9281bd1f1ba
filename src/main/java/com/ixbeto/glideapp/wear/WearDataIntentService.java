/*
 * Wraps a DataMap in a Wearable data-layer put request keyed by a request code and sends it
 * through the application context's data client.
 */
package com.ixbeto.glideapp.wear;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.ixbeto.glideapp.GlideApplication;

/**
 * Mirrors data to the paired watch through the Wearable data layer.
 */
public class WearDataIntentService {

    /**
     * Puts the map at /notification/<requestCode>, urgently, so the watch shows it at once.
     */
    public static void sendDataMap(int requestCode, DataMap dataMap) {
        // requestCode 7 gives the path /notification/7, and a later put with the same code
        // replaces the item at that path.
        PutDataMapRequest request = PutDataMapRequest.create("/notification/" + requestCode);
        request.getDataMap().putAll(dataMap);
        // The Task that putDataItem returns is not kept, so a failed put goes unseen here;
        // GlideApplication.appContext must already be set.
        Wearable.getDataClient(GlideApplication.appContext).putDataItem(request.asPutDataRequest().setUrgent());
    }
}
