/*
 * Shows one legal web page in a WebView and handles its links. onResume picks the URL from the
 * concrete subclass and loads it unless that page is already open. The WebView starts see-through
 * and LegalWebViewClient fades it in when loading ends. After a host lookup failure it stays
 * hidden and is tagged, so the next onResume retries once the network is active. mailto and
 * outside http links go to other apps, and on the privacy page terms links become a broadcast
 * asking the container to switch tabs. While resumed, scrollReceiver scrolls back to the top when
 * the tab is tapped again.
 */
package legal;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.ScrollingTouchListener;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import app.notifications.MyNotificationManager;

import dating.tindoo.app.R;

import java.util.HashMap;
import java.util.Locale;

import app.util.Logger2;
import app.util.Utils;

public class LegalFragmentBase extends BaseFragment
{
    /* Fields */
    private String anchor = null;
    /**
     * Null when inflation failed; every later use checks for that.
     */
    private WebView webView;
    /**
     * Set in onResume from the subclass type; it stays null for a fragment that is none of the
     * three subclasses.
     */
    private String baseUrl;

    /* Overrides */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Any setup failure is reported, a general error notification is shown, and null is
        // returned as the view.
        try
        {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_legal, container, false);
            webView = view.findViewById(R.id.legal_fragment_webview);

            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Page text is shown at 80 percent of normal size.
            webSettings.setTextZoom(80);

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setOnTouchListener(new ScrollingTouchListener());
            // The flag is true only on the privacy page, which turns on the terms link
            // interception in the client.
            webView.setWebViewClient(new LegalWebViewClient(this instanceof PrivacyFragment));
            webView.setDescendantFocusability(WebView.FOCUS_BLOCK_DESCENDANTS);

            // Hidden until the client fades it in after a load, so a half-drawn page is never
            // shown.
            webView.setAlpha(0.0f);

