/*
 * Collects the user's age during registration in two ways: through a seek arc or slider whose
 * pixel position, from 0 to the screen width, maps to an age from 18 to 99, and through a
 * date-of-birth field driven by a birthday picker and an input validator. onCreate measures the
 * screen width and onCreateView binds the views and sets their ranges. onResume attaches the
 * listeners, restores any stored birth date and may schedule a hint animation on the arc, and
 * onPause detaches the listeners again. Age and progress are written to the shared registration
 * singleton as they change, and Next stays disabled until an age is picked by touch or the birth
 * date validates.
 */
package app.registration.age;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.SeekArc;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import app.notifications.MyNotificationManager;
import app.ui.BirthdayPickerHelper;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.Date;

public class RegistrationAgeFragment extends BaseFragment implements View.OnClickListener, UserInputHelper.StateListener, BirthdayPickerHelper.OnBirthdayPickedListener {

    // We need to store the current age presented in the UI
    private TextView ageLabel;
    private SeekArc ageArc;
    private Slider ageSlider;
    private int lastProgress = -1;
    /**
     * Last position handled by either the arc or the slider handler; starting at -1 makes it
     * differ from any position in the 0..screenWidth range.
     */
    private float lastSliderValue = -1;
    /**
     * Age derived from the last handled position; it stays 18 until a handler runs.
     */
    private int age = 18;
    /**
     * Starting position applied to both controls in onCreateView; when it is 0 the hint animation
     * reverses back to it after reaching its target.
     */
    private int initialProgress;
    /**
     * Kept so the arc handler can tell animated progress apart from user drags while the animation
     * runs.
     */
    private ObjectAnimator ageAnimator;
    /**
     * Set by AgeAnimatorListener when the hint completes without being cancelled; onResume then no
     * longer schedules it.
     */
    boolean animationEnded;
    protected View rootView = null;

    private TextInputLayout dobInputLayout;
    private CustomBackgroundTextInputEditText dobInput;
    /**
     * Validates the date-of-birth field and reports back through the StateListener callbacks; it
     * is created once and rebound if the view is recreated.
     */
    private UserInputHelper datePicker;
    private CustomBackgroundButton nextButton, backButton;

    /**
     * Display width in pixels, measured in onCreate; it is both the arc maximum and the slider's
     * upper bound, so it also sets how many pixels one age step spans.
     */
    private int screenWidth;

    /**
     * Shows the birthday dialog, holds the chosen date and reports each pick through
     * onBirthDateSelected.
     */
    private BirthdayPickerHelper agePicker;

    // Track whether age has been selected or not
    private boolean ageSelected = false;

    /**
     * Runs the hint 600 ms later, posted on the root view; nothing is scheduled without a view or
     * when the arc already sits at the target.
     */
    private void scheduleProgressAnimation(SeekArc ageArc, int toProgressMax) {
        if (rootView != null) {
            if (ageArc.getProgress() != toProgressMax) {

                rootView.postDelayed(() -> animateProgress(ageArc, toProgressMax),
                        600
                );
            }
        }
    }

    /**
     * Wires the slider, arc, buttons and date field to this fragment and attaches the validator;
     * it is called from onResume and undone by detachListeners in onPause.
     */
    private void attachListeners5() {
        if (ageSlider != null && ageLabel != null) {
            ageSlider.addOnChangeListener(this::onSliderValueChanged);
            ageSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {
                    ageSlider.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    ageSlider.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            });
        }

