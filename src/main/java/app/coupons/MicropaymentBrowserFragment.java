/*
 * Hosts a payment page in a WebView and works out, from the URLs and page content it sees, how the
 * payment ended and where to navigate afterwards. setArguments reads the start URL, the product
 * data and the payment id before the view exists. createView then loads that URL with a
 * WebViewClient whose callbacks set the cancelled, successDetected, successFound and
 * endpointReached flags. For flows treated as paypal, page loads and subresource requests schedule
 * a throttled script scan of the page HTML for success markers. Reaching an endpoint URL, or
 * leaving via canNavigateBack, closes the screen and posts a delayed completePayment for the
 * cached payment process, guarded by the static paymentActive flag.
 */
package app.coupons;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.UserInterface.Shared.MyWebView;
import com.example.myapp.UserInterface.Shared.SharedBaseFragment;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import app.util.Logger2;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Payment browser screen; its state is spread over the flags below, which the WebViewClient
 * callbacks, the scan callback and canNavigateBack read and write on the main thread.
 */
public class MicropaymentBrowserFragment extends SharedBaseFragment implements View.OnClickListener {
    private ProductListElementGetResponse product = null;
    private ProductListElementGetResponse processProduct;

    private String url = null;
    private String scanScript;
    private boolean paypal;   // flag indicating a paypal payment flow
    private boolean callPlaced;
    private boolean cancelled;
    /**
     * Set by a success URL outside the listed provider domains or by the HTML scan; once true,
     * scans stop and leaving goes through goBackAfterPaymentFinished.
     */
    private boolean successDetected;
    /**
     * Set only by the HTML scan, and checked at the end of canNavigateBack even after
     * paymentActive has been cleared.
     */
    private boolean successFound;
    /**
     * Time in milliseconds of the last scheduled scan, used by scheduleScan to keep scans at least
     * 500 ms apart.
     */
    private long lastScanTime;
    /**
     * Loaded lazily from the success_ids array resource on the first scan result.
     */
    private String[] successIds;
    private boolean endpointReached;
    /**
     * Key into the cached payment process map; stays 0 until setArguments reads CATLOP_PAYMENT_ID.
     */
    private int paymentId;

    /**
     * Makes the first-page handling in onPageFinished (hide loader, nudge scroll) run once per
     * fragment.
     */
    private boolean firstPageLoaded;

    /**
     * Static, so it is shared by every instance: set to true when a view is built and cleared by
     * the endpoint branch, canNavigateBack, onDestroy or a failed first build. getAndSet(false)
     * lets only the first caller run its exit logic.
     */
    private static final AtomicBoolean paymentActive = new AtomicBoolean(false);

    private ViewGroup container;

    private MyWebView webView;
    private View backButton;
    private TextView subtitleView;


    // region Helper Methods

    private String digitsOnly(String input) {
        // Strips everything but digits, e.g. "tel:+12 345-678 90" gives "1234567890"; null is
        // returned unchanged.
        if (input != null)
            return input.replaceAll("[^0-9]", "");
        return input;
    }

    private CatlopPaymentProcess currentPaymentProcess() {
        // Returns null when no processes are cached or none is stored under paymentId.
        if (DataCachingManager.getInstance().getPaymentProcesses().size() > 0)
            return DataCachingManager.getInstance().getPaymentProcesses().getOrDefault(paymentId, null);
        return null;
    }

    private static void completePayment(CatlopPaymentProcess process) {
        DataService.getInstance().requestOpenPaymentProcess(process, true, null, true);
    }

    private static void resetTracking() {
        // Used when the view cannot be built at all: leaves this screen and hides the loading
        // indicator.
        ViewManager.getInstance().goBackOnce();
        ViewManager.getInstance().hideLoadingSymbol2();
    }

    // endregion


    // region Webview Handling

    private boolean onBackKey(View view, int keyCode, KeyEvent event) {
        // Keys other than back are left to the WebView.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // Back key-down events are consumed so that only the key-up acts.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        // While the activity is not ready the back key is swallowed.
        if (!MainActivity.getInstance().isReady()) return true;

        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // With no web history left, the payment exit logic in canNavigateBack decides whether the
        // key is consumed.
        return canNavigateBack();
    }

