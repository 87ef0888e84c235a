/*
 * Shows the settings screen as a vertical RecyclerView of cards whose view types come from the
 * fixed itemTypes array, and keeps the cards current by listening for local broadcasts.
 * onCreateView builds the list with a SettingsAdapter, onStart registers the receivers and onStop
 * unregisters them, so broadcasts reach this fragment only between those two calls. Receivers
 * either ask the presenter to refresh, redraw every card, or, after an anonymous registration,
 * rebuild the adapter after a delay. The adapter creates one holder per view type, initializes
 * each holder on its first bind and refreshes it on later binds, and routes card button clicks to
 * the presenter or to the login managers.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.HandlerManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Shared.BaseFragment;

import app.auth.AppleLoginManager;
import app.auth.GoogleLoginManager;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import settings.ui.BaseHolder;
import settings.ui.FullRegViewHolder;
import settings.ui.SettingsHolder;
import settings.ui.SupportHolder;

/**
 * Implements AppSettingsView so the presenter can call back into refreshView and
 * setAllowLocationServices once setPresenter has linked the two.
 */
public class AppSettingsFragment extends BaseFragment implements AppSettingsView {

    /**
     * Public and not final; used as the log tag for every debug line in this class and its
     * adapter.
     */
    public static String TAG = "AppSettingsFragment";

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Set only through setPresenter, so broadcast and click handlers below check it for null
     * before use.
     */
    private AppSettingsContract presenter;

    // view types: 10 = account card, 11 = general card
    private final int[] itemTypes = {
            10,
            11
    };

    public AppSettingsContract getPresenter() {
        return presenter;
    }

    /**
     * Links both directions: the presenter gets this fragment as its view, and holders created
     * later receive this same presenter in onCreateViewHolder. Passing null throws a
     * NullPointerException at setView.
     */
    public void setPresenter(AppSettingsContract presenter) {
        this.presenter = presenter;
        this.presenter.setView(this);
    }

    @Override
    public void refreshView() {
        // Delegates to the presenter; throws a NullPointerException if setPresenter has not been
        // called yet.
        presenter.saveSettings2();
    }

    @Override
    public void setAllowLocationServices(boolean isChecked) {
        // The toggle state is stored first for both values; only switching on goes on to
        // MainActivity's provider and permission handling, while switching off just records the
        // state.
        SharedPreferencesManager.getInstance().setLocationToggleState(isChecked);
        if (isChecked) {
            MainActivity.getInstance().handleLocationProviderAndPermission2();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        Logger2.debug(TAG, "settingsDebug:    onCreate()");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug(TAG, "settingsDebug:    onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // findViewById
        recyclerView = (RecyclerView) rootView.findViewById(R.id.app_settings_recyclerlistview);

        // Only an existing user whose email is anonymous gets a larger view cache; with two
        // entries in itemTypes, a cache of 10 can keep every off-screen card instead of rebinding
        // it.
        if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
            recyclerView.setItemViewCacheSize(10);
        }

        // LayoutManager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // RecyclerView.Adapter
        SettingsAdapter adapter = new SettingsAdapter(itemTypes);
        recyclerView.setAdapter(adapter);

        // Adds the toolbar height to the existing top padding so the first card starts below the
        // toolbar; for example, a top padding of 8 px and a toolbar dimension of 56 px give 64 px.
        // Left, right and bottom padding are passed through unchanged.
        int heightPx = recyclerView.getPaddingTop() + MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.lov_dimens_toolbar_height);
        recyclerView.setPadding(recyclerView.getPaddingLeft(),
                                heightPx,
                                recyclerView.getPaddingRight(),
                                recyclerView.getPaddingBottom());

        return rootView;
    }

    /**
     * Only the first argument is read: true shows ViewManager's loading symbol and false hides it.
     */
    private void applyLoginState(boolean isLoggingIn, String typeText, String nameErrorText) {
        if (isLoggingIn) {
            ViewManager.getInstance().showLoadingSymbol2(false);
        } else {
            ViewManager.getInstance().hideLoadingSymbol2();
        }
    }

