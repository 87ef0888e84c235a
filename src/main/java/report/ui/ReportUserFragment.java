/*
 * Screen for reporting another user: it shows that user's avatar, lets the person pick a reason
 * from a bottom sheet and type a message, and sends the report through DataService. The user id
 * and an optional picture URL come from the fragment arguments and are read in onResume; a picture
 * URL preselects the picture reason. A profile missing from the cache is requested, and its later
 * arrival is picked up by profileReceiver. Click, text and touch listeners and profileReceiver are
 * added in onResume and removed in onPause, while blockReceiver stays registered from onCreateView
 * until onDestroyView.
 */
package report.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ReportUserReasonIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.CustomBackgroundTextView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyScrollView;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import app.notifications.MyNotificationManager;
import app.profile.text.ProfileLabels;
import app.ui.PropertiesBottomSheet;
import app.util.ImageHelper;
import app.util.Logger2;

import java.util.HashMap;

public class ReportUserFragment extends BaseFragment implements PropertiesBottomSheet.ReportReasonListener {

    /**
     * Read once from the param1 argument; while it is null or empty the send button stays
     * disabled.
     */
    private String userId;
    /**
     * Comes from the param2 argument when the report is about a picture, otherwise from the cached
     * profile's avatar.
     */
    private String avatarUrl;
    /**
     * Set by blockReceiver when a block succeeds but going back fails at that moment; onResume
     * then retries and skips the rest of its setup.
     */
    private boolean blockUpdated;

    private ViewGroup rootView;
    private MyScrollView scrollView;
    private ImageView imageView;
    private LottieAnimationView animationView;
    private CustomBackgroundButton sendButton;
    private TextView counterView;
    private CustomBackgroundTextInputEditText messageField;
    private CustomBackgroundTextView reasonView;

    private UserProfile profile;
    private PropertiesBottomSheet presenter;
    private UserInputHelper inputHelper;

    /**
     * NO_REASON_SELECTED keeps sending disabled; picking a reason or a picture argument replaces
     * it.
     */
    private ReportUserReasonIdentifier identifierOfReason = ReportUserReasonIdentifier.NO_REASON_SELECTED;

