/*
 * A lazily created singleton using a double-checked lock on a volatile field; isInitialized
 * reports whether MainApp's static instance has been set.
 */
package com.ixbeto.glideapp.managers;

import renlario.client.MainApp;

/**
 * The app's side of the Renlario video SDK.
 */
public class RenlarioSDKManager {

    /**
     * volatile lets the unlocked first check see a fully built instance.
     */
    private static volatile RenlarioSDKManager instance;
    private static final Object instanceLock = new Object();

    public static RenlarioSDKManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new RenlarioSDKManager();
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    // MainApp.onCreate initializes the SDK's settings before anything else runs.
    public boolean isInitialized() {
        // Reads only the static field, so it turns true once MainApp.instance is assigned.
        return MainApp.instance != null;
    }
}
