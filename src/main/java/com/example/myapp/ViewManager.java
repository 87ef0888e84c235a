package com.example.myapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.Explode;
import androidx.transition.Transition;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.MarketingMessagesFragment;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.SharedBaseFragment;
import com.example.myapp.UserInterface.StartView.BasicSetup.Facebook.FacebookRegistrationOverviewFragmentRedesigned;
import com.example.myapp.UserInterface.StartView.InitialAppStartFragment;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.transition.MaterialContainerTransform;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dating.tindoo.app.R;

import app.registration.age.RegistrationAgeFragment;
import app.settings.AppSettingsFragment;
import app.billing.PayManager;
import app.ui.blockedusers.BlockedUsersListFragment;
import app.casino.LuckySpinFragment;
import app.casino.SlotMachineFragment;
import app.contacts.ContactsContainerFragment;
import contacts.ContactsPageFragment;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatConversationsFragment;
import app.coupons.CouponsRedeemFragment;
import app.coupons.MicropaymentBrowserFragment;
import app.coupons.PaymentMethodsFragment;
import app.credits.CreditsHistoryFragment;
import app.registration3.EmailVerificationFragment;
import ui.forgotpassword.ForgotPasswordFragment;
import app.gallery.GalleryAccessAndRequestsContainerFragment;
import app.gallery.GalleryAccessListFragment;
import app.gallery.GalleryRequestsListFragment;
import gender.FirstRegistrationStepGenderFragment;
import app.hearts.HeartsCheckoutFragment;
import legal.ImprintFragment;
import legal.LegalContainerFragment;
import legal.PrivacyFragment;
import legal.TermsFragment;
import app.registration.LegalConsentFragment;
import app.likeme.LikeMeListFragment;
import app.ui.likes.LikeListFragment;
import app.registration.location.ThirdRegistrationStepLocationFragment;
import app.util.Logger2;
import app.util.Utils;
import app.login.InstagramLoginFragment;
import app.login.LoginFragment;
import app.ui.main.MainFragment;
import app.ui.main.PromoTileFullscreenFragment;
import app.matches.MatchesListFragment;
import ui.matchgame.MatchGameFragment;
import notifications.NotificationSettingsFragment;
import ui.photogallery.PhotoGalleryFragment;
import radar.RadarFragment;
import app.radar.RadarCircleViewFragment;
import radar2.RadarListFragment;
import report.ui.ReportUserFragment;
import app.ui.SettingsContainerFragment;
import app.registration2.RegistrationUsernameFragment;
import app.userprofile.UserProfileRedesignedFragment;
import app.visitors.VisitorsListFragment;

import net.dorredex.lib.NetworkIdentity;

/**
 * Singleton that drives page navigation in MainActivity's fragment container, the splash overlay,
 * the bottom navigation visibility and the soft keyboard. The static deeplink fields are shared by
 * all callers and are cleared together by resetPendingState. The lint suppression covers the touch
 * listeners that swallow every touch on the splash container.
 */
@SuppressLint("ClickableViewAccessibility")
public class ViewManager {

    public static String logTag = "MyViewManager";

    public static boolean deeplinkPending = false;
    /** Set by the password-reset link: once its ticket's login has landed, the settings open for the new password. */
    public static boolean passwordResetPending = false;

    public static String deeplinkSource;
    public static String deeplinkTarget;
    public static String deeplinkExtra;

    /**
     * Set to true when showFragmentWithTag pops back to a profile entry that is already on the
     * back stack. This class never resets it.
     */
    public boolean returnedFromProfile = false;
    /**
     * Guards showPromoTileFullscreen so a second shared-element transition cannot start while one
     * runs. It is cleared 500 ms after the container transform ends or is cancelled.
     */
    public boolean transitionInProgress;

    public static String deeplinkUsername;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ViewManager instance; // Singleton instance.

    private InputMethodManager inputMethodManager;

    /**
     * Last page requested through goToPage2, or the page refreshed by a main-thread goBackOnce. It
     * can differ from getCurrentPage2, which reads the fragment that is actually in the container.
     */
    private Identifiers.PageIdentifier currentPage;

    // Splash screen view management:
    ViewGroup splashContainer;
    private TextView splashTitleView;
    private TextView splashMessageView;
    private View splashProgressView;

    /**
     * Only splashHandler is used in this class. It is created lazily on the main looper.
     */
    private Handler uiHandler = null, backgroundHandler = null, delayHandler = null, splashHandler = null;

    private boolean pendingHide = false;
    private boolean viewReady;

    /**
     * Tag of the fragment to return to after a payment flow. It is set only when no target is
     * pending. It is cleared once that page is reached again, once the tag is no longer on the
     * back stack, and after goBackAfterPaymentFinished.
     */
    private String backTargetTag = null;

    public ViewManager() {
        this.initSplashScreen();
    }

    /**
     * Return the Singleton instance of this class.
     *
     * @return The Singleton instance of this class.
     */
    public static ViewManager getInstance() {
        // The outer check also passes when viewReady is false. The constructor always sets
        // viewReady through initSplashScreen, so the inner check creates the instance only once.
        if (instance == null || !instance.viewReady) {
            synchronized (ViewManager.class) {
                if (instance == null) {
                    // If MainActivity is not alive yet, the splash container stays null here and
                    // is looked up lazily by the splash methods.
                    instance = new ViewManager();
                }
            }
        }
        return instance;
    }

    /**
     * Shorthand that always animates and always builds a new transaction.
     */
    synchronized private void showFragment(boolean addToBackStack, @NonNull Fragment fragmentToLoad, Bundle incomingArgs, @NonNull String tagToLoad) {
        this.showFragmentWithTag(addToBackStack, fragmentToLoad, incomingArgs, tagToLoad, true, null);
    }