    /**
     * Registered only between onResume and onPause. It ignores broadcasts once the activity is
     * finishing, the fragment is being removed or the view is gone, and acts only for the user
     * shown here.
     */
    private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || isRemoving() || rootView == null) {
                return;
            }
            // The instanceof check guards the cast below, so a missing or non-String extra is
            // ignored.
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") &&
                intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String) {
                String profileUserId = (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                if (userId != null && !userId.isEmpty() && userId.equals(profileUserId)) {
                    UserProfile profile = DataCachingManager.getInstance().getFullDetailsProfile(userId);
                    // If the cache still lacks the profile, it is requested again and this
                    // receiver waits for the next broadcast.
                    if (profile == null) {
                        DataService.getInstance().requestProfileDetails(userId, false);
                    } else {
                        ReportUserFragment.this.profile = profile;
                        // An avatar URL from the arguments takes priority, so the profile's avatar
                        // is used only when none was set.
                        if (avatarUrl == null) {
                            avatarUrl = ReportUserFragment.this.profile.getAvatarImageUrl();
                        }
                        updateUserImage();
                        updateSendButton();
                    }
                }
            }
        }
    };

    /**
     * Registered for the whole view lifetime, so a block result that arrives while the screen is
     * paused is still seen.
     */
    private final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached()) {
                return;
            }
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String) {
                String profileUserId = (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                if (userId != null && userId.equals(profileUserId)) {
                    if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                        // Only a true flag in the extra acts; if going back does not happen now,
                        // blockUpdated leaves it for the next onResume.
                        if (intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false)) {
                            if (!ViewManager.getInstance().goBackAfterProfileBlocked2()) {
                                blockUpdated = true;
                            }
                        }
                    }
                }
            }
        }
    };

    private final TextWatcher messageWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @SuppressLint("SetTextI18n")
        @Override public void afterTextChanged(Editable s) {
            if (counterView == null || messageField == null || s == null) {
                return;
            }
            String text = s.toString();
            // Shows typed length against 500, e.g. 42 characters gives "42 / 500".
            counterView.setText(text.length() + " / " + 500);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void attach2() {
        // Called from onResume. Each listener added here is removed in detach2 or added only once
        // per view, so repeated resumes do not stack duplicate watchers, helpers or receivers.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
            .registerReceiver(profileReceiver, new IntentFilter("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED"));

        reasonView.setOnClickListener(this::onReasonClick);
        sendButton.setOnClickListener(this::onSendClick);
        messageField.addTextChangedListener(messageWatcher);
        messageField.setOnTouchListener(this::onMessageTouch);

        // Created once per view; onDestroyView clears it, so a recreated view gets a helper bound
        // to its new message field.
        if (inputHelper == null) {
            inputHelper = new UserInputHelper(messageField, null, 9, null, null);
            inputHelper.attach();
        }
        // Final copy for the anonymous listener below, which keeps using this helper even if the
        // field is later cleared.
        final UserInputHelper userInputHelper = inputHelper;

        // Focus gained applies state 1 and focus lost applies state 0; a new set call replaces the
        // old listener, so listeners do not pile up.
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    userInputHelper.applyState(1);
                } else {
                    userInputHelper.applyState(0);
                }
            }
        });
        scrollView.attachListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void detach2() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(profileReceiver);
        reasonView.setOnClickListener(null);
        sendButton.setOnClickListener(null);
        messageField.removeTextChangedListener(messageWatcher);
        messageField.setOnTouchListener(null);
        scrollView.detachListeners();
    }

    private void onReasonClick(View view) {
        // Passes this fragment as the listener, so the chosen reason comes back through
        // onReasonPicked.
        presenter.showReportSheet(22, this);
    }

    private void onSendClick(View view) {
        // The button should already be disabled in this case; refreshing its state and returning
        // keeps an incomplete report from being sent.
        if (userId == null || userId.isEmpty() ||
            identifierOfReason == ReportUserReasonIdentifier.NO_REASON_SELECTED) {
            updateSendButton();
            return;
        }
        sendReport(identifierOfReason, messageField.getText().toString(), userId);
    }

    private boolean onMessageTouch(View v, MotionEvent event) {
        // if messageField is touched, disable parent scrolling
        if (v.getId() == R.id.report_user_fragment_message_et) {
            // Masking drops the pointer-index bits, so multi-touch events are compared correctly;
            // the parent may intercept again only when the gesture ends.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                scrollView.requestDisallowInterceptTouchEvent(false);
            } else {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Returning false lets the text field still handle the touch for cursor and scrolling.
        return false;
    }

    private static void onBackClick(View view) {
        ViewManager.getInstance().goBackOnce();
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Enables the button only when a reason is chosen and userId is non-empty, the same test
     * onSendClick applies.
     */
    private void updateSendButton() {
        if (identifierOfReason != ReportUserReasonIdentifier.NO_REASON_SELECTED &&
            userId != null && !userId.isEmpty()) {
            sendButton.setEnabled(true);
            sendButton.applyStyle(R.style.constructive_progression_button_style,
                R.color.lov_color_redesign_accent_three);
        } else {
            sendButton.applyStyle(R.style.disabled_button_style,
                R.color.lov_color_default_gray);
            sendButton.setEnabled(false);
        }
    }

    private void updateUserImage() {
        // The image is loaded at half the display width while the loading animation plays in
        // animationView.
        if (imageView != null && avatarUrl != null) {
            int minImgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);
            Logger2.debug("ReportUserFragment", "imageCacheDebug:    _setUserImageInImageView() - minImgWidth = " + minImgWidth);
            startLoadingAnimation();
            ImageHelper.getInstance().displayImageInImageView2(avatarUrl, minImgWidth, true,
                false, false, 0, imageView, R.color.lov_color_redesign_deactivated, null,
                animationView, null, null);
        }

        // Puts the reported user's name into the button label once the profile and username are
        // known.
        if (sendButton != null && profile != null &&
            profile.getUsername() != null) {
            sendButton.setText(getResources().getString(
                R.string.profile_block_or_report_prompt_report_user_button, profile.getUsername()));
        }
    }

    @Override public void initToolbar() {
        super.initToolbar();
        CenteredTitleToolbar toolbar = this.toolbar;
        if (toolbar != null) {
            // An empty title leaves the toolbar without text on this screen.
            toolbar.setTitle("");
        }
    }

    @Override public void onReasonPicked(ReportUserReasonIdentifier reason) {
        // Stores the reason for onSendClick, then updates the label, the border colour and the
        // button state.
        identifierOfReason = reason;
        reasonView.setText(ProfileLabels.getReportReasonLabel(reason));
        updateReasonStyle(reason);
        updateSendButton();
    }

    ////////////////////////////////////
    //----------- PUBLIC: ------------//
    ////////////////////////////////////

    public void sendReport(ReportUserReasonIdentifier reason, String message, String userId) {
        // Sends the report and then shows a confirmation built from avatarUrl and profile, which
        // may still be null, before going back.
        DataService.getInstance().reportUserOrContent(userId, reason, message);

        // Show notification.
        HashMap<NotificationArgs, Object> args = MyNotificationManager
            .getInstance().getArgsFactory().profileReportConfirmArgs(
                avatarUrl, profile);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_Message, args);

        ViewManager.getInstance().goBackOnce();
    }

    ////////////////////////////////////
    //----------- OVERRIDES: ---------//
    ////////////////////////////////////

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
                                                 ViewGroup container,
                                                 Bundle savedInstanceState) {
        // Views are looked up here and cleared again in onDestroyView; onResume and the receivers
        // depend on these references.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_report_user, container, false);

        scrollView = rootView.findViewById(R.id.report_user_fragment_scrollview);
        imageView = rootView.findViewById(R.id.report_user_fragment_description_image_iv);
        animationView = rootView.findViewById(R.id.report_user_fragment_description_image_lottie_anim_view);
        reasonView = rootView.findViewById(R.id.report_user_fragment_reason_tv);
        counterView = rootView.findViewById(R.id.report_user_fragment_message_counter_tv);
        messageField = rootView.findViewById(R.id.report_user_fragment_message_et);
        sendButton = rootView.findViewById(R.id.report_user_fragment_send_report_btn);

        scrollView.setIndicators(R.id.report_user_fragment_scroll_indicator_top,
            R.id.report_user_fragment_scroll_indicator_bottom);

        // The back handler is static and needs only the clicked view for haptic feedback.
        rootView.findViewById(R.id.report_user_fragment_btn_back)
            .setOnClickListener(ReportUserFragment::onBackClick);
        // A new bottom sheet for each view; onDestroyView dismisses and releases it.
        presenter = new PropertiesBottomSheet();

        // Unlike profileReceiver, this receiver is not removed in onPause but only in
        // onDestroyView.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
            .registerReceiver(blockReceiver, new IntentFilter("NOTIF_API_Block_Or_Unblock_User_Finished"));
        return rootView;
    }

    @Override public void onDestroyView() {
        // Nulling the view fields makes profileReceiver's rootView check and the null checks in
        // updateUserImage skip work after the view is gone; any throwable during cleanup is
        // reported instead of crashing.
        super.onDestroyView();
        try {
            rootView = null;
            scrollView = null;
            imageView = null;
            animationView = null;
            reasonView = null;
            counterView = null;
            messageField = null;
            inputHelper = null;
            sendButton = null;
            if (presenter != null) {
                presenter.dismissIfType(-1);
                presenter.release();
                presenter = null;
            }
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(blockReceiver);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    @Override public void onPause() {
        detach2();
        super.onPause();
    }

    @Override public void onResume() {
        // updateSendButton runs before the arguments are read, so the button starts disabled until
        // a user id and reason exist.
        super.onResume();
        updateSendButton();
        attach2();
        // After a block, the screen only tries to leave and, if that works and the profile is
        // known, confirms the block; no report setup follows.
        if (blockUpdated) {
            if (ViewManager.getInstance().goBackAfterProfileBlocked2() && profile != null) {
                HashMap<NotificationArgs, Object> args = MyNotificationManager
                    .getInstance().getArgsFactory().blockProfileSuccessArgs(profile);
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
            }
            return;
        }

        // The null check means the argument is read only on the first resume.
        if (userId == null && getArguments() != null &&
            getArguments().containsKey(Identifiers.ParameterKeysIdentifiers.param1.name()) &&
            getArguments().getSerializable(Identifiers.ParameterKeysIdentifiers.param1.name()) instanceof String) {
            userId = getArguments().getString(Identifiers.ParameterKeysIdentifiers.param1.name());
        }

        if (avatarUrl == null) {
            // A picture URL argument means a picture is being reported, so REPORT_PICTURE is
            // preselected and shown.
            if (getArguments() != null &&
                getArguments().containsKey(Identifiers.ParameterKeysIdentifiers.param2.name()) &&
                getArguments().getSerializable(Identifiers.ParameterKeysIdentifiers.param2.name()) instanceof String) {
                avatarUrl = getArguments().getString(Identifiers.ParameterKeysIdentifiers.param2.name());
                identifierOfReason = ReportUserReasonIdentifier.REPORT_PICTURE;
                reasonView.setText(ProfileLabels.getReportReasonLabel(identifierOfReason));
                updateReasonStyle(identifierOfReason);
            } else {
                // Without a picture argument the avatar comes from the cached profile, if it has a
                // non-empty URL.
                if (profile == null) {
                    profile = DataCachingManager.getInstance().getFullDetailsProfile(userId);
                }
                if (profile != null && profile.getAvatarImageUrl() != null &&
                    !profile.getAvatarImageUrl().isEmpty()) {
                    avatarUrl = profile.getAvatarImageUrl();
                }
            }
            updateSendButton();
        } else {
            // On later resumes the reason label and style are shown again from identifierOfReason,
            // since a recreated view starts without them.
            reasonView.setText(ProfileLabels.getReportReasonLabel(identifierOfReason));
            updateReasonStyle(identifierOfReason);
        }

        // A profile missing from the cache is requested; profileReceiver fills it in when the
        // cached profile changes.
        if (profile == null) { profile = DataCachingManager.getInstance().getFullDetailsProfile(userId);
            if (profile == null) { DataService.getInstance().requestProfileDetails(userId, false); } }
        updateUserImage();
        updateSendButton();
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the placeholder animation as soon as the view exists, before onResume loads the
        // image.
        startLoadingAnimation();
    }

    ////////////////////////////////////
    //----------- LOGIC: -------------//
    ////////////////////////////////////

    public void startLoadingAnimation() {
        // On old low-memory devices show a static drawable instead of the Lottie animation
        if (Build.VERSION.SDK_INT <= 25 && MyApplication.getInstance().isLowMemoryDevice()) {
            // The Lottie composition is cleared and replaced only when the current drawable is a
            // LottieDrawable, so the static drawable is not set again.
            if (animationView.getDrawable() instanceof LottieDrawable) {
                if (((LottieDrawable) animationView.getDrawable()).getComposition() != null) {
                    ((LottieDrawable) animationView.getDrawable()).clearComposition();
                }
                animationView.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
            }
        } else if (!animationView.isAnimating()) {
            animationView.setAnimation(R.raw.loading_skeleton_fill_v1);
            animationView.playAnimation();
        }
    }

    public void updateReasonStyle(ReportUserReasonIdentifier reason) {
        int color;
        // Null is treated like NO_REASON_SELECTED and gets the inactive border colour.
        if (reason == null || reason == ReportUserReasonIdentifier.NO_REASON_SELECTED) {
            color = R.color.edittext_border_color_empty_inactive;
        } else {
            color = R.color.edittext_border_color_empty_active;
        }
        // The colour resource id is resolved to an actual colour before it is passed on; the
        // shadow and base colours of the view are kept.
        color = ContextCompat.getColor(MyApplication.getInstance(), color);
        reasonView.setCustomBackgroundColors(color, reasonView.getCbShadowColor(), reasonView.getCbColor());
    }
}
