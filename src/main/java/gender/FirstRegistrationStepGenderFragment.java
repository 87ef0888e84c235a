/*
 * The first registration step, where the user picks their own gender and the gender they search
 * for. Each choice is stored at once in the BasicRegistrationInformation singleton, and the
 * buttons are then redrawn from the stored values. That way a return to this page shows the
 * earlier choice. Click listeners live only between onResume and onPause, so taps while paused do
 * nothing. Back leads to the initial app start page.
 */
package gender;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.MainActivity;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import app.util.Logger2;

/**
 * First registration step: the user's own gender and the gender searched for. Next stays disabled
 * until both are chosen; it then hands over to BasicRegistrationInformation, which moves on to the
 * age page.
 */
public class FirstRegistrationStepGenderFragment extends BaseFragment implements View.OnClickListener {

    protected View rootView = null;
    private CustomBackgroundButton ownFemaleButton, ownMaleButton, searchFemaleButton, searchMaleButton;
    private CustomBackgroundButton nextButton, backButton;

    private void attachListeners() {
        // findViewById may give null for a button missing from the layout, so each view is
        // checked.
        for (View v : new View[]{ownFemaleButton, ownMaleButton, searchFemaleButton, searchMaleButton, nextButton, backButton}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    private void detachListeners() {
        for (View v : new View[]{ownFemaleButton, ownMaleButton, searchFemaleButton, searchMaleButton, nextButton, backButton}) {
            if (v != null) {
                v.setOnClickListener(null);
            }
        }
    }

    /**
     * Marks the chosen buttons from the values stored so far and enables Next once both are set.
     */
    private void updateSelection() {
        GenderIdentifier gender = BasicRegistrationInformation.getInstance().getGender();
        SearchGenderIdentifier searchGender = BasicRegistrationInformation.getInstance().getSearchGender();
        // The four choice buttons are looked up together in onCreateView, and this one check
        // stands for all of them.
        if (ownFemaleButton != null) {
            ownFemaleButton.setSelected(gender == GenderIdentifier.FEMALE);
            ownMaleButton.setSelected(gender == GenderIdentifier.MALE);
            searchFemaleButton.setSelected(searchGender == SearchGenderIdentifier.FEMALE);
            searchMaleButton.setSelected(searchGender == SearchGenderIdentifier.MALE);
        }
        if (nextButton != null) {
            // Both values start as null until chosen, so Next stays disabled until one gender of
            // each kind is picked.
            nextButton.setEnabled(gender != null && searchGender != null);
        }
    }

    @Override
    public void onClick(View v) {
        // Choosing the selected value again stores the same value and changes nothing visible.
        if (v.getId() == R.id.registration_1st_step_gender_fragment_btn_own_female) {
            BasicRegistrationInformation.getInstance().setGender(GenderIdentifier.FEMALE);
        } else if (v.getId() == R.id.registration_1st_step_gender_fragment_btn_own_male) {
            BasicRegistrationInformation.getInstance().setGender(GenderIdentifier.MALE);
        } else if (v.getId() == R.id.registration_1st_step_gender_fragment_btn_search_female) {
            BasicRegistrationInformation.getInstance().setSearchGender(SearchGenderIdentifier.FEMALE);
        } else if (v.getId() == R.id.registration_1st_step_gender_fragment_btn_search_male) {
            BasicRegistrationInformation.getInstance().setSearchGender(SearchGenderIdentifier.MALE);
        } else if (v.getId() == R.id.registration_1st_step_gender_fragment_btn_next) {
            BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
        } else if (v.getId() == R.id.registration_1st_step_gender_fragment_btn_go_back) {
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);
        }
        // Runs after every click, Next and Back included, so the buttons always match the stored
        // values.
        updateSelection();
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log("FirstRegistrationStepGenderFragment", "startDebug:    FirstRegistrationStepGenderFragment - onCreateView()");

        // The layout is inflated without attaching it; the fragment manager adds the returned root
        // view.
        rootView = inflater.inflate(R.layout.fragment_reg_flow_layout_1_gender, container, false);

        ownFemaleButton = rootView.findViewById(R.id.registration_1st_step_gender_fragment_btn_own_female);
        ownMaleButton = rootView.findViewById(R.id.registration_1st_step_gender_fragment_btn_own_male);
        searchFemaleButton = rootView.findViewById(R.id.registration_1st_step_gender_fragment_btn_search_female);
        searchMaleButton = rootView.findViewById(R.id.registration_1st_step_gender_fragment_btn_search_male);
        nextButton = rootView.findViewById(R.id.registration_1st_step_gender_fragment_btn_next);
        backButton = rootView.findViewById(R.id.registration_1st_step_gender_fragment_btn_go_back);

        // Runs before any listener exists, so Next starts disabled unless both choices were
        // already stored.
        updateSelection();

        return rootView;
    }

    @Override
    public void onPause() {
        // Removing the listeners before pausing keeps a late tap from storing a choice or starting
        // navigation.
        detachListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are not attached while the activity is finishing or this fragment is leaving.
        // This keeps taps from navigating from a page on its way out.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            attachListeners();
            updateSelection();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MainActivity.getInstance() is expected to be set by now. The logo layout is only moved
        // to its end state when the activity holds one.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
        }
    }
}
