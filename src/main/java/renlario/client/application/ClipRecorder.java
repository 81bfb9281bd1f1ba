/*
 * Records media clips through a single process-wide instance; beginRecording, picture packets,
 * video frames and stopRecordCurrentClip all act on the clip held in the public currentClip field.
 * startNewClip builds a numbered FrameEncoder from a snapshot of the session but does not make it
 * current. For PICTURES sessions a main-thread timer stops the clip once no picture has arrived
 * for the clip's max duration in seconds. The fields clipStarted, timerArmed and currentClip are
 * shared by these calls and are reset together when a clip stops.
 */
package renlario.client.application;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import renlario.client.RenlarioSDK;
import renlario.client.MainApp;
import renlario.client.protocol.responsecontainers.ResponseObject_ClipDetails;
import renlario.client.protocol.rtp.RtpDataPacket;
import renlario.client.protocol.rtp.RtpEndPacket;
import renlario.client.protocol.rtp.RtpPacket;

public class ClipRecorder {
  private static ClipRecorder instance;
  public FrameEncoder currentClip;
  public SessionInfo session;

  private final String logTag;
  /**
   * Passed unchanged as the same id argument to every picture data packet.
   */
  private final int fixedId;
  /**
   * True from the first picture added to the current clip until the clip stops; the timeout acts
   * only while it is set.
   */
  private boolean clipStarted;
  private long sessionStartMillis;
  private long clipCounter;

  private Handler handler;

  private Runnable timeoutTask;

  /**
   * Tracks whether timeoutTask is posted, so arriving pictures restart the timer only for PICTURES
   * sessions.
   */
  private boolean timerArmed;

  private ClipRecorder() {
    this.logTag = ClipRecorder.class.getSimpleName();
    this.fixedId = 305419896;
    this.clipStarted = false;
    this.session = new SessionInfo();
    this.sessionStartMillis = 0;
    this.clipCounter = 0;
    this.timerArmed  = false;
    // Bound to the main looper, so timeoutTask runs on the UI thread and not on the thread that
    // adds pictures.
    this.handler = new Handler(Looper.getMainLooper());
    this.timeoutTask = new Runnable() {
      @Override public void run() {
        // Does nothing unless a picture has started the clip and it is still a PICTURES session;
        // 121 is the stop reason handed to EventMapFactory.
        if (ClipRecorder.this.clipStarted) {
          if ((ClipRecorder.this.currentClip != null)
                  && (ClipRecorder.this.currentClip.getSessionType() != null)
                  && (ClipRecorder.this.currentClip.getSessionType().equals(RenlarioSDK.SessionType.PICTURES))) {
            EventMapFactory.getInstance().stopClip(ClipRecorder.this.currentClip, 121);
          }
        }
      }
    };
  }

  public void activateClip(FrameEncoder clip) {
    // Only the current, still open clip can be marked started, and only once per clip.
    if ((clip != null) && (!clip.closed.get()) && (clip == this.currentClip) && (!this.clipStarted)) {
      this.clipStarted = true;
    }
  }

  public boolean isClipStarted() {
    return this.clipStarted;
  }

  public void beginRecording() {
    this.sessionStartMillis = System.currentTimeMillis();
    // Any timer left from an earlier clip is cancelled before the new start time takes effect.
    this.handler.removeCallbacks(this.timeoutTask);
    this.timerArmed = false;
    if (this.currentClip != null) {
      this.currentClip.setSessionTimes(this.sessionStartMillis, 0L);

      if (this.currentClip.getSessionType() != null) {
        if ((this.currentClip.getSessionType().equals(RenlarioSDK.SessionType.PICTURES))) {
          // getMaxDuration is in seconds, so a value of 30 becomes a 30000 ms delay.
          this.handler.postDelayed(this.timeoutTask, this.currentClip.getMaxDuration() * 1000L);
          this.timerArmed = true;
        }
      }
    }
  }

  /**
   * Created lazily on the first call; synchronized so that concurrent first calls share one
   * instance.
   */
  public static synchronized ClipRecorder getInstance() {
    if (instance == null) {
      instance = new ClipRecorder();
    }

    return instance;
  }

