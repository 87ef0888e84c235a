/*
 * Binds a list row that edits search filters (gender, intention, age range and location) and
 * starts a profile search. Every edit goes into one static SearchPreferences object that all
 * instances share, along with some static flags. The constructor looks up the views and calls
 * bindViews. bindViews seeds that object from the cached filter, the current user's settings or
 * the settings response, then wires the listeners. Each edit handler updates the preferences and
 * the matching view, then calls updateSearchButton, which enables search only while the edits
 * differ from the cached filter. Starting a search sends the preferences to DataService and stores
 * a copy as the new cached filter.
 */
package app.search;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.profile.text.ProfileLabels;
import app.ui.PropertiesBottomSheet;
import app.util.Logger2;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.LeaIntentionIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.AddressDetailsDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.RequestDataContainer.SearchPreferencesRequestContainer;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DeviceLocationManager;
import com.example.myapp.MainActivity;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.GeoPoint;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.slider.RangeSlider;

import dating.tindoo.app.R;

import java.util.ArrayList;

public class SearchConfigViewHolder extends RecyclerView.ViewHolder
{
    /**
     * These flags are static, so all holders share them and they outlive any one row. changed is
     * set to true by the constructor, by every edit and by updateGenderButtons. searchRequested is
     * set just before a new search request is sent.
     */
    public static boolean changed = true, searchRequested, searchPending;
    /**
     * Holds the edits in progress and is shared by every holder. bindViews may replace it with a
     * copy of the cached filter, and the start button compares it with that filter to decide
     * whether a new request is needed.
     */
    private static SearchPreferences currentPrefs = new SearchPreferences();

    /**
     * Created only when the intention row is shown, so both the intention click and
     * selectIntention check it for null first.
     */
    private PropertiesBottomSheet intentionPicker;
    
