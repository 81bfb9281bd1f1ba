/*
 * Drives the app's main screen under Robolectric and checks how the view finder sizes, places and
 * toggles its camera preview. Each test builds a fresh process state with two fake cameras, starts
 * the landing activity and hands the preview a surface so the camera starts. Timing comes from
 * idling the main looper: a fixed 500 ms wait lets animations finish, and longer waits move the
 * broadcast countdown along. Preferences written before a view finder is built, both remote config
 * and stored variant, decide its variant. Logging checks read event files written to a directory
 * that the test support sets up.
 */
package com.ixbeto.glideapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbeto.glideapp.AppTestSupport;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.wristcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.Random;

import renlario.client.CameraExample;
import renlario.client.RecordingExample;
import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettings;
import renlario.client.application.AppSettingsTest;

@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {

    private Context context;

    @Before
    public void setUp() {
        // The new process state has to exist before the application context is read on the next
        // line, so this call comes first.
        AppTestSupport.newProcess();
        context = GlideApplication.appContext;
        AppSettingsTest.mountStorage();
        AppSettings.getInstance().init(GlideApplication.instance);
        // Back camera at id 0, front at id 1; the flip test expects to start on the front camera
        // and land on the back one.
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraExample.addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static android.content.SharedPreferences remoteConfig() {
        return GlideApplication.appContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }

    /**
     * The main screen as the app starts it, with the camera previewing on its texture.
     */
    private ViewFinder start() {
        // setup() takes the activity through create, start and resume, so the walkie-talkie
        // fragment and its view finder exist before the preview is looked up.
        ActivityController<LandingPageActivity> activity = Robolectric.buildActivity(LandingPageActivity.class).setup();
        TextureView preview = (TextureView) GlideApplication.getCameraManager().getPreview(context);
        SurfaceTexture texture = new SurfaceTexture(0);
        // The preview gets a texture, and its listener is then called by hand with a 720x1280
        // size, which is what starts the camera preview here.
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        // Runs the main-thread work queued by the surface callback, so the view finder is laid out
        // before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return VideoManager.getInstance().getWalkieTalkieFragment().getViewFinder();
    }

    private static void finishAnimations() {
        // Every animation the tests trigger is taken to end within 500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private int px(int dimen) {
        // getDimensionPixelOffset truncates, so results compare exactly with the view finder's own
        // integer sizes.
        return context.getResources().getDimensionPixelOffset(dimen);
    }

    /**
     * Where the view shows on screen, with its scale: "x,y widthxheight".
     */
    private static String bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The size is scaled, so animated views compare by what shows: at (0,400), 360x640 at
        // scale 2 gives "0,400 720x1280".
        return at[0] + "," + at[1] + " " + Math.round(view.getWidth() * view.getScaleX()) + "x" + Math.round(view.getHeight() * view.getScaleY());
    }

    @Test
    public void thePreviewIsThePlayerAtTheBottomOfTheListInEachSize() {
        ViewFinder viewFinder = start();
        View preview = GlideApplication.getCameraManager().getPreview(context);
        // The filter pager must cover the preview exactly, checked in normal, full and normal size
        // again, so the second toggle must restore the first layout.
        assertEquals(bounds(viewFinder.filtersPager), bounds(preview));
        // The view finder is the bottom row of the history, above the bottom bar.
        View list = VideoManager.getInstance().getWalkieTalkieFragment().historyController.listView;
        // The container's bottom edge sits where the list's padded content ends, taking the list
        // height minus its bottom padding.
        assertEquals(list.getHeight() - list.getPaddingBottom(), viewFinder.container.getBottom());
        assertFalse(viewFinder.isObscured());
        viewFinder.toggleFullScreen();
        finishAnimations();
        assertEquals(bounds(viewFinder.filtersPager), bounds(preview));
        viewFinder.toggleFullScreen();
        finishAnimations();
        assertEquals(bounds(viewFinder.filtersPager), bounds(preview));
    }

    @Test
    public void theViewFinderIsSizedByItsStoredVariantAndEvenVariantsCentreIt() {
        ViewFinder first = start();
        // With nothing stored and no remote value, variant 1 is used: the history message width,
        // aligned to the end and not centred.
        assertEquals(1, SharedPrefsManager.getInstance().getViewFinderVariant());
        assertEquals(px(R.dimen.history_video_msg_width), first.getNormalSize().x);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) first.playerContainer.getLayoutParams();
        assertEquals(0, params.getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_END) != 0 || params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);

        // The variant stored for the device is read by the next process.
        SharedPrefsManager.getInstance().setViewFinderVariant(4, false);
        AppTestSupport.newProcess();
        // A new ViewFinder, not a new activity, is enough to show the stored value being read on
        // construction.
        ViewFinder second = new ViewFinder(context);
        assertEquals(px(R.dimen.view_finder_width_var_1), second.getNormalSize().x);
        params = (RelativeLayout.LayoutParams) second.playerContainer.getLayoutParams();
        // Variant 4 is even, so the container is centred; its width is the var_1 dimension.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_HORIZONTAL));
    }

    @Test
    public void aRemoteZeroPicksARandomVariantAndStoresIt() {
        // commit() writes synchronously, so the ViewFinder built below reads a remote variant of
        // 0.
        remoteConfig().edit().putBoolean("experimentsEnabled", true).putInt("view_finder_variant", 0).commit();
        Utils.random = new Random(7);
        // A second generator with the same seed gives the draw the view finder must make:
        // nextInt(8) + 1, a variant from 1 to 8, taken as the first draw from Utils.random.
        int expected = new Random(7).nextInt(8) + 1;
        new ViewFinder(context);
        assertEquals(expected, SharedPrefsManager.getInstance().getViewFinderVariant());
        assertTrue(context.getSharedPreferences("glide_prefs", Context.MODE_PRIVATE).getBoolean("viewFinderVariantRandom", false));
    }

    @Test
    public void tapsAndSwipesToggleFullScreenAndLogEvent150020() throws Exception {
        File logDir = AppTestSupport.logToFiles();
        ViewFinder viewFinder = start();
        // Three routes into or out of full screen follow: a tap on the container, the full-screen
        // button, and a swipe of the filter pager to item 0. Each one logs event 150020, hence the
        // three entries asked for at the end.
        viewFinder.container.performClick();
        finishAnimations();
        assertTrue(viewFinder.isFullScreen());
        // The full size fills the screen's height, or more when the video is cropped to its width.
        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
        // The layout height follows the current size, which is never below the fragment's
        // full-screen height.
        assertEquals(viewFinder.getCurrentSize().y, viewFinder.playerContainer.getLayoutParams().height);
        assertTrue(viewFinder.getCurrentSize().y >= fragment.getViewFinderFullHeight());
        assertEquals(View.VISIBLE, viewFinder.container.findViewById(R.id.snapChatBtn).getVisibility());

        viewFinder.container.findViewById(R.id.fullScreenBtn).performClick();
        finishAnimations();
        assertFalse(viewFinder.isFullScreen());
        assertEquals(viewFinder.getNormalSize().y, viewFinder.playerContainer.getLayoutParams().height);

        viewFinder.filtersPager.setCurrentItem(0, false);
        finishAnimations();
        assertTrue(viewFinder.isFullScreen());
        assertEquals(3, AppTestSupport.logged(logDir, 150020, 3).size());
    }

    @Test
    public void aSwipeIsIgnoredWhileSending() {
        // A 1 kHz tone gives the recording real audio to send.
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        ViewFinder viewFinder = start();
        VideoManager.getInstance().getVideoSession().start();
        assertTrue(VideoManager.getInstance().getVideoSession().isSending());
        finishAnimations();
        // The swipe comes once sending has begun; full screen after it shows the swipe did not
        // toggle it back.
        viewFinder.filtersPager.setCurrentItem(1, false);
        finishAnimations();
        assertTrue(viewFinder.isFullScreen());
        // Stopped here so the session is not left sending once the assertions pass.
        VideoManager.getInstance().getVideoSession().stop();
    }

    @Test
    public void theCropEventIsLoggedOncePerDevice() throws Exception {
        File logDir = AppTestSupport.logToFiles();
        ViewFinder viewFinder = start();
        viewFinder.toggleFullScreen();
        finishAnimations();
        // The per-device flag is set by the first full-screen toggle; the later toggle, even after
        // a new process, finds it and logs nothing more.
        assertTrue(SharedPrefsManager.getInstance().isFlagSet("150021"));
        viewFinder.toggleFullScreen();
        finishAnimations();
        AppTestSupport.newProcess();
        new ViewFinder(context).toggleFullScreen();
        finishAnimations();
        // A real-time wait, since idling the looper does not advance the thread clock, before the
        // log files are counted.
        Thread.sleep(1000);
        assertEquals(1, AppTestSupport.logged(logDir, 150021, 1).size());
    }

    @Test
    public void aBroadcastCountsDownFromTheLiveLabelAndEndsItsSessionAtTheLimit() {
        // A 5-second limit keeps the countdown short enough to step through.
        remoteConfig().edit().putInt("maxRecordingSeconds", 5).commit();
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        ViewFinder viewFinder = start();
        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
        fragment.broadcastButton.performClick();
        TextView countdown = (TextView) viewFinder.container.findViewById(R.id.view_finder_countdown);
        // State 3 also does state 2's work: the buttons go and the view finder fills the screen.
        assertTrue(viewFinder.isFullScreen());
        assertEquals(View.GONE, viewFinder.container.findViewById(R.id.snapChatBtn).getVisibility());
        finishAnimations();
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("LIVE", countdown.getText().toString());
        // After 3 of 5 seconds the label reads 5 − 3 = 2 seconds left, as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:02", countdown.getText().toString());

        // 6 seconds in all passes the 5-second limit, so the session stops, the countdown hides
        // and the view finder goes back to normal size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(VideoManager.getInstance().getVideoSession().isSending());
        assertEquals(View.GONE, countdown.getVisibility());
        finishAnimations();
        assertFalse(viewFinder.isFullScreen());
    }

    @Test
    public void theSnapchatFlashAndFlipButtonsReachSnapchatAndTheCamera() {
        ViewFinder viewFinder = start();
        viewFinder.toggleFullScreen();
        finishAnimations();
        viewFinder.container.findViewById(R.id.snapChatBtn).performClick();
        Intent snapchat = shadowOf(GlideApplication.instance).getNextStartedActivity();
        // The button opens the app's store page through a market URI.
        assertEquals("market://details?id=com.snapchat.android", snapchat.getDataString());

        View flash = viewFinder.container.findViewById(R.id.flashButton);
        flash.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The flash button's selected state mirrors the camera controller's flash.
        assertTrue(RenlarioSDK.getInstance().getCameraController().isVideoFlashOn());
        assertTrue(flash.isSelected());

        assertTrue(RenlarioSDK.getInstance().getCameraController().isFrontCamera());
        viewFinder.container.findViewById(R.id.flip_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The flip goes from the front camera (id 1) to the back one (id 0).
        assertFalse(RenlarioSDK.getInstance().getCameraController().isFrontCamera());
        // The new camera's flash is off, and the flash button shows it.
        assertFalse(RenlarioSDK.getInstance().getCameraController().isVideoFlashOn());
        assertFalse(flash.isSelected());
    }
}