  public long getClipCounter() {
    return this.clipCounter;
  }

  public FrameEncoder startNewClip(RenlarioSDK.SessionType sessionType, RenlarioSDK.SessionSubType subSessionType, int maxDuration, boolean bWifiOnly, RenlarioSDK.EFlixRecordingDTKFMode dtkfMode) {
    // The clip is built from a snapshot, so later changes to the session do not alter it.
    SessionInfo sessionSnapshot = this.session.takeSnapshot();
    FrameEncoder clip = FrameEncoder.create(sessionSnapshot.getClientId(),
            dtkfMode, null,
            sessionType, subSessionType, maxDuration, bWifiOnly);
    if (clip == null) {
      String msg = "startNewClip() - FAILED to create new MediaClip! ";
      Log.e(this.logTag, msg);

      // buildEventMap fills SID and UUID from currentClip, which is why both are overwritten with
      // the snapshot's values below.
      ArrayMap<String, String> msgsDict = this.buildEventMap(305004, "We failed to generate new MediaClip");
      msgsDict.put("SID", sessionSnapshot.getSessionId());
      msgsDict.put("UUID", sessionSnapshot.getClientId());
      RenlarioSDK.getInstance().reportEvent(msgsDict);

      return null;
    }
    sessionSnapshot.copyTo(clip);
    // Pre-increment, so after a counter of 0 the first clip is numbered 1.
    clip.clipNumber = ++this.clipCounter;

    return clip;
  }

  public ResponseObject_ClipDetails stopRecordCurrentClip(byte stopReason) {
    // Cancelled before the null check, so a pending timeout cannot fire after a stop request.
    this.handler.removeCallbacks(this.timeoutTask);
    this.timerArmed = false;
    if (this.currentClip == null) {
      Log.w(this.logTag, "stopRecordCurrentClip() - mRecordingClip is null - can't do much with it - right?");
      return null;
    }
    // When stop returns false, finishClip appends the end packet and marks the clip finished here.
    if (!this.currentClip.stop(stopReason)) {
      finishClip(this.currentClip, stopReason);
    }
    // The state is promoted only from Unknown, and only by a VIDEO or VIDEOONLY clip that did not
    // fail.
    if ((AppSettings.getInstance().getFirstRecordingState().equals(AppSettings.FirstRecordingState.Unknown))
            && (!this.currentClip.isFailed())
            && ((this.currentClip.getSessionType() == RenlarioSDK.SessionType.VIDEO)
            || (this.currentClip.getSessionType() == RenlarioSDK.SessionType.VIDEOONLY))) {
      AppSettings.getInstance().setFirstRecordingState(AppSettings.FirstRecordingState.FirstRecordingSucceeded);
    }
    // Read before currentClip is cleared below.
    ResponseObject_ClipDetails retv = this.currentClip.getClipDetails();

    // When EventMapFactory counts more than one clip, the stopped clip is flagged pending if the
    // device is offline, the clip is not streaming, it has no session id, or the SDK holds it with
    // zero progress.
    if (EventMapFactory.getInstance().getClipCount() > 1) {
      if ((!MainApp.instance.isConnected()) || (!this.currentClip.isStreaming()) || (TextUtils.isEmpty(this.currentClip.sessionId))
              || ((RenlarioSDK.getInstance().hasClip(this.currentClip.uid))
              && (RenlarioSDK.getInstance().getClipProgress(this.currentClip.uid) == 0L)))
        EventMapFactory.getInstance().setPending(true);
    }
    if (this.currentClip != null)
    {
      if (null != this.currentClip.nativeClipData) { this.currentClip.nativeClipData.release();
      }

    }
    // Reported while currentClip is still set, so the event carries this clip's SID and UUID.
    RenlarioSDK.getInstance().reportEvent(buildEventMap(301002, null));
    this.currentClip = null;
    this.clipStarted = false;

    return retv;
  }

