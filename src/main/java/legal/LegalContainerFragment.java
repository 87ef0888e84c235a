/*
 * Hosts the legal pages in a ViewPager2 with linked tabs: terms and privacy, plus imprint when
 * hasFaq is set. setArguments fills hasFaq, the starting tab and a terms anchor, so it must run
 * before onCreateView builds the pager from them. setupTabs sets the adapter, the starting page
 * and a TabLayoutMediator that names tabs through setTabTitle. Tapping the current tab again
 * broadcasts NOTIF_FRAGMENT_RESELECTED, which LegalFragmentBase uses to scroll to the top. While
 * resumed, a receiver waits for page change requests, such as the one a page's web client sends to
 * jump to the terms tab.
 */
package legal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.ViewManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dating.tindoo.app.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class LegalContainerFragment extends BaseFragment
{
    /* Fields */
    private TabLayout tabLayout;
    /**
     * Stays null when setupTabs returns early; selectionReceiver moves this pager.
     */
    private ViewPager2 pager;
    /**
     * Starting and current page index; it comes from the arguments or from a change broadcast.
     */
    private int selectedTab = 0;
    /**
     * Decides whether the pager has 2 or 3 pages and which titles the tabs show.
     */
    private boolean hasFaq = false;
    /**
     * Passed only to the terms page, which appends it to its URL.
     */
    private String anchor = null;

    /* Constructors and Initializers */
    public LegalContainerFragment()
    {
        super();
    }

    /**
     * The layout is always returned, even when setupTabs bails out and leaves the pager without an
     * adapter.
     */
    private View createView(final LayoutInflater inflater, final ViewGroup container)
    {
        final View legalFragmentView =
                inflater.inflate(R.layout.fragment_legal_container, container, false);

        setupTabs(legalFragmentView);

        return legalFragmentView;
    }

    private void setupTabs(@NonNull final View legalFragmentView)
    {
        // A finishing activity or a detaching fragment gets an empty layout with no tabs or pages.
        if (getActivity() == null || getActivity().isFinishing() ||
                getActivity().isDestroyed() || isDetached() || isRemoving())
        {
            return;
        }

        tabLayout = legalFragmentView.findViewById(R.id.legal_container_fragment_tab_layout);
        pager = legalFragmentView.findViewById(R.id.legal_container_fragment_view_pager);
        // Without a live main activity no adapter is set and the tab setup below is skipped.
        if (MainActivity.getInstance().isActivityAlive())
        {
            // The WeakReference is read at once while this fragment is still in use, so the
            // adapter is bound to this fragment.
            final LegalPagerAdapter adapter =
                    new LegalPagerAdapter((Fragment) new WeakReference<Fragment>(
                            this).get());
            pager.setAdapter(adapter);
        } else
        {
            return;
        }
        // Keeps one page on each side of the visible one alive.
        pager.setOffscreenPageLimit(1);
        // Jumps to the requested page without a scroll animation; a later tab comes from the
        // SELECTION_IDENTIFIER argument.
        pager.setCurrentItem(selectedTab, false);
        // A resource flag hides the tab indicator.
        if (!MyApplication.getInstance().getResources().getBoolean(R.bool.lov_tab_layout_enable_indicator))
        {
            tabLayout.setSelectedTabIndicator(null);
        }
        tabLayout.setEnabled(false);
        tabLayout.setSelected(false);

        // Titles are filled per position when the mediator attaches; attach needs the pager's
        // adapter set first.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> setTabTitle(tab, position));
        tabLayoutMediator.attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // Only a repeated tap on the selected tab sends this; plain selection changes do
                // nothing here.
                Intent intent = new Intent("NOTIF_FRAGMENT_RESELECTED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).
                        sendBroadcast(intent);
            }
        });
    }

    /**
     * Positions with no title get empty text; without hasFaq only 0 and 1 are named.
     */
    private void setTabTitle(TabLayout.Tab tab, int position)
    {
        String temp = "";
        if (!hasFaq)
        {
            switch (position)
            {
                case 0:
                    temp = getString(R.string.terms);
                    break;

                case 1:
                    temp = getString(R.string.privacy);
                    break;


                default:
                    break;
            }
        } else
        {
            switch (position)
            {
                case 0:
                    temp = getString(R.string.terms);
                    break;

                case 1:
                    temp = getString(R.string.privacy);
                    break;

                case 2:
                    // The third tab, only with hasFaq, is the imprint page.
                    temp = getString(R.string.imprint);
                    break;

                default:
                    break;
            }
        }
        tab.setText(temp);
    }

    /* Overrides */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState)
    {
        return createView(inflater, container);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so page change requests are acted on only
        // while this fragment is resumed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).
                unregisterReceiver(selectionReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).
                registerReceiver(selectionReceiver,
                        new IntentFilter("NOTIF_LEGALS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED"));
    }

    @Override
    public void setArguments(Bundle args)
    {
        // Any key that is missing keeps its field's current value.
        super.setArguments(args);
        if (args.containsKey("HAS_FAQ_IDENTIFIER"))
        {
            hasFaq = args.getBoolean("HAS_FAQ_IDENTIFIER");
            // The options menu is turned on only when the HAS_FAQ_IDENTIFIER key is present,
            // whatever its value.
            setHasOptionsMenu(true);
        }
        if (args.containsKey("SELECTION_IDENTIFIER"))
        {
            selectedTab = args.getInt("SELECTION_IDENTIFIER");
        }
        if (args.containsKey("ANCHOR"))
        {
            anchor = args.getString("ANCHOR");
        }
    }

    /* Class implementations */
    private final BroadcastReceiver selectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents without the index extra are ignored; the web client sends 0 to ask for the
            // terms tab.
            if (intent.hasExtra("SELECTION_IDENTIFIER"))
            {
                selectedTab = intent.getIntExtra("SELECTION_IDENTIFIER",
                        selectedTab);
                // Moves the pager straight to the new page without animation; selectedTab also
                // keeps the index.
                pager.setCurrentItem(selectedTab, false);
            }
        }
    };

    /**
     * Builds each page's fragment from the container's hasFaq and anchor fields, read each time a
     * page is made.
     */
    private class LegalPagerAdapter extends FragmentStateAdapter
    {
        public LegalPagerAdapter(@NonNull Fragment fragment)
        {
            super(fragment);
        }

        @Override
        public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position,
                                     @NonNull List<Object> payloads)
        {
            // Any failure while binding a page is reported and then swallowed, so the pager keeps
            // running.
            try
            {
                super.onBindViewHolder(holder, position, payloads);
            } catch (Throwable e)
            {
                ErrorReporter.report(e);
            }
        }

        // Returns a brand new Fragment to be displayed
        @Override
        public Fragment createFragment(int position)
        {
            if (!hasFaq)
            {
                switch (position)
                {
                    case 0:
                        // Only the terms page gets the anchor; privacy and imprint load their
                        // plain URLs.
                        return ViewManager.getInstance().createTermsFragment(null, anchor);
                    case 1:
                        return ViewManager.getInstance().createPrivacyFragment(null);

                    // With two pages, positions 0 and 1 are handled above.
                    default:
                        return ViewManager.getInstance().createImprintFragment(null);
                }
            } else
            {
                switch (position)
                {
                    case 0:
                        return ViewManager.getInstance().createTermsFragment(null, anchor);

                    case 1:
                        return ViewManager.getInstance().createPrivacyFragment(null);

                    case 2:
                        return ViewManager.getInstance().createImprintFragment(null);

                    default:
                        return ViewManager.getInstance().createImprintFragment(null);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Must match the titles in setTabTitle and the cases in createFragment: 2 pages, or 3
            // with imprint.
            if (!hasFaq)
            {
                return 2;
            } else
            {
                return 3;
            }
        }
    }

    @Override
    public void initToolbar()
    {
        // The title is set only when the base class has a toolbar.
        super.initToolbar();
        if (toolbar != null)
        {
            final String titleText = getString(R.string.legal_view_title);
            toolbar.setTitle(titleText);
        }
    }
}
