package app.ui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.hearts.HeartsCheckoutFragment;
import app.data.characteristics.CharacteristicsRepository;
import app.settings.AppSettingsPresenter;
import text.StringUtils;
import app.ui.adapter.PaymentMethodAdapter;
import app.ui.adapter.SloganAdapter;
import app.ui.adapter.TextListAdapter;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import com.bekawestberg.loopinglayout.library.LoopingLayoutManager;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.CatlopProduct;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.HousingIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.KidsIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ProfessionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.PropertyKeyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.RelationshipIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ReportUserReasonIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SportIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.UserCharacteristicsIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.Shared.ImageOperations.MyImageView;
import com.example.myapp.UserInterface.Shared.FullRegCard;
import com.example.myapp.UserInterface.Shared.MyLinearLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.Shared.MyScrollView;
import com.example.myapp.constants.Identifiers;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.RangeSlider;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.List;

import net.dorredex.lib.NetworkIdentity;

/**
 * One reusable bottom sheet whose content is chosen by an integer sheet type. The dialog and its
 * views are built on the first show and then reused. Each show resets a common baseline and then
 * applies the settings for one type. Types handled here are 1-11, 20-29 and -2.
 */
public class PropertiesBottomSheet {
    private static final String TAG = "PropertiesBottomSheet";
    private BottomSheetDialog sheetDialog;
    private BottomSheetDialog secondaryDialog;
    private View dmaRootView;
    private View dmaSettingsRootView;
    private MyRecyclerView optionRecyclerView;
    private MyRecyclerView offersRecyclerView;
    private int selectedOrdinal = -1;
    private int sheetType = -1;
    private PropertyKeyIdentifier propertyKey;
    private TextListAdapter optionAdapter;
    private LoopingLayoutManager loopingLayoutManager;
    private MyLinearLayoutManager linearLayoutManager;
    private SpeedSmoothScroller smoothScroller;
    private CustomBackgroundButton saveButton;
    private CustomBackgroundButton deleteButton;
    private CustomBackgroundButton internalButton;
    private CustomBackgroundButton  cancelButton;
    private SwitchCompat marketingSwitch;
    private SwitchCompat analyticsSwitch;
    private MyScrollView dmaScrollView;
    private MyScrollView dmaSettingsScrollView;
    private ImageButton additionalInfoButton;
    private ConstraintLayout additionalInfoWrapper;
    private TextView additionalInfoLabel;
    private ImageButton settingsButton;
    private TextView settingsLabel;
    private WebView webView;
    private ImageButton settingsCloseButton;
    private boolean notifPending;
    private RangeSlider ageRangeSlider;
    private TextView bottomTextView;
    private TextView titleView;
    private TextView subtitleAltView;
    private TextView subtitleView;
    private TextView descView;
    private View dividerView;
    private View videoPlayPauseView;
    private StyledPlayerView videoPlayer;
    private long playbackPosition;
    private TextView ageRangeValueView;
    private TextView ageRangeLabelView;
    private FullRegCard fullRegCard;
    private MaterialCardView contentCard;
    private SettingsResponse settingsResponse;
    private RegistrationRequestDto registrationRequest;
    private PaymentMethodAdapter.TextPickListener choiceListener;
    /**
     * Shared by every clickable view in the sheet. It branches first on the view id and then on
     * sheetType, so the same button does different things per type.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bottom_sheet_dialog_save_btn) {
                if (sheetType == 6) { // age range
                    // The save is ignored, and the sheet stays open, unless settings are loaded,
                    // searchAgeFrom is at least 18 and searchAgeTo is at least 23. Both fields
                    // stay 0 until onAgeRangeChanged has accepted a range.
                    if (DataService.getInstance().getSettingsResponse() == null||searchAgeFrom < 18 || searchAgeTo < 23)
                        return;
                    // settingsResponse is built from DataService settings only when none exists
                    // yet. After that it is kept across shows until release.
                    if (settingsResponse == null && DataService.getInstance().getSettingsResponse() != null)
                        settingsResponse = new SettingsResponse(DataService.getInstance().getSettingsResponse());
                    if (settingsResponse != null) {
                        // The slider values are floats and the casts truncate, so 24.0f is stored
                        // as 24.
                        settingsResponse.setSearch_age_from((int) searchAgeFrom);
                        settingsResponse.setSearch_age_to((int) searchAgeTo);
                        // No registration runnable on this path, so saveProfileSettings only sends
                        // an update when saveToServer is set.
                        saveProfileSettings(null);
                    }
                } else if (sheetType == 24) { // push notification permission
                    // Below API 33 there is no runtime notification permission, so the sheet is
                    // just dismissed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//Tiramisu===33
                        // A repeat request is made while the user is not marked as permanently
                        // denied. Otherwise the app details settings screen is opened, because the
                        // system dialog would not appear again.
                        if (MainActivity.getInstance().shouldShowRequestPermissionRationale(
                                Manifest.permission.POST_NOTIFICATIONS) &&
                                !SharedPreferencesManager.getInstance().isPostNotificationDeniedPermanently()) {
                            Logger2.log(TAG, "notifPermissionDebug:    " +
                                    "MainActivity - handleNotificationPermission() - user has denied permission on first try, " +
                                    "we should explain, why we need it and then ask again");
                            MainActivity.getInstance().requestPostNotificationPermission();
                        } else if (!SharedPreferencesManager.getInstance().isPostNotificationDeniedPermanently()) {
                            Logger2.log(TAG, "notifPermissionDebug:    " +
                                    "MainActivity - handleNotificationPermission() - user has " +
                                    "denied permission and checked \"Never " +
                                    "ask again\" or was never asked");
                            MainActivity.getInstance().requestPostNotificationPermission();
                        } else {
                            Logger2.log(TAG, "notifPermissionDebug:    " +
                                    "MainActivity - handleNotificationPermission() - user has " +
                                    "denied permission for this useCase on rationale");
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", MyApplication.getInstance().getPackageName(), null));
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than from an activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MyApplication.getInstance().startActivity(intent);
                        }
                    }
                    dismissSheet();
                } else if (sheetType == 25) { // privacy consent
                    // Accepting here grants both consents on the server.
                    AnalyticsService.getInstance().applyServerConsent(true, true);
                    // The show count only grows when marketingOptIn is false, but the timestamp is
                    // always written. For example, a count of 2 with marketingOptIn false is
                    // stored as 3.
                    int currentCount = SharedPreferencesManager.getInstance().getConsentSheetShowCount();
                    if (!marketingOptIn) {
                        currentCount++;
                    }
                    SharedPreferencesManager.getInstance().setConsentSheetShow(currentCount, System.currentTimeMillis());
                    // The cooldown flag is cleared before handleUserLogin so the login is
                    // triggered only once.
                    if (BasicRegistrationInformation.regCooldownActive) {
                        BasicRegistrationInformation.regCooldownActive = false;
                        MainActivity.getInstance().handleUserLogin();
                    }
                    dismissSheet();
                    // The dismissal is delayed 150 ms, so the next registration step starts while
                    // the sheet is still visible.
                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT) {
                        BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                    } else if (notifPending) {
                        notifPending = false;
                    }
                } else if (sheetType == 26
                        || sheetType == 27) { // DMA consent / DMA settings
                    AnalyticsService.getInstance().applyServerConsent(true, true);
                    dismissSheet();
                } else if (sheetType == 29) { // payment method
                    // The listener only gets a non-empty provider name, so the empty separator row
                    // never reaches it.
                    if (selectedPaymentProviderName != null && !selectedPaymentProviderName.isEmpty())
                        choiceListener.onValueChosen(selectedPaymentProviderName);
                    dismissSheet();
                }
            } else if (v.getId() == R.id.bottom_sheet_dialog_internal_btn) {
                if (sheetType == 20) { // stay with us
                    // The coupon code comes from a string resource.
                    DataService.getInstance().redeemCoupon(MyApplication.getInstance().getString(R.string.coupon_stay_with_us_offer));
                    dismissSheet();
                }
            } else if (v.getId() == R.id.bottom_sheet_dialog_cancel_btn) {
                if (sheetType == 24) {
                    // Each cancel on the push sheet adds one to the stored denied counter.
                    SharedPreferencesManager.getInstance().setPostNotificationDeniedCounter(SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter() + 1);
                    if (notifPending) {
                        notifPending = false;
                        new Handler(Looper.getMainLooper())
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 150);
                    }
                } else if (sheetType == 25) {
                    AnalyticsService.getInstance().applyServerConsent(false, true);
                    int currentCount = SharedPreferencesManager.getInstance().getConsentSheetShowCount();
                    if (!marketingOptIn) {
                        currentCount++;
                    }
                    SharedPreferencesManager.getInstance().setConsentSheetShow(currentCount, System.currentTimeMillis());
                    if (BasicRegistrationInformation.regCooldownActive) {
                        BasicRegistrationInformation.regCooldownActive = false;
                        MainActivity.getInstance().handleUserLogin();
                    }
                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT) {
                        BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                    } else {
                        boolean isOnboarding = notifPending;
                        // When the privacy consent is declined, daily e-mail notifications are on,
                        // marketing permission is 0 and the count is at least 1, marketing
                        // permission is set to 1 both locally and on the server.
                        if (DataService.getInstance().getSettingsResponse()!=null &&
                                DataCachingManager.getInstance().getCurrentUser() != null &&
                                DataCachingManager.getInstance().getCurrentUser().getProperties() != null &&
                                DataService.getInstance().getSettingsResponse().isNotification_email_daily() &&
                                DataCachingManager.getInstance().getCurrentUser().getProperties().hasMarketingPermission() == 0 &&
                                currentCount >= 1) {
                            Logger2.log(TAG, "setting marketing_permission to 1 because notification_email_daily is true");
                            DataCachingManager.getInstance().getCurrentUser().getProperties().setMarketingPermission(1);
                            DataService.getInstance().requestSetProperty("gdpr_marketing_permission", 1);
                        }
                    }
                } else if (sheetType == 26) {
                    AnalyticsService.getInstance().applyServerConsent(false, true);
                    dismissSheet();
                } else if (sheetType == 27) {
                    // On the settings sheet the cancel button reads as "allow selected", so it
                    // applies the two switch states instead of declining.
                    boolean marketingPermission = PropertiesBottomSheet.this.marketingSwitch.isChecked();
                    boolean analyticsPermission = PropertiesBottomSheet.this.analyticsSwitch.isChecked();
                    AnalyticsService.getInstance().updateConsent(marketingPermission, analyticsPermission, true);
                    dismissSheet();
                }
                // Every cancel path ends here. For types that already called dismissSheet, the
                // second delayed run finds the dialog no longer showing and only releases the
                // player.
                PropertiesBottomSheet.this.dismissBottomSheet(150L);
            } else if (v.getId() == R.id.bottom_sheet_dialog_delete_btn) {
                if (sheetType == 20 || sheetType == 21) { // stay with us / delete profile
                    // The sheet is dismissed first and deletion starts 400 ms later. That is after
                    // the 150 ms dismiss delay, so the deletion flow begins once the sheet is
                    // gone.
                    dismissSheet();
                    new Handler(Looper.getMainLooper()).postDelayed(this::startProfileDeletion, 400);
                } else if (sheetType == 23) { // slogan
                    if (sloganListener != null)
                        sloganListener.onDeleteRequested();
                    dismissSheet();
                }
            } else if (v.getId() == R.id.bottom_sheet_dialog_video) {
                // no action for the video view
            } else if (v.getId() == R.id.app_start_dma_consent_additional_info_btn
                    || v.getId() == R.id.app_start_dma_consent_additional_info_btn_label) {
                if (sheetType == 26) {
                    // Toggles the info section by its measured height. A collapsed section (height
                    // 0) opens to WRAP_CONTENT with the arrow at 270 degrees. Any other height
                    // collapses it to 0 with the arrow at 90. The CHANGING transition set on the
                    // wrapper animates the resize.
                    ViewGroup.LayoutParams params = additionalInfoWrapper.getLayoutParams();
                    if (additionalInfoWrapper.getHeight() <= 0) {
                        additionalInfoButton.setRotation(270);
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        additionalInfoButton.setRotation(90);
                        params.height = 0;
                    }
                    additionalInfoWrapper.setLayoutParams(params);
                }
            } else if (v.getId() == R.id.app_start_dma_consent_settings_btn
            || v.getId() == R.id.app_start_dma_consent_settings_btn_label) {
                if (sheetType == 26) {
                    showDmaSettings();
                }
            } else if (v.getId() == R.id.app_start_dma_consent_settings_close_btn) {
                if (sheetType == 27) {
                    showDmaConsent();
                }
            }
        }

        // Uses the analyticsEnabled value stored by the latest showBottomSheet call.
        private void startProfileDeletion() {
            AppSettingsPresenter.requestAccountDeletion(PropertiesBottomSheet.this.analyticsEnabled);
        }
    };
    private ReportReasonListener reportListener;
    private SloganAdapter sloganAdapter;
    private SheetActionListener sloganListener;
    private ImageView titleImageView;
    private ImageView extraImageView;
    private float searchAgeFrom;
    private float searchAgeTo;
    private String selectedPaymentProviderName;
    private PaymentMethodAdapter paymentAdapter;
    private boolean dismissed;
    private boolean analyticsEnabled;
    private boolean saveToServer;
    private boolean marketingOptIn;
    private boolean pendingCreate;

    /**
     * Switches the same dialog to the DMA settings content (type 27), without a server save or a
     * callback.
     */
    private void showDmaSettings() {
        showBottomSheet(27, false, null, false);
    }

