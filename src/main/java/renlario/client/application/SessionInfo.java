/*
 * Keeps the current server session (id, server IP and port, hash, base and live base) plus the id,
 * IP and hash of the session it replaced, with the session fields guarded by a private lock.
 * updateSession and updateServerIp change them under the lock and wake threads waiting on it. When
 * a value changed, they then ask AppSettings to save clip settings. saveTo and loadFrom move the
 * current fields to and from SharedPreferences. copyTo pushes the session into a FrameEncoder and
 * shifts that encoder's linked-session fields, and takeSnapshot hands all values to a new object
 * and clears this one.
 */
package renlario.client.application;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import renlario.client.RenlarioSDK;

import java.util.UUID;

public class SessionInfo {
    private String clientId = "";
    private String prevSessionId = "";
    private String prevServerIp = "";
    private String prevSessionHash = "";
    private int status = 0;
    /**
     * Monitor for the session fields; every update call that reaches it ends with notifyAll,
     * whether or not anything changed.
     */
    private Object lock = new Object();
    private String sessionId = "";
    private String serverIp = "";
    private String serverPort = "";
    private String sessionHash = "";
    private String sessionBase = "";
    private String sessionLiveBase = "";
    private long lastValidationTs = 0;
    private int defaultGroupId = 0;

    /**
     * Returns null while incomplete. Otherwise it joins ten values with ';' in this order: server
     * IP, port, session id, a fixed -1, audio sample rate, channel count, hash, base, broadcast
     * type and live base. The three AppSettings values are read at call time.
     */
    public String buildKey() {
        if ( isIncomplete() ) {
            return null;
        }
        String value;
        synchronized( lock ) {
            value = serverIp + ";" + serverPort + ";" + sessionId + ";" + -1 + ";" + AppSettings.getInstance().getAudioSampleRate() + ";" + AppSettings.getInstance().getChannelCount() + ";" + sessionHash + ";" + sessionBase + ";" + AppSettings.getInstance().broadcastType + ";" + sessionLiveBase;
        }
        return value;
    }

    public void markValidated() {
        lastValidationTs = System.currentTimeMillis();
    }

    /**
     * Moves the session out: the snapshot gets the current values and previous-session fields,
     * while this object loses its client id and previous-session fields and is reset and
     * persisted. Status is not copied into the snapshot.
     */
    public SessionInfo takeSnapshot() {
        SessionInfo snapshot = new SessionInfo();
        synchronized(this.lock) {
            snapshot.sessionId = this.sessionId;
            snapshot.serverIp = this.serverIp;
            snapshot.serverPort = this.serverPort;
            snapshot.sessionHash = this.sessionHash;
            snapshot.sessionBase = this.sessionBase;
            snapshot.sessionLiveBase = this.sessionLiveBase;
            snapshot.lastValidationTs = this.lastValidationTs;
            snapshot.clientId = this.clientId;
            snapshot.prevSessionId = this.prevSessionId;
            snapshot.prevServerIp = this.prevServerIp;
            snapshot.prevSessionHash = this.prevSessionHash;
            this.clientId = "";
            this.prevSessionId = "";
            this.prevServerIp = "";
            this.prevSessionHash = "";
            // reset re-enters this.lock, which Java monitors allow; defaultGroupId is neither
            // copied nor cleared.
            this.reset();

            return snapshot;
        }
    }

    /**
     * A timestamp of 0 means never validated or since reset, and it reports an age of 0, the same
     * as a session validated this instant.
     */
    public long getValidationAgeMs() {
        if ( lastValidationTs == 0 ) {
            return 0;
        }
        else {
            return System.currentTimeMillis() - lastValidationTs;
        }
    }

    public boolean isIncomplete() {
        boolean isIncomplete;
        synchronized (lock) {
            // TextUtils.isEmpty treats null and empty alike, so a null stored by updateSession
            // also counts as missing.
            isIncomplete = TextUtils.isEmpty(this.sessionId) || TextUtils.isEmpty(this.serverIp) || TextUtils.isEmpty(this.serverPort);
        }

        return isIncomplete;
    }

    public int getStatus() {
        return this.status;
    }

    public String getServerIp() {
        return this.serverIp;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Created lazily as a 32-character hex string; after takeSnapshot clears it, the next call
     * creates a new id.
     */
    public String getClientId() {
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString();
            clientId = clientId.replaceAll("-", "");
        }
        return clientId;
    }

    public void reset() {
        synchronized (lock) {
            this.sessionId = "";
            this.serverIp = "";
            this.serverPort = "";
            this.sessionHash = "";
            this.sessionBase = "";
            this.sessionLiveBase = "";
            lastValidationTs = 0;
        }
        AppSettings.getInstance().saveClipSettings(false);
    }

    /**
     * Writes only the current-session fields and validation time. Client id, previous-session
     * fields, status and group id are not stored, and nothing is written for a null editor.
     * Committing the editor is left to the caller.
     */
    public void saveTo(SharedPreferences.Editor editor) {
        synchronized (lock) {
            if (editor != null) {
                editor.putString("m_nextSessionID", sessionId);
                editor.putString("m_nextVideoServerIP", serverIp);
                editor.putString("m_nextVideoServerPort", serverPort);
                editor.putString("m_nextSessionHash", sessionHash);
                editor.putString("m_nextSessionBase", sessionBase);
                editor.putString("mSessionLiveBase", sessionLiveBase);
                editor.putLong("mLastVideoServerValidationCheckTs", lastValidationTs);
            }
        }
    }

