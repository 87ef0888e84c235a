/*
 * Hosts two gallery list pages in a ViewPager2 linked to a TabLayout, with the pages created
 * through ViewManager. shownTab is the shared state: setArguments may set it before the view
 * exists, onCreateView opens the pager on it, the tab listener updates it on each selection, and
 * getPageName reports from it. A tap on the already selected tab is forwarded to whichever list
 * has registered its static listener. The tab listener is removed in onDestroyView and added again
 * by the next onCreateView.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dating.tindoo.app.R;

import java.util.List;

import app.util.Logger2;

/**
 * Tabbed container of the private gallery lists (fragment tag
 * GalleryAccessAndRequestsContainerFragment): tab 0 the gallery requests, tab 1 the users with
 * access. param1 selects the tab. A reselected tab is passed to the list of that tab through the
 * static listeners, which the lists set while resumed.
 */
public class GalleryAccessAndRequestsContainerFragment extends BaseFragment {

    /**
     * Receives the position of a tab that was tapped again while already selected.
     */
    public interface TabReselectListener {
        void onTabReselected(int position);
    }

    /** Set by GalleryAccessListFragment (tab 1) while it is resumed. */
    public static TabReselectListener galleryAccessListListener = null;

    /** Set by GalleryRequestsListFragment (tab 0) while it is resumed. */
    public static TabReselectListener galleryRequestsListListener = null;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Only 0 or 1 are stored; it lives on the fragment, so it outlasts a recreated view.
     */
    private int shownTab = 0;

    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Keeps getPageName in step with swipes and taps.
            shownTab = tab.getPosition();
            // Rebuilds the options menu for the new tab; skipped while the fragment has no
            // activity.
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            // A reselect with no listener registered for that tab is dropped.
            if (position == 0 && galleryRequestsListListener != null) {
                galleryRequestsListListener.onTabReselected(position);
            } else if (position == 1 && galleryAccessListListener != null) {
                galleryAccessListListener.onTabReselected(position);
            }
        }
    };

    private void setTabTitle(TabLayout.Tab tab, int position) {
        // Positions other than 0 and 1 get an empty title.
        String tabTitle = "";

        switch (position) {
            case 0:
                tabTitle = getString(R.string.gallery_tabview_tab_title_requests);
                break;
            case 1:
                tabTitle = getString(R.string.gallery_tabview_tab_title_access);
                break;
        }

        tab.setText(tabTitle);
    }

    private static class GalleryPagerAdapter extends FragmentStateAdapter {
        public GalleryPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Errors thrown while binding a page are reported and swallowed instead of propagating
            // out of the pager's bind.
            try {
                super.onBindViewHolder(holder, position, payloads);
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Every position other than 1, including 0, gets the requests list.
            if (position == 1) {
                return ViewManager.getInstance().createGalleryAccessListFragment(null);
            }
            return ViewManager.getInstance().createGalleryRequestsListFragment(null);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    @Override
    public String getPageName() {
        // Reports the visible list's page name; a shownTab outside 0 and 1 falls back to the base
        // class name.
        switch (shownTab) {
            case 0:
                return "GalleryRequestsListFragment";
            case 1:
                return "GalleryAccessListFragment";
        }
        return super.getPageName();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();

        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.gallery_access_container_view_title));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log("GalleryAccessAndRequestsContainerFragment", "onCreateView() - shownTab = " + shownTab);
        View rootView = inflater.inflate(R.layout.fragment_gallery_access_and_requests_container, container, false);

        tabLayout = rootView.findViewById(R.id.gallery_container_fragment_tab_layout);
        // A boolean resource turns the tab selection indicator off.
        if (!MyApplication.getInstance().getResources().getBoolean(R.bool.lov_tab_layout_enable_indicator)) {
            tabLayout.setSelectedTabIndicator(null);
        }
        viewPager = rootView.findViewById(R.id.gallery_container_fragment_view_pager);
        viewPager.setAdapter(new GalleryPagerAdapter(this));
        // With only two pages, a limit of 1 keeps the other page created beside the visible one.
        viewPager.setOffscreenPageLimit(1);
        // Jumps without smooth scrolling, so a tab chosen through setArguments is open straight
        // away.
        viewPager.setCurrentItem(shownTab, false);

        // Tabs are populated and titled from the pager only while the main activity is alive;
        // otherwise the mediator is never attached.
        if (MainActivity.getInstance().isActivityAlive()) {
            new TabLayoutMediator(tabLayout, viewPager, this::setTabTitle).attach();
        }
        // Added after the pager is on shownTab, so the initial selection does not change it.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener from the view being destroyed; onCreateView adds it to the next
        // one.
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the container's page background each time the fragment resumes.
        ViewManager.getInstance().applyPageBackground(Identifiers.PageIdentifier.PAGE_GALLERY_CONTAINER);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Only tab 0 and 1 exist; other values keep the current tab.
        if (args != null && args.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
            // Read on each setArguments call, so a later call with a valid param1 changes the tab
            // used by the next onCreateView and by getPageName.
            int desiredTab = args.getInt(Identifiers.ParameterKeysIdentifiers.param1.name());
            if (desiredTab == 0 || desiredTab == 1) {
                shownTab = desiredTab;
            }
        }
    }
}
