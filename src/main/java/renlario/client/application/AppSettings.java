/*
 * Holds the client's settings in one process-wide instance and saves them to seven Android
 * shared-preference files: user, clip session, map, privacy, video ports, camera and hardware
 * encoder block list. init must run first. It opens each file, keeps one editor per file, loads
 * everything, prepares the storage folder and resets cached configuration when the SDK version or
 * OS API level has changed. Every load and save runs inside a block synchronized on a string
 * literal that matches the file name. Stored video modes become VideoQualityMode lists that the
 * audio and video getters index with videoQualityIndex, and port lists are picked by network type
 * for failover.
 */
package renlario.client.application;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.collection.ArrayMap;

import com.MFANative.MFANAtiveDNSResolver;

import renlario.client.RenlarioEvent;
import renlario.client.RenlarioSDK;
import renlario.client.MainApp;
import renlario.client.ServerAddresses;
import renlario.client.camera.CameraConfiguration;
import renlario.client.media.CameraSize;
import renlario.client.protocol.data.PortList;
import renlario.client.protocol.responsecontainers.AdvancedOption;
import renlario.client.protocol.responsecontainers.CameraConfigList;
import renlario.client.protocol.responsecontainers.PrivacyGroup;
import renlario.client.protocol.responsecontainers.ResponseEntry;
import renlario.client.protocol.responsecontainers.ServerConfig;
import renlario.client.protocol.responsecontainers.VideoModeSettings;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * appSettings class.
 * <p/>
 * Contains the list of renlario application settings and allows reading \ writing them to Android shared preferences.
 * <p/>
 */
public class AppSettings {
    /**
     * Set by init only when the external storage helper returns a usable path. Otherwise it stays
     * null, getFreeStorageBytes reports 0 and estimateRecordingSeconds returns 1.
     */
    public static String storagePath;
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String logTag = "AppSettings";

    //static instance of the class, we apply a singleton patter on AppSettings class.
    private static final AppSettings instance;
    /**
     * Static, so it can be read without the instance. loadSettings restores it from the user file
     * and setEnvironment saves it. Together with environmentMode it decides which server addresses
     * resetUserSettings installs.
     */
    private static boolean environmentSet;
    public static RenlarioSDK.ENVIRONMENTMODE environmentMode;

    static {
        // Created eagerly in the static block, so getInstance never returns null. The instance has
        // no preference files until init is called, and most setters dereference userEditor, so
        // they need init to have run.
        instance = new AppSettings();
        environmentSet = false;
        environmentMode = RenlarioSDK.ENVIRONMENTMODE.eUndefined;
    }

