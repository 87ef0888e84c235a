/*
 * Exercises sign-up and related account flows, with ShadowLocationServices installed for the
 * class. signUpToUsernameStep walks from the start page through the gender, age and location pages
 * and asserts each page before moving on; enterAccount then fills and submits the username page.
 * The main test chains the two, confirms the mailed link through a deep-link intent, logs out and
 * signs up again. The other tests cover picking an age on the arc, a username the server already
 * has, the legal-consent page's texts, and an anonymous profile adding an e-mail from the logout
 * sheet.
 */
package app.registration;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MainActivity;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;
import testsupport.ShadowLocationServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowLocationServices.class)
public class RegistrationTest extends AppTestBase {

    /** Types the username step's three fields and taps next. */
    private void enterAccount(String username, String email, String password) {
        ((EditText) activity.findViewById(R.id.registration_4th_step_username_fragment_et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.registration_4th_step_username_fragment_et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.registration_4th_step_username_fragment_et_password)).setText(password);
        // As on the login page, the pause gives the fields' delayed checks time to finish before
        // next is tapped.
        advance(2000);
        activity.findViewById(R.id.registration_4th_step_username_fragment_btn_next).performClick();
    }

    /** Taps Sign up on the start page and goes through the gender, age and location steps. */
    private void signUpToUsernameStep() {
        activity.findViewById(R.id.initial_app_start_btn_sign_up).performClick();
        advance(500);
        // Each step asserts its page right after the tap, so a broken navigation stops the walk at
        // the step that broke.
        assertEquals(PageIdentifier.PAGE_REGISTRATION_GENDER, ViewManager.getInstance().getCurrentPage2());

        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_own_male).performClick();
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_search_female).performClick();
        advance(800);
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_next).performClick();
        advance(800);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_AGE, ViewManager.getInstance().getCurrentPage2());

        // the birthday picker opens at the youngest allowed date; confirm it
        activity.findViewById(R.id.registration_2nd_step_age_fragment_et_dob_picker).performClick();
        advance(800);
        // The date picker is a DialogFragment, so it is found by scanning the fragment manager,
        // and its confirm button lives in its dialog, not among the activity's views.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaterialDatePicker) {
                ((MaterialDatePicker<?>) f).requireDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
            }
        }
        advance(800);
        activity.findViewById(R.id.registration_2nd_step_age_fragment_btn_next).performClick();
        advance(800);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_LOCATION, ViewManager.getInstance().getCurrentPage2());

        // the device is in Berlin: the location provider has the fix, the geocoder the address
        Address berlin = new Address(Locale.GERMANY);
        berlin.setLocality("Berlin");
        berlin.setCountryName("Germany");
        berlin.setCountryCode("DE");
        berlin.setPostalCode("10115");
        // The Geocoder is read by reflection from the object getBillingManager returns, so the
        // shadow feeds the very instance the app queries; a freshly made Geocoder would not be
        // consulted.
        shadowOf((Geocoder) ReflectionHelpers.getField(MainActivity.getInstance().getBillingManager(), "geocoder")).setFromLocation(Collections.singletonList(berlin));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The switch is clicked only after the fix and the address are in place, so the lookup it
        // starts finds Berlin on its first try.
        activity.findViewById(R.id.registration_3rd_step_location_fragment_allow_location_services_switch).performClick();
        // The whole root view is searched for the city name, and each poll advances 100 so the
        // lookup's posted work can run.
        waitFor("detected city", 8000, () -> {
            advance(100);
            return shows(activity.findViewById(R.id.registration_3rd_step_location_fragment_et_location).getRootView(), "Berlin");
        });
        activity.findViewById(R.id.registration_3rd_step_location_fragment_btn_next).performClick();
        waitFor("username step", 5000, () -> ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_REGISTRATION_USERNAME);
    }

    @Test
    public void newUserRegistersStepByStepConfirmsTheMailedLinkAndCanSignUpAgainAfterLogout() {
        // With e-mail confirmation required, registration leaves nobody logged in, which is why
        // the current user is still null on the verification page.
        server.setConfirmEmailBeforeLogin(true);
        // Granting both location permissions up front keeps permission prompts out of the location
        // step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startApp();
        acceptConsentSheet();
        signUpToUsernameStep();

        // the server checks username, email and password, then the registration is sent
        enterAccount("paul", "paul@example.org", "secret123");
        waitFor("email verification", 15000, () -> ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION);
        assertTrue(((TextView) activity.findViewById(R.id.registration_7th_step_email_verification_fragment_already_verified_btn)).getText().length() > 0);
        assertTrue(shows(activity.getWindow().getDecorView(), "paul@example.org"));
        assertNull(DataCachingManager.getInstance().getCurrentUser());
        // callAs reads the profile straight from the server, showing that the Berlin address from
        // the location step was stored with the registration even though the app has no user yet.
        assertTrue(callAs("paul", "GET", "api/profile", null).contains("Berlin"));

        // the mailed link carries the token; opening it confirms the address and logs the user in
        Uri link = new Uri.Builder().scheme(activity.getString(R.string.IDS_MANIFEST_HTTPS_SCHEME))
                .authority(activity.getString(R.string.IDS_MANIFEST_HOST))
                .path("/deeplink/confirm-email/" + server.getMailedToken("paul@example.org")).build();
        // newIntent hands the link to the activity that is already running, the way a tapped link
        // reaches a live app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        waitFor("logged in", 15000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        assertEquals("paul", DataCachingManager.getInstance().getCurrentUser().getUsername());
        // A null token afterwards shows the server used it up on confirmation, so the same link
        // cannot confirm twice.
        assertNull(server.getMailedToken("paul@example.org"));

        // she logs out and signs up again: the username page opens while her login id is remembered
        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_logout_button) != null);
        advance(1000);
        activity.findViewById(R.id.settings_logout_button).performClick();
        // Logout must land on the initial start page, because signUpToUsernameStep starts by
        // tapping that page's sign-up button.
        waitFor("logged out", 5000, () -> ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_INITIAL_APP_START);
        signUpToUsernameStep();
        advance(1000);
        // A second later the app must still be on the username page, not moved elsewhere by the
        // remembered login id.
        assertEquals(PageIdentifier.PAGE_REGISTRATION_USERNAME, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void ageIsPickedOnTheArc() {
        startApp();
        acceptConsentSheet();
        activity.findViewById(R.id.initial_app_start_btn_sign_up).performClick();
        advance(500);
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_own_male).performClick();
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_search_female).performClick();
        advance(800);
        activity.findViewById(R.id.registration_1st_step_gender_fragment_btn_next).performClick();
        // The touch below takes its x from the arc's width, so the arc must be laid out by now;
        // with a width of 0 the touch would land at x 0.
        advance(3000);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_AGE, ViewManager.getInstance().getCurrentPage2());

        // a tap on the top of the arc picks an age and enables next
        View arc = activity.findViewById(R.id.registration_2nd_step_age_fragment_seek_arc_age);
        // Both events sit at half the width and y 0, the top middle of the view; for an arc 400
        // wide that is x 200. MotionEvent.obtain takes downTime, eventTime, action, x, y and
        // metaState in that order.
        arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, arc.getWidth() / 2f, 0, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, arc.getWidth() / 2f, 0, 0));
        advance(300);
        assertTrue(activity.findViewById(R.id.registration_2nd_step_age_fragment_btn_next).isEnabled());
        assertTrue(((TextView) activity.findViewById(R.id.registration_2nd_step_age_fragment_tv_age)).getText().toString().endsWith("years"));
        activity.findViewById(R.id.registration_2nd_step_age_fragment_btn_next).performClick();
        advance(800);
        assertEquals(PageIdentifier.PAGE_REGISTRATION_LOCATION, ViewManager.getInstance().getCurrentPage2());
        // A non-null date of birth shows the age picked on the arc was saved into
        // BasicRegistrationInformation when next was tapped.
        assertNotNull(BasicRegistrationInformation.getInstance().getDateOfBirth());
    }

    @Test
    public void takenUsernameIsRefused() {
        startApp();
        acceptConsentSheet();
        // Jumping straight to the username page skips the earlier steps; julia already exists on
        // the server, so this name is refused.
        ViewManager.getInstance().goToPage2(PageIdentifier.PAGE_REGISTRATION_USERNAME, null);
        advance(500);
        // the terms notice and the support link show their words
        for (int id : new int[]{R.id.registration_4th_step_username_fragment_tv_terms_and_privacy_disclaimer_alt, R.id.registration_4th_step_username_fragment_tv_contact_support}) {
            View v = activity.findViewById(id);
            // A view that is not shown passes; only a shown one must carry text.
            assertTrue(!v.isShown() || ((TextView) v).getText().length() > 0);
        }
        enterAccount("julia", "new.julia@example.org", "secret123");
        String taken = activity.getString(R.string.regflow_username_tile_username_input_error_existing_username_text);
        waitFor("taken username message", 10000, () -> {
            advance(200);
            return shows(activity.getWindow().getDecorView(), taken);
        });
        // No name is stored when the username is refused, so nothing from the refused attempt
        // reaches a later step.
        assertNull(BasicRegistrationInformation.getInstance().getName());
        assertEquals(PageIdentifier.PAGE_REGISTRATION_USERNAME, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void legalConsentStepShowsWhatItAsksFor() {
        // the step's notice and the labels of its two check boxes show their words
        startApp();
        acceptConsentSheet();
        ViewManager.getInstance().goToPage2(PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);
        advance(500);
        for (int id : new int[]{R.id.registration_6th_step_legal_consent_fragment_tv_subtitle, R.id.registration_6th_step_legal_consent_fragment_label_terms,
                R.id.registration_6th_step_legal_consent_fragment_label_notifications}) {
            TextView v = activity.findViewById(id);
            assertTrue(v.isShown() && v.getHeight() > 0 && v.getText().length() > 0);
        }
    }

    @Test
    public void anonymousAccountBecomesAnEmailAccountFromTheLogoutPrompt() {
        // The anonymous profile must exist on the server before loginAs, so the session starts as
        // an anonymous account.
        server.addAnonymousProfile("guest");
        loginAs("guest");
        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_logout_button) != null);
        advance(1000);
        // an anonymous account is not logged out: the sheet offers to add an e-mail instead
        activity.findViewById(R.id.settings_logout_button).performClick();
        advance(1500);
        // getLatestDialog returns the most recently shown dialog, here the sheet opened by the
        // logout tap, and its fields are reached through that dialog, not through the activity.
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView deleteButton = sheet.findViewById(R.id.bottom_sheet_dialog_delete_btn);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        // The delete button keeps its own label next to the e-mail form, so the sheet offers both
        // ways out.
        assertEquals(activity.getString(R.string.delete_profile_miss_view_button_delete_profile), deleteButton.getText().toString());
        ((EditText) sheet.findViewById(R.id.tiet_full_reg_email)).setText("guest.new@example.org");
        ((EditText) sheet.findViewById(R.id.tiet_full_reg_password)).setText("secret456");
        advance(2000);
        sheet.findViewById(R.id.btn_full_reg).performClick();
        // A mailed token for the new address shows the server accepted the e-mail, and a user
        // still being set shows the account stayed logged in.
        waitFor("e-mail added", 10000, () -> server.getMailedToken("guest.new@example.org") != null);
        assertNotNull(DataCachingManager.getInstance().getCurrentUser());
    }
}
