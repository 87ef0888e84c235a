package com.example.myapp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.LocationAwareListener;
import app.billing.PayManager;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import net.dorredex.lib.NetworkIdentity;
import text.StringUtils;
import app.util.Logger2;
import app.util.Utils;

public class MainActivity extends AppCompatActivity implements LocationAwareListener, OnGoogleAdIdReadListener, g {

    /**
     * The receivers are static state shared by all instances of this activity.
     */
    private static final AtomicBoolean receiversAttached = new AtomicBoolean(false);
    private static boolean _isServiceConnectionAttempted = false;
    private static boolean isNetworkReceiverRegistered = false;
    private static volatile MainActivity _instance = null;

    public WelcomeTileController _statusBarHolder;
    public CenteredTitleToolbar _toolbar;
    public View _rootView;
    private View altBottomNavLuckySpin;
    private View altBottomNavMatchGame;
    private View altBottomNavRadar;
    private View altBottomNavContacts;
    private View altBottomNavChats;
    private View altBottomNavMatchGameText;
    private View altBottomNavRadarText;
    private View altBottomNavContactsText;
    private View altBottomNavChatsText;
    private View altBottomNavMatchGameTouchArea;
    private View altBottomNavRadarTouchArea;
    private View altBottomNavContactsTouchArea;
    private View altBottomNavChatsTouchArea;
    private TextView altBottomNavMatchGameBadge;
    private TextView titleText;
    private TextView statusText;
    private TextView altBottomNavChatsBadge;

    private long resumeTime;

    private int statusBarHeight;