  /**
   * Synchronized with finishClip, so data packets and end packets are added to a clip one at a
   * time.
   */
  public synchronized void addPictureBinaryRTPPacket(FrameEncoder clip, byte[] pictureBinaryRTP)
  {
    if (clip == null) {
      Log.e(this.logTag, "addPictureBinaryRTPPacket() - got null MediaClip Obj - Picture not added!");
      return;
    }
    // Without a session start time the packet cannot get a relative timestamp.
    if (clip.sessionStartTime == 0L) {
      Log.e(this.logTag, "addPictureBinaryRTPPacket() - No sessionStartTime?! Picture not added!");
      return;
    }
    // Milliseconds since session start; a start of 1000 and a current time of 3500 give 2500.
    int relativeTimestamp = (int)(System.currentTimeMillis() - clip.sessionStartTime);

    RtpPacket packet = RtpDataPacket.create((byte)2, clip.sequenceNumber, relativeTimestamp, this.fixedId, true);

    // The packet keeps the old number and the next picture gets the following one.
    clip.sequenceNumber += 1;
    ((RtpDataPacket) packet).setPayload(pictureBinaryRTP, 0, pictureBinaryRTP.length);

    clip.addPacket(packet, false);

    // The first picture of the current clip marks it started, which lets the timeout stop it.
    activateClip(clip);
    // each new picture restarts the pictures-session timeout
    if (this.timerArmed) {
      this.handler.removeCallbacks(this.timeoutTask);
      this.handler.postDelayed(this.timeoutTask, clip.getMaxDuration() * 1000L);
    }
  }
  
  public synchronized void  finishClip (FrameEncoder clip, byte stopReason)
  {
    if ( null == clip )
    {
      return;
    }
    
    // end-of-clip packet carrying the stop reason
    RtpPacket endPacket = RtpEndPacket.create(stopReason);
    clip.addPacket(endPacket, true);
    // The end time is stamped after the end packet is queued and before the clip is marked
    // finished.
    clip.endTime = System.currentTimeMillis();
    clip.setFinished(true);
    if ( clip.isFailed() )
    {
      // hand the clip details to the SDK:
      RenlarioSDK.getInstance().submitClipDetails(clip.getClipDetails());
      // tell the event map factory that the clip is done:
      EventMapFactory.getInstance().onClipFinished(clip);
    }
  }

  /**
   * The next clip from startNewClip is numbered this value plus one.
   */
  public void setClipCounter(long clipCounter) {
    this.clipCounter = clipCounter;
  }

  public void unregisterClip(FrameEncoder clip)
  {
    // clip must be non-null, since its uid is read directly.
    RenlarioSDK.getInstance().removeClip(clip.uid);
  }

  public ArrayMap<String, String> buildEventMap(int actionCode, String cause)
  {
    ArrayMap<String, String> eventDict = new ArrayMap<>();
    eventDict.put("action", String.valueOf(actionCode));
    // Kept when no clip is current.
    String currClipSessionId = "UNKNOWN";
    String currClipUid = "UNKNOWN";
    if (this.currentClip != null) {
      currClipSessionId = this.currentClip.sessionId;
      currClipUid = this.currentClip.uid;
    }
    eventDict.put("SID", currClipSessionId);
    eventDict.put("UUID", currClipUid);

    // Only these five codes carry CAUSE, and a null cause is left out.
    switch (actionCode) {
      case 305000:
      case 305001:
      case 305002:
      case 305003:
      case 305004:
        if (cause != null) {
          eventDict.put("CAUSE", cause);
        }
        break;
    }

    return eventDict;
  }

  public boolean addVideoFrame(int width, int height, int frameRate, int bitRate, byte[] configData, int configSize)
  {
    // Requires a current clip with native clip data; the file is named storagePath + filePrefix +
    // uid + ".mp4", and the duration limit is passed in milliseconds.
    String fileName = AppSettings.storagePath + this.currentClip.filePrefix + this.currentClip.uid + ".mp4";
    return this.currentClip.nativeClipData.writeVideoFrame(fileName, this.currentClip.getMaxDuration() * 1000L, width, height, frameRate, bitRate, configData, configSize);
  }
}
