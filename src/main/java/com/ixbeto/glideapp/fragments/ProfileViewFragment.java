/*
 * Shows a full-screen profile card for either a user record or an address-book contact. The card
 * slides up from the bottom over a fading background, and the user closes it by dragging it down
 * or by using its buttons. setArguments runs loadUserFromArguments before any view exists, and
 * that fills userData or addressbookContact; onViewCreated then reads whichever one is set to fill
 * in the name, status, avatar and buttons, or dismisses at once if neither is set. onTouch drags
 * the sliding layout and hands off to animateSlide, which sets the dismissing flag that the shared
 * dismissListener reads to close the dialog after an outgoing slide starts. onClick routes the
 * options, add-friend and action buttons to the history, block, report and voicemail helpers.
 */
package com.ixbeto.glideapp.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.ImageLoader;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.ContactsDatabaseHelper;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.ImageCacheManager;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.chatHistory.HistoryUtils;
import com.ixbeto.glideapp.dialogs.DialogUserInput;
import com.ixbeto.glideapp.managers.AvatarManager;
import com.ixbeto.glideapp.managers.PresenceManager;
import com.ixbeto.glideapp.managers.VideoManager;
import com.ixbeto.glideapp.managers.VideoVoicemailManager;
import com.ixbeto.glideapp.model.GlideUser;
import com.ixbeto.glideapp.model.contacts.AddressbookContactPhone;
import com.ixbeto.glideapp.model.contacts.GlideAddressbookContact;
import com.ixbeto.glideapp.ui.BasicAvatarDrawable;
import com.ixbeto.wristcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click and touch listener, so one onClick switches on the view id and one
 * onTouch handles drags for every view in touchableViews.
 */
