/*
 * Drives the profile card fragment inside LandingPageActivity under Robolectric. setUp resets
 * process state, mounts storage, initialises AppSettings, stores "me" as the signed-in id and
 * saves four users who differ in friend status, blocking, type, PIN and last-seen time. Each test
 * opens the activity with an intent extra naming a user or contact, finds the added
 * ProfileViewFragment, and checks what the card shows and what its buttons, options popup, keys
 * and drags change in the local database, the backend and VideoManager. The helpers idle or
 * advance the main looper after each action because the card's work and its closing run as posted
 * tasks.
 */
package com.ixbeto.glideapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbeto.glideapp.AppTestSupport;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.LandingPageActivity;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.backend.GlideBackend;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.wristcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renlario.client.CameraExample;
import renlario.client.RecordingExample;
import renlario.client.application.AppSettings;
import renlario.client.application.AppSettingsTest;

@RunWith(RobolectricTestRunner.class)
public class ProfileViewFragmentTest {

    /**
     * The activity from the latest open call; card() searches this activity's fragment manager, so
     * each open changes which card card() can find.
     */
    private LandingPageActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        AppSettingsTest.mountStorage();
        AppSettings.getInstance().init(GlideApplication.instance);
        // The glideId preference names the signed-in user; opening the card for "me" therefore
        // shows the viewer's own card.
        PreferenceManager.getDefaultSharedPreferences(GlideApplication.appContext).edit().putString("glideId", "me").commit();
        // "ann" is a friend seen just now, "bob" a blocked non-friend, and "cat" a non-friend of
        // type 3 with PIN 4321, last seen 60 * 60 * 1000 = 3,600,000 ms (one hour) ago.
        user("me", 1, false, 0, null, 0);
        user("ann", 1, false, 0, null, System.currentTimeMillis());
        user("bob", -1, true, 0, null, 0);
        user("cat", -1, false, 3, "4321", System.currentTimeMillis() - 60 * 60 * 1000);
    }

    /**
     * Builds, saves and returns a GlideUser whose first name is the id with its first letter
     * upper-cased ("ann" gives "Ann"), with last name "Lee" and an avatar URL on localhost; setUp
     * ignores the returned object.
     */
    private static GlideUser user(String id, int friendStatus, boolean blocked, int type, String pin, long lastSeen) {
        GlideUser user = new GlideUser();
        user.userId = id;
        user.firstName = id.substring(0, 1).toUpperCase() + id.substring(1);
        user.lastName = "Lee";
        user.avatarUrl = "http://localhost/" + id + ".png";
        user.friendStatus = friendStatus;
        user.blocked = blocked;
        user.userType = type;
        user.pin = pin;
        user.lastSeen = lastSeen;
        Diablo1DatabaseHelper.getInstance().saveUser(user);
        return user;
    }

    /**
     * The app opened with the card's extras.
     */
    private ProfileViewFragment open(String key, String value) {
        Intent intent = new Intent(GlideApplication.appContext, LandingPageActivity.class);
        intent.putExtra(key, value);
        // A new activity is built on every call, even when one is already open; setup() runs
        // create, start and resume, and the idle after it runs the posted transaction that adds
        // the card.
        activity = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return card();
    }

    /**
     * Returns the first ProfileViewFragment that is still added, or null; the tests use null as
     * proof that the card has closed.
     */
    private ProfileViewFragment card() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileViewFragment && fragment.isAdded()) {
                return (ProfileViewFragment) fragment;
            }
        }
        return null;
    }

    private static View find(ProfileViewFragment card, int id) {
        return card.getView().findViewById(id);
    }

    /**
     * Moves the main looper's clock on by one second, so delayed tasks such as the card's close
     * also run; a plain idle() runs only tasks that are already due.
     */
    private static void waitForClose() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Opens the options popup and returns its items, as its list shows them.
     */
    private List<MenuItem> options(ProfileViewFragment card) {
        // The click shows a PopupWindow, which is read back as the latest popup the application
        // recorded.
        find(card, R.id.profile_view_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(GlideApplication.instance).getLatestPopupWindow();
        // The adapter's items are MenuItems in list order, so the returned titles are in the order
        // the user sees them.
        ListAdapter adapter = findList(popup.getContentView()).getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((MenuItem) adapter.getItem(i));
        }
        return items;
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /**
     * Acts on the latest popup, so options() must be called first; every row whose title matches
     * is clicked through performItemClick with a freshly made row view, then the looper is idled
     * so the item's handler and whatever it posts run.
     */
    private void choose(String title) {
        PopupWindow popup = shadowOf(GlideApplication.instance).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found in the tree, or null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void aUsersCardShowsNameAvatarPresenceAndOpensTheConversation() {
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        int size = AvatarManager.getInstance().getAvatarSize();
        ImageCacheManager.getInstance().putBitmap("#W" + size + "#H" + size + "#S0http://localhost/ann.png", avatar);
        ProfileViewFragment card = open("KEY_GLIDE_USER", "ann");
        assertEquals("Ann Lee", ((TextView) find(card, R.id.profile_view_contact_name)).getText().toString());
        // setUp gave ann a lastSeen of the current time, which the card shows as "Online".
        assertEquals("Online", ((TextView) find(card, R.id.profile_view_contact_status)).getText().toString());
        assertEquals(avatar, ((BitmapDrawable) ((ImageView) find(card, R.id.profile_view_img)).getDrawable()).getBitmap());
        // A friend: no add button.
        assertEquals(View.INVISIBLE, find(card, R.id.profile_view_add_as_friend).getVisibility());

        // The call button starts ann's conversation in VideoManager, and the card then closes
        // without further input, which is checked after one second.
        find(card, R.id.profile_view_btn).performClick();
        assertEquals("ann", VideoManager.getInstance().getConversation());
        waitForClose();
        assertNull(card());
    }

    @Test
    public void aPinUserShowsThePinAndYourOwnCardHasNoButton() {
        ProfileViewFragment card = open("KEY_GLIDE_USER", "cat");
        assertEquals(View.VISIBLE, find(card, R.id.profile_view_add_as_friend).getVisibility());
        TextView status = (TextView) find(card, R.id.profile_view_contact_status);
        // cat was last seen an hour ago, so the status is a "Last seen" line and not the PIN.
        assertTrue(status.getText().toString().startsWith("Last seen"));

        // The card's back stack entry is popped before cat's record changes, so the reopened card
        // reads the new lastSeen.
        activity.getSupportFragmentManager().popBackStackImmediate();
        GlideUser cat = Diablo1DatabaseHelper.getInstance().getUser("cat");
        // With lastSeen 0 the status shows the PIN, "PIN: 4321".
        cat.lastSeen = 0;
        Diablo1DatabaseHelper.getInstance().saveUser(cat);
        card = open("KEY_GLIDE_USER", "cat");
        assertEquals("PIN: 4321", ((TextView) find(card, R.id.profile_view_contact_status)).getText().toString());

        card = open("KEY_GLIDE_USER", "me");
        assertEquals(View.INVISIBLE, find(card, R.id.profile_view_btn).getVisibility());
        assertEquals(View.INVISIBLE, find(card, R.id.profile_view_options).getVisibility());
    }

    @Test
    public void addAsFriendStoresTheFriendshipAndClosesTheCard() {
        ProfileViewFragment card = open("KEY_GLIDE_USER", "cat");
        // cat's friendStatus is -1, so the add button is visible; clicking it sets status 1 both
        // in the local database and on the backend.
        find(card, R.id.profile_view_add_as_friend).performClick();
        assertEquals(1, (int) Diablo1DatabaseHelper.getInstance().getUser("cat").getFriendStatus());
        assertEquals(1, (int) GlideBackend.getInstance().getFriendStatus("cat"));
        waitForClose();
        assertNull(card());
    }

    @Test
    public void theOptionsShowOnlyWhatFitsTheUserAndActOnIt() {
        ProfileViewFragment card = open("KEY_GLIDE_USER", "ann");
        // ann is a friend who is not blocked, so Unfriend and Block are offered; Report user is
        // offered here and for bob below.
        assertEquals(java.util.Arrays.asList("Unfriend", "Block", "Report user"), titles(options(card)));
        choose("Unfriend");
        assertEquals(-1, (int) Diablo1DatabaseHelper.getInstance().getUser("ann").getFriendStatus());
        // Unfriend leaves this card open, so the same card's options are used again next.
        assertNotNull(card());

        // options is called again so that choose acts on a newly shown popup.
        options(card);
        choose("Block");
        assertTrue(Diablo1DatabaseHelper.getInstance().getUser("ann").isBlocked());
        assertTrue(GlideBackend.getInstance().isBlocked("ann"));
        waitForClose();

        // A blocked non-friend: unblock instead of block, and no unfriend.
        card = open("KEY_GLIDE_USER", "bob");
        assertEquals(java.util.Arrays.asList("Unblock", "Report user"), titles(options(card)));
        choose("Report user");
        // Report user adds bob's id to the backend's report list; the newest entry is the last
        // one.
        assertEquals("bob", GlideBackend.getInstance().getReports().get(GlideBackend.getInstance().getReports().size() - 1));
        // A new activity and card are opened before Unblock, and the popup is shown again on that
        // card.
        card = open("KEY_GLIDE_USER", "bob");
        options(card);
        choose("Unblock");
        assertFalse(Diablo1DatabaseHelper.getInstance().getUser("bob").isBlocked());
    }

    @Test
    public void aContactWithAGlideIdShowsThatUserAndOneWithoutRecordsAVoicemail() {
        // The main screen under the card opens the camera that records.
        CameraExample.addCamera1(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        GlideAddressbookContact ann = new GlideAddressbookContact();
        ann.contactId = "c1";
        ann.displayName = "Annie";
        ann.glideUserId = "ann";
        ContactsDatabaseHelper.getInstance().saveAddressbookContact(ann);
        // The "nabster" extra carries an address book contact id; contact c1 has glideUserId
        // "ann", so the card shows ann's stored name "Ann Lee" and not the contact name "Annie".
        ProfileViewFragment card = open("nabster", "c1");
        assertEquals("Ann Lee", ((TextView) find(card, R.id.profile_view_contact_name)).getText().toString());

        GlideAddressbookContact dan = new GlideAddressbookContact();
        dan.contactId = "c2";
        dan.displayName = "Dan Fox";
        dan.lookupKey = "lk-2";
        // dan has no Glide id, only this one phone, so the card's button records a voicemail to
        // that number.
        AddressbookContactPhone phone = new AddressbookContactPhone();
        phone.phoneNumber = "+15550100";
        phone.phoneLabel = "mobile";
        dan.phones = Collections.singletonList(phone);
        ContactsDatabaseHelper.getInstance().saveAddressbookContact(dan);
        // The recording source is set before the card opens so the voicemail session has audio to
        // send.
        ShadowAudioRecord.setSource(RecordingExample.tone(1000));
        card = open("nabster", "c2");
        assertEquals("Dan Fox", ((TextView) find(card, R.id.profile_view_contact_name)).getText().toString());
        find(card, R.id.profile_view_btn).performClick();
        assertEquals("+15550100", VideoManager.getInstance().getVoicemailContact().getPhoneNumber());
        assertTrue(VideoManager.getInstance().getVideoSession().isSending());
        // The session started by the click is stopped so it does not keep sending after this test.
        VideoManager.getInstance().getVideoSession().stop();
    }

    @Test
    public void theBackKeyATapOutsideAndADragCloseTheCardAndItsBackStackEntry() {
        ProfileViewFragment card = open("KEY_GLIDE_USER", "ann");
        // The back key goes to the fragment's root view; closing must also remove the back stack
        // entry, checked as a count of 0.
        card.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(card());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        card = open("KEY_GLIDE_USER", "ann");
        long down = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) with no movement, near the top-left of the fragment's view,
        // is the tap outside the card.
        card.getView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.getView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        waitForClose();
        assertNull(card());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Let go after moving back up, the card comes back to rest on the bottom of the screen.
        card = open("KEY_GLIDE_USER", "ann");
        View cardView = find(card, R.id.profile_view_root);
        // The drag goes down at y 100, moves to y 300 (200 px lower) and is released at y 150,
        // only 50 px below the start; the card settles so its y plus its height equals the
        // fragment view's height.
        cardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
        cardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        cardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 10, 150, 0));
        waitForClose();
        assertEquals(card.getView().getHeight(), (int) cardView.getY() + cardView.getHeight());

        cardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
        cardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        // The same down and move, but released at y 400, 300 px below the start, so this drag
        // closes the card.
        cardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 10, 400, 0));
        waitForClose();
        assertNull(card());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theOptionsOfAnUnknownUserShowNoEmptyPopup() {
        // "zed" was never saved, so the card has no stored user and clicking options shows no
        // popup at all.
        ProfileViewFragment card = open("KEY_GLIDE_USER", "zed");
        find(card, R.id.profile_view_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(GlideApplication.instance).getLatestPopupWindow());
    }
}
