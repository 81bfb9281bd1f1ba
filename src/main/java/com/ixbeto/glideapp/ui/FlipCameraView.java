package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import renlario.client.RenlarioSDK;

/**
 * Switches between the front and back cameras; taps during a view finder animation are ignored.
 */
public class FlipCameraView extends ImageView {
    private boolean midAnimation;

    public FlipCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!midAnimation) {
                    RenlarioSDK.getInstance().getCameraController().switchCamera(null);
                }
            }
        });
    }

    public void setIsMidAnimation(boolean midAnimation) {
        this.midAnimation = midAnimation;
    }
}
