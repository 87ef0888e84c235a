/*
 * Base class that ties every page fragment to the single MainActivity. It uses the activity's
 * title toolbar, status bar, blocker views and background layers, and restyles them for whatever
 * page ViewManager reports as current. updateToolbar runs from onResume, from both options-menu
 * callbacks, from onMenuCreated and from switchFullscreenMode. It tracks the soft keyboard through
 * a window-insets listener on the activity root view, and only one fragment owns that listener at
 * a time. State shared by all instances lives in static fields: keyboard visibility, the listener
 * owner, toolbar elevation and the applied system UI flags. onStart registers a broadcast receiver
 * that can detach and reattach the fragment, and onStop unregisters it.
 */
package com.example.myapp.UserInterface.Shared;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.search.SearchUsersListFragment;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatConversationsFragment;
import app.chat.InternalNotificationManager;
import app.util.Logger2;
import app.util.Utils;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

/**
 * Subclasses can override onKeyboardShown, onKeyboardHidden and getPageName, which do nothing or
 * return null here.
 */
public class BaseFragment extends Fragment {

	// View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	private static int layoutFullscreenUiFlags = 1280;
	// the flags above plus View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
	public static int statusBarUiFlags = 9472;
	/**
	 * getSystemUiFlags returns lightStatusUiFlags for every page outside its fullscreen list;
	 * statusBarUiFlags is overwritten in updateToolbar with the flags just applied, so it records
	 * the window's current setting.
	 */
	public static int lightStatusUiFlags = 9472;
	
	/**
	 * -1 means switchFullscreenMode was never called, and it sets 1 or 0 afterwards; updateToolbar
	 * only tests for 1, so -1 and 0 behave alike.
	 */
	private int fullscreenMode = -1;
	/**
	 * Static and shared, but reloaded from resources in every onCreate; updateToolbar uses it for
	 * the top blocker's elevation.
	 */
	private static float toolbarElevation;
	/**
	 * Static and fetched lazily: 0 means not loaded yet, and it is loaded on the first update for
	 * a page that shows the toolbar.
	 */
	private static int appBarColor;
	/**
	 * Points at the activity's shared title toolbar; it is nulled in onDestroyView and fetched
	 * again by updateToolbar.
	 */
	protected CenteredTitleToolbar toolbar;
	/**
	 * Nothing in this class assigns it except null, so stopRefresh and onResume act only once a
	 * subclass has set it.
	 */
	public SwipeRefreshLayout swipeRefreshLayout;

	private View alternativeStatusBar;
	private ImageView backgroundImage;

	/**
	 * Stays -1 until a bottom inset above keyboardCheckHeight is seen, and keeps the last keyboard
	 * height after the keyboard hides.
	 */
	public int keyboardHeight = -1;
	/**
	 * When true, keyboard callbacks are posted to the view's queue instead of running inside the
	 * insets dispatch.
	 */
	public boolean useDelayedKeyboardCheck = true;
	/**
	 * Set by stopRefresh and cleared by onResume, which stops the spinner again on return.
	 */
	private boolean refreshPending;
	/**
	 * Once set by disableReload, nothing in this class clears it, so reloadFragment stays a no-op
	 * for this instance.
	 */
	private boolean reloadSuppressed;
	
	/** total height of an onscreen keyboard is anything over this value */
	private int keyboardCheckHeight;

	/** fragment whose listener is currently set on the activity root view */
	private static BaseFragment insetsListenerOwner;

    /**
     * Static, so a keyboard change seen by one fragment is the starting state for the next
     * listener owner, and only real transitions fire callbacks.
     */
    public static boolean keyboardVisible;

	// --------------------------------
	// LifeCycle
	// --------------------------------
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The toolbar is taken only from a live activity; otherwise updateToolbar fetches it
		// later.
		if (getActivity() != null && MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
			this.toolbar = MainActivity.getInstance().titleToolbar;
			MainActivity.getInstance().markUserInteraction();
		}

