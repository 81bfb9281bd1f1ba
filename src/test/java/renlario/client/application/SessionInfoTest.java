/*
 * Checks the SessionInfo held by ClipRecorder, the session that AppSettings persists into the
 * preferences file that clipPrefs opens. Each test resets the session, updates it, and then reads
 * back its key, the stored values, the server's events or a snapshot.
 */
package renlario.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renlario.client.MainApp;
import renlario.server.RenlarioServer;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {

    private SessionInfo session;

    @Before
    public void setUp() {
        // The session that AppSettings persists: the recorder's.
        session = ClipRecorder.getInstance().session;
        // After reset there is no session, so buildKey returns null.
        session.reset();
    }

    @Test
    public void anUpdatedSessionIsPersistedAndKeyed() {
        assertNull(session.buildKey());
        session.updateSession("sid", "127.0.0.1", "443", "hash", "base", "live");
        assertEquals("sid", clipPrefs().getString("m_nextSessionID", null));
        // The key holds the IP, port and session id first and the hash, base and "live" near the
        // end, all separated by semicolons.
        assertEquals("127.0.0.1;443;sid;-1;44100;1;hash;base;0;live", session.buildKey());
        assertTrue(session.getValidationAgeMs() >= 0);
    }

    /**
     * A different session id is ignored, and the same id in another case with an unchanged IP adds
     * no event. Only the case-insensitive match with a new IP reports 300004, updates the IP and
     * stores it under m_nextVideoServerIP.
     */
    @Test
    public void aNewServerIpIsReportedOnlyForTheSameSession() {
        session.updateSession("sid", "127.0.0.1", "443", "hash", "base", "live");
        int events = RenlarioServer.getInstance().getEvents().size();

        session.updateServerIp("other", "127.0.0.9");
        session.updateServerIp("SID", "127.0.0.1");
        assertEquals(events, RenlarioServer.getInstance().getEvents().size());

        session.updateServerIp("SID", "127.0.0.2");
        Map<String, String> event = RenlarioServer.getInstance().getEvents().get(events);
        assertEquals("300004", event.get("action"));
        assertEquals("127.0.0.2", event.get("NEW_SERVER_IP"));
        assertEquals("127.0.0.2", session.getServerIp());
        assertEquals("127.0.0.2", clipPrefs().getString("m_nextVideoServerIP", null));
    }

    @Test
    public void theSnapshotConsumesTheSession() {
        session.updateSession("sid", "127.0.0.1", "443", "hash", "base", "live");
        String clientId = session.getClientId();
        // The client id is 32 characters long.
        assertEquals(32, clientId.length());

        // takeSnapshot moves the session into a new complete object that keeps the old id and
        // client id. The live session is emptied, its stored session id becomes an empty string,
        // and it gets a new client id.
        SessionInfo snapshot = session.takeSnapshot();
        assertEquals("sid", snapshot.getSessionId());
        assertEquals(clientId, snapshot.getClientId());
        assertTrue(session.isIncomplete());
        assertEquals("", clipPrefs().getString("m_nextSessionID", null));
        assertNotEquals(clientId, session.getClientId());
        assertFalse(snapshot.isIncomplete());
    }

    /**
     * The preferences file holding the session values, opened directly from the app instance.
     */
    private static SharedPreferences clipPrefs() {
        return MainApp.instance.getSharedPreferences("MEDIACLIPMANAGER_NEXTSESSION_SETTINGS", 0);
    }
}
