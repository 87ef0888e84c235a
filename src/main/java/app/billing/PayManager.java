/*
 * Connects app code held in AppSession to Google Play billing, Samsung in-app purchases and three
 * install-referrer sources, and reports results through session callbacks. Callers get the single
 * PayFacade from getInstance. Its init stores configuration and starts the billing connection. The
 * setup callback e then loads product details, and that response runs any queued purchase queries.
 * Purchase results pass through onPurchasesUpdated, which checks the RSA signature before
 * reporting success or pending. State such as lastSku, skuQuantities, the product details cache
 * and the per-key schedulers is shared across these callbacks, so each result is matched to the
 * quantity recorded when its flow was launched.
 */
package app.billing;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.pricing.InstallReferrerBundle;
import app.billing.pricing.ReferrerInfo;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.q_2;
import com.android.billingclient.api.r_2;
import com.android.billingclient.api.s_2;
import com.android.billingclient.api.t_2;
import com.android.billingclient.api.u_2;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.sinstallreferrer.api.ReferrerDetails;

import java.lang.ref.SoftReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dorredex.lib.ChunkedLog;
import net.dorredex.lib.NetworkIdentity;

// Handles in-app billing for Google Play and Samsung, and install referrer lookups
// for Google Play (0), Huawei AppGallery (1) and Samsung (2).
public class PayManager implements r_2,
        p_2,
        com.android.billingclient.api.e,
        InstallReferrerStateListener,
        com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerStateListener,
        q_2,
        o,
        com.android.billingclient.api.g {

    /**
     * Negative codes used by this class. ERROR_BILLING_FLOW is passed to onPurchaseFailed when
     * launching the Google flow returns a non-zero code. ERROR_VERIFY is passed when a purchased
     * or pending purchase fails verifyPurchase.
     */
    public static int ERROR_BILLING_FLOW = -10;
    public static int ERROR_VERIFY = -11;
    public static int ERROR_REFERRER = -12;
    public static int ERROR_CONSUME = -13;
    public static int ERROR_QUERY = -14;

    private final AppSession session;
    /**
     * Single-thread schedulers keyed by number. Key 0 serves Google referrer retries, consumption
     * retries and billing reconnects alike, and key 2 serves Samsung referrer retries. Each use
     * site replaces a missing, shut-down or terminated entry with a new executor, and
     * endReferrerConnection shuts one down and removes it.
     */
    private final HashMap<Integer, ScheduledExecutorService> schedulers = new HashMap<>();
    /**
     * Quantity requested per SKU, written when a flow starts and read back by getPurchaseQuantity.
     * A later launch of the same SKU overwrites the earlier entry.
     */
    private final HashMap<String, Integer> skuQuantities = new HashMap<>();
    /**
     * Referrer retry attempts per source, read and incremented only by scheduleReferrerRetry.
     */
    private final HashMap<Integer, Integer> retryCounts = new HashMap<>();
    /**
     * A soft reference lets the activity be collected even though the manager is held in a static
     * field. get() can return null afterwards, which getActivity and isActivityAlive both handle.
     */
    private SoftReference<Activity> activityRef;
    /**
     * The one shared instance behind the facade, created under the PayFacade class lock in
     * getInstance.
     */
    private static PayManager payManager = null;
    private static PayFacade facade = null;
    private c_2 billingClient;
    private InstallReferrerClient googleReferrerClient;
    private com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient samsungReferrerClient;
    private com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerStateListener
            samsungReferrerListener;
    private OnGetProductsDetailsListener productDetailsListener;
    private OnGetOwnedListListener ownedListListener;
    private OnPaymentListener paymentListener;
    // SKUs waiting to be consumed
    private ArrayList<String> consumingSkus;
    // The following skus indicate the products sold by the app:
    private ArrayList<String> googleSkus;
    private ArrayList<String> samsungSkus;
    // Product details from the last successful query
    private List<n_2> productDetailsCache;
    /**
     * Only ever set to true, by configure or startReferrerConnection. It is passed to every
     * ChunkedLog call and decides whether caught exceptions print stack traces.
     */
    private boolean debug;
    /**
     * Latches true the first time configure receives a non-null profileId and public key. Until
     * then isNotReady reports every store as not ready.
     */
    private boolean configured;
    // Queries to run once product details have been loaded
    private boolean productsQueryPending;
    private boolean purchasesQueryPending;
    /**
     * Base64 X.509 RSA key used by verifyPurchase. It is replaced only when configure receives a
     * non-null value.
     */
    private String base64PublicKey;
    private String profileId;
    private String accountId;
    /**
     * SKU of the most recently started purchase flow. getPurchaseSku falls back to it when a
     * purchase carries no SKU.
     */
    private String lastSku;
    /**
     * JSON built once by getExternalAccountJson and reused for every Samsung payment after that.
     */
    private String externalAccountJson;
    /**
     * True from the moment initPayManager starts a connection until e or f runs. While it is true,
     * another init returns without starting a second connection.
     */
    private boolean connecting;
    /**
     * Delay before the next reconnect. f adds 10 before each schedule while the value is below 90,
     * giving 10, 20, and so on up to 90 seconds, then 90 for every later reconnect.
     */
    private long reconnectDelaySeconds;
    /**
     * Set while a reconnect task is queued, so repeated disconnect callbacks queue only one task.
     * reconnectBilling clears it when the task runs.
     */
    private boolean reconnectScheduled;

    private PayManager(AppSession session) {
        this.session = session;
    }

    /**
     * The session argument is used only when the first PayManager is created. Later calls return
     * the existing facade and ignore it.
     */
    public static PayFacade getInstance(AppSession session) {
        PayFacade payFacade = facade;
        // Use double-check locking to reduce contention on this lock
        if (payFacade == null) {
            synchronized (PayFacade.class) {
                payFacade = facade;
                if (payFacade == null) {
                    if (payManager == null) {
                        payManager = new PayManager(session);
                    }
                    // Both static fields are assigned while the lock is held. The payManager null
                    // check keeps an existing manager even if only the facade is missing.
                    facade = payFacade = new PayFacade(payManager);
                }
            }
        }
        return payFacade;
    }

    /**
     * Returns null when no activity was ever set or when the softly held one has been collected.
     */
    private Activity getActivity() {
        if (activityRef == null) {
            return null;
        } else {
            return activityRef.get();
        }
    }

    /**
     * Looks up the quantity recorded at launch for the purchase's SKU, or 0 when none was
     * recorded. Passing null looks up lastSku instead, so a quantity of 3 stored for the last
     * launched SKU comes back as 3.
     */
    private int getPurchaseQuantity(Purchase purchase) {
        Integer value = skuQuantities.get(getPurchaseSku(purchase));
        return value == null ? 0 : value;
    }

    @Nullable
    private String getPurchaseSku(Purchase purchase) {
        // Uses the first entry of purchase.e() when it exists and is non-null, otherwise lastSku.
        // A null purchase or an empty list therefore yields the SKU of the last launched flow,
        // which may itself be null.
        String sku = lastSku;
        if (purchase != null &&
                purchase.e().size() > 0 &&
                purchase.e().get(0) != null) {
            sku = purchase.e().get(0);
        }
        return sku;
    }

    // The obfuscated account id is truncated to at most 64 characters.
    @Nullable
    private String getObfuscatedAccountId() {
        // Prefers the decimal string of hash64(accountId), skipping a zero hash, and otherwise
        // falls back to NetworkIdentity.getUniqueId for the current activity. If an exception
        // occurs it is reported, and whatever value was reached so far is returned.
        String obfuscatedAccountId = null;
        try {
            if (accountId != null && !accountId.isEmpty()) {
                long hash64 = NetworkIdentity.hash64(accountId);
                if (hash64 != 0) obfuscatedAccountId = String.valueOf(hash64);
            }

            if (obfuscatedAccountId == null || obfuscatedAccountId.isEmpty()) {
                obfuscatedAccountId = NetworkIdentity.getUniqueId(getActivity(), debug);
            }

            if (obfuscatedAccountId != null && obfuscatedAccountId.length() > 64) {
                obfuscatedAccountId = obfuscatedAccountId.substring(0, 64);
            }

            ChunkedLog.logChunked(debug, "PayManager getObfuscatedAccountId: " + obfuscatedAccountId);
        } catch (Exception e) {
            session.onException(e);
        }

        return obfuscatedAccountId;
    }

    /**
     * Created on first use and kept, so every getOwnedList call reuses the same listener instance.
     */
    private OnGetOwnedListListener getOwnedListListener() {
        if (ownedListListener == null) {
            ownedListListener = new OnGetOwnedListListener() {
            };
        }
        return ownedListListener;
    }

    /**
     * Created on first use and reused for each Samsung product-details request.
     */
    private OnGetProductsDetailsListener getProductDetailsListener() {
        if (productDetailsListener == null) {
            productDetailsListener = new OnGetProductsDetailsListener() {

            };
        }
        return productDetailsListener;
    }

    /**
     * Created on first use and reused for each Samsung startPayment call.
     */
    private OnPaymentListener getPaymentListener() {
        if (paymentListener == null) {
            paymentListener = new OnPaymentListener() {

            };
        }
        return paymentListener;
    }

    @Nullable
    private String getExternalAccountJson() {
        // Built only once a profileId is known, then cached, so later profileId changes do not
        // reach it. The object holds the device unique id cut to 64 characters and the profile id.
        // If building fails, the exception is reported and null is returned, so the next call
        // tries again.
        if (externalAccountJson == null && profileId != null) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();

                ObjectNode node = objectMapper.createObjectNode();
                String obfuscatedExternalAccountId =
                        NetworkIdentity.getUniqueId(getActivity(), debug);

                if (obfuscatedExternalAccountId != null && obfuscatedExternalAccountId.length() > 64)
                    obfuscatedExternalAccountId = obfuscatedExternalAccountId.substring(0, 64);

                node.put("obfuscatedExternalAccountId", obfuscatedExternalAccountId);
                node.put("obfuscatedExternalProfileId", profileId);
                externalAccountJson = node.toString();
            } catch (Exception e) {
                session.onException(e);
            }
        }

        return externalAccountJson;
    }

    private boolean isGoogleNotReady() {
        // Checked before Google queries, purchase launches and consumption calls.
        return isNotReady("google");
    }

    /**
     * Only code -1 triggers a forced re-init with the stored SKUs, profile and key. Callers return
     * early on true, which skips the rest of their handling while the connection restarts. Any
     * other code, or a -1 while no Google SKUs are stored, yields false.
     */
    private boolean initIfNeeded(int responseCode) {
        boolean initiated = false;
        // Reconnect when the service was disconnected (-1)
        if (responseCode == -1) {
            initiated = initPayManager("google", getActivity(), googleSkus, profileId,
                    base64PublicKey, debug, true);
        }
        return initiated;
    }

    private boolean isNotReady(@NonNull String store) {
        // Google is not ready without a client, when billingClient.d() is false, or without stored
        // SKUs; Samsung only needs stored SKUs. Any store name, including an unknown one, counts
        // as not ready until configure has latched configured.
        boolean result = false;
        if ("google".equals(store) &&
                (billingClient == null ||
                        !billingClient.d() ||
                        (googleSkus == null))) {
            result = true;
        }

        if ("samsung".equals(store) &&
                samsungSkus == null) {
            result = true;
        }

        if (!configured) {
            result = true;
        }

        return result;
    }

    // Initialize payment manager for Samsung or Google.
    // Stores the configuration, then connects the Google client or loads Samsung product details.
    // Returns true when a Google connection was started or is in progress.
    private boolean initPayManager(@NonNull String store,
                                   Activity activity,
                                   ArrayList<String> skus,
                                   String profileId,
                                   String base64PublicKey,
                                   boolean debugMode,
                                   boolean force) {

        try {
            // Configuration is stored before the SKU check, so a call with an empty list still
            // updates the activity, profile, key and debug flag.
            configure(store, activity, skus, profileId, base64PublicKey, debugMode);

            ChunkedLog.logChunked(debug, "PayManager init.");

            if (skus != null && skus.size() > 0) {
                if ("google".equals(store)) {
                    // Create the billing client
                    if (billingClient == null) {
                        // The client is built once, with this object passed to c, and reused by
                        // every later init.
                        billingClient = c_2.f(activity)
                                .c(this)
                                .b()
                                .a();
                    }

                    // A forced init restarts the connection even when billingClient.d() is true.
                    // The method returns true whenever it reaches this point, including when a
                    // connection is already in progress and nothing new is started.
                    if (billingClient.d() == false || force == true) {
                        // Start connection
                        if (connecting == false) {
                            // Set before the connection call so a reentrant init cannot start a
                            // second one. Both e and f clear it again.
                            connecting = true;
                            ChunkedLog.logChunked(debug, "PayManager init. startConnection. isReady? " + billingClient.d());
                            billingClient.j(this);
                        }
                        return true;
                    }
                } else if ("samsung".equals(store)) {
                    // The Samsung path loads product details through the shared IapHelper and
                    // falls through to return false; only the Google path can return true.
                    IapHelper.getInstance(getActivity())
                            .getProductsDetails("", getProductDetailsListener());
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }

        return false;
    }

    /**
     * Builds the Samsung referrer listener once. Its setup handler reports a bundle on code 0 and
     * retries on 1, on -1 or on a failed read. For any other code it ends the connection and
     * reports source 2 as unavailable.
     */
    private void initSamsungReferrerListener() {
        if (samsungReferrerListener == null) {
            samsungReferrerListener = new
                    com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerStateListener() {

                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            ChunkedLog.logChunked(debug, "PayManager onInstallReferrerSetupFinished Samsung. responseCode: " + responseCode);
                            boolean shouldRetry = false;
                            boolean wasSent = false;
                            switch (responseCode) {
                                case 0:
                                    // Connection established.
                                    try {
                                        ReferrerDetails response = samsungReferrerClient.getInstallReferrer();
                                        InstallReferrerBundle installReferrerBundle = new InstallReferrerBundle(response);
                                        session.onInstallReferrer(installReferrerBundle);
                                        wasSent = true;
                                    } catch (Exception e) {
                                        session.onException(e);
                                        shouldRetry = true;
                                    }
                                    break;
                                case 1:
                                    // Connection couldn't be established.
                                    shouldRetry = true;
                                    break;
                                case -1:
                                    // Service disconnected.
                                    shouldRetry = true;
                                    break;
                                default:
                                    break;
                            }

                            if (shouldRetry) {
                                scheduleReferrerRetry(2);
                            } else {
                                // Reached after a successful read for code 0, and for unrecognised
                                // codes. In the second case nothing was sent, so source 2 is also
                                // reported unavailable.
                                endReferrerConnection(2);
                                if (!wasSent)
                                    session.onInstallReferrerUnavailable(2);
                            }
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                            ChunkedLog.logChunked(debug, "PayManager onInstallReferrerServiceDisconnected Samsung.");
                            try {
                                // A disconnect only ends the connection; this handler schedules no
                                // retry.
                                samsungReferrerClient.endConnection();
                            } catch (Throwable t) {
                                if (debug) t.printStackTrace();
                            }
                        }

                    };
        }
    }

    // True if the activity is still referenced, not finishing or destroyed, and has a decor view.
    private boolean isActivityAlive() {
        return activityRef != null &&
                activityRef.get() != null &&
               !activityRef.get().isFinishing() &&
               !activityRef.get().isDestroyed() &&
               activityRef.get().getWindow() != null &&
               activityRef.get().getWindow().peekDecorView() != null;
    }

    /**
     * Retries run with sync false, so repeated failures are not reported again through
     * onException.
     */
    private void retryConsume(Purchase purchase) {
        consumePurchaseAsync(purchase,false);
    }

    private void onConsumeResponse(Purchase purchase, boolean sync, i_2 billingResult, String purchaseToken) {
        // A -1 code that restarts the connection returns here without reporting and without
        // scheduling a retry. On code 0 the consumed purchase is reported and its SKUs leave
        // consumingSkus.
        if (initIfNeeded(billingResult.b())) return;
        int responseCode = billingResult.b();
        if (responseCode == 0) {
            session.onPurchaseConsumed(purchase);

            // Make sure it's removed from list of SKUs that haven't been consumed
            if (consumingSkus != null) {
                for (int i = 0; i < purchase.e().size(); i++) {
                    String sku = purchase.e().get(i);

                    ChunkedLog.logChunked(debug, "PayManager onConsumeResponse. index: " + i + " SKU: " + sku);

                    consumingSkus.remove(sku);
                }
            }
        } else {
            if (sync)
                session.onException(new Exception("purchase consumption failed. response code: " +
                        billingResult.b()));

            // Retry consumption in 31 seconds for transient failures
            if (billingResult.b() == 6 ||
                    billingResult.b() == -1 ||
                    billingResult.b() == 2 ||
                    billingResult.b() == 12 ||
                    billingResult.b() == -3) {
                if (sync)
                    session.onException(new Exception("purchase consumption failed. response code: " +
                            billingResult.b()));

                // Key 0 is also used by Google referrer retries and billing reconnects, and
                // endReferrerConnection(0) shuts it down. A fresh executor is created here
                // whenever that has happened.
                ScheduledExecutorService scheduler = schedulers.get(0);
                if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    schedulers.put(0, scheduler);
                }

                if (scheduler != null) {
                    scheduler.schedule(() -> {
                        retryConsume(purchase);
                    }, 31L, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void reconnectBilling() {
        // Runs on the key-0 scheduler. Clearing the flag first lets a disconnect during the new
        // connection schedule another reconnect.
        reconnectScheduled = false;
        initIfNeeded(-1);
    }

    private void queryPurchasesIfAlive() {
        // Checked again when the delayed task fires, since the activity may have finished during
        // the wait.
        if (isActivityAlive()) queryPurchasesAsync("google");
    }

    // Retries the install referrer connection for the given source.
    private void startReferrerConnectionDelayed(int source) {
        // Passing a null activity keeps the stored one. If that activity is gone and the client
        // for source 0 or 2 was never built, this attempt does nothing and no further retry
        // follows.
        startReferrerConnection(null, source, debug);
    }

    private boolean launchGoogleFlow(n_2 details, int quantity) {
        try {
            if (billingClient != null && details != null && isActivityAlive()) {
                ChunkedLog.logChunked(debug, "PayManager launchBillingFlow. SKU: " + details.b());

                ArrayList<h_2.b_2> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                        h_2.b_2.a()
                                .b(details)
                                .a());

                h_2 billingFlowParams = h_2.a()
                        .d(productDetailsParamsList)
                        .b(getObfuscatedAccountId())
                        .c(profileId)
                        .a();

                // Launch the billing flow
                i_2 billingResult = billingClient.e(getActivity(), billingFlowParams);

                ChunkedLog.logChunked(debug, "PayManager launchBillingFlow. responseCode: " + billingResult.b());

                if (billingResult.b() != 0) {
                    session.onPurchaseFailed(null, details.b(), quantity, ERROR_BILLING_FLOW, false);
                }

                // Recorded after the launch so onPurchasesUpdated can match the result to this SKU
                // and quantity. For example, buying "coins" with quantity 5 stores coins→5, and
                // the later success report carries quantity 5.
                lastSku = details.b();
                skuQuantities.put(details.b(), quantity);

                return true;
            }
        } catch (Exception e) {
            session.onException(e);
        }

        return false;
    }

    // Starts a purchase of skuToBuy in the given store ("google" or "samsung").
    private boolean launchPurchase(@NonNull String skuToBuy,
                                   int quantity,
                                   String store,
                                   int itemGroupId) {
        // Google purchases need a ready client and a non-empty product cache. A SKU missing from
        // the cache, or an empty cache, returns false without starting any query. Samsung
        // purchases record the SKU and quantity only when startPayment reports that it started.
        try {
            ChunkedLog.logChunked(debug, "PayManager launchBillingFlow. skuToBuy: " + skuToBuy + " type: " + store);

            if ("google".equals(store)) {
                if(!isGoogleNotReady() && productDetailsCache != null &&
                        productDetailsCache.size() > 0 &&
                        productDetailsCache.get(0) != null) {
                    for (int i = 0; i < productDetailsCache.size(); i++) {
                        // in app product details list.
                        String s = productDetailsCache.get(i).b();
                        if (skuToBuy.equals(s)) {
                            // if product is present launch purchase flow.
                            return launchGoogleFlow(productDetailsCache.get(i), quantity);
                        }
                    }
                }
            } else if ("samsung".equals(store)) {
                boolean started = IapHelper.getInstance(getActivity()).startPayment(skuToBuy,
                        getExternalAccountJson(), getPaymentListener(), itemGroupId);
                if (started) {
                    lastSku = skuToBuy;
                    skuQuantities.put(skuToBuy, quantity);
                    return true;
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }

        return false;
    }

    private boolean queryProductDetails() {
        // Always returns true. When Google is not ready, or no SKUs are stored, the pending-query
        // flags are cleared, which drops queued queries. A cached list is replayed through b.
        // Otherwise one "inapp" product entry per SKU is requested, with this object as the
        // callback.
        try {
            ChunkedLog.logChunked(debug, "PayManager queryProductDetailsAsync.");
            // Check if it's ready
            if (isGoogleNotReady()) {
                // Reset flags
                productsQueryPending = false;
                purchasesQueryPending = false;
            } else {
                // Product details request
                if (googleSkus != null && googleSkus.size() > 0) {
                    if (productDetailsCache != null &&
                            productDetailsCache.size() > 0 &&
                            productDetailsCache.get(0) != null) {
                        ChunkedLog.logChunked(debug, "PayManager queryProductDetailsAsync. using cached list.");
                        // The result built here carries code 0, so b takes its success path: it
                        // re-reports prices from the cache and runs pending queries, exactly as
                        // for a fresh response.
                        b(i_2.c().c(0).a(), productDetailsCache);
                    } else {
                        ArrayList<s_2.b_2> productList = new ArrayList<>();

                        for (int i = 0; i < googleSkus.size(); i++) {
                            productList.add(s_2.b_2.a()
                                    .b(googleSkus.get(i))
                                    .c("inapp")
                                    .a());
                        }

                        s_2 queryProductDetailsParams = s_2.a()
                                .b(productList)
                                .a();

                        billingClient.g(queryProductDetailsParams, this);
                    }
                } else {
                    // Reset flags
                    productsQueryPending = false;
                    purchasesQueryPending = false;
                }
            }
        } catch (Exception e) {
            session.onException(e);
            // Reset flags
            productsQueryPending = false;
            purchasesQueryPending = false;
        }

        return true;
    }

    private void queryAll(@NonNull String store, boolean sync) {
        // With sync true, queryProductDetailsCached runs first; purchases are queried in either
        // case.
        if (sync) queryProductDetailsCached(store);
        queryPurchasesAsync(store);
    }

    private void markQueryPending(@NonNull String store, boolean sync) {
        // For Google, purchases are always marked pending, but products only when sync is true. A
        // false sync leaves an earlier true in place. Samsung marks nothing.
        if ("google".equals(store)) {
            if (sync) productsQueryPending = sync;
            purchasesQueryPending = true;
        } else if ("samsung".equals(store)) {

        }
    }

    // Queries the purchases owned in the given store.
    private void queryPurchasesAsync(String type) {
        // For Google, nothing happens while not ready; otherwise it queries "inapp" purchases with
        // this object as the callback and clears the pending flag once the request is sent. For
        // Samsung, it asks for owned items of type "item" and only logs when the request does not
        // start.
        try {
            ChunkedLog.logChunked(debug, "PayManager queryPurchasesAsync.");
            if ("google".equals(type)) {
                if (isGoogleNotReady()) return;
                u_2 queryPurchasesParams = u_2.a()
                        .b("inapp")
                        .a();

                billingClient.i(queryPurchasesParams, this);
                purchasesQueryPending = false;
            } else if ("samsung".equals(type)) {
                boolean started = IapHelper.getInstance(getActivity()).getOwnedList("item",
                        getOwnedListListener());
                if (!started) {
                    ChunkedLog.logChunked(debug, "PayManager/Samsung/PaymentDebug getOwnedList not executed.");
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    private boolean queryProductDetailsCached(String type) {
        // Queries in-app purchase history once product details have been cached.
        if (("google".equals(type) &&
                billingClient != null &&
                billingClient.d() &&
            productDetailsCache != null &&
            productDetailsCache.size() > 0 &&
            productDetailsCache.get(0) != null)) {

            // Runs only when productDetailsCache holds details, so it depends on b having filled
            // the cache first. The Samsung branch does nothing and returns false.
            t_2 queryProductDetailsParams =
                    t_2.a()
                            .b("inapp")
                            .a();

            billingClient.h(queryProductDetailsParams, this);

            // Clear flag
            productsQueryPending = false;
            return true;
        } else if ("samsung".equals(type)) {
        }
        return false;
    }

    /**
     * Each call schedules a single attempt 3 seconds later on the same scheduler. The count is checked before
     * it is incremented: counts 0 to 10 each schedule a task, and the twelfth call gives up and
     * reports the source as unavailable.
     */
    private void scheduleReferrerRetry(int source) {
        retryCounts.putIfAbsent(source, 0);
        Integer retryCount = retryCounts.get(source);
        if (retryCount == null) retryCount = 0;

        // Give up after more than 10 attempts
        if (retryCount > 10) {
            endReferrerConnection(source);
            session.onInstallReferrerUnavailable(source);
            return;
        }

        // Sources get separate scheduler keys, so Samsung (2) and Google (0) retries do not share
        // an executor.
        ScheduledExecutorService scheduler = schedulers.get(source);
        if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            schedulers.put(source, scheduler);
        }

        // Retry once after a delay of 3 seconds
        ChunkedLog.logChunked(debug,
                "PayManager retryConnectionInstallReferrerClient. schedule");
        scheduler.schedule(
                () -> startReferrerConnectionDelayed(source),
                3000,
                TimeUnit.MILLISECONDS);

        // Incremented only after a task is scheduled, so the count equals the number of retries
        // already queued.
        retryCount += 1;
        retryCounts.put(source, retryCount);
    }

    private void setActivity(Activity activity) {
        // A null argument never clears the reference, and the same activity is not wrapped again;
        // only a different, non-null activity replaces it.
        if (activity != null &&
                (activityRef == null ||
                        activityRef.get() == null ||
                        !activityRef.get().equals(activity))) {
            activityRef = new SoftReference<>(activity);
        }
    }

    private void configure(@NonNull String store,
                           Activity activity,
                           ArrayList<String> skus,
                           String profileId,
                           String base64PublicKey,
                           boolean debugMode) {
        // The debug flag can be turned on here but never back off.
        if (debugMode) debug = true;

        setActivity(activity);

        if (profileId != null) this.profileId = profileId;

        if (skus != null) {
            if ("google".equals(store)) {
                googleSkus = skus;
            } else if ("samsung".equals(store)) {
                samsungSkus = skus;
            }
        }

        if (base64PublicKey != null) this.base64PublicKey = base64PublicKey;

        // The check uses the parameters, not the stored fields, so the profile id and key must
        // arrive in the same call to latch configured.
        if (!configured &&
                profileId != null &&
                base64PublicKey != null) {
            configured = true;
        }
    }

    // Verifies that the purchase was signed correctly for this developer's public key.
    // Purchases whose SKUs all start with "android.test" are accepted without verification.
    private boolean verifyPurchase(Purchase purchase) {
        try {
            if (purchase == null) {
                ChunkedLog.logChunked(debug, "PayManager verifyPurchase. purchase null!");
                session.onPurchaseVerificationFailed(purchase, new NullPointerException("Purchase was null"));

                return false;
            }

            // A purchase with a null or empty SKU list does not count as a test purchase, so it
            // goes through signature verification.
            if (!hasOnlySkusWithPrefix(purchase, "android.test")) {
                // Each empty input falls through to onPurchaseVerificationFailed with a null
                // exception, and the method returns false.
                if (TextUtils.isEmpty(purchase.c())) {
                    ChunkedLog.logChunked(debug, "PayManager verifyPurchase. getOriginalJson empty.");
                } else if (TextUtils.isEmpty(purchase.i())) {
                    ChunkedLog.logChunked(debug, "PayManager verifyPurchase. getSignature empty.");
                } else if (TextUtils.isEmpty(base64PublicKey)) {
                    ChunkedLog.logChunked(debug, "PayManager verifyPurchase. base64PublicKey empty.");
                } else {
                    // Base64 decoded public key
                    byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);

                    // Get a KeyFactory instance
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");

                    // Generate the PublicKey object from the spec
                    PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

                    // Create a Signature object and initialize it with the public key
                    Signature signature = Signature.getInstance("SHA1withRSA");
                    signature.initVerify(publicKey);

                    // Update the Signature object with the signed data
                    signature.update(purchase.c().getBytes());

                    if (signature.verify(Base64.decode(purchase.i(), Base64.DEFAULT))) {
                        ChunkedLog.logChunked(debug, "PayManager verifyPurchase. successful :)");
                        return true;
                    } else {
                        ChunkedLog.logChunked(debug, "PayManager verifyPurchase. failed to verify signature!");
                    }
                }

                session.onPurchaseVerificationFailed(purchase, null);

                return false;
            }

            return true;
        } catch (Exception e) {
            // Bad key data, an unavailable algorithm or malformed Base64 ends up here. The
            // exception goes to the session and the method returns false.
            session.onPurchaseVerificationFailed(purchase, e);
        }

        return false;
    }

    // source: 0 Google Play, 1 Huawei AppGallery, 2 Samsung
    private void startReferrerConnection(Activity activity, int source, boolean debugMode) {
        try {
            if (debugMode) this.debug = debugMode;

            setActivity(activity);

            ChunkedLog.logChunked(debugMode, "PayManager startReferrerClient. type: " + source);
            // Sources 0 and 2 report later, through their setup callbacks. Source 1 reads its
            // result synchronously and reports before returning. Any other source value does
            // nothing.
            if (source == 0) {
                // The client is built only once, and only while the activity is alive. Once it
                // exists, a connection is started on each call even if the activity has since
                // gone.
                if (googleReferrerClient == null) {
                    if (isActivityAlive()) {
                        // Build the InstallReferrerClient
                        googleReferrerClient = InstallReferrerClient.newBuilder(
                                getActivity().getApplicationContext()).build();
                    }
                }

                if (googleReferrerClient != null) googleReferrerClient.startConnection(this);
            } else if (source == 1) {
                try {
                    // With no live activity, nothing at all is reported for source 1, not even
                    // unavailability.
                    if (isActivityAlive()) {
                        final ContentResolver resolver = getActivity().getContentResolver();
                        // The package name is passed as the selection-argument array. A null
                        // cursor means the provider returned nothing, and the source is reported
                        // unavailable.
                        final Cursor cursor = resolver.query(
                                Uri.parse("content://com.huawei.appmarket.commondata/item/5"),
                                null,
                                null,
                                new String[]{getActivity().getPackageName()},
                                null);

                        if (cursor != null) {
                            try {
                            cursor.moveToFirst();
                            // Column 5 holds the referrer string, and columns 1 to 3 are parsed as
                            // longs below. A parse failure leaves that time at 0 instead of
                            // stopping the read.
                            final String installReferrer = cursor.getString(5);

                            long referrerClickTime = 0;

                            try {
                                referrerClickTime = Long.parseLong(cursor.getString(1));
                            } catch (Throwable t) {
                                if (debugMode) t.printStackTrace();
                            }

                            long appInstallTime;
                            try {
                                appInstallTime = Long.parseLong(cursor.getString(2));
                            } catch (Throwable t) {
                                if (debugMode) t.printStackTrace();
                                appInstallTime = 0;
                            }

                            long appDownloadTime = 0;
                            try {
                                appDownloadTime = Long.parseLong(cursor.getString(3));
                            } catch (Throwable t) {
                                if (debugMode) t.printStackTrace();
                            }

                            if (debugMode) {
                                try {
                                    ChunkedLog.logChunked(debugMode, "PayManager/PublisherSwitchDebug referrer=" + installReferrer);
                                    ChunkedLog.logChunked(debugMode, "PayManager/PublisherSwitchDebug enter AppGallery time = "
                                            + referrerClickTime);
                                    ChunkedLog.logChunked(debugMode, "PayManager/PublisherSwitchDebug installed time = "
                                            + appInstallTime);
                                    ChunkedLog.logChunked(debugMode, "PayManager/PublisherSwitchDebug download time = "
                                            + appDownloadTime);
                                    ChunkedLog.logChunked(debugMode, "PayManager/PublisherSwitchDebug track id = "
                                            + cursor.getString(4));
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            // Reported when any of the referrer text, click time or install time
                            // is present; the download time alone does not count. For example, an
                            // empty referrer with click 0, install 0 and download 1700 is reported
                            // as unavailable.
                            if ((installReferrer != null && installReferrer.length() > 0) ||
                                    referrerClickTime > 0 || appInstallTime > 0) {
                                com.huawei.hms.ads.installreferrer.api.ReferrerDetails response =
                                        new com.huawei.hms.ads.installreferrer.api.ReferrerDetails(installReferrer,
                                                referrerClickTime, appInstallTime);
                                InstallReferrerBundle installReferrerBundle = new InstallReferrerBundle(response);
                                // The download time is not among the constructor arguments used
                                // here, so it is set on the bundle afterwards.
                                installReferrerBundle.setDownloadTimestampSeconds(appDownloadTime);
                                session.onInstallReferrer(installReferrerBundle);
                            } else {
                                session.onInstallReferrerUnavailable(1);
                            }

                            } finally {
                            try {
                                // Closed in finally, so the cursor is released whether reporting
                                // succeeded or threw.
                                if (!cursor.isClosed()) cursor.close();
                            } catch (Throwable t) {
                                if (debugMode) t.printStackTrace();
                            }
                            }
                        } else {
                            session.onInstallReferrerUnavailable(1);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including a thrown Error, is reported and source 1 is marked
                    // unavailable.
                    session.onException(t);
                    session.onInstallReferrerUnavailable(1);
                }
            } else if (source == 2) {
                if (samsungReferrerClient == null) {
                    if (isActivityAlive()) {
                        // Build the Samsung InstallReferrerClient
                        samsungReferrerClient =
                                com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient
                                        .newBuilder(getActivity().getApplicationContext())
                                        .build();
                    }
                }

                if (samsungReferrerClient != null) {
                    // initSamsungReferrerListener creates the listener just before its first use,
                    // so startConnection always receives a non-null handler.
                    initSamsungReferrerListener();
                    samsungReferrerClient.startConnection(samsungReferrerListener);
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    private void consumePurchaseAsync(@NonNull Purchase purchase, boolean sync) {
        try {
            // SKUs are queued before the readiness check. When Google is not ready they stay in
            // consumingSkus and no consume call is made. Otherwise the value from purchase.h()
            // goes into the consume params, and the callback hands the original purchase and sync
            // flag to onConsumeResponse.
            if (consumingSkus == null) consumingSkus = new ArrayList<>();

            for (int i = 0; i < purchase.e().size(); i++) {
                String sku = purchase.e().get(i);
                ChunkedLog.logChunked(debug, "PayManager consumePurchaseAsync. index: " + i + " SKU: " + sku);
                if (!consumingSkus.contains(sku)) consumingSkus.add(sku);
            }

            if (!isGoogleNotReady()) {
                // The size check covers every queued SKU, not only this purchase's. It is zero
                // only when this purchase has no SKUs and nothing else is queued.
                if (consumingSkus.size() > 0) {
                    j_2 consumeParams = j_2.b()
                            .b(purchase.h())
                            .a();

                    billingClient.a(
                            consumeParams,
                            (i_2 billingResult, String outToken) -> {
                                onConsumeResponse(purchase, sync, billingResult, outToken);
                            }
                    );
                } else {
                    ChunkedLog.logChunked(debug,
                            "PayManager consumePurchaseAsync. skusToComsume empty!");
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    public void endBillingConnection() {
        // Does nothing when no client was ever built.
        if (billingClient != null) billingClient.b();
    }

    /**
     * The connection is ended only when the client is ready, but the scheduler is shut down in
     * either case. Source 1 has no connection to end.
     */
    public void endReferrerConnection(int source) {
        // For source 0 this is the key-0 scheduler, which consumption retries and billing
        // reconnects also use. After its removal, their next scheduling creates a new executor.
        ScheduledExecutorService scheduler = schedulers.get(source);
        if (source == 0) {
            if (googleReferrerClient != null && googleReferrerClient.isReady()) {
                try {
                    googleReferrerClient.endConnection();
                } catch (Throwable t) {
                    if (debug) t.printStackTrace();
                }
            }
            if (scheduler != null && !scheduler.isShutdown()) {
                try {
                    scheduler.shutdown();
                    schedulers.remove(source);
                } catch (Throwable t) {
                    if (debug) t.printStackTrace();
                }
            }
        } else if (source == 1) {
            // data has already been read in the content resolver cursor
        } else if (source == 2) {
            if (samsungReferrerClient != null && samsungReferrerClient.isReady()) {
                try {
                    samsungReferrerClient.endConnection();
                } catch (Throwable t) {
                    if (debug) t.printStackTrace();
                }
            }
            if (scheduler != null && !scheduler.isShutdown()) {
                try {
                    scheduler.shutdown();
                    schedulers.remove(source);
                } catch (Throwable t) {
                    if (debug) t.printStackTrace();
                }
            }
        }
    }

    // Handles purchase results; restore is true when they come from the purchase history.
    public final void onPurchasesUpdated(@NonNull i_2 billingResult,
                                         @Nullable List<Purchase> purchases, boolean restore) {
        try {
            ChunkedLog.logChunked(debug, "PayManager onPurchasesUpdated. responseCode: " +
                    billingResult.b() + " size: " +
                    (purchases != null ? purchases.size() : 0) +
                    " isFromHistory? " + restore);

            // Try start connection if previously in disconnected state
            if (initIfNeeded(billingResult.b())) {
                ChunkedLog.logChunked(debug, "PayManager onPurchasesUpdated. init. responseCode: " +
                        billingResult.b());
                return;
            }

            // When the list has purchases, each one is handled first by the overall response code,
            // then by its state from purchase.f(). Under code 0, state 1 and states 2 or 4 are
            // reported only after verifyPurchase passes. Any other state is reported as failed
            // with code 0.
            if (purchases != null && purchases.size() > 0 && purchases.get(0) != null) {
                for (Purchase purchase : purchases) {
                    // Skip null purchases
                    if (purchase == null) continue;

                    ChunkedLog.logChunked(debug, "PayManager onPurchasesUpdated. purchase state: " + "" +
                             purchase.f() + " date: " + new Date(purchase.g()).toLocaleString());

                    if (billingResult.b() == 0) {
                        // Purchase state 1: purchased
                        if (purchase.f() == 1) {
                            if (verifyPurchase(purchase)) {
                                session.onPurchaseSucceeded(purchase, getPurchaseQuantity(purchase), restore);
                            } else {
                                session.onPurchaseFailed(purchase, getPurchaseSku(purchase), getPurchaseQuantity(null),
                                        ERROR_VERIFY, restore);
                            }
                        } else if (purchase.f() == 2 ||
                                purchase.f() == 4) {
                            // Pending purchase
                            if (verifyPurchase(purchase)) {
                                session.onPurchasePending(purchase, getPurchaseQuantity(purchase), restore);
                            } else {
                                session.onPurchaseFailed(purchase, getPurchaseSku(purchase), getPurchaseQuantity(null),
                                        ERROR_VERIFY, restore);
                            }
                        } else {
                            // The user's purchase transaction is in an unspecified state
                            ChunkedLog.logChunked(debug, "PayManager onPurchasesUpdated. " +
                                    "ended in unspecified purchase state");
                            session.onPurchaseFailed(purchase, getPurchaseSku(purchase),
                                    getPurchaseQuantity(purchase), billingResult.b(), restore);
                        }
                    } else if (billingResult.b() == 7) {
                        // Item already owned.
                        session.onPurchaseFailed(purchase, getPurchaseSku(purchase), getPurchaseQuantity(purchase),
                                billingResult.b(), restore);
                    } else if (billingResult.b() == 1) {
                        // User cancelled the flow.
                        session.onPurchaseCanceled("google", purchase, getPurchaseSku(purchase),
                                getPurchaseQuantity(purchase), billingResult.b(), restore);
                    } else if (purchase.f() == 2 ||
                            purchase.f() == 4) {
                        // Pending purchase
                        session.onPurchasePending(purchase, getPurchaseQuantity(purchase), restore);
                    } else {
                        // For non-zero codes other than 7 and 1, purchases in state 2 or 4 are
                        // still reported as pending, without verification. Every other purchase is
                        // reported as failed with that code.
                        session.onPurchaseFailed(purchase, getPurchaseSku(purchase), getPurchaseQuantity(purchase),
                                billingResult.b(), restore);
                    }
                }
            } else if (billingResult.b() == 7) {
                // If the item is already owned, query purchases again in 30 seconds.
                session.onPurchaseFailed(null, getPurchaseSku(null), getPurchaseQuantity(null), billingResult.b(),
                        restore);

                // Posted only while the activity is alive. The main-looper handler runs
                // queryPurchasesIfAlive, which checks the activity again.
                if (isActivityAlive()) {
                    new Handler(Looper.getMainLooper())
                            .postDelayed(this::queryPurchasesIfAlive, 30 * 1000L);
                }
            } else if (billingResult.b() == 1) {
                // User cancelled the flow.
                session.onPurchaseCanceled("google", null, getPurchaseSku(null),
                        getPurchaseQuantity(null), billingResult.b(), restore);
            } else if (billingResult.b() != 0) {
                // Reached for the remaining non-zero codes when there are no purchases. A code 0
                // with a null or empty list reports nothing at all.
                session.onPurchaseFailed(null, getPurchaseSku(null), getPurchaseQuantity(null), billingResult.b(),
                        restore);
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    @Override
    public void a(@NonNull i_2 billingResult,
                                   @NonNull List<Purchase> purchasesList) {
        // Forwards to c, and so to onPurchasesUpdated with restore false, unless the code is -1
        // and the list has no leading purchase. That case is dropped here without a reconnect
        // attempt.
        if (billingResult.b() != -1 ||
                (purchasesList.size() > 0 && purchasesList.get(0) != null)) {
            c(billingResult, purchasesList);
        }
    }

    // Product details response: caches the details and reports product prices.
    @Override
    public void b(@NonNull i_2 billingResult,
                                            @NonNull List<n_2> productDetailsList) {
        // A -1 that restarts the connection skips caching. Otherwise only code 0 with a non-empty
        // list replaces productDetailsCache, so a failed query keeps the previous cache. After the
        // null check, the pending flags are cleared at the end on every path, so queued queries
        // run at most once per response.
        try {
            if (billingResult == null) {
                ChunkedLog.logChunked(debug, "PayManager onProductDetailsResponse. billingResult null!");
                return;
            }

            ChunkedLog.logChunked(debug, "PayManager onProductDetailsResponse. responseCode: " +
                    billingResult.b());

            // Try start connection if previously in disconnected state
            if (!initIfNeeded(billingResult.b())) {
                if (billingResult.b() == 0 &&
                        productDetailsList.size() > 0 &&
                        productDetailsList.get(0) != null) {
                    productDetailsCache = productDetailsList;

                    ArrayList<ReferrerInfo> referrerInfoList = new ArrayList<>();
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        if (productDetailsList.get(i) != null &&
                                productDetailsList.get(i).a() != null) {
                            String priceCurrencyCode =
                                    productDetailsList.get(i).a().b();
                            // Price is given in micros
                            double price = (double) productDetailsList.get(i).a().a() /
                                    1000000;
                            ReferrerInfo referrerInfo =
                                    new ReferrerInfo("google",
                                            productDetailsList.get(i).b(),
                                            priceCurrencyCode,
                                            price);

                            referrerInfoList.add(referrerInfo);
                        }
                    }

                    // After reporting, queued purchase queries run through queryAll. It reads
                    // productsQueryPending before the flags are reset below, so a queued sync
                    // query still sees true.
                    session.onProductDetails(referrerInfoList);

                    // Run queued purchase queries
                    if (purchasesQueryPending) queryAll("google", productsQueryPending);
                } else {
                    ChunkedLog.logChunked(debug, "PayManager onProductDetailsResponse. productDetailsList empty!");
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }

        // Reset flags
        productsQueryPending = false;
        purchasesQueryPending = false;
    }

    // Purchase updates from the billing client.
    @Override
    public final void c(@NonNull i_2 billingResult,
                        @Nullable List<Purchase> purchasesList) {
        onPurchasesUpdated(billingResult, purchasesList, false);
    }

    // Purchase history response: handled as restored purchases.
    @Override
    public void d(@NonNull i_2 billingResult,
                                            List<PurchaseHistoryRecord> purchasehistoryRecords) {
        // A -1 that restarts the connection ends handling here. Each record becomes a Purchase
        // built from its a() and c() values. The whole batch then goes through onPurchasesUpdated
        // with restore true, so history entries are verified and reported like live ones. A
        // non-zero code or an empty list reports nothing.
        try {
            // Try start connection if previously in disconnected state
            if (initIfNeeded(billingResult.b())) return;

            if (billingResult.b() == 0 &&
                    purchasehistoryRecords != null &&
                    purchasehistoryRecords.size() > 0 &&
                    purchasehistoryRecords.get(0) != null) {
                ArrayList<Purchase> result = new ArrayList<>();
                for (PurchaseHistoryRecord record : purchasehistoryRecords) {
                    Purchase purchase = new Purchase(record.a(), record.c());
                    result.add(purchase);
                }
                this.onPurchasesUpdated(billingResult, result, true);
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    @Override
    public void e(@NonNull i_2 billingResult) {
        // Called when setup for the Billing client is complete.
        try {
            // Cleared first, so a later init can start a new connection whatever the outcome. A
            // null result is reported as setup failure code -1337.
            connecting = false;
            if (billingResult == null) {
                ChunkedLog.logChunked(debug, "PayManager onBillingSetupFinished. billingResult null!");
                session.onBillingSetupFailed(-1337);
            } else {
                ChunkedLog.logChunked(debug, "PayManager onBillingSetupFinished. responseCode: " +
                        billingResult.b());
                if (billingResult.b() == 0) {
                    // The service is ready: request the billing config, then the product details.
                    billingClient.c(com.android.billingclient.api.l_2.a().a(), this);

                    queryProductDetails();
                } else {
                    // A non-zero setup code is only reported; no reconnect is scheduled from here.
                    session.onBillingSetupFailed(billingResult.b());
                }
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    @Override
    public void f() {
        // Called when the billing service disconnects; schedules a reconnect with a growing delay.
        try {
            connecting = false;
            ChunkedLog.logChunked(debug, "PayManager onBillingServiceDisconnected.");
            // Uses the key-0 scheduler. A disconnect while a reconnect is already queued only
            // clears connecting.
            ScheduledExecutorService scheduler = schedulers.get(0);
            if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
                schedulers.put(0, scheduler);
            }

            // Avoid duplication
            if (reconnectScheduled == false) {
                reconnectScheduled = true;
                if (reconnectDelaySeconds < 90) reconnectDelaySeconds += 10;
                scheduler.schedule(this::reconnectBilling, reconnectDelaySeconds, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            session.onException(e);
        }
    }

    @Override
    public void k(@NonNull i_2 billingResult,
                                   @Nullable f billingInfo) {
        // Uppercased with Locale.US so the result does not depend on the device locale; for
        // example "us" becomes "US". A null info or an empty value reports nothing.
        if (billingInfo != null && !billingInfo.a().isEmpty()) {
            session.onBillingCountryCode(billingInfo.a().toUpperCase(Locale.US));
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Ends the Google referrer connection; no retry follows from this callback.
        ChunkedLog.logChunked(debug, "PayManager onInstallReferrerServiceDisconnected.");
        try {
            if (googleReferrerClient != null) googleReferrerClient.endConnection();
        } catch (Throwable t) {
            if (debug) t.printStackTrace();
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Code 0 reads and reports the Google referrer. Codes 1 and -1, or a failed read, retry
        // through scheduleReferrerRetry(0). Any other code ends the connection and reports source
        // 0 unavailable.
        ChunkedLog.logChunked(debug, "PayManager onInstallReferrerSetupFinished. responseCode: " + responseCode);
        boolean shouldRetry = false;
        boolean wasSent = false;
        switch (responseCode) {
            case 0:
                // Connection established.
                try {
                    com.android.installreferrer.api.ReferrerDetails response =
                            googleReferrerClient.getInstallReferrer();
                    InstallReferrerBundle installReferrerBundle = new InstallReferrerBundle(response);
                    session.onInstallReferrer(installReferrerBundle);
                    wasSent = true;
                } catch (Exception e) {
                    session.onException(e);
                    shouldRetry = true;
                }
                break;
            case 1:
                // Connection couldn't be established.
                shouldRetry = true;
                break;
            case -1:
                // Service disconnected.
                shouldRetry = true;
                break;
            default:
                break;
        }

        if (shouldRetry) {
            scheduleReferrerRetry(0);
        } else {
            endReferrerConnection(0);

            if (!wasSent) session.onInstallReferrerUnavailable(0);
        }
    }

    private boolean hasOnlySkusWithPrefix(Purchase purchase, String prefix) {
        // Requires a non-empty list in which every entry starts with the prefix. For
        // ["android.test.purchased", "gold"] it returns false.
        List<String> skus = purchase.e();
        if (skus == null || skus.isEmpty()) return false;
        for (String sku : skus) {
            if (sku == null || !sku.startsWith(prefix)) return false;
        }
        return true;
    }

    public boolean hasSkuWithPrefix(Purchase purchase, String prefix) {
        // Returns true as soon as one SKU starts with the prefix; an empty list gives false.
        for (int i = 0; i < purchase.e().size(); i++) {
            if (purchase.e().get(i).startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Public entry points. Each call delegates to the one shared PayManager, and the facade keeps
     * no state of its own.
     */
    public static class PayFacade {
        private final PayManager payManager;

        private PayFacade(@NonNull PayManager payManager) {
            this.payManager = payManager;
        }

        public void startReferrerConnection(@NonNull Activity activity, int source, boolean debug) {
            payManager.startReferrerConnection(activity, source, debug);
        }

        public void endConnections() {
            // Ends billing first, then referrer sources 0, 2 and 1; source 1 has nothing to end.
            payManager.endBillingConnection();
            payManager.endReferrerConnection(0);
            payManager.endReferrerConnection(2);
            payManager.endReferrerConnection(1);
        }

        // Initializes the store, or runs the queued queries when it is already ready.
        // serverEnvironment (Samsung only): 0 production, 1 test, -1 test failure.
        public void init(@NonNull String store,
                         @NonNull Activity activity,
                         @NonNull ArrayList<String> skus,
                         @NonNull String profileId,
                         String base64PublicKey,
                         boolean debug,
                         boolean sync,
                         int serverEnvironment,
                         boolean force) {
            // Samsung's operation mode is set on every init, before the readiness check. Any
            // serverEnvironment value other than 0, 1 or -1 leaves the mode unchanged.
            if ("samsung".equals(store)) {
                if (serverEnvironment == 0) {
                    IapHelper.getInstance(activity)
                            .setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                } else if (serverEnvironment == 1) {
                    IapHelper.getInstance(activity)
                            .setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
                } else if (serverEnvironment == -1) {
                    IapHelper.getInstance(activity)
                            .setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE);
                }
            }

            if (payManager.isNotReady(store)) {
                if (debug) payManager.markQueryPending(store, sync);
                payManager.initPayManager(store, activity, skus, profileId, base64PublicKey,
                        force, false);
            } else if (debug) {
                payManager.queryAll(store, sync);
            }
        }

        public void consumePurchase(@NonNull Purchase purchase) {
            // Consumption requested by the app runs with sync true, so failures are reported
            // through onException; automatic retries later run without it.
            payManager.consumePurchaseAsync(purchase, true);
        }

        public boolean launchPurchase(@NonNull String store, int quantity, @NonNull String sku,
                                      int itemGroupId) {
            // Passes the arguments on in PayManager.launchPurchase's order of SKU, quantity,
            // store. The returned flag tells only whether a flow was started, not whether the
            // purchase completed.
            return payManager.launchPurchase(sku, quantity, store, itemGroupId);
        }
    }
}
