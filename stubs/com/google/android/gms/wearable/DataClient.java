package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wearable data client (see Wearable): it keeps the items put, for the paired
 * device to read.
 */
public class DataClient {
    private final List<PutDataRequest> items = new ArrayList<>();

    DataClient() {
    }

    /**
     * The real putDataItem gives a DataItem task; this stub hands back the request and syncs
     * nowhere.
     */
    public synchronized Task<PutDataRequest> putDataItem(PutDataRequest request) {
        items.add(request);
        return Tasks.forResult(request);
    }

    /**
     * The paired device's side: the items put so far.
     */
    public synchronized List<PutDataRequest> getItems() {
        return new ArrayList<>(items);
    }
}