    /**
     * Central navigation step. Nothing happens unless MainActivity is alive and the target page
     * differs from the current page. If the tag is already on the back stack, the stack is popped
     * back to that entry and no new fragment is committed. Otherwise the container content is
     * replaced and, if requested, the transaction is added to the back stack under the tag. When
     * the caller passes a transaction, its animations and transitions are kept and
     * performAnimation is ignored. onFragmentShown runs on every path.
     */
    synchronized private void showFragmentWithTag(boolean addToBackStack, @NonNull Fragment fragmentToLoad, Bundle incomingArgs, @NonNull String tagToLoad,
                                                  boolean performAnimation, FragmentTransaction transaction) {
        Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - tag = " + tagToLoad);
        if (MainActivity.getInstance().isActivityAlive()) {
            if (tagToLoad != null) {
                Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - tagToLoad: " + Identifiers.PageIdentifier.pageIdentifierOf(tagToLoad));
            }
            // The comparison uses the page identifier of the tag, not the raw tag. Two tags that
            // map to the same page therefore count as the same page, and nothing is shown.
            final Identifiers.PageIdentifier currentPage = getCurrentPage2();
            // only pages that differ from the current page are shown
            if (tagToLoad != null && currentPage != Identifiers.PageIdentifier.pageIdentifierOf(tagToLoad)) {
                // value to indicate, if fragmentToLoad should be added to the back stack
                boolean addToBackStack3Internal = false;
                FragmentTransaction vFragmentTransaction2;
                if (transaction != null) {
                    vFragmentTransaction2 = transaction;
                } else {
                    vFragmentTransaction2 = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();
                    if (performAnimation) {
                        boolean isSessionActive = MainActivity.getInstance().isSessionActive();
                        // Web login and legal pages only fade in when there is no cached user with
                        // an active session. Going from start, Facebook overview or login to the
                        // main page has no enter or exit animation but keeps the pop animations.
                        // Any other page only fades in when a session is active, and otherwise
                        // fades in both directions.
                        if (((fragmentToLoad instanceof InstagramLoginFragment)
                                || (fragmentToLoad instanceof LegalContainerFragment))
                                && !(DataCachingManager.getInstance().getCurrentUser() != null && isSessionActive)) {
                            // The arguments are enter, exit, popEnter and popExit; 0 means no
                            // animation for that step.
                            vFragmentTransaction2.setCustomAnimations(R.anim.fade_in_fragment, 0, R.anim.fade_in_fragment, 0);
                        } else if (((currentPage == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START || currentPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW
                                || currentPage == Identifiers.PageIdentifier.PAGE_LOGIN) && (fragmentToLoad instanceof MainFragment))) {
                            vFragmentTransaction2.setCustomAnimations(0, 0, R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                        } else {
                            if (isSessionActive){
                                vFragmentTransaction2.setCustomAnimations(R.anim.fade_in_fragment, 0, R.anim.fade_in_fragment, 0);
                            }
                            else{
                                vFragmentTransaction2.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment, R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                            }
                        }
                    }

                    // The enter transition is cleared so that only the custom animations run. This
                    // happens only for transactions built here; a caller's transaction keeps its
                    // preset transitions.
                    fragmentToLoad.setEnterTransition(null);
                }

                Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - currentPage: " + currentPage);
                Logger2.debug(logTag, "viewLifecycleDebugState:    showFragmentWithTag - tag: " + tagToLoad);
                Logger2.debug(logTag, "viewLifecycleDebugState:    showFragmentWithTag - pageIdentifierOf(tag): " + Identifiers.PageIdentifier.pageIdentifierOf(tagToLoad));

                // replace/add the fragment, depending on the type
                Fragment currentFragment = this.getCurrentFragment();
                if (currentFragment != null) {
                    if (transaction == null) {
                        // Same rule for the outgoing fragment. A caller-supplied transaction keeps
                        // the exit transition set on the current fragment, for example the explode
                        // transition of the promo tile.
                        currentFragment.setExitTransition(null);
                    }
                    String loadedTag = fragmentToLoad.getTag();
                    // A fragment already registered under a different tag is never added to the
                    // back stack. New fragments have no tag until they are added, so this normally
                    // does not apply.
                    if (loadedTag != null && !tagToLoad.equals(loadedTag)) {
                        Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - addToBackStack was set to false");
                        addToBackStack = false;
                    }
                    if (currentFragment instanceof BaseFragment) {
                        ((BaseFragment) currentFragment).stopRefresh();
                    }
                    // stopRefresh runs before the replace so the outgoing BaseFragment stops
                    // refreshing while it leaves.
                    vFragmentTransaction2.replace(R.id.fragment_container, fragmentToLoad, tagToLoad);
                } else if (fragmentToLoad instanceof InitialAppStartFragment) {
                    // With an empty container, only the start page is loaded without an error
                    // report. Any other page is still added, but the empty container is reported
                    // as an error.
                    vFragmentTransaction2.replace(R.id.fragment_container, fragmentToLoad, tagToLoad);
                } else {
                    vFragmentTransaction2.add(R.id.fragment_container, fragmentToLoad, tagToLoad);
                    String logMsg = "current fragment was null. fragment to load is " + tagToLoad;
                    ErrorReporter.reportWithMessage(new Throwable(logMsg), logMsg);
                }

                // Back stack names are the exact tags, so chat and profile tags only match when
                // their slug matches too.
                boolean isInBackStack4 = this.isInBackStack(tagToLoad);
                boolean commitFragment = true;
                // When the current page is the blocked users list, a tag already on the back stack
                // is committed again as a new fragment instead of being popped to.
                if (isInBackStack4 && currentPage != Identifiers.PageIdentifier.pageIdentifierOf("BlockedUsersListFragment")) {
                    Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - tag: " + Identifiers.PageIdentifier.pageIdentifierOf(tagToLoad) + " is already in backStack... popBackStackImmediate()");

                    if (tagToLoad.startsWith("UserProfileRedesignedFragment")) {
                        this.returnedFromProfile = true;
                    }
                    try {
                        if (MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground()) {
                            if (incomingArgs != null) {
                                Logger2.debug(logTag, "contactsFragmentDeeplinkDebug:    showFragmentWithTag - incomingArgs != null");
                                // hand the new arguments to the fragment that is already on the back stack
                                Fragment targetFragment = MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag(tagToLoad);
                                if (targetFragment instanceof BaseFragment) {
                                    targetFragment.setArguments(incomingArgs);
                                    Logger2.debug(logTag, "contactsFragmentDeeplinkDebug:    showFragmentWithTag - set incomingArgs to existing backstack Fragment");
                                }
                            }
                            // Flag 0 keeps the named entry on top and pops everything above it.
                            if (MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() > 0 && !MainActivity.getInstance().getSupportFragmentManager().isDestroyed()) {
                                MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate(tagToLoad, 0);
                            }
                        }
                    } catch (Throwable t) {
                        // Errors from a re-entrant pop (message ending in "already executing
                        // transactions") are not reported. Nothing is reported while
                        // canShowContent is true either.
                        if (t.getMessage() != null && !t.getMessage().endsWith("already executing transactions")
                                && !MainActivity.getInstance().canShowContent) {
                            ErrorReporter.report(t);
                        }
                    }
                    // The transaction built above is dropped; the popped-to fragment is shown
                    // instead.
                    commitFragment = false;
                } else {
                    // The caller's back stack wish only applies to new fragments, and it may
                    // already have been forced to false above.
                    addToBackStack3Internal = addToBackStack;
                }
                if (addToBackStack3Internal) {
                    Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - addToBackStack: " + Identifiers.PageIdentifier.pageIdentifierOf(tagToLoad));
                    vFragmentTransaction2.addToBackStack(tagToLoad);
                }
                if (commitFragment) {
                    if (!MainActivity.getInstance().isFinishing() && !MainActivity.getInstance().isDestroyed()) {
                        if (!MainActivity.getInstance().getSupportFragmentManager().isDestroyed()) {
                            boolean committed = false;
                            // A plain commit is tried only when no current page is known.
                            // Otherwise the transaction goes straight to commitAllowingStateLoss.
                            if (currentPage == null) {
                                try {
                                    vFragmentTransaction2.commit();
                                    committed = true;
                                } catch (Throwable t) {
                                    ErrorReporter.report(t);
                                    // fall back to a state-loss commit while the activity is still usable
                                    committed = MainActivity.getInstance().isFinishing() || MainActivity.getInstance().isDestroyed();
                                }
                            }
                            if (!committed) {
                                try {
                                    vFragmentTransaction2.commitAllowingStateLoss();
                                } catch (Throwable t) {
                                    ErrorReporter.report(t);
                                }
                            }
                        } else {
                            Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - isDestroyed!");
                        }
                    }
                }
            }
        } else {
            // Diagnostic logging only; nothing is shown on this path.
            if (MainActivity.getInstance() != null) {
                if (MainActivity.getInstance().isFinishing()) {
                    Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - MainActivity isFinishing!");
                }
                if (MainActivity.getInstance().getWindow() == null) {
                    Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - window is null!");
                }
                if (MainActivity.getInstance().getWindow().peekDecorView() == null) {
                    Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - decorview is null!");
                }
                if (MainActivity.getInstance().isDestroyed()) {
                    Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - MainActivity isDestroyed!");
                }
            } else {
                Logger2.debug(logTag, "viewLifecycleDebug:    showFragmentWithTag - MainActivity instance is null!");
            }
        }
        // Empty hook, called even when no fragment was shown.
        onFragmentShown();
    }

    public void onFragmentShown() {
    }

    /**
     * Clears every transition of the fragment currently in the container, including the
     * shared-element transitions set for the promo tile.
     */
    public void clearFragmentTransitions() {
        Fragment f = getCurrentFragment();
        if (f != null) {
            f.setEnterTransition(null);
            f.setExitTransition(null);
            f.setSharedElementEnterTransition(null);
            f.setSharedElementReturnTransition(null);
        }
    }

    /**
     * When animated, the splash fades to alpha 0 after a 500 ms start delay over 400 ms, and
     * SplashFadeListener then hides it. Otherwise it is hidden at once. Both paths re-evaluate the
     * bottom navigation and call onPostCreateHook. A container that is already GONE is left alone,
     * so the hook is not called twice.
     */
    private void hideSplashScreenView(final boolean animated) {
        if (MainActivity.getInstance() != null) {
            try {
                if (this.splashContainer == null) {
                    this.splashContainer = MainActivity.getInstance().findViewById(R.id.text_splash_screen_container);
                    // The listener consumes every touch, so views under the splash receive no
                    // input while it is shown.
                    this.splashContainer.setOnTouchListener((v, event) -> ignoreTouch(v, event));
                }
                if (this.splashContainer != null) {
                    // only act when not already hidden
                    if (this.splashContainer.getVisibility() != View.GONE) {
                        Logger2.debug(logTag, "startDebug:    hideSplashScreenView() - no transition()");
                        if (animated){
                            this.splashContainer.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setStartDelay(500L).setDuration(400L).setListener(new SplashFadeListener(this));
                        }
                        else {
                            this.splashContainer.setVisibility(View.GONE);
                            updateBottomNavigationVisibility(false);
                            Logger2.debug(logTag, "idlingResDebug:     hideSplashScreenViewsNew() - no fadeout - calling decrementUiBlockingIdlingResForTesting()");
                            MainActivity.getInstance().onPostCreateHook();
                        }
                    }
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
    }

    public void hideLoadingSymbol2() {
        Logger2.debug(logTag, "appSuspensionDebug:    - " + "MyViewManager" + " - hideLoadingSymbol()");
        toggleLoadingSymbol(MainActivity.getInstance(), false, false, 0);
    }

    private void toggleLoadingSymbol(Activity activity, final boolean canShow, final boolean animated, int delayMillis) {
    }

    public void hideSplashScreen(boolean longDelay) {
        hideSplashScreenDelayed(longDelay, false);
    }

    /**
     * Skipped entirely while the update type is 1, the data service is busy, or the data service
     * is not initialized; the splash then stays up. The delay is 1700 ms on low-memory devices or
     * 900 ms for a long delay, and 600 ms otherwise. The factor 1.0 leaves the value unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void hideSplashScreenDelayed(boolean longDelay, boolean animated) {
        if (MyApplication.getInstance().getUpdateType() != 1 && !DataService.getInstance().isLocked() && DataService.getInstance().isInitialized()) {
            long delay = longDelay ? (long) ((MyApplication.getInstance().isLowMemoryDevice() ? 1700L : 900L) * 1.0) : 600L;
            Logger2.debug(logTag, "startDebug:    hideSplashScreenView()");

            if (this.splashHandler == null) {
                splashHandler = new Handler(Looper.getMainLooper());
            }
            // Only the latest hide request survives; showSplashScreenWithMessage also clears this
            // queue.
            this.splashHandler.removeCallbacksAndMessages(null);
            this.splashHandler.postDelayed(() -> this.hideSplashScreenView(animated), delay);
        }
    }

    /**
     * Returning true consumes the event.
     */
    private static boolean ignoreTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Returns false without navigating when the fragment manager has saved its state. Otherwise it
     * returns true, even when no matching entry was popped.
     */
    public boolean goBackAfterProfileBlocked2() {
        if (MainActivity.getInstance().getSupportFragmentManager().isStateSaved()) {
            return false;
        }
        if (MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing())
            // -2 skips the current fragment, which is on the back stack as well
            for (int i = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() - 2; i >= 0; i--) {
                String tagToGoBackTo = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryAt(i).getName();
                Logger2.debug(logTag, "userProfileDebug:    goBackAfterProfileBlocked() - index = " + i + " ; backEntryTag = " + tagToGoBackTo);

                if (tagToGoBackTo != null) {
                    Identifiers.PageIdentifier pageIdentifier = Identifiers.PageIdentifier.pageIdentifierOf(tagToGoBackTo);

                    // go back to the first entry that is neither a chat nor a profile
                    if (!(pageIdentifier == Identifiers.PageIdentifier.Page_Chat || pageIdentifier == Identifiers.PageIdentifier.Page_Profile)) {

                        if (MainActivity.getInstance().getSupportFragmentManager().isStateSaved()) {
                            return false;
                        }

                        if (!MainActivity.getInstance().getSupportFragmentManager().isDestroyed() && MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            // popBackStack is asynchronous; flag 0 keeps the target entry on top.
                            MainActivity.getInstance().getSupportFragmentManager().popBackStack(tagToGoBackTo, 0);
                        }
                        Logger2.debug(logTag, "userProfileDebug:    goBackAfterProfileBlocked() - going back to index = " + i + " ; backEntryTag = " + tagToGoBackTo);
                        break;
                    }
                }
            }
        return true;
    }

    /**
     * Returns to backTargetTag when it is set and still on the back stack, and otherwise goes back
     * one step. The immediate pop only runs while canShowContent is false. backTargetTag is
     * cleared on every path.
     */
    public void goBackAfterPaymentFinished() {
        if (this.backTargetTag != null && !this.backTargetTag.isEmpty() && this.isInBackStack(this.backTargetTag)) {
            Logger2.debug(logTag, "userProfileDebug:    goBackAfterPaymentFinishedSuccessfully() - go back to " + this.backTargetTag);
            try {
                if (!MainActivity.getInstance().canShowContent && MainActivity.getInstance().isActivityAlive()) {
                    if (!MainActivity.getInstance().getSupportFragmentManager().isDestroyed()) {
                        if (MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate(this.backTargetTag, 0);
                        }
                    }
                } else {
                    Logger2.debug(logTag, "viewLifecycleDebug:    goBackAfterPaymentFinishedSuccessfully() - isInSavingInstanceState");
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } else {
            this.goBackOnce();
        }
        this.backTargetTag = null;
        hideLoadingSymbol2();
    }

    /**
     * popBackStack is asynchronous, so the count read before the loop fixes the number of pops.
     * With 4 entries it pops 3 times, leaving the bottom entry.
     */
    public void goBackCompletely() {
        try {
            // pops everything but the first back stack entry
            int backStackCount = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 1; i < backStackCount; i++) {
                if (!MainActivity.getInstance().getSupportFragmentManager().isDestroyed() && MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    MainActivity.getInstance().getSupportFragmentManager().popBackStack();
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        Logger2.debug(logTag, "userProfileDebug:    goBackCompletely");
    }

    /**
     * On the main thread the pop runs synchronously and currentPage is refreshed. From other
     * threads the pop is posted to the main looper and currentPage is left unchanged. The posted
     * runnable re-checks the stack because it may have changed before the runnable runs.
     */
    public void goBackOnce() {
        try {
            if (MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() > 0 && !MainActivity.getInstance().getSupportFragmentManager().isDestroyed()) {
                if (NetworkIdentity.isMainThread()) {
                    MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate();
                    currentPage = getCurrentPage2();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() > 0 && !MainActivity.getInstance().getSupportFragmentManager().isDestroyed()) {
                                MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        Logger2.debug(logTag, "userProfileDebug:    goBackOnce (popBackStackImmediate())");
    }

    /**
     * Static so it can be posted as a delayed lambda; it goes through the singleton.
     */
    private static void goToLoginPageDeferred(Bundle b) {
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, b);
    }

    private static void sendUsernameBroadcast(String deeplinkUsername) {
        // the login page reads the username from this broadcast
        Intent localTriggerIntent = new Intent("NOTIF_FRAGMENT_OPEN_KEYBOARD_DESIRED");
        localTriggerIntent.putExtra("username", deeplinkUsername);
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(localTriggerIntent);
    }

    /**
     * If the login page is showing, the username is sent by broadcast on the next main-loop turn.
     * From forgot password, or from the Facebook overview reached from login, one step is popped
     * first and the broadcast follows after the delay. From anywhere else the back stack is
     * cleared to its bottom entry, and the login page is opened with the username in its arguments
     * after the delay.
     */
    public void goToLoginWithUsername(String deeplinkUsername) {
        boolean isDeferredCallRequired = false;
        long delayInMilliSeconds = 0L;
        Identifiers.PageIdentifier page = ViewManager.getInstance().getCurrentPage2();
        // if we're already / currently showing the login page
        if (page == Identifiers.PageIdentifier.PAGE_LOGIN) {
            isDeferredCallRequired = true;
        }
        // if we're currently in the Facebook registration, or the forgot password page
        else if (page == Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD || (page == Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW && ViewManager.getInstance().getPreviousPage() == Identifiers.PageIdentifier.PAGE_LOGIN)) {
            isDeferredCallRequired = true;
            if (MyApplication.getInstance().isLowMemoryDevice()) {
                // 800 ms on low-memory devices and 550 ms otherwise, between the pop and the
                // delivery of the username.
                delayInMilliSeconds = 800L;
            } else {
                delayInMilliSeconds = 550L;
            }
            // pop backstack
            Utils.resetNavigation();
            ViewManager.getInstance().goBackOnce();
        }
        // else we have to go to the login page first
        else {
            Utils.resetNavigation();
            ViewManager.getInstance().goBackCompletely();
        }
        if (isDeferredCallRequired) { // inform the LoginFragment via broadcast message
            new Handler(Looper.getMainLooper()).postDelayed(() -> sendUsernameBroadcast(deeplinkUsername), delayInMilliSeconds);
        } else { // put the username into the LoginFragment
            final Bundle b = new Bundle();
            b.putString("username", deeplinkUsername);
            if (MyApplication.getInstance().isLowMemoryDevice()) {
                delayInMilliSeconds = 800L;
            } else {
                delayInMilliSeconds = 550L;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> goToLoginPageDeferred(b), delayInMilliSeconds);
        }
    }

    /**
     * Method to allow for state machine logic.
     *
     * @param targetState The state to be loaded / navigated to
     * @param args        Bundle containing the arguments which must be copied to fragments
     */
    public void goToPage2(Identifiers.PageIdentifier targetState, Bundle args) {
        // targetState must not be null because name() is called on it. The background is applied
        // before navigating. currentPage is set to targetState at the end whether or not a
        // fragment was shown.
        Logger2.debug(logTag, "intentStartupDebug/registrationDebug:    goToPage - requiredState = " + targetState.name());

        applyPageBackground(targetState);
        FirebaseCrashlytics crashlytics = AnalyticsService.getCrashlytics();
        if (crashlytics != null) {
            crashlytics.setCustomKey("page_identifier", targetState.name());
        }
        ErrorReporter.refreshKeys();

        if (this.backTargetTag != null) {
            // A pending payment return target is dropped once its own page is requested or it has
            // left the back stack.
            if (Identifiers.PageIdentifier.pageIdentifierOf(this.backTargetTag).equals(targetState) || !this.isInBackStack(this.backTargetTag)) {
                this.backTargetTag = null;
            }
        }

        // Only logged; it records whether a page change was performed.
        boolean flag = true;

        boolean ignoreLastState = false;

        if (args != null) {
            // IGNORE_LAST_STATE lets container pages switch tabs inside the fragment already shown
            // instead of loading a new one.
            ignoreLastState = args.getBoolean("IGNORE_LAST_STATE", false);
        }

        switch (targetState) {
            case PAGE_INITIAL_APP_START:

                this.showInitialAppStartFragment(args);
                break;

            case PAGE_LOGIN:
                // The login page is only shown while no current user is cached.
                if (DataCachingManager.getInstance().getCurrentUser() == null) {
                    if (ignoreLastState || this.currentPage == null || (!this.currentPage.equals(Identifiers.PageIdentifier.PAGE_MAIN) && !this.currentPage.equals(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST))) {
                        this.showLoginFragment(args);
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }

                break;
            case PAGE_WEB_LOGIN:
                this.showWebLoginFragment(args);
                break;
            case PAGE_FORGOT_PASSWORD:
                this.showForgotPasswordFragment(args);
                break;
            case PAGE_REGISTRATION_GENDER:
                this.showGenderFragment(args);
                break;
            case PAGE_REGISTRATION_AGE:
                this.showRegistrationAgeFragment(args);
                break;
            case PAGE_REGISTRATION_LOCATION:
                this.showLocationFragment(args);
                break;
            case PAGE_REGISTRATION_USERNAME:
                this.showUsernameFragment(args);
                break;
            case PAGE_REGISTRATION_LEGAL_CONSENT:
                // Not reloaded when it is already the current page.
                if (this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT)
                    this.showLegalConsentFragment(args);
                else
                    flag = false;
                break;
            case PAGE_REGISTRATION_EMAIL_VERIFICATION:
                if (this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION)
                    this.showEmailVerificationFragment(args);
                else
                    flag = false;
                break;
            case PAGE_REGISTRATION_FACEBOOK_OVERVIEW:
                this.showFacebookRegistrationOverview(args);
                break;

            // Both show the main page, which hosts the search list; the tag names the target.
            case PAGE_MAIN:
            case PAGE_SEARCH:
                this.showMainFragment(args, targetState == Identifiers.PageIdentifier.PAGE_SEARCH ? "SearchUsersListFragment" : "MainFragment");
                break;
            case PAGE_RADAR_CIRCULAR:
                Logger2.debug(logTag, "radarFragmentDeeplinkDebug:    goToPage(PAGE_RADAR_CIRCULAR) - getCurrentPage() = " + getCurrentPage2());
                // If a radar fragment is already shown, only its mode is switched by broadcast.
                // Otherwise a new radar fragment is loaded with mode 0 (radar) or 1 (list).
                Utils.prepareRadarPage();
                if (this.getCurrentFragment() instanceof RadarFragment && this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR) {
                    Logger2.debug(logTag, "radarFragmentDeeplinkDebug:    goToPage(PAGE_RADAR_CIRCULAR) internal change");
                    final Intent localTriggerIntent = new Intent("NOTIF_RADAR_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data", Identifiers.FlirtRadarMode.RADAR);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localTriggerIntent);
                } else {
                    Logger2.debug(logTag, "radarFragmentDeeplinkDebug:    goToPage(PAGE_RADAR_CIRCULAR) external access");
                    this.showRadarFragment(args, 0);
                }
                break;
            case PAGE_RADAR_LIST:
                Logger2.debug(logTag, "radarFragmentDeeplinkDebug:    goToPage(PAGE_RADAR_LIST) - getCurrentPage() = " + getCurrentPage2());
                if (this.getCurrentFragment() instanceof RadarFragment && this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_RADAR_LIST) {
                    Logger2.debug(logTag, "radarFragmentDeeplinkDebug:    goToPage(PAGE_RADAR_LIST) internal change");
                    final Intent localTriggerIntent = new Intent("NOTIF_RADAR_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data", Identifiers.FlirtRadarMode.LIST);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localTriggerIntent);
                } else {
                    Logger2.debug(logTag, "radarFragmentDeeplinkDebug:    goToPage(PAGE_RADAR_LIST) external access");
                    this.showRadarFragment(args, 1);
                }
                break;
            case PAGE_CONTACTS_CONTAINER:
                Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_CONTACTS_CONTAINER)");
                this.showContactsContainer(args, -1);
                break;
            case PAGE_MARKETING_MESSAGES:
                Logger2.debug(logTag, "userProfileDebug:    goToPage - opening chat page");
                this.showMarketingMessagesFragment(args);
                break;
            case PAGE_LIKE_LIST:
                Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_LIKE_LIST)");
                // The internal tab switch requires IGNORE_LAST_STATE. Without it, a new contacts
                // container is loaded even when one is shown. Like list is tab 1 with inner tab 0,
                // and like-me list is tab 1 with inner tab 1.
                if (ignoreLastState && this.getCurrentFragment() instanceof ContactsContainerFragment && this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_LIKE_LIST) {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_LIKE_LIST) internal change");
                    final Intent localTriggerIntent = new Intent("NOTIF_CONTACTS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data", 1);
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localTriggerIntent);
                } else {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_LIKE_LIST) external access");
                    this.showContactsContainerWithTab(args, 1, 0);
                }
                break;
            case PAGE_LIKE_ME_LIST:
                Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_LIKE_ME_LIST)");
                if (ignoreLastState && this.getCurrentFragment() instanceof ContactsContainerFragment && this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST) {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_LIKE_ME_LIST) internal change");
                    final Intent localTriggerIntent = new Intent("NOTIF_CONTACTS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data", 1);
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", 1);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localTriggerIntent);
                } else {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_LIKE_ME_LIST) external access");
                    this.showContactsContainerWithTab(args, 1, 1);
                }
                break;
            case PAGE_VISITORS_LIST:
                Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_VISITORS_LIST)");
                // Visitors use tab 0 and matches use tab 2, with no inner tab.
                if (ignoreLastState && this.getCurrentFragment() instanceof ContactsContainerFragment && this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_VISITORS_LIST) {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_VISITORS_LIST) internal change");
                    final Intent localTriggerIntent = new Intent("NOTIF_CONTACTS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data", 0);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localTriggerIntent);
                } else {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_VISITORS_LIST) external access");
                    this.showContactsContainer(args, 0);
                }
                break;
            case PAGE_MATCHES_LIST:
                Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_MATCHES_LIST)");
                if (ignoreLastState && this.getCurrentFragment() instanceof ContactsContainerFragment && this.getCurrentPage2() != Identifiers.PageIdentifier.PAGE_MATCHES_LIST) {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_MATCHES_LIST) internal change");
                    final Intent localTriggerIntent = new Intent("NOTIF_CONTACTS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
                    localTriggerIntent.putExtra("FLIRTDS_NOTIF_Param_Data", 2);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localTriggerIntent);
                } else {
                    Logger2.debug(logTag, "viewLifecycleDebugTest:    goToPage(PAGE_MATCHES_LIST) external access");
                    this.showContactsContainer(args, 2);
                }
                break;
            case Page_BlockedUserList:
                this.showBlockedUsersList(args);
                break;
            case Page_PasswordReset:
                this.showPasswordReset(args);
                break;
            case Page_MatchGame:
                this.showMatchGameFragment(args);
                break;

            case PAGE_CONVERSATIONS_LIST:
                this.showConversationsList(args);
                break;
            case Page_Chat:
                Logger2.debug(logTag, "userProfileDebug:    goToPage - opening chat page");
                this.showChatFragment(args);
                break;
            case Page_Profile:
            case Page_Profile_Own:
                Logger2.debug(logTag, "blockedDebug:    goToPage - opening profile page");
                this.showUserProfileFragment(args);
                break;
            case Page_ReportUser:
                this.showReportUserFragment(args);
                break;
            case Page_UserGallery:
                this.showPhotoGalleryFragment(args);
                break;

            case Page_Settings:
                this.showSettingsFragment(args);
                break;
            case PAGE_GALLERY_REQUESTS_LIST:
                this.showGalleryAccessContainer(args, 0);
                break;
            case PAGE_GALLERY_ACCESS_LIST:
                this.showGalleryAccessContainer(args, 1);
                break;
            case Page_Legal_Imprint:
                this.showLegalContainer(args, 2);
                break;
            case Page_Legal_GeneralTerms:
                this.showLegalContainer(args, 0);
                break;
            case Page_Legal_DataPrivacy:
                this.showLegalContainer(args, 1);
                break;
            case Page_BuyCredits:
                // Remembers where to return after the purchase, but only when a page is known and
                // no target is pending.
                if (getCurrentPage2() != null) {
                    if (this.backTargetTag == null) {
                        this.backTargetTag = this.getCurrentFragmentTag();
                    }
                }
                this.showCreditsOperations(args);
                break;
            // With null args nothing is shown and no return target is set. The methods page is
            // shown when the product is missing, or when it offers any listed alternative method
            // and Utils.hasSufficientCreditsOrAccess holds. Otherwise Google billing starts
            // directly for the product's package id.
            case Page_Payment_Methods:
                flag = false;
                if (args != null) {
                    final ProductListElementGetResponse crd = (ProductListElementGetResponse) args.getSerializable("PRODUCT");
                    if ((crd != null && crd.getPaymentMethods() != null &&
                            (crd.getPaymentMethods().isHandyPay() ||
                                    crd.getPaymentMethods().isCall2Pay() ||
                                    crd.getPaymentMethods().isPayPal() ||
                                    crd.getPaymentMethods().isPaysafecard() ||
                                    crd.getPaymentMethods().isSofort() ||
                                    crd.getPaymentMethods().isPrepay() ||
                                    crd.getPaymentMethods().isCreditCard()
                            ) && Utils.hasSufficientCreditsOrAccess()
                    ) || crd == null
                    ) {
                        showPaymentMethods(args);
                        applyPageBackground(targetState);
                        flag = true;
                    }
                    else {
                        showLoadingSymbolWithDelay(true, false);
                        // crd is non-null here, because a null product takes the branch above.
                        PayManager.getInstance(MainActivity.getInstance()).launchPurchase("google", 0, crd.getPaymentMethods().getPackageId(), 0);
                    }
                    if (getCurrentPage2() != null) {
                        if (this.backTargetTag == null) {
                            this.backTargetTag = this.getCurrentFragmentTag();
                        }
                    }
                }
                break;
            case Page_CreditDetailsHistory:
                showCreditsHistory(args);
                break;
            case Page_RedeemCoupon:
                this.showRedeemCouponFragment(args);
                break;
            case Page_BonusCredits:
                this.showSlotMachineFragment(args);
                break;
            case PAGE_LUCKY_SPIN:
                this.showLuckySpinFragment(args);
                break;
            case Page_Micropayments_Browser:
                this.showMicropaymentsBrowser(args);
                break;

            case PAGE_PROMO_TILE_FULLSCREEN:
                this.showPromoTileFullscreen(args);
                break;
            default:
                // Every PageIdentifier that can be requested must have a case here, or navigation
                // throws.
                throw new RuntimeException("wrong target state. Please support the required state: " + targetState);
        }

        Logger2.debug(logTag, "intentStartupDebug/registrationDebug:    goToPage - stateChanges? " + flag + " ignoreLastState? " + ignoreLastState);
        this.currentPage = targetState;
    }

    /**
     * Takes a color resource id, not a color value.
     */
    private static void setBackgroundColorRes(int backgroundColor) {
        if (MainActivity.getInstance().isActivityAlive()) {
            MainActivity.getInstance().rootView.setBackgroundColor(ContextCompat.getColor(MainActivity.getInstance(), backgroundColor));
        }
    }

    /**
     * Sets the root background for the target page on the UI thread. Pages in the first group keep
     * light grey. A color of 0, which unlisted pages get, leaves the background unchanged.
     */
    public void applyPageBackground(Identifiers.PageIdentifier targetState) {
        int backgroundColor = R.color.window_background_light_grey;
        switch (targetState) {
            case PAGE_LOGIN:
                if (this.currentPage != null && (this.currentPage.equals(Identifiers.PageIdentifier.PAGE_MAIN) || this.currentPage.equals(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST))) {
                    backgroundColor = 0;
                }
                break;
            case PAGE_INITIAL_APP_START:
            case PAGE_FORGOT_PASSWORD:
            case PAGE_REGISTRATION_GENDER:
            case PAGE_REGISTRATION_AGE:
            case PAGE_REGISTRATION_LOCATION:
            case PAGE_REGISTRATION_USERNAME:
            case PAGE_REGISTRATION_LEGAL_CONSENT:
            case PAGE_REGISTRATION_EMAIL_VERIFICATION:
            case PAGE_REGISTRATION_FACEBOOK_OVERVIEW:
            case Page_PasswordReset:
            case Page_BuyCredits:
            case Page_CreditDetailsHistory:
                break;

            case Page_MatchGame:
            case PAGE_SEARCH:
            case PAGE_RADAR_LIST:
                backgroundColor = R.color.window_background_medium_grey;
                break;

            case PAGE_RADAR_CIRCULAR:
                backgroundColor = R.color.window_background_radar_circle;
                break;

            case PAGE_LIKE_LIST:
            case PAGE_LIKE_ME_LIST:
            case PAGE_VISITORS_LIST:
                backgroundColor = R.color.lov_color_appbar;
                break;
            case PAGE_MATCHES_LIST:
                backgroundColor = R.color.lov_color_appbar;
                break;
            case PAGE_CONVERSATIONS_LIST:
                backgroundColor = R.color.lov_color_appbar;
                break;

            case Page_Payment_Methods:
            case PAGE_WEB_LOGIN:
            case PAGE_MAIN:
            case PAGE_MARKETING_MESSAGES:
            case Page_BlockedUserList:
            case Page_Chat:
            case Page_Profile_Own:
            case Page_Profile:
            case Page_ReportUser:
            case Page_Settings:
            case Page_Legal_Imprint:
            case Page_Legal_GeneralTerms:
            case Page_Legal_DataPrivacy:
            case PAGE_GALLERY_REQUESTS_LIST:
            case PAGE_GALLERY_ACCESS_LIST:
            case Page_RedeemCoupon:
            case Page_BonusCredits:
            case PAGE_LUCKY_SPIN:
            case Page_Micropayments_Browser:
            case PAGE_PROMO_TILE_FULLSCREEN:
                backgroundColor = R.color.background_color_default_gray;
                break;
            case Page_UserGallery:
                backgroundColor = android.R.color.transparent;
                break;
            default:
                backgroundColor = 0;
                break;
        }
        // set background color
        if (backgroundColor != 0) {
            if (MainActivity.getInstance().isActivityAlive()) {
                final int finalBackgroundColor = backgroundColor;
                MainActivity.getInstance().runOnUiThread(() -> setBackgroundColorRes(finalBackgroundColor));
            }
        }
    }

    /**
     * Counts as hidden once alpha reaches 0, even before the fade listener sets the container to
     * GONE.
     */
    public boolean isSplashScreenVisible() {
        if (this.splashContainer == null) {
            return false;
        }

        return this.splashContainer.getVisibility() == View.VISIBLE && this.splashContainer.getAlpha() > 0f;
    }

    public void showSplashScreen() {
        Logger2.debug(logTag, "startDebug:    showSplashScreenView())");
        this.showSplashScreenWithTitleRes(R.string.my_app_name);
    }

    public void showSplashScreenWithTitleRes(int resId) {
        this.showSplashScreenWithTitle(MainActivity.getInstance().getString(resId));
    }

    public void showSplashScreenWithTitle(String title) {
        showSplashScreenWithMessage(title, false, false);
    }

    /**
     * Title and progress are updated only when forced or when the data service is initialized and
     * idle. The container is made visible either way. hideProgress true hides the spinner.
     * onAppStartComplete runs only on the hidden-to-visible change. Passing true to
     * updateBottomNavigationVisibility forces the navigation to hide.
     */
    public void showSplashScreenWithMessage(String title, boolean force, boolean hideProgress) {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            // cancel a pending hide of the splash screen
            if (this.splashHandler != null) {
                this.splashHandler.removeCallbacksAndMessages(null);
            }
            // hide keyboard as safety measure
            this.hideKeyboard();
            if (this.splashContainer != null) {
                if (force || (DataService.getInstance().isInitialized() && !DataService.getInstance().isLocked())) {
                    this.setSplashTitle(title);
                    this.setSplashProgressVisible(hideProgress);
                }
                // only show when hidden
                if (this.splashContainer.getVisibility() != View.VISIBLE) {
                    Logger2.debug(logTag, "idlingResDebug:     showSplashScreenView - calling incrementUiBlockingIdlingResForTesting()");
                    MainActivity.getInstance().onAppStartComplete();
                    updateBottomNavigationVisibility(true);
                    // Alpha is reset because an interrupted fade may have left it below 1.
                    this.splashContainer.setAlpha(1.00f);
                    this.splashContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * True only for a SharedBaseFragment whose canNavigateBack returns true; false for any other
     * fragment or an empty container.
     */
    public boolean isCurrentFragmentBlocking() {
        final Fragment currentFragment = getCurrentFragment();

        return currentFragment instanceof SharedBaseFragment && ((SharedBaseFragment) currentFragment).canNavigateBack();
    }

    public void showSplashLoader(int stringId) {
        showSplashLoaderText(stringId, null, false);
    }

    /**
     * A stringId of 0 selects the default loader text, and a null postfix adds nothing. For
     * example, a postfix of " (2/3)" is appended to the resolved string.
     */
    public void showSplashLoaderText(int stringId, String postfix, boolean force) {
        String text;
        if (postfix == null) {
            postfix = "";
        }

        if (stringId == 0) {
            text = MyApplication.getInstance().getString(R.string.app_launcher_loader_text);
        } else {
            text = MyApplication.getInstance().getString(stringId);
        }
        text = text + postfix;
        this.setSplashText(text, force);
    }

    private void setSplashMessage(String message) {
        splashMessageView.setText(message);
        splashContainer.requestLayout();
    }

    /**
     * The views are looked up lazily. If the container still cannot be found, the text is dropped.
     * The text is posted to the view's queue so it is applied on the UI thread.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setSplashText(String text, boolean force) {
        if (splashMessageView == null) {
            if (splashContainer == null) {
                if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
                    splashContainer = MainActivity.getInstance().findViewById(R.id.text_splash_screen_container);
                    if (splashContainer != null) {
                        splashContainer.setOnTouchListener((v, event) -> ignoreTextSplashTouch(v, event));
                    }
                }
            }
            if (splashContainer != null) {
                splashMessageView = splashContainer.findViewById(R.id.tv_splash_message);
            }
        }
        if (force || (DataService.getInstance().isInitialized() && !DataService.getInstance().isLocked())) {
            if (splashMessageView != null) {
                splashMessageView.post(() -> setSplashMessage(text));
            }
        }
    }

    /**
     * true hides the spinner with INVISIBLE, which keeps its layout space. On the first call
     * splashContainer must already be set.
     */
    public void setSplashProgressVisible(boolean hide) {
        if (splashProgressView == null) {
            splashProgressView = splashContainer.findViewById(R.id.progressbar_splash);
        }
        if (splashProgressView != null) {
            if (hide) {
                splashProgressView.setVisibility(View.INVISIBLE);
            } else {
                splashProgressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null or empty title hides the title view. On the first call splashContainer must already
     * be set.
     */
    public void setSplashTitle(String title) {
        if (splashTitleView == null) {
            splashTitleView = splashContainer.findViewById(R.id.tv_splash_title);
        }
        if (title != null && !title.isEmpty()) {
            this.splashTitleView.setText(title);
            this.splashTitleView.setVisibility(View.VISIBLE);
        } else {
            this.splashTitleView.setVisibility(View.GONE);
        }
    }

    private static boolean ignoreTextSplashTouch(View v, MotionEvent event) {
        return true;
    }

    private static boolean ignoreSplashTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * viewReady is set even when the container was not found; later splash calls look it up again.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initSplashScreen() {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            if (this.splashContainer == null) {
                this.splashContainer = MainActivity.getInstance().findViewById(R.id.text_splash_screen_container);
                if (this.splashContainer != null) {
                    this.splashContainer.setOnTouchListener((v, event) -> ignoreSplashTouch(v, event));
                }
            }
        }
        this.viewReady = true;
    }

    public void resetPendingState() {
        deeplinkPending = false;
        deeplinkSource = null;
        deeplinkTarget = null;
        deeplinkExtra = null;
        deeplinkUsername = null;
        passwordResetPending = false;
    }

    /**
     * The create methods give the new fragment an empty bundle when null is passed, so it always
     * has arguments. createAppSettingsFragment and createNotificationSettingsFragment pass their
     * bundle through unchanged, including null.
     */
    public Fragment createContactsPageFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new ContactsPageFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createAppSettingsFragment(Bundle z) {
        Fragment f = new AppSettingsFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createGalleryRequestsListFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new GalleryRequestsListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createGalleryAccessListFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new GalleryAccessListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createLikeListFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new LikeListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createPrivacyFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new PrivacyFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createTermsFragment(Bundle z, String anchor) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new TermsFragment(anchor);
        f.setArguments(z);
        return f;
    }

    public Fragment createLikeMeListFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new LikeMeListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createVisitorsListFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new VisitorsListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createRadarListFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new RadarListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createNotificationSettingsFragment(Bundle z) {
        Fragment f = new NotificationSettingsFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createImprintFragment(Bundle z) {
        if (z == null) {
            z = new Bundle();
        }
        Fragment f = new ImprintFragment();
        f.setArguments(z);
        return f;
    }

    /**
     * Page of the entry just below the top of the back stack. Returns null with fewer than two
     * entries, or when that entry's fragment is not found by its tag.
     */
    @Nullable
    public Identifiers.PageIdentifier getPreviousPage() {
        if (MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing()) {
            if (MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() - 2 >= 0) {
                String backEntryTag = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryAt(MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
                Fragment frag = MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag(backEntryTag);
                if (frag != null && frag.getTag() != null) {
                    return Identifiers.PageIdentifier.pageIdentifierOf(frag.getTag());
                }
            }
        }
        return null;
    }

    @Nullable
    public String getCurrentFragmentTag() {
        Fragment frag = getCurrentFragment();

        if (frag != null && frag.getTag() != null) {
            return frag.getTag();
        }

        return null;
    }

    /**
     * A non-empty page name from a BaseFragment takes precedence over the fragment tag. Returns
     * null when the container is empty or its fragment has no tag.
     */
    @Nullable
    public Identifiers.PageIdentifier getCurrentPage2() {
        final Fragment currentFragment = getCurrentFragment();
        BaseFragment fragment = null;

        if (currentFragment instanceof BaseFragment) {
            fragment = (BaseFragment) currentFragment;
        }

        if (fragment != null && fragment.getPageName() != null && !fragment.getPageName().isEmpty()) {
            return Identifiers.PageIdentifier.pageIdentifierOf(fragment.getPageName());
        }

        if (currentFragment == null || currentFragment.getTag() == null) {
            Logger2.debug(logTag, "ViewDebug:     MyViewManager - getCurrentPage() - fragment_container == null or has no TAG");
            return null;
        }
        return Identifiers.PageIdentifier.pageIdentifierOf(currentFragment.getTag());
    }

    /**
     * Requires a MainActivity instance; the result is whatever fragment occupies
     * fragment_container.
     */
    private Fragment getCurrentFragment() {
        return MainActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public InputMethodManager getInputMethodManager() {
        return getInputMethodManagerFor(MainActivity.getInstance());
    }

    /**
     * The manager is cached from the first activity that resolves it; later hostActivity arguments
     * are ignored.
     */
    public InputMethodManager getInputMethodManagerFor(Activity hostActivity) {
        if (this.inputMethodManager == null) {
            if (hostActivity == null) {
                hostActivity = MainActivity.getInstance();
            }
            if (hostActivity != null) {
                this.inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
        }
        return this.inputMethodManager;
    }

    /**
     * Only acts when a focused view with a window token exists.
     */
    public void hideKeyboard() {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            final View currentFocus = MainActivity.getInstance().getCurrentFocus();

            if (currentFocus != null && currentFocus.getWindowToken() != null) {
                InputMethodManager manager = this.getInputMethodManager();

                if (manager != null) {
                    manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Exact match against back stack entry names, which are the tags passed to addToBackStack in
     * showFragmentWithTag. Returns false while the activity is finishing.
     */
    private boolean isInBackStack(@NonNull String tag) {
        if (MainActivity.getInstance().isFinishing()) {
            return false;
        }
        if (MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }
        for (int i = 0; i < MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            String entry = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryAt(i).getName();
            if (tag.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    private void showLocationFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new ThirdRegistrationStepLocationFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "ThirdRegistrationStepLocationFragment", true, null);
    }

    private void showUsernameFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new RegistrationUsernameFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "FourthRegistrationStepUsernameFragment", true, null);
    }

    private void showWebLoginFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new InstagramLoginFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "WebLoginFragment", true, null);
    }

    private void showReportUserFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new ReportUserFragment();
        fragment.setArguments(incomingArgs);
        this.showFragment(true, fragment, incomingArgs, "ReportUserFragment");
    }

    private void showRedeemCouponFragment(Bundle incomingArgs) {
        Logger2.debug(logTag, "intentStartupDebug:    showRedeemCouponView");
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new CouponsRedeemFragment();
        fragment.setArguments(incomingArgs);
        this.showFragment(true, fragment, incomingArgs, "CouponsRedeemFragment");
    }

    private void showChatFragment(Bundle incomingArgs) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        String receivedSlug = null;
        if (incomingArgs.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
            receivedSlug = (String) incomingArgs.get(Identifiers.ParameterKeysIdentifiers.param1.name());
        }

        Fragment chatviewFragment = new ChatviewRedesignedFragment();
        chatviewFragment.setArguments(incomingArgs);

        // The slug is part of the tag, so each conversation is its own back stack entry. A missing
        // slug gives the tag suffix "?slug=null".
        this.showFragment(true, chatviewFragment, incomingArgs, "ChatviewRedesignedFragment?slug=" + receivedSlug);
    }

    private void showMarketingMessagesFragment(Bundle incomingArgs) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        Fragment frag = new MarketingMessagesFragment();
        frag.setArguments(incomingArgs);
        this.showFragment(true, frag, incomingArgs, "MarketingMessagesFragment");
    }

    private void showUserProfileFragment(Bundle incomingArgs) {
        String receivedSlug = null;
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        if (incomingArgs.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
            receivedSlug = (String) incomingArgs.get(Identifiers.ParameterKeysIdentifiers.param1.name());
        }
        Fragment userProfileSwipeFragment = new UserProfileRedesignedFragment();
        userProfileSwipeFragment.setArguments(incomingArgs);

        this.showFragment(true, userProfileSwipeFragment, incomingArgs, "UserProfileRedesignedFragment?slug=" + receivedSlug);
    }

    private void showPhotoGalleryFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new PhotoGalleryFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "PhotoGalleryFragment", true, null);
    }

    private void showSettingsFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new SettingsContainerFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "SettingsContainerFragment", true, null);
    }

    private void showBlockedUsersList(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new BlockedUsersListFragment();
        fragment.setArguments(incomingArgs);
        this.showFragment(true, fragment, incomingArgs, "BlockedUsersListFragment");
    }

    private void showSlotMachineFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        Fragment fragment = new SlotMachineFragment();
        fragment.setArguments(incomingArgs);
        // Shown without the default fade animations.
        this.showFragmentWithTag(true, fragment, incomingArgs, "SlotMachineFragment", false, null);
    }

    private void showLuckySpinFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        // Supplies its own transaction with slide animations; because a transaction is passed,
        // showFragmentWithTag does not clear the enter transition.
        FragmentTransaction fragmentTransaction = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_bottom_delayed, R.anim.fade_out_slow,
                R.anim.fade_in,R.anim.slide_out_bottom);
        Fragment fragment = new LuckySpinFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "LuckySpinFragment", false, fragmentTransaction);
    }

    private void showMainFragment(Bundle incomingArgs, String tag) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new MainFragment();
        fragment.setArguments(incomingArgs);
        this.showFragment(true, fragment, incomingArgs, tag);
    }

    private void showMatchGameFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new MatchGameFragment();
        fragment.setArguments(incomingArgs);
        this.showFragment(true, fragment, incomingArgs, "MatchGameFragment");
    }

    private void showLoginFragment(Bundle incomingArgs) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        Fragment loginFragment = new LoginFragment();
        loginFragment.setArguments(incomingArgs);

        this.showFragmentWithTag(true, loginFragment, incomingArgs, "LoginFragment", true, null);
    }

    /**
     * The navigation is hidden when removal is forced, when no user or session exists, when the
     * splash is visible, when the page is unknown, or when the page ordinal is listed. Otherwise
     * it is shown at full opacity.
     */
    public void updateBottomNavigationVisibility(boolean removedForced) {
        if (DataCachingManager.getInstance().getCurrentUser() != null && MainActivity.getInstance().isSessionActive() && !removedForced) {
            // the navigation stays hidden while the splash screen is visible
            if (splashContainer == null || splashContainer.getVisibility() != View.VISIBLE) {
                Identifiers.PageIdentifier page = getCurrentPage2();
                if (page == null) {
                    if (MainActivity.getInstance().altBottomNavigation != null) {
                        MainActivity.getInstance().altBottomNavigation.setVisibility(View.GONE);
                    }
                    return;
                }

                // ordinals of Identifiers.PageIdentifier on which the bottom navigation is hidden
                switch (page.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 20:
                    case 21:
                    case 25:
                    case 26:
                    case 27:
                    case 31:
                    case 32:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                        if (MainActivity.getInstance().altBottomNavigation != null) {
                            MainActivity.getInstance().altBottomNavigation.setVisibility(View.GONE);
                        }
                        return;
                    default:
                        if (MainActivity.getInstance().altBottomNavigation != null) {
                            if (MainActivity.getInstance().altBottomNavigation.getVisibility() != View.VISIBLE) {
                                MainActivity.getInstance().altBottomNavigation.setAlpha(1f);
                                MainActivity.getInstance().altBottomNavigation.setVisibility(View.VISIBLE);
                            }
                        }
                        return;
                }
            }
        }
        if (MainActivity.getInstance().altBottomNavigation != null) {
            MainActivity.getInstance().altBottomNavigation.setVisibility(View.GONE);
        }
    }

    private void showRegistrationAgeFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new RegistrationAgeFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "SecondRegistrationStepAgeFragment", true, null);
    }

    private void showLegalConsentFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new LegalConsentFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "SixthRegistrationStepLegalConsentFragment", true, null);
    }

    private void showEmailVerificationFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new EmailVerificationFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "SeventhRegistrationStepEmailVerification", true, null);
    }

    private void showPasswordReset(Bundle incomingArgs) {
        // the reset link's ticket (param1) signs the user in: the server takes it as a confirmation token
        passwordResetPending = true;
        DataService.getInstance().confirmRegistration(incomingArgs.getString(Identifiers.ParameterKeysIdentifiers.param1.name()));
    }

    private void showForgotPasswordFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "ForgotPasswordFragment", true, null);
    }

    private void showGenderFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new FirstRegistrationStepGenderFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "FirstRegistrationStepGenderFragment", true, null);
    }

    private void showFacebookRegistrationOverview(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        Fragment fragment = new FacebookRegistrationOverviewFragmentRedesigned();
        fragment.setArguments(incomingArgs);
        this.showFragment(true, fragment, incomingArgs, "FacebookRegistrationOverviewFragmentRedesigned");
    }

    /**
     * Mode 1 selects the list; any other value selects the radar. The mode is written into the
     * caller's bundle.
     */
    private void showRadarFragment(Bundle incomingArgs, int mode) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        // set default mode
        Identifiers.FlirtRadarMode modi = Identifiers.FlirtRadarMode.RADAR;
        // special handling for the mode "list"
        if (mode == 1) {
            modi = Identifiers.FlirtRadarMode.LIST;
        }

        Fragment fragment = new RadarFragment();
        incomingArgs.putSerializable("FLIRTRADAR_MODI_IDENTIFIER", modi);
        fragment.setArguments(incomingArgs);

        this.showFragment(true, fragment, incomingArgs, "RadarFragment");
    }

    /**
     * Throws when no arguments are given.
     */
    void showMicropaymentsBrowser(Bundle incomingArgs) {
        if (incomingArgs == null) {
            throw new RuntimeException("incomingArgs are not allowed to be empty!");
        }

        Fragment browser = new MicropaymentBrowserFragment();
        browser.setArguments(incomingArgs);
        this.showFragment(true, browser, incomingArgs, "MicropaymentsBrowserFragment");
    }

    private void showCreditsOperations(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment creditsFragment = new HeartsCheckoutFragment();
        creditsFragment.setArguments(incomingArgs);

        this.showFragment(true, creditsFragment, incomingArgs, "CreditsOperationsFragment");
    }

    public void showPaymentMethods(Bundle incomingArgs) {
        if (incomingArgs == null) {
            throw new RuntimeException("incomingArgs are not allowed to be empty!");
        }

        Fragment creditsFragment = new PaymentMethodsFragment();
        creditsFragment.setArguments(incomingArgs);
        this.showFragment(true, creditsFragment, incomingArgs, "PaymentMethodsFragment");
    }

    /**
     * The special transition is used only when the current fragment's view contains the promo tile
     * as a ViewGroup. Other views then explode away from the tile, and the tile morphs into the
     * new page. Returns without navigating while such a transition runs. Without the tile, the
     * page is shown with no animation and no special transition.
     */
    void showPromoTileFullscreen(Bundle arguments) {
        Logger2.debug(logTag, "specialTransitionDebug:    showPromoTileFullscreenFragment()");
        PromoTileFullscreenFragment promoTileFullscreenFragment = new PromoTileFullscreenFragment();
        promoTileFullscreenFragment.setArguments(arguments);

        FragmentTransaction transaction = null;
        if (getCurrentFragment().getView() != null && getCurrentFragment().getView().findViewById(R.id.second_promo_tile_fullscreen_fragment_cv) instanceof ViewGroup) {
            transaction = MainActivity.getInstance().getSupportFragmentManager().beginTransaction();

            Logger2.debug(logTag, "specialTransitionDebug:    showFragmentWithTag - starting special transition");
            if (transitionInProgress) {
                return;
            }
            transitionInProgress = true;
            final View itemWrapperViewNavigation = getCurrentFragment().getView().findViewById(R.id.second_promo_tile_fullscreen_fragment_cv);
            transaction.addSharedElement(itemWrapperViewNavigation, itemWrapperViewNavigation.getTransitionName());
            final Rect epicentreRect = new Rect();
            itemWrapperViewNavigation.getGlobalVisibleRect(epicentreRect);
            // collapse the epicentre to the vertical middle of the tile
            epicentreRect.top = epicentreRect.top + (epicentreRect.bottom - epicentreRect.top) / 2;
            epicentreRect.bottom = epicentreRect.top;

            final Transition t = new Explode();
            t.setEpicenterCallback(new Transition.EpicenterCallback() {
                @Override
                public Rect onGetEpicenter(@NonNull Transition transition) {
                    return epicentreRect;
                }
            });

            t.setDuration(500L);
            // Without propagation, all views start moving at the same time.
            t.setPropagation(null);

            getCurrentFragment().setExitTransition(t);
            getCurrentFragment().setEnterTransition(t);
            promoTileFullscreenFragment.setExitTransition(t);
            promoTileFullscreenFragment.setEnterTransition(t);
            // sets the transition for the shared view
            final MaterialContainerTransform mct = new MaterialContainerTransform();
            mct.setDuration(500L);
            mct.setFadeMode(MaterialContainerTransform.FADE_MODE_CROSS);
            // The cross-fade completes in the first 2% of the 500 ms, about 10 ms.
            mct.setFadeProgressThresholds(new MaterialContainerTransform.ProgressThresholds(0f, 0.02f));

            mct.setEndContainerColor(Color.BLACK);
            mct.setScrimColor(Color.TRANSPARENT);
            mct.addListener(new Transition.TransitionListener() {
                private void resetTransitionInProgress() {
                    transitionInProgress = false;
                }

                @Override
                public void onTransitionStart(@NonNull Transition transition) {
                    Logger2.debug(logTag, "backPressedDebug:    mctEnter - onTransitionStart");
                    promoTileFullscreenFragment.startHeaderAnimation();
                }

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    Logger2.debug(logTag, "backPressedDebug:    mctEnter - onTransitionEnd");
                    // The listener is removed so a reused transform does not repeat the header
                    // animation or the reset.
                    mct.removeListener(this);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> resetTransitionInProgress(), 500L);
                }

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {
                    Logger2.debug(logTag, "backPressedDebug:    mctEnter - onTransitionCancel");
                    this.onTransitionEnd(transition);
                }

                @Override
                public void onTransitionPause(@NonNull Transition transition) {
                    Logger2.debug(logTag, "backPressedDebug:    mctEnter - onTransitionPause");
                }

                @Override
                public void onTransitionResume(@NonNull Transition transition) {
                    Logger2.debug(logTag, "backPressedDebug:    mctEnter - onTransitionResume");
                }
            });
            promoTileFullscreenFragment.setSharedElementEnterTransition(mct);
            promoTileFullscreenFragment.setSharedElementReturnTransition(mct);
        }
        Logger2.debug(logTag, "specialTransitionDebug:    showPromoTileFullscreenFragment()");
        this.showFragmentWithTag(true, promoTileFullscreenFragment, arguments, "PromoTileFullscreenFragment", false, transaction);
    }

    private void showCreditsHistory(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment creditsHistoryFragment = new CreditsHistoryFragment();
        creditsHistoryFragment.setArguments(incomingArgs);

        this.showFragment(true, creditsHistoryFragment, incomingArgs, "CreditsDetailedHistoryFragment");
    }

    private void showContactsContainer(Bundle incomingArgs, int subFragmentToDisplay) {
        this.showContactsContainerWithTab(incomingArgs, subFragmentToDisplay, -1);
    }

    private void showContactsContainerWithTab(Bundle incomingArgs, int tab, int innerTab) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        // Writes the tab into the caller's bundle. An inner tab of -1 leaves param2 unset.
        incomingArgs.putInt(Identifiers.ParameterKeysIdentifiers.param1.name(), tab);
        if (innerTab >= 0) {
            incomingArgs.putInt(Identifiers.ParameterKeysIdentifiers.param2.name(), innerTab);
        }

        Fragment frag = new ContactsContainerFragment();
        frag.setArguments(incomingArgs);
        this.showFragment(true, frag, incomingArgs, "ContactsContainerFragment");
    }

    private void showConversationsList(Bundle incomingArgs) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        Fragment frag = new ChatConversationsFragment();
        frag.setArguments(incomingArgs);
        this.showFragment(true, frag, incomingArgs, "ChatConversationsFragment");
    }

    private void showGalleryAccessContainer(Bundle incomingArgs, int innerTab) {

        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        incomingArgs.putInt(Identifiers.ParameterKeysIdentifiers.param1.name(), innerTab);

        Fragment frag = new GalleryAccessAndRequestsContainerFragment();
        frag.setArguments(incomingArgs);
        this.showFragment(true, frag, incomingArgs, "GalleryAccessAndRequestsContainerFragment");
    }

    /**
     * Only HAS_FAQ_IDENTIFIER, the tab selection and ANCHOR are forwarded in a fresh bundle.
     * HAS_FAQ_IDENTIFIER defaults to true. For example, without the FAQ tab the imprint tab 2
     * becomes 1 and the terms tab 0 stays 0.
     */
    private void showLegalContainer(Bundle incomingArgs, int innerTab) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }

        final boolean hasFaq = incomingArgs.getBoolean("HAS_FAQ_IDENTIFIER", true);
        final String anchorTag = incomingArgs.getString("ANCHOR", null);

        // without the faq tab all following tabs move one position to the left
        if (!hasFaq) {
            if ( innerTab > 0 ) {
                innerTab--;
            }
        }

        final Bundle args = new Bundle();
        args.putBoolean("HAS_FAQ_IDENTIFIER", hasFaq);
        args.putInt("SELECTION_IDENTIFIER", innerTab);
        args.putString("ANCHOR", anchorTag);
        final Fragment legalContainer = new LegalContainerFragment();
        legalContainer.setArguments(args);
        this.showFragment(true, legalContainer, args, "LegalContainerFragment");
    }

    public Fragment createMatchesListFragment(Bundle b) {
        Bundle z = b;

        if (b == null) {
            z = new Bundle();
        }

        Fragment f = new MatchesListFragment();
        f.setArguments(z);
        return f;
    }

    public Fragment createRadarCircleViewFragment(Bundle b) {
        Bundle z = b;

        if (b == null) {
            z = new Bundle();
        }

        Fragment f = new RadarCircleViewFragment();
        f.setArguments(z);
        return f;
    }

    private void showInitialAppStartFragment(Bundle incomingArgs) {
        if (incomingArgs == null) {
            incomingArgs = new Bundle();
        }
        Fragment fragment = new InitialAppStartFragment();
        fragment.setArguments(incomingArgs);
        this.showFragmentWithTag(true, fragment, incomingArgs, "InitialAppStartFragment", false, null);
    }

    public void showLoadingSymbol2(boolean transitionInProgress) {
        this.showLoadingSymbolWithDelay(transitionInProgress, true);
    }

    /**
     * The loading symbol appears without delay during a transition and after 500 ms otherwise. The
     * parameter shadows the field of the same name.
     */
    public void showLoadingSymbolWithDelay(boolean transitionInProgress, boolean animated) {
        Logger2.debug(logTag, "appSuspensionDebug:    - " + "MyViewManager" + " - showLoadingSymbol() - showWithoutPlanningDelay = " + transitionInProgress);

        int delay = 500;

        if (transitionInProgress) {
            delay = 0;
        }

        toggleLoadingSymbol(MainActivity.getInstance(), true, animated, delay);
    }
}
