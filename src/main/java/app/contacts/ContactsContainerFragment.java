/*
 * Hosts a three-page ViewPager2 linked to a TabLayout, plus a two-button sub-tab bar that slides
 * in above the content only while the middle page (index 1) is shown. The current page is kept in
 * shownTab, which setArguments can preset before the view exists; the chosen sub-tab is kept in
 * the static selectedSubTab, which every instance shares and which the pager adapter reads when it
 * builds page 1. While resumed, the fragment listens on LocalBroadcastManager for three things:
 * counter results that refresh the tab badges, deep-link requests that jump to a tab and sub-tab,
 * and rotation requests that step through the views in a fixed cycle. onViewCreated posts
 * restoreShownTab 100 ms later, which first attaches the tab-selection listener; after that,
 * registerReceivers re-adds the listener on each resume.
 */
package app.contacts;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dating.tindoo.app.R;

import java.lang.ref.WeakReference;
import java.util.List;

import app.util.Logger2;
import app.util.Utils;

public class ContactsContainerFragment extends BaseFragment {

    /**
     * Static, so one listener is shared by all instances; it receives the position of a tab the
     * user taps while that tab is already selected.
     */
    public static TabReselectListener tabReselectListener = null;
    public interface TabReselectListener {
        void onTabReselected2(int position);
    }

    /**
     * Static callback, notified after a sub-tab button click and from the deep-link path, which
     * passes the button that matches the requested sub-tab.
     */
    public static SubTabClickListener subTabClickCallback = null;
    public interface SubTabClickListener {
        public void onSubTabClicked(View clickedButton);
    }

    private View rootView;

    private CustomBackgroundButton leftSubTabButton;
    private CustomBackgroundButton rightSubTabButton;
    private View subTabButtonsWrapper;
    private View subTabSpacer;
    /**
     * Fallback height of 28sp in pixels, used until the wrapper has been measured; it is replaced
     * by the measured height whenever getHeight() returns more than zero.
     */
    private int subTabButtonsHeight = Utils.spToPx(28f);
    /**
     * Lets updateSubTabButtonsAnimation act only on real transitions, so repeated selections of
     * the same tab do not restart the show or hide animation.
     */
    private boolean subTabButtonsVisible = false;

    /**
     * 0 means the left button and 1 the right button. Because the field is static, its value
     * outlives this instance and is also read by getPageName and by
     * ContactsPagerAdapter.createFragment.
     */
    private static int selectedSubTab = 0;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Set by restoreShownTab and cleared in onDestroyView. registerReceivers re-adds the tab
     * listener only while this is true, so on the first resume, before the delayed restore has
     * run, the listener is added only once.
     */
    private boolean tabListenerAttached = false;
    /**
     * Page index in the range 0 to 2. setArguments can set it before onCreateView, which then
     * opens the pager on that page.
     */
    private int shownTab = 0;
    private boolean initialized = true;

