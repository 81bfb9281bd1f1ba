package renlario.client;

import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Creates the H.264 MediaCodec encoders that the recorders use.
 */
public class CodecBridge {
    public static boolean isHwEncodeAvailable = hasAvcEncoder();

    private static boolean hasAvcEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) != null;
    }
}
