/*
 * Runs later, posted from the Facebook click in InitialAppStartFragment. When the Facebook SDK is
 * initialized and MainActivity is alive, it opens the Facebook login for the held fragment. If the
 * SDK is initialized but the activity is not alive, it does nothing. Otherwise it hides the
 * loading symbol and asks AnalyticsService to initialize Facebook.
 */
package com.example.myapp.UserInterface.StartView;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.MainActivity;
import com.example.myapp.ViewManager;
import com.facebook.FacebookSdk;

import app.util.Utils;

/** Opens the Facebook login once the SDK is initialized. */
final class DelayedFacebookLoginTask implements Runnable {
    final InitialAppStartFragment fragment;
    DelayedFacebookLoginTask(final InitialAppStartFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if(FacebookSdk.isInitialized()) {
            if(MainActivity.getInstance().isActivityAlive()) {
                Utils.showFacebookLogin(fragment, true);
            }
        }
        else {
            ViewManager manager = ViewManager.getInstance();
            manager.hideLoadingSymbol2();
            AnalyticsService.getInstance().initFacebook();
        }
    }
}