    /**
     * One listener serves every clickable view and dispatches on view id. Each branch that changes
     * a preference refreshes the start button afterwards.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        // Runs as the callback after the intention sheet closes. It reads the chosen intention's
        // ordinal from the sheet's settings response and, only if that differs from the stored
        // value, stores it, marks the preferences changed and shows its label. A null anywhere in
        // that chain leaves everything as it is.
        private void selectIntention()
        {
            if (intentionPicker != null && intentionPicker.getSettingsResponse() != null && intentionPicker.getSettingsResponse().getLeaSearch_intention() != null)
            {
                int selectedIntention = intentionPicker.getSettingsResponse().getLeaSearch_intention().ordinal();
                if (currentPrefs.getIntention() != selectedIntention)
                {
                    changed = true;
                    currentPrefs.setIntention(intentionPicker.getSettingsResponse().getLeaSearch_intention().ordinal());
                    String selectedPropertyString = ProfileLabels.getLeaIntentionLabel(intentionPicker.getSettingsResponse().getLeaSearch_intention());
                    intentionValue.setText(selectedPropertyString);
                    updateSearchButton();
                }
            }
        }

        @Override
        public void onClick(View v)
        {
            // The male button toggles -2 with 2 and 0 with 1. For example, 0 becomes 1 and a
            // second tap returns it to 0. A code outside these four, such as -1, matches no case
            // and is left unchanged.
            if (v.getId() == R.id.user_list_search_config_item_gender_btn_male)
            {
                switch (currentPrefs.getGender())
                {
                    case -2:
                        currentPrefs.setGender(2);
                        break;
                    case 0:
                        currentPrefs.setGender(1);
                        break;
                    case 1:
                        currentPrefs.setGender(0);
                        break;
                    case 2:
                        currentPrefs.setGender(-2);
                        break;
                }
                Logger2.log("SearchUsersListConfigItem", "SearchUsersListDebug:     SearchUsersListConfigItem - _localOnClickListener() - _localSearchConfig.getSearchedGender = " + currentPrefs.getGender() + " ; DataCachingManager.g().getCachedSearchPreferencesUsersListConfig().getSearchedGender = " + DataCachingManager.getInstance().getProductFilter().getGender());
                // Both buttons are restyled for the new code before the start button is refreshed;
                // the start button stays disabled while the code is -2.
                updateGenderButtons();
                updateSearchButton();
            }
            else if (v.getId() == R.id.user_list_search_config_item_gender_btn_female)
            {
                // The female button pairs the codes the other way, -2 with 1 and 0 with 2. Tapping
                // it at 1 gives -2, and tapping again gives 1.
                switch (currentPrefs.getGender())
                {
                    case -2:
                        currentPrefs.setGender(1);
                        break;
                    case 0:
                        currentPrefs.setGender(2);
                        break;
                    case 1:
                        currentPrefs.setGender(-2);
                        break;
                    case 2:
                        currentPrefs.setGender(0);
                        break;
                }
                Logger2.log("SearchUsersListConfigItem", "SearchUsersListDebug:     SearchUsersListConfigItem - _localOnClickListener() - _localSearchConfig.getSearchedGender = " + currentPrefs.getGender() + " ; DataCachingManager.g().getCachedSearchPreferencesUsersListConfig().getSearchedGender = " + DataCachingManager.getInstance().getProductFilter().getGender());
                updateGenderButtons();
                updateSearchButton();
            }
            else if (v.getId() == R.id.user_list_search_config_item_intention_tv)
            {
                if (intentionPicker != null)
                {
                    // selectIntention is passed as the sheet's callback, so a value is applied
                    // only once the user picks one.
                    intentionPicker.showSheetWithCallback(7, false, this::selectIntention);
                }
            }
            else if (v.getId() == R.id.user_list_search_config_item_location_et)
            {
                // Receives the outcome of the address autocomplete that is started below.
                DeviceLocationManager.AddressListener mAddressMenuInterface = new DeviceLocationManager.AddressListener() {
                    @Override
                    public void onAddressValidated(ValidateRegistrationRequestDto validateRegistrationRequestDto) {
                        // Only a validated address that carries coordinates updates the
                        // preferences, and only when the point differs from the stored one.
                        // Picking the same place again therefore leaves the start button as it
                        // was.
                        if (validateRegistrationRequestDto != null && validateRegistrationRequestDto.getRegLatLon() != null) {
                            GeoPoint point = new GeoPoint(validateRegistrationRequestDto.getRegLatLon());
                            if (currentPrefs.getLatitude() != point.getLatitude() || currentPrefs.getLongitude() != point.getLongitude()) {
                                changed = true;
                                currentPrefs.setLatitude(point.getLatitude());
                                currentPrefs.setLongitude(point.getLongitude());
                                currentPrefs.setCity(validateRegistrationRequestDto.getCity());
                                locationInput.setText(validateRegistrationRequestDto.getCity());
                                updateSearchButton();
                            }
                        }
                    }

                    @Override
                    public void onAddressInvalid(ValidateRegistrationRequestDto validateRegistrationRequestDto) {
                        // do nothing
                    }

                    // Received details are passed on for validation with true as the second
                    // argument; no preference changes here.
                    @Override
                    public void onAddressDetailsReceived(AddressDetailsDto addressDetails) {
                        if (addressDetails != null) {
                            MainActivity.getInstance().getBillingManager().validateAddressDetails(addressDetails, true);
                        }
                    }

                };
                // Autocomplete is started only while the activity is alive.
                if (MainActivity.getInstance().isActivityAlive()) {
                    MainActivity.getInstance().getBillingManager().startAutocomplete(mAddressMenuInterface);
                }
            }
            else if (v.getId() == R.id.user_list_search_config_item_start_search_btn)
            {
                // When nothing changed, or the edits equal the cached filter, no request is sent.
                // Instead the search-finished notification is broadcast again with a container
                // marked as a button press, so listeners react as if a search had run.
                if (!changed || currentPrefs.equals(DataCachingManager.getInstance().getProductFilter()))
                {
                    SearchPreferencesRequestContainer ctn = new SearchPreferencesRequestContainer();
                    ctn.setByButtonPress(true);
                    DataService.getInstance().broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.SEARCH_PROFILES_LIST, "NOTIF_API_GET_SEARCH_PROFILES_LIST_REQUEST_FINISHED", null, ctn);
                }
                // perform search
                else
                {
                    // The request is flagged first and the shared preferences are sent after; 30
                    // and 0 are passed through as given.
                    searchRequested = true;
                    DataService.getInstance().requestNearPeopleList2(30, 0, SearchConfigViewHolder.currentPrefs, true);
                    try
                    {
                        // Storing a clone keeps the cached filter separate from later edits, which
                        // lets updateSearchButton detect them. If cloning throws, the same object
                        // is stored instead, so both references point to one instance.
                        DataCachingManager.getInstance().setProductFilter((SearchPreferences) SearchConfigViewHolder.currentPrefs.clone());
                    }
                    catch (Throwable e)
                    {
                        DataCachingManager.getInstance().setProductFilter(SearchConfigViewHolder.currentPrefs);
                    }

                    // The edits now equal the cached filter, so this call disables the start
                    // button.
                    updateSearchButton();
                }
            }
            // Haptic feedback follows every click, including clicks whose id matches no branch.
            v.performHapticFeedback(1);
        }
    };

    /**
     * Set from itemView, which is the view passed to the constructor.
     */
    public final View rootView;

