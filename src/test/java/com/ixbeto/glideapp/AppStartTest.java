/*
 * Robolectric smoke test that the application starts and the landing page reaches the resumed
 * state.
 */
package com.ixbeto.glideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndLandingPageResumes() {
        // Robolectric creates the application before the test body runs, so appContext must
        // already hold a GlideApplication.
        assertTrue(GlideApplication.appContext instanceof GlideApplication);
        // setup() runs create, start, post-create, resume and visible, in that order.
        ActivityController<LandingPageActivity> controller = Robolectric.buildActivity(LandingPageActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
    }
}
