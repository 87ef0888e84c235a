/*
 * Runs the forgot-password screen, where the user enters an email address. A UserInputHelper
 * validates it and reports back through the StateListener methods, which enable or disable the
 * reset button. Listeners and the error receiver exist only between onResume and onPause, and a
 * reset-request error broadcast puts the helper into state 4. Focus on the email field is routed
 * through a hidden anchor EditText: the anchor takes focus first and opens the keyboard, and
 * onKeyboardShown then moves focus back to the field stored in nextFocusId.
 */
package ui.forgotpassword;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.ViewManager;
import com.google.android.material.textfield.TextInputLayout;

import dating.tindoo.app.R;

import text.StringUtils;

import app.util.Logger2;
import app.util.Utils;

import org.springframework.http.HttpStatus;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener,  UserInputHelper.StateListener
{
	private static final String TAG = "ForgotPasswordFragment";

	protected View rootView = null;
	private TextInputLayout inputLayout;
	private CustomBackgroundTextInputEditText emailField;
	private EditText anchorEditText;
	private CustomBackgroundButton resetButton;
	private UserInputHelper inputController;
	/**
	 * Id of the view to refocus once the keyboard is up. 0 means nothing is pending, and -1 marks
	 * the focus change caused by onKeyboardShown itself so that handleFocus resets it to 0.
	 */
	private int nextFocusId;
	private boolean keyboardDelayEnabled = true;
	private int layoutHeight;
	private ConstraintLayout scrollContainer;
	private ScrollView scrollView;


	/**
	 * Acts only when the broadcast carries an error code, concerns a reset-password request and
	 * the activity is still alive; other API errors are ignored.
	 */
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DataServiceGlobals.RequestIdentifier requestCode = (RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
			HttpStatus errorCode = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");

			if (errorCode != null && requestCode == RequestIdentifier.RequestResetPassword && MainActivity.getInstance().isActivityAlive())
			{
				inputController.applyState(4);
			}
		}
	};
	private CustomBackgroundButton backButton;


	/**
	 * Called from onResume after onCreateView, so inputController is already built; it is the only
	 * reference here used without a null check.
	 */
	private void registerListeners()
	{
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

		if (emailField != null)
		{
			emailField.setOnFocusChangeListener(this);
			emailField.setOnClickListener(this::handleEmailClick);
			emailField.setOnEditorActionListener(this::onEmailEditorAction);
		}

		inputController.attach();

		if (anchorEditText != null)
		{
			anchorEditText.setOnFocusChangeListener(this);
		}


		if (resetButton != null)
		{
			resetButton.setOnClickListener(this);
		}

		if (backButton != null)
		{
			backButton.setOnClickListener(this);
		}
	}

	/**
	 * Undoes registerListeners step for step; called from onPause, so no callbacks reach the
	 * fragment while it is not resumed.
	 */
	private void unregisterListeners()
	{
		if (MyApplication.getInstance().getApplicationContext() != null)
		{
			LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(errorReceiver);
		}

		if (emailField != null)
		{
			emailField.setOnFocusChangeListener(null);
			emailField.setOnClickListener(null);
			emailField.setOnEditorActionListener(null);
		}

		inputController.detach();

		if (anchorEditText != null)
		{
			anchorEditText.setOnFocusChangeListener(null);
		}

		if (resetButton != null)
		{
			resetButton.setOnClickListener(null);
		}

		if (backButton != null)
		{
			backButton.setOnClickListener(null);
		}
	}

	/**
	 * Example with the anchor visible: tapping the email field sets nextFocusId to the field's id
	 * and focuses the anchor. The anchor's focus call shows the keyboard and posts
	 * onKeyboardShown, which sets -1 and refocuses the field; that last call finds -1 and resets
	 * it to 0.
	 */
	private void handleFocus(@NonNull View view, boolean fromHandleClick)
	{
		// Without a usable anchor no focus routing happens; an empty field's text is simply passed
		// to checkText.
		if (anchorEditText == null || anchorEditText.getVisibility() == View.GONE)
		{
			if (StringUtils.isEmpty(inputController.getText()))
			{
				inputController.checkText(inputController.getText());
			}
		}
		else if ((fromHandleClick || view.hasFocus()))
		{
			// The anchor forwards focus only when a target is pending; a direct focus on it while
			// nextFocusId is 0 does nothing.
			if (view.getId() == anchorEditText.getId())
			{
				if (nextFocusId != 0)
				{
					if (ViewManager.getInstance().getInputMethodManager() != null) {
						ViewManager.getInstance().getInputMethodManager().showSoftInput(view,0);
					}

					view.postDelayed(this::onDelayedKeyboardOpen, keyboardDelayEnabled ? DeviceConstants.getDefaultDelay() : 0);
				}
			}
			else if (nextFocusId == 0)
			{
				nextFocusId = view.getId();

				if (view instanceof EditText)
				{
					Logger2.debug(TAG, "focusDebug - currentView instanceof EditText");

					try
					{
						// Copying the input type and IME options makes the keyboard opened for the
						// anchor match the one the target field needs.
						anchorEditText.setInputType(((EditText) view).getInputType());
						anchorEditText.setImeOptions(((EditText) view).getImeOptions());

						if (((EditText) view).getText() == null || ((EditText) view).getText().length() == 0)
						{
							inputController.applyState(1);
						}
					}
					catch (Throwable t)
					{
						ErrorReporter.report(t);
					}
				}

				// The delay is skipped only when this call came from the click path while the
				// keyboard is already showing.
				keyboardDelayEnabled = fromHandleClick || !BaseFragment.keyboardVisible;

				Logger2.debug(TAG, "focusDebug - etAnchor.requestFocus()");
				anchorEditText.requestFocus();
			}
			else if (nextFocusId == -1)
			{
				nextFocusId = 0;
			}
		}
		else
		{
			Logger2.debug(TAG, "focusDebug - handleEditTextsFocussing ignored");
		}

		// Runs after every branch, so state 4 with the keyboard up always leads to a scroll check.
		if (BaseFragment.keyboardVisible && inputController.getState() == 4)
		{
			scrollToVisibleInput(true);
		}
	}

	private void handleEmailClick(View v)
	{
		handleFocus(v, false);
	}

	/**
	 * Every action is reported as consumed. Only GO acts, by clicking the reset button, so the
	 * same validation in onClick applies.
	 */
	private boolean onEmailEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		if (actionId == EditorInfo.IME_ACTION_GO)
		{
			resetButton.performClick();
		}

		return true;
	}

	private void onDelayedKeyboardOpen()
	{
		onKeyboardShown();
	}

	/**
	 * Runs 75 ms after the keyboard is hidden, so it rechecks that the activity and fragment are
	 * still live before going back.
	 */
	private void goBackDelayed()
	{
		if (MainActivity.getInstance().isActivityAlive() && !isDetached() && !isRemoving())
		{
			MainActivity.getInstance().onBackPressed();
		}
	}

	private void scrollEditorBy(int px)
	{
		if (!isDetached() && !isRemoving())
		{
			scrollView.smoothScrollBy(0, px);
		}
	}

	/**
	 * getLocalVisibleRect returns false when no part of the reset button is on screen. Only then
	 * does the view scroll down by one text-input height, after 200 ms when animated.
	 */
	private void scrollToVisibleInput(boolean animateScroll)
	{
		Rect scrollBounds = new Rect();

		scrollView.getHitRect(scrollBounds);

		final int scrollPx = resetButton.getLocalVisibleRect(scrollBounds) ? 0 : MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_textinput_height);

		if (scrollPx != 0)
		{
			scrollView.postDelayed(() -> scrollEditorBy(scrollPx), animateScroll ? 200 : 0);
		}
	}

	private void setResetEnabled(boolean enabled)
	{
		if (resetButton != null && MainActivity.getInstance().isActivityAlive())
		{
			resetButton.setEnabled(enabled);
		}
	}

	@Override
	public void onKeyboardShown()
	{
		Logger2.debug(TAG, "focusDebug - handleEditTextsFocussing onKeyboardOpen. nextFocusId: " + nextFocusId);

		// Moves focus only if the pending target is the email field and the field is not already
		// focused. Setting -1 first lets the resulting handleFocus call recognise this focus
		// change and end the cycle.
		if (nextFocusId == emailField.getId() && !emailField.hasFocus())
		{
			nextFocusId = -1;
			emailField.requestFocus();
		}

		if (inputController.getState() == 4)
		{
			scrollToVisibleInput(true);
		}
	}

	@Override
	public void onEmptyFocused(int type)
	{
		setResetEnabled(false);
	}

	@Override
	public void onEmptyUnfocused(int type)
	{
		setResetEnabled(false);
	}

	@Override
	public void onValid(int type)
	{
		setResetEnabled(true);
	}

	/**
	 * Besides disabling reset, it scrolls so the reset button comes into view.
	 */
	@Override
	public void onInvalid(int type)
	{
		setResetEnabled(false);

		scrollToVisibleInput(true);
	}

	@Override
	public void onValidating(int type)
	{
		setResetEnabled(false);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.forgot_password_fragment_btn_reset_password)
		{
			if (emailField != null)
			{
				// Tabs and line breaks are stripped before validation; an invalid address sends
				// nothing.
				String email = UserInputHelper.removeTabsAndLineBreaks(emailField.getText().toString());

				if (UserInputHelper.isValidEmail(email))
				{
					// The keyboard is hidden only when a network is available and the activity is
					// alive, but the request is sent for any valid address.
					if (Utils.isNetworkConnectedOrConnecting() && MainActivity.getInstance().isActivityAlive())
					{
						ViewManager.getInstance().hideKeyboard();
					}

					DataService.getInstance().requestPasswordReset(email);
				}
			}
		}
		else if (view.getId() == R.id.forgot_password_fragment_btn_back || view.getId() == R.id.forgot_password_fragment_btn_go_back)
		{
			// With the keyboard up, it is hidden first and the back press follows 75 ms later;
			// otherwise back is pressed at once.
			if (BaseFragment.keyboardVisible)
			{
				ViewManager.getInstance().hideKeyboard();
				new Handler(Looper.getMainLooper()).postDelayed(this::goBackDelayed, 75);
			}
			else
			{
				MainActivity.getInstance().onBackPressed();
			}
		}

		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		// layoutHeight survives view recreation, so the listener is added only until a nonzero
		// height has been recorded. It removes itself on the first layout with a positive height
		// and keeps listening otherwise.
		if (layoutHeight == 0)
		{
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					layoutHeight = rootView.getHeight();

					if (layoutHeight > 0)
					{
						rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}

		LottieAnimationView indicator = rootView.findViewById(R.id.forgot_password_fragment_checked_indicator_lottie);
		inputLayout = (TextInputLayout) rootView.findViewById(R.id.forgot_password_fragment_et_user_identity_input_layout);
		emailField = (CustomBackgroundTextInputEditText) rootView.findViewById(R.id.forgot_password_fragment_et_email);
		resetButton = (CustomBackgroundButton) rootView.findViewById(R.id.forgot_password_fragment_btn_reset_password);
		anchorEditText = (EditText) rootView.findViewById(R.id.forgot_password_fragment_et_anchor);
		scrollContainer = (ConstraintLayout) rootView.findViewById(R.id.forgot_password_fragment_scroll_container);
		scrollView = (ScrollView) rootView.findViewById(R.id.forgot_password_fragment_sv);
		backButton = (CustomBackgroundButton) rootView.findViewById(R.id.forgot_password_fragment_btn_go_back);
		// The helper drives the email field, the Lottie indicator and the input layout, and calls
		// back into this fragment as its StateListener; state 0 is applied before the view is
		// returned.
		inputController = new UserInputHelper(emailField, indicator, 5, inputLayout, this);

		inputController.applyState(0);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		Logger2.debug(TAG, "startDebug:    ForgotPasswordFragment - onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Both fields lose focusability before their focus is cleared, so clearing focus cannot
		// hand it back to either of them during teardown.
		if (emailField != null)
		{
			emailField.setFocusable(false);
			emailField.setFocusableInTouchMode(false);
		}

		if (anchorEditText != null)
		{
			anchorEditText.setFocusable(false);
			anchorEditText.setFocusableInTouchMode(false);
		}

		if (emailField != null)
		{
			emailField.clearFocus();
		}

		if (anchorEditText != null)
		{
			anchorEditText.clearFocus();
		}

		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		ViewManager viewManager = ViewManager.getInstance();

		if (viewManager != null)
		{
			viewManager.hideKeyboard();
		}

		super.onDetach();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus)
		{
			Logger2.debug(TAG, "focusDebug - onFocusChange hasFocus");
			handleFocus(view, true);
		}
	}

	@Override
	public void onPause()
	{
		Logger2.debug(TAG, "startDebug:    ForgotPasswordFragment - onPause()");
		unregisterListeners();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Listeners are registered only while the activity is running and the fragment is attached
		// and not being removed.
		if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving())
		{
			Logger2.debug(TAG, "startDebug:    ForgotPasswordFragment - onResume()");
			registerListeners();

			// Revalidates the current text on resume, passing null when the field has no text
			// object.
			if (this.emailField.getText() != null)
			{
				this.inputController.postValidateText(this.emailField.getText().toString());
			}
			else
			{
				this.inputController.postValidateText(null);
			}
		}
	}
}