    private final CustomBackgroundButton maleButton;
    private final CustomBackgroundButton femaleButton;

    private final TextView intentionLabel;
    private final TextView intentionValue;
    public final View intentionChooser;

    /**
     * The last accepted slider values, used to tell which thumb moved. They start at 0 and change
     * only when a move is accepted.
     */
    private float searchedAgeFrom;
    private float searchedAgeTo;
    private final TextView ageRangeValue;
    private final RangeSlider ageRangeSlider;

    private final CustomBackgroundTextInputEditText locationInput;
    private final CustomBackgroundButton startSearchButton;

    /**
     * Looks up each child view once and then binds them all. It also resets the shared changed
     * flag to true.
     */
    public SearchConfigViewHolder(View rootView)
    {
        super(rootView);

        changed = true;
        this.rootView = itemView;

        this.maleButton = (CustomBackgroundButton) this.rootView.findViewById(R.id.user_list_search_config_item_gender_btn_male);
        this.femaleButton = (CustomBackgroundButton) this.rootView.findViewById(R.id.user_list_search_config_item_gender_btn_female);

        this.intentionLabel = (TextView) this.rootView.findViewById(R.id.user_list_search_config_item_intention_label_tv);
        this.intentionValue = (TextView) this.rootView.findViewById(R.id.user_list_search_config_item_intention_tv);
        this.intentionChooser = this.rootView.findViewById(R.id.user_list_search_config_item_intention_dropdown_chooser);

        this.ageRangeValue = (TextView) this.rootView.findViewById(R.id.user_list_search_config_item_age_range_value_tv);
        this.ageRangeSlider = (RangeSlider) this.rootView.findViewById(R.id.user_list_search_config_item_range_slider_age_range);

        this.locationInput = (CustomBackgroundTextInputEditText) this.rootView.findViewById(R.id.user_list_search_config_item_location_et);

        this.startSearchButton = (CustomBackgroundButton) this.rootView.findViewById(R.id.user_list_search_config_item_start_search_btn);

        bindViews();
    }

    /**
     * Slider change listener. A change whose span is at least 5 is accepted: the values are
     * truncated to ints, stored, and shown as "from - to". A narrower change is undone by setting
     * the moved thumb 5 away from the other one. For example, with 20-30 accepted and the lower
     * thumb dragged to 27, the slider is reset to 25-30. When both thumbs differ, the lower one is
     * treated as the one that moved.
     */
    private void onAgeRangeChanged(RangeSlider slider, float value, boolean fromUser)
    {
        float newSearchedAgeFrom = slider.getValues().get(0);
        float newSearchedAgeTo = slider.getValues().get(1);

        boolean ageFromChanged = searchedAgeFrom != newSearchedAgeFrom;
        boolean ageToChanged = searchedAgeTo != newSearchedAgeTo;

        if (ageFromChanged || ageToChanged)
        {
            if (Math.abs(newSearchedAgeTo - newSearchedAgeFrom) >= 5)
            {
                Logger2.log("searchAgeRangeSlider", "newSearchedAgeFrom: " + newSearchedAgeFrom + " newSearchedAgeTo: " + newSearchedAgeTo + " searchedAgeFrom: " + searchedAgeFrom + " searchedAgeTo: " + searchedAgeTo);

                changed = true;
                currentPrefs.setAgeFrom((int) newSearchedAgeFrom);
                currentPrefs.setAgeTo((int) newSearchedAgeTo);

                String outputText = currentPrefs.getAgeFrom() + " - " + currentPrefs.getAgeTo();
                ageRangeValue.setText(outputText);

                searchedAgeFrom = newSearchedAgeFrom;
                searchedAgeTo = newSearchedAgeTo;
            }
            else
            {
                // keep a minimum span of 5 years by pushing back the thumb that moved
                if (ageFromChanged)
                {
                    ageRangeSlider.setValues(searchedAgeTo - 5, searchedAgeTo);
                }
                else
                {
                    ageRangeSlider.setValues(searchedAgeFrom, searchedAgeFrom + 5);
                }
            }

            updateSearchButton();
        }
    }

