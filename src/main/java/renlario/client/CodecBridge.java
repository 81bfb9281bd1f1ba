/*
 * A static factory for H.264 encoders built on MediaCodec. The full createCodec fills a
 * MediaFormat with size, colour format, bit rate, frame rate, key-frame interval, profile and
 * level. It then creates an encoder for the AVC type and configures it with no output surface. The
 * short overload picks the bit rate, asks for flexible YUV420 input, and wraps the codec in a
 * Codec carrying a process-unique handle. Two static flags, evaluated when the class loads, tell
 * callers whether an AVC encoder exists and whether the API level allows encoders.
 */
package renlario.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Creates the H.264 MediaCodec encoders that the recorders use. A codec comes back configured and
 * not started.
 */
public class CodecBridge {
    private static final String TAG = "CodecBridge";

    /**
     * Evaluated once at class load by asking the regular codec list for an encoder matching a
     * 640x480 AVC format; it is not checked again later.
     */
    public static boolean isHwEncodeAvailable = hasAvcEncoder();

    /**
     * MediaCodec encoders can be made (API 18 and up, for surface input).
     */
    public static boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Changed only under the class lock, in the Codec constructor, starting from 1.
     */
    private static long nextHandle = 1;

    private static boolean hasAvcEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) != null;
    }

    /**
     * The format it configured the codec with goes into outFormats[0]. Null when the codec can't
     * be had or configured.
     */
    public static MediaCodec createCodec(int width, int height, int frameRate, int bitRate, int keyFrameInterval,
                                         int colorFormat, int profile, int level, int transform, byte[] codecConfig,
                                         int[] codecConfigLengths, MediaFormat[] outFormats) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        format.setInteger(MediaFormat.KEY_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_LEVEL, level);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // Configured with no surface and no crypto; the ENCODE flag makes it an encoder.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "createCodec() -> " + e);
            if (codec != null) {
                codec.release();
            }
            return null;
        }
        // outFormats is optional; when given it needs at least one slot, and it receives the same
        // format object that was passed to configure.
        if (outFormats != null) {
            outFormats[0] = format;
        }
        return codec;
    }

    /**
     * A byte-buffer encoder for the native side, at bitRateToTry when it is set, else bitRate.
     */
    public static Codec createCodec(int destWidth, int destHeight, int frameRate, int bitRate, int bitRateToTry,
                                    int profile, int level, int videoBitrate, int iFrameInterval) {
        // bitRateToTry 2000000 with bitRate 4000000 configures 2000000, while bitRateToTry 0 falls
        // back to 4000000. No output array is passed, so the format is not returned.
        MediaCodec codec = createCodec(destWidth, destHeight, frameRate, bitRateToTry > 0 ? bitRateToTry : bitRate, iFrameInterval,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible, profile, level, 0, null, null, null);
        if (codec == null) {
            return null;
        }
        return new Codec(codec.getName(), codec);
    }

    public static class Codec {
        public final String name;
        public final MediaCodec codec;
        public final long handle;
        /**
         * Wall-clock time in ms when the wrapper was made.
         */
        public final long createTS = System.currentTimeMillis();

        Codec(String name, MediaCodec codec) {
            this.name = name;
            this.codec = codec;
            // The class lock keeps handles unique even when codecs are created on several threads.
            synchronized (CodecBridge.class) {
                this.handle = nextHandle++;
            }
        }
    }
}
