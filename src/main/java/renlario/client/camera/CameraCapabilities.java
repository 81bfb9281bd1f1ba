/*
 * Captures what one camera2 device reports about itself (facing, sensor orientation, hardware
 * level, preview and JPEG sizes, frame-rate ranges, output formats, color effects, focus modes,
 * flash, zoom, active array and exposure compensation) and persists it in SharedPreferences. The
 * public constructor reads a CameraCharacteristics object. saveToPreferences writes every field
 * under fixed keys, and fromPreferences rebuilds an instance from those same keys, so key names in
 * the two methods must stay in step. Each list is stored as a count key plus indexed keys. The
 * remaining methods answer feature questions, and color-effect support also depends on
 * build-fingerprint checks made once at class load.
 */
package renlario.client.camera;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import renlario.client.media.CameraSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the capabilities of a camera.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraCapabilities {

    private static final String TAG = "CameraCapabilities";

    /**
     * Evaluated once when the class loads. When true, hasFullColorEffects reports false whatever
     * the camera lists, and this flag is checked before the forced flag.
     */
    private static final boolean sIsColorEffectsBlacklisted = Build.FINGERPRINT.startsWith(
            "google/razor/flo:6.0.1");
    /**
     * Also fixed at class load. When true, hasFullColorEffects returns true without counting the
     * reported effects.
     */
    private static final boolean sIsColorEffectsForced = isColorEffectsForcedDevice();

    private String cameraId;

    private int facing;

    private int orientation;

    private int supportedHardwareLevel;

    private Rect activeArraySize;

    /**
     * Filled from SurfaceTexture outputs with both sides under 2160, while pictureSizes takes
     * every JPEG output size unfiltered.
     */
    private List<CameraSize> previewSizes;

    private List<CameraSize> pictureSizes;

    private Range<Integer> exposureCompensationRange;

    /**
     * Auto-exposure target FPS ranges, each kept with its lower and upper bound.
     */
    private List<Range<Integer>> frameRates;

    private List<Integer> outputFormats;

    /**
     * Raw effect-mode constants as reported; hasFullColorEffects counts them against four known
     * modes.
     */
    private List<Integer> colorEffects;

    private List<Integer> focusModes;

    /**
     * Largest digital zoom ratio. A value of 1.0 means no zoom, as isZoomSupported tests.
     */
    private float maxDigitalZoom;

    /**
     * Holds the FLASH_INFO_AVAILABLE value, that is, whether the camera has a flash unit.
     */
    private boolean continuousFlash;

    /**
     * Devices on which color effects are treated as fully supported regardless of what they report.
     */
    private static boolean isColorEffectsForcedDevice() {
        // Matches by prefix of the build fingerprint, so any build whose fingerprint begins with
        // either string counts.
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("samsung/hero2ltexx/hero2lte:6.0.1")) {
            return true;
        }
        return fingerprint.startsWith("samsung/tre3gxx/tre3g:5.1.1");
    }

    /**
     * Rebuilds an instance from keys written by saveToPreferences. Each list is read by first
     * fetching its count, which defaults to 0 so an absent entry yields an empty list rather than
     * null, then reading indexed keys 0 to count-1. Missing scalars fall back to -1 for facing and
     * orientation, 1.0 for zoom (so isZoomSupported is false) and a 0..0 exposure compensation
     * range.
     */
    public static CameraCapabilities fromPreferences(SharedPreferences sp) {
        CameraCapabilities capabilities = new CameraCapabilities();

        capabilities.cameraId = sp.getString("KEY_ID", "");
        capabilities.facing = sp.getInt("KEY_FACING", -1);
        capabilities.orientation = sp.getInt("KEY_ORIENTATION", -1);
        capabilities.supportedHardwareLevel = sp.getInt("KEY_SUPPORTED_HARDWARE_LEVEL", 2);

        /* Preview Size */
        int size = sp.getInt("KEY_PREVIEWS_SIZE", 0);
        // Capacity comes from the stored count. The loop below adds exactly that many entries,
        // using -1 for any missing width or height.
        capabilities.previewSizes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int width = sp.getInt("KEY_PREVIEWS_SIZE_WIDTH_" + i, -1);
            int height = sp.getInt("KEY_PREVIEWS_SIZE_HEIGHT_" + i, -1);

            CameraSize camSize = new CameraSize(width, height);
            capabilities.previewSizes.add(camSize);
        }

        /* Picture Size */
        size = sp.getInt("KEY_PICTURE_SIZE_LENGTH", 0);
        // Picture sizes use a LENGTH count key, unlike the SIZE keys of the other lists. It must
        // match the key saveToPreferences writes.
        capabilities.pictureSizes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int width = sp.getInt("KEY_PICTURE_SIZE_WIDTH_" + i, -1);
            int height = sp.getInt("KEY_PICTURE_SIZE_HEIGHT_" + i, -1);

            CameraSize camSize = new CameraSize(width, height);
            capabilities.pictureSizes.add(camSize);
        }

        /* Frame Rate */
        size = sp.getInt("KEY_FRAME_RATES_SIZE", 0);
        capabilities.frameRates = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int lower = sp.getInt("KEY_FRAME_RATES_LOWER_" + i, -1);
            int upper = sp.getInt("KEY_FRAME_RATES_UPPER_" + i, -1);

            capabilities.frameRates.add(new Range<>(lower, upper));
        }

        /* Output Formats */
        size = sp.getInt("KEY_OUTPUT_FORMATS_SIZE", 0);
        capabilities.outputFormats = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int outputFormat = sp.getInt("KEY_OUTPUT_FORMAT_" + i, -1);
            capabilities.outputFormats.add(outputFormat);
        }

        /* Color Effects */
        size = sp.getInt("KEY_COLOR_EFFECTS_SIZE", 0);
        capabilities.colorEffects = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Missing effect and focus-mode entries default to 0, not the -1 used by the size,
            // frame-rate and format lists.
            int colorEffect = sp.getInt("KEY_COLOR_EFFECT_" + i, 0);
            capabilities.colorEffects.add(colorEffect);
        }

        /* Focus Modes*/
        size = sp.getInt("KEY_FOCUS_MODES_SIZE", 0);
        capabilities.focusModes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int focusMode = sp.getInt("KEY_FOCUS_MODE_" + i, 0);
            capabilities.focusModes.add(focusMode);
        }

        /* Other... */
        capabilities.continuousFlash = sp.getBoolean("KEY_IS_CONTINUOUS_FLASH", false);
        capabilities.maxDigitalZoom = sp.getFloat("KEY_MAX_DIGITAL_ZOOM", 1.0f);

        // Parses the text that saveToPreferences wrote with Rect.flattenToString.
        Rect rect = Rect.unflattenFromString(sp.getString("KEY_ACTIVE_ARRAY_SIZE", ""));
        capabilities.activeArraySize = rect;

        int lower = sp.getInt("KEY_EXPOSURE_COMPENSATION_LOWER", 0);
        int upper = sp.getInt("KEY_EXPOSURE_COMPENSATION_UPPER", 0);

        capabilities.exposureCompensationRange = new Range<>(lower, upper);

        return capabilities;
    }

    /**
     * Used only by fromPreferences, which assigns every field directly.
     */
    private CameraCapabilities() {

    }

    /**
     * Copies each characteristic into plain fields and lists so the instance can be queried and
     * persisted without keeping the CameraCharacteristics object.
     */
    public CameraCapabilities(String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        supportedHardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        /* Preview Sizes */
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        this.previewSizes = new ArrayList<>(sizes.length);
        for (Size size : sizes) {
            // Keeps only sizes with both sides strictly below 2160. For example, 1920x1080 is
            // kept, while 3840x2160 is dropped because its height equals 2160.
            if (size.getWidth() < 2160 && size.getHeight() < 2160) {
                previewSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
            }
        }

        /* Picture Sizes */
        sizes = map.getOutputSizes(ImageFormat.JPEG);
        pictureSizes = new ArrayList<>();
        for (Size size : sizes) {
            pictureSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
            Log.v(TAG, "mPictureSizes: " + size.getWidth() + "x" + size.getHeight());
        }

        /* Frame Rates */
        Range<Integer>[] fpsRanges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        frameRates = new ArrayList<>(fpsRanges.length);
        for (Range<Integer> fpsRange : fpsRanges) {
            // Each range is copied into a new Range with the same bounds.
            frameRates.add(new Range<>(fpsRange.getLower(), fpsRange.getUpper()));
        }

        /* Output Formats */
        outputFormats = new ArrayList<>(map.getOutputFormats().length);
        int[] format = map.getOutputFormats();
        for (int i = 0; i < format.length; i++) {
            Log.v(TAG, "outputFormat " + format[i]);
            outputFormats.add(format[i]);
        }

        /* Color Effects */
        int[] supportedColorEffects = characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        this.colorEffects = new ArrayList<>(supportedColorEffects.length);
        for (int i = 0; i < supportedColorEffects.length; i++) {
            colorEffects.add(supportedColorEffects[i]);
            Log.v(TAG, "supportedColorEffect " + supportedColorEffects[i]);
        }
        // The two fingerprint flags are only logged here; they take effect in hasFullColorEffects.
        Log.v(TAG, "sIsColorEffectsBlacklisted " + sIsColorEffectsBlacklisted);
        Log.v(TAG, "sIsColorEffectsForced " + sIsColorEffectsForced);

        /* Focus Modes */
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        focusModes = new ArrayList<>(modes.length);
        for (int i = 0; i < modes.length; i++) {
            focusModes.add(modes[i]);
        }

        /* Other */
        continuousFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        exposureCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

        Log.v(TAG, "mCameraId: " + cameraId);
        Log.v(TAG, "mFacing: " + facing);
        Log.v(TAG, "mOrientation: " + orientation);
        // Any level other than LEGACY or LIMITED is logged as FULL.
        Log.v(TAG, "SupportedHardwareLevel: " +
                (supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ?
                        "LEGACY" : (supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ?
                        "LIMITED" : "FULL")));
    }

    /**
     * Writes every field under the keys fromPreferences reads, storing each list as a count
     * followed by indexed entries; a null list is stored as count 0. It ends with commit, which
     * writes synchronously, so the data is stored once this returns and the caller need not commit
     * the editor itself.
     */
    public void saveToPreferences(SharedPreferences.Editor editor) {
        editor.putString("KEY_ID", cameraId);
        editor.putInt("KEY_FACING", facing);
        editor.putInt("KEY_ORIENTATION", orientation);
        editor.putInt("KEY_SUPPORTED_HARDWARE_LEVEL", supportedHardwareLevel);

        /* Preview Size */
        int size = previewSizes == null ? 0 : previewSizes.size();
        editor.putInt("KEY_PREVIEWS_SIZE", size);
        // Example: preview sizes 640x480 and 1280x720 produce KEY_PREVIEWS_SIZE=2, WIDTH_0=640,
        // HEIGHT_0=480, WIDTH_1=1280 and HEIGHT_1=720.
        for (int i = 0; i < size; i++) {
            CameraSize previewSize = previewSizes.get(i);
            editor.putInt("KEY_PREVIEWS_SIZE_WIDTH_" + i, previewSize.getWidth());
            editor.putInt("KEY_PREVIEWS_SIZE_HEIGHT_" + i, previewSize.getHeight());
        }

        /* Picture Size */
        size = pictureSizes == null ? 0 : pictureSizes.size();
        editor.putInt("KEY_PICTURE_SIZE_LENGTH", size);
        for (int i = 0; i < size; i++) {
            CameraSize pictureSize = pictureSizes.get(i);
            editor.putInt("KEY_PICTURE_SIZE_WIDTH_" + i, pictureSize.getWidth());
            editor.putInt("KEY_PICTURE_SIZE_HEIGHT_" + i, pictureSize.getHeight());
        }

        /* Frame Rates */
        size = frameRates == null ? 0 : frameRates.size();
        editor.putInt("KEY_FRAME_RATES_SIZE", size);
        for (int i = 0; i < size; i++) {
            Range<Integer> range = frameRates.get(i);
            editor.putInt("KEY_FRAME_RATES_LOWER_" + i, range.getLower());
            editor.putInt("KEY_FRAME_RATES_UPPER_" + i, range.getUpper());
        }

        /* Output Formats */
        size = outputFormats == null ? 0 : outputFormats.size();
        editor.putInt("KEY_OUTPUT_FORMATS_SIZE", size);
        for (int i = 0; i < size; i++) {
            int outputFormat = outputFormats.get(i);
            editor.putInt("KEY_OUTPUT_FORMAT_" + i, outputFormat);
        }

        /* Color Effects */
        size = colorEffects == null ? 0 : colorEffects.size();
        editor.putInt("KEY_COLOR_EFFECTS_SIZE", size);
        for (int i = 0; i < size; i++) {
            editor.putInt("KEY_COLOR_EFFECT_" + i, colorEffects.get(i));
        }

        /* Focus Modes */
        size = focusModes == null ? 0 : focusModes.size();
        editor.putInt("KEY_FOCUS_MODES_SIZE", size);
        for (int i = 0; i < size; i++) {
            editor.putInt("KEY_FOCUS_MODE_" + i, focusModes.get(i));
        }

        /* Other... */
        editor.putBoolean("KEY_IS_CONTINUOUS_FLASH", continuousFlash);
        editor.putFloat("KEY_MAX_DIGITAL_ZOOM", maxDigitalZoom);

        // Stored as flattened Rect text so fromPreferences can restore it with
        // unflattenFromString.
        editor.putString("KEY_ACTIVE_ARRAY_SIZE", activeArraySize.flattenToString());

        editor.putInt("KEY_EXPOSURE_COMPENSATION_LOWER", exposureCompensationRange.getLower());
        editor.putInt("KEY_EXPOSURE_COMPENSATION_UPPER", exposureCompensationRange.getUpper());

        editor.commit();
    }

    /**
     * @return All the supported color effects. Null if this camera doesn't support color effects.
     */
    public List<String> getColorEffectNames() {
        if (colorEffects == null) {
            return null;
        }

        // Each name is the decimal text of an effect constant, so an effect value of 2 becomes
        // "2". Order follows colorEffects.
        final List<String> strings = new ArrayList<>(colorEffects.size());
        for (int colorEffect : colorEffects) {
            strings.add(colorEffect + "");
        }
        return strings;
    }

    /**
     * True when the list holds auto, continuous-picture, continuous-video or macro focus. Any
     * other modes alone give false, and a null list gives false.
     */
    public boolean hasAutoFocus() {
        if (focusModes == null) {
            return false;
        }

        return focusModes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO) ||
                focusModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ||
                focusModes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) ||
                focusModes.contains(CaptureRequest.CONTROL_AF_MODE_MACRO);
    }

    public List<Range<Integer>> getFrameRates() {
        return frameRates;
    }

    public List<CameraSize> getPreviewSizes() {
        return previewSizes;
    }

    public String getCameraId() {
        // String.valueOf turns a null id into the text "null". After fromPreferences, a missing id
        // is the empty string instead.
        return String.valueOf(cameraId);
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isZoomSupported() {
        // The test is strictly greater: 4.0 gives true, while 1.0, the default read by
        // fromPreferences, gives false.
        return maxDigitalZoom > 1.0f;
    }

    public List<CameraSize> getPictureSizes() {
        return pictureSizes;
    }

    public Range<Integer> getExposureCompensationRange() {
        return exposureCompensationRange;
    }

    public List<Integer> getOutputFormats() {
        return outputFormats;
    }

    public boolean isContinuousFlash() {
        return continuousFlash;
    }

    public float getMaxDigitalZoom() {
        return maxDigitalZoom;
    }

    public int getFacing() {
        return facing;
    }

    /**
     * Counts list entries equal to off, sepia, mono or negative and skips any other mode. For
     * example, [OFF, MONO, SOLARIZE] gives 2, and a null list gives 0.
     */
    public static int countSupportedColorEffects(List<Integer> colorEffects) {
        int count = 0;

        if (colorEffects != null) {
            for (Integer effect : colorEffects) {
                switch (effect) {
                    case CameraCharacteristics.CONTROL_EFFECT_MODE_OFF:
                    case CameraCharacteristics.CONTROL_EFFECT_MODE_SEPIA:
                    case CameraCharacteristics.CONTROL_EFFECT_MODE_MONO:
                    case CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE:
                        count++;
                        break;
                }
            }
        }

        return count;
    }

    public Rect getActiveArraySize() {
        return activeArraySize;
    }

    public boolean hasFullColorEffects() {
        // The blacklist is checked first, so a build matching both fingerprint checks still gets
        // false.
        if (sIsColorEffectsBlacklisted) {
            return false;
        } else if (sIsColorEffectsForced) {
            return true;
        } else {
            // All four of off, mono, negative and sepia must be supported
            return countSupportedColorEffects(colorEffects) == 4;
        }
    }
}
