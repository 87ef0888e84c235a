/*
 * Hosts one child fragment in flirtradar_fragment_container and swaps it between a list view and a
 * radar circle view, according to the mode field. The mode can come from arguments, from a local
 * broadcast asking for a subfragment change, from a rotation broadcast that turns list mode back
 * to radar, or from the mode-switch menu item. Each of these paths ends in createFragmentForMode
 * followed by a child replace transaction. The three receivers are registered in onResume and
 * unregistered in onStop. The fragment also shows a welcome-sheet button with a badge that counts
 * the intro pages not yet seen.
 */
package radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import app.util.Logger2;

import radar2.RadarListFragment;

import app.radar.RadarCircleViewFragment;

// Container that swaps its child fragment between radar and list mode
public class RadarFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {

    private View rootView;
    /**
     * Its click listener is set in onResume and cleared in onPause; both methods assume
     * onCreateView has already assigned this view.
     */
    private View welcomeButton;
    private MenuItem modeMenuItem;
    /**
     * updateBadgeCount does nothing while this is null.
     */
    private TextView badgeView;

    private Drawable radarIcon, listIcon;
    /**
     * The child currently chosen for the container; it outlives view recreation, so onCreateView
     * reuses it instead of building a new one.
     */
    private Fragment fragmentToShow = null;
    /**
     * Drives which child is shown, the menu icon and the page name; UNSPECIFIED is treated like
     * RADAR everywhere except in getPageName.
     */
    private Identifiers.FlirtRadarMode mode = Identifiers.FlirtRadarMode.UNSPECIFIED;

    /**
     * Maps a mode to a child from ViewManager: LIST gives the list fragment, RADAR and UNSPECIFIED
     * give the circle view, and any other value returns null, which every caller checks before
     * starting a transaction.
     */
    public static Fragment createFragmentForMode(Identifiers.FlirtRadarMode mode) {
        Logger2.debug("RadarFragment", "UsersListDebug:    getFlirtRadarFragmentForFlirtRadarMode() - mode = " + mode.name());
        switch (mode) {
            case LIST:
                Logger2.debug("RadarFragment", "UsersListDebug:    getFlirtRadarFragmentForFlirtRadarMode() - new list-fragment");
                return ViewManager.getInstance().createRadarListFragment(null);

            case RADAR:
            case UNSPECIFIED:
                Logger2.debug("RadarFragment", "UsersListDebug:    getFlirtRadarFragmentForFlirtRadarMode() - new radar-fragment");
                return ViewManager.getInstance().createRadarCircleViewFragment(null);

            default:
                return null;
        }
    }

