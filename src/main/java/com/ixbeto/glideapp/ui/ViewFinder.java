/*
 * Builds and drives an inline camera viewfinder that sits in a chat history list and can grow to
 * full screen. The constructor picks a persisted layout variant, inflates the views, wires the
 * click and swipe handlers and sizes the container. Later size changes go through setFullScreen,
 * which hides the controls and animates the camera preview; fullScreenEndAction then restores the
 * controls and reapplies the layout. Normal and full-screen sizes are computed lazily and cached
 * in a static Params shared by every instance, with zero marking an unset size. SDK session state
 * changes start and stop the recording countdown and force full screen while a video session is
 * active.
 */
package com.ixbeto.glideapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.GlideViewAnimator;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.ViewfinderAbTestManager;
import com.ixbeto.glideapp.fragments.WalkieTalkieFragment;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.glideapp.logger.GlideLoggerUtils;
import com.ixbeto.glideapp.managers.PremiumManager;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.wristcam.R;

import renlario.client.RenlarioSDK;

public  class ViewFinder {

    /**
     * Inset applied around the player container in normal mode and removed in full screen, 4.6dp
     * converted to pixels once per process.
     */
    static final int framePadding;

    static {
        framePadding = Utils.dpToPx(4.6f);
    }

    /**
     * Normal width used by the last size computation; when a later computation yields a different
     * width, both cached sizes are cleared so the full size is derived again.
     */
    private static int cachedWidth;
    /**
     * Static, so cached sizes survive across ViewFinder instances; read only through getParams,
     * which creates it on first use.
     */
    static Params sizeParams;
    public final FiltersPager filtersPager;
    final private FlipCameraView flipCameraButton;
    public ViewGroup container;
    public RelativeLayout playerContainer;
    final private View cornersView;
    final private ImageView fullScreenButton;
    final private View snapChatButton;
    final private FlashImageView flashButton;
    final private int bottomBarHeight;
    final private int historyPadding;
    final private int scaledPadding;
    TextView countdownText;
    @SuppressWarnings("FieldCanBeLocal") private int screenHeight, screenWidth;
    private Bitmap resizeBitmap;
    private Bitmap downBitmap;
    /**
     * Maximum recording length in milliseconds; it sets the timer length and is the threshold
     * updateCountdown compares against.
     */
    private int recordingDurationMs;
    CountDownTimer countDownTimer;
    /**
     * Kept between calls so leaving full screen can animate back by negating the offsets computed
     * on entry.
     */
    private float translationY;
    private float translationX;
    /**
     * A boolean that is set during animations.
     */
    private boolean isMidAnimation;
    private boolean isFullScreen = false;

    /**
     * Layout variant from 1 to 8: odd values align the player to the end edge and even values
     * center it, and each pair (1-2, 3-4, 5-6, 7-8) selects one default width in getNormalSize.
     */
    int variant = 0;