    /**
     * Refreshes badges only when the extra holds a CounterLikeNewResponse; the badges themselves
     * read the cached response from DataService, not the object in the intent.
     */
    private void _handleCounterNewReceived(Context context, Intent intent) {
        Logger2.log("ContactsContainerFragment", "CounterDebug:     _handleCounterNewReceived() - onReceive()");
        if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")
                && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof CounterLikeNewResponse) {
            Logger2.log("ContactsContainerFragment", "CounterDebug:     _handleCounterNewReceived() - calling handleTabLayoutBadgesUpdate()");
            updateTabBadges();
        }
    }

    /**
     * Sets up one badge per tab from the latest cached counter: new visitors on tab 0, new likes
     * on tab 1 and new matches on tab 2. It does nothing unless a counter exists and the TabLayout
     * already has exactly three tabs, which is true only after TabLayoutMediator has been
     * attached.
     */
    public void updateTabBadges() {
        int lov_color_redesign_orange = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_accent_one);
        int lov_color_redesign_normal_text_light = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_normal_text_light);

        Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate()");
        CounterLikeNewResponse counterResponse = DataService.getInstance().getCounterLikeNew();

        if (counterResponse != null && tabLayout != null && tabLayout.getTabCount() == 3) {
            // Offsets scale with the tab bar height; for example, a height of 48 px gives xOffset
            // -6 (48/8) and yOffset 9 (48/5 with integer division). A bar not yet laid out has
            // height 0, so both offsets are 0.
            int xOffset = -(tabLayout.getHeight() / 8);
            int yOffset = tabLayout.getHeight() / 5;

            TabLayout.Tab visitorsTab = tabLayout.getTabAt(0);
            if (visitorsTab != null) {
                Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - visitorsTab != null");
                BadgeDrawable badge = visitorsTab.getOrCreateBadge();
                badge.setBackgroundColor(lov_color_redesign_orange);
                badge.setBadgeTextColor(lov_color_redesign_normal_text_light);
                // A limit of two characters makes BadgeDrawable show counts above 9 as "9+".
                badge.setMaxCharacterCount(2);
                badge.setHorizontalOffset(xOffset);
                badge.setVerticalOffset(yOffset);

                // A count of zero or less hides the badge and clears its number instead of showing
                // 0.
                if (counterResponse.getNewVisitors() > 0) {
                    Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - counterResponse.getNewVisitors() > 0");
                    badge.setNumber(counterResponse.getNewVisitors());
                    badge.setVisible(true);
                } else {
                    Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - counterResponse.getNewVisitors() <= 0");
                    badge.setVisible(false);
                    badge.clearNumber();
                }
            }

            TabLayout.Tab likeMeTab = tabLayout.getTabAt(1);
            if (likeMeTab != null) {
                Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - likeMeTab != null");
                BadgeDrawable badge = likeMeTab.getOrCreateBadge();
                badge.setBackgroundColor(lov_color_redesign_orange);
                badge.setBadgeTextColor(lov_color_redesign_normal_text_light);
                badge.setMaxCharacterCount(2);
                badge.setHorizontalOffset(xOffset);
                badge.setVerticalOffset(yOffset);

                if (counterResponse.getNewLikes() > 0) {
                    Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - counterResponse.getNewLikes() > 0");
                    badge.setNumber(counterResponse.getNewLikes());
                    badge.setVisible(true);
                } else {
                    Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - counterResponse.getNewLikes() <= 0");
                    badge.setVisible(false);
                    badge.clearNumber();
                }
            }

            TabLayout.Tab matchesTab = tabLayout.getTabAt(2);
            if (matchesTab != null) {
                Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - visitorsTab != null");
                BadgeDrawable badge = matchesTab.getOrCreateBadge();
                badge.setBackgroundColor(lov_color_redesign_orange);
                badge.setBadgeTextColor(lov_color_redesign_normal_text_light);
                badge.setMaxCharacterCount(2);
                badge.setHorizontalOffset(xOffset);
                badge.setVerticalOffset(yOffset);

                if (counterResponse.getNewMatches() > 0) {
                    Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - counterResponse.getNewVisitors() > 0");
                    badge.setNumber(counterResponse.getNewMatches());
                    badge.setVisible(true);
                } else {
                    Logger2.log("ContactsContainerFragment", "CounterDebug:     handleTabLayoutBadgesUpdate() - counterResponse.getNewVisitors() <= 0");
                    badge.setVisible(false);
                    badge.clearNumber();
                }
            }
        }
    }

    private final BroadcastReceiver counterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _handleCounterNewReceived(context, intent);
        }
    };

    /**
     * Deep-link handler. The main extra must be a tab index from 0 to 2; a missing extra gives -1
     * and, like any other out-of-range value, is ignored. For tab 1, an optional second extra of 0
     * or 1 updates the shared sub-tab, restyles the buttons and notifies the callback before the
     * pager moves.
     */
    private void _handleSubfragmentChangeDesired(Context context, Intent intent) {
        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     _handleSubfragmentChangeDesired()");

        if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
            int desiredTab = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data", -1);
            if (desiredTab >= 0 && desiredTab < 3) {
                if (desiredTab == 1 && intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                    int desiredSubtab = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", -1);
                    if (desiredSubtab >= 0 && desiredSubtab < 2) {
                        selectedSubTab = desiredSubtab;
                        updateSubTabButtonsState();
                        if (subTabClickCallback != null) {
                            subTabClickCallback.onSubTabClicked(desiredSubtab == 0 ? leftSubTabButton : rightSubTabButton);
                        }
                    }
                }

                // setCurrentItem makes the mediator select the matching tab, and the tab listener
                // then sets shownTab again and shows or hides the sub-tab bar.
                shownTab = desiredTab;
                viewPager.setCurrentItem(shownTab);
            }
        }
    }

    private final BroadcastReceiver subTabChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _handleSubfragmentChangeDesired(context, intent);
        }
    };

    /**
     * Each broadcast advances one step in the cycle tab 0, then tab 1 with the left sub-tab, then
     * tab 1 with the right sub-tab, then tab 2, then back to tab 0. It is skipped unless the
     * pager, adapter, activity and context exist, the fragment is neither detached nor being
     * removed, the main activity is alive and in the foreground, and the pager is not in layout.
     */
    private final BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean canHandleTabChange =
                    viewPager != null &&
                    viewPager.getAdapter() != null &&
                    getActivity() != null &&
                    !isDetached() &&
                    !isRemoving() &&
                    MainActivity.getInstance().isActivityAlive() &&
                    MainActivity.getInstance().isInForeground() &&
                    getContext() != null &&
                    !viewPager.isInLayout();

            if (canHandleTabChange) {
                // From tab 0 the pager moves to page 1, and 300 ms later the left button is
                // clicked so that selectedSubTab becomes 0 and the sub-tab callback fires. From
                // tab 1 with the left sub-tab, only the right button is clicked, shownTab stays 1
                // and setCurrentItem(1) does not change the page.
                if (shownTab == 0) {
                    shownTab = 1;
                    leftSubTabButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leftSubTabButton.performClick();
                        }
                    }, 300);
                } else if (shownTab == 1 && selectedSubTab == 0) {
                    rightSubTabButton.performClick();
                } else if (shownTab == 1 && selectedSubTab == 1) {
                    shownTab = 2;
                } else if (shownTab == 2) {
                    shownTab = 0;
                }

                viewPager.setCurrentItem(shownTab);

                // Request a scroll to top
                Intent scrollToTopIntent = new Intent("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED");
                // Sent after every rotation step, including the sub-tab-only step, so whichever
                // receivers listen for this action can reset their scroll position.
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(scrollToTopIntent);
            }
        }
    };

    /**
     * Called from onResume. The three receivers are added every time, while the tab listener is
     * re-added only once restoreShownTab has attached it for the current view.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(
                counterReceiver, new IntentFilter("NOTIF_API_GET_COUNTER_NEW_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(
                subTabChangeReceiver, new IntentFilter("NOTIF_CONTACTS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(
                rotationReceiver, new IntentFilter("NOTIF_FRAGMENT_ROTATION_DESIRED"));
        if (tabListenerAttached) {
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
        }
        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     _attachListeners() done");
    }

    /**
     * Called from onPause; it undoes registerReceivers, including removal of the tab listener.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(counterReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(subTabChangeReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(rotationReceiver);
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * A selection records the new page and shows or hides the sub-tab bar; a reselect is only
     * forwarded to the static listener; an unselect needs no handling.
     */
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onTabSelected() - tab position = " + tab.getPosition() + " ; calling handleSubTabButtonsAnimation()");
            shownTab = tab.getPosition();
            updateSubTabButtonsAnimation();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            int tabPosition = tab.getPosition();

            if (tabReselectListener != null) {
                tabReselectListener.onTabReselected2(tabPosition);
            }
        }
    };

    /**
     * Shows the bar when tab 1 is shown while the bar is hidden, and hides it when another tab is
     * shown while the bar is visible; in every other combination it does nothing. Each direction
     * takes 200 ms, animating the wrapper's alpha and translation, swapping the tab bar background
     * and animating the spacer height so the content below makes or gives back room.
     */
    private void updateSubTabButtonsAnimation() {
        Logger2.log("ContactsContainerFragment", "tabDebug:     handleSubTabButtonsAnimation() - _shownTab = " + shownTab + " ; _subTabButtonsWrapperIsVisible = " + subTabButtonsVisible);

        if (shownTab == 1 && !subTabButtonsVisible) {
            // Show
            subTabButtonsWrapper.setVisibility(View.VISIBLE);
            subTabButtonsWrapper.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator(3f))
                    .setListener(null)
                    .start();
            tabLayout.setBackgroundResource(R.drawable.tab_bar_with_sub_bar);

            // A wrapper that has never been laid out reports height 0, so the previous value (the
            // 28sp fallback at first) is kept.
            if (subTabButtonsWrapper.getHeight() > 0) {
                subTabButtonsHeight = subTabButtonsWrapper.getHeight();
            }

            Utils.animateHeight(subTabSpacer, 0, subTabButtonsHeight, 200L, 0L, false, null, false);
            subTabButtonsVisible = true;
        } else if (shownTab != 1 && subTabButtonsVisible) {
            // Hide
            Utils.animateHeight(subTabSpacer, subTabButtonsHeight, 0, 200L, 0L, false, null, false);
            tabLayout.setBackgroundResource(R.drawable.tab_bar);

            // Sliding up by the full height matches the hidden position that onResume sets with
            // setTranslationY(-subTabButtonsHeight).
            subTabButtonsWrapper.animate()
                    .alpha(0f)
                    .translationY(-subTabButtonsWrapper.getHeight())  // Move up by its full height
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator(3f))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(@NonNull Animator animation) {
                        }

                        // INVISIBLE rather than GONE keeps the wrapper's layout size, so later
                        // getHeight() calls still return its measured height.
                        @Override
                        public void onAnimationEnd(@NonNull Animator animation) {
                            // Hide after animation ends
                            subTabButtonsWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    subTabButtonsWrapper.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(@NonNull Animator animation) {
                            // A cancelled hide is handled like a finished one, so the wrapper
                            // still ends up invisible.
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(@NonNull Animator animation) {
                        }
                    })
                    .start();
            // The flag flips as soon as the animation starts, so switching back to tab 1
            // mid-animation starts the show branch at once.
            subTabButtonsVisible = false;
        }
    }

    final Utils.AnimationCallback subTabHeightListener = new Utils.AnimationCallback() {
        @Override
        public void onValueChanged(int value) {
            ViewGroup.LayoutParams params = subTabButtonsWrapper.getLayoutParams();
            params.height = value;
            subTabButtonsWrapper.requestLayout();
            leftSubTabButton.requestLayout();
            rightSubTabButton.requestLayout();
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onCancelled() {

        }
    };

    /**
     * Called by TabLayoutMediator for each tab. Positions 0 to 2 map to string resources, and any
     * other position gets an empty title.
     */
    private void setTabTitle(TabLayout.Tab tab, int position) {
        String tabTitle = "";

        switch (position) {
            case 0:
                tabTitle = getString(R.string.contacts_tabview_tab_title_visitors);
                break;
            case 1:
                tabTitle = getString(R.string.contacts_tabview_tab_title_likes);
                break;
            case 2:
                tabTitle = getString(R.string.chat_tabview_tab_title_matches);
                break;
        }

        tab.setText(tabTitle);
    }

    /**
     * Always provides three pages. Any Throwable from binding a page is reported through
     * ErrorReporter and not rethrown, and unknown positions fall back to the visitors list.
     */
    private static class ContactsPagerAdapter extends FragmentStateAdapter {
        public ContactsPagerAdapter(Fragment fragment) {
            super(fragment);
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     ContactsContainerPagerAdapter - constructor");
        }

        @Override
        public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull List<Object> payloads) {
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     ContactsContainerPagerAdapter - onBindViewHolder(position = " + position + ")");
            try {
                super.onBindViewHolder(holder, position, payloads);
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }

        @Override
        public Fragment createFragment(int position) {
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     ContactsContainerPagerAdapter - createFragment(position = " + position + ")");
            Fragment tabFragment;

            switch (position) {
                case 0:
                    tabFragment = ViewManager.getInstance().createVisitorsListFragment(null);
                    break;
                case 1:
                    Bundle bundle = new Bundle();
                    // The shared sub-tab index is handed to page 1 under the param1 key, so a page
                    // built after a deep link or rotation opens on the current sub-tab. In
                    // setArguments below, the same key instead carries the main tab.
                    bundle.putInt(Identifiers.ParameterKeysIdentifiers.param1.name(), selectedSubTab);
                    tabFragment = ViewManager.getInstance().createContactsPageFragment(bundle);
                    break;
                case 2:
                    tabFragment = ViewManager.getInstance().createMatchesListFragment(null);
                    break;
                default:
                    tabFragment = ViewManager.getInstance().createVisitorsListFragment(null);
            }

            return tabFragment;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Derives the name from the main tab and, on tab 1, from the sub-tab. Any combination not
     * covered, such as a sub-tab other than 0 or 1, falls back to the superclass name.
     */
    @Override
    public String getPageName() {
        String pageName = null;

        switch (shownTab) {
            case 0:
                pageName = "VisitorsListFragment";
                break;
            case 1:
                switch (selectedSubTab) {
                    case 0:
                        pageName = "LikeListFragment";
                        break;
                    case 1:
                        pageName = "LikeMeListFragment";
                        break;
                }
                break;
            case 2:
                pageName = "MatchesListFragment";
                break;
        }

        if (pageName == null) {
            pageName = super.getPageName();
        }

        return pageName;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();

        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.contacts_view_title));
        }
    }

    /**
     * The selected button gets the selected drawable and a tint; the other gets the unselected
     * drawable and its tint removed. Values other than 0 or 1 leave both buttons as they are.
     */
    private void updateSubTabButtonsState() {
        if (selectedSubTab == 0) {
            leftSubTabButton.setBackgroundResource(R.drawable.tab_bar_item_selected);
            leftSubTabButton.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(MyApplication.getInstance(), R.color.edittext_border_color_validating)
            ));

            rightSubTabButton.setBackgroundResource(R.drawable.tab_bar_item_not_selected);
            rightSubTabButton.setBackgroundTintList(null);
        } else if (selectedSubTab == 1) {
            rightSubTabButton.setBackgroundResource(R.drawable.tab_bar_item_selected);
            rightSubTabButton.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(MyApplication.getInstance(), R.color.edittext_border_color_validating)
            ));

            leftSubTabButton.setBackgroundResource(R.drawable.tab_bar_item_not_selected);
            leftSubTabButton.setBackgroundTintList(null);
        }
    }

    /**
     * Selection changes only when the clicked button is enabled, but the callback is notified
     * after every click whether or not the selection changed.
     */
    private final View.OnClickListener subTabButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.contacts_container_fragment_sub_tab_button_left && leftSubTabButton.isEnabled()) {
                selectedSubTab = 0;
                updateSubTabButtonsState();
            } else if (v.getId() == R.id.contacts_container_fragment_sub_tab_button_right && rightSubTabButton.isEnabled()) {
                selectedSubTab = 1;
                updateSubTabButtonsState();
            }

            if (subTabClickCallback != null) {
                subTabClickCallback.onSubTabClicked(v);
            }
        }
    };

    /**
     * Builds the view hierarchy and the pager, opening on shownTab, which setArguments may have
     * preset. The mediator, which creates the three tabs and their titles, is attached only while
     * the main activity is alive; without it the TabLayout has no tabs and updateTabBadges does
     * nothing.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onCreateView() - _shownTab = " + shownTab);

        if (savedInstanceState == null) {
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onCreateView() - savedInstanceState == null");
        } else {
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onCreateView() - savedInstanceState != null");
        }

        rootView = inflater.inflate(R.layout.fragment_contacts_container, container, false);
        WeakReference<ContactsContainerFragment> containerFragment = new WeakReference<>(this);

        leftSubTabButton = rootView.findViewById(R.id.contacts_container_fragment_sub_tab_button_left);
        leftSubTabButton.setOnClickListener(subTabButtonClickListener);

        rightSubTabButton = rootView.findViewById(R.id.contacts_container_fragment_sub_tab_button_right);
        rightSubTabButton.setOnClickListener(subTabButtonClickListener);

        subTabButtonsWrapper = rootView.findViewById(R.id.contacts_container_fragment_sub_tab_buttons_wrapper);
        subTabSpacer = rootView.findViewById(R.id.contacts_container_fragment_tab_layout_sub_tab_spacing);

        tabLayout = rootView.findViewById(R.id.contacts_container_fragment_tab_layout);
        boolean shouldShowTabIndicator = MyApplication.getInstance().getResources().getBoolean(R.bool.lov_tab_layout_enable_indicator);
        if (!shouldShowTabIndicator) {
            tabLayout.setSelectedTabIndicator(null);
        }
        viewPager = rootView.findViewById(R.id.contacts_container_fragment_view_pager);
        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onCreateView() - creating pagerAdapter");
        ContactsPagerAdapter pagerAdapter = new ContactsPagerAdapter(containerFragment.get());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, an offscreen limit of 2 keeps every page alive whichever page is
        // current.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(shownTab);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
                tabLayout,
                viewPager,
                (tab, position) -> setTabTitle(tab, position));

        if (MainActivity.getInstance().isActivityAlive()) {
            tabLayoutMediator.attach();
        }

        return rootView;
    }

    /**
     * Clearing the flag means the next view's TabLayout gets its listener from restoreShownTab
     * first, not from registerReceivers.
     */
    @Override
    public void onDestroyView() {
        tabListenerAttached = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onPause()");
        unregisterReceivers();
        super.onPause();
    }

    /**
     * Brings the sub-tab bar directly to the state that matches shownTab without animation,
     * registers the receivers, restyles the buttons, records that the contacts page has been seen
     * and schedules a badge refresh.
     */
    @Override
    public void onResume() {
        Logger2.log("ContactsContainerFragment", "CounterDebug:     onResume() - _shownTab = " + shownTab);

        MainActivity.getInstance().fadeAltBottomNavigationTextViews(R.id.alt_bottom_nav_contacts_touch_area);

        super.onResume();

        ViewManager.getInstance().applyPageBackground(Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST);

        registerReceivers();

        if (shownTab == 1) {
            subTabButtonsVisible = true;
            subTabButtonsWrapper.setAlpha(1f);
            subTabButtonsWrapper.setVisibility(View.VISIBLE);
            subTabButtonsWrapper.setTranslationY(0f);

            if (subTabButtonsWrapper.getHeight() > 0) {
                subTabButtonsHeight = subTabButtonsWrapper.getHeight();
            }

            // The spacer gets the same height the show animation would end at, so the content sits
            // below the visible bar.
            ViewGroup.LayoutParams subtabSpacerLayoutParams = subTabSpacer.getLayoutParams();
            subtabSpacerLayoutParams.height = subTabButtonsHeight;
        } else {
            subTabButtonsWrapper.setAlpha(0f);
            subTabButtonsWrapper.setVisibility(View.INVISIBLE);
            // Uses the cached height, which is the 28sp fallback if the wrapper was never
            // measured, to park the bar above its slot.
            subTabButtonsWrapper.setTranslationY(-subTabButtonsHeight);

            ViewGroup.LayoutParams subtabSpacerLayoutParams = subTabSpacer.getLayoutParams();
            subtabSpacerLayoutParams.height = 0;
            subTabButtonsVisible = false;
        }

        subTabButtonsWrapper.requestLayout();
        leftSubTabButton.requestLayout();
        rightSubTabButton.requestLayout();

        updateSubTabButtonsState();

        if (!SharedPreferencesManager.getInstance().hasSeenContactsPage()) {
            SharedPreferencesManager.getInstance().setHasSeenContactsPage(true);
        }

        // The badge refresh runs 200 ms later through the wrapper's message queue, after the tab
        // layout has had time to lay out.
        subTabButtonsWrapper.postDelayed(this::updateTabBadges, 200);
    }

    /**
     * Posted from onViewCreated. The pager is moved and the buttons restyled only while the
     * activity is not finishing and the fragment is attached and not being removed, but the tab
     * listener is attached and the flag set in every case.
     */
    private void restoreShownTab() {
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onViewCreated() - setting viewpager to _shownTab = " + shownTab);
            int viewPagerCurrentItem = viewPager.getCurrentItem();
            if (viewPagerCurrentItem != shownTab) {
                viewPager.setCurrentItem(shownTab);
            }
            updateSubTabButtonsState();
        }

        tabListenerAttached = true;
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     onViewCreated()");

        if (viewPager != null) {
            // The 100 ms delay lets the pager and mediator settle before the shown tab is enforced
            // and the tab listener is added.
            viewPager.postDelayed(() -> restoreShownTab(), 100);
        }
    }

    /**
     * param1 carries the main tab and param2 the sub-tab. Negative values are ignored and no upper
     * bound is checked here; because selectedSubTab is static, a sub-tab set here applies to every
     * instance and to the next page 1 the adapter creates.
     */
    @Override
    public void setArguments(Bundle args) {
        Logger2.log("ContactsContainerFragment", "deeplinkDebug:     setArguments()");
        super.setArguments(args);

        if (args.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
            int desiredShownTab = args.getInt(Identifiers.ParameterKeysIdentifiers.param1.name());
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     setArguments() - desiredShownTab = " + desiredShownTab);
            if (desiredShownTab >= 0) {
                shownTab = args.getInt(Identifiers.ParameterKeysIdentifiers.param1.name());
                Logger2.log("ContactsContainerFragment", "deeplinkDebug:     setArguments() - _shownTab = " + shownTab);
            }
        }
        if (args.containsKey(Identifiers.ParameterKeysIdentifiers.param2.name())) {
            int desiredShownSubTab = args.getInt(Identifiers.ParameterKeysIdentifiers.param2.name());
            Logger2.log("ContactsContainerFragment", "deeplinkDebug:     setArguments() - desiredShownSubTab = " + desiredShownSubTab);
            if (desiredShownSubTab >= 0) {
                selectedSubTab = args.getInt(Identifiers.ParameterKeysIdentifiers.param2.name());
                Logger2.log("ContactsContainerFragment", "deeplinkDebug:     setArguments() - _shownSubTab = " + selectedSubTab);
            }
        }

    }
}