    /**
     * Handles the selection before the haptic feedback. Both use the clicked view, whose id is one
     * of the touch-area ids.
     */
    private final View.OnClickListener bottomNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.onAltBottomNavSelected(v.getId());
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };


    // ######## broadcast receivers

    private final BroadcastReceiver counterReceiver;
    private final BroadcastReceiver billingReceiver2;
    private final BroadcastReceiver lifecycleReceiver;
    protected BroadcastReceiver appStateReceiver;
    private final BroadcastReceiver appStateReceiver2;
    private final BroadcastReceiver facebookBasicSetupReceiver;
    private final BroadcastReceiver chatMessageReceiver;
    private final BroadcastReceiver inAppPurchaseReceiver;
    private final BroadcastReceiver balanceRefreshReceiver;
    private final BroadcastReceiver fragmentReselectReceiver;
    private final BroadcastReceiver facebookLoginReceiver;
    private final BroadcastReceiver creditsBuyConfirmationReceiver;
    private final BroadcastReceiver balanceReportReceiver;
    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver apiErrorReceiver;
    private final BroadcastReceiver facebookAuthReceiver;
    private final BroadcastReceiver instagramAuthReceiver;
    private final BroadcastReceiver googleAuthReceiver;
    private final BroadcastReceiver appleAuthReceiver;
    private final BroadcastReceiver profileVisitReceiver;
    private final BroadcastReceiver bookmarkReceiver;
    private final BroadcastReceiver billingReceiver;
    private final BroadcastReceiver logoutReceiver2;
    private final BroadcastReceiver emailValidatedReceiver;
    private final BroadcastReceiver emailValidationFailedReceiver;
    private final BroadcastReceiver dailyCreditReceiver;
    private final BroadcastReceiver creditBalanceReceiver;

    private final Handler mainHandler;

    /**
     * Keys are order ids with the "GPA." prefix and SHA-1 hex hashes of purchase.h(). One purchase
     * may appear under both keys.
     */
    final HashMap<String, Purchase> pendingPurchases;

    @SuppressLint("MissingPermission")
    private void attachBroadcastListeners() {
        Logger2.debug("MainActivity", "purchaseDebug:    _attachBroadcastListeners()");

        // Also listens for Intent.ACTION_PROVIDER_CHANGED. RECEIVER_NOT_EXPORTED limits delivery
        // to system broadcasts and this app.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        ContextCompat.registerReceiver(this, lifecycleReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // The flag is static, so this block runs at most once per process, even when several
        // MainActivity instances call this method. The system receiver above is registered on
        // every call. If a registration throws, the flag stays set and the remaining receivers are
        // never retried.
        if (!receiversAttached.getAndSet(true)) { // check true if not yet attached
            try {
                Logger2.debug("MainActivity", "purchaseDebug:    _attachBroadcastListeners() - attaching receivers");
                // The local broadcast manager is taken from the application context, so every
                // registration goes to the same process-wide instance, whichever activity runs
                // this.
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(appStateReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(creditBalanceReceiver, new IntentFilter("API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(counterReceiver, new IntentFilter("NOTIF_API_GET_COUNTER_NEW_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(dailyCreditReceiver, new IntentFilter("NOTIF_API_Daily_Credits_Request_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(emailValidatedReceiver, new IntentFilter("NOTIF_API_Validate_Email_Address_Request_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(emailValidationFailedReceiver, new IntentFilter("NOTIF_API_Validate_Email_Address_Request_FAILED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(facebookBasicSetupReceiver, new IntentFilter("NOTIF_Registration_With_Facebook_Basic_Setup_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(apiErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(facebookLoginReceiver, new IntentFilter("NOTIF_FacebookManager_Login_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(facebookAuthReceiver, new IntentFilter("NOTIF_API_Facebook_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(googleAuthReceiver, new IntentFilter("NOTIF_API_Google_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(instagramAuthReceiver, new IntentFilter("NOTIF_API_Instagram_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(appleAuthReceiver, new IntentFilter("NOTIF_API_Apple_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(chatMessageReceiver, new IntentFilter("NOTIF_SOCKET_CHAT_CONVERSATION_MESSAGE_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(inAppPurchaseReceiver, new IntentFilter("NOTIF_API_InAppPurchase_Validation_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_Delete_User_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(creditsBuyConfirmationReceiver, new IntentFilter("NOTIF_SOCKET_CREDITS_BUY_CONFIRMATION_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(balanceReportReceiver, new IntentFilter("NOTIF_SOCKET_CREDITS_SPENT_EVENT_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(appStateReceiver2, new IntentFilter("NOTIF_Report_User_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(balanceRefreshReceiver, new IntentFilter("NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentReselectReceiver, new IntentFilter("NOTIF_API_GET_USER_PROFILE_DETAILS_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(profileVisitReceiver, new IntentFilter("NOTIF_SOCKET_PROFILE_VISIT_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(bookmarkReceiver, new IntentFilter("NOTIF_SOCKET_LIKE_ME_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(billingReceiver, new IntentFilter("NOTIF_SOCKET_MATCH_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(logoutReceiver2, new IntentFilter("NOTIF_Logout_User_Requested"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(billingReceiver2, new IntentFilter("NOTIF_API_Coupon_Code_Redeem_Request_Finished"));


                // The five listeners are attached only when the lucky-spin view exists. The four
                // touch areas are assumed to be set whenever it is. All of them share one
                // listener, which dispatches on the view id.
                if (altBottomNavLuckySpin != null) {
                    altBottomNavLuckySpin.setOnClickListener(bottomNavClickListener);
                    altBottomNavMatchGameTouchArea.setOnClickListener(bottomNavClickListener);
                    altBottomNavRadarTouchArea.setOnClickListener(bottomNavClickListener);
                    altBottomNavContactsTouchArea.setOnClickListener(bottomNavClickListener);
                    altBottomNavChatsTouchArea.setOnClickListener(bottomNavClickListener);
                }


            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
    }



    /**
     * Keeps only the bottom system inset and zeroes top, left and right. The view then pads for
     * the navigation area only.
     */
    private static WindowInsets replaceBottomInsets(View v, WindowInsets insets) {
        v.setFitsSystemWindows(true);
        return insets.replaceSystemWindowInsets(
                0,
                0,
                0,
                insets.getSystemWindowInsetBottom()
        );
    }



    /**
     * Matches a store purchase to a CatlopPaymentProcess for each product in purchase.e(), then
     * reports or processes it. A responseCode of -1 is the success path, and any other value marks
     * the process as aborted. The restored and dialogCreationSuppressed flags only mute error
     * reports and skip some reporting steps.
     */
    private void startPurchaseProcess2(com.android.billingclient.api.Purchase purchase, boolean restored, int pId, int responseCode, boolean dialogCreationSuppressed) {

        // set when a bought product is missing from the known product list
        boolean criticalErrorNoticed = false;

        if (purchase == null) {
                ErrorReporter.reportWithMessage(
                new Throwable("purchase null in startPurchaseProcess()"),
                    "purchase null in startPurchaseProcess()");
            return;
        }

        // The slug check runs only when both sides are present and non-empty. If either is
        // missing, the purchase is accepted without comparison. A mismatch returns before anything
        // is cached or reported.
        if (purchase.a() != null
                && DataCachingManager.getInstance().getOwnProfile() != null
                && StringUtils.isNotEmpty(purchase.a().a())
                && StringUtils.isNotEmpty(DataCachingManager.getInstance().getOwnProfile().getSlug())) {

            if (!purchase.a().a().equals(DataCachingManager.getInstance().getOwnProfile().getSlug())) {
                String errorMsg = "obfuscatedProfileId " + purchase.a().a()
                        + " is not matching own slug " + DataCachingManager.getInstance().getOwnProfile().getSlug();
                ErrorReporter.reportWithMessage(
                        new Throwable(errorMsg),
                        errorMsg);
                return;
            }
        }
        String purchaseHash = null;
        // a response code of -1 marks a purchase without an error
        if (responseCode == -1) {
            if (StringUtils.isEmpty(purchase.b())){
                if (!restored  && !dialogCreationSuppressed)
                ErrorReporter.report(new Throwable("orderId was null in startPurchaseProcess!"));
            }
            else {
                // Only order ids with the "GPA." prefix are stored under that id. Others are still
                // stored under their hash below.
                if (!purchase.b().startsWith("GPA.")) {
                    String errorMsg = "cached payment process ended in a failed state. orderId: " + purchase.b();
                    ErrorReporter.reportWithMessage(
                            new Throwable(errorMsg),
                            errorMsg);
                }
                else {
                    pendingPurchases.put(purchase.b(), purchase);
                }
            }
            // The hash key is added even when the order id above was empty or rejected. The same
            // purchase can therefore sit in pendingPurchases under two keys.
            purchaseHash = NetworkIdentity.sha1Hex(purchase.h());
            pendingPurchases.put(purchaseHash, purchase);
        }


        boolean bought_product_null_exist = false;
        for (int i = 0; i < purchase.e().size(); i++) {

            String ebsProduct = purchase.e().get(i);
            // The "google" key selects the store product list. A null result means the product is
            // unknown to the server list and is reported below.
            ProductListElementGetResponse serverProduct = Utils.getServerProductFromCatlop("google", ebsProduct);
            if (!bought_product_null_exist && serverProduct != null)
                bought_product_null_exist = true;


            if (serverProduct != null) {

                if (!dialogCreationSuppressed)
                 DataCachingManager.getInstance().checkPurchaseMismatch(purchase, ebsProduct,serverProduct);

                // An existing process for this purchase takes precedence. After that comes an
                // empty process matching product and pId, and only then a new one.
                CatlopPaymentProcess paymentProcess = DataCachingManager.getInstance().findPaymentProcessByPurchase(purchase);
                if (paymentProcess == null
                        ) {
                    // The last argument is true exactly when responseCode is not -1, i.e. on the
                    // failure path.
                    paymentProcess = DataCachingManager.getInstance().findEmptyGooglePaymentProcess("google", ebsProduct, pId, responseCode != -1);
                    if (paymentProcess == null) {
                        paymentProcess = new CatlopPaymentProcess(purchase, ebsProduct);
                    }
                    else {
                        paymentProcess.setIsGooglePayment(purchase, ebsProduct);
                    }
                }
                else {
                    // A restored purchase never writes its order id into a reused process.
                    if (!restored && paymentProcess.getGoogleOrderId() == null) {
                        Logger2.debug("MainActivity", "PaymentDebug using empty pay process..");
                        paymentProcess.setGoogleOrderId(purchase.b());
                    }
                    Logger2.debug("MainActivity", "PaymentDebug reusing pay process. payID: "+paymentProcess.getPaymentID()+" status: "+paymentProcess.getStatus()+" product id: "+paymentProcess.getProduct().getProductId()+" sku: "+paymentProcess.getProduct().getProduct()+" GPA: "+ purchase.b()+" isReported? "+paymentProcess.isReported()+" canReport? "+paymentProcess.canReport());
                }

                Logger2.debug("MainActivity", "PaymentDebug startPurchaseProcess. paymentProcess status: "+paymentProcess.getStatus());

                // This comes after the process lookup, so a reused or new process is marked
                // aborted the same way. A payment id is set only when pId is positive.
                if (responseCode != -1) {
                    paymentProcess.setAborted(responseCode, responseCode);
                    if (pId > 0)
                        paymentProcess.setPaymentID(pId);
                }
                // Set only on the success path, where the hash was computed.
                if (purchaseHash != null) {
                    paymentProcess.setReceiptId(purchaseHash);
                }


                boolean processReported;
                // Status 100..199 with an assigned payment id goes to reporting. Status 200 is
                // neither reported nor processed again. Every other status goes to processPayment.
                if (paymentProcess.getStatus() >= 100
                        && paymentProcess.getStatus() < 200
                        && paymentProcess.getPaymentID() > 0) {

                    if (paymentProcess.isReported()) {
                        if (!dialogCreationSuppressed) {
                            String errorMsg = "cached payment process " + paymentProcess.getPaymentID() + " was already reported";
                            ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
                        }
                        // An already reported process counts as not reported. On a fresh,
                        // non-restored purchase this lets the age check below still run.
                        processReported = false;
                    }
                    else if (paymentProcess.canReport()
                            && (paymentProcess.getStatus() != 102 || !restored)) {
                        DataService.getInstance().reportPaymentProcess(paymentProcess, true);
                        processReported = true;
                    }
                    else {
                        processReported = false;
                    }
                }
                else {
                    if (paymentProcess.getStatus() != 200) {
                        // With dialogs suppressed, processPayment runs only once a payment id
                        // exists.
                        if (!dialogCreationSuppressed || paymentProcess.getPaymentID() > 0) {
                            DataService.getInstance().processPayment(paymentProcess, false, null, true);
                        }
                    }
                    processReported = false;
                }



                if (!dialogCreationSuppressed
                        && !restored
                        && !processReported) { // auf kaputte zahlungsprozesse triggern


                    long now = ApiClient.getInstance().getCurrentTime(true);
                    // purchase.g() is compared against server-relative time from
                    // getCurrentTime(true). The window is 21600000 ms (6 h) to 259200000 ms (72
                    // h).
                    if (now > purchase.g() + 21600000L //  mehr als 6 stunden alt ...
                    && now < purchase.g() + 259200000L //  ... und weniger als 3 tage alt
                    ) {
                        String errorMsg = "payment process " + paymentProcess.getPaymentID() + " didn't reported orderId "+ paymentProcess.getGoogleOrderId();
                        ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
                    }
                }

            }
            else {
                String errorMsg = "bought product " + ebsProduct + " not found";
                ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
            }
        }
        // Error reporting needs a non-empty, non-empty-config product setup. The error is not
        // raised when the store product list is empty or unloaded.
        if (!restored
                && !dialogCreationSuppressed
                && purchase.j()
                && responseCode == -1
                && !bought_product_null_exist
                    && !purchase.e().isEmpty()
                    && ApiClient.getInstance().getProductConfig() != null
                    && ApiClient.getInstance().getProductConfig().getGoogleProducts() != null
                    && !ApiClient.getInstance().getProductConfig().getGoogleProducts().isEmpty()
            ) {
                String errorMsg = "bought product null in onPurchased() order id: " + purchase.b();
                ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
                criticalErrorNoticed = true;
            }
        // criticalErrorNoticed is set only above, so discarding requires every condition there.
        // The purchase must also be more than 259200000 ms (3 days) past purchase.g().
        if (criticalErrorNoticed &&
                ApiClient.getInstance().getCurrentTime(true) > purchase.g() + 259200000L) {
            PayManager.getInstance(MainActivity.getInstance()).discardPurchase(purchase);
        }
    }


    private WindowInsets applyStatusBarInsets(View view, WindowInsets insets) {
        Logger2.debug("MainActivity", "onApplyWindowInsets getSystemWindowInsetTop: " + insets.getSystemWindowInsetTop()
                + " getSystemWindowInsetBottom: " + insets.getSystemWindowInsetBottom() + " getStableInsetTop: "
                + insets.getStableInsetTop() + " getStableInsetBottom: " + insets.getStableInsetBottom() + " insets: "
                + insets.toString());
        // When the activity is not alive, nothing is adjusted, but the insets are still returned
        // unchanged.
        if (isActivityAlive()) {
            // the insets are only needed once
            getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
            getWindow().getDecorView().requestApplyInsets();
            View notificationView = findViewById(dating.tindoo.app.R.id.mc_notification);
            View toolbarParent = (View) _toolbar.getParent();
            statusBarHeight = insets.getSystemWindowInsetTop();
            // Only the top padding is replaced. The left, right and bottom padding are kept.
            toolbarParent.setPadding(toolbarParent.getPaddingLeft(), statusBarHeight, toolbarParent.getPaddingRight(), toolbarParent.getPaddingBottom());
            // Only FrameLayout and ConstraintLayout params get the top margin. Any other parent
            // layout leaves the notification view unshifted.
            if (notificationView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) notificationView.getLayoutParams()).topMargin = statusBarHeight;
            }
            else if (notificationView.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) notificationView.getLayoutParams()).topMargin = statusBarHeight;
            }
            WelcomeTileController statusBarHolder = _statusBarHolder;
            if (statusBarHolder != null && statusBarHolder.getView() != null) {
                _statusBarHolder.getView().setPadding(_statusBarHolder.getView().getPaddingLeft(), statusBarHeight, _statusBarHolder.getView().getPaddingRight(), _statusBarHolder.getView().getPaddingBottom());
            }
            View statusBarMargin = _rootView.findViewById(dating.tindoo.app.R.id.activity_main_status_bar_top_margin);
            if (statusBarMargin != null) {
                statusBarMargin.getLayoutParams().height = statusBarHeight;
            }
        }
        return insets;
    }

    // intentionally empty
    public void emptyCallback() {}


    /**
     * id is one of the four touch-area ids. The matching tab shows its label and lifts its icon.
     * The other three hide their labels and return to rest. An unknown id puts all four tabs at
     * rest.
     */
    public void fadeAltBottomNavigationTextViews(int id) {

        Logger2.debug("MainActivity", "BOTTOMNAV fadeAltBottomNavigationTextViews");

        if (id == dating.tindoo.app.R.id.alt_bottom_nav_match_game_touch_area) {
            Logger2.debug("MainActivity", "BOTTOMNAV fadeAltBottomNavigationTextViews - id == R.id.alt_bottom_nav_match_game");
            if (altBottomNavMatchGameText.getAlpha() != 1.0f) {
                altBottomNavMatchGameText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            // The lift is 40% of the icon height, upward. For example, a 60 px tall icon moves to
            // translationY -24 px.
            float endYposition = -((float) altBottomNavMatchGame.getHeight()) * 0.4f;
            // The equality check avoids restarting an animation that already ends at this
            // position.
            if (altBottomNavMatchGame.getTranslationY() != endYposition) {
                altBottomNavMatchGame.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                // The badge follows the icon. A hidden badge jumps without animation so it is
                // already in place when shown.
                if (altBottomNavMatchGameBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavMatchGameBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavMatchGameBadge.setTranslationY(endYposition);
                }
            }
        }
        else if (id == dating.tindoo.app.R.id.alt_bottom_nav_radar_touch_area) {
            if (altBottomNavRadarText.getAlpha() != 1.0f) {
                altBottomNavRadarText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavRadar.getHeight()) * 0.4f;
            if (altBottomNavRadar.getTranslationY() != endYposition) {
                altBottomNavRadar.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                // On this tab titleText moves with the icon, in the role the badge plays on the
                // other tabs.
                if (titleText.getVisibility() == View.VISIBLE) {
                    titleText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    titleText.setTranslationY(endYposition);
                }
            }
        }
        else if (id == dating.tindoo.app.R.id.alt_bottom_nav_contacts_touch_area) {
            if (altBottomNavContactsText.getAlpha() != 1.0f) {
                altBottomNavContactsText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavContacts.getHeight()) * 0.4f;
            if (altBottomNavContacts.getTranslationY() != endYposition) {
                altBottomNavContacts.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                // On this tab statusText moves with the icon, in the role the badge plays on the
                // other tabs.
                if (statusText.getVisibility() == View.VISIBLE) {
                    statusText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    statusText.setTranslationY(endYposition);
                }
            }

        }
        else if (id == dating.tindoo.app.R.id.alt_bottom_nav_chats_touch_area) {
            if (altBottomNavChatsText.getAlpha() != 1.0f) {
                altBottomNavChatsText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavChats.getHeight()) * 0.4f;
            if (altBottomNavChats.getTranslationY() != endYposition) {
                altBottomNavChats.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (altBottomNavChatsBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavChatsBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavChatsBadge.setTranslationY(endYposition);
                }
            }
        }

        // The four checks below are independent. Every tab except the selected one is reset, so no
        // two tabs stay lifted.
        if (id != dating.tindoo.app.R.id.alt_bottom_nav_match_game_touch_area) {

            Logger2.debug("MainActivity", "BOTTOMNAV fadeAltBottomNavigationTextViews - id != R.id.alt_bottom_nav_match_game");
            if (altBottomNavMatchGameText.getAlpha() != 0.0f) {
                altBottomNavMatchGameText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }
            // Rest position is translationY 0 with label alpha 0. All animations use 200 ms with a
            // 100 ms delay, matching the lift above.
            float endYposition = 0.0f;
            if (altBottomNavMatchGame.getTranslationY() != endYposition) {
                altBottomNavMatchGame.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                if (altBottomNavMatchGameBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavMatchGameBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavMatchGameBadge.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_radar_touch_area) {
            if (altBottomNavRadarText.getAlpha() != 0.0f) {
                altBottomNavRadarText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = 0.0f;
            if (altBottomNavRadar.getTranslationY() != endYposition) {
                altBottomNavRadar.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (titleText.getVisibility() == View.VISIBLE) {
                    titleText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    titleText.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_contacts_touch_area) {
            if (altBottomNavContactsText.getAlpha() != 0.0f) {
                altBottomNavContactsText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }

            float endYposition = 0.0f;
            if (altBottomNavContacts.getTranslationY() != endYposition) {
                altBottomNavContacts.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (statusText.getVisibility() == View.VISIBLE) {
                    statusText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    statusText.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_chats_touch_area) {
            if (altBottomNavChatsText.getAlpha() != 0.0f) {
                altBottomNavChatsText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = 0.0f;
            if (altBottomNavChats.getTranslationY() != endYposition) {
                altBottomNavChats.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (altBottomNavChatsBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavChatsBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavChatsBadge.setTranslationY(endYposition);
                }
            }
        }
    }


}