    private void dismissSheet() {
        dismissBottomSheet(150L);
    }

    /**
     * Does nothing if the activity is gone or neither dialog is showing. dismissed is set before
     * the delay, so a selection made during the delay is not saved by saveSelection,
     * saveProfileSettings or selectGender. A delay of zero or less dismisses synchronously.
     */
    private void dismissBottomSheet(long millis) {
        Logger2.log(TAG, "dismissBottomSheet");
        if (!MainActivity.getInstance().isActivityAlive())
            return;
        if ((sheetDialog == null || !sheetDialog.isShowing()) && (secondaryDialog == null || !secondaryDialog.isShowing()))
            return;
        dismissed = true;
        Logger2.log(TAG, "dismissBottomSheet..");
        if (millis <= 0)
            dismissSheetImmediately(true);
        else
            new Handler(Looper.getMainLooper()).postDelayed(PropertiesBottomSheet.this::onDismissDelayElapsed, millis);
    }

    private void onDismissDelayElapsed() {
        dismissSheetImmediately(true);
    }

    /**
     * Forces the sheet fully open when it shows half expanded or collapsed. Dragging is disabled,
     * so the user could not expand it themselves.
     */
    private void onSheetShown(DialogInterface di) {
        if (sheetDialog.getBehavior().getState() == BottomSheetBehavior.STATE_HALF_EXPANDED || sheetDialog.getBehavior().getState() == BottomSheetBehavior.STATE_COLLAPSED)
            if (MainActivity.getInstance().isActivityAlive())
                sheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Each select method follows the same pattern. It gives haptic feedback, records the property
     * key and the enum ordinal, and lets saveSelection store the value and close the sheet.
     */
    private void selectIntention(Runnable registerRunnable, View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        IntentionIdentifier relationshipId = IntentionIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.wants;
        // The saved value is the ordinal of the enum returned by fromInt, not the list position
        // itself.
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * Same pattern as selectIntention, for profession.
     */
    private void selectProfession(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        ProfessionIdentifier relationshipId = ProfessionIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.profession;
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * Same pattern as selectIntention, for sport.
     */
    private void selectSport(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        SportIdentifier relationshipId = SportIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.sport;
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * Same pattern as selectIntention, for housing.
     */
    private void selectHousing(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        HousingIdentifier relationshipId = HousingIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.housing;
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * Same pattern as selectIntention, for kids.
     */
    private void selectKids(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        KidsIdentifier relationshipId = KidsIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.kids;
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * The reason is looked up by list position in the repository. The sheet is dismissed even when
     * no report listener is set.
     */
    private void reportReason(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        ReportUserReasonIdentifier relationshipId = CharacteristicsRepository.getInstance().getReportReason(position);
        if (reportListener != null) {
            reportListener.onReasonPicked(relationshipId);
        }
        dismissSheet();
    }

    /**
     * With no settings or no active network nothing is saved and the sheet stays open. Once
     * dismissed is set, the save is skipped but the dismiss still runs. A server update and the
     * registration runnable are exclusive: the runnable only runs when saveToServer is false.
     */
    private void saveProfileSettings(final Runnable registerRunnable) {
        if (settingsResponse != null && Utils.isNetworkActive()) {
            Logger2.log(TAG, "saveProfileSettings");
            if (!dismissed) {
                if (saveToServer) {
                    SettingsUpdateRequestDto settingsUpdate = Utils.buildSettingsUpdate(settingsResponse);
                    DataService.getInstance().updateSettings(settingsUpdate);
                } else {
                    if (registerRunnable != null)
                        new Handler(Looper.getMainLooper()).post(registerRunnable);
                }
            }
            dismissSheet();
        } else Logger2.log(TAG, "skip saveProfileSettings");
    }

    /**
     * Same pattern as selectIntention, for relationship.
     */
    private void selectRelationship(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        RelationshipIdentifier relationshipId = RelationshipIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.relationship;
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * The saved value is the position offset by 138. Row 0 saves 138 and row 10 saves 148.
     */
    private void selectSize(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        propertyKey = PropertyKeyIdentifier.size;
        selectedOrdinal = position + 138;
        saveSelection();
    }

    /**
     * Same pattern as selectIntention, for body.
     */
    private void selectBody(View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        BodyIdentifier relationshipId = BodyIdentifier.fromInt(position);
        propertyKey = PropertyKeyIdentifier.body;
        selectedOrdinal = relationshipId.ordinal();
        saveSelection();
    }

    /**
     * Nothing is saved to the server here. A fresh RegistrationRequestDto replaces the previous
     * one, so only the latest gender pick is held. The callback only runs when the sheet was not
     * already dismissed.
     */
    private void selectGender(Runnable registerRunnable, View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        registrationRequest = new RegistrationRequestDto();
        registrationRequest.setGender(GenderIdentifier.fromInt(position));
        if (!dismissed && registerRunnable != null) {
            new Handler(Looper.getMainLooper()).post(registerRunnable);
        }
        dismissSheet();
    }

    /**
     * This also replaces registrationRequest, so a gender picked before through selectGender is no
     * longer held in it. The raw list position is written as the search gender into
     * settingsResponse.
     */
    private void selectSearchGender(Runnable registerRunnable, View itemView, int position) {
        itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        registrationRequest = new RegistrationRequestDto();
        registrationRequest.setSearchGender(SearchGenderIdentifier.fromInt(position));
        if (settingsResponse == null && DataService.getInstance().getSettingsResponse() != null)
            settingsResponse = new SettingsResponse(DataService.getInstance().getSettingsResponse());
        if (settingsResponse != null) {
            settingsResponse.setSearch_gender(position);
            saveProfileSettings(registerRunnable);
        }
    }

    /**
     * Ignored before the dialog exists or once the activity is gone. A range is accepted only when
     * both thumbs are at least 5 apart; exactly 5 passes.
     */
    private void onAgeRangeChanged(RangeSlider slider, float value, boolean fromUser) {
        if (!MainActivity.getInstance().isActivityAlive() || sheetDialog == null) {
            return;
        }
        List<Float> values = slider.getValues();
        float newSearchedAgeFrom = values.get(0);
        float newSearchedAgeTo = slider.getValues().get(1);

        boolean fromChanged = searchAgeFrom != newSearchedAgeFrom;
        boolean toChanged = searchAgeTo != newSearchedAgeTo;

        if (fromChanged || toChanged) {
            if (Math.abs(newSearchedAgeTo - newSearchedAgeFrom) >= 5) {
                Logger2.log(TAG, "newSearchedAgeFrom: " + newSearchedAgeFrom + " newSearchedAgeTo: " + newSearchedAgeTo + " searchedAgeFrom: " + searchAgeFrom + " searchedAgeTo: " + searchAgeTo);

                // The fields change only for an accepted range, so they always hold the last valid
                // pair.
                searchAgeFrom = newSearchedAgeFrom;
                searchAgeTo = newSearchedAgeTo;
                String ageRange = ((int) searchAgeFrom) + " - " + ((int) searchAgeTo);
                ageRangeValueView.setText(ageRange);
            } else {
                // keep a minimum span of 5 years between both thumbs
                if (fromChanged)
                    setAgeRange(searchAgeTo - 5, searchAgeTo);
                else
                    setAgeRange(searchAgeFrom, searchAgeFrom + 5);
            }
        }
    }

    /**
     * Remembers the provider name of the tapped row only when a choice listener is set. A position
     * beyond the names list leaves the previous choice. All rows are refreshed so the selection
     * marker moves.
     */
    private void onSloganSelected(ArrayList<String> paymentNames, int position) {
        if (choiceListener != null) {
            if (paymentNames.size() > position)
                selectedPaymentProviderName = paymentNames.get(position);
        }
        paymentAdapter.notifyItemRangeChanged(0, paymentAdapter.getItemCount());
    }

    /**
     * Clamps to 18-99, so (10, 120) becomes (18, 99). Values outside the slider bounds are not
     * applied, for example a start above 99.
     */
    private void setAgeRange(float rangeFrom, float rangeTo) {
        if (rangeFrom < 18) {
            rangeFrom = 18f;
        }
        if (rangeTo > 99) {
            rangeTo = 99f;
        }
        if (rangeFrom >= ageRangeSlider.getValueFrom() && rangeTo <= ageRangeSlider.getValueTo())
            ageRangeSlider.setValues(rangeFrom, rangeTo);
    }

    /**
     * Requires a key and an ordinal, both reset on every show. When offline nothing happens and
     * the sheet stays open. The server save also needs saveToServer and a sheet not yet dismissed,
     * but the dismiss runs whenever the network is active.
     */
    private void saveSelection() {
        if (propertyKey != null && selectedOrdinal != -1) {
            if (Utils.isNetworkActive()) {
                if (saveToServer && !dismissed)
                    DataService.getInstance().requestSetProperty(propertyKey.name(), selectedOrdinal);
                dismissSheet();
            }
        }
    }

    /**
     * Builds the dialog on the first call, then resets the shared views and applies the settings
     * for sheetType. The order matters: the reset block must run before the type blocks, which
     * only switch on what they need. Any exception is reported and stops the call, and the sheet
     * is not shown by it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showBottomSheet(int sheetType, boolean saveDataOnServer, Runnable registrationRunnable, boolean analyticsEnabled) {
        // Stored before any early return, because profile deletion reads it later.
        this.analyticsEnabled = analyticsEnabled;
        try {
            // pendingCreate is set when the dialog is first built, so after that a -2 call returns
            // here.
            if (sheetType == -2) {
                if (pendingCreate)
                    return;

            }
            if (!MainActivity.getInstance().isActivityAlive())
                return;
            if (settingsResponse == null && DataService.getInstance().getSettingsResponse() != null)
                settingsResponse = new SettingsResponse(DataService.getInstance().getSettingsResponse());
            this.sheetType = sheetType;
            // Clears the selection left from a previous sheet so it cannot be saved for this one.
            propertyKey = null;
            selectedOrdinal = -1;
            saveToServer = saveDataOnServer;
            if (sheetDialog == null) {
                pendingCreate = true;
                // Inflated without a parent because the dialog provides the container.
                ViewGroup rootView = (ViewGroup) LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.bottom_sheet_dialog_user_properties, null);
                contentCard = rootView.findViewById(R.id.bottom_sheet_dialog_content_wrapper_card);
                sheetDialog = new BottomSheetDialog(MainActivity.getInstance());
                sheetDialog.setContentView(rootView);
                // Clearing the default sheet container background leaves only the content card's
                // background visible.
                View bottomSheetView = sheetDialog.findViewById(com.lokalise.sdk.R.id.design_bottom_sheet);
                if (bottomSheetView != null) {
                    bottomSheetView.setBackground(null);
                }
                saveButton = rootView.findViewById(R.id.bottom_sheet_dialog_save_btn);
                saveButton.setOnClickListener(buttonClickListener);
                deleteButton = rootView.findViewById(R.id.bottom_sheet_dialog_delete_btn);
                deleteButton.setOnClickListener(buttonClickListener);
                internalButton = rootView.findViewById(R.id.bottom_sheet_dialog_internal_btn);
                internalButton.setOnClickListener(buttonClickListener);
                cancelButton = rootView.findViewById(R.id.bottom_sheet_dialog_cancel_btn);
                cancelButton.setOnClickListener(buttonClickListener);
                // consume all touches so they don't reach the list below
                rootView.findViewById(R.id.bottom_sheet_dialog_title_extra_content_rv_touch_blocker).setOnTouchListener((v, event) -> true);

                dmaRootView = rootView.findViewById(R.id.bottom_sheet_dialog_app_start_dma_consent_root_cl);
                dmaSettingsRootView = rootView.findViewById(R.id.bottom_sheet_dialog_app_start_dma_consent_settings_root_cl);
                dmaScrollView = rootView.findViewById(R.id.app_start_dma_consent_scrollview);
                dmaScrollView.attachListeners();
                ConstraintLayout contentWrapper = rootView.findViewById(R.id.app_start_dma_consent_scrollview_content_wrapper);
                // The CHANGING transition animates size changes of the DMA content.
                LayoutTransition transition = new LayoutTransition();
                transition.enableTransitionType(LayoutTransition.CHANGING);
                contentWrapper.setLayoutTransition(transition);
                dmaSettingsScrollView = rootView.findViewById(R.id.app_start_dma_consent_settings_scrollview);
                dmaSettingsScrollView.attachListeners();
                additionalInfoButton = rootView.findViewById(R.id.app_start_dma_consent_additional_info_btn);
                additionalInfoButton.setOnClickListener(buttonClickListener);
                additionalInfoLabel = rootView.findViewById(R.id.app_start_dma_consent_additional_info_btn_label);
                additionalInfoLabel.setOnClickListener(buttonClickListener);
                settingsButton = rootView.findViewById(R.id.app_start_dma_consent_settings_btn);
                settingsButton.setOnClickListener(buttonClickListener);
                settingsLabel = rootView.findViewById(R.id.app_start_dma_consent_settings_btn_label);
                settingsLabel.setOnClickListener(buttonClickListener);
                settingsCloseButton = rootView.findViewById(R.id.app_start_dma_consent_settings_close_btn);
                settingsCloseButton.setOnClickListener(buttonClickListener);
                additionalInfoWrapper = rootView.findViewById(R.id.app_start_dma_consent_additional_info_wrapper_cl);
                marketingSwitch = rootView.findViewById(R.id.app_start_dma_consent_settings_marketing_switch);
                analyticsSwitch = rootView.findViewById(R.id.app_start_dma_consent_settings_analytics_switch);
                LayoutTransition additionalInfoTransition = new LayoutTransition();
                additionalInfoTransition.enableTransitionType(LayoutTransition.CHANGING);
                additionalInfoWrapper.setLayoutTransition(additionalInfoTransition);
                bottomTextView = rootView.findViewById(R.id.app_start_dma_consent_bottom_text);

                offersRecyclerView = rootView.findViewById(R.id.bottom_sheet_dialog_title_extra_content_rv);
                // The offers list starts transparent. smoothScrollOffers fades it in after the
                // first scroll.
                offersRecyclerView.setAlpha(0);
                titleImageView = rootView.findViewById(R.id.bottom_sheet_dialog_title_extra_content_iv);
                extraImageView = rootView.findViewById(R.id.bottom_sheet_dialog_extra_content_iv);
                titleView = rootView.findViewById(R.id.bottom_sheet_dialog_title);
                subtitleAltView = rootView.findViewById(R.id.bottom_sheet_dialog_subtitle_alt);
                subtitleView = rootView.findViewById(R.id.bottom_sheet_dialog_subtitle);
                descView = rootView.findViewById(R.id.bottom_sheet_dialog_desc);
                optionRecyclerView = rootView.findViewById(R.id.bottom_sheet_dialog_rv);
                dividerView = rootView.findViewById(R.id.bottom_sheet_dialog_divider);
                ageRangeValueView = rootView.findViewById(R.id.bottom_sheet_dialog_age_range_value_tv);
                ageRangeLabelView = rootView.findViewById(R.id.bottom_sheet_dialog_age_range_label_tv);
                ageRangeSlider = rootView.findViewById(R.id.bottom_sheet_dialog_range_slider_age_range);
                videoPlayer = rootView.findViewById(R.id.bottom_sheet_dialog_video);
                videoPlayPauseView = rootView.findViewById(R.id.bottom_sheet_dialog_video_play_pause);

                optionAdapter = new TextListAdapter();

                // The slider bounds match the 18-99 clamp in setAgeRange.
                ageRangeSlider.setValueFrom(18);
                ageRangeSlider.setValueTo(99);
                ageRangeValueView.setText("18 - 99");
                // The sheet is never collapsed and can't be dragged, so it is either fully
                // expanded or hidden.
                sheetDialog.getBehavior().setSkipCollapsed(true);
                sheetDialog.getBehavior().setDraggable(false);
                sheetDialog.setOnShowListener(this::onSheetShown);
                MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(MyApplication.getInstance());
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                layoutManager.setAutoMeasureEnabled(true);
                optionRecyclerView.setLayoutManager(layoutManager);
                // Without an item animator, swapped or reloaded rows appear without change
                // animations.
                optionRecyclerView.setItemAnimator(null);
            }
            // Cancellation is allowed by default. Types 24-27 turn it off further down.
            sheetDialog.setCanceledOnTouchOutside(true);
            sheetDialog.setCancelable(true);
            ((ConstraintLayout.LayoutParams) contentCard.getLayoutParams()).matchConstraintMaxHeight = 0;
            ((ConstraintLayout.LayoutParams) optionRecyclerView.getLayoutParams()).matchConstraintMaxHeight = 0;

            // Baseline for every show: only the cancel button and the title are visible.
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            internalButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.GONE);
            optionRecyclerView.setVisibility(View.GONE);
            descView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.GONE);
            videoPlayPauseView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            subtitleAltView.setVisibility(View.GONE);
            dmaRootView.setVisibility(View.GONE);
            dmaSettingsRootView.setVisibility(View.GONE);
            extraImageView.setVisibility(View.GONE);

            if (sheetType == 28) { // debug logs
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText("Debug Logs");
                cancelButton.setVisibility(View.GONE);

                // The debug list is emptied, so it shows no items from this call.
                optionAdapter.clearItems();

                // An adapter of the same class is swapped in. Otherwise the adapter is set fresh,
                // and either way the given adapter ends up attached.
                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 21) { // delete profile
                // The full-registration card is inflated once and added to the content card. Later
                // shows re-add its view if another type removed it.
                if (fullRegCard == null) {
                    View viewRoot = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.lov_settings_card_full_reg, null, false);
                    fullRegCard = new FullRegCard(viewRoot, false, false, false, true);
                    contentCard.addView(viewRoot);
                    // The parent is asked to re-layout because the card gains a child.
                    contentCard.getParent().requestLayout();
                } else {
                    if (fullRegCard.getCardView() != null) {
                        fullRegCard.initOptIn(false);
                        // Clears focus left inside the reused card from a previous show.
                        View focusedChild = fullRegCard.getCardView().findFocus();
                        if (focusedChild != null)
                            focusedChild.clearFocus();
                        if (contentCard.indexOfChild(fullRegCard.getCardView()) == -1) {
                            contentCard.addView(fullRegCard.getCardView());
                        }
                    }
                }
                fullRegCard.updateCard(null, false);
                fullRegCard.setDescriptionText(R.string.settings_logout_or_die_prompt_text);
                deleteButton.setText(R.string.delete_profile_miss_view_button_delete_profile);
                deleteButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                ageRangeSlider.setVisibility(View.GONE);
                ageRangeValueView.setVisibility(View.GONE);
                ageRangeLabelView.setVisibility(View.GONE);
                offersRecyclerView.setVisibility(View.GONE);

                contentCard.setCardBackgroundColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_dimens_sheet_full_reg_background));
            } else {
                contentCard.setCardBackgroundColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_dimens_sheet_background));
                // Other types remove the card so it only appears on the delete-profile sheet.
                if (fullRegCard != null && fullRegCard.getCardView() != null) {
                    contentCard.removeView(fullRegCard.getCardView());
                }
            }
            float offersItemHeight = 0;
            ArrayList<String[]> previewMessages = null;
            // Preview messages are collected only when the first conversation has a slug. Each one
            // must be an unread last message that is not from master, with text and a slug, and
            // not from the help slug. Collection stops at DeviceConstants.maxCount entries.
            if (sheetType == 20) { // stay with us
                previewMessages = new ArrayList<>();
                if (DataCachingManager.getInstance().getConversationResponses().size() > 0 && DataCachingManager.getInstance().getConversationResponses().get(0) != null &&
                        StringUtils.hasText(DataCachingManager.getInstance().getConversationResponses().get(0).getSlug())) {
                    for (ConversationResponse conv : DataCachingManager.getInstance().getConversationResponses()) {
                        if (!conv.getLast_message().isMaster() && !conv.getLast_message().isRead() &&
                                conv.getLast_message().getMessageContent() != null &&
                                StringUtils.hasText(conv.getLast_message().getMessageContent().getText()) &&
                                StringUtils.hasText(conv.getSlug()) &&
                                !StringUtils.areEqual(conv.getSlug(), "tindoo-help")) {
                            previewMessages.add(
                                    new String[]{conv.getImage().getUrl(),
                                            conv.getLast_message().getMessageContent().getText()});
                            if (previewMessages.size() >= DeviceConstants.maxCount)
                                break;
                        }
                    }
                }
                subtitleView.setText(R.string.delete_profile_miss_view_header);
                descView.setText(MyApplication.getInstance().getString(R.string.delete_profile_miss_view_text, DataCachingManager.getInstance().getPendingCount()));
                internalButton.setText(R.string.delete_profile_miss_view_button_ok);

                // One preview row in pixels: the chat image height plus a medium-large margin.
                offersItemHeight = MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_chat_item_image_height) + MyApplication.getInstance().getResources().getDimension(R.dimen.universal_margin_padding_medium_large);
                // With three or more previews a looping manager lets the list scroll without end.
                // Fewer previews use a plain vertical list.
                if (previewMessages.size() >= 3) {
                    loopingLayoutManager = new LoopingLayoutManager(MyApplication.getInstance(), RecyclerView.VERTICAL, false);
                    loopingLayoutManager.M((position, manager, limit) ->
                            position >= limit ? limit : position);
                    offersRecyclerView.setLayoutManager(loopingLayoutManager);
                    // Old scroll listeners are removed so repeated shows don't stack them.
                    offersRecyclerView.clearOnScrollListeners();
                    final float finalOffersItemHeight = offersItemHeight;
                    offersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            try {
                                super.onScrollStateChanged(recyclerView, newState);
                                // Each time a scroll settles, another one starts toward the
                                // adapter count so the list keeps moving. Failures are ignored.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        final int adapterCount = adapter.getItemCount();
                                        if (adapterCount > 0) {
                                            smoothScroller = new SpeedSmoothScroller(MyApplication.getInstance(), finalOffersItemHeight);
                                            smoothScroller.setTargetPosition(adapterCount);
                                            loopingLayoutManager.startSmoothScroll(smoothScroller);
                                        }
                                    }
                                }
                            } catch (Throwable ignore) {
                            }
                        }
                    });
                } else {
                    linearLayoutManager = new MyLinearLayoutManager(MyApplication.getInstance(), RecyclerView.VERTICAL, false);
                    offersRecyclerView.setLayoutManager(linearLayoutManager);
                }
                // The cache holds as many views as there can be previews.
                offersRecyclerView.setItemViewCacheSize(DeviceConstants.maxCount);
                offersRecyclerView.setHasFixedSize(true);
                offersRecyclerView.setAdapter(new PreviewChatAdapter(previewMessages));

                subtitleView.setVisibility(View.VISIBLE);
                titleImageView.setImageResource(R.drawable.stay_with_us_offer_background);
                // With no previews, the header image and the list are hidden.
                if (previewMessages.size() > 0) {
                    titleImageView.setVisibility(View.VISIBLE);
                    offersRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    titleImageView.setVisibility(View.GONE);
                    offersRecyclerView.setVisibility(View.GONE);
                }
                descView.setVisibility(View.VISIBLE);
                internalButton.setVisibility(View.VISIBLE);
                // Re-enabled here because the slogan sheet may have disabled the delete button.
                deleteButton.setEnabled(true);
                deleteButton.setText(R.string.delete_profile_miss_view_button_delete_profile);
                deleteButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                ageRangeSlider.setVisibility(View.GONE);
                ageRangeValueView.setVisibility(View.GONE);
                ageRangeLabelView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.GONE);
                titleImageView.setImageDrawable(null);
                titleImageView.setVisibility(View.GONE);
                offersRecyclerView.setVisibility(View.GONE);
            }
            int defaultMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.notification_radius);
            if (sheetType == 23) { // slogan
                dividerView.setVisibility(View.VISIBLE);
                ((ConstraintLayout.LayoutParams) optionRecyclerView.getLayoutParams()).bottomMargin = 0;
                optionRecyclerView.setPadding(optionRecyclerView.getPaddingLeft(), optionRecyclerView.getPaddingTop(), optionRecyclerView.getPaddingRight(), defaultMargin);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.myprofile_details_slogan_picker_label);
                // Built once. Its listener reads sloganListener at click time, so a listener
                // passed to a later showSloganSheet is the one notified.
                if (sloganAdapter == null) {
                    sloganAdapter = new SloganAdapter(MainActivity.getInstance().getResources().getStringArray(R.array.slogan));
                    sloganAdapter.setListener(new SloganAdapter.SloganSelectListener() {
                        @Override
                        public void onSloganChosen(String newSlogan) {
                            if (sloganListener != null) {
                                sloganListener.onSloganPicked(newSlogan);
                            }
                            dismissSheet();
                        }
                    });
                }

                final UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
                // Delete is disabled when the current user has a null or blank slogan. It stays
                // enabled when no current user is cached.
                if (currentUser != null && (currentUser.getSlogan() == null || StringUtils.isBlank(currentUser.getSlogan()))) {
                    deleteButton.setEnabled(false);
                } else {
                    deleteButton.setEnabled(true);
                }
                deleteButton.setText(R.string.myprofile_details_about_delete);
                deleteButton.setVisibility(View.VISIBLE);

                if (optionRecyclerView.getAdapter() instanceof SloganAdapter) {
                    optionRecyclerView.swapAdapter(sloganAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(sloganAdapter);
                }
            } else {
                ((ConstraintLayout.LayoutParams) optionRecyclerView.getLayoutParams()).bottomMargin = defaultMargin;
                optionRecyclerView.setPadding(optionRecyclerView.getPaddingLeft(), optionRecyclerView.getPaddingTop(), optionRecyclerView.getPaddingRight(), 0);
            }
            if (sheetType == 29) { // payment method
                dividerView.setVisibility(View.VISIBLE);
                ((ConstraintLayout.LayoutParams) optionRecyclerView.getLayoutParams()).bottomMargin = 0;
                optionRecyclerView.setPadding(optionRecyclerView.getPaddingLeft(), defaultMargin / 2, optionRecyclerView.getPaddingRight(), defaultMargin);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.checkout_select_payment_header);
                subtitleAltView.setText(R.string.checkout_select_payment_subheader);
                subtitleAltView.setVisibility(View.VISIBLE);
                saveButton.setText(R.string.save);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);

                // Names, labels and icons are parallel lists, so index i in each describes the
                // same row.
                int checkedItemPosition = -1;
                ArrayList<String> paymentProviderNames = new ArrayList<>();
                ArrayList<String> paymentProviderLabels = new ArrayList<>();
                ArrayList<Integer> paymentProviderIcons = new ArrayList<>();
                if (DataCachingManager.getInstance().getFilteredProducts() != null) {
                    ArrayList<CatlopProduct> mpPrepayList = DataCachingManager.getInstance().getFilteredProducts().get("prepay");
                    if (mpPrepayList != null && !mpPrepayList.isEmpty()) {
                        paymentProviderNames.add("prepay");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_prepay));
                        paymentProviderIcons.add(R.drawable.ic_selector_prepay);
                        // The checked row is the last provider whose name equals the preferred
                        // one.
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> mpPaysafecardList = DataCachingManager.getInstance().getFilteredProducts().get("paysafecard");
                    if (mpPaysafecardList != null && !mpPaysafecardList.isEmpty()) {
                        paymentProviderNames.add("paysafecard");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard));
                        paymentProviderIcons.add(R.drawable.ic_selector_paysafecard);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> mpCall2PayList = DataCachingManager.getInstance().getFilteredProducts().get("call2pay");
                    if (mpCall2PayList != null && !mpCall2PayList.isEmpty()) {
                        paymentProviderNames.add("call2pay");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_call2pay));
                        paymentProviderIcons.add(R.drawable.ic_selector_call2pay);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> mpHandyPayList = DataCachingManager.getInstance().getFilteredProducts().get("handypay");
                    if (mpHandyPayList != null && !mpHandyPayList.isEmpty()) {
                        paymentProviderNames.add("handypay");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_handypay));
                        paymentProviderIcons.add(R.drawable.ic_selector_handypay);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> sofortList = DataCachingManager.getInstance().getFilteredProducts().get("sofort");
                    if (sofortList != null && !sofortList.isEmpty()) {
                        paymentProviderNames.add("sofort");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_instantpay));
                        paymentProviderIcons.add(R.drawable.ic_selector_sofort);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> creditCardList = DataCachingManager.getInstance().getFilteredProducts().get("creditcard");
                    if (creditCardList != null && !creditCardList.isEmpty()) {
                        paymentProviderNames.add("creditcard");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_creditcard));
                        paymentProviderIcons.add(R.drawable.ic_selector_creditcard);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> huaweiList = DataCachingManager.getInstance().getFilteredProducts().get("huawei");
                    ArrayList<CatlopProduct> samsungList = DataCachingManager.getInstance().getFilteredProducts().get("samsung");

                    // empty entry separates the list from the store based providers
                    paymentProviderNames.add("");
                    paymentProviderLabels.add("");
                    paymentProviderIcons.add(0);

                    ArrayList<CatlopProduct> paypalList = DataCachingManager.getInstance().getFilteredProducts().get("paypal");
                    if (paypalList != null && !paypalList.isEmpty()) {
                        paymentProviderNames.add("paypal");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_paypal));
                        paymentProviderIcons.add(R.drawable.ic_selector_paypal);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }

                    ArrayList<CatlopProduct> googleList = DataCachingManager.getInstance().getFilteredProducts().get("google");
                    if (googleList != null && !googleList.isEmpty()) {
                        paymentProviderNames.add("google");
                        paymentProviderLabels.add(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_google));
                        paymentProviderIcons.add(R.drawable.icon_play_store);
                        if (HeartsCheckoutFragment.currentPaymentMethod != null && paymentProviderNames.get(paymentProviderNames.size() - 1).equals(HeartsCheckoutFragment.currentPaymentMethod)) {
                            checkedItemPosition = paymentProviderNames.size() - 1;
                        }
                    }
                }
                // Without a preferred match the last row is checked. With prepay, the separator
                // and one more provider, that is position 2. Without filtered products, position 0
                // of an empty list is used.
                if (checkedItemPosition == -1) {
                    if (!paymentProviderLabels.isEmpty())
                        checkedItemPosition = paymentProviderLabels.size() - 1;
                    else checkedItemPosition = 0;
                }

                if (paymentAdapter == null) {
                    paymentAdapter = new PaymentMethodAdapter();
                }
                paymentAdapter.setItems(paymentProviderLabels, paymentProviderIcons, checkedItemPosition);
                // The lambda keeps this show's names list, so positions map to the rows being
                // displayed.
                paymentAdapter.setListener(pos -> onSloganSelected(paymentProviderNames, pos));

                if (optionRecyclerView.getAdapter() instanceof PaymentMethodAdapter) {
                    optionRecyclerView.swapAdapter(paymentAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(paymentAdapter);
                }
            } else {
                optionRecyclerView.setPadding(optionRecyclerView.getPaddingLeft(), 0, optionRecyclerView.getPaddingRight(), optionRecyclerView.getPaddingBottom());
            }
            if (sheetType == 24) { // push notification permission
                // The push sheet can only be left through its buttons.
                sheetDialog.setCanceledOnTouchOutside(false);
                sheetDialog.setCancelable(false);

                titleView.setText(R.string.allow_push_notif_header);
                descView.setText(R.string.allow_push_notif_text);
                saveButton.setText(R.string.allow_push_notif_allow_option);

                onPushPermissionShown(true, true);

                descView.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                extraImageView.setImageResource(R.drawable.push_notification_permission_background);
                extraImageView.setVisibility(View.VISIBLE);
                offersRecyclerView.setVisibility(View.VISIBLE);

                // 70% of the physical screen height, so 2400 px gives 1680 px.
                int heightInPixels = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.7);
                ((ConstraintLayout.LayoutParams) contentCard.getLayoutParams()).matchConstraintMaxHeight = heightInPixels;// set max height for card
            } else {
                if (webView != null) {
                    titleImageView.setImageDrawable(null);
                    titleImageView.setVisibility(View.GONE);
                    contentCard.removeView(webView);
                }
            }
            if (sheetType == 1) { // relationship
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_relationship);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.Relationship, this::selectRelationship, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 2) { // height
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_height);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.Size, this::selectSize, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 3) { // figure
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_figure);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.Figure, this::selectBody, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 4) { // gender
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.regflow_gender_tile_master);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.Gender, (itemView, position) -> selectGender(registrationRunnable, itemView, position), true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 5) { // search gender
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_looking_for);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.SearchGender, (itemView, position) -> selectSearchGender(registrationRunnable, itemView, position), true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 6) { // age range
                titleView.setText(R.string.search_agerange_label);
                // Old listeners are cleared so they don't stack. The listener is attached before
                // setAgeRange, so the initial values go through onAgeRangeChanged and fill the
                // search age fields.
                ageRangeSlider.clearOnChangeListeners();
                ageRangeSlider.addOnChangeListener((RangeSlider.OnChangeListener) this::onAgeRangeChanged);

                // Settings must be loaded. If they are null, the exception is reported and this
                // call shows no sheet.
                int ageFrom = DataService.getInstance().getSettingsResponse().getSearch_age_from();
                int ageTo = DataService.getInstance().getSettingsResponse().getSearch_age_to();

                // The same clamp as setAgeRange, so the label shows the values that are applied.
                if (ageFrom < 18) {
                    ageFrom = 18;
                }
                if (ageTo > 99) {
                    ageTo = 99;
                }

                setAgeRange(ageFrom, ageTo);

                String ageRange = ageFrom + " - " + ageTo;
                ageRangeValueView.setText(ageRange);

                ageRangeSlider.setVisibility(View.VISIBLE);
                ageRangeValueView.setVisibility(View.VISIBLE);
                ageRangeLabelView.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
            } else {
                ageRangeSlider.setVisibility(View.GONE);
                ageRangeValueView.setVisibility(View.GONE);
                ageRangeLabelView.setVisibility(View.GONE);
            }
            if (sheetType == 7) { // intention
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_intention);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.Intention, (itemView, position) -> selectIntention(registrationRunnable, itemView, position), true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 8) { // profession
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_profession);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.Profession, this::selectProfession, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 9) { // sports
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_sports);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.SportActivity, this::selectSport, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 10) { // accommodation
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_accomodation);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.LivingSituation, this::selectHousing, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 11) { // children
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_details_children);
                optionAdapter.loadItemsForCharacteristic(UserCharacteristicsIdentifier.ChildCount, this::selectKids, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            if (sheetType == 22) { // report reason
                dividerView.setVisibility(View.VISIBLE);
                optionRecyclerView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.profile_report_no_reason_notif_text);

                optionAdapter.loadItemsForType(sheetType, this::reportReason, true);

                if (optionRecyclerView.getAdapter() instanceof TextListAdapter) {
                    optionRecyclerView.swapAdapter(optionAdapter, true);
                } else {
                    optionRecyclerView.setAdapter(optionAdapter);
                }
            }
            boolean constrainedHeight;
            // Only the consent sheets (25-27) constrain the card height.
            if (sheetType == 25) { // privacy consent
                titleView.setText(R.string.regflow_consent_privacy_notif_header);

                titleView.setPadding(titleView.getPaddingLeft(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small),
                        titleView.getPaddingRight(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest));
                titleView.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);
                saveButton.setText(R.string.regflow_consent_privacy_notif_option);
                cancelButton.setText(R.string.later);
                descView.setText(R.string.regflow_consent_privacy_notif_text);
                titleView.setIncludeFontPadding(false);
                descView.setIncludeFontPadding(false);
                dividerView.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                extraImageView.setImageResource(R.drawable.consent_background);
                extraImageView.setVisibility(View.VISIBLE);
                offersRecyclerView.setVisibility(View.VISIBLE);

                // 75% of the physical screen height, so 2400 px gives 1800 px.
                double maxHeightOfScreen = Resources.getSystem().getDisplayMetrics().heightPixels * 0.75;
                ((ConstraintLayout.LayoutParams) contentCard.getLayoutParams()).matchConstraintMaxHeight = (int) maxHeightOfScreen;// set max height for card
                sheetDialog.setCanceledOnTouchOutside(false);
                sheetDialog.setCancelable(false);
                constrainedHeight = true;
            } else {
                subtitleView.setPadding(subtitleView.getPaddingLeft(), subtitleView.getPaddingTop(), subtitleView.getPaddingRight(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium));
                titleView.setPadding(titleView.getPaddingLeft(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small),
                        titleView.getPaddingRight(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest));
                titleView.setIncludeFontPadding(true);
                descView.setIncludeFontPadding(true);
                cancelButton.setText(R.string.cancel);
                // A zero height hides the offers area. The stay-with-us sizing further down runs
                // later and overrides it.
                offersRecyclerView.getLayoutParams().height = 0;
                constrainedHeight = false;
            }
            if (sheetType == 26 || sheetType == 27) { // DMA consent / DMA settings
                sheetDialog.setCanceledOnTouchOutside(false);
                sheetDialog.setCancelable(false);
                constrainedHeight = true;
                titleView.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);
                ageRangeSlider.setVisibility(View.GONE);
                ageRangeValueView.setVisibility(View.GONE);
                ageRangeLabelView.setVisibility(View.GONE);
                offersRecyclerView.setVisibility(View.GONE);

                saveButton.setVisibility(View.VISIBLE);
                saveButton.setText(R.string.regflow_consent_privacy_notif_option);
                saveButton.applyStyle(R.style.sheet_button_style_constructive_progression, R.color.lov_color_redesign_accent_three);
                if (sheetType == 26) {
                    // The info section starts collapsed every time the DMA consent sheet is shown.
                    additionalInfoWrapper.getLayoutParams().height = 0;
                    cancelButton.setText(R.string.later);
                    dmaRootView.setVisibility(View.VISIBLE);
                    dmaScrollView.setIndicators(R.id.app_start_dma_consent_scroll_indicator_top, R.id.app_start_dma_consent_scroll_indicator_bottom);
                }
                if (sheetType == 27) {
                    cancelButton.setText(R.string.settings_tabview_app_settings_privacy_preferences_button_allow_selected);
                    dmaSettingsRootView.setVisibility(View.VISIBLE);
                    dmaSettingsScrollView.setIndicators(R.id.app_start_dma_consent_settings_scroll_indicator_top, R.id.app_start_dma_consent_settings_scroll_indicator_bottom);
                }
            } else {
                saveButton.applyStyle(R.style.sheet_button_style_positive, R.color.lov_color_redesign_accent_two);
            }
            ((ConstraintLayout.LayoutParams) contentCard.getLayoutParams()).constrainedHeight = constrainedHeight;
            if (optionRecyclerView.getVisibility() == View.VISIBLE && optionRecyclerView.getAdapter() != null) {
                // The option list may take 77% of the screen for debug logs and 60% otherwise. On
                // a 2000 px screen that is 1540 px or 1200 px.
                int maxHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * (sheetType == 28 ? 0.77 : 0.6));
                // An empty TextListAdapter skips sizing and only reaches the log below.
                if (optionRecyclerView.getAdapter() instanceof TextListAdapter && optionRecyclerView.getAdapter().getItemCount() > 0) {
                    if (sheetType == 28) {
                        optionRecyclerView.getLayoutParams().height = maxHeight;
                    } else {
                        // Row estimate: text size × 1.35 plus padding on both sides. With 16 px
                        // text and 12 px padding that is 45.6 px, used as 45. Twenty rows give 900
                        // px, which is under 1200, so the list wraps its content.
                        float singleItemHeight = (MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_sheet_item_textsize) * 1.35f) +
                                (MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_sheet_item_padding) * 2);
                        int newHeight = optionRecyclerView.getAdapter().getItemCount() * (int) singleItemHeight;
                        Logger2.log(TAG, "viewLifecycleDebug:    showPropertiesBottomSheet - singleItemHeight = "+singleItemHeight+" - maxHeight = "+maxHeight+" - newHeight = "+Math.min(newHeight, maxHeight));
                        if (maxHeight > newHeight) {
                            optionRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            optionRecyclerView.getLayoutParams().height = maxHeight;
                        }
                    }

                    optionRecyclerView.requestLayout();
                } else if (sheetType == 23 || sheetType == 29) {
                    float scaleFactor = 0.45f;
                    if (MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity < 3)
                        scaleFactor = 0.8f;
                    else if (MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity < 3.5)
                        scaleFactor = 0.7f;
                    else if (MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity < 4)
                        scaleFactor = 0.6f;
                    else if (MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity < 5.5) {
                        scaleFactor = 0.55f;
                    }
                    // The slogan list adds 0.1 but is capped at 0.6. Density 2.5 gives 0.6 and
                    // density 6 gives 0.55.
                    if (sheetType == 23) {
                        scaleFactor += 0.1f;
                        if (scaleFactor > 0.6f)
                            scaleFactor = 0.6f;
                    }
                    int heightInPixels = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * scaleFactor);
                    ((ConstraintLayout.LayoutParams) optionRecyclerView.getLayoutParams()).matchConstraintMaxHeight = heightInPixels;
                    optionRecyclerView.requestLayout();
                } else {
                    Logger2.log(TAG, "viewLifecycleDebug:    showPropertiesBottomSheet adapter size: "+optionRecyclerView.getAdapter().getItemCount());
                }
            }
            // Offers height is a medium-large margin plus the row count × row height, with fewer
            // than three rows sized as three. It is capped at 40% of the screen.
            if (offersRecyclerView.getVisibility() == View.VISIBLE)
                if (offersRecyclerView.getAdapter() != null && previewMessages != null) {
                    int itemCount = previewMessages.size();
                    float singleItemHeight = offersItemHeight;
                    int assumedHeight = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large) + (int) (itemCount * singleItemHeight);
                    int maxHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.4);

                    Logger2.log(TAG, "viewLifecycleDebug:    showPropertiesBottomSheet - itemCount = "+itemCount+" - singleItemHeight = "+singleItemHeight+" - maxHeight = "+maxHeight+" - assumedHeight = "+assumedHeight);

                    if (itemCount < 3) {
                        assumedHeight = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large) + (int) (3 * singleItemHeight);
                    }
                    if (maxHeight > assumedHeight) {
                        offersRecyclerView.getLayoutParams().height = assumedHeight;
                        ((ConstraintLayout.LayoutParams) offersRecyclerView.getLayoutParams()).matchConstraintMaxHeight = assumedHeight;
                    } else {
                        offersRecyclerView.getLayoutParams().height = maxHeight;
                        ((ConstraintLayout.LayoutParams) offersRecyclerView.getLayoutParams()).matchConstraintMaxHeight = maxHeight;
                    }
                    offersRecyclerView.requestLayout();

                    // While the list is still transparent, a looping list jumps almost at once to
                    // position itemCount, so the hidden list starts there.
                    if (offersRecyclerView.getAlpha() < 1 && offersRecyclerView.getLayoutManager() instanceof LoopingLayoutManager) {
                        smoothScroller = new SpeedSmoothScroller(MyApplication.getInstance(), singleItemHeight);
                        // jump to the target almost instantly while the list is still invisible
                        smoothScroller.setInstantScroll(true);
                        smoothScroller.setTargetPosition(itemCount);
                        offersRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                    }
                    final int finalItemCount = itemCount;
                    final float finalSingleItemHeight = singleItemHeight;
                    // The visible scroll and the fade-in start 400 ms later, or 600 ms on
                    // low-memory devices.
                    offersRecyclerView.postDelayed(() -> smoothScrollOffers(finalSingleItemHeight, finalItemCount),  MyApplication.getInstance().isLowMemoryDevice() ? 600 : 400);
                }
            // An already showing dialog is updated in place. dismissed is reset so selections on
            // the new sheet are saved.
            if (!sheetDialog.isShowing() && MainActivity.getInstance().isActivityAlive()) {
                dismissed = false;
                sheetDialog.show();
                if (sheetType == -2) {
                    sheetDialog.dismiss();// -2 only prepares the sheet, it is not meant to stay visible
                }
            }
        } catch (Exception exception) {
            ErrorReporter.report(exception);
        }
    }

    /**
     * Can be called from any thread; building the sheet always runs on the main thread.
     */
    public void showDmaConsent() {
        if (NetworkIdentity.isMainThread()) {
            showBottomSheet(26, false, null, false);
        } else
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            PropertiesBottomSheet.this.showBottomSheet(26, false, null, false);
                        }
                    });
    }

    /**
     * marketingOptIn is set before the show because the buttons read it to decide whether the show
     * count grows.
     */
    public void showPrivacyConsent(boolean marketingOptIn) {
        this.marketingOptIn = marketingOptIn;
        showBottomSheet(25, false, null, false);
    }

    /**
     * Shows the last configured content again without rebuilding it.
     */
    public void resumeSheet() {
        if (sheetDialog != null && !sheetDialog.isShowing() && MainActivity.getInstance().isActivityAlive()) {
            dismissed = false;
            sheetDialog.show();
        }
    }

    /**
     * Drops references without dismissing a showing dialog. sheetDialog becomes null, so the next
     * showBottomSheet builds a new dialog. releasePlayer runs while videoPlayer is still set.
     */
    public void release() {
        titleImageView = null;
        sheetDialog = null;
        secondaryDialog = null;
        if (optionRecyclerView != null) {
            optionRecyclerView.setAdapter(null);
            optionRecyclerView = null;
        }
        if (offersRecyclerView != null) {
            offersRecyclerView.setAdapter(null);
            offersRecyclerView = null;
        }
        dividerView = null;
        videoPlayPauseView = null;
        webView = null;
        internalButton = null;
        deleteButton = null;
        saveButton = null;
        ageRangeSlider = null;
        releasePlayer(false);
        videoPlayer = null;
        titleView = null;
        subtitleView = null;
        descView = null;
        ageRangeValueView = null;
        ageRangeLabelView = null;
        contentCard = null;
        if (optionAdapter != null) {
            optionAdapter.clearListener();
            optionAdapter = null;
        }
        if (sloganAdapter != null) {
            sloganAdapter.setListener(null);
            sloganAdapter = null;
        }
        loopingLayoutManager = null;
        linearLayoutManager = null;
        smoothScroller = null;
        if (fullRegCard != null) {
            fullRegCard.clearViews();
            fullRegCard = null;
        }
        propertyKey = null;
        settingsResponse = null;
        registrationRequest = null;
        choiceListener = null;
        reportListener = null;
        sloganListener = null;
    }

    /**
     * A type of -1 matches any sheet. The dismissal is synchronous.
     */
    public void dismissIfType(int dialogType) {
        if (sheetType == dialogType || dialogType == -1)
            dismissBottomSheet(0);
    }

    /**
     * Passing false skips the activity check. Only one dialog is dismissed per call, the primary
     * one first. The player is released even when nothing was showing.
     */
    public void dismissSheetImmediately(boolean dismissBottomSheetNow) {
        Logger2.log(TAG, "dismissBottomSheetNow");
        if (dismissBottomSheetNow && !MainActivity.getInstance().isActivityAlive())
            return;
        if (sheetDialog != null && sheetDialog.isShowing())
            sheetDialog.dismiss();
        else if (secondaryDialog != null && secondaryDialog.isShowing())
            secondaryDialog.dismiss();
        releasePlayer(false);
    }

    /**
     * Null until selectGender or selectSearchGender has run, and again after release.
     */
    public GenderIdentifier getSelectedGender() {
        if (registrationRequest != null)
            return GenderIdentifier.fromInt(registrationRequest.getGender());
        return null;
    }

    public int getSheetType() {
        return sheetType;
    }

    public SettingsResponse getSettingsResponse() {
        return settingsResponse;
    }

    public SearchGenderIdentifier getSearchGender() {
        if (registrationRequest != null)
            return SearchGenderIdentifier.fromInt(registrationRequest.getSearchGender());
        return null;
    }

    public boolean isSheetShowing() {
        return sheetDialog != null && sheetDialog.isShowing();
    }

    /**
     * The position is kept only when requested; otherwise it is reset to 0. The player is detached
     * from the view after release.
     */
    public void releasePlayer(boolean storePlaybackPosition) {
        if (videoPlayer != null) {
            Player pl = videoPlayer.getPlayer();
            if (pl != null) {
                pl.stop();
                playbackPosition = storePlaybackPosition ? pl.getCurrentPosition() : 0L;
                pl.release();
                videoPlayer.setPlayer(null);
            }
        }
    }

    public interface ReportReasonListener {
        void onReasonPicked(ReportUserReasonIdentifier reasonId);
    }

    public interface SheetActionListener {
        void onSloganPicked(String newSlogan);

        void onDeleteRequested();
    }

    /**
     * The callback is used by the gender and search gender sheets after a pick. Analytics is
     * passed as false.
     */
    public void showSheetWithCallback(int sheetType, boolean saveToServerEnabled, Runnable onSelectedCallback) {
        showBottomSheet(sheetType, saveToServerEnabled, onSelectedCallback, false);
    }

    /**
     * Does nothing once the activity is gone. Otherwise it restarts the looping scroll and fades
     * the list in over 400 ms.
     */
    private void smoothScrollOffers(float finalSingleItemHeight, int finalItemCount) {
        if (!MainActivity.getInstance().isActivityAlive())
            return;
        if (offersRecyclerView.getLayoutManager() instanceof LoopingLayoutManager) {
            smoothScroller = new SpeedSmoothScroller(MyApplication.getInstance(), finalSingleItemHeight);
            smoothScroller.setTargetPosition(finalItemCount);
            offersRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
        }
        if (offersRecyclerView.getAlpha() < 1)
            offersRecyclerView.animate().alpha(1).setDuration(400).setInterpolator(new DecelerateInterpolator());
    }

    public void onPushPermissionShown(boolean wasAskedOnce, boolean shouldShowRequestPermissionRationale) {

    }

    /**
     * The listener is stored before the show and kept until release.
     */
    public void showOptionSheet(int sheetType, PaymentMethodAdapter.TextPickListener paymentChoiceListener) {
        choiceListener = paymentChoiceListener;
        showBottomSheet(sheetType, false, null, false);
    }

    public void showReportSheet(int sheetType, ReportReasonListener reasonListener) {
        reportListener = reasonListener;
        showBottomSheet(sheetType, false, null, false);
    }

    public void showSloganSheet(int sheetType, SheetActionListener actionListener) {
        sloganListener = actionListener;
        showBottomSheet(sheetType, false, null, false);
    }

    public void showSheetDismissable(int sheetType, boolean analyticsEnabled) {
        showBottomSheet(sheetType, false, null, analyticsEnabled);
    }

    /**
     * The speed argument sets milliseconds per pixel as 1000 / speed. With a 200 px row that is 5
     * ms per pixel, so one row passes in about one second whatever its size.
     */
    public static class SpeedSmoothScroller extends LinearSmoothScroller {
        private final float MILLISECONDS_PER_INCH;
        private boolean instantScroll;

        public SpeedSmoothScroller(Context context, float speed) {
            super(context);
            MILLISECONDS_PER_INCH = 1000f / speed;
        }

        /**
         * When set, scrolling costs 0.01 ms per pixel, so 3000 px take ceil(30) = 30 ms.
         */
        public void setInstantScroll(boolean restartFromFirst) {
            this.instantScroll = restartFromFirst;
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return instantScroll ? 0.01f : MILLISECONDS_PER_INCH;
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // The display metrics argument is not used by calculateSpeedPerPixel here, so null is
            // passed.
            return (int) Math.ceil(Math.abs(dx) * calculateSpeedPerPixel(null));
        }

        @Override
        protected int calculateTimeForDeceleration(int dx) {
            // No deceleration phase; a scroll stops at full speed.
            return 0;
        }
    }

    /**
     * A new adapter is created on every stay-with-us show and its list never changes, so using the
     * position as the stable id is consistent. Images are loaded at an eighth of the display
     * width.
     */
    private static class PreviewChatAdapter extends RecyclerView.Adapter<PreviewChatViewHolder> {
        private final ArrayList<String[]> previewItems;
        private final int imageWidth;

        public PreviewChatAdapter(@NonNull ArrayList<String[]> previewItems) {
            this.previewItems = previewItems;
            imageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(@NonNull PreviewChatViewHolder holder, int position) {
            // The old image is cleared first so a recycled row doesn't show the previous picture.
            // Loading only runs while the activity is alive.
            holder.previewImage.setImageDrawable(null);
            if (MainActivity.getInstance().isActivityAlive())
                ImageHelper.getInstance().loadImageIntoView(previewItems.get(position)[0], imageWidth, 0, true, holder.previewImage, 0);
            holder.previewText.setText(previewItems.get(position)[1]);
        }

        @NonNull
        @Override
        public PreviewChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PreviewChatViewHolder(parent);
        }

        @Override
        public int getItemCount() {
            return previewItems == null ? 0 : previewItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private static class PreviewChatViewHolder extends RecyclerView.ViewHolder {
        private final MyImageView previewImage;
        private final AppCompatTextView previewText;

        public PreviewChatViewHolder(@NonNull ViewGroup parent) {
            super(
                    LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.stay_with_us_offer_item, parent, false));
            previewImage = itemView.findViewById(R.id.preview_chat_iv);
            previewText = itemView.findViewById(R.id.preview_chat_tv);
            // Outline shadow colours exist only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                previewText.setOutlineAmbientShadowColor(Color.BLACK);
                previewText.setOutlineSpotShadowColor(Color.BLACK);
            }
        }
    }
}
