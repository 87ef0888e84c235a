/*
 * Runs the legal-consent step of registration: a required terms checkbox gates the next button,
 * and an optional notifications checkbox records an opt-in. Views are looked up in onCreateView,
 * listeners are attached in onResume and detached in onPause, and onResume re-runs the terms
 * handler so the button state matches the checkbox. Tapping next with the terms accepted and a
 * network connection stores acceptance, then either advances registration or asks for marketing
 * consent. Declining clears the page stack and sets a static flag that later changes where back
 * leads; system back and the back button share one routing method.
 */
package app.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import java.util.HashMap;

import app.util.Utils;

import app.notifications.MyNotificationManager;

import net.dorredex.lib.NetworkIdentity;

public class LegalConsentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so it outlives this fragment; written only when next proceeds with a network
     * connection, and false when the notifications checkbox is missing.
     */
    public static boolean notificationsOptIn;
    protected View rootView = null;
    private CheckBox termsCheck;
    private CheckBox notificationsCheck;
    private CompoundButton.OnCheckedChangeListener termsListener;
    private CompoundButton.OnCheckedChangeListener notificationsListener;
    private ColorStateList checkedTint;
    private ColorStateList uncheckedTint;
    private CustomBackgroundButton nextButton;
    private CustomBackgroundButton declineButton;
    private TextView subtitleView;
    private ConstraintLayout scrollContainer;
    private boolean savedTermsChecked;
    private boolean savedNotificationsChecked;
    /**
     * Static and set only by the decline button; once true, handleBackAction rebuilds the
     * registration pages or steps back once instead of going to the username page.
     */
    private static boolean declinedLegals;
    private CustomBackgroundButton backButton;
    private TextView termsLabel;
    private TextView notificationsLabel;
    /**
     * Enabled from creation; onCreate registers it with this fragment as lifecycle owner, so it
     * only intercepts back while the fragment is started and is removed when it is destroyed.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBackAction();
        }
    };

    /**
     * Called from onResume. The decline button gets its listener 400 ms later through
     * enableDeclineButton, so taps in that window do nothing; the two labels share onClick and
     * toggle their checkboxes.
     */
    private void bindListeners() {
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if(declineButton != null) {
            declineButton.postDelayed(this::enableDeclineButton, 400);
        }
        if(backButton != null) {
            backButton.setOnClickListener(this);
        }
        if(termsCheck != null) {
            termsCheck.setOnCheckedChangeListener(termsListener);
        }
        if(notificationsCheck != null) {
            notificationsCheck.setOnCheckedChangeListener(notificationsListener);
        }
        if(termsLabel != null) {
            termsLabel.setOnClickListener(this);
        }
        if(notificationsLabel != null) {
            notificationsLabel.setOnClickListener(this);
        }
    }

    /**
     * Called from onPause so neither checkbox handler runs while the fragment is paused; onResume
     * binds them again.
     */
    private void unbindListeners() {
        if(nextButton != null)
            nextButton.setOnClickListener(null);
        if(declineButton != null) {
            declineButton.setOnClickListener(null);
        }
        if(backButton != null)
            backButton.setOnClickListener(null);
        if(termsCheck != null) {
            termsCheck.setOnCheckedChangeListener(null);
        }
        if(notificationsCheck != null) {
            notificationsCheck.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Runs after the delay; skips binding if the fragment was hidden or is being removed in the
     * meantime.
     */
    private void enableDeclineButton() {
        if(!isRemoving() && isVisible())
            declineButton.setOnClickListener(this);
    }

    /**
     * Also called directly from onResume to sync the next button with the restored checkbox.
     */
    private void onTermsChanged(CompoundButton buttonView, boolean isChecked) {
        updateNextButton(isChecked);
    }

    /**
     * Writes pendingStep as 1 or 0 and swaps the tint; only checking reports consent to analytics,
     * unchecking does not revoke it.
     */
    private void onNotificationsChanged(CompoundButton buttonView, boolean isChecked) {
        BasicRegistrationInformation.getInstance().pendingStep = isChecked ? 1 : 0;
        notificationsCheck.setButtonTintList(isChecked ? checkedTint : uncheckedTint);
        if(isChecked) {
            AnalyticsService.getInstance().applyServerConsent(true, true);
        }
    }

    /**
     * Does nothing while the activity is not alive. Facebook logins step back one page; other
     * logins go to the username page unless legals were declined.
     */
    private void handleBackAction() {
        if(MainActivity.getInstance().isActivityAlive()) {
            if(BasicRegistrationInformation.getInstance().getLoginMode() == BasicRegistrationInformation.MODE_FACEBOOK) {
                ViewManager.getInstance().goBackOnce();
            } else {
                if(declinedLegals) {
                    // After a decline from the initial app start the stack is cleared and gender,
                    // age, location and username are pushed in that order, so the user lands on
                    // username with the earlier steps below it.
                    if(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START == ViewManager.getInstance().getPreviousPage()) {
                        ViewManager.getInstance().goBackCompletely();
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER, null);
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_AGE, null);
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LOCATION, null);
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME, null);
                    } else {
                        ViewManager.getInstance().goBackOnce();
                    }
                } else {
                    ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME, null);
                }
            }
        }
    }
    /**
     * Checked gives the accent text color and an enabled button, unchecked gives white and
     * disabled; skipped without a view, context or live activity.
     */
    private void updateNextButton(boolean isChecked) {
        if (nextButton != null && getContext() != null && MainActivity.getInstance().isActivityAlive()) {
            if (isChecked) {
                nextButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.lov_color_redesign_mix_1, null));
                nextButton.setEnabled(true);
            } else {
                nextButton.setTextColor(Color.WHITE);
                nextButton.setEnabled(false);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Each action has an inside and an outside view id, and both map to the same branch.
        if(v.getId() == R.id.registration_6th_step_legal_consent_fragment_btn_next_inside
        || v.getId() == R.id.registration_6th_step_legal_consent_fragment_btn_next_outside) {
            // With the terms unchecked or no network connection the tap has no effect apart from
            // the haptic feedback at the end.
            if (termsCheck.isChecked()) {
                ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                if(NetworkIdentity.isNetworkConnected(connectivityManager)) {
                    notificationsOptIn = notificationsCheck != null && notificationsCheck.isChecked();
                    SharedPreferencesManager.getInstance().acceptTerms(true);
                    // Without marketing consent registration does not advance here; only the
                    // consent sheet is shown.
                    if(AnalyticsService.getInstance().isMarketingConsented()) {
                        BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                    } else {
                        AnalyticsService.getInstance().maybeShowConsentSheet(true);
                    }
                }
            }
        } else if(v.getId() == R.id.registration_6th_step_legal_consent_fragment_decline_legals_inside
                || v.getId() == R.id.registration_6th_step_legal_consent_fragment_decline_legals_outside) {
            // The stack is cleared before the flag is set and the decline notification is shown.
            ViewManager.getInstance().goBackCompletely();
            declinedLegals = true;
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().consentFailedArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_DeclineLegals,args);
        } else if (v.getId() == R.id.registration_6th_step_legal_consent_fragment_label_terms) {
            if(termsCheck != null) {
                // Toggling fires onTermsChanged while listeners are bound, so the label updates
                // the next button too.
                termsCheck.setChecked(!termsCheck.isChecked());
            }
        } else if(v.getId() == R.id.registration_6th_step_legal_consent_fragment_label_notifications) {
            if(notificationsCheck != null) {
                notificationsCheck.setChecked(!notificationsCheck.isChecked());
            }
        } else if(v.getId() == R.id.registration_6th_step_legal_consent_fragment_btn_back) {
            handleBackAction();
        }
        // Runs for every click, including ids that match no branch.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws IllegalStateException if the fragment is not attached.
        FragmentActivity activity = requireActivity();
        OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
        dispatcher.addCallback(this, backCallback);
        // Sent on every onCreate, so a recreated fragment reports the event again.
        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_SHOWN");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle b) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.fragment_reg_flow_layout_6_legal_consent, group, false);
        this.rootView = rootView;
        subtitleView = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_tv_subtitle);
        nextButton = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_btn_next_outside);
        declineButton = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_decline_legals_outside);
        backButton = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_btn_back);
        termsCheck = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_check_terms);
        notificationsCheck = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_check_notifications);
        scrollContainer = rootView.findViewById(R.id.registration_6th_step_legal_consent_scroll_container);
        termsLabel = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_label_terms);
        notificationsLabel = rootView.findViewById(R.id.registration_6th_step_legal_consent_fragment_label_notifications);

        // The terms box starts unchecked on each view creation, so the next button starts disabled
        // once onResume syncs it.
        termsCheck.setChecked(false);

        ClickableSpan genTermsSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Utils.openGeneralTerms(true);
                widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        };

        TextView tv = subtitleView;
        CharSequence agree_terms_cs = tv.getText();
        String agreeTerms = agree_terms_cs.toString();
        String textLinked = MyApplication.getInstance().getString(R.string.regflow_consent_overlay_text_link);
        // The subtitle's text comes from the layout, and the span opens the general terms.
        Utils.linkifyText(tv, agreeTerms, textLinked, genTermsSpan, true);

        // Both tints are kept across view recreation; uncheckedTint is the checkbox's layout tint
        // read before any change, so unchecking restores the original look.
        if(checkedTint == null) {
            checkedTint = ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_complementary_two));
        }
        if(uncheckedTint == null) {
            uncheckedTint = notificationsCheck.getButtonTintList();
        }

        // Created here but only attached in bindListeners.
        termsListener = this::onTermsChanged;
        notificationsListener = this::onNotificationsChanged;

        return rootView;
    }

    @Override
    public void onPause() {
        // Read before unbindListeners clears the checkbox handlers.
        savedTermsChecked = termsCheck.isChecked();
        savedNotificationsChecked = notificationsCheck.isChecked();
        unbindListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips binding when the activity is finishing or the fragment is detached or being
        // removed.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            // The notifications handler is not bound yet, so the tint is set by hand from the
            // current state.
            notificationsCheck.setButtonTintList(notificationsCheck.isChecked() ? checkedTint : uncheckedTint);
            bindListeners();
            // Only the terms handler is replayed; the notifications one would rewrite pendingStep
            // and could report consent again.
            termsListener.onCheckedChanged(termsCheck, termsCheck.isChecked());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Plays the logo layout of the main activity to its end state if that layout exists.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
        }
    }
}
