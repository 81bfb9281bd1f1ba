/*
 * Asks the SDK's camera controller to switch cameras when clicked, then has the controller run its
 * flash-mode callback with a null error once the switch is done.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import renlario.client.RenlarioSDK;
import renlario.client.camera.CameraController;

/**
 * Switches between the front and back cameras; taps during a view finder animation are ignored.
 */
public class FlipCameraView extends ImageView {
    /**
     * Set through setIsMidAnimation; a true value makes the click handler skip the switch
     * entirely.
     */
    private boolean midAnimation;

    public FlipCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!midAnimation) {
                    // Declared final so the completion Runnable can capture it.
                    final CameraController controller = RenlarioSDK.getInstance().getCameraController();
                    // Once switched, the flash button shows the new camera's flash.
                    controller.switchCamera(new Runnable() {
                        @Override
                        public void run() {
                            // The null argument means no error is reported for this refresh.
                            controller.onCameraFlashMode(null);
                        }
                    });
                }
            }
        });
    }

    public void setIsMidAnimation(boolean midAnimation) {
        this.midAnimation = midAnimation;
    }
}