		toolbarElevation = MyApplication.getInstance().getResources().getDimension(R.dimen.elevation_toolbar);
	}

	@Override
	@Nullable
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// The listener below is attached only when the superclass returns an animation for one of
		// the three enter resources.
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // raise the view above its siblings while the enter animation runs
		if (nextAnim != 0) {
			if (anim != null) {
				if (nextAnim == R.anim.slide_in_right || nextAnim == R.anim.slide_in_left || nextAnim == R.anim.fade_in) {
					anim.setAnimationListener(new Animation.AnimationListener() {
						// Captured at start so restoreZ puts back the view's own elevation rather
						// than zero.
						private float savedZ = 0F;

                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (getView() != null) {
                                savedZ = getView().getTranslationZ();
                                // One unit of Z above its siblings makes the entering page draw
                                // over the page it slides or fades across.
                                getView().setTranslationZ(savedZ + 1.0F);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (getView() != null) {
                                // The raise is kept for another 100 ms, so the view does not drop
                                // behind its siblings the moment the animation ends.
                                getView().postDelayed(this::restoreZ, 100);
                            }
                        }

						@Override
						public void onAnimationRepeat(Animation animation) {}

						private void restoreZ() {
							if (getView() != null) {
								getView().setTranslationZ(savedZ);
							}
						}
					});
				}
			}
		}

		return anim;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		// Cleared before super so menu items from a previous page don't stay; updateToolbar then
		// sets icon visibility.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		
		Logger2.log(CenteredTitleToolbar.TAG, "onCreateOptionsMenu");
		Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - onCreateOptionsMenu() | calling onToolbarInitialization()");
		updateToolbar(menu);
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Stops any spinner still set on this instance and marks refreshPending, which onResume
		// resolves.
		stopRefresh();

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops view references so the destroyed view hierarchy is not held; toolbar is fetched
		// again by updateToolbar.
		backgroundImage = null;
		alternativeStatusBar = null;
		toolbar = null;
		swipeRefreshLayout = null;

		if (insetsListenerOwner == this) {
			insetsListenerOwner = null;
			// The listener passes to the page still shown, which keeps the bottom-only insets and
			// gets the keyboard changes.
			Fragment shown = MainActivity.getInstance() != null ? MainActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
			// The handover needs a different BaseFragment in the container that still has a view;
			// otherwise insetsListenerOwner stays null until the next onViewCreated.
			if (shown instanceof BaseFragment && shown != this && shown.getView() != null && MainActivity.getInstance().rootView != null) {
				BaseFragment next = (BaseFragment) shown;
				MainActivity.getInstance().rootView.setOnApplyWindowInsetsListener((v, insets) -> next.onApplyInsets(v, insets));
				insetsListenerOwner = next;
			}
		}
	}
	
	@Override
	public void onPause() {
		// Stops the refresh spinner before pausing so it does not stay visible on a paused page.
		stopRefresh();

		super.onPause();
	}
	
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger2.log(CenteredTitleToolbar.TAG, "onPrepareOptionsMenu");
		Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - onPrepareOptionsMenu() | calling onToolbarInitialization()");
		updateToolbar(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger2.log(CenteredTitleToolbar.TAG, "onResume");

		// Toolbar and service updates run only for a fragment that stays attached to a live
		// activity.
		if (getActivity() != null && !getActivity().isFinishing() && !this.isDetached() && !this.isRemoving()) {
			if (refreshPending && swipeRefreshLayout != null) {
				refreshPending = false;
				swipeRefreshLayout.setRefreshing(false);
			}

			// Restarts work that may have been paused while the page was hidden, and hides the
			// bottom navigation (the false argument) before restyling.
			InternalNotificationManager.getInstance().startTimeoutCheck();
			DataService.getInstance().setPaused(false);
			ViewManager.getInstance().updateBottomNavigationVisibility(false);
			Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - onResume() | calling onToolbarInitialization()");
			initToolbar();
		}
		
		// Runs on every resume, even when the guard above fails.
		DataService.getInstance().clearState();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger2.log("MyFragmentBase", "viewLifecycleDebug:    MyFragmentBase - onSaveInstanceState() - tag = " + this.getTag());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered on start and unregistered on stop, so connection-recovered broadcasts reload
		// only visible fragments.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(reloadReceiver, new IntentFilter("NOTIF_Intent_ConnectionRecovered"));
	}
	
	@Override
	public void onStop() {
		// LocalBroadcastManager removes every filter of this receiver, including the reload filter
		// added by registerReloadReceiver, so that one must be registered again after each stop.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(reloadReceiver);

        // Hides the keyboard before the page stops so it does not stay open over the next page.
        ViewManager.getInstance().hideKeyboard();
		super.onStop();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// size the alternative status bar to the status bar height
		alternativeStatusBar = view.findViewById(R.id.alternative_status_bar_top_margin);
		if (alternativeStatusBar != null) {
			ViewGroup.LayoutParams layoutParams = alternativeStatusBar.getLayoutParams();
			// The height is written into the existing layout params before the view's first
			// layout, so it applies without a separate layout request.
			layoutParams.height = MainActivity.getInstance().getStatusBarHeight();
		}

		// fix the static top area's height once it has been laid out
        View staticTop = view.findViewById(R.id.fragment_static_top);
        // A GONE top area is skipped, since it never lays out with a positive height.
        if (staticTop != null && staticTop.getVisibility() != View.GONE) {
            staticTop.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int newHeight = bottom - top;

                    // Zero heights from early layout passes are ignored; the first positive height
                    // is pinned and the listener removed. For example, measured 0 and then 180 px
                    // leaves a fixed 180 px.
                    if (newHeight > 0) {
                        staticTop.removeOnLayoutChangeListener(this);
                        staticTop.getLayoutParams().height = newHeight;
                    }
                }
            });
        }

		// detect soft keyboard visibility changes
		keyboardCheckHeight = getResources().getDimensionPixelSize(R.dimen.keyboard_check_height);
		// Setting a listener replaces any earlier one on rootView, so only the fragment whose view
		// was created last receives insets, until its view is destroyed.
		MainActivity.getInstance().rootView.setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(v, insets));
		insetsListenerOwner = this;

		backgroundImage = view.findViewById(R.id.fragment_background);
		// false means cross-fade: the previous background fades into this fragment's image.
		animateBackground(false);

		Utils.resetNavigation();

		// super runs last, after the shared chrome and listeners are set up.
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public void setInitialSavedState(@Nullable SavedState savedState) {
		// Errors while restoring the saved state are reported instead of crashing; the fragment
		// then starts without that state.
		try {
			super.setInitialSavedState(savedState);
		} catch (Throwable e) {
            ErrorReporter.report(e);
		}
	}

	// --------------------------------
	// LifeCycle-ish
	// --------------------------------
	private WindowInsets onApplyInsets(View v, WindowInsets insets) {
		// When the fragment is no longer live, only the shared flag is reset and no callbacks
		// fire.
		if (MainActivity.getInstance().isActivityAlive() && !this.isDetached() && !this.isRemoving()) {
            boolean keyboardShown = false;

			// Example: with keyboardCheckHeight 200, a bottom inset of 48 counts as no keyboard,
			// and 900 sets keyboardHeight to 900 and marks the keyboard shown.
			if (insets.getSystemWindowInsetBottom() > keyboardCheckHeight) {
                keyboardHeight = insets.getSystemWindowInsetBottom();
                keyboardShown = true;
            }

			if (keyboardVisible != keyboardShown) {
				keyboardVisible = keyboardShown;

				if (useDelayedKeyboardCheck) {
					boolean shown = keyboardShown;
					// A zero delay still defers the callback until after this dispatch, and
					// onKeyboardStateChanged checks the lifecycle again because the fragment may
					// be removed by then.
					v.postDelayed(() -> onKeyboardStateChanged(shown), 0);
				} else {
					if (keyboardShown) {
						onKeyboardShown();
					} else {
						onKeyboardHidden();
					}
				}
			}

			Logger2.log("MyFragmentBase", "KEYBOARD CHECK insets.getSystemWindowInsetBottom() " + insets.getSystemWindowInsetBottom() + " keyboardCheckHeight: " + keyboardCheckHeight);
		} else {
			keyboardVisible = false;
		}

		// Left, top and right insets are zeroed, so views under the root receive only the bottom
		// inset; the top is covered by the alternative status bar sizing.
		return insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom());
	}

	/**
	 * Clears the subtitle after the update, so a subtitle from a previous page is not kept.
	 */
	public void initToolbar() {
		Logger2.log(CenteredTitleToolbar.TAG, "onToolbarInitialization");
		Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - onToolbarInitialization()");
		updateToolbar(null);
		if (toolbar != null) {
			toolbar.setSubtitle("");
		}
	}

	// --------------------------------
	// Helpers
	// --------------------------------
	private static void smoothScrollDelayed (RecyclerView recyclerView, int offset, int duration) {
		recyclerView.smoothScrollBy(0, offset, new DecelerateInterpolator(), duration);
	}

    /**
     * Pages in this list get layoutFullscreenUiFlags; every other page, including unlisted ones,
     * gets lightStatusUiFlags.
     */
    private int getSystemUiFlags(Identifiers.PageIdentifier currentPageIdentifier) {
        switch (currentPageIdentifier) {
			case PAGE_INITIAL_APP_START:
			case Page_Settings:
			case Page_Profile:
			case Page_Profile_Own:
            case Page_Chat:
            case PAGE_MARKETING_MESSAGES:
                return layoutFullscreenUiFlags;
            default:
                return lightStatusUiFlags;
        }
    }

	/**
	 * Changes nothing unless the loading animation is visible; it picks one resource when consent
	 * is required and a name is available, and the other resource otherwise.
	 */
	public static void updateProgressAnimation() {
		if (MainActivity.getInstance().loadingAnimation.getVisibility() == View.VISIBLE) {
			if (BasicRegistrationInformation.getInstance().isLegalConsentRequired() && BasicRegistrationInformation.getInstance().isNameAvailable()) {
				MainActivity.getInstance().loadingAnimation.setAnimation(R.raw.lottie_progbar_regflow_1234);
			} else {
				MainActivity.getInstance().loadingAnimation.setAnimation(R.raw.lottie_progbar_regflow_123);
			}
		}
	}

	/**
	 * Called once the options menu exists, so the toolbar can set icon visibility on real menu
	 * items.
	 */
	public void onMenuCreated(Menu menu) {
		// onCreateOptionsMenuFinished
		Logger2.log(CenteredTitleToolbar.TAG, "onCreateOptionsMenuFinished");
		Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - onCreateOptionsMenuFinished() | calling onToolbarInitialization()");
		updateToolbar(menu);
	}

	public void disableReload() {
		reloadSuppressed = true;
	}
	
	/**
	 * refreshPending is set only when a layout exists, so onResume does nothing after a call on a
	 * fragment without one.
	 */
	public void stopRefresh() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
			refreshPending = true;
		}
	}

	public ImageView getBackgroundImage() {
		return backgroundImage;
	}

	public String getPageName(){
        return null;
    }

	public void onKeyboardShown() {
	}

	public void onKeyboardHidden() {
	}

	/**
	 * Stores the mode and restyles right away; only enabling it forces the toolbar and app bar to
	 * hide.
	 */
	public void switchFullscreenMode(boolean enableFullscreen) {
		Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - switchFullscreenMode(enableFullscreen = " + enableFullscreen + " | calling onToolbarInitialization()");
		fullscreenMode = enableFullscreen ? 1 : 0;
		updateToolbar(null);
	}

	/**
	 * Runs from a posted callback, so it checks again that the fragment is still live.
	 */
	private void onKeyboardStateChanged(boolean isShowing) {
		if (MainActivity.getInstance().isActivityAlive() && !this.isDetached() && !this.isRemoving()) {
			if (isShowing) {
				onKeyboardShown();
			} else {
				onKeyboardHidden();
			}
		}
	}
	
	private void reloadFragment() {
		// Only top-level fragments are reloaded; child fragments and suppressed or finishing ones
		// are skipped.
		if (!reloadSuppressed && getActivity() != null && !getActivity().isFinishing() && !this.isDetached() && !this.isRemoving() && getParentFragment() == null) {
			try	{
				// Two separate transactions detach and then reattach, which destroys and recreates
				// the view so onViewCreated setup runs again; failures are reported, not thrown.
				getActivity().getSupportFragmentManager().beginTransaction().detach(this).commit();
				getActivity().getSupportFragmentManager().beginTransaction().attach(this).commit();
			} catch (Throwable e) {
				ErrorReporter.report(e);
			}
		}
	}

	
	// --------------------------------
	// Inter-Fragment Communication
	// --------------------------------
	public void registerReloadReceiver() {
		// Adds the reload action to the same receiver; it is dropped again at onStop, so it only
		// lasts until the fragment stops.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(reloadReceiver, new IntentFilter("NOTIF_Reload_Fragment"));
	}
	
	/**
	 * One receiver serves both actions, so connection recovery and an explicit reload broadcast
	 * both lead to reloadFragment.
	 */
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadFragment();
		}
	};

	
	// --------------------------------
	// UI
	// --------------------------------
	public void scrollToTopAnimated(NestedScrollView scrollView) {
		if (scrollView != null && getActivity() != null && !this.isDetached() && !this.isRemoving() && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && this.getContext() != null) {
			// fling(0) halts any fling in progress so it does not fight the animator, which moves
			// scrollY from its current value to 0 in 500 ms.
			scrollView.fling(0);
			ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getScrollY(), 0);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(500);
			anim.start();
		}
	}

	/**
	 * The page is read from ViewManager, not from this fragment, so the chrome matches whichever
	 * page ViewManager currently reports.
	 */
	public void updateToolbar(Menu menu) {
		Logger2.log("MyFragmentBase", "toolbarIconsDebug:      - onToolbarInitialization(menu != null ? " + (menu != null) + ")");
		boolean activityIsAlive = MainActivity.getInstance().isActivityAlive();

		// show/hide toolbar icons
		if (toolbar == null && getActivity() != null && activityIsAlive) {
			toolbar = MainActivity.getInstance().titleToolbar;
		}

		if (MainActivity.getInstance().titleToolbar != null) {
			// The menu may be null here, as when called from initToolbar or switchFullscreenMode.
			MainActivity.getInstance().titleToolbar.toggleIconsAndTitle(menu);
		}

		Identifiers.PageIdentifier currentPageIdentifier = ViewManager.getInstance().getCurrentPage2();

		// With no current page, only the icons are updated and the bars keep their previous
		// styling.
		if (currentPageIdentifier == null) {
			return;
		}

		// pages that hide the toolbar and app bar; the user gallery always shows them
		boolean hideToolbarAndAppBar = currentPageIdentifier != Identifiers.PageIdentifier.Page_UserGallery && (fullscreenMode == 1 || (currentPageIdentifier == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_LOGIN || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD || currentPageIdentifier == Identifiers.PageIdentifier.Page_PasswordReset
				|| currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_AGE || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_LOCATION || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION
				|| currentPageIdentifier == Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW || currentPageIdentifier == Identifiers.PageIdentifier.Page_BonusCredits || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN));

        int designatedSystemUiFlags = getSystemUiFlags(currentPageIdentifier);
		boolean shouldUseElevation;

		// Pages listed here put the top blocker at full toolbar elevation; the rest get one unit
		// less.
		switch (currentPageIdentifier) {
            case PAGE_CONTACTS_CONTAINER:
            case PAGE_CONVERSATIONS_LIST:
            case PAGE_LEGAL_CONTAINER:
            case Page_Legal_Imprint:
            case Page_Legal_GeneralTerms:
            case Page_Legal_DataPrivacy:
            case PAGE_GALLERY_CONTAINER:
            case PAGE_GALLERY_ACCESS_LIST:
            case PAGE_GALLERY_REQUESTS_LIST:
            case PAGE_LIKE_ME_LIST:
            case PAGE_LIKE_LIST:
            case PAGE_VISITORS_LIST:
            case PAGE_FAVORITES_LIST:
            case PAGE_MATCHES_LIST:
            case PAGE_CHATS_AND_MATCHES_CONTAINER:
                shouldUseElevation = true;
                break;
			default:
                shouldUseElevation = false;
                break;
		}

		// Loaded at most once, because any later non-zero value skips the lookup.
		if (!hideToolbarAndAppBar && appBarColor == 0) {
			appBarColor = ContextCompat.getColor(MainActivity.getInstance(), R.color.lov_color_appbar);
		}

		int statusBarBackground;
		int mainContentPadding;
		int blockerPadding;
		int blockerViewVisibility;

        // Example for Page_Chat with bars shown and a 20 px corner radius: blocker bottom padding
        // is 20/2.5 = 8 and the content view height is 20. The cast truncates, so 18 px gives 7.
        switch (currentPageIdentifier) {
			case Page_Chat:
			case PAGE_MARKETING_MESSAGES:
			case Page_Settings:
				if (hideToolbarAndAppBar) {
					statusBarBackground = 0;
					blockerPadding = 0;
					mainContentPadding = 0;
					blockerViewVisibility = View.VISIBLE;
				} else {
					statusBarBackground = R.drawable.appbar_background_expanded;
					blockerPadding = (int) (MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_general_content_tile_background_corner_radius) / 2.5f);
					mainContentPadding = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_content_tile_background_corner_radius);
					blockerViewVisibility = View.VISIBLE;
				}
				break;
			case Page_Profile:
			case Page_UserGallery:
			case Page_Profile_Own:
			case Page_CreditDetailsHistory:
			case Page_BuyCredits:
			case Page_ReportUser:
				blockerViewVisibility = View.GONE;
				statusBarBackground = 0;
				blockerPadding = 0;
				mainContentPadding = 0;
				break;
			case PAGE_RADAR_CONTAINER:
			case PAGE_RADAR_LIST:
			case PAGE_RADAR_CIRCULAR:
			case PAGE_MATCHES_LIST:
			case PAGE_LIKE_ME_LIST:
			case PAGE_LIKE_LIST:
			case PAGE_VISITORS_LIST:
			case Page_BlockedUserList:
			case PAGE_CONVERSATIONS_LIST:
			case PAGE_LEGAL_CONTAINER:
			case Page_Legal_Imprint:
			case Page_Legal_GeneralTerms:
			case Page_Legal_DataPrivacy:
			case Page_MatchGame:
			case PAGE_LUCKY_SPIN:
				blockerViewVisibility = View.VISIBLE;
				statusBarBackground = 0;
				blockerPadding = 0;
				mainContentPadding = 0;
				break;
			default:
				statusBarBackground = R.drawable.appbar_background;
				blockerPadding = 0;
				mainContentPadding = 0;
				blockerViewVisibility = View.VISIBLE;
				break;
		}

		// Every window and view change below needs a live activity; otherwise the computed values
		// are dropped.
		if (MainActivity.getInstance().isActivityAlive()) {
			if (toolbar != null) {
				((ViewGroup) toolbar.getParent()).setVisibility(hideToolbarAndAppBar ? View.GONE : View.VISIBLE);
			}

			if (MainActivity.getInstance().getWindow() != null) {
				MainActivity.getInstance().getWindow().setStatusBarColor(Color.TRANSPARENT);
				// Recorded after applying, so other code reading statusBarUiFlags sees the flags
				// now on the decor view.
				statusBarUiFlags = designatedSystemUiFlags;
				MainActivity.getInstance().getWindow().getDecorView().setSystemUiVisibility(designatedSystemUiFlags);
			}

			if (MainActivity.getInstance().blockerTop != null) {
				if (shouldUseElevation) {
					MainActivity.getInstance().blockerTop.setElevation(toolbarElevation);
				} else {
					// Example: with an elevation of 4 px, non-listed pages place the blocker at 3
					// px, just under the toolbar.
					MainActivity.getInstance().blockerTop.setElevation(toolbarElevation - 1);
				}
			}

			if (MainActivity.getInstance().blockerBottom != null) {
				// A 0 resource id removes the blocker's background.
				MainActivity.getInstance().blockerBottom.setBackgroundResource(statusBarBackground);
				// Only the bottom padding changes; the other sides keep their current values.
				MainActivity.getInstance().blockerBottom.setPadding(MainActivity.getInstance().blockerBottom.getPaddingLeft(), MainActivity.getInstance().blockerBottom.getPaddingTop(), MainActivity.getInstance().blockerBottom.getPaddingRight(), blockerPadding);
			}

			if (MainActivity.getInstance().contentView != null) {
				// The value is used as the view's height, so 0 collapses it; the layout params are
				// changed in place.
				MainActivity.getInstance().contentView.getLayoutParams().height = mainContentPadding;
				MainActivity.getInstance().contentView.setVisibility(blockerViewVisibility);
			}
		}
	}

	// scroll to top of recycler
	public void scrollRecyclerToTop(RecyclerView recyclerView) {
		// Does nothing for an empty, detached or mid-layout list, or while another smooth scroll
		// runs.
		if (recyclerView != null && getActivity() != null && !this.isDetached() && !this.isRemoving() && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && this.getContext() != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0 && recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager().isAttachedToWindow() && !recyclerView.getLayoutManager().isSmoothScrolling() && !recyclerView.isInLayout() && !recyclerView.isComputingLayout()) {
			int distance = 0;
			int smoothScrollDuration;
			int rvTop = recyclerView.getTop();
			int firstChildTop;
			// A holder exists only when item 0 is laid out, so its exact offset can be used.
			RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);

			if (vh != null) {
				firstChildTop = vh.itemView.getTop();
				// distance from the first item's top to the list top, minus a margin
				distance = firstChildTop - rvTop - MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large);
				smoothScrollDuration = 500;
			} else {
				// Used when item 0 is off screen: a fraction of the screen height, reset below per
				// fragment type.
				float firstVisibleVerticalPosition = 1.5f;               // scroll distance in screen heights

				int firstVisibleRowPosition;
				int errorAnimationIndex = 10;

				if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
					firstVisibleRowPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				} else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
					firstVisibleRowPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				} else {
					firstVisibleRowPosition = 0;
				}

				// Conversations: for row 6 the factor becomes 2 screens, and past row 7 it stays
				// 1.5 after a jump to row 7. Search: factor 2 past row 4, jump past row 6. Others:
				// factor 1 up to row 5, jump past row 10.
				if (this instanceof ChatConversationsFragment) {
					errorAnimationIndex = 7;

					if (firstVisibleRowPosition <= errorAnimationIndex) {
						firstVisibleVerticalPosition = firstVisibleRowPosition / 3f;
					}
				} else if (this instanceof SearchUsersListFragment) {
					errorAnimationIndex = 6;

					if (firstVisibleRowPosition > 4) {
						firstVisibleVerticalPosition = 2f;
					}
				} else if (firstVisibleRowPosition <= 5) {
					firstVisibleVerticalPosition = 1f;
				}

				if (firstVisibleRowPosition > errorAnimationIndex) {
					// jump closer to the top before smooth scrolling
					recyclerView.scrollToPosition(errorAnimationIndex);
				}

				// Example: a 2000 px tall display with factor 1.5 gives -3000, an upward scroll
				// that stops at the list top.
				distance = (int) -(MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels * firstVisibleVerticalPosition);
				smoothScrollDuration = 700;
			}

			int finalDistance = distance;
			int finalSmoothScrollDuration = smoothScrollDuration;
			Logger2.log("MyFragmentBase", "_handleScrollToTop smoothScrollBy " + finalDistance);
			// The 100 ms delay lets a scrollToPosition jump land before the smooth scroll starts
			// from there.
			recyclerView.postDelayed(() -> smoothScrollDelayed(recyclerView, finalDistance, finalSmoothScrollDuration), 100);
		}
	}

	/* cross-fades the fragment background */
	public void animateBackground(boolean fadeImmediately) {
		// avatarIcon is the front layer and fragmentBackgroundBack the back layer; nothing runs
		// until both exist and this fragment has a background image.
		if (MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().avatarIcon != null && MainActivity.getInstance().fragmentBackgroundBack != null && backgroundImage != null) {
			Logger2.log("MyFragmentBase", "animating fragment_background...");
			Drawable backSrc = MainActivity.getInstance().avatarIcon.getDrawable();
			Drawable frontSrc = backgroundImage.getDrawable();

			// The front layer shows the new image at once and the back layer is cleared and made
			// transparent.
			if (fadeImmediately) {
				MainActivity.getInstance().avatarIcon.setImageDrawable(frontSrc);
				MainActivity.getInstance().avatarIcon.setAlpha(1.0f);
				MainActivity.getInstance().fragmentBackgroundBack.setImageDrawable(null);
				MainActivity.getInstance().fragmentBackgroundBack.setAlpha(0.f);
			} else {
				// prepare source
				MainActivity.getInstance().fragmentBackgroundBack.setImageDrawable(backSrc);
				MainActivity.getInstance().fragmentBackgroundBack.setAlpha(1.0f);
				MainActivity.getInstance().avatarIcon.setAlpha(0.f);
				MainActivity.getInstance().avatarIcon.setImageDrawable(frontSrc);

				// animate destination, delay in ms
				long delay = DataCachingManager.getInstance().getCurrentUser() == null ? 200 : 0;
				MainActivity.getInstance().avatarIcon.animate().alpha(1f).setStartDelay(delay).setDuration(200);
			}
		}
	}
}