public class ProfileViewFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Found in onViewCreated by the same id as slidingLayout, so it points to the same view;
     * dismiss reads its top and the entrance animation runs on it.
     */
    private View contentView;
    private ImageView avatarView;
    private View optionsButton;
    private View addAsFriendButton;
    private View actionButton;
    private TextView contactNameView;
    private TextView statusView;
    /**
     * Set only when the arguments carry an address-book id; the whole address-book branch of
     * onViewCreated depends on it.
     */
    private GlideAddressbookContact addressbookContact;

    /**
     * Set for a user id argument, or for an address-book contact that has a linked user id;
     * onViewCreated checks it before addressbookContact.
     */
    private UserDataWrapper userData;

    private RelativeLayout slidingLayout;
    private View backgroundView;

    private FrameLayout rootFrame;

    // dragging
    private int dragStartY = 0;
    /**
     * Raw screen Y that advances only when the finger moves more than 5 px below the last recorded
     * value; on release it is compared with the release Y to decide between sliding out and
     * sliding back.
     */
    private int lastDragY;
    /**
     * The layout's Y at ACTION_DOWN; each move places the card at this value plus the downward
     * distance dragged.
     */
    private int dragStartTranslationY = 0;
    /**
     * Set by animateSlide and cleared on ACTION_DOWN; while it is true, ACTION_MOVE ignores the
     * finger so it does not fight a running slide.
     */
    private boolean animating = false;
    /**
     * These view-local coordinates are used only to measure the straight-line distance between
     * press and release, which drives the slide duration.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    /**
     * True when the most recent animateSlide goes off screen; dismissListener reads it when that
     * animation starts.
     */
    private boolean dismissing;

    /**
     * Its width is set to the avatar size in onViewCreated so the bar lines up under the square
     * image.
     */
    private RelativeLayout bottomBar;


    public static long lastDismissTime;

    /**
     * Attached to every slide animator, in or out; only onAnimationStart does anything, and only
     * for an outgoing slide.
     */
    private Animator.AnimatorListener dismissListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            if (dismissing) {
                // Calls super.dismissAllowingStateLoss rather than dismiss, because the overridden
                // dismiss starts another slide-out instead of closing the dialog.
                rootFrame.postDelayed(new Runnable() {
                    public void run() {
                        ProfileViewFragment.super.dismissAllowingStateLoss();
                    }
                }, 300);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * Filled in onCreateView with the bottom bar, the avatar image, the root frame and the sliding
     * layout; onResume makes this fragment their touch listener, and onStop and dismiss remove it.
     */
    private ArrayList<View> touchableViews = new ArrayList<View>();

    /**
     * Holds either a loaded user record or, when no record was found, the raw id, picture URL and
     * full name taken from the arguments; fullName has no getter and callers read it directly when
     * glideUser is null.
     */
    public class UserDataWrapper {
        String userId;
        GlideUser glideUser;
        String picUrl;
        String fullName;

        /**
         * Prefers the record's id and falls back to the argument id only when no record is set.
         */
        public String getUserId() {
            if (glideUser != null) {
                return glideUser.getGlideId();
            }
            return userId;
        }

        /**
         * Prefers the record's avatar URL and falls back to the argument URL only when no record
         * is set.
         */
        public String getPicUrl() {
            if (glideUser != null) {
                return glideUser.getAvatarUrl();
            }
            return picUrl;
        }
    }

    /**
     * Built in onViewCreated only on the address-book branch; when it is non-null, the action
     * button starts a voicemail instead of opening a conversation.
     */
    private VideoVoicemailManager.VideoVoicemailContact voicemailContact = null;

    /**
     * Clamps the duration to 200 to 800 ms before anything else, so a request of 1000 becomes 800
     * and 50 becomes 200; an inward slide then quarters it, so it lasts 50 to 200 ms.
     */
    public void animateSlide(int startY, int duration, boolean outScreen) {

        if (duration > 800) {
            duration = 800;
        } else if (duration < 200) {
            duration = 200;
        }

        // Set before the animator starts so dismissListener sees the right value in
        // onAnimationStart.
        dismissing = outScreen;

        animating = true;
        // Index 0 of getScreenSize is used as the screen height here, while onViewCreated uses
        // index 1 as the phone avatar width.
        int screenHeight = Utils.getScreenSize()[0];
        ObjectAnimator anim = null;
        if (outScreen) {
            backgroundView.animate().withLayer().alpha(0).setDuration(duration);

            // The end Y is a full card height below the bottom of the screen, so the card is fully
            // gone; for a 1920 px screen and a 1000 px card it animates to 2920.
            anim = ObjectAnimator.ofFloat(slidingLayout, "y",
                    startY, screenHeight + slidingLayout.getHeight());

            if (VideoManager.getInstance().getCurrentSession() != null) {
                VideoManager.getInstance().getCurrentSession();
            }

        } else {
            duration = duration / 4;
            backgroundView.animate().withLayer().alpha(1f).setDuration(duration);

            // The end Y puts the card's bottom flush with the screen bottom; with a 1920 px screen
            // and a 1000 px card it settles at 920.
            anim = ObjectAnimator.ofFloat(slidingLayout, "y", startY,
                    screenHeight - slidingLayout.getHeight());
        }
        anim.setDuration(duration);
        // The same listener is added in both directions; it acts only when dismissing is true.
        anim.addListener(dismissListener);
        anim.start();

    }

    /**
     * An address-book id takes precedence over a user id. If both are empty, userData and
     * addressbookContact stay as they were, and on first use both are null, which makes
     * onViewCreated dismiss.
     */
    public void loadUserFromArguments(Bundle arguments) {
        String userId = arguments.getString("KEY_GLIDE_USER");
        String addressbookId = arguments.getString("nabster");

        String userFullName = arguments.getString("KEY_FULL_NAME");
        String userAvatar = arguments.getString("KEY_PIC_URL");

        if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(addressbookId)) {

            if (!TextUtils.isEmpty(addressbookId)) {

                addressbookContact = ContactsDatabaseHelper.getInstance().getAddressbookContact(addressbookId);

                // userData is created only when the contact is linked to a user id; otherwise only
                // addressbookContact is set, and the action button gets a voicemail target.
                if (!TextUtils.isEmpty(addressbookContact.getGlideUserId())) {
                    userData = new UserDataWrapper();

                    GlideUser user = Diablo1DatabaseHelper.getInstance().getUser(addressbookContact.getGlideUserId());
                    userData.glideUser = user;
                }

            } else {
                userData = new UserDataWrapper();

                // Without a full name the record comes from getUser; with one it comes from
                // findUser, and only when findUser returns nothing are the argument id, name and
                // picture URL kept, so the card can still show them.
                if (TextUtils.isEmpty(userFullName)) {
                    userData.glideUser = Diablo1DatabaseHelper.getInstance().getUser(userId);
                } else {
                    GlideUser user = Diablo1DatabaseHelper.getInstance().findUser(userId);
                    userData.glideUser = user;
                    if (userData.glideUser == null) {
                        userData.picUrl = userAvatar;
                        userData.fullName = userFullName;
                        userData.userId = userId;
                    }
                }
            }

        }

    }

    /**
     * Slides out from the card's current top over 600 ms, and dismissListener then closes the
     * dialog; the touch listeners are removed at once so a new drag cannot interrupt the exit.
     */
    @Override
    public void dismiss() {
        animateSlide(contentView.getTop(), 600, true);
        for (View view : touchableViews) {
            view.setOnTouchListener(null);
        }
    }

    @Override
    public void onClick(View v) {

        // A click on the fragment root, in an area that no child consumed, pops the back stack at
        // once and runs the slide-out animation on the card 10 ms later.
        if (v.equals(getView())) {

            getView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    contentView.setVisibility(View.INVISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(GlideApplication.applicationContext,
                            R.anim.abc_slide_out_bottom);
                    contentView.startAnimation(animation);
                }
            }, 10);
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            switch (v.getId()) {

                case R.id.profile_view_add_as_friend:

                    // The name passed along is the record's display name when there is a record,
                    // else the full name from the arguments.
                    HistoryUtils.addFriend(getActivity(), userData.getUserId(), userData.glideUser, null,
                            userData.glideUser != null ? userData.glideUser
                                    .getDisplayName(getActivity()) : userData.fullName);

                    dismiss();

                    break;
                case R.id.profile_view_options:
                    final PopupMenu popup = new PopupMenu(getActivity(), optionsButton, 0);
                    popup.inflate(R.menu.profile_view);

                    Menu menu = popup.getMenu();

                    // On your own profile, block, unblock and report are hidden. For another user
                    // with no record, the same three are hidden. With a record, exactly one of
                    // block or unblock stays visible, chosen by isBlocked.
                    if (GlideApplication.getMyGlideId().equals(userData.getUserId())) {
                        menu.findItem(R.id.menu_block).setVisible(false);
                        menu.findItem(R.id.menu_unblock).setVisible(false);
                        menu.findItem(R.id.profile_view_menu_report_user).setVisible(false);
                    } else {
                        GlideUser profileUser = userData.glideUser;
                        if (profileUser == null) {
                            menu.findItem(R.id.menu_block).setVisible(false);
                            menu.findItem(R.id.menu_unblock).setVisible(false);
                            menu.findItem(R.id.profile_view_menu_report_user).setVisible(false);
                        } else {
                            if (profileUser.isBlocked()) {
                                menu.findItem(R.id.menu_block).setVisible(false);
                            } else {
                                menu.findItem(R.id.menu_unblock).setVisible(false);
                            }
                        }
                        // Without a record the status falls back to -2, which is negative, so
                        // unfriend is hidden in the same way as for a user with a negative friend
                        // status.
                        Integer statusCode = userData.glideUser != null ? userData.glideUser.getFriendStatus()
                                : -2;
                        if (statusCode < 0) {
                            menu.findItem(R.id.menu_unfriend).setVisible(false);
                        }

                    }
                    menu.findItem(R.id.menu_remove).setVisible(false);

                    // When every item ends up hidden, the menu is never shown and no click
                    // listener is attached.
                    if (!menu.hasVisibleItems()) {
                        popup.dismiss();
                        break;
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Most items close the card after they act; unfriend and unknown ids
                            // leave it open, and the same flag is returned to PopupMenu.
                            boolean close = true;

                            switch (item.getItemId()) {
                                case R.id.menu_remove:
                                    break;
                                case R.id.menu_unfriend:
                                    if (userData.glideUser != null) {
                                        HistoryUtils.removeUser(getActivity(), userData.glideUser);
                                    } else {
                                        Utils.log("ProfileViewFragmet",
                                                "removeUser() canceled, we don't point to glide user",
                                                Log.INFO);
                                    }
                                    // Unfriend leaves the profile card open after the removal is
                                    // started.
                                    close = false;

                                    break;
                                case R.id.menu_block:
                                    if (userData.glideUser != null) {
                                        HistoryUtils.blockUser(getActivity(), userData.glideUser);
                                    } else {
                                        Utils.log("ProfileViewFragmet",
                                                "blockUser() canceled, we don't point to glide user",
                                                Log.INFO);
                                    }
                                    break;
                                case R.id.menu_unblock:
                                    if (userData.glideUser != null) {
                                        HistoryUtils.unblockUser(getActivity(), userData.glideUser);
                                    } else {
                                        Utils.log("ProfileViewFragmet",
                                                "unblockUser() canceled, we don't point to glide user",
                                                Log.INFO);
                                    }

                                    break;
                                case R.id.profile_view_menu_report_user:
                                    if (userData.glideUser != null) {
                                        DialogUserInput.reportUser(
                                                userData.glideUser.getGlideId());

                                    } else {
                                        Utils.log("ProfileViewFragmet",
                                                "Report User canceled, we don't point to glide user",
                                                Log.INFO);
                                    }

                                    break;
                                default:
                                    close = false;
                                    break;
                            }
                            if (close) {
                                dismiss();
                            }
                            return close;
                        }
                    });
                    popup.show();

                    break;
                case R.id.profile_view_btn:

                    if (voicemailContact == null) {

                        // Picks the conversation target in order: the user record, then the raw
                        // user id when userData exists but has no record; when userData is null,
                        // the address-book contact is used instead.
                        Object contact = userData != null ? userData.glideUser : addressbookContact;

                        if (contact == null && userData != null) {
                            contact = userData.userId;
                        }

                        if (contact != null) {
                            HistoryUtils.openConversation(getActivity(), contact);
                        }
                    } else {
                        // Taken whenever the address-book branch of onViewCreated built a
                        // voicemail contact.
                        VideoVoicemailManager.getInstance().startVoicemail(
                                getActivity(), voicemailContact,
                                17,
                                false, null, 8);
                    }

                    // The card is dismissed after either action, whether or not a conversation
                    // target was found.
                    dismiss();
                    break;
            }

        }

    }

    /**
     * The style is set before the dialog is made, so the card is shown full screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.GlideTheme);
    }

    /**
     * Only caches the layout pieces and builds touchableViews; touch listeners are attached later
     * in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pofile_view_fragment, container,
                false);

        slidingLayout = (RelativeLayout) view.findViewById(R.id.profile_view_root);

        rootFrame = (FrameLayout) view.findViewById(R.id.profile_view_root_frame);

        backgroundView = view.findViewById(R.id.profile_view_bg);

        bottomBar = (RelativeLayout) view.findViewById(R.id.porfile_view_botton_bar);

        // This is the same view as bottomBar, looked up again by id for the list.
        touchableViews.add(view.findViewById(R.id.porfile_view_botton_bar));
        touchableViews.add(view.findViewById(R.id.profile_view_img));
        touchableViews.add(rootFrame);
        touchableViews.add(slidingLayout);

        if (VideoManager.getInstance().getCurrentSession() != null) {
            VideoManager.getInstance().getCurrentSession();
        }

        return view;
    }

    /**
     * Wires the buttons and the back key, starts the entrance animations, then fills the card from
     * userData or addressbookContact and sizes the avatar as a square.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contactNameView = (TextView) view.findViewById(R.id.profile_view_contact_name);
        statusView = (TextView) view.findViewById(R.id.profile_view_contact_status);
        avatarView = (ImageView) view.findViewById(R.id.profile_view_img);
        optionsButton = view.findViewById(R.id.profile_view_options);
        addAsFriendButton = view.findViewById(R.id.profile_view_add_as_friend);
        actionButton = view.findViewById(R.id.profile_view_btn);
        contentView = view.findViewById(R.id.profile_view_root);

        optionsButton.setOnClickListener(this);
        addAsFriendButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        // On your own profile the action button is hidden and gets no click listener.
        if (userData != null && GlideApplication.getMyGlideId().equals(userData.getUserId())) {
            actionButton.setVisibility(View.INVISIBLE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(this);
        }

        // The root takes clicks that fall outside the card and is made focusable so its key
        // listener can receive the back key.
        getView().setOnClickListener(this);
        getView().setFocusable(true);
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;

                }
                return false;
            }
        });

        // The card slides in from the bottom while the background fades in, and each view is made
        // visible as its animation starts.
        Animation animInput = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
        animInput.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                contentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

        });
        Animation animFade = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        animFade.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });


        contentView.startAnimation(animInput);
        backgroundView.startAnimation(animFade);

        if (userData != null || addressbookContact != null) {

            Resources res = getActivity().getResources();

            if (userData != null) {
                // The name comes from the record's display name, or from the argument name when
                // there is no record.
                String name = userData.glideUser != null ? userData.glideUser
                        .getDisplayName(getActivity()) : userData.fullName;

                contactNameView.setText(name);
                contactNameView.setTextColor(res.getColor(R.color.black));

                // Without a record the type falls back to 16, which is not 3, so no PIN line is
                // built.
                int type = userData.glideUser != null ? userData.glideUser
                        .getUserType() : 16;
                String statusText = "";

                // user type 3 shows the user's pin
                if (type == 3) {
                    String pin = "";
                    if (userData.glideUser != null) {
                        pin = userData.glideUser.getPin();
                    } else {
                        Utils.log("ProfileViewFragmet",
                                "we should not reach to here ", Log.WARN);
                    }
                    statusText = getActivity().getString(R.string.profile_view_pin, pin);
                }

                if (!TextUtils.isEmpty(statusText)) {
                    statusView.setText(statusText);
                    statusView.setTextColor(res.getColor(R.color.black));
                }

                // presence state of the user
                int state = 0;
                int statusColor;
                if (GlideApplication.getMyGlideId().equals(userData.getUserId())) {
                    state = -1;
                    statusText = null;
                    statusColor = R.color.profile_view_status_offline;

                } else {
                    state = PresenceManager.getInstance().getPresenceState(userData.getUserId());
                    if (state == 1) {
                        statusText = getString(R.string.online);
                        statusColor = R.color.profile_view_status_online;
                    } else if (state == 0) {
                        statusText = getString(R.string.idle);
                        statusColor = R.color.yellow_presence_frame;
                    } else {
                        statusText = PresenceManager.getInstance().getLastSeenText(
                                userData.getUserId(), false);
                        statusColor = R.color.profile_view_status_offline;
                    }
                }
                // Presence text replaces the status only when it is non-empty, so on your own
                // profile a PIN set above stays in place.
                if (!TextUtils.isEmpty(statusText)) {
                    statusView.setText(statusText);
                    statusView.setTextColor(res.getColor(statusColor));
                }

                // For example, state 1 shows the online text in the online colour with the
                // profile_online icon on its left.
                if (state == 1) {
                    Utils.setDrawables(statusView,
                            R.drawable.profile_online, 0, 0, 0);
                } else if (state == 0) {
                    Utils.setDrawables(statusView, R.drawable.profile_idle,
                            0, 0, 0);
                } else {
                    // The status view is removed from the layout only when there is no text, so a
                    // PIN shown above stays. Icons are cleared for every state other than online
                    // and idle.
                    if (TextUtils.isEmpty(statusView.getText())) {
                        statusView.setVisibility(View.GONE);
                    }
                    statusView.setCompoundDrawables(null, null, null, null);
                }

                // Options are shown for every other user; add-as-friend is shown only when the
                // friend status is negative, including the -2 fallback when there is no record.
                if (GlideApplication.getMyGlideId().equals(userData.getUserId())) {
                    addAsFriendButton.setVisibility(View.INVISIBLE);
                    optionsButton.setVisibility(View.INVISIBLE);
                } else {
                    optionsButton.setVisibility(View.VISIBLE);
                    Integer statusCode = userData.glideUser != null ? userData.glideUser.getFriendStatus()
                            : -2;
                    if (statusCode >= 0) {
                        addAsFriendButton.setVisibility(View.INVISIBLE);
                    } else {
                        addAsFriendButton.setVisibility(View.VISIBLE);
                    }

                }

                // A cached bitmap is shown at once if one exists, and the Volley request then
                // replaces it; both default and error image ids are 0, so Volley draws no
                // placeholder and a failed load leaves the current image.
                if (!TextUtils.isEmpty(userData.getPicUrl())) {

                    int size = AvatarManager.getInstance().getAvatarSize();

                    int flag = 0;

                    // flag is 2 only when there is no user record, meaning the URL came from the
                    // arguments.
                    if (userData.glideUser == null) {
                        flag = 2;
                    }

                    Bitmap avatar = ImageCacheManager.getInstance()
                            .getBitmap(userData.getPicUrl(), size, size, flag);

                    if (avatar != null) {
                        avatarView.setImageBitmap(avatar);
                    }

                    GlideVolleyServer.getInstance().getImageLoader()
                            .get(userData.getPicUrl(),
                                    ImageLoader.getImageListener(avatarView, 0, 0),
                                    avatarView.getWidth(), avatarView.getHeight(),
                                    ImageView.ScaleType.MATRIX);
                }

            } else if (addressbookContact != null) {
                // An address-book contact without a linked user shows only a name and an avatar;
                // the status, add-friend and options controls are hidden.
                statusView.setVisibility(View.INVISIBLE);
                addAsFriendButton.setVisibility(View.INVISIBLE);
                optionsButton.setVisibility(View.INVISIBLE);
                contactNameView.setText(addressbookContact.getDisplayName());

                voicemailContact = new VideoVoicemailManager.VideoVoicemailContact();
                voicemailContact.setContactId(addressbookContact.getContactId());
                voicemailContact.setGlideUserId(addressbookContact.getGlideUserId());
                voicemailContact.setDisplayName(addressbookContact.getDisplayName());
                voicemailContact.setLookupKey(addressbookContact.getLookupKey());

                // Only the first phone is copied, and only when the list is non-null and
                // non-empty.
                List<AddressbookContactPhone> phones = addressbookContact.getPhones();
                if (phones != null && !phones.isEmpty()) {
                    AddressbookContactPhone phone = phones.get(0);
                    voicemailContact.setPhoneNumber(phone.getPhoneNumber());
                    voicemailContact.setPhoneLabel(phone.getPhoneLabel());
                }

                // Sender name for avatar generation
                String senderName = voicemailContact.getDisplayName();

                voicemailContact.getContactId();
                // With no picture URL here, the avatar is drawn from the display name and the
                // contact's avatar key.
                BasicAvatarDrawable avatarDrawable = new BasicAvatarDrawable(senderName, avatarView,
                        voicemailContact.getAvatarKey());

                avatarView.setImageDrawable(avatarDrawable);
            }

            // Runs for both branches: on a tablet the side is tab_parent_width minus 10 dp,
            // otherwise the screen width from getScreenSize()[1], so a 1080 px wide phone gets a
            // 1080 by 1080 avatar with a bottom bar just as wide.
            int size;

            if (GlideApplication.isTablet()) {
                size = getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.tab_parent_width)
                        - Utils.dpToPx(10);
            } else {
                size = Utils.getScreenSize()[1];
            }

            avatarView.getLayoutParams().height = size;
            avatarView.getLayoutParams().width = size;
            bottomBar.getLayoutParams().width = size;

        } else {
            // With nothing to show, dismiss slides the card out from its current top and the
            // listener then closes the dialog.
            Utils.log("ProfileViewFragmet", "cannot show profile view of a user that is no available", Log.DEBUG);
            dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onStop and dismiss, which set the same views' touch listener back to null.
        for (View view : touchableViews) {
            view.setOnTouchListener(this);
        }

    }

    @Override
    public void onStart() {

        // This runs before super.onStart, which is where DialogFragment shows its dialog.
        Utils.setupDialogView(getActivity(), getView(), false, 0);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        for (View view : touchableViews) {
            view.setOnTouchListener(null);
        }
    }

    /**
     * Raw Y is used for dragging because the touched view moves with the finger, so its local Y
     * would shift; true is returned for every event so the same view keeps receiving the whole
     * gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int y = (int) event.getRawY();
        int translationY = (int) slidingLayout.getY();
        // handle touch events
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                animating = false;
                dragStartY = y;
                lastDragY = y;
                // The card's position and the press point are captured together so each move is
                // measured from this touch.
                dragStartTranslationY = (int) slidingLayout.getY();
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                if (!animating) {
                    // Only a downward drag moves the card, so it never rises above where the touch
                    // began. The background loses 0.1 alpha per 100 px, so a 300 px drag leaves it
                    // at 0.7.
                    int diffY = y - dragStartY;
                    if (diffY > 0) {
                        translationY = Math.round(dragStartTranslationY + diffY);
                        slidingLayout.setY(translationY);
                        backgroundView.setAlpha(1 - (float) diffY / 1000);
                        slidingLayout.requestLayout();

                    }
                    // Small jitter and upward motion never move lastDragY, so it holds the lowest
                    // point the finger has reached.
                    if (y > lastDragY + 5) {
                        lastDragY = y;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();
                long downTime = event.getDownTime();
                long eventTime = event.getEventTime();
                // Get the distance
                float deltaX = upX - downX;
                float deltaY = upY - downY;
                float dis = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                // Duration is the press-to-release distance times the whole gesture time, divided
                // by 5; a 100 px move over 50 ms gives 1000, clamped to 800, and a 20 px move over
                // 30 ms gives 120, raised to 200.
                int duration = (int) (dis * (eventTime - downTime) / 5.0f);

                // slide back in when the finger moved up again, otherwise slide out
                boolean outScreen = lastDragY <= y;

                // The slide starts from the card's Y as read at the top of this call.
                animateSlide(translationY, duration, outScreen);
                break;
        }
        return true;
    }

    /**
     * The user is loaded as soon as arguments are set, so they must be set before the view is
     * created.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        loadUserFromArguments(args);
    }
}
