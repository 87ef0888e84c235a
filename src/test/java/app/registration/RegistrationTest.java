package app.registration;

import androidx.fragment.app.Fragment;

import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class RegistrationTest extends AppTestBase {

    @Test
    public void newUserGoesThroughGenderAndAgeToTheLocationStep() {
        startApp();
        acceptConsentSheet();
        activity.findViewById(R.id.initial_app_start_btn_sign_up).performClick();
        advance(500);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_GENDER, ViewManager.getInstance().getCurrentPage2());

        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_own_male).performClick();
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_search_female).performClick();
        advance(800);
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_next).performClick();
        advance(800);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_AGE, ViewManager.getInstance().getCurrentPage2());
        assertNotNull(BasicRegistrationInformation.getInstance().getGender());

        // the birthday picker opens at the youngest allowed date; confirm it
        activity.findViewById(R.id.registration_2nd_step_age_fragment_et_dob_picker).performClick();
        advance(800);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaterialDatePicker) {
                ((MaterialDatePicker<?>) f).requireDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
            }
        }
        advance(800);
        activity.findViewById(R.id.registration_2nd_step_age_fragment_btn_next).performClick();
        advance(800);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_LOCATION, ViewManager.getInstance().getCurrentPage2());
        assertNotNull(BasicRegistrationInformation.getInstance().getDateOfBirth());
    }
}
