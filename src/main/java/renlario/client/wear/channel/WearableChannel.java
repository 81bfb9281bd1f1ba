/*
 * Streams media between this device and a paired node over Wearable ChannelClient channels, in one
 * of two directions. For playback, a worker thread reads channel bytes into the player's packet
 * buffer and hands them to its native demuxer. For recording, a worker thread copies a local file
 * into the channel as the file grows. A byte state machine (initial, playing, recording, stopping)
 * decides which start call is accepted, and both stop paths pass through stopping before returning
 * to initial. Workers also reset the state themselves when they exit. Node control messages and
 * channel close events can end the active session, and every listener notification is delivered on
 * the handler's thread.
 */
package renlario.client.wear.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import renlario.client.RenlarioSDK;
import renlario.client.MFAPlayer;
import renlario.client.application.ClipRecorder;
import renlario.client.application.FrameEncoder;
import renlario.client.wear.MFAWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each worker passes this object to MFAWUtils.addMessageListener with the content id when it
 * starts, and to removeMessageListener on each of its exit paths.
 */
public class WearableChannel implements MessageClient.OnMessageReceivedListener
{

	// channel states
	private static final byte INITIAL_STATE = 0;
	private static final byte PLAYING_STATE = 1;
	private static final byte RECORDING_STATE = 2;
	private static final byte STOPPING_STATE = 3;

	/**
	 * Holds one of the four state constants, and both start methods accept a request only in
	 * INITIAL_STATE. Caller threads change it through setStateSynchronized, and worker threads
	 * through the static setState.
	 */
	private byte state = INITIAL_STATE;
	private Context mContext = null;
	/**
	 * Listener notifications are delivered on this handler's looper, which also receives channel
	 * callbacks and the stop message that stopPlaying posts.
	 */
	private Handler mHandler = null;
	/**
	 * A weak reference, so this channel does not keep the listener alive; each notification checks
	 * get() and drops the event once the listener has been collected.
	 */
	WeakReference<PlaybackListener> mListener = null;
	/**
	 * Target node for openChannel and for the stop message sent by stopPlaying.
	 */
	private String mNodeId = "";
	/**
	 * Compared in startPlaying to decide whether the running demuxer can be reused instead of
	 * opening a new channel.
	 */
	private String mContentId = "";
	private boolean mIsLive = false;
	private String mFilenameToRecord = "";
	/**
	 * Chooses the suffix of the playback request string built in PlaybackThreadTask.
	 */
	private boolean mNodeHasSpeaker = false;

	/**
	 * At most one channel is held at a time; openChannel closes the previous one and its streams
	 * before opening the next.
	 */
	private ChannelClient.Channel mChannel = null;
	private InputStream mChannelInputStream = null;
	private OutputStream mChannelOutputStream = null;
	private Thread mPlaybackThread = null;
	/**
	 * Volatile, because the caller thread writes it and the playback worker reads it; it is true
	 * except between startPlaying and the end of a session, and both worker loops exit when it is
	 * set.
	 */
	private volatile boolean mStopPlaybackRequested = true;
	/**
	 * Set by the worker on entry and cleared on each of its exits; stopPlaying checks it together
	 * with isAlive to decide whether to close the stream and join.
	 */
	private volatile boolean mPlaybackThreadRunning = false;
	/**
	 * The worker clears this at exit, so a later startPlaying must supply the player again.
	 */
	private MFAPlayer mPlayer = null;

	private Thread mRecordingThread = null;
	/**
	 * Starts true so no loop runs before startRecording clears it.
	 */
	private volatile boolean mStopRecordingRequested = true;
	/**
	 * Lets stopRecording tell whether the worker is still inside its loop after the first bounded
	 * join.
	 */
	private volatile boolean mRecordingThreadRunning = false;
	/**
	 * Kept as a field so stopRecording can close it from another thread when the worker does not
	 * exit in time.
	 */
	private InputStream mFileToRecordIS = null;
	private FrameEncoder _recordingSession = null;

	/**
	 * Guards only the release of _recordingSession. It is separate from the instance monitor, so
	 * the recording worker can release the session while stopRecording holds that monitor during
	 * its join.
	 */
	private final Object lock = new Object();

	/**
	 * onDataReceived receives the two integers carried by a message whose first byte is 0, in the
	 * order they appear in the payload.
	 */
	public interface PlaybackListener extends MFAWUtils.ChannelErrorListener
	{
		public void onEOS();
		public void onReadyForPlayer();
		public void onDataReceived(final int status, final int statusCode);
	}

	/**
	 * The listener is held weakly, and the speaker capability is read once here and used for every
	 * later playback request.
	 */
	public WearableChannel (Context context, Handler handler, PlaybackListener listener)
	{
		MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannel");
		mContext  =  context;
		mHandler = handler;
		mListener = new WeakReference<PlaybackListener>(listener);
		mNodeHasSpeaker = MFAWUtils.wearHasSpeaker();
	}

