/*
 * Registers itself with VideoManager when its view is created and unregisters when the view goes,
 * so other code reaches it only while it has views. onViewCreated builds the list, whose single
 * row is the ViewFinder's container with the shared camera preview moved into it. It also passes
 * VideoSession state changes to the view finder and makes the broadcast button start or stop the
 * session. onResume configures and starts the SDK camera preview from AppSettings, and onPause
 * stops the session and closes the camera. The remaining public methods let outside code drive
 * full screen, the history's scroll bar and padding, and whether clicks go through.
 */
package com.ixbeto.glideapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.managers.VideoSession;
import com.ixbeto.glideapp.ui.ViewFinder;
import com.ixbeto.wristcam.R;

import java.util.Collections;

import renlario.client.RenlarioSDK;
import renlario.client.application.AppSettings;
import renlario.client.camera.CameraController;

/**
 * The main screen: the history list, with the view finder at its bottom showing the camera
 * preview, and the broadcast button that starts and ends a recording.
 */
public class WalkieTalkieFragment extends Fragment {
    /**
     * Set in onViewCreated; null before then.
     */
    public HistoryController historyController;
    public View broadcastButton;
    public FullScreenListener fullScreenListener;
    private ViewFinder viewFinder;

    /**
     * The fragment's own listener resets the list to row 0 on both events.
     */
    public interface FullScreenListener {
        void onFullScreenEntered();

        void onFullScreenExited();
    }

    /**
     * The history list.
     */
    public static class HistoryController {
        /**
         * The list whose only row is the view finder's container.
         */
        public final ListView listView;

        HistoryController(ListView listView) {
            this.listView = listView;
        }

        /**
         * A hidden history does not scroll past the view finder.
         */
        public void setVisible(boolean visible) {
            // Hidden, the list never over-scrolls and jumps back to row 0, the view finder.
            listView.setOverScrollMode(visible ? View.OVER_SCROLL_IF_CONTENT_SCROLLS : View.OVER_SCROLL_NEVER);
            if (!visible) {
                listView.setSelection(0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkie_talkie, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Paired with onDestroyView, which clears the reference again.
        VideoManager.getInstance().setWalkieTalkieFragment(this);
        historyController = new HistoryController((ListView) view.findViewById(R.id.history_list));
        broadcastButton = view.findViewById(R.id.broadcast_button);
        // Both events reset the list to row 0, so the view finder, its only row, stays in place
        // while it changes size.
        fullScreenListener = new FullScreenListener() {
            @Override
            public void onFullScreenEntered() {
                historyController.listView.setSelection(0);
            }

            @Override
            public void onFullScreenExited() {
                historyController.listView.setSelection(0);
            }
        };
        // The ViewFinder is built in code with this fragment's context rather than inflated.
        viewFinder = new ViewFinder(requireContext());
        // The preview is the view finder's player, under its pager.
        View preview = GlideApplication.getCameraManager().getPreview(GlideApplication.appContext);
        // The CameraView is one shared instance and a view can have only one parent, so it is
        // detached from any earlier parent first; otherwise addView would throw
        // IllegalStateException.
        if (preview.getParent() != null) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
        // Index 0 puts the preview beneath the container's other children, so those draw over it.
        viewFinder.playerContainer.addView(preview, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Resource id 0 is never inflated, because getView hands back the item itself; the adapter
        // holds just the view finder's container.
        historyController.listView.setAdapter(new ArrayAdapter<View>(requireContext(), 0, Collections.singletonList(viewFinder.container)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The same view comes back whatever convertView is, so the list never recycles
                // another row into it.
                return getItem(position);
            }

            // The list keeps the view finder while it animates, and with it the preview's surface.
            @Override
            public boolean hasStableIds() {
                return true;
            }
        });

        // The same session object serves both listeners below.
        final VideoSession session = VideoManager.getInstance().getVideoSession();
        session.setStateListener(new VideoSession.StateListener() {
            @Override
            public void onSessionStateChanged(int state, RenlarioSDK.SessionType sessionType) {
                viewFinder.onSessionStateChanged(state, sessionType);
            }
        });
        broadcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles: while sending it stops, otherwise it starts.
                if (session.isSending()) {
                    session.stop();
                } else {
                    session.start();
                }
            }
        });
    }

    /**
     * The camera previews while the screen shows; a recording ends when it goes.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppSettings settings = AppSettings.getInstance();
        CameraController camera = RenlarioSDK.getInstance().getCameraController();
        // The camera list is loaded first, then AppSettings' width, height, frame rate and camera
        // configurations are applied, and only then does the preview start in the controller's
        // current quality mode.
        camera.loadCameraList();
        camera.updateRecordingConfig(settings.getVideoWidth(), settings.getVideoHeight(), settings.getVideoFps(), settings.getCameraConfigurations());
        camera.startPreview(camera.getVideoQualityMode());
    }

    @Override
    public void onPause() {
        // The session is stopped before the camera closes, whether or not anything is being sent,
        // so a recording never outlives the visible screen.
        VideoManager.getInstance().getVideoSession().stop();
        RenlarioSDK.getInstance().getCameraController().closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // After this VideoManager no longer holds the fragment, whose views are going away.
        VideoManager.getInstance().setWalkieTalkieFragment(null);
        super.onDestroyView();
    }

    public ViewFinder getViewFinder() {
        return viewFinder;
    }

    public void setViewFinderFullScreen(boolean fullScreen) {
        // Toggling only on a difference means asking for the current state does nothing.
        if (viewFinder.isFullScreen() != fullScreen) {
            viewFinder.toggleFullScreen();
        }
    }

    /**
     * The height the full-screen view finder fills: this screen's.
     */
    public int getViewFinderFullHeight() {
        View view = getView();
        // Before layout the view is null or 0 high, so the whole screen height from
        // Utils.getScreenSize is used instead.
        return view != null && view.getHeight() > 0 ? view.getHeight() : Utils.getScreenSize()[0];
    }

    public void setHistoryVisible(boolean visible) {
        // Only the scroll bar changes here; HistoryController.setVisible handles over-scroll and
        // position.
        historyController.listView.setVerticalScrollBarEnabled(visible);
    }

    /**
     * The action bar leaves while the view finder fills the screen.
     */
    public void onFullScreenStateChangeBegin(boolean fullScreen) {
        // With another kind of host or no action bar, nothing happens.
        ActionBar actionBar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null) {
            if (fullScreen) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    public void setBottomPadding(int bottomPadding) {
        // Left, top and right padding are set to 0, replacing any from the layout.
        historyController.listView.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * Clicks on the view finder's buttons wait while a recording is being sent.
     */
    public boolean shouldCancelClickEvent(@Nullable View view) {
        // Every view gets the same answer: true exactly while the session is sending.
        return VideoManager.getInstance().getVideoSession().isSending();
    }
}
