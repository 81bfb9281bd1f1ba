/*
 * Wraps one SDK recording session: start() opens it and keeps the encoder it returns, stop()
 * releases it, and isSending() is just whether that encoder is held. The listener hears STARTED
 * only after a successful start, and ENDED followed by IDLE after a stop.
 */
package com.ixbeto.glideapp.managers;

import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;

import renlario.client.RenlarioSDK;
import renlario.client.application.FrameEncoder;

/**
 * The main screen's broadcast: a VIDEO recording session of the SDK. Its states go to the
 * listener: 3 when recording starts, 4 when it ends, then 0 when idle again.
 */
public class VideoSession {
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 3;
    public static final int STATE_ENDED = 4;

    public interface StateListener {
        void onSessionStateChanged(int state, RenlarioSDK.SessionType sessionType);
    }

    private StateListener listener;
    /**
     * The SDK's encoder for the running recording; null when idle, and the only state that start
     * and stop test.
     */
    private FrameEncoder clip;
    private boolean fullScreen;

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public boolean isSending() {
        return clip != null;
    }

    /**
     * Records the camera's running preview for at most the configured time.
     */
    public void start() {
        // Already recording: a second start does nothing and sends no state.
        if (clip != null) {
            return;
        }
        try {
            // The recording limit from SystemInfo is passed to the SDK in seconds.
            clip = RenlarioSDK.getInstance().startRecordingSession(RenlarioSDK.SessionType.VIDEO, SystemInfo.getMaxRecordingSeconds());
        } catch (Exception e) {
            // A failed start is logged and leaves the session idle, so the listener never hears
            // STARTED for it.
            Utils.log("VideoSession", "start() failed: " + e, 6);
            clip = null;
        }
        if (clip != null) {
            notifyState(STATE_STARTED);
        }
    }

    public void stop() {
        if (clip == null) {
            return;
        }
        // Released before the field is cleared, so the encoder is handed back once; a second stop
        // finds null and returns early.
        RenlarioSDK.getInstance().releaseRecordingSession(clip);
        clip = null;
        // ENDED and then IDLE, in that order, within the same call.
        notifyState(STATE_ENDED);
        notifyState(STATE_IDLE);
    }

    /**
     * The view finder's countdown reached the recording limit.
     */
    public void onCountdownFinished() {
        stop();
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Full screen shows the camera, so it is blocked without one.
     */
    public boolean isFullScreenBlocked() {
        // Asks the camera controller on every call; no camera count is cached.
        return RenlarioSDK.getInstance().getCameraController().getCameraCount() == 0;
    }

    public boolean shouldReportAbTest() {
        return AppInfo.isExperimentEnabled();
    }

    public void onViewFinderShrunk() {
        Utils.log("VideoSession", "onViewFinderShrunk() sending=" + isSending(), 3);
    }

    /**
     * With no listener set, state changes go unreported.
     */
    private void notifyState(int state) {
        if (listener != null) {
            listener.onSessionStateChanged(state, RenlarioSDK.SessionType.VIDEO);
        }
    }
}