        if (ageArc != null && ageLabel != null) {
            ageArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                    // Progress is stored on every callback, including frames from the hint
                    // animation, before the change check.
                    BasicRegistrationInformation.getInstance().setAgeProgress(progress);

                    // Runs on a new position, or on a repeated one if the user touches before any
                    // age was chosen, so a first tap on the current spot still counts as a
                    // selection.
                    if (lastSliderValue != progress || (fromUser && !ageSelected)) {
                        lastSliderValue = (float) progress;
                        age = computeAge(progress);

                        Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    attachListeners() - SeekArcChangeListener - onProgressChanged - progress = " + progress + " ; age = " + age + " ; fromUser = " + fromUser);

                        // Show a nicer label based on your seekArc position
                        String str = String.format(MyApplication.getInstance()
                                .getString(R.string.age_in_years), age);

                        ageLabel.setText(str);

                        // Only user drags made while no animator runs commit the age and may
                        // unlock Next; animated progress only moves the label.
                        if (fromUser && (ageAnimator == null || !ageAnimator.isRunning())) {

                            BasicRegistrationInformation.getInstance().setAge(age);
                            if (!ageSelected) {
                                ageSelected = true;
                                setNextEnabled(true);

                                Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    attachListeners() - SeekArcChangeListener - onProgressChanged - progress = " + progress + " ; lastProgress = " + lastProgress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {
                    seekArc.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                    seekArc.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(RegistrationAgeFragment.this);
        }

        if (backButton != null) {
            backButton.setOnClickListener(RegistrationAgeFragment.this);
        }

        if (dobInput != null) {
            dobInput.setOnClickListener(RegistrationAgeFragment.this);
        }

        // This attach must stay paired with the detach in detachListeners.
        datePicker.attach();
    }

    /**
     * Clears every listener that attachListeners5 set, so a paused fragment gets no callbacks from
     * its views.
     */
    private void detachListeners() {
        if (ageArc != null) {
            ageArc.setOnSeekArcChangeListener(null);
        }

        if (ageSlider != null) {
            ageSlider.clearOnChangeListeners();
            ageSlider.clearOnSliderTouchListeners();
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(null);
        }

        if (backButton != null) {
            backButton.setOnClickListener(null);
        }

        if (dobInput != null) {
            dobInput.setOnClickListener(null);
        }

        datePicker.detach();
    }

    /**
     * Example on a 1080 px wide screen: one step is 1080 / 81 ≈ 13.33 px, so progress 324 gives
     * 24.3, rounded to 24, for age 42, and progress 1080 gives 81 steps, age 99. The clamp keeps
     * results within 18 to 99.
     */
    private int computeAge(float progress) {
        int base = 18;

        // Map progress across the screen width onto 81 one-year steps, then round.
        float increments = progress / (screenWidth / 81.0f);
        int extraAge = Math.round(increments);
        int age = base + extraAge;
        return Math.min(99, Math.max(18, age));
    }

    private void animateProgress(final SeekArc ageArc, final int toProgressMax) {
        try {
            // Animates the arc's progress property by name from its current value to the target
            // over 400 ms.
            ageAnimator = ObjectAnimator.ofInt(ageArc, "progress", toProgressMax);
            ageAnimator.setDuration(400);

            // Repeat the animation only once if no progress has been set at the start of the fragment (if user has not modified age)
            if (initialProgress == 0) {
                // With one reverse repeat the arc goes out to the target and back, 800 ms in
                // total.
                ageAnimator.setRepeatCount(1);
                ageAnimator.setRepeatMode(ValueAnimator.REVERSE);
            }

            ageAnimator.setInterpolator(new DecelerateInterpolator());
            ageAnimator.start();

            // The listener sets animationEnded only on a natural end, so a cancelled hint is
            // scheduled again on the next resume.
            ageAnimator.addListener(
                    new AgeAnimatorListener(RegistrationAgeFragment.this)
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors the arc handler for the slider, but shows the bare number and commits the age on any
     * user change, whether or not the animator runs.
     */
    private void onSliderValueChanged(Slider slider, float value, boolean fromUser) {
        // value is the slider’s position in [0..screenWidth]
        BasicRegistrationInformation.getInstance().setAgeProgress((int) value);

        if (lastSliderValue != value || (fromUser && !ageSelected)) {
            lastSliderValue = value;
            age = computeAge(value);

            Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    attachListeners() - SeekArcChangeListener - onProgressChanged - progress = " + value + " ; age = " + age + " ; fromUser = " + fromUser);

            ageLabel.setText(String.valueOf(age));

            if (fromUser) {
                BasicRegistrationInformation.getInstance().setAge(age);
                if (!ageSelected) {
                    ageSelected = true;
                    setNextEnabled(true);
                }
            }
        }
    }

    /**
     * An empty date field, focused or not, keeps Next disabled.
     */
    @Override
    public void onEmptyFocused(int context) {
        setNextEnabled(false);
    }

    @Override
    public void onEmptyUnfocused(int context) {
        setNextEnabled(false);
    }

    @Override
    public void onValid(int context) {
        // Evaluates as (validator present and in state 3) or context 6; 6 is the context this
        // fragment registers for the date field, so every valid report for that field passes.
        if (datePicker != null && datePicker.getState() == 3 || context == 6) {
            // Dismiss any notifications once the date of birth is valid
            MyNotificationManager.getInstance().dismissAll();
            setNextEnabled(true);
        }
    }

    /**
     * Next stays disabled while validation is in progress.
     */
    @Override
    public void onValidating(final int context) {
        setNextEnabled(false);
    }

    /**
     * Enabled/disables the "Next" button on the fragment.
     *
     * @param enabled boolean - whether to set the next button to enabled or disabled
     */
    private void setNextEnabled(boolean enabled) {
        if (nextButton != null) {
            // Only toggles on a real change, and only while the fragment has a context and the
            // main activity reports itself alive.
            if (nextButton.isEnabled() != enabled && getContext() != null && MainActivity.getInstance().isActivityAlive()) {
                nextButton.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Next stores the picked birth date, if any, before advancing; the slider or arc age was
        // already stored during selection.
        if (v.getId() == R.id.registration_2nd_step_age_fragment_btn_next) {
            if (agePicker.getBirthDate() != null) {
                BasicRegistrationInformation.getInstance().setDateOfBirth(agePicker.getBirthDate());
            }

            BasicRegistrationInformation.getInstance().startNextRegistrationStep2();

        } else if (v.getId() == R.id.registration_2nd_step_age_fragment_btn_back || v.getId() == R.id.registration_2nd_step_age_fragment_btn_go_back) {
            // Both back button ids lead to the gender page.
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER, null);

        } else if (v.getId() == R.id.registration_2nd_step_age_fragment_et_dob_picker) {
            if (agePicker != null) {
                agePicker.showPicker();
            }
        }

        // Every click, matched or not, gives haptic feedback.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    SecondRegistrationStepAgeFragment - onCreate()");

        // Width is read before any view exists because onCreateView needs it for the control
        // ranges.
        DisplayMetrics displayMetrics = MyApplication.getInstance().getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        agePicker = new BirthdayPickerHelper(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    SecondRegistrationStepAgeFragment - onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_reg_flow_layout_2_age, container, false);

        // Get the reference to the nextButton, to set it enabled or disabled as needed
        nextButton = rootView.findViewById(R.id.registration_2nd_step_age_fragment_btn_next);
        backButton = rootView.findViewById(R.id.registration_2nd_step_age_fragment_btn_go_back);
        dobInputLayout = rootView.findViewById(R.id.registration_2nd_step_age_fragment_dob_picker_input_layout);
        dobInput = rootView.findViewById(R.id.registration_2nd_step_age_fragment_et_dob_picker);
        LottieAnimationView dobIndicator = rootView.findViewById(R.id.registration_2nd_step_age_fragment_indicator_lottie_dob);
        ageLabel = rootView.findViewById(R.id.registration_2nd_step_age_fragment_tv_age);
        ageArc = rootView.findViewById(R.id.registration_2nd_step_age_fragment_seek_arc_age);
        ageSlider = rootView.findViewById(R.id.registration_2nd_step_age_fragment_slider_age);

        // The validator outlives the view: the first view builds it with auto-validation off, and
        // later views are rebound to it with the same context 6.
        if (datePicker == null) {
            datePicker = new UserInputHelper(dobInput, dobIndicator, 6, dobInputLayout, RegistrationAgeFragment.this);
            datePicker.setAutoValidate(false);

        } else {
            datePicker.bind(dobInput, dobIndicator, 6, dobInputLayout, RegistrationAgeFragment.this);
        }

        if (ageArc != null) {
            // Arc and slider share the 0..screenWidth range, so computeAge treats both positions
            // the same way.
            ageArc.setMax(screenWidth);
            ageArc.setProgress(initialProgress);
        }

        if (ageSlider != null) {
            ageSlider.setValueFrom(0.0f);
            ageSlider.setValueTo((float) screenWidth);
            ageSlider.setValue((float) initialProgress);
        }

        /* Disable nextButton until user selects age */
        nextButton.setEnabled(false);

        return rootView;
    }

    @Override
    public void onPause() {

        Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    SecondRegistrationStepAgeFragment - onPause()");

        // Listeners go before super.onPause, and the resize mode set next undoes the pan mode that
        // onResume applies.
        detachListeners();

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Work is skipped when the activity is finishing or the fragment is detached or being
        // removed.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {

            Logger2.log("SecondRegistrationStepAgeFragment", "startDebug:    SecondRegistrationStepAgeFragment - onResume()");
            Logger2.log("SecondRegistrationStepAgeFragment", "facebookDebug:    SecondRegistrationStepAgeFragment - onResume()");

            attachListeners5();

            // A birth date already in the registration data refills the field and counts as a
            // selection, so Next is enabled without touching the arc.
            if (BasicRegistrationInformation.getInstance().getDateOfBirth() != null) {
                onBirthDateSelected(BasicRegistrationInformation.getInstance().getDateOfBirth());
                ageSelected = true;
            }

            if (ageSelected) {
                setNextEnabled(true);
            }

            // Animate the arc once while no age has been selected yet
            if (!ageSelected && ageArc != null && !animationEnded) {

                // Animate to ~30% of the arc's range
                final int toProgressMax = (int) (screenWidth * 0.3f);
                // Example: on a 1080 px screen the target is 324, which computeAge maps to age 42.
                scheduleProgressAnimation(ageArc, toProgressMax);
            }

            // Revalidates whatever the field holds, so the StateListener callbacks reset Next to
            // match after a resume.
            datePicker.checkText(datePicker.getText());

            if (getActivity() != null) {
                // Pan mode is applied while the screen is shown and swapped back to resize in
                // onPause.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Moves the main activity's logo transition to its end state whenever that layout exists.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
            LottieAnimationView loadingAnimation = MainActivity.getInstance().loadingAnimation;
        }
    }

    @Override
    public void onInvalid(int context) {
        setNextEnabled(false);
    }

    @Override
    public void onBirthDateSelected(@NonNull Date date) {
        if (dobInput != null) {

            // Shows the date using format 2 of the shared date utility; the date goes into the
            // registration data only when Next is tapped.
            String formattedDobText = Utils.formatDate(date, 2);
            dobInput.setText(formattedDobText);
        }
    }
}
