/*
 * Moves raw frames from a producing thread to a dedicated recorder thread that encodes them into
 * the current clip. enqueueFrame copies each frame into a pooled QueuedFrame and appends it to a
 * short queue. run takes the oldest frame and waits until AudioState is ready and reports a
 * positive level. It then hands the frame to ClipRecorder's current FrameEncoder and returns it to
 * the pool. Both lists are shared between threads under rwl. The expected order is construct,
 * start, feed frames, then stop, which joins the thread before calling releaseEncoder.
 */
package renlario.client;

import android.util.Log;
import android.view.Surface;

import com.MFANative.MFANativeClipData;
import com.MFANative.MFANativeM;

import renlario.client.application.AppSettings;
import renlario.client.application.ClipRecorder;
import renlario.client.application.FrameEncoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoRecorder2 implements Runnable {

	private volatile boolean mRunning = false;
	private Thread mRecorderThread;
	protected WeakReference<CameraNotificationListener> listener;
	private double[] mTimeNS = { 0 };
	private MFANativeM mEncoder = new MFANativeM();
	private int mWidth = 0, mHeight = 0;
	private byte mFreezeFrame[] = null;
	/**
	 * Passed to encodeFrame as an array; its first element after the call is the length given to
	 * onFreezeFrameReceived, and 0 means there is no freeze-frame buffer.
	 */
	private int mFreezeFrameBuffSize[] = new int[1];
	private int mEncodeFlags = 9172;
	private boolean enableFreezeFrame = AppSettings.getInstance().createLocalThumbnail;
	private boolean mFreezeFramePending = false;
	private String codecName = "software";
	private int mStartDelayMs = 0;
	private boolean mStarted = false;
	private ArrayList<QueuedFrame> mFrames = new ArrayList<>();
	/**
	 * Spent frames kept for reuse, so enqueueFrame can refill their arrays instead of allocating
	 * new ones.
	 */
	private ArrayList<QueuedFrame> mFramePool = new ArrayList<>();

	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private Lock writeLock = rwl.writeLock();
	private Lock readLock = rwl.readLock();

	/**
	 * Only destWidth and destHeight are kept; the other sizes, bit rates, rotation and frame
	 * interval go only to the codec setup and mEncoder.zc. Throws when zc returns false.
	 */
	VideoRecorder2(String encoder_name, int iWidth, int iHeight, int destWidth, int destHeight, int frameRate, boolean usebuffer, int bitRate, int bitRateToTry, int iFrameInterval, int rotateDegrees, CameraNotificationListener _listener) throws Exception {
		CodecBridge.Codec codec = null;
		listener = new WeakReference<>(_listener);
		// Half a frame interval in whole milliseconds: 30 fps gives 1000 / 30 = 33, then 33 / 2 =
		// 16. Rates above 500 give 0, and a rate of 0 throws ArithmeticException.
		mStartDelayMs = 1000 / frameRate / 2;

		mWidth = destWidth;
		mHeight = destHeight;
		mFreezeFrameBuffSize[0] = 0;

		int codec_profile = 66;
		int codec_level = 32;

		// When no hardware codec can be created, encoder_name is added to the blocked list and
		// setup continues with a handle of -1 and a createTS of 0.
		if ( CodecBridge.available && AppSettings.getInstance().isHwEncodeEnabled() ) {
			codec = CodecBridge.createCodec(destWidth, destHeight, frameRate, bitRate, bitRateToTry, codec_profile, codec_level, AppSettings.getInstance().getVideoBitrate(), iFrameInterval );
			if ( codec != null )	{
				codecName = codec.name;
			}
			else {
				// in case of an error tagging this as a non hardware supported codec.
				AppSettings.getInstance().addHwBlockedCodec(encoder_name);
			}
		}

		if (!mEncoder.Kr()) {
			final byte[] csdBuff = new byte[256];
			int[] csdSize = { 256 };

			Log.i("VideoRecorder", "Initialize encoder with width = " + iWidth + " height = " + iHeight + " dest width = " + destWidth + " dest height = " + destHeight + " initialBroadcastVideoOrientation = " + rotateDegrees + " xIFrameInterval = " + iFrameInterval);
			int maxAttempts = AppSettings.getInstance().getRetryLimit();

			if ( !mEncoder.zc( maxAttempts, iWidth, iHeight, destWidth, destHeight, bitRate, bitRateToTry, frameRate, rotateDegrees, AppSettings.getInstance().getVideoBitrate(), iFrameInterval, codec_profile, codec_level, false, csdBuff, csdSize, codec != null ? codec.handle : -1, codec != null ? codec.createTS : 0L )  ) {
				throw new Exception( "VideoRecorder - Failed to initialize video Encoder!" );
			}
		}
	}

	/**
	 * After a pooled buffer is refilled with a smaller frame, data can be longer than length, so
	 * length is the valid byte count.
	 */
	private class QueuedFrame {
		public byte[] data = null;
		public int length = 0;
		public double timestampNs = 0;

		QueuedFrame(byte[] data, double timestampNs) {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, this.length = data.length);
			this.timestampNs = timestampNs;
		}
	}


	public void setFreezeFramePending(boolean enable) {
		mFreezeFramePending = enable;
	}

	/**
	 * Recorder thread loop. It runs until mRunning is cleared by stop, setRunning or one of its
	 * own timeouts. On every exit, including an exception, it clears mRunning and resets
	 * AudioState.
	 */
	@Override
	public void run() {
		try {
			// Raise the thread priority to the display level
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

			mStarted = false;
			AudioState.INSTANCE.setActive(true);

			long startNs = System.nanoTime();
			long lastAudioNs = startNs;
			while (mRunning) {
				QueuedFrame lFrameItem = null;

				// tryLock never blocks: when the lock is busy, this pass behaves like an empty
				// queue and sleeps.
				if (readLock.tryLock()) {
					try {
						if (!mFrames.isEmpty()) {
							lFrameItem = mFrames.remove(0);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					readLock.unlock();
				}

				if (lFrameItem == null || lFrameItem.data == null || lFrameItem.timestampNs <=0) { // no data yet or timestamp still the same. sleep for a frame duration and try again
					// This timeout applies only before the first frame; whole seconds are
					// truncated, so more than 4 means 5 full seconds without any frame.
					if (!mStarted && mRunning) {
						long runningTime = TimeUnit.SECONDS.convert(System.nanoTime() - startNs, TimeUnit.NANOSECONDS);
						if (runningTime > 4) {
							Log.e("VideoRecorder", "No video received for " + runningTime + " seconds!");
							if (listener.get() != null) {
								listener.get().onRecorderStopped();
							}
							mRunning = false;
							break;
						}
					}
					try {
						if (mRunning) //keep checking for stopped
							Thread.sleep(mStartDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					if (!mStarted || !AudioState.INSTANCE.isActive()) {
						AudioState.INSTANCE.setStarted(true);
						mStarted = true;
					}
				}

				// A frame taken in a pass that ends here, or in the no-audio branch below, is not
				// put back in either list.
				if (!AudioState.INSTANCE.isReady()) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				boolean audioLevelsOK = false;
				if (AudioState.INSTANCE.hasAudioSamples() ) {
					audioLevelsOK = AudioState.INSTANCE.level > 0f;
				}
				if (!audioLevelsOK) {
					// Time counts from the last good audio, or from thread start before any. After
					// 5 seconds without an audio level, a frame stops the recorder.
					long runningTime = TimeUnit.SECONDS.convert(System.nanoTime() - lastAudioNs, TimeUnit.NANOSECONDS);
					if (runningTime > 4) {
						Log.e("VideoRecorder", "No audio received for " + runningTime + " seconds!" + " stopping video recorder...");
						if (listener.get() != null) {
							listener.get().onRecorderStopped();
						}
						mRunning = false;
						break;
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else {
					lastAudioNs = System.nanoTime();
				    mTimeNS[0] = lFrameItem.timestampNs;
					// The freeze-frame buffer is allocated once, and only while freeze frames are
					// enabled, one is pending and the listener is alive; otherwise it is dropped.
					// For 1280 x 720 it is 1280 * 720 * 4 = 3,686,400 bytes.
					if (enableFreezeFrame && mFreezeFramePending && listener.get() != null) {
						if (mFreezeFrame == null && mFreezeFrameBuffSize[0] == 0) { //enable freeze frame when none available yet, disabled on first data encoded
							mFreezeFrameBuffSize[0] = mWidth * mHeight * 4; //worse case is RGBA color format freeze frame buffer, bigger than YUV format...
							mFreezeFrame = new byte[mFreezeFrameBuffSize[0]];
						}
					} else {  //disable freeze frame logic when not needed
						mFreezeFrameBuffSize[0] = 0;
						mFreezeFrame = null;
					}
					// out_size starts at 2, which the checks below log as a failure when
					// currentClip is null; 0 delivers the freeze frame and 1 passes silently.
					int[] out_size = { 2 };
					int[] out_flags = { MFANativeClipData.a_2.Unknown.zc() };
					ClipRecorder recorder = ClipRecorder.getInstance();
					// Holding the recorder's monitor keeps recorder.currentClip from being swapped
					// between the null check and the encode.
					synchronized (recorder) {
						FrameEncoder clip_encoder = recorder.currentClip;
						if (clip_encoder != null) {
							clip_encoder.encodeFrame(lFrameItem.data, lFrameItem.length, mTimeNS, mFreezeFrame, mFreezeFrameBuffSize, mEncodeFlags, out_size, out_flags);
							recorder.activateClip(recorder.currentClip);
						}
					}

					// Delivered once: clearing mFreezeFramePending makes the next encoded frame
					// drop the buffer in the else branch above.
					if (out_size[0] == 0) {
						if (mFreezeFrame != null && mFreezeFrameBuffSize[0] != 0 && listener.get() != null) {
							listener.get().onFreezeFrameReceived(mFreezeFrame, 0, mFreezeFrameBuffSize[0]);
							mFreezeFramePending = false;
						}
					}
					else if (out_size[0] != 1) {
						Log.e("VideoRecorder", "encodeFrame - Failed!");
						Log.i("VideoRecorder", "mFreezeFrameBuffSize = " + mFreezeFrameBuffSize[0] + " lFrameItem.length = " + lFrameItem.length);
					}

					// frame processed, return it to the pool
					try {
						writeLock.lock();
						mFramePool.add(lFrameItem);
						lFrameItem = null;
					}
					finally {
						writeLock.unlock();
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Reached after the loop ends for any reason, so AudioState is always returned to stopped
		// and inactive.
		mRunning = false;

		// signal the audio recorder
		AudioState.INSTANCE.setStarted(false);
		AudioState.INSTANCE.setActive(false);
		AudioState.INSTANCE.reset();
	}

	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Must not run on the recorder thread, since joining the current thread never returns.
	 */
	public void stop() {
		mRunning = false;
		try {
			// the encoder can't be released before the thread stops
			if (   mRecorderThread != null
				&& mRecorderThread.isAlive()  ) {
				mRecorderThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		releaseEncoder();
	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	protected void resetAudioState() {
		mStarted = false;
		AudioState.INSTANCE.setActive(true);
	}

	public boolean isEncoderReady() {
		return mEncoder != null && mEncoder.UK();
	}

	public String getCodecName() {
		return codecName;
	}

	public Surface getSurface() {
		return null;
	}

	public void start() {
		// mRunning is set before the thread starts so that the loop's first check sees true.
		mRecorderThread = new Thread(this, "FlixVideoRecorderThread");
		mRunning = true;
		mRecorderThread.start();
	}

	/**
	 * Synchronized with updateEncoderParams and setEncoderOption, so neither uses mEncoder during
	 * release. Afterwards mEncoder is null, both skip it, isEncoderReady returns false and repeat
	 * calls do nothing.
	 */
	public synchronized void releaseEncoder() {
		if (mEncoder != null ) {
			mEncoder.zc();
			mEncoder = null;
		}
	}

	public synchronized void updateEncoderParams(int newBitRate, int newFrameRate, int newIFrameInterval, int newLevel, int newRotationDegrees) {
		if ( mEncoder != null ) {
			mEncoder.zc(newBitRate, newFrameRate, newIFrameInterval, newLevel, newRotationDegrees);
		}
	}

	/**
	 * Copies data, so the caller may reuse its array after the call; each frame is stamped with
	 * System.nanoTime when it is queued.
	 */
	public void enqueueFrame(byte[] data) {
		try {
			writeLock.lock();
			// The queue never exceeds three frames: with A, B and C queued, an arriving D sends A
			// to the pool and leaves B, C, D.
			if (mFrames.size() > 2) {
				Log.e("VideoRecorder", "setFrame() frame dropped! too many in the queue");
				QueuedFrame item = mFrames.remove(0);
				mFramePool.add(item);
			}
			QueuedFrame item;
			if (mFramePool.size() > 0) {
				item = mFramePool.remove(0);
				item.timestampNs = System.nanoTime();
				// The array is replaced only when the new frame is longer than the length it last
				// held; shorter frames reuse it.
				if (data.length > item.length) {
					item.data = null;
					item.data = new byte[data.length];
				}
				item.length = data.length;
				System.arraycopy(data, 0, item.data, 0, data.length);
			} else {
				item = new QueuedFrame(data, System.nanoTime());
			}
			mFrames.add(item);

		} catch (Exception e) {
			Log.e("VideoRecorder", "setFrame() failed!", e);

		} catch (OutOfMemoryError oome) {
			Log.e("VideoRecorder", "setFrame() got out-of-memory!", oome);
			System.gc();
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Clearing this ends the loop at its next check but, unlike stop, neither joins the thread nor
	 * touches the encoder.
	 */
	public void setRunning(boolean isRunning) {
		mRunning = isRunning;
	}

	public synchronized boolean setEncoderOption(int key, int value, int timeoutUs) {
		if (mEncoder != null ) {
			return mEncoder.zc(key, value, timeoutUs);
		}
		return false;
	}
}
