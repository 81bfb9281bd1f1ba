/*
 * Wraps a MediaCodec video encoder that is fed through an input Surface and drained in batches
 * into caller-supplied parallel arrays. createEncoder gets an already configured codec and its
 * format from CodecBridge. calculateConfigPacket briefly starts the codec to capture the
 * csd-0/csd-1 config, then resets it and configures it again with the stored format so it can be
 * started later. pullEncodedData lends out codec-owned output buffers and records their indices,
 * and it may hold one dequeued buffer back as pending. The caller must consume the data and call
 * releaseOutputBuffers before the next pull.
 */
package renlario.client;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoEncoder {

    private static final String TAG = "VideoEncoder";

    /**
     * width and height are the size handed to the renderer in calculateConfigPacket; frameRate
     * sets the default pull timeout.
     */
    private int width;
    private int height;
    private int frameRate;

    private Surface inputSurface;

    /**
     * Holds csd-0 followed by csd-1. It is filled by calculateConfigPacket or by a format change
     * seen in pullEncodedData, and stays null until one of them runs.
     */
    private byte[] codecConfig = null;

    /**
     * Holds a buffer dequeued after every destination slot was full, with -1 meaning none. The
     * next pullEncodedData returns it before dequeuing anything new.
     */
    private int pendingBufferIndex = -1;

    private MediaCodec.BufferInfo pendingBufferInfo = null;

    /**
     * Contains the buffer indexes of all the last processed indexes
     */
    private int[] outputIndices = null;

    /**
     * calculateConfigPacket reuses this format to configure the codec again after reset.
     */
    private final MediaFormat format;

    public MediaCodec codec;

    private VideoEncoder(
            int video_width, int video_height, int video_frame_rate,
            int color_format, int video_profile, int profile_level, int transform,
            MediaCodec codec, MediaFormat format
    ) {
        this.width = video_width;
        this.height = video_height;
        this.frameRate = video_frame_rate;
        this.codec = codec;
        this.format = format;
        Log.d(TAG, "VideoEncoder(): format:"+format);
    }

    /**
     * Has no methods; calculateConfigPacket casts it to FrameRenderer.Output.
     */
    public interface ConfigCallback {}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static VideoEncoder createEncoder(
            int width, int height, int frameRate, int bitRate, int keyFrameInterval,
            int colorFormat, int profile, int level, int transform, byte[] codecConfig,
            int[] codecConfigLengths, MediaFormat[] outFormat) {
        // This check only logs, so a size that is not a multiple of 16 still reaches CodecBridge.
        if ((width % 16) != 0 || (height % 16) != 0) {
            Log.e(TAG, "createVideoEncoder() -> Video frame size " + width +  "x" + height + " must be a multiple of 16");
        }

        // One-element array that CodecBridge fills with the codec's format; the wrapper is built
        // only when a codec came back.
        MediaFormat[] formats = new MediaFormat[1];

        MediaCodec codec = CodecBridge.createCodec(
                width, height, frameRate, bitRate, keyFrameInterval, colorFormat, profile, level, transform,
                null, null, formats
                );

        return codec!=null ? new VideoEncoder(
                width, height, frameRate, colorFormat, profile, level, transform, codec, formats[0]
        ): null;

    }

    /**
     * Releases each index from the last pull without rendering, stopping at the first -1 sentinel,
     * then clears the array so a second call does nothing. For example, after a pull that returned
     * 3 buffers, slots 0..2 are released and slot 3 holds -1. A pending buffer is not in this
     * array and stays held.
     */
    public void releaseOutputBuffers() {
        if (outputIndices != null) {
            for (int outputIndex : outputIndices) {
                if (outputIndex >= 0) {
                    codec.releaseOutputBuffer(outputIndex, false);
                } else {
                    break;
                }
            }
            outputIndices = null;
        }
    }

    public byte[] getCodecConfig() {
        return codecConfig;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Surface getInputSurface() {
        // Created once per configure and reused; MediaCodec allows this only between configure and
        // start.
        if (inputSurface == null) {
            inputSurface = codec.createInputSurface();
        }
        return inputSurface;
    }

    public boolean hasPendingBuffer() {
        return pendingBufferIndex > -1;
    }

    /**
     * The codec is stopped before it is released, and the cached input surface is released last.
     */
    public void release() {
        Log.d(TAG, "destroy()");
        codec.stop();
        codec.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
    }

    /**
     * Returns the number of slots filled from 0, or -1 when nothing was returned. Each slot skips
     * a 4-byte prefix of its buffer (offset+4, size-4) and carries the codec presentation time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int pullEncodedData(
            ByteBuffer[] destinationBuffers, int[] offsets, int[] sizes,
            long[] timestamps, boolean[] isKeyFrames, boolean[] isFrameEnds, int timeoutUs) {
        if (timeoutUs <= 0) {
            // Half a frame period, e.g. 500000 / 30 = 16666 µs at 30 fps.
            timeoutUs = 500000 / frameRate;
        }

        int maxBuffers = destinationBuffers.length;

        // Replacing the array drops any earlier indices, so they must already have been released.
        outputIndices = new int[maxBuffers];
        int outputIndex;
        MediaCodec.BufferInfo bufferInfo;
        // The pending buffer is taken first so output stays in codec order.
        if (pendingBufferIndex >= 0) {
            Log.w(TAG, "pullEncodedData() -> processing pending buffers");
            outputIndex = pendingBufferIndex;
            bufferInfo = pendingBufferInfo;
            pendingBufferIndex = -1;
            pendingBufferInfo = null;
        } else {
            bufferInfo = new MediaCodec.BufferInfo();
            if ((outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)) == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // nothing to release
                outputIndices[0] = -1;
                return -1;
            }
        }

        // index is the last filled slot; -1 means none yet. After one slot is filled, later
        // dequeues wait only 500 µs.
        int index = -1;
        // stop once every destination slot is filled; a further dequeued buffer is kept as pending,
        // while a format change is still handled
        while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && (index < maxBuffers - 1 || outputIndex < 0)) {
            if (outputIndex >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(outputIndex);
                // Config buffers are released at once and never returned; the config is read from
                // the output format instead.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    index += 1;
                    destinationBuffers[index]  = buffer;
                    offsets[index]             = bufferInfo.offset + 4;
                    sizes[index]               = bufferInfo.size - 4;
                    timestamps[index]          = bufferInfo.presentationTimeUs;
                    outputIndices[index]       = outputIndex;
                    isKeyFrames[index]         = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                    isFrameEnds[index]         = false;
                    // Buffers with equal presentation times form one frame, so a change of time
                    // marks the previous slot as a frame end. For example, times 100, 100, 133
                    // mark slot 1.
                    if (index > 0 && (timestamps[index] != timestamps[index - 1])) {
                        isFrameEnds[index - 1] = true;
                    }
                } else {
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A format change takes no slot; it rebuilds codecConfig as csd-0 followed by
                // csd-1.
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d(TAG, "pullEncodedData(): format changed to:" + newFormat);
                ByteBuffer csd0 = newFormat.getByteBuffer("csd-0");
                ByteBuffer csd1 = newFormat.getByteBuffer("csd-1");
                int csd0Size = csd0.remaining();
                int csd1Size = csd1.remaining();
                byte[] codecConfig = new byte[csd0Size + csd1Size];
                csd0.get(codecConfig, 0, csd0Size);
                csd1.get(codecConfig, csd0Size, csd1Size);
                this.codecConfig = codecConfig;
            }
            // Check for more output
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, index < 0 ? timeoutUs : 500);
        }

        // The -1 sentinel stops releaseOutputBuffers; it is skipped when every slot is full.
        if (index+1 < maxBuffers) {
            outputIndices[index + 1] = -1;
        }
        if (index == maxBuffers -1 && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Still have un-processed output bytes to process.
            Log.w(TAG, "pullEncodedData() -> no more buffers and have more data - will get the rest the data later");
            // The pending buffer continues this frame only when it has the same presentation
            // time; otherwise the last returned buffer ends its frame.
            isFrameEnds[index] = bufferInfo.presentationTimeUs != timestamps[index];
            // bufferInfo is the object just filled by the last dequeue, so the next pull reuses it
            // for the pending buffer.
            pendingBufferIndex = outputIndex;
            pendingBufferInfo = bufferInfo;
        } else {
            // Only config buffers or format changes were seen; slot 0 already holds -1, so
            // releasing is harmless.
            if (index < 0) {
                return -1;
            }
            isFrameEnds[index] = true;
        }
        return index + 1;
    }

    /**
     * Makes the codec emit its config before real encoding. It starts the codec on a temporary
     * surface that the callback renders into at the encoder size, and waits up to one second for
     * the first output. On timeout it stops the codec and returns false, leaving codecConfig
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean calculateConfigPacket(ConfigCallback configCallback) {
        // temporary input surface, used only to make the codec produce its config packets
        Surface inputSurface = codec.createInputSurface();
        codec.start();
        ((FrameRenderer.Output)configCallback).attachSurface(
                width, height, inputSurface, 0, false
        );

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Wait for the first output
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 1000000);
        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.e(TAG, "calculateConfigPacket() -> timeout. failed to dequeue an output buffer");
            codec.stop();
            inputSurface.release();
            return false;
        }

        // The output format is read whether the dequeue gave a buffer or a status code.
        MediaFormat newFormat = codec.getOutputFormat();
        ByteBuffer csd0 = newFormat.getByteBuffer("csd-0");
        ByteBuffer csd1 = newFormat.getByteBuffer("csd-1");
        int csd0Size = csd0.remaining();
        int csd1Size = csd1.remaining();
        codecConfig = new byte[csd0Size + csd1Size];
        csd0.get(codecConfig, 0, csd0Size);
        csd1.get(codecConfig, csd0Size, csd1Size);

        if (outputIndex >= 0) {
            codec.releaseOutputBuffer(outputIndex, false);
        }

        // reset returns the codec to the uninitialized state. The cached surface belonged to the
        // old configuration, so it is dropped, and getInputSurface creates a new one after
        // configure.
        codec.reset();

        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface.release();

        return true;
    }

}
