/*
 * An image button that toggles the camera controller's video flash and mirrors its state. A click
 * only asks the controller to start or stop the flash. The selected state changes later, in
 * onCameraFlashMode, which the controller calls because the constructor registered this view as
 * its callback.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import renlario.client.RenlarioSDK;
import renlario.client.camera.CameraController;
import renlario.client.camera.CameraListener;

/**
 * Turns the video flash on and off. It is the camera controller's callback, so it shows the
 * flash's state (selected while on) once the camera reports it.
 */
public class FlashImageView extends ImageView implements CameraListener {
    /**
     * Set through setIsMidAnimation; while it is true, the click handler returns before touching
     * the controller.
     */
    private boolean midAnimation;

    public FlashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RenlarioSDK.getInstance().getCameraController().setCallback(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (midAnimation) {
                    return;
                }
                CameraController controller = RenlarioSDK.getInstance().getCameraController();
                // The choice rests on the controller's current state, so repeated taps alternate
                // even if the selected state has not caught up yet.
                if (controller.isVideoFlashOn()) {
                    controller.stopVideoFlash();
                } else {
                    controller.startVideoFlash();
                }
            }
        });
    }

    public void setIsMidAnimation(boolean midAnimation) {
        this.midAnimation = midAnimation;
    }

    @Override
    public void onCameraFlashMode(Exception error) {
        // The error is not examined: the selected state is read again from the controller, so it
        // matches the flash whether the change worked or failed.
        setSelected(RenlarioSDK.getInstance().getCameraController().isVideoFlashOn());
    }

    @Override
    public void onColorEffectSet(Exception error) {
    }
}