    /**
     * Seeds the shared preferences and fills the views; it is called once, from the constructor.
     * Values still marked -1 are filled from the current user's settings first and from the
     * settings response second.
     */
    private void bindViews()
    {
        this.startSearchButton.setOnClickListener(clickListener);

        ArrayList<UserProfile> searchUsersList = DataCachingManager.getInstance().getProfileList(Identifiers.UserListTypeIdentifier.SEARCH);
        // The cached filter is adopted only when cached search results exist; otherwise the shared
        // preferences keep their current values. A clone keeps later edits separate from the
        // cache, and if cloning throws, the cached object itself is used.
        if (searchUsersList != null && searchUsersList.size() > 0)
        {
            try
            {
                currentPrefs = (SearchPreferences) DataCachingManager.getInstance().getProductFilter().clone();
            }
            catch (Throwable e)
            {
                currentPrefs = DataCachingManager.getInstance().getProductFilter();
            }
        }

        if (femaleButton != null && maleButton != null)
        {
            // A gender of -1 is filled from the user's saved search gender when that is 0 or more,
            // otherwise from the settings response's enum ordinal. With neither source it stays
            // -1, and no button style is applied.
            if (currentPrefs.getGender() == -1)
            {
                if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getSettings() != null && DataCachingManager.getInstance().getCurrentUser().getSettings().getSearchGender() >= 0)
                {
                    currentPrefs.setGender(DataCachingManager.getInstance().getCurrentUser().getSettings().getSearchGender());
                }
                else if (DataService.getInstance().getSettingsResponse() != null && DataService.getInstance().getSettingsResponse().getSearch_gender() != null)
                {
                    currentPrefs.setGender(DataService.getInstance().getSettingsResponse().getSearch_gender().ordinal());
                }
            }

            femaleButton.setOnClickListener(clickListener);
            maleButton.setOnClickListener(clickListener);
            updateGenderButtons();
        }

        if (intentionValue != null && intentionLabel != null)
        {
            // The intention row is shown only when the current user's properties allow adult
            // content. Otherwise all three intention views are hidden and intentionPicker stays
            // null.
            if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getProperties() != null && DataCachingManager.getInstance().getCurrentUser().getProperties().showAdultContent())
            {
                // Only -1 triggers filling. Any other value, including the -2 default of a fresh
                // SearchPreferences, is shown as stored.
                if (currentPrefs.getIntention() == -1)
                {
                    if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getSettings() != null && DataCachingManager.getInstance().getCurrentUser().getSettings().getLeaIntentionIdentifier() != null)
                    {
                        currentPrefs.setIntention(DataCachingManager.getInstance().getCurrentUser().getSettings().getLeaIntentionIdentifier().ordinal());
                    }
                    else if (DataService.getInstance().getSettingsResponse() != null && DataService.getInstance().getSettingsResponse().getLeaSearch_intention() != null)
                    {
                        currentPrefs.setIntention(DataService.getInstance().getSettingsResponse().getLeaSearch_intention().ordinal());
                    }
                }

                intentionPicker = new PropertiesBottomSheet();
                intentionValue.setOnClickListener(clickListener);
                String selectedPropertyString = ProfileLabels.getLeaIntentionLabel(LeaIntentionIdentifier.fromInt(currentPrefs.getIntention()));
                intentionValue.setText(selectedPropertyString);

