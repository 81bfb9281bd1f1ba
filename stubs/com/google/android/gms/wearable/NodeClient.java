package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wearable node client (see Wearable). No device is paired until a run pairs
 * one.
 */
public class NodeClient {
    private static final List<Node> connected = new ArrayList<>();

    NodeClient() {
    }

    /**
     * The run's side: pairs a device with this id.
     */
    public static synchronized void pair(final String nodeId) {
        connected.add(new Node() {
            @Override
            public String getId() {
                return nodeId;
            }
        });
    }

    /**
     * The run's side: unpairs the device with this id.
     */
    public static synchronized void unpair(String nodeId) {
        for (int i = connected.size() - 1; i >= 0; i--) {
            if (connected.get(i).getId().equals(nodeId)) {
                connected.remove(i);
            }
        }
    }

    /**
     * This lists only ids added by pair, and is empty by default, whereas the real client reports
     * the devices that are actually connected.
     */
    public Task<List<Node>> getConnectedNodes() {
        synchronized (NodeClient.class) {
            return Tasks.forResult((List<Node>) new ArrayList<>(connected));
        }
    }
}
