/*
 * Hosts the settings screen as a ViewPager2 with a linked TabLayout, backed by an adapter that
 * reports a single page, the app settings fragment. onCreate creates one AppSettingsPresenter and
 * hands it to the page fragments. Restored child fragments get it in onCreate, and pages the
 * adapter builds later get it in createFragment. The page instances are held in fields so each is
 * made once. useTabs returns true, so onCreateView takes the pager path and the options menu is
 * enabled. While this screen is resumed the window pans for the soft keyboard instead of resizing,
 * and the legal menu item opens the imprint page.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.settings.AppSettingsContract;
import app.settings.AppSettingsFragment;
import app.settings.AppSettingsPresenter;
import notifications.NotificationSettingsFragment;

import dating.tindoo.app.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SettingsContainerFragment extends BaseFragment {
	boolean needsRefresh = false;
	private View rootView;
	/**
	 * Created in onCreate, which the fragment lifecycle runs before onCreateView, so it is set by
	 * the time the adapter's createFragment runs.
	 */
	private AppSettingsPresenter callbacks;
	private AppSettingsFragment preferencesFragment;
	private NotificationSettingsFragment notificationsFragment;

	private ViewPager2 viewPager;
	private TabLayout tabLayout;

	private class SettingsPagerAdapter extends FragmentStateAdapter {

		public SettingsPagerAdapter(Fragment fragment) {
			super(fragment);
		}

		@Override
		public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull List<Object> payloads) {
			// A failure while binding a page is passed to ErrorReporter and swallowed, leaving
			// that page unbound instead of crashing the pager.
			try {
				super.onBindViewHolder(holder, position, payloads);
			} catch (Throwable t) {
				ErrorReporter.report(t);
			}
		}
		@Override
		public int getItemCount() {
			// With a count of one, position 0 is the only one requested, so the pager shows just
			// the app settings page and one tab.
			return 1;
		}

		@Override
		public Fragment createFragment(int position) {

			switch (position) {
				case 0:
					// Page fragments are kept in fields and reused, so the presenter is attached
					// when each page is first created, or in onCreate for restored pages.
					if (preferencesFragment == null) {
						preferencesFragment = (AppSettingsFragment) ViewManager.getInstance().createAppSettingsFragment(null);

						preferencesFragment.setPresenter(callbacks);
					}

					return preferencesFragment;
				case 1:
					if (notificationsFragment == null) {
						notificationsFragment = (NotificationSettingsFragment) ViewManager.getInstance().createNotificationSettingsFragment(null);
						notificationsFragment.setCallbacks(callbacks);
					}

					return notificationsFragment;
				default:
					break;
			}

			return null;
		}
	}

	private boolean useTabs() {
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_container, container, false);

		if (useTabs()) {
			tabLayout = rootView.findViewById(R.id.settings_container_fragment_tabLayout);
			viewPager = rootView.findViewById(R.id.settings_container_fragment_viewPager);

			if (MainActivity.getInstance().isActivityAlive()) {
				// If the activity is not alive, no adapter is set, and the adapter check below
				// then skips attaching the tab mediator.
				SettingsPagerAdapter adapter = new SettingsPagerAdapter(new WeakReference<>(this).get());
				viewPager.setAdapter(adapter);
			}

			// Set default page
			viewPager.setOffscreenPageLimit(1);
			viewPager.setCurrentItem(0);

			// ViewPager2's first child is its inner RecyclerView. Turning off over-scroll there
			// removes the edge effect when swiping past either end.
			if ((viewPager.getChildCount() > 0) && (viewPager.getChildAt(0) != null)) {
				viewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
			}

			// Tab synchronization with viewpager2
			if (viewPager.getAdapter() != null) {
				// The mediator calls setTabTitle for each adapter position to label the tabs, and
				// keeps the selected tab in step with the current page.
				new TabLayoutMediator(tabLayout, viewPager,
						(tab, position) -> setTabTitle(tab, position)
				).attach();
			}
		} else {
			rootView.findViewById(R.id.settings_container_fragment_tabLayout).setVisibility(View.GONE);
			rootView.findViewById(R.id.settings_container_fragment_viewPager).setVisibility(View.GONE);
			rootView.findViewById(R.id.settings_container_fragment_custom_layout_container).setVisibility(View.VISIBLE);

			{
				FragmentManager fragmentManager = getChildFragmentManager();

				Bundle params = new Bundle();
				params.putBoolean(Identifiers.ParameterKeysIdentifiers.param1.name(), false);

				preferencesFragment = (AppSettingsFragment) ViewManager.getInstance().createAppSettingsFragment(params);

				preferencesFragment.setPresenter(callbacks);

				if ((preferencesFragment != null) && !preferencesFragment.isAdded()) {
					if (MainActivity.getInstance().isActivityAlive()) {
						fragmentManager.beginTransaction().replace(R.id.settings_container_fragment_custom_layout_container, preferencesFragment).commit();
					}
				}
			}

		}

		return rootView;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (useTabs()) {
			setHasOptionsMenu(true);
		}

		// Create callbacks
		callbacks = new AppSettingsPresenter();

		// Pages restored after recreation are found here and given the new presenter. Filling the
		// fields makes createFragment return these instances instead of building duplicates.
		for (Fragment child : getChildFragmentManager().getFragments()) {
			if (child instanceof AppSettingsFragment) {
				preferencesFragment = (AppSettingsFragment) child;
				preferencesFragment.setPresenter(callbacks);
			} else if (child instanceof NotificationSettingsFragment) {
				notificationsFragment = (NotificationSettingsFragment) child;
				notificationsFragment.setCallbacks(callbacks);
			}
		}
	}

	private void refreshContent() {
	}

	private void releaseContent() {
	}

	@Override
	public void onResume() {
		super.onResume();

		needsRefresh = false;

		refreshContent();

		ViewManager.getInstance().hideLoadingSymbol2();

		if (getActivity() != null) {
			// ADJUST_PAN applies only while this screen is resumed; onPause puts ADJUST_RESIZE
			// back when the screen is left.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	@Override
	public void onPause() {
		releaseContent();

		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		super.onPause();
	}

	private final BroadcastReceiver settingsChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The page and its presenter may each still be missing, so both are checked before the
			// presenter is asked to reload settings.
			if (preferencesFragment != null) {
				AppSettingsContract stuff = preferencesFragment.getPresenter();
				if (stuff != null)
					stuff.refreshSettings();
			}
		}
	};

	private void setTabTitle(TabLayout.Tab tab, int position) {
		switch (position) {
			case 0:
				tab.setText(getString(R.string.settings_tabview_tab_title_app));
				break;

			case 1:
				tab.setText(getString(R.string.settings_tabview_tab_title_notifications));
				break;

			default:
				// Positions without a title get an empty label.
				tab.setText("");
				break;
		}
	}

	@Override
	public void initToolbar() {
		super.initToolbar();

		// toolbar comes from the base class and may be null here.
		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.settings_tabview_view_title));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (useTabs()) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				try {
					// A failed inflation is ignored, which leaves the menu without the legal item;
					// the null check below allows for that.
					inflater.inflate(R.menu.menu_settings, menu);
				} catch (Exception exception) {
				}

				MenuItem legalMenuItem = menu.findItem(R.id.menu_settings_legal);
				if (legalMenuItem != null) {
					if (legalMenuItem.getIcon() != null) {
						// mutate gives this item its own drawable state, so the white tint does
						// not change other uses of the same icon resource.
						Drawable helpIconDrawable = legalMenuItem.getIcon().mutate();
						helpIconDrawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
					}
				}
			}
		}

		onMenuCreated(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_settings_legal) {
			ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_Legal_Imprint, null);
		}

		// Every item, the legal one included, is also passed to the base handler, and its result
		// is returned.
		return super.onOptionsItemSelected(item);
	}
}
