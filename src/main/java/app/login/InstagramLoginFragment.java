/*
 * Hosts a web view that loads a login page and watches where it navigates. The page address and
 * toolbar title come from the fragment arguments, which are read both in setArguments and in
 * onCreate. The web view client checks each navigation in a fixed order. A token redirect hands
 * its id_token to AppleLoginManager, and a mailto link opens an email app. An auth-code redirect,
 * either direct or inside a query parameter, goes to InstagramLoginManager, and landing on the
 * bare Instagram home page reloads the login page. A handled redirect closes the fragment with one
 * goBackOnce, while the back key steps back through the web view's history first.
 */
package app.login;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers.NotificationIdentifier;
import com.example.myapp.constants.Identifiers.ParameterKeysIdentifiers;

import app.auth.AppleLoginManager;
import app.auth.InstagramLoginManager;
import app.notifications.MyNotificationManager;
import app.util.Logger2;

import dating.tindoo.app.R;

public class InstagramLoginFragment extends BaseFragment {
    /**
     * Both fields come from the arguments: title under the param1 key and loginUrl under "url".
     */
    private String title;
    private String loginUrl;
    /**
     * Counts the reloads done by retryInstagramLoad. It starts at zero and nothing here resets it,
     * so one fragment instance reloads at most twice.
     */
    private int redirectCount;

    private ProgressBar progressBar;
    private WebView webView;

    public InstagramLoginFragment() {
        super();
    }

    /**
     * Matches only when a non-empty token redirect URL is configured and url starts with it. It
     * reads id_token, passes it on (even if null), pops one screen and returns true so callers
     * stop handling the load.
     */
    private boolean handleTokenRedirect(String url) {
        if (url != null && ApiClient.getInstance().getTokenRedirectUrl() != null && !ApiClient.getInstance().getTokenRedirectUrl().isEmpty() && url.startsWith(ApiClient.getInstance().getTokenRedirectUrl())) {
            String uri = url;
            // the parameters may follow a # instead of a ?
            if (uri.contains(".json#")) {
                // Uri.getQueryParameter ignores the fragment, so this turns it into a query. For
                // example, cb.json#id_token=abc becomes cb.json?id_token=abc and yields "abc".
                // String.replace rewrites every occurrence.
                uri = uri.replace(".json#", ".json?");
            }

            String id_token = Uri.parse(uri).getQueryParameter("id_token");
            AppleLoginManager.getInstance().onIdTokenReceived(id_token);
            ViewManager.getInstance().goBackOnce();
            return true;
        }
        return false;
    }

