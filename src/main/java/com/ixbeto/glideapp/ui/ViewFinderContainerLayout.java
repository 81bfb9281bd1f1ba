/*
 * A RelativeLayout whose only behaviour is switching padding clipping with the full-screen mode.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The view finder's frame; in full screen its children may draw past its padding.
 */
public class ViewFinderContainerLayout extends RelativeLayout {

    public ViewFinderContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsFullScreen(boolean fullScreen) {
        // Clip-to-padding is the opposite of fullScreen: false in full screen, true otherwise.
        setClipToPadding(!fullScreen);
    }
}