    public static boolean isEnvironmentSet() {
        return environmentSet;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Singleton pattern,  private constructor.
     */
    private AppSettings() {
    }

    //The application
    private MainApp app = null;

    //The following variables must be saved into the user preferences string
    // User\login info
    private String userName = "";
    /**
     * Kept in memory and in the user file under m_userPassword. resetUserSettings always clears
     * it, even when the user name is kept.
     */
    private String userPassword = "";
    public String userPhoneNumber = "";
    private String authToken1 = "";
    private String authToken2 = "";
    private String portalAddress = "";
    private String securedPortalAddress = "";
    /**
     * Kept under m_strVideoServerLivelinessChecker. setLivelinessChecker saves it, and
     * resetUserSettings clears it along with the credentials.
     */
    private String livelinessChecker = "";
    /**
     * Kept as a string under m_applicationUpdateVersion. "0" is both the load default and the
     * value resetUserSettings restores.
     */
    private String applicationUpdateVersion = "0";
    /**
     * -1 is the value init stores when the SDK version or OS API level has changed, which clears
     * any cached configuration version. commitUserSettings and saveAllSettings save the current
     * value.
     */
    private int configVersion = -1;
    public boolean allowUpgradeMessage = true;

    public boolean mustUpgrade = false;
    public String upgradeMessage = "";
    public String upgradeUrl = "";
    public boolean showEula = true;

    public Object settingsLock = new Object();
    public Hashtable<String, ResponseEntry> namedResponses = new Hashtable<String, ResponseEntry>();


    /**
     * The map position defaults here match the string defaults loadSettings passes to
     * Double.parseDouble, so a fresh install gets the same values either way.
     */
    public double latitude = 37.751172;
    public double longitude = -122.444;
    public double zoomLevel = 7;
    /**
     * Both counters default to 5 here, in loadSettings and in resetUserSettings, so a reset
     * returns them to their install value.
     */
    public int popupHintCounter = 5;
    public int broadcastToastCounter = 5;
    /**
     * Index into videoQualities used by every audio and video getter. updateQualityLists pulls it
     * back into range when the list is shorter, selectQualityByName moves it, and saveAllSettings
     * saves it under m_videoQualityMode.
     */
    public int videoQualityIndex = 2;
    /**
     * Saved by commitUserSettings under m_encoderType and restored by loadSettings. The quality
     * lists carry their own fixed encoder type instead of this value.
     */
    private int encoderType = 2;
    public int defaultNavProvider = 0;
    private int retryLimit = 28;
    public DisplayMetrics displayMetrics = new DisplayMetrics();


    public boolean bootstrapped = false;

    private long lastLogInTime = 0;

    /**
     * In memory only; no save or load method writes it, so it starts false on every launch.
     */
    private boolean recordingActive = false;


    private boolean sendSdkEvents = false;
    private boolean accumulateAudioPackets = false;
    private boolean sslPlaybackOn = false;
    private boolean sslTxOn = false;
    private boolean cdnPlaybackOn = false;

    private boolean cdnTxOn = false; 
    /**
     * -1 means no override. isCdnTxActive uses any other value only while the window that starts
     * at overrideCdnLastUpdateMs lasts, treating 1 as on and every other value as off.
     */
    private int overrideCdnTx = -1;
    private long overrideCdnLastUpdateMs = -1;
    /**
     * Window length in seconds. setOverrideCdnTimeSpan changes it only in memory, and only
     * commitUserSettings writes it. setCdnOverride saves the override value and timestamp
     * immediately.
     */
    private long overrideCdnTimeSpanSec = 0;
    private boolean chunkedTxOn = false;

    private boolean enabledByDefault = true;
    private boolean frameCompletionEnabled = false;
    private boolean hwEncodeEnabled = false;
    private boolean dualRecordingOn = false;
    private boolean glPreviewOn = false;
    /**
     * Set by handleFirstRecordingUnknown or setGlRemotelyDisabled. Cleared by
     * resetFirstRecordingState, or by init after a version change. While true,
     * isGlPreviewSupported is false whatever glPreviewOn says.
     */
    private boolean glRemotelyDisabled = false;

    /**
     * These three thresholds default to 3, 10 and 20 seconds. The second read in loadSettings uses
     * the same defaults, so a missing key leaves them unchanged.
     */
    private float maxLatencySec = 3.0f;
    private float strictDroppingDurationSec = 10.0f;
    private float ignoreStrictPolicySec = 20.0f;
    /**
     * Starts as Unknown, but loadSettings replaces it with the result of fromCode, which is null
     * for a stored code with no matching constant.
     */
    private FirstRecordingState firstRecordingState = FirstRecordingState.Unknown;

    /**
     * Outcome of the first recording. It is saved as its integer code under mFirstRecordingState
     * so it survives restarts.
     */
    public enum FirstRecordingState {
        Unknown(0),
        FirstRecordingSucceeded(1),
        FirstRecordingFailed(2);

        private final int code;
        FirstRecordingState(int c) {
            this.code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Filled by an instance initializer in an anonymous SparseArray subclass. values() works
         * here because enum constants are created before the enum's other static fields are
         * initialized.
         */
        private static final SparseArray<FirstRecordingState> codeLookup = new SparseArray<FirstRecordingState>() {{
            for (FirstRecordingState v : values()) {
                put(v.code, v);
            }
        }};

        /**
         * Returns null for any code outside 0 to 2, since SparseArray.get yields null for a
         * missing key.
         */
        public static FirstRecordingState fromCode(int n) {
            return codeLookup.get(n);
        }
    }

    // Whether the application runs on an emulator.
    private boolean emulator = false;
    /**
     * Empty strings from loadSettings replace this null once init has run. setDeviceId saves new
     * values right away.
     */
    private String deviceId = null;
    private String deviceSoftwareVersion = "";
    /**
     * Each file gets one SharedPreferences and one long-lived editor, all set by init. Changes put
     * on an editor by any method stay staged until the next commit or apply on that editor, which
     * writes them all together.
     */
    private SharedPreferences userPrefs = null;
    private SharedPreferences.Editor userEditor = null;
    private SharedPreferences clipPrefs = null;
    private SharedPreferences.Editor clipEditor = null;
    private SharedPreferences mapPrefs = null;
    private SharedPreferences.Editor mapEditor = null;
    private SharedPreferences privacyPrefs = null;
    private SharedPreferences.Editor privacyEditor = null;
    private SharedPreferences videoPortsPrefs = null;
    private SharedPreferences.Editor videoPortsEditor = null;
    private SharedPreferences cameraPrefs = null;
    private SharedPreferences.Editor cameraEditor = null;
    private SharedPreferences hwBlockPrefs = null;
    private SharedPreferences.Editor hwBlockEditor;

    //The following variables must be saved into the user preferences string
    private boolean useGps = false; // true = use real gps coordinates
    /**
     * Saved as mFlixBroadcastType, with 0 as both field and load default.
     */
    public int broadcastType = 0;

    public boolean createLocalThumbnail = false;
    public String carrierName = "";
    public String mobileCountryCode = "";
    public String mobileNetworkCode = "";
    public String countryIso = "";
    public String lastModifiedDate = "";

    /**
     * Epoch-style long kept in the ports file. -1 is the default when nothing was stored.
     */
    public long nextVideoPortsCheckDate = -1;

    /**
     * Position in wifiPorts of the port in use, and -1 when there is no list. setPortLists resets
     * it to 0, advanceToNextPort moves it forward with wrap-around, and getActivePort returns -1
     * when it is out of range.
     */
    private int wifiPortIndex = -1;
    private int carrierPortIndex = -1;
    /**
     * Starts at 1. loadCameraSettings reads it with the same default, and setCameraConfig replaces
     * it and saves immediately.
     */
    private int cameraEngineApi = 1;
    /**
     * null means nothing is forced. loadCameraSettings yields null when the key is absent, and
     * saveCameraSettings removes the key when this is null, so saving and loading stay in step.
     */
    private Integer forcedCameraEngineApi = null;
    private CameraConfigList cameraConfigs = new CameraConfigList();
    /**
     * Codec names in insertion order. addHwBlockedCodec keeps them unique and non-empty, and they
     * are saved as a size key plus indexed keys.
     */
    private Vector<String> hwBlockedCodecs = new Vector<String>();
    public CameraSize frameSize = new CameraSize(1024, 768);
    /**
     * setPrivacyGroups fills this with negative-id groups plus a synthetic "Groups" entry, and
     * fills groups with the non-negative ids. loadSettings and saveAllSettings keep both lists in
     * the privacy file.
     */
    public Vector<PrivacyGroup> privacyGroups = new Vector<PrivacyGroup>(0);
    public Vector<PrivacyGroup> groups;

    public ServerConfig serverConfig;
    /**
     * Raw modes as stored. The setters only replace the vectors. videoQualities and
     * dualVideoQualities change only when commitUserSettings or loadSettings calls
     * updateQualityLists.
     */
    private Vector<VideoModeSettings> nativeVideoModes, dualVideoModes;
    public Vector<VideoQualityMode> videoQualities, dualVideoQualities;
    public Vector<AdvancedOption> advancedOptions;
    /**
     * Together with sdkVersion and hostAppVersion, this lets init detect a change since the
     * previous launch.
     */
    private int androidOsVersion;
    private String hostAppVersion;
    private String sdkVersion;
    /**
     * Ports with 443 moved to the front when present. They are saved as Arrays.toString text, such
     * as "[443, 80]", and read back by parsePortList.
     */
    private int[] wifiPorts;
    private int[] carrierPorts;

    /**
     * Rebuilds videoQualities and dualVideoQualities from the raw mode vectors. A null or empty
     * source leaves the previous list in place rather than clearing it. Every mode gets the same
     * fixed encoder count and encoder types, and the stored codec strings are not used. Only the
     * native list clamps videoQualityIndex, because getDualVideoQuality clamps on its own.
     */
    private void updateQualityLists() {
        if (nativeVideoModes != null) {
            int videoModesSize = nativeVideoModes.size();
            if (videoModesSize > 0) {
                // Each rebuild allocates a new Vector. Callers that kept a reference to the old
                // list keep the old modes.
                videoQualities = new Vector<VideoQualityMode>(videoModesSize);
                for (int iIndex = 0; iIndex < videoModesSize; iIndex++) {
                    VideoModeSettings videoModeSettings = nativeVideoModes.elementAt(iIndex);
                    VideoQualityMode videoQualityMode = new VideoQualityMode(videoModeSettings.name,
                            1,
                            2,
                            videoModeSettings.bitrate,
                            videoModeSettings.fps,
                            videoModeSettings.width,
                            videoModeSettings.height,
                            videoModeSettings.iFrameInterval,
                            3,
                            videoModeSettings.sampleRate,
                            videoModeSettings.audioChannels,
                            videoModeSettings.audioBitrate);
                    videoQualities.addElement(videoQualityMode);
                }

                // Check if selected quality index is valid, if not set to the default or the last one
                if (videoQualityIndex >= videoModesSize) {
                    // Example: with five modes, an index of 7 becomes min(2, 4) = 2. With two
                    // modes, an index of 4 becomes min(2, 1) = 1, the last mode.
                    videoQualityIndex = Math.min(2, videoModesSize - 1);
                }
            }
        }

        if (dualVideoModes != null) {
            int videoModesSize = dualVideoModes.size();
            if (videoModesSize > 0) {
                // The dual index is not stored separately. getDualVideoQuality reuses
                // videoQualityIndex capped to this list's size.
                dualVideoQualities = new Vector<VideoQualityMode>(videoModesSize);
                for (int iIndex = 0; iIndex < videoModesSize; iIndex++) {
                    VideoModeSettings videoModeSettings = dualVideoModes.elementAt(iIndex);
                    VideoQualityMode videoQualityMode = new VideoQualityMode(videoModeSettings.name,
                            1,
                            2,
                            videoModeSettings.bitrate,
                            videoModeSettings.fps,
                            videoModeSettings.width,
                            videoModeSettings.height,
                            videoModeSettings.iFrameInterval,
                            3,
                            videoModeSettings.sampleRate,
                            videoModeSettings.audioChannels,
                            videoModeSettings.audioBitrate);
                    dualVideoQualities.addElement(videoQualityMode);
                }
            }
        }
    }



    /**
     * Get for audio sample rate.
     *
     * @return The audio sample rate, will return 44100 if there are currently no available video quality modes.
     */
    public int getAudioSampleRate() {
        // Like the other per-quality getters, this falls back to a fixed value only while no list
        // has ever been built. Once a list exists, videoQualityIndex must be below its size, or
        // Vector.get throws ArrayIndexOutOfBoundsException.
        if (videoQualities == null) {
            return 44100;
        } else {
            return videoQualities.get(videoQualityIndex).audioSampleRate;
        }
    }

    /**
     * Turns the stored channel mask into a count: CHANNEL_IN_MONO gives 1, CHANNEL_IN_STEREO gives
     * 2, and any other stored value counts as 1. This matches the mono fallback in getChannelCode.
     */
    public int getChannelCount() {
        if (videoQualities == null) {
            return 1;
        } else {
            int audioChannels = videoQualities.get(videoQualityIndex).audioChannels;
            if (audioChannels == AudioFormat.CHANNEL_IN_MONO) {
                return 1;
            }
            else if (audioChannels == AudioFormat.CHANNEL_IN_STEREO) {
                return 2;
            }
            else {
                return 1;
            }
        }
    }

    /**
     * Returns the mask itself for the two recognised values, so it can go straight to the audio
     * APIs. Anything else falls back to CHANNEL_IN_MONO, consistent with getChannelCount.
     */
    public int getChannelCode() {
        if (videoQualities == null) {
            return AudioFormat.CHANNEL_IN_MONO; //DEFAULT audio Channels count mono code.
        } else {
            int audioChannels = videoQualities.get(videoQualityIndex).audioChannels;
            if(audioChannels == AudioFormat.CHANNEL_IN_MONO){
                return audioChannels;
            }
            else if(audioChannels == AudioFormat.CHANNEL_IN_STEREO){
                return audioChannels;
            }
            else{
                return AudioFormat.CHANNEL_IN_MONO; //DEFAULT audio Channels count mono code.
            }
        }
    }

    /**
     * Get the video encoder type for the currently selected video quality\mode.
     * @return The video encoder type for the currently selected video quality\mode, will return 2 if there are currently no available video quality modes.
     */
    public int getVideoEncoderType(){
        if (videoQualities == null) {
            return 2;
        } else {
            return videoQualities.get(videoQualityIndex).videoEncoderType;
        }
    }

    /**
     * Get the recording audio bitrate.
     *
     * @return The recording audio bitrate, will return 48000 if there are currently no available video quality modes.
     */
    public int getAudioBitrate() {
        if (videoQualities == null) {
            return 48000;
        } else {
            return videoQualities.get(videoQualityIndex).audioBitrate;
        }
    }

    /**
     * Get the audio encoder for the currently selected video quality\mode.
     *
     * @return The audio encoder for the currently selected video quality\mode, will return 3 if there are currently no available video quality modes.
     */
    public int getAudioEncoderType() {
        if (videoQualities == null) {
            return 3;
        } else {
            return videoQualities.get(videoQualityIndex).audioEncoderType;
        }
    }

    /**
     * Check if the current configuration is set to use gps coordinates.
     *
     * @return Return true for using real gps coordinates , false for not using real gps coordinates.
     */
    public boolean isUseGpsCoordinates() {
        return useGps;
    }

    /**
     * Get the recording video FPS.
     *
     * @return The recording video FPS, will return 15 if there are currently no available video quality modes.
     */
    public int getVideoFps() {
        // Along with the height and width getters below, this logs each time it falls back, which
        // happens only until the first quality list is built.
        if (videoQualities == null) {
            Log.i(logTag, "getVideoFPS() - m_videoQuality is null using default value");
            return 15;
        } else {
            return videoQualities.get(videoQualityIndex).videoFps;
        }
    }


    public boolean isDualRecordingOn() {
        return dualRecordingOn;
    }

    public int getVideoHeight() {
        if (videoQualities == null) {
            Log.i(logTag, "getVideoHeight() - m_videoQuality is null using default value");
            return 480;
        } else {
            return videoQualities.get(videoQualityIndex).videoHeight;
        }
    }

    public int getVideoWidth() {
        if (videoQualities == null) {
            Log.i(logTag, "getVideoWidth() - m_videoQuality is null using default value");
            return 640;
        } else {
            return videoQualities.get(videoQualityIndex).videoWidth;
        }
    }

    /**
     * Any network type other than 1, including no network, uses the carrier list. A null list
     * counts as 0. This needs init, because app is dereferenced.
     */
    public int getPortCount() {
        int[] portList;
        // network type 1 is a wifi connection
        boolean isWifiOn = Utils.getNetworkType(app.getApplicationContext()) == 1;

        if (isWifiOn) { //wifi selected
            portList = wifiPorts;
        } else { //carrier  selected
            portList = carrierPorts;
        }

        if (portList != null) {
            return portList.length;
        } else {
            return 0; //Port list empty;
        }
    }

    public boolean isSendSdkEvents() {
        return sendSdkEvents;
    }

    /**
     * Get the remaining available storage in which the clips are saved.
     *
     * @return The remaining available storage in which the clips are saved. If no storage path is set returns 0.
     */
    public long getFreeStorageBytes() {
        // Example: 1,000 available blocks of 4,096 bytes give 4,096,000 bytes. The product is
        // computed in long, so large volumes do not overflow int.
        if (TextUtils.isEmpty(storagePath)) {
            return 0;
        }
        StatFs stat = new StatFs(storagePath);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Gets the video streaming host ports.
     *
     * @return null if none available.
     */
    public String getVideoServerPorts() {
        // Before init, videoPortsPrefs is null, so the app check guards the read. After
        // setVideoServerPorts(null), the stored value is an empty string rather than null.
        if (app == null) {
            return null;
        }
        return videoPortsPrefs.getString("VIDEO_SERVER_PORTS_KEY", null);
    }


    public String getUserPassword() {
        return userPassword;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLivelinessChecker() {
        return livelinessChecker;
    }


    public void setChunkedTx(boolean onoff){
        chunkedTxOn = onoff;
    }


    public void setDualVideoModes(Vector<VideoModeSettings> videoModes) {
        dualVideoModes = videoModes;
    }


    /**
     * Treats a first recording that is still unknown as a failure. It commits FirstRecordingFailed
     * and disables GL preview remotely, so isGlPreviewSupported turns false. A known state is left
     * alone, and resetFirstRecordingState reverses both changes.
     */
    public void handleFirstRecordingUnknown(){
        if(firstRecordingState.equals(FirstRecordingState.Unknown)){
            setFirstRecordingState(FirstRecordingState.FirstRecordingFailed);
            setGlRemotelyDisabled(true);
        }
    }

    public boolean isGlPreviewSupported() {
        // All three must hold: the local flag is on, there is no remote disable, and the OS is
        // LOLLIPOP or newer.
        return glPreviewOn && !glRemotelyDisabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public void setSslPlayback (boolean onoff) {
        sslPlaybackOn = onoff;
    }

    public boolean isHwEncodeEnabled () {
        return hwEncodeEnabled;
    }

    public void setCdnTx (boolean onoff) {
        cdnTxOn = onoff;
    }

    public boolean isFrameCompletionEnabled () {
        return frameCompletionEnabled;
    }

    public void setNativeVideoModes (Vector<VideoModeSettings> videoModes) {
        nativeVideoModes = videoModes;
    }

    public float getMaxLatencySec() {
        return maxLatencySec;
    }

    public boolean isCdnTxActive() {
        // Example: setCdnOverride(1) at time T with a 60-second span returns true until T + 60,000
        // ms, then falls back to cdnTxOn. An override of 0 returns false in that window. A span of
        // 0 means the window ends at T.
        if (overrideCdnTx!=-1 && System.currentTimeMillis() <=
                overrideCdnLastUpdateMs + 1000*overrideCdnTimeSpanSec) {
            return overrideCdnTx==1;
        }

        return cdnTxOn;
    }

    /**
     * Saves the video modes and the streaming flags to the user settings and rebuilds the video quality lists.
     */
    public void commitUserSettings() {
        // Each vector is stored as a count key plus one key per field and index, the format
        // loadSettings reads back. When a list shrinks, keys beyond the new count stay in the file
        // but are ignored, because loading stops at the count.
        synchronized ("UserSettings") {
            // Store the native video modes
            int videoModesSize;
            if (nativeVideoModes == null) {
                videoModesSize = 0;
            } else {
                videoModesSize = nativeVideoModes.size();
            }
            // A null vector is saved with count 0. The next loadSettings then skips the loop and
            // leaves that vector as it was in memory.
            userEditor.putInt("nativeVideoModesVecSize", videoModesSize);
            for (int iIndex = 0; iIndex < videoModesSize; iIndex++) {
                VideoModeSettings videoModeSettings = nativeVideoModes.elementAt(iIndex);
                userEditor.putString("ResponseObject_NativeVideoModes.m_name" + iIndex, videoModeSettings.name);
                userEditor.putInt("ResponseObject_NativeVideoModes.width" + iIndex, videoModeSettings.width);
                userEditor.putInt("ResponseObject_NativeVideoModes.height" + iIndex, videoModeSettings.height);
                userEditor.putInt("ResponseObject_NativeVideoModes.fps" + iIndex, videoModeSettings.fps);
                userEditor.putString("ResponseObject_NativeVideoModes.vcodec" + iIndex, videoModeSettings.videoCodec);
                userEditor.putString("ResponseObject_NativeVideoModes.acodec" + iIndex, videoModeSettings.audioCodec);
                userEditor.putInt("ResponseObject_NativeVideoModes.bitrate" + iIndex, videoModeSettings.bitrate);
                userEditor.putInt("ResponseObject_NativeVideoModes.iframeinterval" + iIndex, videoModeSettings.iFrameInterval);
                userEditor.putInt("ResponseObject_NativeVideoModes.samplerate" + iIndex, videoModeSettings.sampleRate);
                userEditor.putInt("ResponseObject_NativeVideoModes.achannels" + iIndex, videoModeSettings.audioChannels);
                userEditor.putInt("ResponseObject_NativeVideoModes.audiotimescale" + iIndex, videoModeSettings.audioTimeScale);
                userEditor.putInt("ResponseObject_NativeVideoModes.audiobitrate" + iIndex, videoModeSettings.audioBitrate);
            }

            int dualVideoModesSize;
            if (dualVideoModes == null) {
                dualVideoModesSize = 0;
            } else {
                dualVideoModesSize = dualVideoModes.size();
            }
            userEditor.putInt("dualVideoModesVecSize", dualVideoModesSize);
            for (int iIndex = 0; iIndex < dualVideoModesSize; iIndex++) {
                VideoModeSettings videoModeSettings = dualVideoModes.elementAt(iIndex);
                userEditor.putString("ResponseObject_DualVideoModes.m_name" + iIndex, videoModeSettings.name);
                userEditor.putInt("ResponseObject_DualVideoModes.width" + iIndex, videoModeSettings.width);
                userEditor.putInt("ResponseObject_DualVideoModes.height" + iIndex, videoModeSettings.height);
                userEditor.putInt("ResponseObject_DualVideoModes.fps" + iIndex, videoModeSettings.fps);
                userEditor.putString("ResponseObject_DualVideoModes.vcodec" + iIndex, videoModeSettings.videoCodec);
                userEditor.putString("ResponseObject_DualVideoModes.acodec" + iIndex, videoModeSettings.audioCodec);
                userEditor.putInt("ResponseObject_DualVideoModes.bitrate" + iIndex, videoModeSettings.bitrate);
                userEditor.putInt("ResponseObject_DualVideoModes.iframeinterval" + iIndex, videoModeSettings.iFrameInterval);
                userEditor.putInt("ResponseObject_DualVideoModes.samplerate" + iIndex, videoModeSettings.sampleRate);
                userEditor.putInt("ResponseObject_DualVideoModes.achannels" + iIndex, videoModeSettings.audioChannels);
                userEditor.putInt("ResponseObject_DualVideoModes.audiotimescale" + iIndex, videoModeSettings.audioTimeScale);
                userEditor.putInt("ResponseObject_DualVideoModes.audiobitrate" + iIndex, videoModeSettings.audioBitrate);
            }

            // Unlike the indexed modes, these flags and thresholds are written under fixed keys
            // and overwrite their previous values.
            userEditor.putInt("m_encoderType", encoderType);
            userEditor.putBoolean("mShouldAccumulateAudioPackets", accumulateAudioPackets);
            userEditor.putBoolean("mShouldSendSDKEvents", sendSdkEvents);
            userEditor.putBoolean("mIsSSLPlaybackOn", sslPlaybackOn);
            userEditor.putBoolean("mIsSSLTxOn", sslTxOn);
            userEditor.putBoolean("mIsCDNPlaybackOn", cdnPlaybackOn);
            userEditor.putBoolean("mIsCDNTxOn", cdnTxOn);
            userEditor.putInt("mOverrideCDNTxOn", overrideCdnTx);
            userEditor.putLong("mOverrideCdnOnLastUpdateMs", overrideCdnLastUpdateMs);
            userEditor.putLong("mOverrideCdnTimeSpanSec", overrideCdnTimeSpanSec);
            userEditor.putBoolean("mIsChunkedTxOn", chunkedTxOn);
            userEditor.putBoolean("mIsFrameCompletionEnabled", frameCompletionEnabled);
            userEditor.putBoolean("mIsHWEncodeEnabled", hwEncodeEnabled);
            userEditor.putBoolean("mIsDualRecordingOn", dualRecordingOn);
            userEditor.putBoolean("mIsGLPreviewOn", glPreviewOn);
            userEditor.putFloat("mMaxLatencyToStartDroppingFramesSec", maxLatencySec);
            userEditor.putFloat("mApplyStrictDroppingPolicyDurationSec", strictDroppingDurationSec);
            userEditor.putFloat("mIgnoreStrictPolicyAfterThisDurationSec", ignoreStrictPolicySec);

            userEditor.putInt("m_applicationConfigVersion", configVersion);
            // commit writes synchronously, so the file is up to date before the lock is released
            // and before the lists are rebuilt.
            userEditor.commit();
            "UserSettings".notifyAll();
        }

        // Rebuilt after the lock is released so the lists match what was just saved. Code that
        // sets new modes must go through this method, or a reload, before the getters see them.
        updateQualityLists();

    }

    public void setCdnPlayback (boolean onoff) {
        cdnPlaybackOn = onoff;
    }

    public boolean isEnabledByDefault () {
        return enabledByDefault;
    }

    public String getUserName() {
        return userName;
    }

    public String getDeviceInfo() {
        // Example format: BRAND/PRODUCT/DEVICE:RELEASE, built from the Build constants at each
        // call.
        return android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/" + android.os.Build.DEVICE + ":" + android.os.Build.VERSION.RELEASE;
    }

    public FirstRecordingState getFirstRecordingState() {
        return firstRecordingState;
    }

    public void setSslTx (boolean onoff) {
        sslTxOn = onoff;
    }

    public boolean isSslPlayback() {
        return sslPlaybackOn;
    }

    public boolean hasAuthTokens() {
        // Both tokens must be non-empty. TextUtils.isEmpty treats null as empty as well.
        return !(TextUtils.isEmpty(authToken1) || TextUtils.isEmpty(authToken2));
    }

    public boolean isCdnPlayback() {
        return cdnPlaybackOn;
    }

    public int getActivePort() {
        int[] portList;
        // The network type is read on every call, so the result follows the current connection,
        // not the one in use when the ports were chosen.
        boolean isWifiOn = Utils.getNetworkType(app.getApplicationContext()) == 1;

        if (isWifiOn) { //wifi selected
            portList = wifiPorts;
        } else { //carrier  selected
            portList = carrierPorts;
        }

        int portIndex = -1;
        if (isWifiOn) { //wifi selected
            portIndex = wifiPortIndex;
        } else { //carrier
            portIndex = carrierPortIndex;
        }
        // Example: on wifi with wifiPorts [443, 80] and wifiPortIndex 1, this returns 80. An index
        // of -1 or 2 returns -1.
        if (portList != null && portIndex >= 0 && portIndex < portList.length) {
            return portList[portIndex];
        } else {
            return -1; //Invalid port value.
        }

    }

    public Integer getForcedCameraEngineApi() {
        return forcedCameraEngineApi;
    }

    public VideoQualityMode getDualVideoQuality() {
        // Returns null unless GL preview is supported, dual recording is on and a dual list has
        // been built. The flag is read through the singleton, which is this same object.
        if (isGlPreviewSupported() && AppSettings.getInstance().dualRecordingOn && dualVideoQualities != null) {
            // The dual list may be shorter than the native one: its last mode stands in then.
            return dualVideoQualities.get(Math.min(videoQualityIndex, dualVideoQualities.size() - 1));
        } else {
            return null;
        }
    }

    public String getDeviceSoftwareVersion() {
        return deviceSoftwareVersion;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public String getAuthToken1() {
        return authToken1;
    }

    public String getAuthToken2() {
        return authToken2;
    }

    public float getIgnoreStrictPolicySec() {
        return ignoreStrictPolicySec;
    }

    /**
     * Get the recording video  bitrate.
     *
     * @return The recording video  bitrate, will return 565248 if there are currently no available video quality modes.
     */
    public int getVideoBitrate() {
        if (videoQualities == null) {
            return 565248;
        } else {
            return videoQualities.get(videoQualityIndex).videoBitrate;
        }
    }

    public long getLastLogInTime() {
        return lastLogInTime;
    }

    public boolean isChunkedTx() {
        return chunkedTxOn;
    }

    public boolean isSslTx() {
        return sslTxOn;
    }

    public boolean isRecordingActive() {
        return recordingActive;
    }

    public boolean isAccumulateAudioPackets() {
        return accumulateAudioPackets;
    }

    public void resetFirstRecordingState() {
        // Two separate commit calls, each written synchronously. Any other edits already staged on
        // userEditor are written by the first one.
        synchronized ("UserSettings") {
            firstRecordingState = FirstRecordingState.Unknown;
            userEditor.putInt("mFirstRecordingState", firstRecordingState.getCode()).commit();
            glRemotelyDisabled = false;
            userEditor.putBoolean("mIsGLRemotelyDisabled", false).commit();
            "UserSettings".notifyAll();
        }
    }

    /**
     * Loading user general port settings  shared preference file from Android  shared preferences.\
     */
    public void loadPortSettings() {
        if (app == null)
            return;

        // Reads back what savePortSettings writes, under the same lock. The stored indexes are not
        // checked against the arrays here; getActivePort does the range check.
        synchronized ("VIDEO_SERVER_PORTS_SETTINGS") {

            carrierName = videoPortsPrefs.getString("m_carrierName", "");
            mobileCountryCode = videoPortsPrefs.getString("m_mobileCountryCode", "");
            mobileNetworkCode = videoPortsPrefs.getString("m_mobileNetworkCode", "");
            countryIso = videoPortsPrefs.getString("m_countryIso", "");
            lastModifiedDate = videoPortsPrefs.getString("m_lastModifiedDate", "");
            nextVideoPortsCheckDate = videoPortsPrefs.getLong("m_nextVideoPortsCheckDate", -1);

            wifiPortIndex = videoPortsPrefs.getInt("m_wifiPortIndex", -1);
            carrierPortIndex = videoPortsPrefs.getInt("m_carrierPortIndex", -1);

            // parsePortList returns null for an empty string and moves 443 to the front. Malformed
            // stored text throws NumberFormatException out of this method.
            wifiPorts = parsePortList(videoPortsPrefs.getString("m_wifiPorts", ""), true);
            carrierPorts = parsePortList(videoPortsPrefs.getString("m_carrierPorts", ""), true);

            "VIDEO_SERVER_PORTS_SETTINGS".notifyAll();
        }
    }

    public void setAccumulateAudioPackets(boolean flag) {
        accumulateAudioPackets = flag;
    }

    public void setSendSdkEvents(boolean flag) {
        sendSdkEvents = flag;
    }

    public void setRecordingActive(boolean flag) {
        recordingActive = flag;
    }

    public void setHwEncodeEnabled(boolean onoff) {
        hwEncodeEnabled = onoff;
    }



    public long estimateRecordingSeconds(boolean twoStreams) {
        // Bytes per second: audio and video bits per second divided by 8, plus a fixed 1,000 bytes
        // and 20 bytes per frame as overhead. Example: 48,000 audio gives 6,000 + 1,000 = 7,000,
        // video 565,248 adds 70,656, and 15 fps adds 300, for 77,956 bytes per second.
        long bitrate = getAudioBitrate()/8+1000; // more-less overhead
        bitrate += getVideoBitrate()/8;
        bitrate += 20*getVideoFps();
        if (twoStreams) {
            AppSettings.VideoQualityMode secondaryQuality = AppSettings.getInstance().getDualVideoQuality();
            if (secondaryQuality!=null) {
                // Adds the second stream's audio plus video bytes with 6% extra. Example: (48,000
                // + 565,248) / 8 × 1.06 = 81,255.36, added to 77,956 and truncated to 159,211.
                bitrate = (long) ((secondaryQuality.audioBitrate + secondaryQuality.videoBitrate)/8.0*1.06 + bitrate);
            }
        }

        long bytes = getFreeStorageBytes();
        // Example: 77,956,000 free bytes at 77,956 bytes per second give 1,000 + 1 = 1,001
        // seconds. With no storage path the result is 1.
        return  (bytes/bitrate)+1;
    }

    public void setGlRemotelyDisabled (boolean isOff) {
        // Returning early when nothing changed avoids a synchronous disk write on every call.
        if (isOff == glRemotelyDisabled) {
            return;
        }

        synchronized ("UserSettings") {
            glRemotelyDisabled = isOff;
            userEditor.putBoolean("mIsGLRemotelyDisabled", isOff).commit();
            "UserSettings".notifyAll();
        }

    }

    public boolean selectQualityByName(String name) {
        // Matches names case-insensitively and takes the first match. The index is unchanged, and
        // the result is false, when the list is null or no name matches.
        if (videoQualities != null) {
            int qualitiesSize = videoQualities.size();
            for (int qualityIndex = 0; qualityIndex < qualitiesSize; qualityIndex++) {
                if (videoQualities.get(qualityIndex) != null && videoQualities.get(qualityIndex).qualityName.equalsIgnoreCase(name)) {
                    videoQualityIndex = qualityIndex;
                    return true;
                }
            }
        }

        return false;
    }

    public void setGlPreview(boolean isOn) {
        // Changes the flag only in memory; commitUserSettings saves it. The SDK is then notified
        // with fixed codes, whether or not the value changed.
        glPreviewOn = isOn;
        RenlarioSDK renlarioSDK = RenlarioSDK.getInstance();
        renlarioSDK.onPreviewNotificationReceived(1004, 126);
    }

    public void setUserPassword(String password) {
        // Memory is updated before taking the lock. apply writes to disk asynchronously, so this
        // setter does not block on disk.
        userPassword = password;
        synchronized ("UserSettings") {
            userEditor.putString("m_userPassword", userPassword);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void setLivelinessChecker(String checker) {

        livelinessChecker = checker;
        synchronized ("UserSettings") {
            userEditor.putString("m_strVideoServerLivelinessChecker", livelinessChecker);
            userEditor.apply();
            "UserSettings".notifyAll();
        }

    }

    public int getConfigVersion() {
        return configVersion;
    }

    public void setFrameCompletion (boolean isOn) {
        frameCompletionEnabled = isOn;
    }

    /**
     * Loading user settings from Android  shared preferences.
     */
    private void loadSettings() {
        // Does nothing before init. Each section locks the literal that names its file, reads with
        // defaults, and calls notifyAll before leaving.
        if (app == null)
            return;

        // Read  general shared preference
        synchronized ("UserSettings") {
            userName = userPrefs.getString("m_userName", "");
            userPassword = userPrefs.getString("m_userPassword", "");
            userPhoneNumber = userPrefs.getString("m_userPhoneNumber", "");
            authToken1 = userPrefs.getString("m_userAuthToken1", "");
            authToken2 = userPrefs.getString("m_userAuthToken2", "");
            portalAddress = userPrefs.getString("m_portalAddress", "");
            securedPortalAddress = userPrefs.getString("m_securedPortalAddress", "");
            livelinessChecker = userPrefs.getString("m_strVideoServerLivelinessChecker", "");
            videoQualityIndex = userPrefs.getInt("m_videoQualityMode", 2);
            defaultNavProvider = userPrefs.getInt("m_defaultNavProvider", 0);
            popupHintCounter = userPrefs.getInt("m_showPopupMenuHintCounter", 5);
            broadcastToastCounter = userPrefs.getInt("m_showPublicBroadcastToastCounter", 5);
            applicationUpdateVersion = userPrefs.getString("m_applicationUpdateVersion", "0");
            mustUpgrade = userPrefs.getBoolean("m_mustUpgradeApplication", false);
            upgradeMessage = userPrefs.getString("m_upgradeMessage", "");
            allowUpgradeMessage = userPrefs.getBoolean("m_allowToShowUpgradeMessage", true);
            showEula = userPrefs.getBoolean("m_shouEULA", true);
            upgradeUrl = userPrefs.getString("m_upgradeURL", "");
            useGps = userPrefs.getBoolean("mUseGpsCoordinates", false);
            // These floats are read again further down, with defaults 3, 10 and 20. The later
            // reads are the values the fields keep.
            maxLatencySec = userPrefs.getFloat("mMaxLatencyToStartDroppingFramesSec", 3);
            strictDroppingDurationSec = userPrefs.getFloat("mApplyStrictDroppingPolicyDurationSec", 3);
            ignoreStrictPolicySec = userPrefs.getFloat("mIgnoreStrictPolicyAfterThisDurationSec", 3);

            // Restores the static environment and overwrites ServerAddresses with the stored
            // values. The current addresses are used as defaults when nothing was stored.
            environmentSet = userPrefs.getBoolean("mIsEviromentSet", false);
            ServerAddresses.secureServerIp = userPrefs.getString("PORTAL_REQUEST_SECURE_SERVERIP", ServerAddresses.secureServerIp);
            ServerAddresses.serverIp = userPrefs.getString("PORTAL_REQUEST_SERVERIP", ServerAddresses.serverIp);
            environmentMode = RenlarioSDK.ENVIRONMENTMODE.byValue(userPrefs.getInt("ENVIRONMENT_MODE", RenlarioSDK.ENVIRONMENTMODE.eUndefined.toInt()));

            broadcastType = userPrefs.getInt("mFlixBroadcastType", 0);
            createLocalThumbnail = userPrefs.getBoolean("mEnableCreateLocalThumbnail", false);
            emulator = userPrefs.getBoolean("mIsEmulator", false);
            deviceId = userPrefs.getString("mDeviceID", "");
            deviceSoftwareVersion = userPrefs.getString("mDeviceSoftwareVersion", "");

            hostAppVersion = userPrefs.getString("mHostApplicationVersion", "");
            sdkVersion = userPrefs.getString("mAppSDKVersion", "");
            androidOsVersion = userPrefs.getInt("mAndroidOsVer", 0);
            lastLogInTime = userPrefs.getLong("mLastLogInTime", 0);
            configVersion = userPrefs.getInt("m_applicationConfigVersion", -1);
            "UserSettings".notifyAll();
        }

        synchronized ("MEDIACLIPMANAGER_NEXTSESSION_SETTINGS") {
            // The clip session and its running clip number live in a separate file, so they are
            // restored under that file's lock.
            ClipRecorder.getInstance().session.loadFrom(clipPrefs);

            // Restore the total number of recorded clips
            long nextClipNumber = clipPrefs.getLong("mTotalClipsRecorded", 0);
            ClipRecorder.getInstance().setClipCounter(nextClipNumber);
            "MEDIACLIPMANAGER_NEXTSESSION_SETTINGS".notifyAll();
        }

        synchronized ("UserSettings") {
            // Advanced options are stored as a count plus one set of indexed keys per option. A
            // count of 0 gives an empty vector rather than null.
            int advancedOptionGroup = userPrefs.getInt("m_advancedOptionGroup", 0);
            advancedOptions = new Vector<AdvancedOption>(advancedOptionGroup);
            for (int iIndex = 0; iIndex < advancedOptionGroup; iIndex++) {
                AdvancedOption option = new AdvancedOption();
                option.id = userPrefs.getInt("m_id" + iIndex, 0);
                option.parentId = userPrefs.getString("m_parentId" + iIndex, "");
                option.enabled = userPrefs.getInt("m_enabled" + iIndex, 0);
                option.menuName = userPrefs.getString("m_menuName" + iIndex, "");
                option.inputCaption = userPrefs.getString("m_inputcaption" + iIndex, "");
                option.softKey = userPrefs.getString("m_softKey" + iIndex, "");
                option.inputDefault = userPrefs.getString("m_inputdefault" + iIndex, "");
                option.sessionLevel = userPrefs.getInt("m_sessionLevel" + iIndex, 0);
                option.actionToken = userPrefs.getString("m_actionToken" + iIndex, "");
                option.disabledMessage = userPrefs.getString("m_disabledMsg" + iIndex, "");
                advancedOptions.addElement(option);
            }

            // A count of 0 leaves nativeVideoModes as it was, null on the first launch, so the
            // fixed getter defaults keep applying.
            int nativeVideoModesVecSize = userPrefs.getInt("nativeVideoModesVecSize", 0);
            if (nativeVideoModesVecSize > 0) {
                nativeVideoModes = new Vector<VideoModeSettings>(nativeVideoModesVecSize);
                for (int iIndex = 0; iIndex < nativeVideoModesVecSize; iIndex++) {
                    VideoModeSettings videoModeSettings = new VideoModeSettings();
                    videoModeSettings.name = userPrefs.getString("ResponseObject_NativeVideoModes.m_name" + iIndex, "");
                    videoModeSettings.width = userPrefs.getInt("ResponseObject_NativeVideoModes.width" + iIndex, 640);
                    videoModeSettings.height = userPrefs.getInt("ResponseObject_NativeVideoModes.height" + iIndex, 480);
                    videoModeSettings.fps = userPrefs.getInt("ResponseObject_NativeVideoModes.fps" + iIndex, 15);
                    videoModeSettings.videoCodec = userPrefs.getString("ResponseObject_NativeVideoModes.vcodec" + iIndex, "h264");
                    videoModeSettings.audioCodec = userPrefs.getString("ResponseObject_NativeVideoModes.acodec" + iIndex, "aac");
                    videoModeSettings.bitrate = userPrefs.getInt("ResponseObject_NativeVideoModes.bitrate" + iIndex, 565248);
                    videoModeSettings.iFrameInterval = userPrefs.getInt("ResponseObject_NativeVideoModes.iframeinterval" + iIndex, 2);
                    videoModeSettings.sampleRate = userPrefs.getInt("ResponseObject_NativeVideoModes.samplerate" + iIndex, 44100);
                    videoModeSettings.audioChannels = userPrefs.getInt("ResponseObject_NativeVideoModes.achannels" + iIndex, 16);
                    videoModeSettings.audioTimeScale = userPrefs.getInt("ResponseObject_NativeVideoModes.audiotimescale" + iIndex, 0);
                    videoModeSettings.audioBitrate = userPrefs.getInt("ResponseObject_NativeVideoModes.audiobitrate" + iIndex, 48000);
                    nativeVideoModes.addElement(videoModeSettings);
                }
            }

            int dualVideoModesVecSize = userPrefs.getInt("dualVideoModesVecSize", 0);
            if (dualVideoModesVecSize > 0) {
                dualVideoModes = new Vector<VideoModeSettings>(dualVideoModesVecSize);
                for (int iIndex = 0; iIndex < dualVideoModesVecSize; iIndex++) {
                    VideoModeSettings videoModeSettings = new VideoModeSettings();
                    videoModeSettings.name = userPrefs.getString("ResponseObject_DualVideoModes.m_name" + iIndex, "");
                    videoModeSettings.width = userPrefs.getInt("ResponseObject_DualVideoModes.width" + iIndex, 640);
                    videoModeSettings.height = userPrefs.getInt("ResponseObject_DualVideoModes.height" + iIndex, 480);
                    videoModeSettings.fps = userPrefs.getInt("ResponseObject_DualVideoModes.fps" + iIndex, 18);
                    videoModeSettings.videoCodec = userPrefs.getString("ResponseObject_DualVideoModes.vcodec" + iIndex, "h264");
                    videoModeSettings.audioCodec = userPrefs.getString("ResponseObject_DualVideoModes.acodec" + iIndex, "aac");
                    videoModeSettings.bitrate = userPrefs.getInt("ResponseObject_DualVideoModes.bitrate" + iIndex, 565248);
                    videoModeSettings.iFrameInterval = userPrefs.getInt("ResponseObject_DualVideoModes.iframeinterval" + iIndex, 1);
                    videoModeSettings.sampleRate = userPrefs.getInt("ResponseObject_DualVideoModes.samplerate" + iIndex, 44100);
                    videoModeSettings.audioChannels = userPrefs.getInt("ResponseObject_DualVideoModes.achannels" + iIndex, 16);
                    videoModeSettings.audioTimeScale = userPrefs.getInt("ResponseObject_DualVideoModes.audiotimescale" + iIndex, 0);
                    videoModeSettings.audioBitrate = userPrefs.getInt("ResponseObject_DualVideoModes.audiobitrate" + iIndex, 48000);
                    dualVideoModes.addElement(videoModeSettings);
                }
            }

            encoderType = userPrefs.getInt("m_encoderType", 2);

            accumulateAudioPackets = userPrefs.getBoolean("mShouldAccumulateAudioPackets", false);
            sendSdkEvents = userPrefs.getBoolean("mShouldSendSDKEvents", false);
            sslPlaybackOn = userPrefs.getBoolean("mIsSSLPlaybackOn", false);
            sslTxOn = userPrefs.getBoolean("mIsSSLTxOn", false);
            cdnPlaybackOn = userPrefs.getBoolean("mIsCDNPlaybackOn", false);
            cdnTxOn = userPrefs.getBoolean("mIsCDNTxOn", false);
            overrideCdnTx = userPrefs.getInt("mOverrideCDNTxOn", -1);
            overrideCdnLastUpdateMs = userPrefs.getLong("mOverrideCdnOnLastUpdateMs", -1);
            overrideCdnTimeSpanSec = userPrefs.getLong("mOverrideCdnTimeSpanSec", 0);
            chunkedTxOn = userPrefs.getBoolean("mIsChunkedTxOn", false);
            frameCompletionEnabled = userPrefs.getBoolean("mIsFrameCompletionEnabled", false);
            hwEncodeEnabled = userPrefs.getBoolean("mIsHWEncodeEnabled", false);
            dualRecordingOn = userPrefs.getBoolean("mIsDualRecordingOn", false);
            glPreviewOn = userPrefs.getBoolean("mIsGLPreviewOn", false);
            maxLatencySec = userPrefs.getFloat("mMaxLatencyToStartDroppingFramesSec", 3);
            strictDroppingDurationSec = userPrefs.getFloat("mApplyStrictDroppingPolicyDurationSec", 10);
            ignoreStrictPolicySec = userPrefs.getFloat("mIgnoreStrictPolicyAfterThisDurationSec", 20);
            glRemotelyDisabled = userPrefs.getBoolean("mIsGLRemotelyDisabled", false);
            // fromCode returns null for a code with no constant, and that null is stored as is.
            firstRecordingState = FirstRecordingState.fromCode(userPrefs.getInt("mFirstRecordingState", FirstRecordingState.Unknown.getCode()));

            "UserSettings".notifyAll();
        }

        // Runs after both mode vectors are loaded, so the getters see the restored qualities and
        // videoQualityIndex is clamped to them.
        updateQualityLists();


        synchronized ("MapSettings") {
            // Map values are stored as strings. A malformed stored value makes Double.parseDouble
            // throw NumberFormatException.
            latitude = Double.parseDouble(mapPrefs.getString("m_Latitude", "37.751172"));
            longitude = Double.parseDouble(mapPrefs.getString("m_Longitude", "-122.444"));
            zoomLevel = Double.parseDouble(mapPrefs.getString("m_ZoomLevel", "7"));
            "MapSettings".notifyAll();
        }


        synchronized ("PrivacySettings") {
            // Both group lists are rebuilt from a count plus indexed keys. The "privacy_group" and
            // "group" prefixes keep their keys apart in the same file.
            int privacyGroupCount = privacyPrefs.getInt("m_privacyGroupList", 0);
            privacyGroups = new Vector<PrivacyGroup>(privacyGroupCount);
            for (int i = 0; i < privacyGroupCount; i++) {
                PrivacyGroup privacyGroup = new PrivacyGroup();
                privacyGroup.id = privacyPrefs.getString("privacy_group" + i + "m_id", "");
                privacyGroup.name = privacyPrefs.getString("privacy_group" + i + "m_name", "");
                privacyGroup.isDefault = privacyPrefs.getInt("privacy_group" + i + "m_default", 0);
                privacyGroups.addElement(privacyGroup);
            }

            int groupCount = privacyPrefs.getInt("m_groups", 0);
            groups = new Vector<PrivacyGroup>(groupCount);
            for (int i = 0; i < groupCount; i++) {
                PrivacyGroup privacyGroup = new PrivacyGroup();
                privacyGroup.id = privacyPrefs.getString("group" + i + "m_id", "");
                privacyGroup.name = privacyPrefs.getString("group" + i + "m_name", "");
                privacyGroup.isDefault = privacyPrefs.getInt("group" + i + "m_default", 0);
                groups.addElement(privacyGroup);
            }

            "PrivacySettings".notifyAll();
        }

        // The remaining files are loaded by their own public methods, each under its own lock.
        loadPortSettings();
        loadCameraSettings();
        loadHwBlockList();

    }


    public void setDualRecording(boolean bDualRecording) {
        dualRecordingOn = bDualRecording;
    }

    public float getStrictDroppingDurationSec() {
        return strictDroppingDurationSec;
    }

    public List<CameraConfiguration> getCameraConfigurations() {
        return cameraConfigs.getConfigurations();
    }

    public void setAuthToken2(String authToken2) {
        this.authToken2 = authToken2;

        synchronized ("UserSettings") {
            // Saved with apply, like the other single-value setters, so the write is asynchronous.
            userEditor.putString("m_userAuthToken2", authToken2);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void setEncoderType(int encoderType) {
        // Changes only the field; commitUserSettings writes it under m_encoderType.
        this.encoderType = encoderType;

    }

    public String getVersionTag() {
        // Example: after init, this is "11.000001_" followed by the host package's versionName.
        return sdkVersion + "_" + hostAppVersion;
    }

    public int getCameraEngineApi() {
        return cameraEngineApi;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;

        synchronized ("UserSettings") {
            userEditor.putString("mDeviceID", this.deviceId);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void setUserName(String userName) {
        this.userName = userName;
        synchronized ("UserSettings") {
            userEditor.putString("m_userName", this.userName);
            userEditor.apply();
            "UserSettings".notifyAll();
        }

    }

    public void setMaxLatencySec (float maxLatencySec) {
        this.maxLatencySec = maxLatencySec;
    }

    public void setAuthToken1(String authToken1) {
        this.authToken1 = authToken1;

        synchronized ("UserSettings") {
            userEditor.putString("m_userAuthToken1", authToken1);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void savePortSettings(boolean commit) {
        // Does nothing before init. commit writes synchronously, and apply writes in the
        // background; advanceToNextPort uses apply.
        if (app == null)
            return;

        synchronized ("VIDEO_SERVER_PORTS_SETTINGS") {
            videoPortsEditor.putString("m_carrierName", carrierName);
            videoPortsEditor.putString("m_mobileCountryCode", mobileCountryCode);
            videoPortsEditor.putString("m_mobileNetworkCode", mobileNetworkCode);
            videoPortsEditor.putString("m_countryIso", countryIso);
            videoPortsEditor.putString("m_lastModifiedDate", lastModifiedDate);

            videoPortsEditor.putLong("m_nextVideoPortsCheckDate", nextVideoPortsCheckDate);

            videoPortsEditor.putInt("m_wifiPortIndex", wifiPortIndex);
            videoPortsEditor.putInt("m_carrierPortIndex", carrierPortIndex);

            // Arrays.toString produces text such as "[443, 80]", which parsePortList splits on ",
            // ". A null array is saved as "" and loads back as null.
            videoPortsEditor.putString("m_wifiPorts", wifiPorts == null ? "" : Arrays.toString(wifiPorts));
            videoPortsEditor.putString("m_carrierPorts", carrierPorts == null ? "" : Arrays.toString(carrierPorts));

            if (commit)
                videoPortsEditor.commit();
            else
                videoPortsEditor.apply();

            "VIDEO_SERVER_PORTS_SETTINGS".notifyAll();
        }
    }

    public void setPrivacyGroups (Vector<PrivacyGroup> changedValues) {
        // Example: ids "-1" (default), "-2", "5" and "7" give privacyGroups [-1, -2, "Groups" with
        // isDefault 0] and groups [5, 7], with default group id -1. If no negative-id entry is the
        // default, the default stays 0 and the "Groups" entry becomes the default.
        privacyGroups = new Vector<PrivacyGroup>();
        groups = new Vector<PrivacyGroup>();
        ClipRecorder.getInstance().session.setDefaultGroupId(0);
        for (int iIndex = 0; iIndex < changedValues.size(); iIndex++) {
            PrivacyGroup value = changedValues.elementAt(iIndex);
            // Integer.parseInt throws NumberFormatException for a non-numeric id, leaving both
            // lists partly filled.
            if (Integer.parseInt(value.id) < 0) {
                privacyGroups.addElement(value);
                if (value.isDefault == 1) {
                    ClipRecorder.getInstance().session.setDefaultGroupId(Integer.parseInt(value.id));
                }
            } else {
                groups.addElement(value);
            }
        }

        if (groups.size() > 0) {
            // The synthetic entry has id "0", the same value the session default falls back to,
            // which links the two.
            PrivacyGroup privacyGroup = new PrivacyGroup();
            privacyGroup.id = String.valueOf(0);
            privacyGroup.name = "Groups";
            if (ClipRecorder.getInstance().session.getDefaultGroupId() == 0) {
                privacyGroup.isDefault = 1;
            } else {
                privacyGroup.isDefault = 0;
            }

            privacyGroups.addElement(privacyGroup);
        }
    }

    public int[] getGroupIds(Vector<PrivacyGroup> inGroups) {
        // Example: entries with ids "3", "5" and "9", where only 3 and 9 have isDefault 1, give
        // [3, 9]. A null input, or no selected entry, returns null rather than an empty array.
        if (inGroups != null) {
            //find all selected group and mak array
            Vector<Integer> selectedIndexList = new Vector<Integer>();
            for (int i = 0; i < inGroups.size(); i++) {
                PrivacyGroup group = inGroups.get(i);
                if (group.isDefault == 1)
                    selectedIndexList.add(Integer.parseInt(group.id));
            }

            int[] defId = null;
            if (selectedIndexList.size() > 0) {
                defId = new int[selectedIndexList.size()];
                for (int i = 0; i < selectedIndexList.size(); i++) {
                    defId[i] = selectedIndexList.elementAt(i);
                }
                return defId;
            }
        }

        return null;

    }

    public String getSecuredPortalAddress() {
        return securedPortalAddress;
    }


    public void saveAllSettings(boolean isAuthenticationReceived) {
        // Does nothing before init. Values are staged per file and then written together. commit
        // is used when isAuthenticationReceived is true, apply otherwise.
        Vector<AdvancedOption> advancedOptions = this.advancedOptions;
        if (app == null)
            return;

        // Perform general settings save to preferences
        synchronized ("UserSettings") {
            userEditor.putString("m_userName", userName);
            userEditor.putString("m_userPassword", userPassword);
            userEditor.putString("m_userPhoneNumber", userPhoneNumber);
            userEditor.putString("m_userAuthToken1", authToken1);
            userEditor.putString("m_userAuthToken2", authToken2);
            userEditor.putString("m_portalAddress", portalAddress);
            userEditor.putString("m_securedPortalAddress", securedPortalAddress);
            userEditor.putString("m_strVideoServerLivelinessChecker", livelinessChecker);
            userEditor.putInt("m_videoQualityMode", videoQualityIndex);
            userEditor.putInt("m_defaultNavProvider", defaultNavProvider);
            userEditor.putInt("m_showPopupMenuHintCounter", popupHintCounter);
            userEditor.putInt("m_showPublicBroadcastToastCounter", broadcastToastCounter);
            userEditor.putString("m_applicationUpdateVersion", applicationUpdateVersion);
            userEditor.putBoolean("m_mustUpgradeApplication", mustUpgrade);
            userEditor.putString("m_upgradeMessage", upgradeMessage);
            userEditor.putBoolean("m_allowToShowUpgradeMessage", allowUpgradeMessage);
            userEditor.putBoolean("m_shouEULA", showEula);
            userEditor.putString("m_upgradeURL", upgradeUrl);
            userEditor.putBoolean("mUseGpsCoordinates", useGps);
            userEditor.putFloat("mMaxLatencyToStartDroppingFramesSec", maxLatencySec);
            userEditor.putFloat("mApplyStrictDroppingPolicyDurationSec", strictDroppingDurationSec);
            userEditor.putFloat("mIgnoreStrictPolicyAfterThisDurationSec", ignoreStrictPolicySec);

            // The static environment fields are saved under the same keys setEnvironment uses.
            userEditor.putBoolean("mIsEviromentSet", AppSettings.environmentSet);
            userEditor.putString("PORTAL_REQUEST_SECURE_SERVERIP", ServerAddresses.secureServerIp);
            userEditor.putString("PORTAL_REQUEST_SERVERIP", ServerAddresses.serverIp);
            userEditor.putInt("ENVIRONMENT_MODE", AppSettings.environmentMode.toInt());

            userEditor.putInt("mFlixBroadcastType", broadcastType);
            userEditor.putBoolean("mEnableCreateLocalThumbnail", createLocalThumbnail);
            userEditor.putBoolean("mIsEmulator", emulator);
            userEditor.putString("mDeviceID", deviceId);
            userEditor.putString("mDeviceSoftwareVersion", deviceSoftwareVersion);

            // Saves the same fixed version string init compares against, so the next init does not
            // see a change.
            userEditor.putString("mAppSDKVersion", "11.000001");
            userEditor.putString("mHostApplicationVersion", hostAppVersion);
            userEditor.putInt("mAndroidOsVer", android.os.Build.VERSION.SDK_INT);
            userEditor.putLong("mLastLogInTime", lastLogInTime);
            userEditor.putInt("m_applicationConfigVersion", configVersion);
            userEditor.putBoolean("mIsGLRemotelyDisabled", glRemotelyDisabled);
            userEditor.putInt("mFirstRecordingState", firstRecordingState.getCode());
            "UserSettings".notifyAll();
        }

        // Save the clip manager session settings
        saveClipSettings(true);

        // The general values staged above are only written here, together with the advanced
        // options. In between, the clip file was always committed synchronously, whatever the
        // flag.
        synchronized ("UserSettings") {
            int advancedOptionGroup = 0;
            if (advancedOptions != null) {
                advancedOptionGroup = advancedOptions.size();
            }
            userEditor.putInt("m_advancedOptionGroup", advancedOptionGroup);
            for (int iIndex = 0; iIndex < advancedOptionGroup; iIndex++) {
                AdvancedOption option = advancedOptions.elementAt(iIndex);
                userEditor.putInt("m_id" + iIndex, option.id);
                userEditor.putString("m_parentId" + iIndex, option.parentId);
                userEditor.putInt("m_enabled" + iIndex, option.enabled);
                userEditor.putString("m_menuName" + iIndex, option.menuName);
                userEditor.putString("m_inputcaption" + iIndex, option.inputCaption);
                userEditor.putString("m_softKey" + iIndex, option.softKey);
                userEditor.putString("m_inputdefault" + iIndex, option.inputDefault);
                userEditor.putInt("m_sessionLevel" + iIndex, option.sessionLevel);
                userEditor.putString("m_actionToken" + iIndex, option.actionToken);
                userEditor.putString("m_disabledMsg" + iIndex, option.disabledMessage);
            }
            // commit blocks until the file is written, and apply writes in the background. Every
            // file in this method follows the same choice.
            if (isAuthenticationReceived)
                userEditor.commit();
            else
                userEditor.apply();
            "UserSettings".notifyAll();
        }

        synchronized ("MapSettings") {
            mapEditor.putString("m_Latitude", Double.toString(latitude));
            mapEditor.putString("m_Longitude", Double.toString(longitude));
            mapEditor.putString("m_ZoomLevel", Double.toString(zoomLevel));
            if (isAuthenticationReceived)
                mapEditor.commit();
            else
                mapEditor.apply();
            "MapSettings".notifyAll();
        }

        synchronized ("PrivacySettings") {
            int privacyGroupCount = 0;
            if (privacyGroups != null) {
                privacyGroupCount = privacyGroups.size();
            }
            // Old indexed keys beyond the new counts stay in the file, but loadSettings ignores
            // them because it reads only up to the stored counts.
            privacyEditor.putInt("m_privacyGroupList", privacyGroupCount);
            for (int i = 0; i < privacyGroupCount; i++) {
                PrivacyGroup privacyGroup = privacyGroups.elementAt(i);
                privacyEditor.putString("privacy_group" + i + "m_id", privacyGroup.id);
                privacyEditor.putString("privacy_group" + i + "m_name", privacyGroup.name);
                privacyEditor.putInt("privacy_group" + i + "m_default", privacyGroup.isDefault);
            }

            int groupCount = 0;
            if (groups != null) {
                groupCount = groups.size();
            }
            privacyEditor.putInt("m_groups", groupCount);
            for (int i = 0; i < groupCount; i++) {
                PrivacyGroup privacyGroup = groups.elementAt(i);
                privacyEditor.putString("group" + i + "m_id", privacyGroup.id);
                privacyEditor.putString("group" + i + "m_name", privacyGroup.name);
                privacyEditor.putInt("group" + i + "m_default", privacyGroup.isDefault);
            }
            if (isAuthenticationReceived)
                privacyEditor.commit();
            else
                privacyEditor.apply();

            "PrivacySettings".notifyAll();
        }

        // The port, camera and block-list files each take their own lock and receive the same
        // commit-or-apply choice.
        savePortSettings(isAuthenticationReceived);
        saveCameraSettings(isAuthenticationReceived);
        saveHwBlockList(isAuthenticationReceived);
    }

    public void setEnvironment (boolean isSet, RenlarioSDK.ENVIRONMENTMODE environmentMode) {
        // Assigns the static fields. The current ServerAddresses values are saved alongside them
        // but are not changed here.
        this.environmentSet = isSet;
        this.environmentMode = environmentMode;

        synchronized ("UserSettings") {
            userEditor.putBoolean("mIsEviromentSet", isSet);
            userEditor.putString("PORTAL_REQUEST_SECURE_SERVERIP", ServerAddresses.secureServerIp);
            userEditor.putString("PORTAL_REQUEST_SERVERIP", ServerAddresses.serverIp);
            userEditor.putInt("ENVIRONMENT_MODE", environmentMode.toInt());
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void setCredentials(String userName, String password, String key, String secret) {

        // All four values are set in memory before a single apply writes them, so the file never
        // holds a partial mix of old and new credentials.
        this.userName = userName;
        this.userPassword = password;
        this.authToken1 = key;
        this.authToken2 = secret;

        synchronized ("UserSettings") {
            userEditor.putString("m_userName", this.userName);
            userEditor.putString("m_userPassword", this.userPassword);
            userEditor.putString("m_userAuthToken1", this.authToken1);
            userEditor.putString("m_userAuthToken2", this.authToken2);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void setConfigVersion(int configVersion){
        this.configVersion = configVersion;
    }

    public void setCameraConfig(int cameraEngineApi, String cameraConfigs) {
        // saveCameraSettings locks the same literal again. Java monitors are re-entrant, so the
        // nested block does not block, and the save is committed synchronously.
        synchronized ("CAMERA_CONFIGURATION_SETTINGS") {
            this.cameraEngineApi = cameraEngineApi;
            // The parsed list is serialized again by saveCameraSettings, so what is stored is
            // whatever cameraConfigs produces from this string.
            this.cameraConfigs.parse(cameraConfigs);
            saveCameraSettings(true);
            "CAMERA_CONFIGURATION_SETTINGS".notifyAll();
        }
    }

    public void setForcedCameraEngineApi(Integer forcedCameraEngineApi) {
        synchronized ("CAMERA_CONFIGURATION_SETTINGS") {
            this.forcedCameraEngineApi = forcedCameraEngineApi;
            saveCameraSettings(true);
            "CAMERA_CONFIGURATION_SETTINGS".notifyAll();
        }
    }

    public void addHwBlockedCodec(String codecName) {
        // Skips empty names and duplicates, so the list stays unique. A new entry is saved with
        // apply.
        if (!TextUtils.isEmpty(codecName) && !hwBlockedCodecs.contains(codecName)) {
            hwBlockedCodecs.add(codecName);
            saveHwBlockList(false);
        }
    }

    public void clearHwBlockedCodecs() {
        // Saves a size of 0 synchronously. Old indexed keys remain but are never read, because
        // loading stops at the size.
        hwBlockedCodecs.clear();
        saveHwBlockList(true);
    }

    public void setFirstRecordingState(FirstRecordingState firstRecordingState) {
        synchronized ("UserSettings") {
            this.firstRecordingState = firstRecordingState;
            // commit writes synchronously, so the state survives a crash during the recording that
            // follows.
            userEditor.putInt("mFirstRecordingState", firstRecordingState.getCode()).commit();
            "UserSettings".notifyAll();
        }
    }

    public void setCdnOverride(int onoff) {
        overrideCdnTx = onoff;
        // The timestamp set here starts the window isCdnTxActive measures. Both values are
        // committed; the span is not.
        overrideCdnLastUpdateMs = System.currentTimeMillis();

        synchronized ("UserSettings") {
            userEditor.putInt("mOverrideCDNTxOn", overrideCdnTx);
            userEditor.putLong("mOverrideCdnOnLastUpdateMs", overrideCdnLastUpdateMs);
            userEditor.commit();
            "UserSettings".notifyAll();
        }
    }

    public void setIgnoreStrictPolicySec (float time) {
        ignoreStrictPolicySec = time;
    }

    public void setLastLogInTime(long loginTime) {
        lastLogInTime = loginTime;
        synchronized ("UserSettings") {
            userEditor.putLong("mLastLogInTime", lastLogInTime);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public boolean isHwBlocked(String codecName) {
        // An exact, case-sensitive match against the names stored by addHwBlockedCodec.
        return hwBlockedCodecs.contains(codecName);
    }

    public void setSecuredPortalAddress(String secureAddress) {
        securedPortalAddress = secureAddress;

        synchronized ("UserSettings") {
            userEditor.putString("m_securedPortalAddress", securedPortalAddress);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void setPortalAddress(String portalAddress) {
        this.portalAddress = portalAddress;

        synchronized ("UserSettings") {
            userEditor.putString("m_portalAddress", this.portalAddress);
            userEditor.apply();
            "UserSettings".notifyAll();
        }

    }

    public void setApplicationUpdateVersion(String applicationUpdateVersion) {
        this.applicationUpdateVersion = applicationUpdateVersion;

        synchronized ("UserSettings") {
            userEditor.putString("m_applicationUpdateVersion", this.applicationUpdateVersion);
            userEditor.apply();
            "UserSettings".notifyAll();
        }
    }

    public void loadHwBlockList(){
        if (app == null)
            return;

        synchronized ("HARDWARE_ENC_BLOCK_LIST_SETTINGS") {
            // Clearing first makes the list an exact copy of the file, not a merge with names
            // already in memory.
            hwBlockedCodecs.clear();
            int hwBlockListSize = hwBlockPrefs.getInt("mHardwareEncBlockListSize", 0);
            for (int i = 0; i < hwBlockListSize; i++) {
                hwBlockedCodecs.add(hwBlockPrefs.getString("HW_Blocked_" + i, ""));
            }

            "HARDWARE_ENC_BLOCK_LIST_SETTINGS".notifyAll();
        }
    }

    /**
     * Initializes the settings storage and loads the saved settings.
     *
     * @param app The application.
     */
    public void init(MainApp app) {
        // The order matters. app is set first so the app checks in the load methods pass, the
        // preference files are opened before loadSettings reads them, and the version check runs
        // after loading so it can compare against the stored versions.
        this.app = app;

        try
        {
            // A failure is ignored. Cookie calls made later may then fail, and resetUserSettings
            // guards its own cookie call for the same reason.
            CookieSyncManager.createInstance(this.app.getApplicationContext());
        }
        catch (Exception error){
            //Failed to create the CookieSyncManager instance; getCookie methods might fail the cookieStore is null;
        }

        String host_app_version = "";
        try {
            // If the package lookup fails, host_app_version stays empty, and the version check
            // below then treats any stored value as a change.
            PackageInfo packageInfo = this.app.getApplicationContext().getPackageManager().getPackageInfo(this.app.getPackageName(), 0);
            host_app_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Mode 0 is Context.MODE_PRIVATE. Each name here is also the string literal the matching
        // load and save methods lock on.
        userPrefs = this.app.getSharedPreferences("UserSettings", 0);
        userEditor = userPrefs.edit();

        clipPrefs = this.app.getSharedPreferences("MEDIACLIPMANAGER_NEXTSESSION_SETTINGS", 0);
        clipEditor = clipPrefs.edit();

        mapPrefs = this.app.getSharedPreferences("MapSettings", 0);
        mapEditor = mapPrefs.edit();

        privacyPrefs = this.app.getSharedPreferences("PrivacySettings", 0);
        privacyEditor = privacyPrefs.edit();

        videoPortsPrefs = this.app.getSharedPreferences("VIDEO_SERVER_PORTS_SETTINGS", 0);
        videoPortsEditor = videoPortsPrefs.edit();

        cameraPrefs = this.app.getSharedPreferences("CAMERA_CONFIGURATION_SETTINGS", 0);
        cameraEditor = cameraPrefs.edit();

        hwBlockPrefs = this.app.getSharedPreferences("HARDWARE_ENC_BLOCK_LIST_SETTINGS", 0);
        hwBlockEditor = hwBlockPrefs.edit();

        loadSettings();

        String renlarioFolder = Utils.getExternalStoragePath();
        // Any result other than the two error strings is used as the storage path. A plain file
        // already at that path is deleted and replaced by a directory.
        if (!renlarioFolder.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED") && !renlarioFolder.equals("ERROR_LOW_MEMORY")){
            storagePath = renlarioFolder;
            File file = new File(storagePath);
            if(!file.exists() || !file.isDirectory()){
                if(!file.exists()){
                    file.mkdirs();
                }
                else{
                    file.delete();
                    file.mkdirs();
                }
            }
        }

        //Check if SDK version or host application version or Android OS version was changed since  last load
        if (!"11.000001".equals(sdkVersion) || !host_app_version.equals(hostAppVersion) || androidOsVersion != android.os.Build.VERSION.SDK_INT)
        {
            // A change of host app version alone only updates the stored version keys. A change of
            // SDK version or API level also resets the config version, the first recording state
            // and the remote GL disable.
            synchronized ("UserSettings") {

                if (!"11.000001".equals(sdkVersion) || androidOsVersion != android.os.Build.VERSION.SDK_INT) {
                    configVersion = -1; // Reset the configuration data when the sdk version or API level changed.
                    userEditor.putInt("m_applicationConfigVersion", -1);
                    firstRecordingState = FirstRecordingState.Unknown;
                    userEditor.putInt("mFirstRecordingState", firstRecordingState.getCode());
                    glRemotelyDisabled = false;
                    userEditor.putBoolean("mIsGLRemotelyDisabled", glRemotelyDisabled);

                    // An empty stored version, as on a first launch, skips the migration steps.
                    if (!TextUtils.isEmpty(sdkVersion)) {
                        try {
                            // Removing the dots turns a stored version into a number. Example:
                            // "11.000001" becomes 11000001, which is then compared against both
                            // thresholds. If parsing fails, only the session counter reset is
                            // applied.
                            long lastSdkVersion = Long.valueOf(sdkVersion.replace(".", ""));
                            if (lastSdkVersion <= 10341001L) {
                                ClipRecorder.getInstance().session.reset(); // reset session counter
                            }
                            if (lastSdkVersion < 10360000L) {
                                // clear cached DNS records and force new request
                                MFANAtiveDNSResolver.clearCache(Utils.getExternalStoragePath() + "dnscache_0.dat");
                            }
                        } catch (Exception error) {
                            ClipRecorder.getInstance().session.reset(); // reset session counter
                        }
                    }
                }
                androidOsVersion = android.os.Build.VERSION.SDK_INT;
                sdkVersion = "11.000001";
                hostAppVersion = host_app_version;

                userEditor.putString("mAppSDKVersion", "11.000001");
                userEditor.putString("mHostApplicationVersion", hostAppVersion);
                userEditor.putInt("mAndroidOsVer", androidOsVersion);
                // apply writes the reset values and the new versions together, asynchronously.
                userEditor.apply();

                "UserSettings".notifyAll();
            }

        }

    }

    public void setOverrideCdnTimeSpan(long timeSpanSec) {
        overrideCdnTimeSpanSec = timeSpanSec;
    }

    public void setStrictDroppingDuration(float time) {
        strictDroppingDurationSec = time;
    }

    private static int[] parsePortList(String ports, boolean force443ToFront) {
        // An empty or null string gives null, the same value savePortSettings saves as "".
        if (TextUtils.isEmpty(ports)) {
            return null;
        }

        ports = ports.replace("[", "").replace("]", "");
        // Example: "[80, 443, 554]" loses its brackets, splits on ", " into 80, 443 and 554, and
        // with 443 forced forward becomes [443, 80, 554]. A non-numeric entry throws
        // NumberFormatException.
        String portsArray[] = ports.split(", ");
        int[] result = new int[portsArray.length];
        int index443 = -1;
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(portsArray[i]);
            if (result[i] == 443) {
                index443 = i;
            }
        }

        // Swaps the last 443 found with the first element. Nothing happens when 443 is absent or
        // already first.
        if (force443ToFront && index443 > 0) {
            result[index443] = result[0];
            result[0] = 443;
        }

        return result;
    }


    /**
     * Copies each list, moves 443 to the front and resets that network's index to 0. A null or
     * empty list clears the array and sets its index to -1.
     */
    public void setPortLists(PortList wifiPorts, PortList carrierPorts) {

        try {
            if (wifiPorts != null && wifiPorts.getCount() >= 1) {
                this.wifiPortIndex = 0;

                this.wifiPorts = new int[wifiPorts.getCount()];

                int wifiIndex443 = -1;
                for (int i = 0; i < this.wifiPorts.length; i++) {
                    this.wifiPorts[i] = Integer.valueOf(wifiPorts.getPort(i));
                    if (this.wifiPorts[i] == 443) {
                        wifiIndex443 = i;
                    }
                }
                if (wifiIndex443 > 0) {
                    this.wifiPorts[wifiIndex443] = this.wifiPorts[0];
                    this.wifiPorts[0] = 443;
                }
            } else {
                this.wifiPortIndex = -1;
                this.wifiPorts = null;
            }

        } catch (NumberFormatException error) {
            // If a port fails to convert, only that network's list is dropped. The carrier list is
            // still processed below.
            this.wifiPortIndex = -1;
            this.wifiPorts = null;
        }

        // Handle the carrier stream ports.
        try {
            if (carrierPorts != null && carrierPorts.getCount() >= 1) {
                this.carrierPortIndex = 0;
                this.carrierPorts = new int[carrierPorts.getCount()];

                int carrierIndex443 = -1;
                for (int j = 0; j < this.carrierPorts.length; j++) {
                    this.carrierPorts[j] = Integer.valueOf(carrierPorts.getPort(j));
                    if (this.carrierPorts[j] == 443) {
                        carrierIndex443 = j;
                    }
                }
                if (carrierIndex443 > 0) {
                    this.carrierPorts[carrierIndex443] = this.carrierPorts[0];
                    this.carrierPorts[0] = 443;
                }
            } else {
                this.carrierPortIndex = -1;
                this.carrierPorts = null;
            }

        } catch (NumberFormatException error) {
            this.carrierPortIndex = -1;
            this.carrierPorts = null;
        }
    }

    public void advanceToNextPort(FrameEncoder frameEncoder) {
        // fail over to the next port.
        int network = Utils.getNetworkType(app.getApplicationContext());
        // -1 means there is no network, so neither index moves and no event is sent.
        if (network == -1) {
            Log.i(logTag, "Trying to advanceToNextPort but there is no network... aborting");
            return;
        }

        boolean isWifiOn = network == 1;

        if (isWifiOn) {
            //we're using wifi ports
            if (this.wifiPorts != null && this.wifiPortIndex >= 0) {
                //so increase wifi port index and save settings.
                Log.i(logTag, "inside advanceToNextPort, advancing wifi port index");
                // Example: with three wifi ports and index 2, the index wraps to 0. The new index
                // is saved with apply.
                this.wifiPortIndex = (this.wifiPortIndex + 1) % this.wifiPorts.length;
                savePortSettings(false);
            }
        } else {
            //we're using carrier ports
            if (this.carrierPorts != null && this.carrierPortIndex >= 0) {
                //so increase carrier port index and save settings.
                Log.i(logTag, "inside advanceToNextPort, advancing carrier port index");
                this.carrierPortIndex = (this.carrierPortIndex + 1) % this.carrierPorts.length;
                savePortSettings(false);
            }
        }
        //Notify the sdk about the port retry.
        RenlarioSDK renlarioSDK = RenlarioSDK.getInstance();
        // The map builder is chosen by the family RenlarioEvent.getEventFamily reports for this
        // action. Every map then gets the action key before it is sent.
        int action = 304000;
        ArrayMap<String,String> eventObjectMap;
        switch (RenlarioEvent.getEventFamily(action)) {
            case 300000:
                eventObjectMap = renlarioSDK.buildEventMap(action);
                break;
            case 301000:
            case 305000:
                eventObjectMap = ClipRecorder.getInstance().buildEventMap(action, null);
                break;
            case 302000:
            case 302100:
            case 302101:
            case 304000:
                eventObjectMap = StreamManager.getInstance().buildEventMap(frameEncoder, action, null);
                break;
            default:
                eventObjectMap = new ArrayMap<String, String>();
                break;
        }
        eventObjectMap.put("action", String.valueOf(action));
        renlarioSDK.sendEvent(eventObjectMap);

    }

    /**
     * Resetting the App settings to default state.
     */
    public void resetUserSettings(boolean resetLoginInfo) {
        //clear all cookie from previous 
        try {
            // Cookies are cleared first. A failure, which can happen when cookie support never
            // initialised, is ignored so the reset still continues.
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.removeAllCookie();
            }
        } catch (Exception error) {
            //Failed to clear cookie from cookie manager, cookieStore is null.
        }

        // Only login, portal and counter values are reset. Video modes, port lists and the
        // environment fields are left as they are.
        authToken1 = "";
        authToken2 = "";
        userPassword = "";
        userPhoneNumber = "";
        portalAddress = "";
        livelinessChecker = "";
        securedPortalAddress = "";
        applicationUpdateVersion = "0";

        // With resetLoginInfo false, the user name survives, but the password and tokens are still
        // cleared.
        if (resetLoginInfo) {
            userName = "";
        }
        popupHintCounter = 5;
        broadcastToastCounter = 5;
        allowUpgradeMessage = true;

        // Save general settings to preferences
        synchronized ("UserSettings") {
            userEditor.putString("m_userName", userName);
            userEditor.putString("m_userPassword", userPassword);
            userEditor.putString("m_userPhoneNumber", userPhoneNumber);
            userEditor.putString("m_userAuthToken1", authToken1);
            userEditor.putString("m_userAuthToken2", authToken2);
            userEditor.putString("m_portalAddress", portalAddress);
            userEditor.putString("m_securedPortalAddress", securedPortalAddress);
            userEditor.putString("m_strVideoServerLivelinessChecker", livelinessChecker);
            userEditor.putInt("m_showPopupMenuHintCounter", popupHintCounter);
            userEditor.putInt("m_showPublicBroadcastToastCounter", broadcastToastCounter);
            userEditor.putBoolean("m_allowToShowUpgradeMessage", allowUpgradeMessage);
            // apply writes asynchronously. Upgrade and EULA flags other than allowUpgradeMessage
            // are neither changed nor saved here.
            userEditor.apply();

            "UserSettings".notifyAll();
        }

        // The server addresses change only in memory here. saveAllSettings or setEnvironment
        // writes them to the user file.
        if (environmentSet && environmentMode.toInt() != RenlarioSDK.ENVIRONMENTMODE.eUndefined.toInt()) {
            if (environmentSet) {
                ServerAddresses.secureServerIp = environmentMode.getHTTPSDNS();
                ServerAddresses.serverIp = environmentMode.getHTTPDNS();
            }

        } else {
            //No environment chosen, use the default addresses.
            ServerAddresses.secureServerIp = RenlarioSDK.ENVIRONMENTMODE.eUndefined.getHTTPSDNS();
            ServerAddresses.serverIp = RenlarioSDK.ENVIRONMENTMODE.eUndefined.getHTTPDNS();

        }

    }

    /**
     * Sets the video streaming host ports.
     *
     * @param newVideoPorts if null then it will be converted to empty string.
     */
    public void setVideoServerPorts(String newVideoPorts) {
        // Does nothing before init. A null value is stored as an empty string, which
        // getVideoServerPorts then returns instead of null.
        if (app == null)
            return;

        synchronized ("VIDEO_SERVER_PORTS_SETTINGS") {
            SharedPreferences.Editor editor = videoPortsEditor;
            editor.putString("VIDEO_SERVER_PORTS_KEY", newVideoPorts == null ? "" : newVideoPorts);
            editor.apply();

            "VIDEO_SERVER_PORTS_SETTINGS".notifyAll();
        }
    }


    public void loadCameraSettings() {
        if (app == null)
            return;

        synchronized ("CAMERA_CONFIGURATION_SETTINGS") {
            cameraEngineApi = cameraPrefs.getInt("mCameraEngineApi", 1);
            // getInt needs a default, so contains is checked first to tell a missing key, which
            // gives null, from a stored value.
            forcedCameraEngineApi = cameraPrefs.contains("mForcedCameraEngineApi") ? Integer.valueOf(cameraPrefs.getInt("mForcedCameraEngineApi", 1)) : null;
            // A missing list is parsed as an empty string, so cameraConfigs is always replaced by
            // what the file holds.
            cameraConfigs.parse(cameraPrefs.getString("mCameraConfigurationsList", ""));
            "CAMERA_CONFIGURATION_SETTINGS".notifyAll();
        }
    }


    public void saveCameraSettings(boolean isAuthenticationReceived) {
        if (app == null) {
            return;
        }

        synchronized ("CAMERA_CONFIGURATION_SETTINGS"){
            cameraEditor.putInt("mCameraEngineApi", cameraEngineApi);

            // The key is removed rather than stored when the value is null, so the contains check
            // in loadCameraSettings yields null again on reload.
            if (forcedCameraEngineApi != null) {
                cameraEditor.putInt("mForcedCameraEngineApi", forcedCameraEngineApi);
            } else if (cameraPrefs.contains("mForcedCameraEngineApi")) {
                cameraEditor.remove("mForcedCameraEngineApi");
            }

            // serialize output is what loadCameraSettings and setCameraConfig hand back to parse.
            cameraEditor.putString("mCameraConfigurationsList", cameraConfigs.serialize());

            if (isAuthenticationReceived)
                cameraEditor.commit();
            else
                cameraEditor.apply();
            "CAMERA_CONFIGURATION_SETTINGS".notifyAll();
        }
    }

    public void saveClipSettings(boolean isAuthenticationReceived) {
        // Unlike the other save methods, this has no app check, so it needs init to have set
        // clipEditor.
        synchronized ("MEDIACLIPMANAGER_NEXTSESSION_SETTINGS") {
            ClipRecorder.getInstance().session.saveTo(clipEditor);
            clipEditor.putLong("mTotalClipsRecorded", ClipRecorder.getInstance().getClipCounter());

            if (isAuthenticationReceived)
                clipEditor.commit();
            else
                clipEditor.apply();

            "MEDIACLIPMANAGER_NEXTSESSION_SETTINGS".notifyAll();
        }
    }

    public void saveHwBlockList(boolean isReceived){
        if (app == null)
            return;

        synchronized ("HARDWARE_ENC_BLOCK_LIST_SETTINGS") {
            // The size key is written with every save, so a shorter list hides old indexed entries
            // from loadHwBlockList.
            int hwBlockListSize = hwBlockedCodecs.size();
            hwBlockEditor.putInt("mHardwareEncBlockListSize", hwBlockListSize);
            for(int i=0; i < hwBlockListSize; i++){
                hwBlockEditor.putString("HW_Blocked_" + i, hwBlockedCodecs.elementAt(i));
            }
            if (isReceived)
                hwBlockEditor.commit();
            else
                hwBlockEditor.apply();
            "HARDWARE_ENC_BLOCK_LIST_SETTINGS".notifyAll();
        }
    }

    /**
     * One selectable recording quality, built by updateQualityLists from a VideoModeSettings
     * entry. It is an inner class, so instances belong to the AppSettings singleton.
     */
    public class VideoQualityMode {
        public String qualityName;
        public int encodersNumber;
        public int videoEncoderType;
        public int videoBitrate;
        public int videoFps;
        public int videoWidth;
        public int videoHeight;
        public int iFrameInterval;
        public int audioEncoderType;
        public int audioSampleRate;
        public int audioChannels;
        public int audioBitrate;

        /**
         * Takes every field positionally. updateQualityLists passes fixed values for
         * encodersNumber, videoEncoderType and audioEncoderType.
         */
        VideoQualityMode(String qualityName,
                         int encodersNumber,
                         int videoEncoderType,
                         int videoBitrate,
                         int videoFps,
                         int videoWidth,
                         int videoHeight,
                         int iFrameInterval,
                         int audioEncoderType,
                         int audioSampleRate,
                         int audioChannels,
                         int audioBitrate) {

            this.qualityName = qualityName;
            this.encodersNumber = encodersNumber;
            this.videoEncoderType = videoEncoderType;
            this.videoBitrate = videoBitrate;
            this.videoFps = videoFps;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.iFrameInterval = iFrameInterval;
            this.audioEncoderType = audioEncoderType;
            this.audioSampleRate = audioSampleRate;
            this.audioChannels = audioChannels;
            this.audioBitrate = audioBitrate;
        }

        @Override
        public boolean equals(Object o) {
            // Compares all twelve fields, the name with String.equals and the rest by value.
            VideoQualityMode other = (VideoQualityMode)o;
            return qualityName.equals(other.qualityName) &&
                    encodersNumber == other.encodersNumber &&
                    videoEncoderType == other.videoEncoderType &&
                    videoBitrate == other.videoBitrate &&
                    videoFps == other.videoFps &&
                    videoWidth == other.videoWidth &&
                    videoHeight == other.videoHeight &&
                    iFrameInterval == other.iFrameInterval &&
                    audioEncoderType == other.audioEncoderType &&
                    audioSampleRate == other.audioSampleRate &&
                    audioChannels == other.audioChannels &&
                    audioBitrate == other.audioBitrate;
        }

        @Override
        public String toString() {
            // The audio encoding and time scale entries print fixed values, because this class has
            // no fields for them.
            return "VideoQualityMode{" +
                    "mQualityName='" + qualityName + '\'' +
                    ", mEncodersNumber=" + encodersNumber +
                    ", mVideoEncoderType=" + videoEncoderType +
                    ", mVideoBitrate=" + videoBitrate +
                    ", mVideoFps=" + videoFps +
                    ", mVideoWidth=" + videoWidth +
                    ", mVideoHeight=" + videoHeight +
                    ", mVideoIFrameInterval=" + iFrameInterval +
                    ", mAudioEncoderType=" + audioEncoderType +
                    ", miAudioSampleRate=" + audioSampleRate +
                    ", miAudioChannelEnum=" + audioChannels +
                    ", miAudioEncodingEnum=" + 2 +
                    ", miAudioTimeScale=" + 0 +
                    ", miAudioBitrate=" + audioBitrate +
                    '}';
        }
    }
}
