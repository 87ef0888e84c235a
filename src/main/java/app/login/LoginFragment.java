/*
 * Shows the sign-in screen, where the user enters a username or email and a password, and also
 * offers anonymous continuation, social sign-in buttons, help links and back navigation. Two
 * UserInputHelper instances validate the two fields and report back through the StateListener
 * callbacks, which enable the login button only when both helpers are in state 3. View listeners
 * and three local broadcast receivers are attached in onResume and removed in onPause, while the
 * keyboard-request receiver lives from onCreateView to onDestroyView. The first touch on a text
 * field hands focus to a hidden anchor field, which opens the keyboard before focus moves back to
 * the real field. A login attempt locks both helpers and shows a splash screen; a LoginUser error
 * broadcast unlocks them, re-links them and shows a failure notification.
 */
package app.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.textfield.TextInputLayout;

import app.auth.AppleLoginManager;
import app.auth.GoogleLoginManager;

import app.notifications.MyNotificationManager;

import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import text.StringUtils;

import net.dorredex.lib.NetworkIdentity;

import java.util.HashMap;

/**
 * Implements three interfaces. View.OnClickListener receives every button and link click.
 * OnFocusChangeListener is set on both text fields and on the anchor. StateListener receives
 * validation results from both UserInputHelpers. The callbacks receive a sourceField argument but
 * never read it.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener,  View.OnFocusChangeListener, UserInputHelper.StateListener
{
    private TextInputLayout mUserIdentityInputLayout;
    private TextInputLayout mPasswordInputLayout;

    private CustomBackgroundTextInputEditText mUserIdentityEt;
    private CustomBackgroundTextInputEditText mPasswordEt;

    /**
     * Temporary focus target: when a real field is first touched, that field's input type and IME
     * options are copied here and this view takes focus, so the keyboard can open before focus
     * moves back. The routing runs only while this view is not GONE.
     */
    private EditText mAnchorEt;

    private TextView mForgotPasswordBtn;
    private CustomBackgroundButton mLoginBtn;
    private CustomBackgroundButton mLoginUnvalidatedUserButton;
    private CustomBackgroundButton mGoBackBtn;

    private CustomBackgroundButton mContinueWithGoogleBtn;
    private CustomBackgroundButton mContinueWithFacebookBtn;
    private CustomBackgroundButton mContinueWithInstagramBtn;

    private CustomBackgroundButton mContinueWithAppleBtn;

    private TextView mContactSupportTV;

    private TextView mTermsAndPrivacyDisclaimerTV;
    private TextView mGeneralTermsTV;
    private TextView mPrivacyPolicyTV;

    private ConstraintLayout mScrollContainerLayout;


    /**
     * Kept across view recreation. onCreateView builds these once and later rebinds them to the
     * new views, so their state lasts as long as the fragment instance.
     */
    private UserInputHelper mUserIdentityInputHelper;
    private UserInputHelper mPasswordInputHelper;

    protected View mView = null;
    /**
     * Set by markPasswordForClear when the user leaves for forgot-password or the support mail.
     * clearPassword reads and resets it on the next onResume and then empties the password field.
     */
    private boolean passwordCleared;

    /**
     * Time in ms of the last accepted click. onClick blocks clicks within 700 ms of it. The field
     * starts at 0, so the first click is never blocked.
     */
    private long preventDoubleClick;

    /**
     * True while the two helpers should stay linked to each other. restoreCoupledInputs sets it,
     * onValidating clears it, and onCreateView and onResume check it to rebuild the link.
     */
    private boolean hasCoupledUserInputHelper;

    /**
     * Paired with unregisterListeners: onResume calls this and onPause undoes it, so the three API
     * receivers and all view listeners exist only while the fragment is resumed. The helpers'
     * attach calls are not null-guarded, so onCreateView must have created both helpers first.
     */
    private void registerListeners()
    {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mApiReceiverLoginFragment,
                new IntentFilter("NOTIF_API_GET_ANON_USERNAME_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mErrorReceiverLoginFragment,
                new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mApiLoginAuthenticatedReceiver,
                new IntentFilter("NOTIF_API_Login_Authenticated"));

        if (mScrollContainerLayout != null)
        {

            mScrollContainerLayout.setOnClickListener(this);
        }

        if (mUserIdentityEt != null)
        {

            mUserIdentityEt.setOnFocusChangeListener(this);
            mUserIdentityEt.setOnClickListener(this::onUserIdentityClick);
        }
        mUserIdentityInputHelper.attach();

        if (mPasswordEt != null)
        {

            mPasswordEt.setOnFocusChangeListener(this);
            mPasswordEt.setOnClickListener(this::onPasswordClick);
            mPasswordEt.setOnEditorActionListener(this::onPasswordEditorAction);
        }
        mPasswordInputHelper.attach();

        if (mAnchorEt != null)
        {

            mAnchorEt.setOnFocusChangeListener(this);
        }

        if (mForgotPasswordBtn != null)
        {

            mForgotPasswordBtn.setOnClickListener(this);
        }

        if (mContactSupportTV != null)
        {
            mContactSupportTV.setOnClickListener(this);
        }

        if (mLoginBtn != null)
        {

            mLoginBtn.setOnClickListener(this);
        }
        if (mLoginUnvalidatedUserButton != null)
        {
            mLoginUnvalidatedUserButton.setOnClickListener(this);
        }
        // A social button gets a click listener only while ApiClient reports that provider
        // enabled, and onClick checks the same flags again. The Instagram button is never given a
        // listener here.
        if (!ApiClient.getInstance().isGoogleLoginDisabled())
        {
            if (mContinueWithGoogleBtn != null)
            {
                mContinueWithGoogleBtn.setOnClickListener(this);
            }
        }

        if (!ApiClient.getInstance().isFacebookLoginDisabled())
        {
            if (mContinueWithFacebookBtn != null)
            {
                mContinueWithFacebookBtn.setOnClickListener(this);
            }
        }



        if (mContinueWithAppleBtn != null)
        {
            if (!ApiClient.getInstance().isAppleLoginDisabled())
            {
                mContinueWithAppleBtn.setOnClickListener(this);
            }
        }

        if (mGoBackBtn != null)
        {

            mGoBackBtn.setOnClickListener(this);
        }

        if (mGeneralTermsTV != null)
        {
            mGeneralTermsTV.setOnClickListener(this);
        }

        if (mPrivacyPolicyTV != null)
        {
            mPrivacyPolicyTV.setOnClickListener(this);
        }

        if (mTermsAndPrivacyDisclaimerTV != null)
        {
            mTermsAndPrivacyDisclaimerTV.setOnClickListener(this);
        }
    }

    private void clearPassword()
    {
        // Example: tapping forgot password sets the flag. When the user returns, onResume calls
        // this, which erases the password and resets the flag, so a second resume leaves the field
        // alone.
        if (passwordCleared)
        {
            passwordCleared = false;
            mPasswordEt.setText(null);
        }
    }

    /**
     * Removes everything registerListeners added. The broadcast receivers are unregistered only
     * when the application instance exists. The helpers' detach calls assume both helpers are
     * non-null.
     */
    private void unregisterListeners()
    {
        if (MyApplication.getInstance() != null)
        {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mApiReceiverLoginFragment);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mErrorReceiverLoginFragment);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mApiLoginAuthenticatedReceiver);
        }

        if (mScrollContainerLayout != null)
        {

            mScrollContainerLayout.setOnClickListener(null);
        }

        if (mUserIdentityEt != null)
        {

            mUserIdentityEt.setOnFocusChangeListener(null);
            mUserIdentityEt.setOnClickListener(null);
        }
        mUserIdentityInputHelper.detach();

        if (mPasswordEt != null)
        {

            mPasswordEt.setOnFocusChangeListener(null);
            mPasswordEt.setOnClickListener(null);
            mPasswordEt.setOnEditorActionListener(null);
        }
        mPasswordInputHelper.detach();

        if (mAnchorEt != null)
        {

            mAnchorEt.setOnFocusChangeListener(null);
        }

        if (mForgotPasswordBtn != null)
        {

            mForgotPasswordBtn.setOnClickListener(null);
        }

        if (mContactSupportTV != null)
        {
            mContactSupportTV.setOnClickListener(null);
        }

        if (mLoginBtn != null)
        {

            mLoginBtn.setOnClickListener(null);
        }

        if (mLoginUnvalidatedUserButton != null)
        {
            mLoginUnvalidatedUserButton.setOnClickListener(null);
        }
        if (mContinueWithGoogleBtn != null)
        {
            mContinueWithGoogleBtn.setOnClickListener(null);
        }
        if (mContinueWithFacebookBtn != null)
        {
            mContinueWithFacebookBtn.setOnClickListener(null);
        }
        if (mContinueWithInstagramBtn != null)
        {
            mContinueWithInstagramBtn.setOnClickListener(null);
        }
        if (mContinueWithAppleBtn != null)
        {
            mContinueWithAppleBtn.setOnClickListener(null);
        }

        if (mGoBackBtn != null)
        {

            mGoBackBtn.setOnClickListener(null);
        }

        if (mGeneralTermsTV != null)
        {
            mGeneralTermsTV.setOnClickListener(null);
        }

        if (mPrivacyPolicyTV != null)
        {
            mPrivacyPolicyTV.setOnClickListener(null);
        }

        if (mTermsAndPrivacyDisclaimerTV != null)
        {
            mTermsAndPrivacyDisclaimerTV.setOnClickListener(null);
        }
    }

    /**
     * State of the anchor focus routing. 0 means no pending target. A view id means focus should
     * go to that field once the keyboard is up. -1 means onKeyboardShown has just moved focus
     * back, so the next focus event on that field resets this to 0 instead of routing again.
     */
    private int mNextFocussedResId;

    /**
     * Focus changes call this with clicked=true, field clicks with clicked=false, so a click acts
     * only on a field that already has focus. Trace with the anchor visible: a tap on the password
     * field stores its id, copies its input type and focuses the anchor. The anchor's focus event
     * shows the keyboard and posts refocusAfterKeyboard. onKeyboardShown then sets -1 and
     * refocuses the password field, and that focus event resets the id to 0.
     */
    private void handleEditTextFocus(View view, boolean clicked)
    {
        if (mAnchorEt != null && mAnchorEt.getVisibility() != View.GONE)
        {

            if (view.hasFocus() || clicked)
            {
                if (view.getId() == mAnchorEt.getId())
                {

                    if (mNextFocussedResId != 0)
                    {
                        // The keyboard is requested only for focus events, not for clicks, and
                        // only when ViewManager exposes an InputMethodManager.
                        if (ViewManager.getInstance().getInputMethodManager() != null && clicked)
                        {
                            ViewManager.getInstance().getInputMethodManager().showSoftInput(view, 0);
                        }

                        // wait for the keyboard if it is not open yet
                        long delay = BaseFragment.keyboardVisible ? 0 : DeviceConstants.getDefaultDelay();
                        view.postDelayed(this::refocusAfterKeyboard, delay);

                    }
                } else
                {
                    // Only the first field touched sets a target. While a target id is pending,
                    // further focus events on the real fields do nothing until onKeyboardShown and
                    // the -1 branch resolve it.
                    if (mNextFocussedResId == 0)
                    {
                        mNextFocussedResId = view.getId();

                        if (view instanceof EditText)
                        {
                            Logger2.debug("LoginFragment", "focusDebug - currentView instanceof EditText");
                            try
                            {
                                // Copying these makes the keyboard opened for the anchor match the
                                // target field, for example a password keyboard for the password
                                // field.
                                mAnchorEt.setInputType(((EditText) view).getInputType());
                                mAnchorEt.setImeOptions(((EditText) view).getImeOptions());

                                if (((EditText) view).getText() == null || ((EditText) view).getText().length() == 0)
                                {
                                    // only do this if field text is empty!
                                    if (mNextFocussedResId == mUserIdentityEt.getId())
                                    {
                                        // Only runs when the touched field is empty. The touched
                                        // field gets state 1, and the other field drops to state 0
                                        // only if it is empty too, so a filled field keeps its
                                        // state.
                                        mUserIdentityInputHelper.applyState(1);
                                        if (mPasswordEt.getText() == null || mPasswordEt.getText().length() == 0)
                                        {
                                            mPasswordInputHelper.applyState(0);
                                        }
                                    } else if (mNextFocussedResId == mPasswordEt.getId())
                                    {
                                        mPasswordInputHelper.applyState(1);
                                        if (mUserIdentityEt.getText() == null || mUserIdentityEt.getText().length() == 0)
                                        {
                                            mUserIdentityInputHelper.applyState(0);
                                        }
                                    }

                                }

                            } catch (Throwable ex)
                            {
                                // A failure while preparing the anchor is only reported; focus
                                // still moves to the anchor below.
                                ErrorReporter.logException(ex);
                            }
                        }

                        Logger2.debug("LoginFragment", "focusDebug - etAnchor.requestFocus()");
                        mAnchorEt.requestFocus();
                    } else if (mNextFocussedResId == -1)
                    {
                        // Ends one routing cycle: this is the focus event caused by
                        // onKeyboardShown, so the next first touch can route through the anchor
                        // again.
                        mNextFocussedResId = 0;
                    }
                }
            } else
            {
                Logger2.debug("LoginFragment", "focusDebug - handleEditTextsFocussing ignored");
            }
        } else
        {
            // Without the anchor, each field whose input passes StringUtils.isNotEmpty is validated straight away.
            if (StringUtils.isNotEmpty(mUserIdentityInputHelper.getText()))
            {
                mUserIdentityInputHelper.checkText(mUserIdentityInputHelper.getText());
            }
            if (StringUtils.isNotEmpty(mPasswordInputHelper.getText()))
            {
                mPasswordInputHelper.checkText(mPasswordInputHelper.getText());
            }
        }
    }

    private void onUserIdentityClick(View v)
    {
        // With clicked=false, routing happens only if the field already holds focus, for example a
        // second tap on the focused field.
        handleEditTextFocus(v, false);
    }

    private void onPasswordClick(View v)
    {
        handleEditTextFocus(v, false);
    }

    /**
     * Every editor action is consumed by returning true. Only IME_ACTION_GO triggers the login
     * button, which runs the same checks as a real tap.
     */
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent keyEvent)
    {
        if (actionId == EditorInfo.IME_ACTION_GO)
        {
            this.mLoginBtn.performClick();
        }
        return true;
    }



    /**
     * Posted from handleEditTextFocus after the keyboard delay; it reuses the onKeyboardShown
     * routing.
     */
    private void refocusAfterKeyboard()
    {
        onKeyboardShown();
    }

    /**
     * Runs 150 ms after the click when the keyboard was visible, so it re-checks that the activity
     * is alive and the fragment still attached before navigating. The direct path in onClick
     * navigates without these checks.
     */
    private void openForgotPassword()
    {
        if (!MainActivity.getInstance().isActivityAlive() || isDetached() || isRemoving())
        {
            return;
        }
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD, null);
        markPasswordForClear();
    }

    /**
     * Same delayed-navigation guard as openForgotPassword, used by the back buttons.
     */
    private void openInitialAppStart()
    {
        if (!MainActivity.getInstance().isActivityAlive() || isDetached() || isRemoving())
        {
            return;
        }
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);
    }

    /**
     * An empty name sends focus and the keyboard to the identity field; otherwise the prefilled
     * identity stays and the password field gets them. The keyboard is shown only when ViewManager
     * exposes an InputMethodManager.
     */
    private void focusField(String username)
    {
        if (username.isEmpty())
        {
            mUserIdentityEt.requestFocus();
            if (ViewManager.getInstance().getInputMethodManager() != null)
            {
                ViewManager.getInstance().getInputMethodManager().showSoftInput(mUserIdentityEt, 0);
            }
        } else
        {
            mPasswordEt.requestFocus();
            if (ViewManager.getInstance().getInputMethodManager() != null)
            {
                ViewManager.getInstance().getInputMethodManager().showSoftInput(mPasswordEt, 0);
            }
        }
    }

    /**
     * Puts both helpers into state 4, links each to the other and records the link so onCreateView
     * and onResume can rebuild it. Called after a failed login and on resume while the flag holds.
     */
    private void restoreCoupledInputs()
    {
        mUserIdentityInputHelper.applyState(4);
        mPasswordInputHelper.applyState(4);
        mUserIdentityInputHelper.setLinkedHelper(mPasswordInputHelper);
        mPasswordInputHelper.setLinkedHelper(mUserIdentityInputHelper);
        hasCoupledUserInputHelper = true;
    }

    /**
     * @param emailIfRegistered email or username to prefill the user identity field with
     */
    private void setUsername(String emailIfRegistered, boolean animate)
    {
        // Does nothing for a null name or before the view exists, and any password text is
        // cleared. With window focus, focus moves at once and focusField later opens the keyboard.
        // The delay is 550 ms when animated, 800 ms on low-memory devices, and 0 when not animated
        // (the broadcast path). Without window focus only the identity field is focused and no
        // keyboard is requested.
        if (emailIfRegistered != null && mUserIdentityEt != null)
        {
            mUserIdentityEt.setText(emailIfRegistered);
            mPasswordEt.setText("");
            if (MainActivity.getInstance().hasWindowFocus())
            {

            if (emailIfRegistered.isEmpty())
            {
                mUserIdentityEt.requestFocus();
            } else
            {
                mPasswordEt.requestFocus();
            }

           mPasswordEt.postDelayed(()-> focusField(emailIfRegistered),  (animate ?  (MyApplication.getInstance().isLowMemoryDevice() ?  800 :550)  :  0));

            }else
            {
                mUserIdentityEt.requestFocus();
            }
        }
    }

    /**
     * Only sets the flag; the clearing happens in clearPassword on the next onResume.
     */
    private void markPasswordForClear()
    {
        passwordCleared = true;
    }

    /**
     * Falls back to "Anon" unless a current user exists, has an anonymous email and has a non-null
     * username. Runs again on each resume and when the anonymous-username broadcast arrives.
     */
    private void updateAnonButtonText()
    {
        if (mLoginUnvalidatedUserButton != null)
        {
            String username = "Anon";

            if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous()
                    && DataCachingManager.getInstance().getCurrentUser().getUsername() != null)
            {
                username = DataCachingManager.getInstance().getCurrentUser().getUsername();
            }
            mLoginUnvalidatedUserButton.setText(MyApplication.getInstance().getString(R.string.continue_as_anon, username));
        }

    }

    /**
     * Skips the call when the button already has that state, the fragment has no context or the
     * activity is not alive, so callbacks that arrive after detach leave the button alone.
     */
    private void setLoginButtonEnabled(boolean enabled)
    {
        if (mLoginBtn != null && mLoginBtn.isEnabled() != enabled && getContext() != null && MainActivity.getInstance().isActivityAlive())
        {
            mLoginBtn.setEnabled(enabled);
        }
    }

    /**
     * Overrides the BaseFragment keyboard hook and is also called from refocusAfterKeyboard. Focus
     * moves to the pending target only when that field lacks focus, and -1 is set first so the
     * resulting focus event ends the routing. If the target already has focus, the id is left
     * unchanged.
     */
    @Override
    public void onKeyboardShown()
    {
        Logger2.debug("LoginFragment", "focusDebug - handleEditTextsFocussing onKeyboardOpen. nextFocusId: " + mNextFocussedResId);
        if (mNextFocussedResId == mUserIdentityEt.getId())
        {
            if (!mUserIdentityEt.hasFocus())
            {
                mNextFocussedResId = -1;
                mUserIdentityEt.requestFocus();
            }
        } else if (mNextFocussedResId == mPasswordEt.getId())
        {
            if (!mPasswordEt.hasFocus())
            {
                mNextFocussedResId = -1;
                mPasswordEt.requestFocus();
            }
        }
    }

    /**
     * Empty, invalid and validating results all disable login; only onValid can enable it.
     */
    @Override
    public void onEmptyFocused(int sourceField)
    {
        setLoginButtonEnabled(false);
    }

    @Override
    public void onEmptyUnfocused(int sourceField)
    {
        setLoginButtonEnabled(false);
    }

    @Override
    public void onInvalid(int sourceField)
    {
        setLoginButtonEnabled(false);
    }

    /**
     * Both helpers must be in state 3, whichever one reported. Example: the identity helper
     * reports valid while the password helper is in another state, so login stays disabled until
     * the password helper also reaches 3 and reports.
     */
    @Override
    public void onValid(int sourceField)
    {
        if (mUserIdentityInputHelper.getState() == 3 &&
                mPasswordInputHelper.getState() == 3)
        {
            setLoginButtonEnabled(true);
        } else
        {
            setLoginButtonEnabled(false);
        }
    }

    /**
     * Starting a validation also drops the coupling flag, so a later resume runs checkText on both
     * fields instead of restoring state 4.
     */
    @Override
    public void onValidating(int sourceField)
    {
        setLoginButtonEnabled(false);
        hasCoupledUserInputHelper = false;
    }


    /**
     * Dispatches on view id. Most branches ignore a click that comes within 700 ms of the last
     * accepted one and stamp the time when they act; the empty Instagram branch has no guard.
     * Haptic feedback fires for every view except the scroll container, even for blocked clicks.
     */
    @Override
    public void onClick(View view)
    {
        Logger2.debug("LoginFragment", "startDebug:    LoginFragment - onClick()");

        // Computed once before dispatch. Example: stamped at 10,000, a click at 10,500 is blocked
        // (500 < 700) and one at 10,800 is not.
        boolean blocked = System.currentTimeMillis() - preventDoubleClick < 700;

        // leaving this block early skips hiding the keyboard
        clickHandling:
        {
            if (view.getId() == R.id.login_fragment_tv_forgot_password)
            {
                if (blocked) break clickHandling;
                preventDoubleClick = System.currentTimeMillis();

                // While the keyboard is visible, navigation waits 150 ms and goes through
                // openForgotPassword, which re-checks the fragment state.
                if (keyboardVisible)
                {
                    // delay navigation while the keyboard is visible
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::openForgotPassword, 150);
                } else
                {
                    ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD, null);
                    markPasswordForClear();
                }
            } else if (view.getId() == R.id.login_fragment_tv_contact_support)
            {
                // The support branch always breaks, so it never hides the keyboard. When it acts,
                // it also marks the password for clearing on return.
                if (getContext() != null && !blocked)
                {
                    preventDoubleClick = System.currentTimeMillis();
                    Utils.sendSupportMail();
                    markPasswordForClear();
                }
                break clickHandling;
            } else if (view.getId() == R.id.login_fragment_btn_login)
            {
                ConnectivityManager cm =
                        (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

                // When offline, the keyboard is hidden before the snackbar is shown on the root
                // layout. No timestamp is stamped, so an immediate retry is not blocked.
                if (!NetworkIdentity.isNetworkConnected(cm))
                {
                    ViewManager.getInstance().hideKeyboard();
                    MyNotificationManager.getInstance().showSnackbar(MainActivity.getInstance(), MainActivity.getInstance().findViewById(R.id.root_layout),
                            MyApplication.getInstance().getString(R.string.app_user_offline),
                            true, null, null, -1);
                    break clickHandling;
                }

                // don't continue when busy with async tasks
                if (mUserIdentityInputHelper.getState() == 2 ||
                        mPasswordInputHelper.getState() == 2 || blocked)
                {
                    break clickHandling;
                }
                // The timestamp is stamped before validation, so a click that then fails checkText
                // still blocks further clicks for 700 ms.
                preventDoubleClick = System.currentTimeMillis();
                String email = mUserIdentityEt.getText().toString();
                // A null result from passThrough ends the attempt like a failed check.
                String password = UserInputHelper.passThrough(mPasswordEt.getText().toString());
                if (!mUserIdentityInputHelper.checkText(email) || password == null || !mPasswordInputHelper.checkText(password))
                {
                    break clickHandling;
                }
                // The type is chosen from the untrimmed text: "a@b" is sent as "email" and "abc"
                // as "username". Only the identity is trimmed before authorizeUserNormally2; the
                // password is passed unchanged.
                String usernameOrMail = email.contains("@") ? "email" : "username";
                boolean result = DataService.getInstance().authorizeUserNormally2(usernameOrMail, email.trim(), password, true, true);
                // A false result ends the click before the splash screen. The helpers stay locked
                // in state 2 until mErrorReceiverLoginFragment handles a LoginUser error.
                if (!result) break clickHandling;

                ViewManager.getInstance().showSplashScreen();
                // lock fields - unlock after login result
                mUserIdentityInputHelper.applyState(2);
                mPasswordInputHelper.applyState(2);
            } else if (view.getId() == R.id.login_fragment_btn_login_unvalidated_user)
            {
                // Needs a valid current user whose email passes StringUtils.hasText. Otherwise the click does
                // nothing, and the timestamp is not stamped.
                if (DataCachingManager.getInstance().getCurrentUser() == null || !DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous() ||
                        !StringUtils.hasText(DataCachingManager.getInstance().getCurrentUser().getEmail()) || blocked)
                {
                    break clickHandling;
                }
                preventDoubleClick = System.currentTimeMillis();
                // here we should login as anon
                String generatedMail = RegistrationFormController.getInstance().generateEmail();
                // If the generated email matches the cached user's email, the login uses the
                // generated encoded password. Otherwise the stored email must match, and its
                // transformEmail value becomes the password; a mismatch ends the click with no
                // login. Both calls pass false, false where the login button passes true, true,
                // and their results are not read.
                if (generatedMail != null && generatedMail.equals(DataCachingManager.getInstance().getCurrentUser().getEmail()))
                {
                    ViewManager.getInstance().showSplashScreen();
                    DataService.getInstance().authorizeUserNormally2("email", generatedMail,
                            RegistrationFormController.getInstance().generateEncodedPassword(), false, false);
                } else
                { // try to login with entered email
                    String enteredMail = RegistrationFormController.getInstance().getStoredEmailOrNull();
                    if (enteredMail == null || !enteredMail.equals(DataCachingManager.getInstance().getCurrentUser().getEmail()))
                    {
                        break clickHandling;
                    }
                    ViewManager.getInstance().showSplashScreen();
                    DataService.getInstance().authorizeUserNormally2("email", enteredMail,
                            RegistrationFormController.getInstance().transformEmail(enteredMail), false, false);
                }

            } else if (view.getId() == R.id.login_fragment_btn_continue_with_google)
            {
                // Also needs Google Play services. If the provider is disabled or the services are
                // missing, nothing starts, but the click still falls through to hide the keyboard.
                if (!ApiClient.getInstance().isGoogleLoginDisabled() && MyApplication.getInstance().isGmsAvailable() && !blocked)
                {
                    preventDoubleClick = System.currentTimeMillis();
                    GoogleLoginManager.getInstance().signIn();
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_CONTINUE_WITH_GOOGLE");
                }
            }
            else if (view.getId() == R.id.login_fragment_btn_continue_with_facebook)
            {
                if (!ApiClient.getInstance().isFacebookLoginDisabled() && !blocked)
                {
                    // The timestamp is stamped before the SDK check. So a click while the Facebook
                    // SDK is uninitialised reports an error with the ms since the activity's
                    // lastLoadTime, calls initFacebook and blocks a retry for 700 ms. A later
                    // click runs the check again.
                    preventDoubleClick = System.currentTimeMillis();

                    if (MainActivity.getInstance() != null)
                    {
                        if (com.facebook.FacebookSdk.isInitialized())
                        {
                            if (MainActivity.getInstance().isActivityAlive())
                            {
                                Utils.showFacebookLogin(this, true);
                                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_CONTINUE_WITH_FACEBOOK");

                            }
                        }else
                        {
                            String msg = "tried to login via Facebook while it's not initialized. millis since first creation: " +
                                    (System.currentTimeMillis()-MainActivity.getInstance().lastLoadTime);
                            ErrorReporter.report(new Throwable(msg),msg);
                            AnalyticsService.getInstance().initFacebook();
                        }
                    }
                }

            } else if (view.getId() == R.id.login_fragment_btn_continue_with_instagram)
            {
                // nothing to do
            } else if (view.getId() == R.id.login_fragment_btn_continue_with_apple)
            {
                if (!ApiClient.getInstance().isAppleLoginDisabled() && !blocked)
                {
                    preventDoubleClick = System.currentTimeMillis();
                    AppleLoginManager.getInstance().login();
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_CONTINUE_WITH_APPLE");
                }
            } else if (view.getId() == R.id.login_fragment_btn_back || view.getId() == R.id.login_fragment_btn_go_back)
            {
                // Both back ids lead here. As with forgot password, navigation waits 150 ms while
                // the keyboard is visible and then goes through openInitialAppStart.
                if (!blocked)
                {
                    preventDoubleClick = System.currentTimeMillis();
                    if (keyboardVisible)
                    {
                        // delay navigation while the keyboard is visible
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::openInitialAppStart, 150);
                    } else
                    {
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);
                    }
                }
            } else if (view.getId() == R.id.login_fragment_tv_generalterms)
            {
                if (blocked)
                {
                    break clickHandling;
                }
                preventDoubleClick = System.currentTimeMillis();
                Utils.openGeneralTerms(true);
            } else if (view.getId() == R.id.login_fragment_tv_privacy_policy)
            {
                if (blocked)
                {
                    break clickHandling;
                }
                preventDoubleClick = System.currentTimeMillis();
                Utils.openDataPrivacy(true);

            } else if (view.getId() == R.id.login_fragment_tv_terms_and_privacy_disclaimer)
            {
                // The disclaimer opens the general terms page, the same target as the terms link.
                if (blocked)
                {
                    break clickHandling;
                }
                preventDoubleClick = System.currentTimeMillis();
                Utils.openGeneralTerms(true);
            } else if (view.getId() == R.id.login_fragment_scroll_container)
            {
                // Container taps break without hiding the keyboard and, by the check after the
                // block, get no haptic feedback.
                break clickHandling;
            } else
            {
                Logger2.debug("LoginFragment", "startDebug:    LoginFragment - onClick() - unknown view was clicked");
                break clickHandling;
            }

            // Reached only by branches that did not break. These include blocked Google, Facebook,
            // Apple and back clicks and the Instagram branch, which still close the keyboard.
            if (BaseFragment.keyboardVisible) ViewManager.getInstance().hideKeyboard();
        }

        if (view.getId() != R.id.login_fragment_scroll_container)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    }

    /**
     * Runs for each view creation. Helpers are created on the first call and rebound to the fresh
     * views afterwards, and auto-validation is turned off only when the password helper is
     * created. The keyboard-request receiver registered here stays active through pauses until
     * onDestroyView.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        MainActivity.getInstance().warmUpKeyboard();

        Logger2.debug("LoginFragment", "onCreateView. hasCoupledUserInputHelper? " + hasCoupledUserInputHelper);
        mView = inflater.inflate(R.layout.fragment_login, container, false);

        mUserIdentityInputLayout = mView.findViewById(R.id.login_fragment_et_user_identity_input_layout);
        mUserIdentityEt = mView.findViewById(R.id.login_fragment_et_user_identity);

        mPasswordInputLayout = mView.findViewById(R.id.login_fragment_et_password_input_layout);
        mPasswordEt = mView.findViewById(R.id.login_fragment_et_password);
        // Caps the password input at 1000 characters.
        mPasswordEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

        mForgotPasswordBtn = mView.findViewById(R.id.login_fragment_tv_forgot_password);
        mContactSupportTV = mView.findViewById(R.id.login_fragment_tv_contact_support);

        mLoginBtn = mView.findViewById(R.id.login_fragment_btn_login);
        mLoginUnvalidatedUserButton = mView.findViewById(R.id.login_fragment_btn_login_unvalidated_user);
        mContinueWithGoogleBtn = mView.findViewById(R.id.login_fragment_btn_continue_with_google);
        mContinueWithFacebookBtn = mView.findViewById(R.id.login_fragment_btn_continue_with_facebook);
        mContinueWithInstagramBtn = mView.findViewById(R.id.login_fragment_btn_continue_with_instagram);
        mContinueWithAppleBtn = mView.findViewById(R.id.login_fragment_btn_continue_with_apple);
        mGeneralTermsTV = mView.findViewById(R.id.login_fragment_tv_generalterms);
        mPrivacyPolicyTV = mView.findViewById(R.id.login_fragment_tv_privacy_policy);
        mTermsAndPrivacyDisclaimerTV = mView.findViewById(R.id.login_fragment_tv_terms_and_privacy_disclaimer);

        mAnchorEt = mView.findViewById(R.id.login_fragment_et_anchor);

        mScrollContainerLayout = mView.findViewById(R.id.login_fragment_scroll_container);

        mGoBackBtn = mView.findViewById(R.id.login_fragment_btn_go_back);

        LottieAnimationView mIdentityIndicatorLottie = mView.findViewById(R.id.login_fragment_useridentity_checked_indicator_lottie);
        LottieAnimationView mPasswordIndicatorLottie = mView.findViewById(R.id.login_fragment_password_checked_indicator_lottie);


        if (mUserIdentityInputHelper == null)
        {
            mUserIdentityInputHelper = new UserInputHelper(mUserIdentityEt, mIdentityIndicatorLottie, 1, mUserIdentityInputLayout, this);

        }
        else
        {
            mUserIdentityInputHelper.bind(mUserIdentityEt, mIdentityIndicatorLottie, 1, mUserIdentityInputLayout, this);

        }


        if (mPasswordInputHelper == null)
        {
            mPasswordInputHelper = new UserInputHelper(mPasswordEt, mPasswordIndicatorLottie, 3, mPasswordInputLayout, this);
            mPasswordInputHelper.setAutoValidate(false);
        }else
        {
            mPasswordInputHelper.bind(mPasswordEt, mPasswordIndicatorLottie, 3, mPasswordInputLayout, this);
        }
        // Rebuilds the link between the helpers on a recreated view if coupling was active before.
        if (hasCoupledUserInputHelper)
        {
            mUserIdentityInputHelper.setLinkedHelper(mPasswordInputHelper);
            mPasswordInputHelper.setLinkedHelper(mUserIdentityInputHelper);
        }


        // Login starts disabled until onValid sees both helpers in state 3, and every social
        // button starts hidden.
        mLoginBtn.setEnabled(false);
        mContinueWithFacebookBtn.setVisibility(View.GONE);
        mContinueWithInstagramBtn.setVisibility(View.GONE);
        mContinueWithGoogleBtn.setVisibility(View.GONE);
        mContinueWithAppleBtn.setVisibility(View.GONE);



        mUserIdentityEt.setHint(R.string.regflow_login_tile_username_or_email_input_label);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mOpenKeyboardReceiver,
                new IntentFilter("NOTIF_FRAGMENT_OPEN_KEYBOARD_DESIRED"));

        return mView;

    }

    /**
     * Prefills the identity field from the "username" extra with no animation delay. A missing
     * extra yields null, which setUsername ignores.
     */
    private final BroadcastReceiver mOpenKeyboardReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isDetached() || isRemoving()) return;
            String enteredEmailOrNick = intent.getStringExtra("username");
            setUsername(enteredEmailOrNick, false);
        }
    };

    @Override
    public void onDestroy()
    {
        Logger2.debug("LoginFragment", "startDebug:    LoginFragment - onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {

        // The fields are made unfocusable before focus is cleared, so none of the three can be
        // picked to take focus again while the view is torn down.
        if (mUserIdentityEt != null)
        {
            mUserIdentityEt.setFocusable(false);
            mUserIdentityEt.setFocusableInTouchMode(false);
        }
        if (mPasswordEt != null)
        {
            mPasswordEt.setFocusable(false);
            mPasswordEt.setFocusableInTouchMode(false);
        }
        if (mAnchorEt != null)
        {
            mAnchorEt.setFocusable(false);
            mAnchorEt.setFocusableInTouchMode(false);
        }

        if (mUserIdentityEt != null)
        {
            mUserIdentityEt.clearFocus();
        }
        if (mPasswordEt != null)
        {
            mPasswordEt.clearFocus();
        }
        if (mAnchorEt != null)
        {
            mAnchorEt.clearFocus();
        }

        // Removes the receiver registered in onCreateView, pairing their lifetimes with the view.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mOpenKeyboardReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        final ViewManager viewManager = ViewManager.getInstance();
        if (viewManager != null)
        {
            // Hides the keyboard when ViewManager is available, so it does not stay open after the
            // fragment leaves.
            viewManager.hideKeyboard();
        }
        super.onDetach();
    }

    @Override
    public void onFocusChange(View view, boolean b)
    {
        // Only focus gains are handled. They pass clicked=true, so the anchor branch also requests
        // the keyboard.
        if (b)
        {
            Logger2.debug("LoginFragment", "focusDebug - onFocusChange hasFocus");
            handleEditTextFocus(view, true);
        }
    }

    @Override
    public void onPause()
    {
        // Clears ViewManager's pending state before listeners are removed; onStop repeats the
        // reset.
        ViewManager.getInstance().resetPendingState();

        Logger2.debug("LoginFragment", "startDebug:    LoginFragment - onPause()");
        unregisterListeners();


        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Order matters. The anonymous button text and listeners come first, then a pending
        // password clear, then the one-time "username" argument. Last, the helpers are either
        // re-coupled or validated against the current text.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving())
        {
            Logger2.debug("LoginFragment", "startDebug:    LoginFragment - onResume()");
            updateAnonButtonText();
            registerListeners();
            clearPassword();

            Bundle args = getArguments();
            if (args != null)
            {
                // prefill the user identity field with the passed username, if any
                String enteredEmailOrUsername = args.getString("username", null);
                // Nulls the argument after reading it, so later resumes do not prefill the name
                // again. setUsername ignores null.
                getArguments().putString("username", null);
                setUsername(enteredEmailOrUsername, true);
            }
            // setup UserInputHelpers
            if (hasCoupledUserInputHelper)
            {
                restoreCoupledInputs();
            } else
            {
                // Without coupling, checkText runs on each field's current text, so the login
                // button reflects restored or prefilled values.
                if (mUserIdentityEt.getText() != null)
                {
                    mUserIdentityInputHelper.checkText(mUserIdentityEt.getText().toString());
                }

                if (mPasswordEt.getText() != null)
                {
                    mPasswordInputHelper.checkText(mPasswordEt.getText().toString());
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        ViewManager.getInstance().resetPendingState();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        // When the main activity's logo layout exists, its transition is set and run to the end.
        if (MainActivity.getInstance().initialAppLogoLayout != null)
        {
            MainActivity.getInstance().initialAppLogoLayout.setTransition(R.id.activity_main_scene_transition_to_end_without_progbar);


            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
        }

        // Each social button is labelled with the shared continue_with_siwp format and its
        // provider name.
        mContinueWithGoogleBtn.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.google)));
        mContinueWithAppleBtn.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.apple)));
        mContinueWithFacebookBtn.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.facebook)));
        mContinueWithInstagramBtn.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.instagram)));


    }

    private final BroadcastReceiver mApiReceiverLoginFragment = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isDetached() || isRemoving())
            {
                return;
            }
            // Refreshes the anonymous button text when the anonymous-username request finishes,
            // unless the fragment is detached or being removed.
            updateAnonButtonText();
        }

    };

    private final BroadcastReceiver mApiLoginAuthenticatedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isDetached() || isRemoving())
            {
                return;
            }
        }

    };

    private final BroadcastReceiver mErrorReceiverLoginFragment = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only while the activity is alive and the fragment attached; otherwise the error
            // is only reported.
            if (MainActivity.getInstance().isActivityAlive() && getContext() != null && !isDetached() && !isRemoving())
            {
                // Only errors for the LoginUser request are handled; errors for other requests are
                // ignored here.
                if ((DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code") == DataServiceGlobals.RequestIdentifier.LoginUser)
                {
                    if (mPasswordEt != null && mPasswordEt.getContext() != null)
                    {
                        // Unlocks the fields locked by the login click and hides its splash
                        // screen. It then re-links the helpers and shows the login-failed
                        // notification built by the args factory.
                        mPasswordInputHelper.applyState(4);
                        mUserIdentityInputHelper.applyState(4);

                        ViewManager.getInstance().hideSplashScreen(false);

                        restoreCoupledInputs();
                        final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().loginFailedArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notificationArgs);
                    } else
                    {
                        ErrorReporter.report(new Throwable("api error received in LoginFragment, but passwordEt was not usable"), "api error received in LoginFragment, but passwordEt was not usable");
                    }


                }
            } else
            {
                ErrorReporter.report(new Throwable("api error received in LoginFragment while UI was not available"), "api error received in LoginFragment while UI was not available");
            }
        }

    };
}