    // Looks for markers in the page HTML that indicate a successful payment.
    private final ValueCallback<String> scanCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String html) {
            // The resource array is read once and reused for later scans.
            if (successIds == null) {
                successIds = MyApplication.getInstance().getResources().getStringArray(R.array.success_ids);
            }
            // The first entry must be non-null, and nothing is matched once success is already
            // known, so repeated scans cannot flip state twice.
            if (successIds.length > 0 && successIds[0] != null && html != null && !successDetected) {
                for (String successId : successIds) {
                    // Plain substring match against the whole HTML string returned by the script.
                    if (html.contains(successId)) {
                        Logger2.log("MicropaymentsBrowserFragment", "PaymentDebug:  found html element in paypal page that indicates success");
                        successDetected = true;
                        successFound = true;
                        return;
                    }
                }
            }
        }
    };

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (webView != null) {
                    Logger2.log("MicropaymentsBrowserFragment", "PaymentDebug:  scanForSuccess");
                    // The script text comes from the js_get_html string resource and is cached
                    // after the first run.
                    if (scanScript == null)
                        scanScript = MyApplication.getInstance().getString(R.string.js_get_html);
                    // Runs asynchronously; the result string arrives later in scanCallback.
                    webView.evaluateJavascript(scanScript, scanCallback);
                }
            } catch (Throwable ex2) {
                ErrorReporter.report(ex2);
            }
        }
    };

    public void destroyWebView() {
        try {
            Logger2.log("MicropaymentsBrowserFragment", "destroyWebView");
            // The WebView is removed from its parent before being torn down.
            if (container != null && container.getChildCount() > 0)
                container.removeAllViews();

            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                // Loading about:blank after clearing history and cache leaves no payment page
                // displayed before pause and destroy.
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroyDrawingCache();

                // destroy() is only called while the activity is alive and the fragment attached;
                // otherwise the reference is just dropped.
                if (MainActivity.getInstance().isActivityAlive() && getActivity() != null && !isDetached()) webView.destroy();
                // Nulling the field makes scheduleScan, scanRunnable and onPageFinished skip their
                // WebView work from here on.
                webView = null;
            }
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }
    }

    public View createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        // If a payment view is already active and this fragment built one, the existing container
        // is returned instead of inflating and reloading the page.
        if (paymentActive.getAndSet(true) && container != null)
            return container;

        container = (ViewGroup) inflater.inflate(R.layout.fragment_webbrowser, parent, false);

        backButton = container.findViewById(R.id.mp_btn_back);
        subtitleView = container.findViewById(R.id.mp_subtitle);
        webView = container.findViewById(R.id.mp_webview);
        webView.setIndicators(R.id.mp_scroll_indicator_top, R.id.mp_scroll_indicator_bottom);
        // Child views are kept from taking focus so the WebView itself holds focus and receives
        // the back key through its key listener.
        webView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            String urlLc = url.toLowerCase(Locale.ENGLISH);

                            // Only the first endpoint load while paymentActive is true gets here;
                            // getAndSet(false) also blocks later navigation in
                            // shouldOverrideUrlLoading.
                            if ((urlLc.endsWith("/endpoint/ok") || urlLc.endsWith("/endpoint/error")) && paymentActive.getAndSet(false)) {
                                endpointReached = true;

                                // Loading stops at the endpoint page, since the screen is about to
                                // close.
                                view.stopLoading();

                                if (urlLc.contains("/endpoint/ok")) {
                                    final CatlopPaymentProcess process = currentPaymentProcess();
                                    if (process != null) {
                                        // Completion is delayed 2000 ms when the flow was
                                        // cancelled without success, otherwise 5000 ms, e.g. a
                                        // detected success waits 5 s before completePayment.
                                        long timeout = cancelled && !successDetected ? 2000 : 5000;
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> completePayment(process), timeout);
                                    }
                                }

                                // A detected success uses the post-payment exit; any other
                                // endpoint, including an error, only goes back one screen.
                                if (successDetected) {
                                    ViewManager.getInstance().goBackAfterPaymentFinished();
                                } else {
                                    ViewManager.getInstance().goBackOnce();
                                }

                                // The WebView is torn down right after navigation so no further
                                // callbacks touch it.
                                destroyWebView();
                            } else {
                                // A payment error page is reported but otherwise handled like any
                                // other page load.
                                if (urlLc.contains("user_payment_error")) {
                                    Throwable ex = new Throwable("received user payment error url: " + urlLc);
                                    ErrorReporter.reportWithMessage(ex, ex.getMessage());
                                }

                                // Every non-endpoint page load may trigger an HTML scan.
                                scheduleScan(urlLc);
                            }
                        } catch (Throwable ex) {
                            // When the URL handling above throws, the same first-page steps below
                            // still run before returning.
                            super.onPageFinished(view, url);
                            if (!firstPageLoaded) {
                                firstPageLoaded = true;
                                if (MainActivity.getInstance().isActivityAlive())
                                    ViewManager.getInstance().hideLoadingSymbol2();
                                Logger2.log("MicropaymentsBrowserFragment", "loaded first page: " + url);

                                if (webView != null)
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.disableAnimation();
                                            webView.scrollBy(0, 1);
                                        }
                                    });
                            }
                            return;
                        }

                        super.onPageFinished(view, url);
                        if (!firstPageLoaded) {
                            firstPageLoaded = true;
                            if (MainActivity.getInstance().isActivityAlive())
                                ViewManager.getInstance().hideLoadingSymbol2();
                            Logger2.log("MicropaymentsBrowserFragment", "loaded first page: " + url);

                            // destroyWebView may already have run by now, leaving webView null.
                            if (webView == null) return;

                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.disableAnimation();
                                    // A one-pixel scroll after disabling animation is posted to
                                    // run after the page has laid out.
                                    webView.scrollBy(0, 1);
                                }
                            });
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Logger2.log("MicropaymentsBrowserFragment", "onReceivedError: " + description + " url: " + failingUrl);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Forwards the newer error callback to the older overload so both report
                        // through one log line.
                        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                    }

                    @Nullable
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Subresource loads can also trigger a scan until success is known;
                        // main-frame loads are scanned from onPageFinished instead.
                        if (!successDetected) {
                            if (request != null && !request.isForMainFrame() && request.getUrl() != null) {
                                String url = request.getUrl().toString().toLowerCase(Locale.ENGLISH);
                                scheduleScan(url);
                            }
                        }
                        // Requests are never replaced; the default response is always returned.
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger2.log("MicropaymentsBrowserFragment", "response url! " + url);
                        // Once paymentActive is cleared, every further navigation is cancelled by
                        // returning true.
                        if (!paymentActive.get())
                            return true;

                        String urlLC = url.toLowerCase(Locale.ENGLISH);

                        // true when the url belongs to a third-party payment provider
                        boolean tpo = url.contains("micropayment.de") || url.contains("micropayment.ch") ||
                                url.contains("paypal.com") || url.contains("sofort.com") || url.contains("klarna.com") ||
                                url.contains("paysafecard.com") || url.contains("ipg-online.com") || url.contains("telefonica.de") ||
                                url.contains("vodafone.de");

                        // PDF links open through an external viewer URL wrapping the original link
                        // instead of loading the file directly.
                        if (urlLC.endsWith(".pdf")) {
                            String gdoc = "https://docs.google.com/gview?embedded=true&url=" + url;
                            view.loadUrl(gdoc);
                            return true;
                        }

                        if (urlLC.startsWith("tel:")) {
                            String callnumber = digitsOnly(url);
                            // Only 10 to 14 digits count as a dialable number; other tel: links
                            // fall through to the checks below.
                            if (callnumber != null && callnumber.length() > 9 && callnumber.length() <= 14) {
                                dialPhone(callnumber);
                                return true;
                            }
                        } else if (urlLC.contains("user_payment_success")) {
                            // Success and cancel markers only count on pages outside the listed
                            // provider domains.
                            if (!tpo) {
                                successDetected = true;
                                url.contains("trend.de");
                            }
                        } else if ((urlLC.contains("user_payment_cancel") || urlLC.contains("user_payment_error")) && !tpo) {
                            cancelled = true;
                        } else if (urlLC.endsWith("/endpoint/ok") || urlLC.endsWith("/endpoint/error")) {
                            // Marks the endpoint early; the exit itself happens in onPageFinished.
                            endpointReached = true;
                        }

                        if (urlLC.startsWith("http:")) {
                            String message = "payment url started with http: " + url;
                            ErrorReporter.report(new Throwable(message, new HttpClientErrorException(HttpStatus.HTTP_VERSION_NOT_SUPPORTED)));

                            view.loadUrl("https:" + url.substring(5));
                            return true;
                        }
                        // Any other URL keeps the default handling and loads in this WebView.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

        Logger2.log("MicropaymentsBrowserFragment", "loading.. " + url);
        webView.loadUrl(url);

        webView.setOnKeyListener((view, keyCode, event) -> onBackKey(view, keyCode, event));

        return container;
    }

    // endregion


    // region Browser Hand-off Handling

    private static WindowInsets applyBottomInset(View v, WindowInsets insets) {
        // The top padding is reset to 0 and the bottom padding set to the system window inset,
        // keeping content above the navigation bar.
        v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }

    private void dialPhone(String phoneNumber) {
        try {
            // Opens the dialer with the number filled in; the call is not placed automatically.
            startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phoneNumber, null)));
            // callPlaced records whether the dialer started and is reset in onResume.
            callPlaced = true;
        } catch (Exception e) {
            callPlaced = false;
        }
    }

    private void scheduleScan(String url) {
        try {
            // No scan is scheduled once success is known or after the WebView was torn down.
            if (successDetected)
                return;

            if (webView == null || container == null)
                return;

            // Scans only run when the flow was marked paypal or the URL contains "paypal".
            if (paypal || url.contains("paypal")) {
                long now = System.currentTimeMillis();
                // Throttle: with lastScanTime at 1000, a request at 1400 is dropped and one at
                // 1600 schedules a scan 500 ms later.
                if (now - 500 > lastScanTime) {
                    lastScanTime = now;
                    container.postDelayed(scanRunnable, 500);
                }
            }
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
        }
    }

    @Override
    public void onClick(View view) {
        Logger2.log("MicropaymentsBrowserFragment", "onClick");
        // Only the back button leads back; any click still gives haptic feedback.
        if (view.getId() == R.id.mp_btn_back) {
            if (ViewManager.getInstance() != null) {
                ViewManager.getInstance().goBackOnce();
            }
        }
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // endregion


    // region Activity LifeCycle

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view;

        try {
            // A second view request while paymentActive is set returns the already built
            // container.
            view = createView(inflater, parent);
        } catch (Throwable ex) {
            ErrorReporter.report(ex);
            // Clearing the flag before retrying stops createView from returning a half-built
            // container.
            paymentActive.set(false);

            try {
                // One retry is made; a second failure returns null and leaves the screen 50 ms
                // later.
                view = createView(inflater, parent);
            } catch (Throwable ex2) {
                view = null;

                new Handler(Looper.getMainLooper()).postDelayed(() -> resetTracking(), 50);

                return view;
            }
        }

        return view;
    }

    @Override
    public void setArguments(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("UrlToLoadKey")) {
                url = bundle.getString("UrlToLoadKey");
                if (url != null && url.startsWith("http:")) {
                    url = url.replace("http:","https:");
                }
            }
        }

        boolean productInfoSet = false;

        if (bundle != null) {
            if (bundle.containsKey("PRODUCT")) {
                product = (ProductListElementGetResponse) bundle.getSerializable("PRODUCT");
                // The paypal flag is only ever raised here, never cleared, so the first source
                // that reports a paypal method wins.
                if (!paypal && null != product && product.getPaymentMethods() != null)
                    paypal = product.getPaymentMethods().isPayPal();
                productInfoSet = true;
            }

            if (bundle.containsKey("CATLOP_PAYMENT_PROCESS")) {
                processProduct = (ProductListElementGetResponse) bundle.getSerializable("CATLOP_PAYMENT_PROCESS");
                if (!paypal && null != processProduct && processProduct.getPaymentMethods() != null) {
                    paypal = processProduct.getPaymentMethods().isPayPal();
                }
                productInfoSet = true;
            }

            if (bundle.containsKey("CATLOP_PAYMENT_ID")) {
                paymentId = (Integer) bundle.getSerializable("CATLOP_PAYMENT_ID");

                // The cached payment process is consulted only when neither product entry was
                // supplied; paymentId is assigned just before, as currentPaymentProcess depends on
                // it.
                if (!productInfoSet && !paypal) {
                    CatlopPaymentProcess process = currentPaymentProcess();
                    if (process != null && process.getProduct() != null) {
                        String provider = process.getProduct().getProvider();
                        if ("paypal".equals(provider)) {
                            paypal = true;
                        }
                    }
                }
            }
        }
        super.setArguments(bundle);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // pad the bottom by the system window inset
        view.setOnApplyWindowInsetsListener((v, insets) -> applyBottomInset(v, insets));

        // The first matching method in this order sets the subtitle; with no processProduct the
        // subtitle is left as inflated.
        if (null != processProduct && processProduct.getPaymentMethods() != null) {
            if (processProduct.getPaymentMethods().isPayPal()) {
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_paypal));
            } else if (processProduct.getPaymentMethods().isCreditCard()){
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_creditcard));
            } else if (processProduct.getPaymentMethods().isPaysafecard()){
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard));
            } else if (processProduct.getPaymentMethods().isCall2Pay()){
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_call2pay));
            } else if (processProduct.getPaymentMethods().isHandyPay()){
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_handypay));
            } else if (processProduct.getPaymentMethods().isPrepay()){
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_prepay));
            } else if (processProduct.getPaymentMethods().isSofort()){
                subtitleView.setText(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_instantpay));
            } else {
                subtitleView.setText("");
            }
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back button listener and scroll listener exist only between onResume and onPause.
        backButton.setOnClickListener(null);
        if (webView != null) webView.detachScrollListener();
    }

    @Override
    public void onDestroy() {
        // Clearing the shared flag here lets a later instance build a fresh view.
        paymentActive.set(false);

        // Tears the WebView down before the fragment itself is destroyed.
        destroyWebView();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attached on each resume after being removed in onPause.
        backButton.setOnClickListener(this);
        if (webView != null) webView.attachScrollListener();

        // The balance is refreshed on each resume, e.g. after returning from the dialer.
        DataService.getInstance().refreshCounterBalance();
        callPlaced = false;
    }

    @Override
    public boolean canNavigateBack() {
        // This check clears paymentActive even when the process is not handled below, so later
        // calls skip this block.
        if (paymentActive.getAndSet(false)) {
            final CatlopPaymentProcess process = currentPaymentProcess();
            // Only a cached process with status 102 is completed from here.
            if (process != null && process.getStatus() == 102) {
                boolean handled = true;

                // Exit priority: detected success, then cancellation, then endpoint; with none of
                // them the default back handling below applies.
                if (successDetected) {
                    ViewManager.getInstance().goBackAfterPaymentFinished();
                } else if (cancelled) {
                    ViewManager.getInstance().goBackOnce();
                } else if (endpointReached) {
                    ViewManager.getInstance().goBackOnce();
                } else {
                    if (process.getProduct() != null) {
                        "paypal".equals(process.getProduct().getProvider());
                    }
                    handled = false;
                }

                if (handled) {
                    // Completion runs 2000 ms after the navigation on the main looper, and the
                    // back event counts as consumed.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> completePayment(process), 2000);
                    return true;
                }
            }
        }
        // A success found by the HTML scan still uses the post-payment exit when the block above
        // did not act.
        if (successFound) {
            ViewManager.getInstance().goBackAfterPaymentFinished();
            return true;
        }

        // Otherwise the base fragment decides about back navigation.
        return super.canNavigateBack();
    }

    // endregion
}