	/**
	 * Registered on each newly opened channel by openChannel, with options bound to the handler's
	 * looper, so these methods run on the handler thread.
	 */
	private ChannelClient.ChannelCallback mChannelCallback = new ChannelClient.ChannelCallback()
	{
		@Override
		public void onChannelClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode)
		{
			MFAWUtils.printDebug("inside MFAWWearableChannel::onChannelClosed");
			MFAWUtils.printCloseReason(closeReason);
			// Only a disconnect or a remote close stops the session. The local close that
			// openChannel issues for a previous channel is ignored, so it does not tear down the
			// new one.
			if ((closeReason == ChannelClient.CLOSE_REASON_DISCONNECTED)
					|| (closeReason == ChannelClient.CLOSE_REASON_REMOTE_CLOSE)) {
				resetStateMachine();
			}
		}

		@Override
		public void onChannelOpened(@NonNull ChannelClient.Channel channel)
		{
			MFAWUtils.printDebug("inside MFAWWearableChannel::onChannelOpened");
		}

		@Override
		public void onInputClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode)
		{
			MFAWUtils.printDebug("inside MFAWWearableChannel::onInputClosed");
			MFAWUtils.printCloseReason(closeReason);
		}

		@Override
		public void onOutputClosed(@NonNull ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode)
		{
			MFAWUtils.printDebug("inside MFAWWearableChannel::onOutputClosed");
			MFAWUtils.printCloseReason( closeReason);
		}
	};

	/**
	 * Dispatches on the first payload byte. For id 0, bytes 1–4 and 5–8 are read as big-endian
	 * ints and forwarded to onDataReceived; for example {0, 0,0,1,0, 0,0,0,2} gives 256 and 2. Id
	 * 16 forwards byte 1 as an error, id 32 forwards byte 1 as a critical error and stops the
	 * session, and any other id reports error 19.
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	{
		byte [] messageData = messageEvent.getData();
		// Requires at least one byte; an empty payload throws ArrayIndexOutOfBoundsException at
		// this index.
		byte messageId = messageData[0];
		MFAWUtils.printDebug("inside MFAWWearableChannel::onMessageReceived messageCode = " + messageId);
		switch(messageId) {
			case 0: {
				// wrap sets the position to the given offset, so getInt reads the four bytes
				// starting there in the default big-endian order.
				int byteCount = ByteBuffer.wrap(messageData, 1, 4).getInt();
				int messageNo = ByteBuffer.wrap(messageData, 5, 4).getInt();
				// If this runs on the handler's thread, the listener is called directly; otherwise
				// the call is posted, and the notify helpers below follow the same pattern.
				if (mHandler.getLooper().equals(Looper.myLooper())) {

					if ((mListener != null) && (mListener.get() != null)) {
						mListener.get().onDataReceived(byteCount, messageNo);
					}
				} else {
					mHandler.post(new Runnable() {

						@Override
						public void run()
						{
							if ((mListener != null) && (mListener.get() != null)) {
								mListener.get().onDataReceived(byteCount, messageNo);
							}
						}
					});
				}
			} break;
			case 16: {

				byte errorCode = messageData[1];
				notifyError(errorCode);
			} break;
			case 32: {
				byte criticalErrorCode = messageData[1];
				notifyCriticalError(criticalErrorCode);
				// A critical error from the node also ends whichever session is active, through
				// the same path as a remote channel close.
				resetStateMachine();
			} break;
			default:
				notifyError((byte) 19);
		}
	}

	/**
	 * Routes to the stop method for the current state; INITIAL_STATE and STOPPING_STATE fall
	 * through with no effect. It is reached from channel close callbacks, critical messages and
	 * stop().
	 */
	private synchronized void resetStateMachine()
	{
		MFAWUtils.printDebug("inside MFAWWearableChannel::resetStateMachineAccordingToCurrentState, mCurrentState = " + stateName(state));
		switch (state) {
			case PLAYING_STATE:
				stopPlaying();
				break;
			case RECORDING_STATE:
				stopRecording();
				break;
		}
	}

	private void notifyReadyForPlayer()
	{
		if (mHandler.getLooper().equals(Looper.myLooper())) {

			if ((mListener != null) && (mListener.get() != null)) {
				mListener.get().onReadyForPlayer();
			}
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					if ((mListener != null) && (mListener.get() != null)) {
						mListener.get().onReadyForPlayer();
					}
				}
			});
		}
	}

	/**
	 * Posts the stop message to the node, moves to STOPPING_STATE and raises the stop flag, then
	 * stops the demuxer. It closes the input stream to reach a worker inside read, waits up to 500
	 * ms and returns to INITIAL_STATE only if the worker has exited.
	 */
	public synchronized void stopPlaying()
	{
		Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::stopPlaying, mCurrentState = " + stateName(state));
		if (state != PLAYING_STATE) {
			MFAWUtils.printDebug("inside MFAWWearableChannel::stopPlaying --->>> not playing");
			return;
		}
		// postAtFrontOfQueue puts the send ahead of runnables already queued on the handler. When
		// stopPlaying itself runs on the handler thread, the send happens only after this method
		// returns.
		mHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				MFAWUtils.sendMessage(mContext, mNodeId, mContentId, new byte [] { 1 });
			}});

		// STOPPING is set first so startPlaying and startRecording reject a new start until
		// cleanup finishes.
		setStateSynchronized(STOPPING_STATE);
		mStopPlaybackRequested = true;
		// Uses the same guard as the worker (native demuxer present and player state above 0)
		// before touching nativeRxdm.
		if ((mPlayer != null) && (mPlayer.nativeRxdm != null) && (mPlayer.getPlayerState() > 0)) {
			mPlayer.nativeRxdm.stop();
		}
        if (null != mPlaybackThread) {
            if (mPlaybackThreadRunning || mPlaybackThread.isAlive()) {
                MFAWUtils.printDebug("inside MFAWWearableChannel::closeChannelInputStream");
                // An IOException from a read on the closed stream sends the worker into its catch
                // block, where it breaks out and runs its cleanup.
                if (mChannelInputStream != null) {
                    try {
                        mChannelInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::stopPlaying - before join");
                    // The join is bounded to 500 ms. A worker still alive after it keeps the state
                    // at STOPPING, and sets INITIAL itself on exit.
                    mPlaybackThread.join(500);
                    MFAWUtils.printDebug("inside MFAWWearableChannel::stopPlaying - after join");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if ((mPlaybackThread == null) || !mPlaybackThread.isAlive()) {
            setStateSynchronized(INITIAL_STATE);
        }
	}

	/**
	 * Unlike stopPlaying, this waits without a bound for the worker to exit. It waits 500 ms
	 * first, then closes the file stream and joins again, so it always ends with the session
	 * released and the state in INITIAL_STATE.
	 */
	public synchronized void stopRecording()
	{
		MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording, mCurrentState = " + stateName(state));
		if (state != RECORDING_STATE) {
			MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording --->>> not recording");
			return;
		}
		setStateSynchronized(STOPPING_STATE);
		mStopRecordingRequested = true;
		if ((mRecordingThread != null) && (mRecordingThreadRunning || mRecordingThread.isAlive())) {
            try {
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - before join");
                mRecordingThread.join(500);
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - after join");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A worker still running after 500 ms is usually polling the file. Closing the stream
            // makes its next available or read throw an IOException, which the worker's catch
            // block handles before its normal cleanup.
            if ((mRecordingThread != null) && (mRecordingThreadRunning)) {
                MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - after join --->>> still stuck, killing FileInputStream");
                if (mFileToRecordIS != null) {
                    try {
                        mFileToRecordIS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - before second join");
                    // Unbounded join on the caller's thread while this method holds the instance
                    // monitor. The worker does not wait on that monitor, because it uses the lock
                    // object and the static setState.
                    mRecordingThread.join();
                    MFAWUtils.printDebug("inside MFAWWearableChannel::stopRecording - after second join");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
		}
		// The worker may already have released the session; releaseRecordingResources nulls the
		// field, so this second call does nothing then.
		releaseRecordingResources();
		setStateSynchronized(INITIAL_STATE);
	}

	/**
	 * Public entry to end any session; it has no effect while idle or already stopping.
	 */
	public void stop()
	{
		MFAWUtils.printDebug("inside MFAWWearableChannel::stop, mCurrentState = " + stateName(state));
		resetStateMachine();
	}

	/**
	 * Releases the session captured by startRecording at most once, because the field is nulled
	 * under the lock.
	 */
	private void releaseRecordingResources()
	{
		synchronized (lock) {
			MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::releaseRecordingResources");
			if(null != _recordingSession) {
				RenlarioSDK.getInstance().releaseRecordingSession(_recordingSession);
				_recordingSession = null;
			}
		}
	}

	/**
	 * Close errors are only logged, and the field is nulled in either case; with no stream open,
	 * it only nulls the field.
	 */
	private void releaseChannelOutputStream()
	{
		MFAWUtils.printDebug("inside MFAWWearableChannel::releaseChannelOutputStream");
		MFAWUtils.printDebug("inside MFAWWearableChannel::closeChannelOutputStream");
		if (mChannelOutputStream != null) {
			try {
				mChannelOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mChannelOutputStream = null;
	}

	/**
	 * Holds the instance monitor, so from the caller's side a state change cannot interleave with
	 * the synchronized stop methods.
	 */
	private synchronized void setStateSynchronized(byte newState)
	{
		Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::setState_synchronized, mCurrentState = " + stateName(state) +
					", new state = " + stateName(newState));
		state = newState;
	}

	/**
	 * Used for non-critical errors; unlike notifyCriticalError, callers do not end the session
	 * after it.
	 */
	private void notifyError(final byte errorCode)
	{
		if (mHandler.getLooper().equals(Looper.myLooper())) {
			if ((mListener != null) && (mListener.get() != null)) {
				mListener.get().onError(errorCode);
			}
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					if ((mListener != null) && (mListener.get() != null)) {
						mListener.get().onError(errorCode);
					}
				}
			});
		}
	}

    /**
     * Runs one playback session: it opens a channel with a request string and its input stream,
     * checks the player and its packet buffer, and waits for the first bytes. It then feeds each
     * chunk to the native demuxer until stopped, idle, at end of stream or failing, and always
     * finishes by releasing the buffer and returning to INITIAL_STATE.
     */
    private class PlaybackThreadTask implements Runnable
	{
		/**
		 * Decides how an idle end is reported: end of stream if any bytes arrived, error 18 if
		 * none did.
		 */
		private int mBytesReceived = 0;
		@Override
		public void run()
		{
			Log.d("MFAWWearableChannel", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run");
			mPlaybackThreadRunning = true;
			MFAWUtils.addMessageListener(WearableChannel.this, mContentId);

			// For example, live content "abc" on a device with a speaker gives
			// "getlivefvm=abc=getfvm_end", and non-live "abc" without a speaker gives
			// "getfvm=abc=remote_player_getfvm_end".
			String requestString = ((mIsLive ? "getlivefvm=" : "getfvm=")
					+ mContentId + (mNodeHasSpeaker ? "=getfvm_end" : "=remote_player_getfvm_end"));
			// openChannel and openInputStream each report their own critical error on failure, so
			// this exit adds no notification.
			if (!openChannel(WearableChannel.this, requestString) ||
					!openInputStream(WearableChannel.this)) {
				mPlaybackThreadRunning = false;
				MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
				setState(WearableChannel.this, INITIAL_STATE);
				Log.w("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - early exit #1");
				return;
			}

			if (mPlayer == null) {
				mPlaybackThreadRunning = false;
				MFAWUtils.printDebug("Player was destroyed --->>> no reason for our existence");
				MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
				notifyCriticalError((byte) 37);
				releaseChannelInputStream();
				setState(WearableChannel.this, INITIAL_STATE);
				Log.w("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - early exit #2");
				return;
			}
			// The switch only logs the player state; no case changes control flow.
			int playerState = mPlayer.getPlayerState();
			switch (playerState) {
				case 1:
					MFAWUtils.printDebug("player state = PLAYER_STATE_PREPARING");
					break;
				case MFAPlayer.PLAYER_STATE_PREPARED:
					MFAWUtils.printDebug("player state = PLAYER_STATE_PREPARED");
					break;
				case 16:
					MFAWUtils.printDebug("player state = PLAYER_STATE_PLAYABLE");
					break;
				case 3:
					MFAWUtils.printDebug("player state = PLAYER_STATE_PLAYING");
					break;
				case MFAPlayer.PLAYER_STATE_PAUSED:
					MFAWUtils.printDebug("player state = PLAYER_STATE_PAUSED");
					break;
				case MFAPlayer.PLAYER_STATE_STOPPED:
					MFAWUtils.printDebug("player state = PLAYER_STATE_STOPPED");
					break;
				case 7:
					MFAWUtils.printDebug("player state = PLAYER_STATE_VIEW_SURFACE_CREATED");
					break;
				case 8:
					MFAWUtils.printDebug("player state = PLAYER_STATE_VIEW_SURFACE_CHANGED");
					break;
				case 9:
					MFAWUtils.printDebug("player state = PLAYER_STATE_VIEW_SURFACE_DESTROYED");
					break;
				case 0:
					MFAWUtils.printDebug("Player State = PLAYER_STATE_NOT_INITIALIZED");
					break;
			}
			// This buffer belongs to the player and is written directly by the loop below; it is
			// released through releasePacketBufferForWearableChannel at the end of run.
			ByteBuffer byteBuffer = mPlayer.getPacketBufferForWearableChannel();
			if (byteBuffer == null) {
				mPlaybackThreadRunning = false;
				MFAWUtils.printDebug("Player was destroyed --->>> no reason for our existence");
				MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
				notifyCriticalError((byte) 37);
				releaseChannelInputStream();
				setState(WearableChannel.this, INITIAL_STATE);
				Log.w("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - early exit #3");
				return;
			}

			byte buffer[] = new byte[65536];
			int prevChunkSize = 0;
			int zeroBytesReceived = 0;
			// Waits for the first bytes by polling available every 25 ms; 400 empty polls (about
			// 400 × 25 ms = 10 s) abort with a critical error.
			final int maxZeroBytesReceived = 400;
			boolean readyForPlayerNotified = false;
			// wait till data is available for reading
			while (!mStopPlaybackRequested) {
				long startTime = SystemClock.elapsedRealtime();
				try {
					int bytesAvailable = mChannelInputStream.available();
					if (bytesAvailable > 0) {
						break;
					}
					if (zeroBytesReceived >= maxZeroBytesReceived) {
						MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - no response from handheld, aborting, " +
								"zeroBytesReceived = " + zeroBytesReceived);
						notifyCriticalError((byte) 38);
						mStopPlaybackRequested = true;
						break;
					}
					++zeroBytesReceived;
					SystemClock.sleep(25);
				} catch (IOException e) {
					e.printStackTrace();
					notifyCriticalError((byte) 36);
					mStopPlaybackRequested = true;
					break;
				}
				long elapsedTime = SystemClock.elapsedRealtime() - startTime;
				// Sleeps for the elapsed time itself when it is under 10 ms, so 4 ms elapsed adds
				// a 4 ms sleep and 0 adds none.
				if (elapsedTime < 10) {
					SystemClock.sleep(Math.min(elapsedTime, 10));
				}
			}

			// The read phase uses its own limit of 1000 empty reads (about 25 s at 25 ms each).
			zeroBytesReceived = 0;
			while (!mStopPlaybackRequested) {
				try {
				long startTime = SystemClock.elapsedRealtime();
				// prevChunkSize is the value the demuxer last returned. It is used as the offset
				// for the next chunk and added to its length, so the bytes before that offset
				// carry over. For example, if the demuxer returns 1000, the next read asks for at
				// most 64536 bytes, writes them at offset 1000 and passes 1000 plus the chunk
				// size.
				int sizeToRead = (65536 - prevChunkSize);
				// A return of 0 or -1 takes the else branch and counts as one empty read.
				int chunkSize = mChannelInputStream.read(buffer, 0, sizeToRead);
				if (chunkSize > 0) {
					zeroBytesReceived = 0;
					mBytesReceived += (chunkSize > 0 ? chunkSize : 0);
					MFAWUtils.printDebug(String.format("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run " +
							"received %d bytes", chunkSize));
					if ((chunkSize > 0) && !mStopPlaybackRequested && (mPlayer != null)) {
						// write information to the buffer
						byteBuffer.position(prevChunkSize);
						byteBuffer.put(buffer, 0, chunkSize);
						if (mPlayer == null) {
							Log.e("MFAWWearableChannel", "Player was destroyed --->>> no reason for our existence");
							notifyCriticalError((byte) 37);
							break;
						}
						MFAPlayer player = mPlayer;
						int totalSize = prevChunkSize + chunkSize;
						if ((player.nativeRxdm != null) && (player.getPlayerState() > 0)) {
							// The demuxer's return value of -1, or a player with no demuxer or
							// state 0, ends the session with a critical error.
							prevChunkSize = player.nativeRxdm.processPacketBuffer(totalSize);
						} else {
							prevChunkSize = -1;
						}
						if (prevChunkSize == -1) {
							Log.e("MFAWWearableChannel", "Player was destroyed --->>> no reason for our existence");
							notifyCriticalError((byte) 37);
							break;
						}

						// The listener hears onReadyForPlayer once per session, after the first
						// chunk has been handed to the demuxer.
						if (!readyForPlayerNotified) {
							notifyReadyForPlayer();
							readyForPlayerNotified = true;
						}
					}
					long elapsedTime = SystemClock.elapsedRealtime() - startTime;
					if (elapsedTime < 10) {
						SystemClock.sleep(Math.min(elapsedTime, 10));
					}
				} else {
					// Ends on 1000 consecutive empty reads (each successful read resets the
					// count), on a missing player or on player EOS.
					if ((zeroBytesReceived >= 1000) || (mPlayer == null) || mPlayer.isEOS()) {

						MFAWUtils.printDebug(String.format("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run " +
								"zeroBytesReceived = %d, breaking", zeroBytesReceived));
						if (mBytesReceived <= 0) {
							notifyError((byte) 18);
							MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - " +
									"sending NON_CRITICAL_ERROR_CHANNEL_DISCONNECTED");
						} else {
							notifyEndOfStream(WearableChannel.this);
							MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - sending EOS");
						}
						break;
					}
					zeroBytesReceived++;
					SystemClock.sleep(25);
				}
				} catch (IOException e) {
					Log.e("MFAW", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run IOException");
					notifyCriticalError((byte) 36);
					e.printStackTrace();
					break;
				}
			}

			// Shared exit for every break in the loops. The state goes back through setState,
			// which takes no monitor, because stopPlaying may be holding the monitor while it
			// joins this thread.
			mPlaybackThreadRunning = false;
			MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - before mPlayer.releasePacketBufferForWearableChannel()");
			if (mPlayer != null) {
				mPlayer.releasePacketBufferForWearableChannel();
			}
			MFAWUtils.printDebug("inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - after mPlayer.releasePacketBufferForWearableChannel()");

			MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
			mPlayer = null;
			setState(WearableChannel.this, INITIAL_STATE);
			Log.d("MFAWWearableChannel", "inside MFAWWearableChannelPlayback::MFAWWearableChannelPlaybackThread::run - exit");
		}
	}

    /**
     * Runs one recording session: it opens a channel with a post request and its output stream,
     * waits for the file to become readable, and copies it to the channel as it grows. It then
     * closes both streams, releases the session and returns to INITIAL_STATE.
     */
    private class RecordingThreadTask implements Runnable
	{

		@Override
		public void run()
		{
			Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run, mCurrentState = " +
					stateName(state) + " fileName = " + mFilenameToRecord);
			mRecordingThreadRunning = true;
			MFAWUtils.addMessageListener(WearableChannel.this, mContentId);

			// For content "abc" the request is "postfvm=abc=postfvm_end".
			if (openChannel(WearableChannel.this, ("postfvm=" + mContentId +
					"=postfvm_end")) &&
					openOutputStream(WearableChannel.this)) {

				byte buffer[] = new byte[65536];
				File fileToRecord = null;
				try {
					fileToRecord = new File(mFilenameToRecord);
					// Polls every 10 ms with no upper bound; only a stop request ends the wait if
					// the file never appears.
					while (		(!mStopRecordingRequested) &&
								((!fileToRecord.exists()) || (!fileToRecord.canRead()))) {
						SystemClock.sleep(10);
						fileToRecord = new File(mFilenameToRecord);
					}

					// Stopped before the file appeared: cleans up and reports a critical error
					// without copying anything.
					if (mStopRecordingRequested) {
						mRecordingThreadRunning = false;
						releaseRecordingResources();
						setState(WearableChannel.this, INITIAL_STATE);
						MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
						releaseChannelOutputStream();
						notifyCriticalError((byte) 36);

						Log.w("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - early exit #2");
						return;
					}
					mFileToRecordIS = new FileInputStream(fileToRecord);

					// Every successful read continues this outer loop, which resets
					// zeroBytesReceived, so the limit of 400 counts only consecutive empty polls
					// (about 10 s). A file written in bursts keeps the copy going for as long as
					// no gap reaches that length.
					readLoop:
					while (true) {
						int zeroBytesReceived = 0;
						final int maxZeroBytesReceived = 400;

						// After a stop request the loop keeps running while the file still has
						// bytes available, so data already written is sent before the copy ends.
						while (!mStopRecordingRequested || (mFileToRecordIS.available() > 0))
						{
							if (mFileToRecordIS.available() > 0) {
								long startTime = SystemClock.elapsedRealtime();
								// A read returning 0 or -1 skips the write but still restarts the
								// outer loop.
								int chunkSize = mFileToRecordIS.read(buffer, 0, buffer.length);
								if (chunkSize > 0) {
									mChannelOutputStream.write(buffer, 0, chunkSize);
									long elapsedTime = SystemClock.elapsedRealtime() - startTime;
									// Adds a 1 ms sleep when reading and writing a chunk took
									// under 2 ms.
									if (elapsedTime < 2) {
										SystemClock.sleep(1);
									}
								}
								continue readLoop;
							}
							if (zeroBytesReceived < maxZeroBytesReceived) {
								++zeroBytesReceived;
								SystemClock.sleep(25);
								continue;
							}
							MFAWUtils.printDebug(String.format("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run " +
									"zeroBytesReceived = %d, breaking", zeroBytesReceived));
							break;
						}

						MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - Done Reading File");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					MFAWUtils.printDebug("inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - Exception !!!");
					notifyCriticalError((byte) 45);
				}

				releaseChannelOutputStream();

				try {
					if (mFileToRecordIS != null) {
						mFileToRecordIS.close();
						mFileToRecordIS = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				mRecordingThreadRunning = false;
				MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
				releaseRecordingResources();
				setState(WearableChannel.this, INITIAL_STATE);
				Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - exit");
				return;
			}
			// Reached when openChannel or openOutputStream fails. Both already sent a critical
			// error, so the listener receives this one as well.
			mRecordingThreadRunning = false;
			releaseRecordingResources();
			setState(WearableChannel.this, INITIAL_STATE);
			MFAWUtils.removeMessageListener(WearableChannel.this, mContentId);
			notifyCriticalError((byte) 41);

			Log.w("MFAWWearableChannel", "inside MFAWWearableChannel::MFAWWearableChannelRecordingThread::run - early exit #1");
		}
	}

	/**
	 * Requires a non-null player, because the reuse check dereferences it. If the same content is
	 * requested while the player's demuxer is active, it only signals readiness, with no new
	 * thread or state change. Otherwise it stores the session values and starts a new playback
	 * worker.
	 */
	public void startPlaying(String nodeId, String contentId, boolean isLive, MFAPlayer player)
	{
		Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::startPlaying, mCurrentState = " + stateName(state));
		if (state != INITIAL_STATE) {
			MFAWUtils.printDebug("inside MFAWWearableChannel::startPlaying - can't play, in the middle of something");
			notifyError((byte) 17);
			return;
		}

		boolean isSessionValidForPlay = ((mContentId.equals(contentId)) && ((player.nativeRxdm != null) && (player.nativeRxdm.isActive())));
		if (isSessionValidForPlay) {

			notifyReadyForPlayer();
			return;
		}
		setStateSynchronized(PLAYING_STATE);
		mContentId = contentId;
		mIsLive = isLive;
		mPlayer = player;
		mNodeId = nodeId;
		// Cleared before the thread starts, so the worker's loops run as soon as it reaches them.
		mStopPlaybackRequested = false;
		mPlaybackThread = new Thread(new PlaybackThreadTask(), "MFAWWearableChannelPlaybackThread");
		mPlaybackThread.start();
	}

	public void startRecording(String nodeId, String contentId, String fileFullName)
	{
		Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::startRecording, mCurrentState = " + stateName(state));

		// The session is captured before the state check so that every rejection path below can
		// release it. A running recording keeps its own session.
		FrameEncoder session = ClipRecorder.getInstance().currentClip;
		if (state != INITIAL_STATE) {
			MFAWUtils.printDebug("inside MFAWWearableChannel::startRecording - can't record, in the middle of something");
			notifyError((byte) 17);
			if ((session != null) && (session != _recordingSession)) {
				RenlarioSDK.getInstance().releaseRecordingSession(session);
			}
			return;
		}
		// This object now owns the session until releaseRecordingResources runs, on the empty-name
		// path, at the worker's exit or in stopRecording.
		_recordingSession = session;

		mFilenameToRecord = "";
		// Keeps the name without its first seven characters. A 12-character name keeps its last 5,
		// and a name of 7 characters or fewer leaves the field empty and is rejected below without
		// a state change.
		if ((!TextUtils.isEmpty(fileFullName)) && (fileFullName.length() > 7)) {
			mFilenameToRecord = fileFullName.substring(7);
		}
		if (TextUtils.isEmpty(mFilenameToRecord)) {
			releaseRecordingResources();
			notifyCriticalError((byte) 45);
			Log.w("MFAWWearableChannel", "inside MFAWWearableChannel::startRecording() - can't record - file full path is empty !");
			return;
		}

		setStateSynchronized(RECORDING_STATE);
		mContentId = contentId;
		mNodeId = nodeId;
		// Cleared before the thread starts, because the worker's loops stop while it is true.
		mStopRecordingRequested = false;
		mRecordingThread = new Thread(new RecordingThreadTask(), "MFAWWearableChannelRecordingThread");
		mRecordingThread.start();
	}

	/**
	 * Also called by the playback worker on its early exits, and by openChannel before it closes
	 * an old channel.
	 */
	private void releaseChannelInputStream()
	{
		MFAWUtils.printDebug("inside MFAWWearableChannel::releaseChannelInputStream");
		MFAWUtils.printDebug("inside MFAWWearableChannel::closeChannelInputStream");
		if (mChannelInputStream != null) {
			try {
				mChannelInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mChannelInputStream = null;
	}

	/**
	 * Delivered with the same thread handling as notifyError; callers decide separately whether
	 * the session ends.
	 */
	private void notifyCriticalError(final byte errorCode)
	{
		if (mHandler.getLooper().equals(Looper.myLooper())) {
			if ((mListener != null) && (mListener.get() != null)) {
				mListener.get().onCriticalError(errorCode);
			}
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					if ((mListener != null) && (mListener.get() != null)) {
						mListener.get().onCriticalError(errorCode);
					}
				}
			});
		}
	}

	/**
	 * Used only to build log messages; any value other than the four constants maps to
	 * UNKNOWN_STATE.
	 */
	private String stateName(int state)
	{
		switch (state) {
			case INITIAL_STATE:
				return "INITIAL_STATE";
			case PLAYING_STATE:
				return "PLAYING_STATE";
			case RECORDING_STATE:
				return "RECORDING_STATE";
			case STOPPING_STATE:
				return "STOPPING_STATE";
			default:
				return "UNKNOWN_STATE";
		}
	}

	/**
	 * Static and taking the channel as a parameter, so the worker tasks can call it with
	 * WearableChannel.this.
	 */
	static void notifyEndOfStream(final WearableChannel receiver) {

		if (receiver.mHandler.getLooper().equals(Looper.myLooper())) {

			if (receiver.mListener != null && receiver.mListener.get() != null) {
				receiver.mListener.get().onEOS();
			}
		} else {
			receiver.mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (receiver.mListener != null && receiver.mListener.get() != null) {
						receiver.mListener.get().onEOS();
					}
				}
			});
		}
	}

	/**
	 * Takes the output stream of the channel that openChannel just set, so openChannel must have
	 * succeeded first.
	 */
	static boolean openOutputStream(final WearableChannel receiver) {
		MFAWUtils.printDebug("inside MFAWWearableChannel::openChannelOutputStream");
		receiver.mChannelOutputStream = MFAWUtils.getChannelOutputStream(receiver.mContext, receiver.mChannel);
		if (receiver.mChannelOutputStream == null) {
			receiver.notifyCriticalError((byte) 41);
			Log.e("MFAW", "Failed to open mChannelOutputStream");
			return false;
		}
		return true;
	}

	static boolean openInputStream(final WearableChannel receiver) {
		MFAWUtils.printDebug("inside MFAWWearableChannel::openChannelInputStream");
		receiver.mChannelInputStream = MFAWUtils.getChannelInputStream(receiver.mContext, receiver.mChannel);
		if (receiver.mChannelInputStream == null) {
			receiver.notifyCriticalError((byte) 41);
			Log.e("MFAW", "Failed to open mChannelInputStream");
			return false;
		}
		return true;
	}

	/**
	 * Waits without a timeout for any previous channel to close, after its streams are released,
	 * and ignores close errors. It then opens a channel to mNodeId with msg, waiting at most 10 s.
	 * A failure or timeout leaves the channel null and returns false after a critical error; on
	 * success the close callback is registered on the handler's looper.
	 */
	static boolean openChannel(final WearableChannel receiver, String msg) {
		MFAWUtils.printDebug("inside MFAWWearableChannel::openChannel, " +
				"mCurrentState = " + receiver.stateName(receiver.state));
		MFAWUtils.printDebug("inside MFAWWearableChannel::releaseChannel");
		if (receiver.mChannel != null) {
			receiver.releaseChannelInputStream();
			receiver.releaseChannelOutputStream();
			ChannelClient.Channel oldChannel = receiver.mChannel;
			Task<Void> closeTask = Wearable.getChannelClient(receiver.mContext).close(oldChannel);
			try {
				MFAWUtils.printDebug("inside MFAWUtils::closeChannel, channel = " + oldChannel);
				Tasks.await(closeTask);
				MFAWUtils.printDebug("inside MFAWUtils::closeChannel (after), channel = " + oldChannel);
			} catch (ExecutionException | InterruptedException e) {
			}
		}

		ChannelClient.Channel channel = null;
		// Cleared before the open, so a failed or timed-out open leaves no reference to the
		// channel that was just closed.
		receiver.mChannel = null;
		Task<ChannelClient.Channel> openTask = Wearable.getChannelClient(receiver.mContext).openChannel(receiver.mNodeId, msg);
		try {
			channel = Tasks.await(openTask, 10, TimeUnit.SECONDS);
			if (channel != null) {
				MFAWUtils.printDebug("inside MFAWUtils::openChannel, channel = " + channel);
			}
		} catch (ExecutionException | InterruptedException | TimeoutException e) {
		}
		receiver.mChannel = channel;
		if (receiver.mChannel == null) {
			receiver.notifyCriticalError((byte) 40);
			Log.e("MFAW", "inside MFAWWearableChannel::openChannel --->>> Failed to open a channel");
			return false;
		} else {
			MFAWUtils.printDebug("inside MFAWWearableChannel::openChannel");

			Wearable.WearableOptions options = new Wearable.WearableOptions.Builder()
					.setLooper(receiver.mHandler.getLooper())
					.build();
			Wearable.getChannelClient(receiver.mContext, options).registerChannelCallback(
					receiver.mChannel, receiver.mChannelCallback);
		}
		return true;
	}

	/**
	 * Takes no monitor and is used from the worker threads, which may run while a stop method
	 * holds the monitor in its join.
	 */
	static void setState(WearableChannel receiver, byte newState) {
		Log.d("MFAWWearableChannel", "inside MFAWWearableChannel::setState, mCurrentState = " + receiver.stateName(receiver.state) +
				", new state = " + receiver.stateName(newState));
		receiver.state = newState;
	}
}