    public ViewFinder(Context context) {
        // A persisted 0 means no variant has been chosen yet, so one is picked and saved; any
        // other stored value is reused, which keeps the layout stable across launches.
        int variantPersisted = SharedPrefsManager.getInstance().getViewFinderVariant();
        if (variantPersisted == 0) {
            if (AppInfo.isExperimentEnabled()) {
                // Falls back to 6 when no remote value exists; a remote 0 means pick a random
                // variant, and nextInt(8) + 1 gives 1 to 8.
                int remoteVariant = SystemInfo.getInt("view_finder_variant", 6);
                if (remoteVariant == 0) {
                    variant = Utils.random.nextInt(8) + 1;
                    SharedPrefsManager.getInstance().setViewFinderVariant(variant, true);
                } else {
                    variant = remoteVariant;
                    SharedPrefsManager.getInstance().setViewFinderVariant(variant, false);
                }
            } else {
                variant = 1;
                SharedPrefsManager.getInstance().setViewFinderVariant(variant, false);
            }
        }  else {
            variant = variantPersisted;
        }


        screenHeight =Utils.getScreenSize()[0];
        screenWidth = Utils.getScreenSize()[1];

        // Inflated without a parent, so its layout params can be null until it is attached;
        // applyLayoutSize tolerates that.
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.inline_view_finder, null);
        // Runs once: the listener removes itself, reapplies the normal size once layout params
        // exist, and returns false to cancel that single draw pass so the resized layout is drawn
        // instead.
        container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                container.getViewTreeObserver().removeOnPreDrawListener(this);
                applyLayoutSize(false, getNormalSize());
                return false;
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFullScreen) {
                    // A tap on the container only ever opens full screen; leaving full screen goes
                    // through the button or a swipe.
                    openFullScreen(ViewFinder.this);
                }
            }
        });

        playerContainer = (RelativeLayout) container.findViewById(R.id.inline_player_container);

        filtersPager = (FiltersPager) container.findViewById(R.id.filters_pager);
        filtersPager.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullScreen) {
                    // Null view is passed because the tap comes from the pager rather than a
                    // specific button.
                    if(shouldCancelClick(null)){
                        return;
                    }
                    toggleFullScreen();
                    filtersPager.setFilterEnabled(false, false);
                }
            }

        });


        // Swipes are ignored while a video is being sent; page 0 enters full screen and page 1
        // leaves it, each only when the state actually changes.
        filtersPager.setOnSwipe(new FiltersPager.onSwipe() {
            @Override
            public void onSwiped(int position) {
                if(VideoManager.getInstance().getVideoSession().isSending()){
                    return;
                }
                switch (position) {
                    case 0:
                        if (!isFullScreen) {
                            switchLayout(true);
                        }
                        break;
                    case 1:
                        if (isFullScreen) {
                            switchLayout(false);
                        }
                }
            }
        });

        RelativeLayout.LayoutParams playerContainerParams = (RelativeLayout.LayoutParams) this.playerContainer.getLayoutParams();
        // Even variants center the player; odd ones pin it to the end edge, using
        // ALIGN_PARENT_RIGHT below API 17 where ALIGN_PARENT_END is unavailable.
        boolean isCentered = variant % 2 == 0;
        if(isCentered){
            playerContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                playerContainerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                playerContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        cornersView = container.findViewById(R.id.inLineViewFinderCorners);

        countdownText = (TextView) container.findViewById(R.id.view_finder_countdown);

        fullScreenButton = (ImageView) container.findViewById(R.id.fullScreenBtn);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment may veto the tap; when it does, nothing else happens.
                if(shouldCancelClick(v)){
                    return;
                }

                if (isFullScreen) {
                    toggleFullScreen();
                } else {
                    openFullScreen(ViewFinder.this);
                }
            }
        });

        snapChatButton = container.findViewById(R.id.snapChatBtn);
        snapChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shouldCancelClick(v)){
                    return;
                }
                PhotosMenuHelper.onSnapChatClicked();
            }
        });
        flashButton = (FlashImageView) container.findViewById(R.id.flashButton);
        flipCameraButton = (FlipCameraView) container.findViewById(R.id.flip_camera);
        bottomBarHeight = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.bottom_creation_bar_height_plus_shadow);
        historyPadding = GlideApplication.appContext.getResources().getDimensionPixelSize(R.dimen.history_list_last_item_padding);
        // Margin used below the player and added to the container height in normal mode, for
        // example a history padding of 20px gives 30px.
        scaledPadding = (int) (historyPadding * 1.5);

        PremiumManager.getInstance();
        // Multiplies as a long before narrowing to int, so the product itself does not overflow
        // int.
        recordingDurationMs = (int) (SystemInfo.getMaxRecordingSeconds() * 1000L);

        // Runs 800 ms longer than the recording limit and ticks once per second; each tick
        // refreshes the label, and on finish the label is hidden and the session is notified.
        countDownTimer = new CountDownTimer((long)recordingDurationMs + 800, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countdownText != null) {
                    updateCountdown(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                if (countdownText != null) {
                    countdownText.setVisibility(View.GONE);
                    VideoManager.getInstance().getVideoSession().onCountdownFinished();
                }
            }
        };

        // Button icons are decoded once here; setFullScreen swaps between them depending on the
        // new state.
        resizeBitmap = BitmapFactory.decodeResource(GlideApplication.appContext.getResources(), R.drawable.reszie_viewfinder);
        downBitmap = BitmapFactory.decodeResource(GlideApplication.appContext.getResources(), R.drawable.finder_down);
        // Applied now as well as on pre-draw; with null layout params this call only updates the
        // minimum height and the fragment padding.
        applyLayoutSize(false, getNormalSize());

        // Keeps the session in step with isFullScreen, which starts false.
        VideoManager.getInstance().getVideoSession().setFullScreen(false);
    }

    /**
     * Does not change state directly: it asks the fragment, which returns through
     * setViewFinderFullScreen. Nothing happens when already full screen, when the session blocks
     * full screen or when no fragment exists, and the A/B event is reported only in the last case.
     */
    static void openFullScreen(ViewFinder viewFinder){
        if (viewFinder.isFullScreen || VideoManager.getInstance().getVideoSession().isFullScreenBlocked()){
            return;
        }

        WalkieTalkieFragment fragment =
                    VideoManager.getInstance().getWalkieTalkieFragment();
        if(fragment != null){
            if (VideoManager.getInstance().getVideoSession().shouldReportAbTest()) {
                ViewfinderAbTestManager.reportFullScreenOpened();
            }
            fragment.setViewFinderFullScreen(true);
            }
    }





    /**
     * GONE just hides the corners; VISIBLE also pops them from 110% back to 100% over 300 ms.
     */
    private void animateCorners(int visible) {
        cornersView.setVisibility(visible);
        if (visible == View.VISIBLE) {
            cornersView.setScaleX(1.10f);
            cornersView.setScaleY(1.10f);
            cornersView.animate()
                    .scaleY(1f)
                    .scaleX(1f)
                    .setDuration(300)
                    .setInterpolator(GlideViewAnimator.createInterpolator(1, 1.6F))
                    .start();
        }
    }


    /**
     * Builds minutes:seconds with two-digit seconds and no hour field; for example 75500 ms gives
     * 1 minute and 75500 % 60000 = 15500, so 15 seconds and "1:15", while 5000 ms gives "0:05".
     */
    public static String formatDuration(long mSec) {
        String sTime;

        long minutes = mSec / 1000 / 60;
        sTime = minutes + ":";

        long seconds = mSec % (1000 * 60);
        seconds = seconds / 1000;
        String sSecond = seconds + "";
        if (sSecond.length() == 1) {
            sSecond = "0" + sSecond;
        }
        sTime = sTime + sSecond;

        return sTime;

    }

    /**
     * Computes the full size once and caches it. The height comes from the fragment and the width
     * follows the video aspect ratio, then the size is widened to cover the screen width: for
     * example a height of 1600 at ratio 0.5625 gives width 900, which on a 1080px screen becomes
     * 1080 × 1920, with 320/1920 ≈ 0.167 of the height reported as cropped.
     */
    private Point getFullScreenSize() {
        if (getParams().getFullSize().y == 0 || getParams().getFullSize().x == 0) {
            Point p = new Point(0, 0);


            // case 1 full size has not been set
            // case 2 full size is the whole screen size

            if (getParams().getFullSize().y <= 0 || getParams().getFullSize().y == screenHeight) {
                WalkieTalkieFragment fragment =
                        VideoManager.getInstance().getWalkieTalkieFragment();
                if (fragment != null) {
                    getParams().setFullHeight(fragment.getViewFinderFullHeight());
                } else {
                    Utils.log("ViewFinder", "WalkieTalkieFragment == null getViewFinderSize == 0 ", 5);
                }
            }

            p.y = getParams().getFullSize().y;
            // A zero height is returned without being cached, so the next call asks the fragment
            // again.
            if (p.y == 0) {
                return  p;
            }
            p.x = (int) Math.ceil(p.y * SharedPrefsManager.getInstance().getVideoAspectRatio());


                    if (p.x < screenWidth) {
                        p.x = screenWidth;
                        int oldHeight = p.y;
                        p.y = (int) Math.ceil(p.x / SharedPrefsManager.getInstance().getVideoAspectRatio());
                        int newHeight = p.y;
                        double h = newHeight - oldHeight;
                        h = h / newHeight;
                        cropViewFinder(h, true);
                    }  else if(p.x > screenWidth){
                        double w = (p.x-screenWidth);
                        w=w/p.x;
                        cropViewFinder(w, false);
                    }
            getParams().setFullSize(p);
        }
        return getParams().getFullSize();
    }

    /**
     * Lazily creates the shared static cache, so sizes are kept after the first instance.
     */
    private Params getParams() {
        if (sizeParams == null) {
            sizeParams = new Params();
        }
        return sizeParams;
    }


    /**
     * A true argument enters full screen: it hides the history list and pauses playback. A false
     * argument shows the history again and recomputes the list scroll first. The toggle is logged
     * as 1 or 0 before the layout changes.
     */
    private void switchLayout(boolean isToMoveToLeft) {

        WalkieTalkieFragment fragment =
                VideoManager.getInstance().getWalkieTalkieFragment();

        if (fragment != null) {
            fragment.setHistoryVisible(!isToMoveToLeft);
            if (isToMoveToLeft == false) {
                fragment.historyController.listView.computeScroll();
            }

            fragment.historyController.setVisible(!isToMoveToLeft);
        } else {
            Utils.log("ViewFinder", "WalkieTalkieFragment == null", 5);
        }

        if (isToMoveToLeft) {
            VideoManager.getInstance().getPlayer().pause();
        }

        GlideLogger.getInstance().logClientEvent(GlideLoggerConsts.client_events.CLIENT_EVENTS_150020_VIEWFINDER_SIZE_TOGGLED, isToMoveToLeft ? 1 : 0,
                null);

        setFullScreen(isToMoveToLeft);
    }

    /**
     * Returns whether animation is supported based on the API level.
     */
    public static boolean isAnimationSupported() {
        // True from API 19 upward, since the check is strictly greater than JELLY_BEAN_MR2, which
        // is API 18.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Logs the crop at most once per device: the event code, as a string, is the flag key, and the
     * flag is set only after the event is sent. The fraction is logged as a rounded-up percent, so
     * 0.1667 becomes 17.
     */
    private void cropViewFinder(double croppingDimension, boolean isHeightCrop) {
        int croppingDimensionInt = (int) Math.ceil((croppingDimension * 100));
        Utils.log("ViewFinder", "We are croping the view finder croppingDimension =  " +
                croppingDimension + " croppingDimensionInt =  " + croppingDimensionInt + "  isHeightCrop = " + isHeightCrop, 5);

        GlideLoggerConsts.client_events thisEvent = GlideLoggerConsts.client_events.CLIENT_EVENTS_150021_CLIENT_CROPPED_VIDEO__ONCE_PER_DEVICEID;
        String key = "" + thisEvent.getCode();
        if (!SharedPrefsManager.getInstance().isFlagSet(key)) {
            ArrayMap<String, Object> dataMap = new ArrayMap<>(3);
            // 1 isHeightCrop, 2 widthcrop
            dataMap.put("num1", isHeightCrop ? 1 : 2);
            dataMap.put("num2", croppingDimensionInt); // how much we corped
            dataMap.put("var2", GlideLoggerUtils.getDeviceInfo());
            GlideLogger.getInstance().logClientEvent(thisEvent,
                            -1,
                            dataMap);
            SharedPrefsManager.getInstance().setFlag(key);
        }
    }


    /**
     * Width comes from the variant's dimension and height is ceil(width / aspect ratio), for
     * example width 300 at ratio 0.75 gives 400; the result is cached until either dimension is
     * zero.
     */
    public Point getNormalSize(){
        if(getParams().getNormalSize().y ==0 || getParams().getNormalSize().x ==0 ) {
            Point p = new Point();

            int defaultPlayerSize;
            switch (variant) {
                case 1:
                case 2:
                    defaultPlayerSize = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.history_video_msg_width);
                    break;
                case 3:
                case 4:
                    defaultPlayerSize = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.view_finder_width_var_1);
                    break;
                case 5:
                case 6:
                    defaultPlayerSize = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.view_finder_width_var_2);
                    break;
                case 7:
                case 8:
                    defaultPlayerSize = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.view_finder_width_var_3);
                    break;
                default:
                    defaultPlayerSize = GlideApplication.appContext.getResources().getDimensionPixelOffset(R.dimen.history_video_msg_width);
                    break;
            }

            // A width change, such as a different variant, also invalidates the cached full size,
            // which is recomputed on its next use.
            if (cachedWidth != defaultPlayerSize){
                getParams().clear();
            }
            cachedWidth = defaultPlayerSize;
            p.x = defaultPlayerSize;
            p.y = (int) Math.ceil(defaultPlayerSize / SharedPrefsManager.getInstance().getVideoAspectRatio());
            getParams().setNormalSize(p);
        }
        return getParams().getNormalSize();

    }

    /**
     * Chosen by the current state flag, so during an animation it already reflects the target
     * state.
     */
    public Point getCurrentSize() {
        return isFullScreen ? getFullScreenSize() : getNormalSize();
    }

    public boolean isObscured() {
        if (container.getParent() == null) {
            return false;
        }
        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
         if(fragment != null){
        int bottom = fragment.historyController.listView.getBottom();
        // The result is true only when the container reaches below the list's bottom by at least
        // half its own height. It is false when the container is detached or the fragment is
        // missing.
        if (container.getBottom() < bottom) {
            return false;
        }

        // For example a container 400px tall with its bottom at 1000 and the list bottom at 750 is
        // obscured by 250, which is at least 200, so the result is true.
        int obscuredAreaSize = container.getBottom() - bottom;

        if (obscuredAreaSize >= (double) container.getHeight() * 0.5) {
            return true;
        }
         }
        return false;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Only VIDEO sessions react. State 3 starts the countdown and then falls through to state 2,
     * so both hide the full-screen and Snapchat buttons and force full screen. State 0 shows the
     * full-screen button and returns to normal size, and state 4 stops the timer and hides the
     * label.
     */
    public void onSessionStateChanged(int state, RenlarioSDK.SessionType sessionType) {
        switch (state) {
            case 3:
                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    countDownTimer.start();
                    countdownText.bringToFront();
                    // While an animation runs the label stays hidden; fullScreenEndAction shows it
                    // when it sees the session sending.
                    if (!isMidAnimation) {
                        countdownText.setVisibility(View.VISIBLE);
                    }
                }
                // falls through
            case 2:
                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    fullScreenButton.setVisibility(View.GONE);
                    snapChatButton.setVisibility(View.GONE);
                    setFullScreen(true);
                }
                break;
            case 0:

                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    fullScreenButton.setVisibility(View.VISIBLE);
                    setFullScreen(false);
                }
                break;
            case 4:

                if (sessionType == RenlarioSDK.SessionType.VIDEO) {
                    countDownTimer.cancel();
                    PremiumManager.getInstance();
                    // Passing the full limit makes updateCountdown show the live or offline text
                    // instead of a time, which resets the label for the next session.
                    updateCountdown(SystemInfo.getMaxRecordingSeconds() * 1000);
                    countdownText.setVisibility(View.GONE);
                }
        }

    }

    public void toggleFullScreen() {
        switchLayout(!isFullScreen);
    }

    /**
     * Shows a time only once the remaining time plus 2000 ms falls below the limit. With a 10000
     * ms limit, the first tick near 10800 ms gives 12800 and shows the live text, while 7900 ms
     * gives 9900 and shows "0:07".
     */
    void updateCountdown(long countMillis) {
        long countdownMillis = countMillis + 2000;
        if (countdownMillis < recordingDurationMs) {
            countdownText.setText(formatDuration(countMillis));
        } else {
            if (Utils.isOffline()) {
                countdownText.setText(R.string.recording_offline);
            } else {
                countdownText.setText(R.string.live);
            }
        }
    }

    @UiThread
    public void setFullScreen(final boolean fullScreen) {
        // Repeated calls with the current state do nothing, so nothing is hidden or animated
        // twice.
        if (fullScreen == isFullScreen)
            return;

        // The flag and the button flags stay set until fullScreenEndAction clears them.
        isMidAnimation = true;
        flipCameraButton.setIsMidAnimation(true);
        flashButton.setIsMidAnimation(isMidAnimation);
        isFullScreen = fullScreen;

        this.filtersPager.setFilterEnabled(false, false);

        //hide all buttons
        View[] eleToSetHide = {
                flipCameraButton,
                fullScreenButton,
                countdownText,
                snapChatButton,
                flashButton,
        };
        for (View ele : eleToSetHide) {
            if (ele != null) {
                ele.setVisibility(View.GONE);
            }
        }

        WalkieTalkieFragment fragment =
                VideoManager.getInstance().getWalkieTalkieFragment();

        if (fragment != null) {
            fragment.onFullScreenStateChangeBegin(isFullScreen);
        } else {
            Utils.log("ViewFinder", "WalkieTalkieFragment == null did not call onFullScreenStateChangeBegin()", 5);
        }

        VideoManager.getInstance().getVideoSession().setFullScreen(isFullScreen);

        // Both sizes are fetched in either direction because scale and translation are expressed
        // between the normal and full sizes.
        Point sizeToSet = getFullScreenSize();
        final Point normalSizePoint = getNormalSize();

        int width = normalSizePoint.x;
        int height = normalSizePoint.y;

        int toWidth = sizeToSet.x;
        int toHeight = sizeToSet.y;

        float scaleX, scaleY;
        if (isFullScreen) {
            animateCorners(View.GONE);

            fullScreenButton.setImageBitmap(resizeBitmap);
            // Entering scales the preview from the normal to the full size; leaving uses the
            // inverse ratio.
            scaleX = ((float) toWidth) / (width);
            scaleY = ((float) toHeight) / (height);
            int paddingDifference = (bottomBarHeight + scaledPadding);
            // Moves the preview so the grown view sits where the normal-size player was, counting
            // the bottom bar and padding. For example with toHeight 1920, height 400 and 300px of
            // padding this gives -(1920 - 500 - 960) = -460.
            translationY = -(toHeight - (height / 2f + paddingDifference) - toHeight / 2);

            boolean isCentered = variant % 2 == 0;

            if(isCentered){
                translationX = 0;
            } else {
                paddingDifference =(historyPadding);
                translationX = -(screenWidth - (width / 2f + paddingDifference) - screenWidth / 2);
            }
        } else {
            animateCorners(View.VISIBLE);

            fullScreenButton.setImageBitmap(downBitmap);
            scaleX = ((float) width) / (toWidth);
            scaleY = ((float) height) / (toHeight);
            // Leaving reverses the entry offsets, which depends on the same instance having
            // computed them on entry.
            translationY = -translationY;
            translationX = -translationX;
        }

        View previewView = GlideApplication.getCameraManager().getPreview(GlideApplication.appContext);
        // Without a preview or animation support, the end action runs at once so state and layout
        // still settle.
        if (previewView == null || !isAnimationSupported()) {
            fullScreenEndAction.run();
        } else {
            previewView.animate()
                    .withLayer()
                    .translationY(translationY)
                    .translationX(translationX)
                    .scaleX(scaleX)
                    .scaleY(scaleY)
                    .setInterpolator(GlideViewAnimator.createInterpolator(1, 1.6F))
                    .setDuration(300)
                    .withEndAction(fullScreenEndAction)
                    .start();
        }
        this.filtersPager.setIsFullScreen(fullScreen);
        ((ViewFinderContainerLayout) this.playerContainer).setIsFullScreen(fullScreen);
        // The broadcast button grows to 110% in full screen and returns to 100% otherwise.
        float scale = isFullScreen ? 1.1f : 1.0f;


        if (fragment != null) {
            View broadcastButton = fragment.broadcastButton;
            if (broadcastButton != null) {
                broadcastButton.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .setInterpolator(GlideViewAnimator.createDefaultInterpolator(1))
                        .setDuration(300)
                        .start();
            }
        } else {
            Utils.log("ViewFinder", "WalkieTalkieFragment == null did not set broadcastButton.animate()", 5);
        }
        // Padding is dropped at once when entering; when leaving, the end action sets it again
        // after the animation.
        int padding = isFullScreen ? 0 : framePadding;
        playerContainer.setPadding(padding, padding, padding, padding);
    }


    /**
     * Runs once each transition ends, either after the preview animation or directly. It clears
     * the mid-animation flags, and after shrinking it restores padding and tells the session. It
     * resets the preview animation, shows the flip and flash buttons, shows either the countdown
     * (while sending) or the full-screen button plus, in full screen, the Snapchat button, then
     * applies the final layout and notifies the fragment's listener.
     */
    Runnable fullScreenEndAction = new Runnable() {
        @Override
        public void run() {
            isMidAnimation = false;
            flipCameraButton.setIsMidAnimation(isMidAnimation);
            flashButton.setIsMidAnimation(isMidAnimation);

            if (!isFullScreen) {
                playerContainer.setPadding(framePadding, framePadding, framePadding, framePadding);
                VideoManager.getInstance().getVideoSession().onViewFinderShrunk();
            }

            GlideViewAnimator.clearAnimation(GlideApplication.getCameraManager().getPreview(GlideApplication.appContext));
            View[] ele = { flipCameraButton,flashButton};
            for (View view : ele) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            if (VideoManager.getInstance().getVideoSession().isSending()) {
                countdownText.setVisibility(View.VISIBLE);
            } else {
                fullScreenButton.setVisibility(View.VISIBLE);
                if (isFullScreen) {
                    snapChatButton.setVisibility(View.VISIBLE);
                }
            }

            // The layout is resized only here, after the animation, so the preview scaling runs on
            // the old bounds.
            applyLayoutSize(isFullScreen, getCurrentSize());

            WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();

            if (fragment != null) {
                if (isFullScreen) {
                    fragment.fullScreenListener.onFullScreenEntered();
                } else {
                    fragment.fullScreenListener.onFullScreenExited();
                }
            } else {
                Utils.log("ViewFinder", "WalkieTalkieFragment == null did not call onFullScreenStateChanged()", 5);
            }
        }
    };

    /**
     * Sizes the container and the player container for the given state.
     */
    public Point applyLayoutSize(boolean fullScreen, Point sizeToSet) {
        // Does nothing but return the size when the views are missing; in every case the given
        // size is returned unchanged.
        if (container == null || playerContainer == null) {
            return sizeToSet;
        }
        // The container's params are cast to AbsListView.LayoutParams, so it must sit inside a
        // list view; the cast also succeeds when the params are null.
        AbsListView.LayoutParams containerLayoutParams = (AbsListView.LayoutParams) container.getLayoutParams();
        RelativeLayout.LayoutParams playerContainerParams = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();

        container.setMinimumHeight(sizeToSet.y);
        // In normal mode the container is taller than the player by the scaled padding, which
        // becomes the player's bottom margin; full screen uses the exact size and no margins.
        int containerHeight = fullScreen ? sizeToSet.y : sizeToSet.y + scaledPadding;
        int containerMarginRight = fullScreen ? 0 : historyPadding;
        int containerMarginBottom = fullScreen ? 0 : scaledPadding;

            // The fragment reserves room for the bottom bar only in normal mode.
            int bottomPadding = fullScreen ? 0 : bottomBarHeight;
            WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();

            if (fragment != null) {
                fragment.setBottomPadding(bottomPadding);
            } else {
                Utils.log("ViewFinder", "WalkieTalkieFragment == null did not set setBottomPadding()", 5);
            }


        if (containerLayoutParams != null) {
            containerLayoutParams.height = containerHeight;
        }
        if (playerContainerParams != null) {
            playerContainerParams.width = sizeToSet.x;
            playerContainerParams.height = sizeToSet.y;
            playerContainerParams.setMargins(0, 0, containerMarginRight, containerMarginBottom);
        }

        return sizeToSet;
    }

     /**
      * Returns true only when a fragment exists and asks to cancel the click; with no fragment,
      * clicks go ahead.
      */
     boolean shouldCancelClick(@Nullable View v){
        WalkieTalkieFragment fragment = VideoManager.getInstance().getWalkieTalkieFragment();
        if(fragment != null && fragment.shouldCancelClickEvent(v)){
            return true;
        }
        Utils.log("ViewFinder", "in shouldCancleClickEvent WalkieTalkieFragment == null", 5);
        return false;
    }

    /**
     * Holds the cached normal and full sizes, where 0 on either axis means not computed. The Point
     * objects are never replaced: the setters copy values into them, so references returned
     * earlier see later updates.
     */
    private static class Params {
        private Point normalSize = new Point(0, 0);
        private Point fullSize = new Point(0, 0);

        void clear() {
            normalSize.y = normalSize.x = 0;
            fullSize.y = fullSize.x = 0;
        }

        Point getFullSize() {
            return fullSize;
        }

        Point getNormalSize() {
            return normalSize;
        }

        /**
         * Sets only the height; the width stays as it was until setFullSize stores the computed
         * pair.
         */
        void setFullHeight(int height) {
            fullSize.y = height;
        }

        void setFullSize(Point value) {
            fullSize.y = (value.y);
            fullSize.x = (value.x);
        }

        void setNormalSize(Point value) {
            normalSize.y = (value.y);
            normalSize.x = (value.x);
        }
    }
}