    // reloads the login page (at most twice) when the web view lands on the Instagram home page
    private boolean retryInstagramLoad(@NonNull String url) {
        // Only these four exact strings match. Any path, query or trailing text after the host
        // falls through to false.
        if ("https://www.instagram.com/".equals(url) ||
                "https://www.instagram.com".equals(url) ||
                "https://instagram.com/".equals(url) ||
                "https://instagram.com".equals(url)) {
            // After two reloads this returns false, so callers let the load go ahead instead of
            // looping.
            if (webView != null && redirectCount < 2) {
                ++redirectCount;
                webView.loadUrl(loginUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches urls that start with the configured redirect URL. With a non-empty code it forwards
     * the code and returns true. With no code, suppressErrors=false reports an error, shows a
     * generic notification, goes back and returns true, while suppressErrors=true just returns
     * false so the caller can try other candidates.
     */
    private boolean handleAuthCodeUrl(String url, boolean suppressErrors) {
        if (url != null && ApiClient.getInstance().getInstagramRedirectUrl() != null && !ApiClient.getInstance().getInstagramRedirectUrl().isEmpty() && url.startsWith(ApiClient.getInstance().getInstagramRedirectUrl())) {
            String auth_code = Uri.parse(url).getQueryParameter("code");
            if (auth_code != null && !auth_code.isEmpty()) {
                // Strips a trailing "#_", so "abc#_" becomes "abc". The length check keeps a bare
                // "#_" from becoming an empty code.
                if (auth_code.length() > 2 && auth_code.endsWith("#_")) {
                    auth_code = auth_code.substring(0, auth_code.length() - 2);
                    Logger2.log("WebLoginFragment", "instagramDebug - shouldOverrideUrlLoading() - instagram auth_code contained #_");
                }

                ViewManager.getInstance().showSplashScreen();

                Logger2.log("WebLoginFragment", "instagramDebug - shouldOverrideUrlLoading() - instagram auth_code received");
                InstagramLoginManager.getInstance().onAuthCodeReceived(auth_code);
                ViewManager.getInstance().goBackOnce();
                return true;
            } else if (!suppressErrors) {
                ErrorReporter.reportError(new Exception("WebLoginFragment - Instagram Login returned a null or empty auth_code!"),
                        "WebLoginFragment - Instagram Login returned a null or empty auth_code!");
                MyNotificationManager.getInstance().showNotification(NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs());
                ViewManager.getInstance().goBackOnce();
                return true;
            }
        }
        return false;
    }

    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        // When this is true, every key is consumed, not only back.
        if (MainActivity.finishIfDisconnected()) {
            return true;
        }
        // Only the ACTION_DOWN of back moves the web view back. When there is no history it
        // returns false, so the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((webView != null) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateToolbar(Menu menu) {
        super.updateToolbar(menu);
        // Copies the inherited toolbar into a local so it is read once for the null check and the
        // call.
        CenteredTitleToolbar toolbar = this.toolbar;
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Note that the arguments may be null if the Fragment was not created with a call to setArguments(Bundle).
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A null bundle leaves title and loginUrl unchanged, e.g. as already set by setArguments.
        if (bundle != null) {
            title = bundle.getString(ParameterKeysIdentifiers.param1.name());
            loginUrl = bundle.getString("url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // webView is assigned here, and onViewCreated and onResume use it without a null check, so
        // they depend on this running first.
        View view = inflater.inflate(R.layout.fragment_web_login, container, false);
        progressBar = view.findViewById(R.id.web_login_fragment_progressbar);
        webView = view.findViewById(R.id.web_login_fragment_webview);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getUrl may be null until the first page has started loading.
        Logger2.log("WebLoginFragment", "onResume. loginUrl: " + loginUrl + " getUrl: " + webView.getUrl());
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.log("WebLoginFragment", "onViewCreated. loginUrl: " + loginUrl);

        MotionLayout motionLayout = MainActivity.getInstance().initialAppLogoLayout;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // don't use the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // draw the scrollbars over the content at the edge of the view.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // the web view's descendants never take focus.
        webView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        webView.setWebViewClient(new WebViewClient() {

            private void hideProgress() {
                // Only fades the bar to transparent over 200 ms; it stays in the layout.
                progressBar.animate().alpha(0f).setDuration(200);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger2.log("WebLoginFragment", "onPageFinished: " + url);
                if (url != null) {
                    // Token redirects are checked first, and a reload is tried only when none
                    // matched. The return values are otherwise ignored here.
                    if (!handleTokenRedirect(url)) {
                        retryInstagramLoad(url);
                    }
                }
                // The alpha check starts the fade only while the bar is still visible. The zero
                // delay queues it on the view's thread after this callback returns.
                if (progressBar.getAlpha() != 0f) {
                    view.postDelayed(() -> {
                        hideProgress();
                    }, 0);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged, with no retry or message to the user.
                Logger2.log("WebLoginFragment", "onReceivedError: " + error.getDescription() + " code: " + error.getErrorCode() + " loginUrl: " + loginUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Checks run in order: token redirect, mailto, auth code in the url, auth code
                // inside a query parameter, then the home-page reload. Anything else goes to the
                // default handling.
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    String decodedUrl = Uri.decode(url);
                    Logger2.log("WebLoginFragment", "shouldOverrideUrlLoading url: " + url + " decodedUrl: " + decodedUrl);

                    if (handleTokenRedirect(url)) {
                        return true;
                    }
                    else if (url.startsWith("mailto:")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_SENDTO);
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than an activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.parse("mailto:"));
                            String[] temp = new String[1];
                            // The recipient is the text after the prefix, passed via EXTRA_EMAIL
                            // while the data stays a bare "mailto:".
                            url = url.replace("mailto:", "");
                            temp[0] = url;
                            i.putExtra(Intent.EXTRA_EMAIL, temp);
                            Context context = MyApplication.getInstance();

                            // When no app handles the intent, an ActivityNotFoundException is
                            // reported rather than thrown.
                            if (i.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(i);
                            } else {
                                ErrorReporter.report(new ActivityNotFoundException());
                            }

                        } catch (Throwable t) {
                            ErrorReporter.report(t);
                        }
                        // Returns true even on failure, so the web view never tries to load the
                        // mailto url itself.
                        return true;
                    }
                    else {
                        // This handles the auth_code being in the redirected url.
                        if (handleAuthCodeUrl(url, false)) {
                            return true;
                        }
                        // This handles the auth_code being in a parameter of the auth_uri.
                        else if (ApiClient.getInstance().getInstagramRedirectUrl() != null && !ApiClient.getInstance().getInstagramRedirectUrl().isEmpty() && decodedUrl != null && decodedUrl.contains(ApiClient.getInstance().getInstagramRedirectUrl())) {
                            for (String key : request.getUrl().getQueryParameterNames()) {
                                String value = request.getUrl().getQueryParameter(key);
                                if (handleAuthCodeUrl(value, true)) {
                                    return true;
                                }
                            }
                        } else if (retryInstagramLoad(url)) {
                            return true;
                        }
                    }
                }
                // The default lets the web view load the url itself.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // A null loginUrl loads nothing. A web view that already has a url is not reloaded.
        if (loginUrl != null && (webView.getUrl() == null || webView.getUrl().isEmpty())) {
            webView.loadUrl(loginUrl);
        }

        webView.setOnKeyListener((v, keyCode, event) -> onBackKey(v, keyCode, event));
    }

    @Override
    public void setArguments(Bundle args) {
        // Reading the arguments here sets the fields as soon as they are given, before onCreate
        // runs.
        super.setArguments(args);
        if (args != null) {
            title = args.getString(ParameterKeysIdentifiers.param1.name());
            loginUrl = args.getString("url");
        }
    }
}