    /**
     * Accepts a mode sent under the FLIRTDS_NOTIF_Param_Data extra; thanks to the instanceof
     * check, a missing or non-mode payload leaves both the mode and the child untouched.
     */
    private final BroadcastReceiver subfragmentChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("RadarFragment", "radarFragmentDeeplinkDebug:     _handleSubfragmentChangeDesired()");
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                Object data = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                if (data instanceof Identifiers.FlirtRadarMode) {
                    mode = (Identifiers.FlirtRadarMode) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    showFragmentForMode();
                    Logger2.debug("RadarFragment", "radarFragmentDeeplinkDebug:     _handleSubfragmentChangeDesired() new mode = " + mode.name());
                }
            }
        }
    };

    private final BroadcastReceiver fragmentReselectedReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Logger2.debug("RadarFragment", "_handleFragmentReselected");
            // Returns early unless the fragment is attached, not being removed and has a context,
            // and the main activity is alive and ready, because a broadcast can arrive while the
            // fragment is going away.
            if (getActivity() == null || isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive() || !MainActivity.getInstance().isReady() || getContext() == null) {
                return;
            }
            // Only list mode reacts, by forwarding the reselect as a scroll-to-top broadcast; in
            // radar or unspecified mode nothing happens.
            if (mode == Identifiers.FlirtRadarMode.LIST) {
                Logger2.debug("RadarFragment", "_handleFragmentReselected FRAGMENT_SCROLL_TO_TOP_DESIRED");
                Intent notificationIntent = new Intent("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(notificationIntent);
            }
        }
    };

    private final BroadcastReceiver fragmentRotationReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
            // Uses the same lifecycle guard as the reselect receiver.
            if (getActivity() == null || isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive() || !MainActivity.getInstance().isReady() || getContext() == null) {
                return;
            }

            // Only list mode is changed, to radar; radar and unspecified modes are left as they
            // are.
            if (mode == Identifiers.FlirtRadarMode.LIST) {
                mode = Identifiers.FlirtRadarMode.RADAR;
                showFragmentForMode();
            }
        }
    };

    /**
     * Does nothing until modeMenuItem exists; for example, mode LIST sets listIcon, while RADAR or
     * UNSPECIFIED sets radarIcon.
     */
    private void updateModeIcon() {
        if (modeMenuItem != null) {
            switch (mode) {
                case LIST:
                    modeMenuItem.setIcon(listIcon);
                    break;
                case RADAR:
                case UNSPECIFIED:
                    modeMenuItem.setIcon(radarIcon);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set to true, otherwise onCreateOptionsMenu(Menu menu, MenuInflater inflater) is never called
        setHasOptionsMenu(true);
    }

    @Override
    public String getPageName() {
        // UNSPECIFIED and any other value fall through to the base class page name.
        switch (mode) {
            case LIST:
                return "FlirtRadarAsListFragment";
            case RADAR:
                return "NewRadarAsCircleViewFragment";
            default:
                return super.getPageName();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Logger2.debug("RadarFragment","settingsDebug:    RadarFragment - onCreateOptionsMenu()");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_flirt_radar, container, false);
        welcomeButton = rootView.findViewById(R.id.flirtradar_fragment_open_welcome_sheet_fl);
        badgeView = rootView.findViewById(R.id.flirtradar_fragment_open_welcome_sheet_badge);
        final FragmentManager childFragmentManager = getChildFragmentManager();
        Bundle arguments = getArguments();

        // A mode stored under the param1 key name overrides whatever mode was already set,
        // including one set through setArguments.
        if (arguments != null) {
            Identifiers.ParameterKeysIdentifiers keyParam1 = Identifiers.ParameterKeysIdentifiers.param1;
            if (arguments.containsKey(keyParam1.name())) {
                // get mode
                mode = (Identifiers.FlirtRadarMode) arguments.get(keyParam1.name());
            }
        }

        // Reuses a child kept from an earlier view, so recreating the view does not swap in a
        // fresh instance.
        if (fragmentToShow == null) {
            Logger2.debug("RadarFragment", "UsersListDebug:    onCreateView() - _fragmentToShow == null");
            fragmentToShow = createFragmentForMode(mode);
        }

        // Replaces only when the child is not yet added and the activity is alive; a child that is
        // already added needs no transaction.
        if (fragmentToShow != null && !fragmentToShow.isAdded() && MainActivity.getInstance().isActivityAlive()) {
            Logger2.debug("RadarFragment", "UsersListDebug:    onCreateView() - _fragmentToShow != null - begins transaction");
            childFragmentManager.beginTransaction().replace(R.id.flirtradar_fragment_container, fragmentToShow).commit();
        }

        return rootView;
    }

    /**
     * Opens the status bar holder if the main activity has one, then gives key-press haptic
     * feedback on the tapped view.
     */
    private static void onWelcomeSheetClicked(View view) {
        if (MainActivity.getInstance().statusBarHolder != null) {
            MainActivity.getInstance().statusBarHolder.show(null, true);
        }
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        if (toolbar != null) {
            // The title is the radar title in both modes.
            toolbar.setTitle(getString(R.string.radar_view_title_radar));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.debug("RadarFragment", "UsersListDebug:     onViewCreated()");

        if (toolbar != null) {
            // The child check runs 100 ms later on the toolbar's message queue, and not at all
            // when there is no toolbar.
            toolbar.postDelayed(RadarFragment.this::showFragmentIfNeeded, 100);
        }
    }

    /**
     * Builds the child for the current mode and commits it only if the activity is alive and the
     * fragment is neither detached nor being removed; fragmentToShow is reassigned even when the
     * commit is skipped, and the menu icon changes only after a commit.
     */
    private void showFragmentForMode() {
        fragmentToShow = createFragmentForMode(mode);
        if (fragmentToShow != null && !fragmentToShow.isAdded()) {
            // Transaction only needed in case the mode has changed to a fragment that is not already added
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.flirtradar_fragment_container, fragmentToShow);
            if (MainActivity.getInstance().isActivityAlive() && !isDetached() && !isRemoving()) {
                transaction.commit();
                updateModeIcon();
            }
        }
    }

    private void showFragmentIfNeeded() {
        // Skips the check while the activity is missing or finishing, or while the fragment is
        // detached or being removed.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            Logger2.debug("RadarFragment", "UsersListDebug:     onViewCreated() - setting viewpager to _shownTab = " + mode.name());
            // Rebuilds a missing or mismatched child; for example, mode LIST while fragmentToShow
            // is a RadarCircleViewFragment builds a list fragment. Because && binds tighter than
            // ||, each type test pairs with its own mode test.
            if ( fragmentToShow == null
                 || fragmentToShow instanceof RadarListFragment && mode != Identifiers.FlirtRadarMode.LIST
                 || fragmentToShow instanceof RadarCircleViewFragment && mode == Identifiers.FlirtRadarMode.LIST ) {
                Logger2.debug("RadarFragment", "UsersListDebug:    onViewCreated() - _fragmentToShow null or not equal to wanted mode " + "null ? " + (fragmentToShow == null));
                fragmentToShow = createFragmentForMode(mode);
            }
            if (fragmentToShow != null && !fragmentToShow.isAdded() && MainActivity.getInstance().isActivityAlive()) {
                Logger2.debug("RadarFragment", "UsersListDebug:    onViewCreated() - _fragmentToShow != null | _fragmentToShow.isAdded() ? " + fragmentToShow.isAdded());
                // A failing commit is reported through ErrorReporter and swallowed.
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.flirtradar_fragment_container, fragmentToShow).commit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                }
            }
        }
    }

    /**
     * Returns false in every case, so the click is never reported as consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Logger2.debug("RadarFragment","settingsDebug:    RadarFragment - onMenuItemClick()");
        if (getActivity() == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.menu_flirtradar_mode_switch:
                // Toggles the mode: RADAR or UNSPECIFIED becomes LIST, and LIST becomes RADAR.
                if (mode == Identifiers.FlirtRadarMode.RADAR || mode == Identifiers.FlirtRadarMode.UNSPECIFIED) {
                    mode = Identifiers.FlirtRadarMode.LIST;
                } else if (mode == Identifiers.FlirtRadarMode.LIST) {
                    mode = Identifiers.FlirtRadarMode.RADAR;
                }
                showFragmentForMode();
                break;
        }
        return false;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the mode from the FLIRTRADAR_MODI_IDENTIFIER key, not the param1 key read in
        // onCreateView; the stored value must be a FlirtRadarMode, or the cast throws
        // ClassCastException.
        if (args != null && args.containsKey("FLIRTRADAR_MODI_IDENTIFIER")) {
            mode = (Identifiers.FlirtRadarMode) args.get("FLIRTRADAR_MODI_IDENTIFIER");
        }
    }

    /**
     * Counts the five seen-flags that are still unset; for example, only the contacts and radar
     * pages unseen gives "2" on the badge, and a count of 0 hides the badge.
     */
    private void updateBadgeCount() {
        if (badgeView != null) {
            int count = 0;

            if (!SharedPreferencesManager.getInstance().hasSeenContactsPage()) {
                count += 1;
            }
            if (!SharedPreferencesManager.getInstance().hasSeenConversationsListPage()) {
                count += 1;
            }
            if (!SharedPreferencesManager.getInstance().hasSeenMatchGameFirstRunAnimation()) {
                count += 1;
            }
            if (!SharedPreferencesManager.getInstance().hasSeenMatchGamePage()) {
                count += 1;
            }
            if (!SharedPreferencesManager.getInstance().hasSeenRadarPage()) {
                count += 1;
            }

            if (count > 0) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // Pairs with the listener that onResume sets again at its end.
        welcomeButton.setOnClickListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        MainActivity.getInstance().fadeAltBottomNavigationTextViews(R.id.alt_bottom_nav_radar_touch_area);
        super.onResume();
        Logger2.debug("RadarFragment", "UsersListDebug:     onResume()");
        ViewManager.getInstance().applyPageBackground(Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR);
        // The receivers stay active from each resume until onStop, including while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(subfragmentChangeReceiver, new IntentFilter("NOTIF_RADAR_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentReselectedReceiver, new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentRotationReceiver, new IntentFilter("NOTIF_FRAGMENT_ROTATION_DESIRED"));

        // Marks the radar page as seen unless WelcomeTileController.pending is set; this runs
        // before updateBadgeCount, so in that case the radar page no longer adds to the badge.
        if (!WelcomeTileController.pending && !(SharedPreferencesManager.getInstance().hasSeenRadarPage())) {
            SharedPreferencesManager.getInstance().setHasSeenRadarPage(true);
        }

        // The badge is refreshed only when the welcome tile is shown.
        if (SharedPreferencesManager.getInstance().shouldShowWelcomeTile()) {
            updateBadgeCount();
            welcomeButton.setVisibility(View.VISIBLE);
        } else {
            welcomeButton.setVisibility(View.GONE);
        }

        welcomeButton.setOnClickListener(RadarFragment::onWelcomeSheetClicked );
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReloadReceiver();
    }

    @Override
    public void onStop() {
        // Releases the three receivers registered in onResume.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(subfragmentChangeReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(fragmentReselectedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(fragmentRotationReceiver);
        super.onStop();
    }
}
