/*
 * Holds one CameraView created on first request; every caller gets that same view, so it must
 * leave an old parent before being added elsewhere, as WalkieTalkieFragment does.
 */
package com.ixbeto.glideapp.managers;

import android.content.Context;
import android.view.View;

import renlario.client.RenlarioSDK;
import renlario.client.camera.CameraView;

/**
 * The app's camera preview: one CameraView, joined by the SDK to its CameraController.
 */
public class GlideCameraManager {
    private CameraView preview;

    /**
     * Synchronized so two first calls cannot create two previews; only the first call's context is
     * used.
     */
    public synchronized View getPreview(Context context) {
        if (preview == null) {
            preview = RenlarioSDK.getInstance().createPreview(context);
        }
        return preview;
    }
}