    /**
     * Reads the keys written by saveTo, using empty strings and 0 when a key is missing;
     * preferences must not be null.
     */
    public void loadFrom(SharedPreferences preferences) {
        synchronized (lock) {
            sessionId = preferences.getString("m_nextSessionID", "");
            serverIp = preferences.getString("m_nextVideoServerIP", "");
            serverPort = preferences.getString("m_nextVideoServerPort", "");
            sessionHash = preferences.getString("m_nextSessionHash", "");
            sessionBase = preferences.getString("m_nextSessionBase", "");
            sessionLiveBase = preferences.getString("mSessionLiveBase", "");
            lastValidationTs = preferences.getLong("mLastVideoServerValidationCheckTs", 0);
        }
    }

    public void updateServerIp(String sessionId, String newServerIp) {
        // The id check ignores case and runs before the lock is taken; on a mismatch the call
        // returns without waking waiters or saving.
        if (this.sessionId == null || !this.sessionId.equalsIgnoreCase(sessionId)) {
            return;
        }

        synchronized (this.lock) {
            // Same address, ignoring case: waiters are woken, but no event is sent and nothing is
            // saved.
            if (this.serverIp != null && this.serverIp.equalsIgnoreCase(newServerIp)) {
                this.lock.notifyAll();
                return;
            }

            ArrayMap<String, String> eventProps = RenlarioSDK.getInstance().createEventMap(300004);
            eventProps.put("NEW_SERVER_IP", newServerIp);
            eventProps.put("INVALID_IP", "UNKNOWN");
            RenlarioSDK.getInstance().sendEvent(eventProps);

            this.serverIp = newServerIp;
            lastValidationTs = System.currentTimeMillis();
            this.lock.notifyAll();
        }

        AppSettings.getInstance().saveClipSettings(false);
    }


    public void updateSession(String sessionID, String videoServerIP, String video_server_port, String session_hash, String session_base, String session_live_base) {
        synchronized(this.lock) {
            // Returns early only when every stored field is non-null and matches the new value
            // ignoring case; a null argument never matches, so it gets stored.
            if (this.sessionId != null && this.serverIp != null && this.serverPort != null && this.sessionHash != null && this.sessionBase != null && this.sessionLiveBase != null && this.sessionId.equalsIgnoreCase(sessionID) && this.serverIp.equalsIgnoreCase(videoServerIP) && this.serverPort.equalsIgnoreCase(video_server_port) && this.sessionHash.equalsIgnoreCase(session_hash) && this.sessionBase.equalsIgnoreCase(session_base) && this.sessionLiveBase.equalsIgnoreCase(session_live_base)) {
                this.lock.notifyAll();
                return;
            }

            // A new session id keeps the one it replaces as the previous session.
            if (!TextUtils.equals(this.sessionId, sessionID)) {
                // TextUtils.equals is case-sensitive, unlike the early-return check: going from
                // "abc" to "ABC" with another field changed moves "abc" and its IP and hash into
                // the previous-session fields.
                this.prevSessionId = this.sessionId;
                this.prevServerIp = this.serverIp;
                this.prevSessionHash = this.sessionHash;
            }
            this.sessionId = sessionID;
            this.serverIp = videoServerIP;
            this.serverPort = video_server_port;
            this.sessionHash = session_hash;
            this.sessionBase = session_base;
            this.sessionLiveBase = session_live_base;
            lastValidationTs = System.currentTimeMillis();
            this.lock.notifyAll();
        }

        AppSettings.getInstance().saveClipSettings(false);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDefaultGroupId() {
        return this.defaultGroupId;
    }

    public void setDefaultGroupId(int defaultGroupId) {
        this.defaultGroupId = defaultGroupId;
    }

    /**
     * Does nothing while this session is incomplete. Otherwise dest gets the current session, and
     * dest's linked fields move to its previous-linked fields. The linked fields are then refilled
     * from this object's previous session, its status and the group ids AppSettings derives from
     * its groups at call time.
     */
    public void copyTo(FrameEncoder dest) {
        if (this.isIncomplete()) {
            return;
        }

        synchronized(this.lock) {
            dest.updateSession(this.sessionId, this.serverIp, this.serverPort, this.sessionHash, this.sessionBase, this.sessionLiveBase);
        }

        int [] prevGroupIds = AppSettings.getInstance().getGroupIds(AppSettings.getInstance().groups);

        dest.previousLinkedSessionId = dest.linkedSessionId;
        dest.previousLinkedServerIp = dest.linkedServerIp;
        dest.previousLinkedSessionHash = dest.linkedSessionHash;
        dest.previousLinkedStatus = dest.linkedStatus;
        dest.previousLinkedGroupIds = dest.linkedGroupIds;
        dest.linkedSessionId = this.prevSessionId;
        dest.linkedServerIp = this.prevServerIp;
        dest.linkedSessionHash = this.prevSessionHash;
        dest.linkedStatus = this.status;
        dest.linkedGroupIds = prevGroupIds;
    }
}
