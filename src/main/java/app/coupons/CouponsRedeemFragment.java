/*
 * Shows one coupon code field with a redeem button that is enabled only while the input helper
 * reports the entered code as valid. Click and focus listeners and three local broadcast receivers
 * are attached in onResume and removed in onPause, so data service results are handled only while
 * the fragment is resumed. A validate result with a current date window and a positive amount
 * sends a redeem request for the returned code. A matching redeem result clears the field, and a
 * validate error disables the button. Focus on the code field is first moved to a hidden anchor
 * field and handed back after a delay.
 */
package app.coupons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import app.util.Logger2;

import org.springframework.http.HttpStatus;

public class CouponsRedeemFragment extends BaseFragment implements View.OnFocusChangeListener, UserInputHelper.StateListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is forwarded, so this path always passes true; a click on the field
        // is the only path that passes false.
        if (hasFocus) {
            handleFocusChange(v, true);
        }
    }

    private CustomBackgroundTextInputEditText codeEditText;
    private EditText anchorEditText;
    private Button redeemButton;
    private View rootView;
    /**
     * Height of the root view after layout; it stays 0 until a layout pass gives a positive
     * height, and the field outlives view recreation.
     */
    private int viewHeight;
    private UserInputHelper controller;
    /**
     * Focus redirect state: 0 means nothing is pending. A view id means focus is parked on the
     * anchor and should return to that view. -1 means onKeyboardShown has just returned focus, so
     * the next non-anchor focus event resets this to 0 instead of starting another redirect.
     */
    private int nextFocusId;
    /**
     * Decides whether handing focus back from the anchor waits the default device delay; it is
     * recomputed on every redirect.
     */
    private boolean nextFocusDelayed = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.coupons_redeem_layout, container, false);

        // Measured once per fragment instance. The listener removes itself only after it reads a
        // positive height, so until then it runs on every layout pass.
        if (viewHeight == 0) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewHeight = rootView.getHeight();

                    if (viewHeight > 0) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        codeEditText = rootView.findViewById(R.id.coupons_editText_code);
        // Passing false sets the right compound drawable to null, so the field starts without a
        // check icon.
        applyCheckIcon(codeEditText, false);
        anchorEditText = rootView.findViewById(R.id.coupons_et_anchor);
        redeemButton = rootView.findViewById(R.id.coupons_btn_redeem_coupon);

        final Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
                codeEditText.setText(args.getString(Identifiers.ParameterKeysIdentifiers.param1.name()));
            }
        }

        LottieAnimationView lav = rootView.findViewById(R.id.coupons_lav);

        // The helper is created once and put into state 0. Later views only rebind it, so its
        // existing state carries over when the view is recreated.
        if (controller == null) {
            controller = new UserInputHelper(codeEditText, lav, 8, null, this);
            controller.applyState(0);
        } else {
            controller.bind(codeEditText, lav, 8, null, this);
        }

        // Each new view starts with the button disabled; only onValid enables it.
        redeemButton.setEnabled(false);

        return rootView;
    }

    /**
     * Runs only while the main activity is alive. It hides the keyboard, empties the field and
     * disables the button.
     */
    private void clearCouponCode() {
        if (MainActivity.getInstance().isActivityAlive()) {

            final ViewManager baseMgr = ViewManager.getInstance();

            if (baseMgr != null) {
                baseMgr.hideKeyboard();
            }

            codeEditText.setText("");
            setRedeemEnabled(false);
        }
    }

    /**
     * SRC_ATOP tints the drawable with the complementary colour and keeps its shape. Bounds are
     * set by hand because setCompoundDrawables uses the drawable's current bounds. Passing false
     * clears the icon, and the other three positions are always cleared.
     */
    private void applyCheckIcon(EditText editText, boolean isValid) {
        Drawable drawable = getResources().getDrawable(R.drawable.check_icon);
        int color = getResources().getColor(R.color.lov_color_complementary_two);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        int h = drawable.getIntrinsicHeight();
        int w = drawable.getIntrinsicWidth();
        drawable.setColorFilter(filter);
        drawable.setBounds(0, 0, w, h);
        editText.setCompoundDrawables(null, null, isValid ? drawable : null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.log(CouponsRedeemFragment.class.getSimpleName(), "intentStartupDebug:    onResume");

        // Listeners are attached only if the activity is not finishing and the fragment is neither
        // detached nor being removed. A fragment that is leaving the screen therefore registers no
        // receivers.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            attachListeners();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger2.log(CouponsRedeemFragment.class.getSimpleName(), "intentStartupDebug:    onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        final ViewManager baseMgr = ViewManager.getInstance();

        if (baseMgr != null) {
            baseMgr.hideKeyboard();
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        // This is paired with attachListeners in onResume, so each receiver is registered for at
        // most one resume at a time.
        detachListeners();
        super.onPause();
    }

    /**
     * moves the focus back to the code edit text view if it was queued as the next focus target
     */
    @Override
    public void onKeyboardShown() {
        // Also reached from requestCodeFocus after the delay. nextFocusId is set to -1 before
        // requestFocus because the resulting focus event calls handleFocusChange for the code
        // field. With -1 that call resets the state to 0 instead of redirecting through the anchor
        // again.
        if (nextFocusId == codeEditText.getId() && !codeEditText.hasFocus()) {
            nextFocusId = -1;
            codeEditText.requestFocus();
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();

        if (this.toolbar != null) {
            toolbar.setTitle(R.string.checkout_voucher_tile_header);
        }
    }

    /**
     * Every helper state except valid disables the button. The id argument is ignored because
     * there is a single field.
     */
    @Override
    public void onEmptyFocused(int id) {
        setRedeemEnabled(false);
    }

    @Override
    public void onEmptyUnfocused(int id) {
        setRedeemEnabled(false);
    }

    @Override
    public void onInvalid(int id) {
        setRedeemEnabled(false);
    }

    @Override
    public void onValid(int id) {
        setRedeemEnabled(true);
    }

    @Override
    public void onValidating(int id) {
        setRedeemEnabled(false);
    }

    private void attachListeners() {
        // The receivers are final fields, so detachListeners unregisters the same instances that
        // are registered here.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(validateReceiver, new IntentFilter("NOTIF_API_Coupon_Code_Validate_Request_Finished"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(redeemReceiver, new IntentFilter("NOTIF_API_Coupon_Code_Redeem_Request_Finished"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

        if (codeEditText != null) {
            codeEditText.setOnFocusChangeListener(this);
            // A click on the field calls handleFocusChange with focus false, and it continues only
            // if the field already has focus.
            codeEditText.setOnClickListener(this::onCodeClick);
            codeEditText.setOnEditorActionListener(this::onCodeEditorAction);
        }

        if (anchorEditText != null) {
            anchorEditText.setOnFocusChangeListener(this);
        }

        if (redeemButton != null) {
            redeemButton.setOnClickListener(this::onRedeemClick);
        }

        if (controller != null) {
            controller.attach();
        }
    }

    private void detachListeners() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(validateReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(redeemReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(errorReceiver);

        if (codeEditText != null) {
            codeEditText.setOnFocusChangeListener(null);
            codeEditText.setOnClickListener(null);
            codeEditText.setOnEditorActionListener(null);
        }

        if (anchorEditText != null) {
            anchorEditText.setOnFocusChangeListener(null);
        }

        if (redeemButton != null) {
            redeemButton.setOnClickListener(null);
        }

        if (controller != null) {
            controller.detach();
        }
    }

    /**
     * Example: the user taps the code field while nextFocusId is 0. The field id is stored, the
     * anchor copies the field's input settings, nextFocusDelayed becomes true and the anchor takes
     * focus. That focus event calls this method again for the anchor. nextFocusId is non-zero
     * there, so the keyboard is shown on the anchor and requestCodeFocus is posted after the
     * default delay.
     */
    private void handleFocusChange(@NonNull final View focusedChanged, boolean focus) {
        Logger2.log(CouponsRedeemFragment.class.getSimpleName(), "handleEditTextsFocussing id: " + focusedChanged.getId() + " nextFocusId: " + nextFocusId + " focusChangedToTrue? " + focus + " nextFocusIsDelayed? " + nextFocusDelayed);

        // Without a visible anchor no redirect happens, and focus stays where the user put it.
        if (anchorEditText == null || anchorEditText.getVisibility() == View.GONE) {
            return;
        }

        // On the click path the method returns when the clicked view lacks focus; the focus
        // listener handles it once the view gains focus.
        if (!focus && !focusedChanged.hasFocus()) {
            Logger2.log(CouponsRedeemFragment.class.getSimpleName(), "handleEditTextsFocussing ignored");
            return;
        }

        if (focusedChanged.getId() != anchorEditText.getId()) {
            if (nextFocusId == 0) {
                nextFocusId = focusedChanged.getId();

                if (focusedChanged instanceof EditText) {
                    try {
                        // The keyboard opened for the anchor follows the anchor's input type and
                        // IME options, so they are copied from the target field. A failure here is
                        // reported instead of thrown.
                        anchorEditText.setInputType(((EditText) focusedChanged).getInputType());
                        anchorEditText.setImeOptions(((EditText) focusedChanged).getImeOptions());
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    }
                }

                // From a real focus gain the hand-back is always delayed. From a click on a
                // focused field with the keyboard already visible, the value is false and the
                // hand-back is posted with 0 delay.
                nextFocusDelayed = focus || !keyboardVisible;

                anchorEditText.requestFocus();
            } else if (nextFocusId == -1) {
                nextFocusId = 0;
            }
        } else {
            if (nextFocusId != 0) {
                if (ViewManager.getInstance().getInputMethodManager() != null && focus) {
                    ViewManager.getInstance().getInputMethodManager().showSoftInput(focusedChanged, 0);
                }

                // Posting on the view runs the hand-back on the UI thread after the delay.
                // onKeyboardShown then focuses the code field only if it is still the queued
                // target and does not already have focus.
                focusedChanged.postDelayed(this::requestCodeFocus, nextFocusDelayed ? DeviceConstants.getDefaultDelay() : 0);
            }
        }
    }

    private void onRedeemClick(View v) {
        // Sends the trimmed field text for redemption; the result comes back through
        // redeemReceiver or errorReceiver.
        DataService.getInstance().redeemCoupon(codeEditText.getText().toString().trim());
    }

    private void onCodeClick(View v) {
        handleFocusChange(v, false);
    }

    /**
     * Every editor action is consumed. Only GO clicks the button, and only while the button is
     * enabled, so the keyboard cannot get around the validity check.
     */
    private boolean onCodeEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                if (redeemButton.isEnabled()) {
                    redeemButton.performClick();
                }

                return true;
        }
        return true;
    }

    private void requestCodeFocus() {
        onKeyboardShown();
    }

    /**
     * @param enabled if the redeemButton should be clickable
     */
    private void setRedeemEnabled(boolean enabled) {
        // Returns early when the button is missing, already in the requested state or has no
        // context.
        if (this.redeemButton == null || this.redeemButton.isEnabled() == enabled || this.redeemButton.getContext() == null) {
            return;
        }

        this.redeemButton.setEnabled(enabled);
    }

    private final BroadcastReceiver validateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                final Object response = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

                if (response != null && response instanceof CouponCodeResponse) {
                    CouponCodeResponse validateReponse = (CouponCodeResponse) response;
                    long now = ApiClient.getInstance().getServerTime(true);

                    // Server time is checked strictly inside the window. Example: from 1000, to
                    // 5000, now 3000 and amount 5 passes; now equal to 5000 fails.
                    if (!validateReponse.getCode().equals("400") &&
                            validateReponse.getValidToDate() != null &&
                            validateReponse.getValidFromDate() != null &&
                            validateReponse.getValidFromDate().getTime() < now &&
                            validateReponse.getValidToDate().getTime() > now && validateReponse.getAmount() > 0) {

                        // Only the UI update depends on the activity being alive; the redeem
                        // request below is sent either way.
                        if (MainActivity.getInstance().isActivityAlive()) {
                            setRedeemEnabled(false);
                            controller.applyState(3);
                        }

                        DataService.getInstance().redeemCoupon(validateReponse.getCode());
                    }
                }
            }
        }
    };

    private final BroadcastReceiver redeemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                final Object response = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                // Also requires a cached current user before the response is considered.
                if (response instanceof CouponCodeResponse && DataCachingManager.getInstance().getCurrentUser() != null) {

                    CouponCodeResponse redeemResponse = (CouponCodeResponse) response;

                    // Same checks as the validate receiver, but against the device clock instead
                    // of server time.
                    if (!redeemResponse.getCode().equals("400") &&
                            redeemResponse.getValidToDate() != null &&
                            redeemResponse.getValidFromDate() != null &&
                            redeemResponse.getValidFromDate().getTime() < System.currentTimeMillis() &&
                            redeemResponse.getValidToDate().getTime() > System.currentTimeMillis() && redeemResponse.getAmount() > 0) {

                        clearCouponCode();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            var reqCode = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
            var errorCode = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");
            // Reacts only to errors tagged as the validate request that carry a status; errors
            // from other requests are ignored here.
            if (errorCode != null && reqCode == DataServiceGlobals.RequestIdentifier.CouponCodeValidate && MainActivity.getInstance().isActivityAlive()) {
                setRedeemEnabled(false);
                controller.applyState(4);
            }
        }
    };
}