                intentionValue.setVisibility(View.VISIBLE);
                intentionChooser.setVisibility(View.VISIBLE);
                intentionLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                intentionValue.setVisibility(View.GONE);
                intentionChooser.setVisibility(View.GONE);
                intentionLabel.setVisibility(View.GONE);
            }
        }

        if (ageRangeSlider != null)
        {
            // Each age bound still at -1 is taken from the user's settings. Without settings it
            // stays -1 and is passed to the slider as is.
            if (currentPrefs.getAgeFrom() == -1)
            {
                if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getSettings() != null)
                {
                    currentPrefs.setAgeFrom(DataCachingManager.getInstance().getCurrentUser().getSettings().getAge_from());
                }
            }

            if (currentPrefs.getAgeTo() == -1)
            {
                if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getSettings() != null)
                {
                    currentPrefs.setAgeTo(DataCachingManager.getInstance().getCurrentUser().getSettings().getAge_to());
                }
            }

            // The change listener is added before the slider is set to the stored range below.
            this.ageRangeSlider.addOnChangeListener(this::onAgeRangeChanged);

            this.ageRangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener()
            {
                @Override
                public void onStartTrackingTouch(@NonNull RangeSlider slider)
                {
                    ageRangeSlider.performHapticFeedback(1);
                }

                @Override
                public void onStopTrackingTouch(@NonNull RangeSlider slider)
                {
                    ageRangeSlider.performHapticFeedback(1);
                }
            });

            ageRangeSlider.setValues((float) currentPrefs.getAgeFrom(), (float) currentPrefs.getAgeTo());
        }

        if (locationInput != null)
        {
            // With no coordinates and no positive radius, the field shows the user's own city.
            // Once both coordinates are non-zero, it shows the city stored with them. In any other
            // case the field is left untouched.
            if (currentPrefs.getLatitude() == 0 && currentPrefs.getLongitude() == 0 && currentPrefs.getRadius() <= 0 && DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getCity() != null)
            {
                locationInput.setText(DataCachingManager.getInstance().getCurrentUser().getCity());
            }
            else if (currentPrefs.getLatitude() != 0 && currentPrefs.getLongitude() != 0)
            {
                locationInput.setText(currentPrefs.getCity());
            }

            locationInput.setOnClickListener(clickListener);
        }
        
        // Sets the start button's initial state from the seeded preferences.
        updateSearchButton();
    }

    /**
     * Styles the two buttons for the current code. -2 gives both the outline style, 0 gives both
     * the default style, 1 gives the default style to female only and 2 gives it to male only. Any
     * other code, such as -1, leaves the styles as they were. The method also sets changed to
     * true.
     */
    private void updateGenderButtons()
    {
        changed = true;
        switch (currentPrefs.getGender())
        {
            case -2:
                femaleButton.applyStyle(R.style.outline_button_style, R.color.lov_color_redesign_accent_two);
                maleButton.applyStyle(R.style.outline_button_style_two, R.color.lov_color_redesign_accent_two);
                break;
            case 0:
                femaleButton.applyStyle(R.style.default_button_style, R.color.lov_color_redesign_white);
                maleButton.applyStyle(R.style.default_button_style_two, R.color.lov_color_redesign_white);
                break;
            case 1:
                femaleButton.applyStyle(R.style.default_button_style, R.color.lov_color_redesign_white);
                maleButton.applyStyle(R.style.outline_button_style_two, R.color.lov_color_redesign_accent_two);
                break;
            case 2:
                femaleButton.applyStyle(R.style.outline_button_style, R.color.lov_color_redesign_accent_two);
                maleButton.applyStyle(R.style.default_button_style_two, R.color.lov_color_redesign_white);
                break;
        }
    }

    /**
     * Enables search only when the gender code is not -2 and the edits differ from the cached
     * filter. The button is touched only when its state would change, it has a context, and the
     * activity is alive.
     */
    private void updateSearchButton()
    {
        if (currentPrefs != null)
        {
            boolean isEnabled = currentPrefs.getGender() != -2 && !currentPrefs.equals(DataCachingManager.getInstance().getProductFilter());

            if (startSearchButton != null && startSearchButton.isEnabled() != isEnabled && startSearchButton.getContext() != null)
            {
                if (MainActivity.getInstance().isActivityAlive())
                {
                    startSearchButton.setEnabled(isEnabled);
                }
            }
        }
    }
}
