/*
 * Tests AppSettings against Robolectric's SharedPreferences, storage, connectivity and the
 * RenlarioServer event list. It covers persistence across init, the reset on an SDK upgrade, video
 * mode selection, port failover, logout, GL preview with the first recording state, the CDN
 * override and storage estimates. Each test works on the singleton that MainApp.onCreate already
 * initialised, calling init again where it needs settings reloaded from preferences. mountStorage
 * is public and static so the recording tests and examples can mount the same fake storage.
 */
package renlario.client.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import renlario.client.MainApp;
import renlario.client.RenlarioSDK;
import renlario.client.SdkExample;
import renlario.client.ServerAddresses;
import renlario.client.protocol.data.PortList;
import renlario.client.protocol.responsecontainers.PrivacyGroup;
import renlario.client.protocol.responsecontainers.VideoModeSettings;
import renlario.server.RenlarioServer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private AppSettings settings;

    @Before
    public void setUp() {
        // MainApp.onCreate has run init() for this test's app.
        settings = AppSettings.getInstance();
    }

    @Test
    public void settingsSurviveANewInit() {
        settings.setCredentials("alice", "secret", "token1", "token2");
        settings.setCameraConfig(2, "[{\"front\":true},{\"front\":false}]");
        settings.addHwBlockedCodec("OMX.bad.encoder");
        settings.setPrivacyGroups(new Vector<>(java.util.Arrays.asList(group("-1", 1), group("7", 1))));
        settings.latitude = 10.5;
        // saveAllSettings(true) writes everything to preferences; the changes below then touch
        // only memory.
        settings.saveAllSettings(true);

        // What only lived in memory is replaced by what init() loads.
        settings.latitude = 0;
        settings.groups = null;
        settings.clearHwBlockedCodecs();
        settings.addHwBlockedCodec("OMX.bad.encoder");
        // init reloads from preferences, replacing latitude 0 and the null groups with the saved
        // values.
        settings.init(MainApp.instance);

        assertEquals("alice", settings.getUserName());
        assertTrue(settings.hasAuthTokens());
        assertEquals(10.5, settings.latitude, 0);
        assertEquals(2, settings.getCameraEngineApi());
        assertTrue(settings.getCameraConfigurations().get(0).front);
        assertFalse(settings.getCameraConfigurations().get(1).front);
        assertTrue(settings.isHwBlocked("OMX.bad.encoder"));
        // Of the saved groups -1 and 7, getGroupIds returns only 7.
        assertArrayEquals(new int[]{7}, settings.getGroupIds(settings.groups));
        // The synthetic "Groups" entry is not the default, since the privacy group -1 is.
        assertEquals(-1, ClipRecorder.getInstance().session.getDefaultGroupId());
        assertEquals(0, settings.privacyGroups.get(1).isDefault);
    }

    @Test
    public void anSdkUpgradeResetsTheConfigTheSessionAndTheDnsCache() throws Exception {
        mountStorage();
        String storage = Utils.getExternalStoragePath();
        new File(storage).mkdirs();
        File dnsCache = new File(storage + "dnscache_0.dat");
        // createNewFile returns true only for a new file, so the cache is known to exist before
        // init.
        assertTrue(dnsCache.createNewFile());
        // Stores SDK version "10.340000" with config version 5 and first recording state 1, plus a
        // saved next session id, to set up the upgrade.
        MainApp.instance.getSharedPreferences("UserSettings", 0).edit()
                .putString("mAppSDKVersion", "10.340000").putInt("m_applicationConfigVersion", 5)
                .putInt("mFirstRecordingState", 1).commit();
        MainApp.instance.getSharedPreferences("MEDIACLIPMANAGER_NEXTSESSION_SETTINGS", 0).edit()
                .putString("m_nextSessionID", "old-session").commit();

        // With that older version stored, init resets the config version to -1, the first
        // recording state to Unknown and the session id to empty, deletes the DNS cache and stores
        // "11.000001".
        settings.init(MainApp.instance);

        assertEquals(-1, settings.getConfigVersion());
        assertEquals(AppSettings.FirstRecordingState.Unknown, settings.getFirstRecordingState());
        assertEquals("", ClipRecorder.getInstance().session.getSessionId());
        assertFalse(dnsCache.exists());
        assertEquals(storage, AppSettings.storagePath);
        assertEquals("11.000001", MainApp.instance.getSharedPreferences("UserSettings", 0).getString("mAppSDKVersion", ""));
    }

    @Test
    public void recordingParametersFollowTheSelectedVideoMode() {
        // Before any modes are set here, the bitrate is 565248.
        assertEquals(565248, settings.getVideoBitrate());
        Vector<VideoModeSettings> modes = new Vector<>();
        modes.add(SdkExample.videoMode("low", 320, 240, 10, 100000));
        modes.add(SdkExample.videoMode("high", 1280, 720, 30, 2000000));
        settings.setNativeVideoModes(modes);
        settings.videoQualityIndex = 2;
        settings.commitUserSettings();

        // Two modes only: the default index 2 falls back to the last mode.
        assertEquals(1280, settings.getVideoWidth());
        assertEquals(720, settings.getVideoHeight());
        assertEquals(30, settings.getVideoFps());
        assertEquals(1, settings.getChannelCount());
        // Matching ignores case: "LOW" selects the mode named low, whose bitrate 100000 follows;
        // an unknown name returns false.
        assertTrue(settings.selectQualityByName("LOW"));
        assertEquals(100000, settings.getVideoBitrate());
        assertFalse(settings.selectQualityByName("missing"));
    }

    @Test
    public void portFailoverPutsPort443FirstAndReportsTheRetry() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) MainApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        settings.setPortLists(new PortList("80", "8080", "443"), new PortList("1935", "x"));

        // With Wi-Fi active, the list 80, 8080, 443 starts on 443 and counts three ports.
        assertEquals(443, settings.getActivePort());
        assertEquals(3, settings.getPortCount());
        // Advancing moves to 8080 and posts an event with action 304000 and the new PORT.
        settings.advanceToNextPort(null);
        assertEquals(8080, settings.getActivePort());
        Map<String, String> event = last(RenlarioServer.getInstance().getEvents());
        assertEquals("304000", event.get("action"));
        assertEquals("8080", event.get("PORT"));

        // Without a network nothing advances; the carrier list, with a port that is no number, was dropped.
        shadowOf((ConnectivityManager) MainApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int events = RenlarioServer.getInstance().getEvents().size();
        settings.advanceToNextPort(null);
        assertEquals(events, RenlarioServer.getInstance().getEvents().size());
        // With no active network, getActivePort returns -1.
        assertEquals(-1, settings.getActivePort());
    }

    @Test
    public void logoutClearsTheLoginAndGoesBackToTheDefaultServers() {
        settings.setCredentials("bob", "pw", "t1", "t2");
        settings.setPortalAddress("portal");
        ServerAddresses.serverIp = "elsewhere";

        // A reset with false keeps the user name but clears the password and auth tokens and sets
        // serverIp back to eUndefined's HTTPDNS; true also clears the name, in preferences too.
        settings.resetUserSettings(false);
        assertEquals("bob", settings.getUserName());
        assertEquals("", settings.getUserPassword());
        assertFalse(settings.hasAuthTokens());
        assertEquals(RenlarioSDK.ENVIRONMENTMODE.eUndefined.getHTTPDNS(), ServerAddresses.serverIp);

        settings.resetUserSettings(true);
        assertEquals("", settings.getUserName());
        assertEquals("", MainApp.instance.getSharedPreferences("UserSettings", 0).getString("m_userName", null));
    }

    @Test
    public void glPreviewAndTheFirstRecordingState() {
        // GL is not remotely disabled and the first recording state is reset, so turning on GL
        // preview makes it count as supported.
        settings.setGlRemotelyDisabled(false);
        settings.resetFirstRecordingState();
        settings.setGlPreview(true);
        assertTrue(settings.isGlPreviewSupported());

        // Handling the Unknown state marks the first recording as failed, which turns GL preview
        // support off.
        settings.handleFirstRecordingUnknown();
        assertEquals(AppSettings.FirstRecordingState.FirstRecordingFailed, settings.getFirstRecordingState());
        assertFalse(settings.isGlPreviewSupported());
    }

    @Test
    public void cdnOverrideHoldsForItsTimeSpan() {
        settings.setCdnTx(false);
        // With CdnTx off, an override under a 60 time span makes CDN transfer active; a span of -1
        // makes it inactive again.
        settings.setOverrideCdnTimeSpan(60);
        settings.setCdnOverride(1);
        assertTrue(settings.isCdnTxActive());
        settings.setOverrideCdnTimeSpan(-1);
        assertFalse(settings.isCdnTxActive());
    }

    @Test
    public void freeStorageAndRecordingTimeLeft() {
        mountStorage();
        settings.init(MainApp.instance);
        assertNotNull(AppSettings.storagePath);
        // 100000 available blocks at 4096 bytes each give 409600000 bytes.
        assertEquals(100000L * 4096, settings.getFreeStorageBytes());
        assertTrue(settings.estimateRecordingSeconds(false) > 1);

        // A second stream takes its share, from the last dual mode when the selected one is
        // beyond the dual list.
        Vector<VideoModeSettings> dual = new Vector<>();
        dual.add(SdkExample.videoMode("dual", 320, 240, 15, 2000000));
        settings.setDualVideoModes(dual);
        settings.setGlRemotelyDisabled(false);
        settings.setGlPreview(true);
        settings.setDualRecording(true);
        settings.videoQualityIndex = 2;
        settings.commitUserSettings();
        // With dual recording and GL preview on, index 2 is past the one-entry dual list, so the
        // 2000000 bit/s mode is used and the estimate with the second stream comes out shorter.
        assertTrue(settings.estimateRecordingSeconds(true) < settings.estimateRecordingSeconds(false));
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = MainApp.getAppContext().getExternalFilesDir(null);
        ShadowStatFs.registerStats(external, 100000, 100000, 100000);
        // Stats go to the external files folder and to its renlario/ subfolder, each with 100000
        // blocks total, free and available.
        ShadowStatFs.registerStats(new File(external, "renlario/"), 100000, 100000, 100000);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, since it reads index -1.
        return list.get(list.size() - 1);
    }

    private static PrivacyGroup group(String id, int isDefault) {
        // A PrivacyGroup with the given id and isDefault, named "group " plus the id.
        PrivacyGroup group = new PrivacyGroup();
        group.id = id;
        group.name = "group " + id;
        group.isDefault = isDefault;
        return group;
    }
}