            return view;
        } catch (Throwable e)
        {
            ErrorReporter.report(e);
            final HashMap<NotificationArgs, Object> notificationDataMap =
                    MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();

            MyNotificationManager.getInstance().
                    showNotification(Identifiers.NotificationIdentifier.Notification_General_Error,
                            notificationDataMap);
        }
        return null;
    }

    @Override
    public void onDestroyView()
    {
        // Focus is dropped before the base class tears the view down.
        if (webView != null)
        {
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.clearFocus();
        }
        super.onDestroyView();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (webView != null)
        {
            // Hidden while paused; onResume then either reloads the page or fades it back in.
            webView.setAlpha(0.0f);
        }
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(scrollReceiver);
    }

    @Override
    public void onResume()
    {

        // The three subclasses are separate types, so at most one branch matches.
        if (this instanceof TermsFragment)
        {
            baseUrl = Utils.getTermsUrl();
        }
        else  if (this instanceof ImprintFragment)
        {
            baseUrl = Utils.getImprintUrl();
        }
        else if (this instanceof PrivacyFragment)
        {
            baseUrl = Utils.getPrivacyUrl();
        }

        if (webView != null)
        {
            // Loads when nothing is loaded yet, or when the current URL does not start with
            // baseUrl, meaning the view has moved to another page.
            if (TextUtils.isEmpty(webView.getUrl()) ||
                    (baseUrl != null && webView.getUrl() != null &&
                            !webView.getUrl().startsWith(baseUrl)))
            {
                webView.setAlpha(0.0f);
                if (anchor != null){
                    // The anchor is joined to baseUrl as is, with no separator added, so it must
                    // carry its own leading character.
                    webView.loadUrl(baseUrl + anchor);
                }
                else {
                    webView.loadUrl(baseUrl);
                }
            } else
                if ("netword_error_tag".equals(webView.getTag())){
                    webView.setAlpha(0.0f);
                    if (Utils.isNetworkActive()) {
                        webView.loadUrl(baseUrl);
                    }
                }
                else
                {
                    // The same page is still loaded, so it only fades back in: a 50 ms delay, then
                    // 200 ms.
                    webView.animate().alpha(1.0f).setStartDelay(50).setDuration(200);
                }
        }

        // The base class resume runs after the load decision.
        super.onResume();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).
                registerReceiver(scrollReceiver, new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));
    }

    /* Constructors and Initializers */
    public LegalFragmentBase()
    {
        super();
    }

    // the anchor is appended to the loaded url
    public LegalFragmentBase(final String anchor)
    {
        // Stored for onResume, which appends it to the page URL.
        this.anchor = anchor;
    }

    /* Class implementations */
    private static class LegalWebViewClient extends WebViewClient
    {
        /**
         * True on the privacy page; that page then sends the container to the terms tab when a
         * terms link is tapped.
         */
        private final boolean termsMode;
        /**
         * Taken when the client is built in onCreateView, so each fade below measures from view
         * creation, not from the start of the load.
         */
        private final long startTimeMillis;
        /**
         * Last URL allowed to load or finished; a repeat request for it is swallowed.
         */
        private String lastUrl;
        /**
         * URL of the page that started most recently; error handling is skipped until one has
         * started.
         */
        private String currentUrl;
        /**
         * Set only by a host lookup failure and cleared at the end of every onPageFinished.
         */
        private boolean hasError;

        public LegalWebViewClient(final boolean termsMode)
        {
            this.termsMode = termsMode;
            startTimeMillis = System.currentTimeMillis();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            // Only negative error codes are handled here, which is how WebViewClient reports its
            // own load errors.
            if (error != null && (error.getErrorCode() < 0) && request != null && request.getUrl() != null && currentUrl != null){
                // Only a failed host lookup hides the view and marks the page for the retry in
                // onResume.
                if (error.getErrorCode() == ERROR_HOST_LOOKUP){
                    hasError = true;
                    view.setAlpha(0.0f);
                }
                Logger2.log("LegalFragmentBase","onReceivedError: " + error.getDescription() + " code: " + error.getErrorCode() + " url: " + currentUrl);
                // When the failed request is the page itself, not one of its resources, the app's
                // debug mode is switched on.
                if (currentUrl.equals(request.getUrl().toString())) {
                    MyApplication.getInstance().setDebugMode(true);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            currentUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Tests run in order: mail links, terms links on the privacy page, outside http links,
         * then new URLs inside the page's own site. Returning true stops the WebView from loading
         * the URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Logger2.log("LegalFragmentBase","shouldOverrideUrlLoading? " + url);
            if (url.toLowerCase(Locale.ENGLISH).startsWith("mailto:"))
            { // intercept mailing link clicks
                try
                {
                    final Intent supportIntent = new Intent(Intent.ACTION_SENDTO);
                    supportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    supportIntent.setData(Uri.parse("mailto:"));
                    // The recipient is the URL with its mailto: prefix removed; the intent data is
                    // a bare mailto:, so the mail app takes the address from the extra.
                    supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.replace("mailto:", "")});

                    // With no app able to handle the intent, the missing activity is reported and
                    // nothing opens.
                    if (supportIntent.resolveActivity(MyApplication.getInstance().
                            getPackageManager()) != null)
                    {
                        MyApplication.getInstance().startActivity(supportIntent);
                    } else
                    {
                        ErrorReporter.report(new ActivityNotFoundException());
                    }
                } catch (Throwable e)
                {
                    ErrorReporter.report(e);
                }
                // The WebView never loads mail links.
                return true;
            } else if (termsMode && url.toLowerCase(Locale.ENGLISH)
                    .startsWith("https://pcdn.") && url.toLowerCase(Locale.ENGLISH).contains("tandc"))
            {
                // switch the container to the terms tab instead of loading the link
                Intent intent = new Intent("NOTIF_LEGALS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                // Index 0 is the terms tab in the container's pager.
                intent.putExtra("SELECTION_IDENTIFIER", 0);
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).
                        sendBroadcast(intent);
                // no page change needed
                return true;
            } else if (url.toLowerCase(Locale.ENGLISH).startsWith("http") &&
                    !url.toLowerCase(Locale.ENGLISH).startsWith("https://pcdn."))
            { // open other links (external web links) in a viewer
                try
                {
                    // Any http or https address outside the pcdn. host prefix opens in another
                    // app, and the WebView stays on the current page.
                    final Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    supportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (supportIntent.resolveActivity(MyApplication.getInstance().
                            getPackageManager()) != null)
                    {
                        MyApplication.getInstance().startActivity(supportIntent);
                    } else
                    {
                        ErrorReporter.report(new ActivityNotFoundException());
                    }
                } catch (Throwable e)
                {
                    ErrorReporter.report(e);
                }

                return true;
            } else if (!url.equals(lastUrl))
            { // so that it does not reload all the time
                // A new URL is remembered and the view fades out over 50 ms; returning false lets
                // the WebView load it, and onPageFinished fades it back in.
                lastUrl = url;
                view.animate().alpha(0.0f).setDuration(50).start();

                Logger2.log("LegalFragmentBase","shouldOverrideUrlLoading: " + lastUrl + " dur: 50");
                return false;
            }

            // A request for the URL already loaded is dropped, so the page does not reload.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Recording the finished URL stops a later request for the same URL from reloading it.
            lastUrl = url;
            Utils.selectCountryFromUrl(url);
            if (hasError){
                // onResume reads this tag to decide whether to retry the load.
                view.setTag("netword_error_tag");
            }
            else {
                view.setTag(null);
            }
            final long nowTime = System.currentTimeMillis();
            long animationDuration = 0;
            long delay = 0;
            if (hasError){
                view.setAlpha(0.0f);
            }
            else {
                // Time since the client was built sets the fade: at 350 ms it is 200 ms after a 50
                // ms delay, at 100 ms it is 50 ms with no delay, at 10 ms the view is shown at
                // once.
                if (nowTime - startTimeMillis > 200) {
                    animationDuration = 200;
                    delay = 50;
                } else if (nowTime - startTimeMillis > 20)
                { // faster loads fade in shorter and without delay
                    animationDuration = 50;
                    delay = 0;
                } else
                {
                    view.setAlpha(1.0f);
                    animationDuration = 0;
                    delay = 0;
                }
            }

            // Cleared so one failure does not hide the next page load.
            hasError = false;
            if (animationDuration > 0) {
                final long finalAnimationDuration = animationDuration;
                // Posted to the view so the fade starts after the delay.
                view.postDelayed(() -> fadeIn(view, finalAnimationDuration), delay);
            }

            Logger2.log("LegalFragmentBase","onPageFinished: " + url + " dur: " + animationDuration);
        }

        private static void fadeIn(WebView view, long finalAnimationDuration)
        {
            view.animate().alpha(1.0f).setDuration(finalAnimationDuration);
        }
    }

    /**
     * Tap on the current tab, sent by the container: when the fragment is attached, the main
     * activity is alive and in front, and the WebView exists, the page scrolls to the top.
     */
    private final BroadcastReceiver scrollReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger2.log("LegalFragmentBase", "_handleScrollToTop");
            if (getActivity() != null && !isDetached() && !isRemoving() &&
                    MainActivity.getInstance().isActivityAlive() &&
                    MainActivity.getInstance().isInForeground() &&
                    (getContext() != null) && webView != null)
            {
                // Skipped while the WebView is in a layout pass.
                if (!webView.isInLayout())
                {
                    // Stops any running fling so it does not fight the scroll animation.
                    webView.flingScroll(0, 0);
                    // Animates scrollY from its current value to 0 over 500 ms, slowing down near
                    // the top.
                    ObjectAnimator animator = ObjectAnimator.ofInt(webView,
                            "scrollY", webView.getScrollY(), 0);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(500);
                    animator.start();
                }
            }
        }
    };
}