    /**
     * After an anonymous registration finishes, the intent is first handed to the registration
     * controller, the loading symbol is shown, and two seconds later the list is rebuilt so every
     * card is created and initialized again for the new account state.
     */
    private final BroadcastReceiver anonymousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RegistrationFormController.getInstance().intentCallback.onIntent(intent);
            applyLoginState(true, "", "");
            // The reload is posted on HandlerManager's cache handler, obtained through
            // ensureHandler, with a delay of 2000 ms.
            HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().cacheHandler).postDelayed(this::reloadSettings, 2000L);
        }

        private void reloadSettings() {
            // Any exception while hiding the loader or swapping the adapter is discarded, so it
            // does not escape the handler callback.
            try {
                applyLoginState(false, "", "");
                // recyclerView is assigned in onCreateView, so it is null only if this runs before
                // the view was created.
                if (recyclerView != null && itemTypes != null) {
                    // A new adapter rather than notifyDataSetChanged, so existing holders are
                    // discarded and each card goes through init again.
                    recyclerView.setAdapter(new SettingsAdapter(itemTypes));
                }
            } catch (Exception ignore) {
            }
        }
    };

    private final BroadcastReceiver facebookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored once the activity is finishing or the fragment is being removed or is
            // detached.
            if (getActivity() != null && !getActivity().isFinishing() && !isRemoving() && !isDetached()) {
                // The extra defaults to false when absent; the presenter is refreshed in either
                // case, but all cards are redrawn only when the extra is true.
                boolean profileUpdate = intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false);

                if (presenter != null) {
                    presenter.refreshSettings();
                }

                if (profileUpdate && recyclerView != null && recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Redraws every card when location permission is granted, skipping the redraw while the
     * RecyclerView is laying out, because notifying the adapter during a layout pass makes
     * RecyclerView throw an IllegalStateException. A broadcast that arrives during layout is
     * dropped, not retried.
     */
    private final BroadcastReceiver locationPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    if (!recyclerView.isInLayout() && !recyclerView.isComputingLayout()) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Registered under two filters in onStart, the location-canceled one and the
     * canceled-on-rationale one; same lifecycle and layout guards as locationPermissionReceiver.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    if (!recyclerView.isInLayout() && !recyclerView.isComputingLayout()) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Redraws every card when the location provider state changes; also unregistered a second time
     * in onDestroy.
     */
    private final BroadcastReceiver locationProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    if (!recyclerView.isInLayout() && !recyclerView.isComputingLayout()) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Registered under six filters for settings, profile, password, birth date and gallery access
     * results; asks the presenter to refresh and then redraws every card, doing neither when the
     * presenter is null or a layout pass is running.
     */
    private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                if (recyclerView != null && recyclerView.getAdapter() != null && presenter != null) {
                    if (!recyclerView.isInLayout() && !recyclerView.isComputingLayout()) {
                        presenter.refreshSettings();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // onStop has normally unregistered this receiver already; LocalBroadcastManager returns
        // without effect for a receiver it does not hold, and any Throwable here is sent to
        // ErrorReporter instead of crashing teardown.
        try {
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationProviderReceiver);
            }
        } catch (Throwable error) {
            ErrorReporter.report(error);
        }

        // Only the root view reference is released here.
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        HandlerManager.getInstance().cancelCacheHandlers();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();

        Logger2.debug(TAG, "settingsDebug:    onResume()");

        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // Redraws every card on each resume, so values changed while the screen was hidden are
            // shown, then asks DataService for the current user's settings with false passed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        DataService.getInstance().requestSettingsForCurrentUser2(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger2.debug(TAG, "settingsDebug:    onStart()");

        // Receivers are only registered while the fragment is neither being removed nor detached.
        // onStop unregisters them without that guard.
        if (!isRemoving() && !isDetached()) {
            // Every registration uses the application's LocalBroadcastManager instance, the same
            // one onStop unregisters from.
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(anonymousReceiver, new IntentFilter("NOTIF_Registration_For_Anonymous_Finished"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(facebookReceiver, new IntentFilter("NOTIF_Registration_With_Facebook_Basic_Setup_Finished"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(locationPermissionReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_IS_GRANTED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(locationProviderReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(locationReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_CANCELED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(locationReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(profileReceiver, new IntentFilter("NOTIF_API_Update_Settings_Finished"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(profileReceiver, new IntentFilter("NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(profileReceiver, new IntentFilter("NOTIF_API_Change_Password_Finished"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(profileReceiver, new IntentFilter("NOTIF_API_Change_BirthDate_Finished"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(profileReceiver, new IntentFilter("NOTIF_API_GET_GALLERY_ACCESS_PROFILES_LIST_REQUEST_FINISHED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(profileReceiver, new IntentFilter("NOTIF_API_GET_GALLERY_REQUEST_PROFILES_LIST_REQUEST_FINISHED"));
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(anonymousReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(facebookReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationPermissionReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationReceiver);
        // A receiver registered under several filters, like locationReceiver and
        // profileReceiver, is removed from all of them by one unregister call.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationProviderReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(profileReceiver);
        // Receivers are removed before super.onStop, so none of them runs once the fragment is
        // stopped.
        super.onStop();
    }

    /**
     * One item per entry of itemTypes, the entry being the view type; types 5, 10 and 11 get
     * dedicated holders and any other value gets a blank placeholder.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<BaseHolder> {

        private final int[] itemTypes;

        /**
         * A single listener per adapter that forwards location switch changes to
         * onLocationCheckedChanged and then to setAllowLocationServices.
         */
        private final CompoundButton.OnCheckedChangeListener locationListener = (buttonView, isChecked) -> onLocationCheckedChanged(buttonView, isChecked);

        public SettingsAdapter(int[] itemTypes) {
            this.itemTypes = itemTypes;

            // setHasStableIds throws an IllegalStateException once the adapter has observers; a
            // freshly constructed adapter has none, so stable ids are enabled here.
            if (!hasObservers()) {
                setHasStableIds(true);
            }
            notifyDataSetChanged();
        }

        private void onLocationCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger2.debug(TAG, "settingsDebug:    locationSwitchOnCheckedChangeListener(isChecked = " + isChecked + ")");
            setAllowLocationServices(isChecked);
        }

        /**
         * Handles account card clicks. Both Facebook buttons return early while a Facebook request
         * runs or there is no current user, and start the Facebook login only when not yet
         * connected and the Facebook SDK is initialized. Google sign-in needs no running Google
         * request, Play services available and no cached conversations; Apple login needs no
         * running Apple request and promo disabled.
         */
        private void onAccountButtonClick(View view) {
            if (view.getId() == R.id.settings_facebook_button || view.getId() == R.id.settings_login_provider_btn_connect_with_facebook) {
                if (ApiClient.getInstance().isFacebookRequestRunning() || DataCachingManager.getInstance().getCurrentUser() == null) {
                    return;
                }
                boolean facebookConnected = DataCachingManager.getInstance().getCurrentUser().isFacebookConnected();
                if (!facebookConnected && com.facebook.FacebookSdk.isInitialized()) {
                    // The flag is set before the login screen opens, so it is already true while
                    // that login runs.
                    BasicRegistrationInformation.getInstance().loginInProgress = true;
                    Utils.showFacebookLogin(AppSettingsFragment.this, DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous());
                }
            } else if (view.getId() == R.id.settings_login_provider_btn_connect_with_google) {
                if (!ApiClient.getInstance().isGoogleRequestRunning() && MyApplication.getInstance().isGmsAvailable() && !DataCachingManager.getInstance().hasCachedConversations()) {
                    GoogleLoginManager.getInstance().signIn();
                }
            } else if (view.getId() == R.id.settings_login_provider_btn_connect_with_apple) {
                if (!ApiClient.getInstance().isAppleRequestRunning() && !DataCachingManager.getInstance().isPromoEnabled()) {
                    AppleLoginManager.getInstance().login();
                }
            } else if (view.getId() == R.id.settings_contact_support_button) {
                Utils.openChatPage("tindoo-help", "");
            } else if (presenter != null) {
                if (view.getId() == R.id.settings_blocked_profiles_button) {
                    presenter.openBlockedUsers();
                } else if (view.getId() == R.id.settings_gallery_access_button) {
                    presenter.openGalleryRequests();
                } else if (view.getId() == R.id.settings_logout_button) {
                    presenter.onLogoutClicked();
                } else if (view.getId() == R.id.settings_delete_account_button) {
                    presenter.onDeleteAccountClicked();
                } else if (view.getId() != R.id.settings_version_text) {
                    return;
                }
            }

            // Reached for the login buttons even when their preconditions stopped the login, so
            // the tap is still felt.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        /**
         * Handles general card clicks; unlike onAccountButtonClick, every click ends in haptic
         * feedback, including ids it does not recognize and clicks made while the presenter is
         * null.
         */
        private void onSupportButtonClick(View view) {
            if (view.getId() == R.id.settings_contact_support_button) {
                Utils.openChatPage("tindoo-help", "");
            } else if (view.getId() == R.id.settings_version_text) {
                // version text only gives haptic feedback
            } else if (presenter != null) {
                if (view.getId() == R.id.settings_blocked_profiles_button) {
                    presenter.openBlockedUsers();
                } else if (view.getId() == R.id.settings_logout_button) {
                    presenter.onLogoutClicked();
                } else if (view.getId() == R.id.settings_delete_account_button) {
                    presenter.onDeleteAccountClicked();
                }
            }

            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
            Logger2.debug(TAG, "settingsDebug:    AppSettingsAdapter - onBindViewHolder()");

            // Each case calls init on the first bind of a holder and a lighter refresh on later
            // binds; the placeholder holder falls to default and is not touched.
            switch (holder.getItemViewType()) {
                case 5: {
                    FullRegViewHolder fullRegViewHolder = (FullRegViewHolder) holder;
                    if (!fullRegViewHolder.isInitialized()) {
                        fullRegViewHolder.init(null);
                    } else {
                        fullRegViewHolder.refresh(null);
                    }
                    break;
                }
                case 10: {
                    SettingsHolder holder1 = (SettingsHolder) holder;
                    if (!holder1.isInitialized()) {
                        holder1.init(null);
                    } else {
                        // getAndSet(false) returns the flag's previous value and clears it, so
                        // only the first bind after MainActivity set isBusy, with location
                        // enabled, runs location handling instead of rebinding the card; later
                        // binds go back to bindData.
                        if (MainActivity.getInstance().getBillingManager().isLocationEnabled() && MainActivity.getInstance().isBusy.getAndSet(false)) {
                            MainActivity.getInstance().handleLocationProviderAndPermission2();
                        } else {
                            holder1.bindData(null);
                        }
                    }
                    break;
                }
                case 11: {
                    SupportHolder holder1 = (SupportHolder) holder;
                    if (!holder1.isInitialized()) {
                        holder1.init(null);
                    } else {
                        holder1.refreshBlockedButton(null);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // No type array means an empty list.
            return (itemTypes != null) ? itemTypes.length : 0;
        }

        @Override
        public long getItemId(int position) {
            // Each position keeps the same id, which matches stable ids because the list of items
            // never changes within one adapter.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // RecyclerView asks only for positions below getItemCount, so the index stays within
            // itemTypes.
            return itemTypes[position];
        }

        @NonNull
        @Override
        public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Logger2.debug(TAG, "settingsDebug:    AppSettingsAdapter - onCreateViewHolder()");

            BaseHolder holder = null;
            View itemView;
            // Inflates with the fragment's activity, and every card is inflated with attachToRoot
            // false, as RecyclerView requires.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            DataService.getInstance();
            DataCachingManager.getInstance().getCurrentUser();

            switch (viewType) {
                case 5: {
                    itemView = inflater.inflate(R.layout.lov_settings_card_full_reg, parent, false);

                    FullRegViewHolder holder2 = new FullRegViewHolder(itemView);

                    holder = holder2;
                    break;
                }
                case 10:
                    itemView = inflater.inflate(R.layout.lov_settings_card_account, parent, false);
                    // The holder is given the presenter held at creation time; a presenter set
                    // later does not reach holders that already exist.
                    SettingsHolder holder1 = new SettingsHolder(itemView, presenter);

                    holder1.setClickListeners(view -> onAccountButtonClick(view));

                    holder = holder1;
                    break;
                case 11: {
                    itemView = inflater.inflate(R.layout.lov_settings_card_general, parent, false);
                    SupportHolder holder3 = new SupportHolder(itemView, presenter);

                    holder3.setClickListeners(view -> onSupportButtonClick(view));

                    holder = holder3;
                    break;
                }
            }

            // An unknown view type gets an empty View in a holder whose init only marks it
            // initialized, so onCreateViewHolder never returns null.
            if (holder == null) {
                itemView = new View(parent.getContext());
                holder = new BaseHolder(itemView) {
                    @Override
                    public void init(@Nullable Bundle payload) {
                        initialized = true;
                    }
                };
            }

            return holder;
        }

        @Override
        public void onViewRecycled(@NonNull BaseHolder holder) {
            super.onViewRecycled(holder);
        }
    }
}
