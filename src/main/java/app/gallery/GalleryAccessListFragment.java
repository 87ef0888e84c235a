/*
 * Shows the gallery-access profiles as a two-column grid that is fed from the DataCachingManager
 * cache and filled page by page through DataService. onResume attaches the broadcast receivers,
 * the container listener and the swipe listener, then calls checkForListUpdate. That method binds
 * the adapter and either requests the first page or refreshes the adapter, fading the list in when
 * needed. The scroll listener requests further pages, and requestFinishedReceiver records the
 * returned offset, stops the spinners and runs the check again. onCreateView must run before
 * onResume, because both recyclerView and swipeRefreshLayout are read there.
 */
package app.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import java.io.Serializable;

public class GalleryAccessListFragment extends BaseFragment
{
	// Main
	private UsersListAdapter adapter = null;
	private MyRecyclerView recyclerView = null;
	private UserListAdapter userList = null;
	/**
	 * True while the list is hidden for, or running, the fade started by checkForListUpdate. While
	 * it is set, checkForListUpdate leaves the alpha to the animation instead of jumping to 1.
	 */
	private boolean isAnimating = false;
	private View rootView = null;

	// List type
	private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.GALLERY_ACCESS;

	// Pause & Resume
	@Override
	public void onResume()
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     onResume()");
		// Listeners are registered before checkForListUpdate issues a request, so its finished or
		// error broadcast reaches this fragment.
		attachListeners3();
		super.onResume();

		// Refreshing the list
		if (this.adapter != null)
		{
			this.adapter.updateNow();
		}
		checkForListUpdate(true);
	}
	@Override
	public void onPause()
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     onPause()");
		detachListeners3();

		// A fade cut short by pause would otherwise leave isAnimating true. That would stop
		// checkForListUpdate from setting alpha to 1.
		this.isAnimating = false;

		if (this.adapter != null)
		{
			this.adapter.resetUpdateFlag();
		}
		super.onPause();
	}

	// Lifecycle
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		this.isAnimating = false;
		if (this.adapter != null)
		{
			this.adapter.resetUpdateFlag();
		}
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     onCreateView()");

		rootView = inflater.inflate(R.layout.fragment_gallery_access_list, container, false);

		// Setting up MyRecyclerView
		recyclerView = rootView.findViewById(R.id.gallery_access_list_recyclerview);
		// The list starts invisible. checkForListUpdate or fadeInRunnable makes it visible.
		recyclerView.setAlpha(0);
		// Two spans in a vertical grid; the scroll listener below reads positions from this same
		// manager.
		MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);

		recyclerView.addItemDecoration(new UsersListItemDecoration(MyApplication.getInstance(), 0));
		// Item changes may change the list's size, so RecyclerView must not assume a fixed size.
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				// Copied into a local so the null check and the count below use the same adapter.
				UsersListAdapter presumedAdapter = adapter;

				if (presumedAdapter == null)
				{
					return;
				}
				final int currentLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
				final int itemsCount = presumedAdapter.getItemCount();
				// Threshold example: 20 items gives 6, 45 items gives 31, and 100 items gives
				// round(100 × 0.8) = 80.
				int loadingThreshold = 0;

				// The next page is requested once the user scrolls past this position
				if (itemsCount <= 30)
				{
					loadingThreshold = 6;
				}
				else if (itemsCount <= 60)
				{
					loadingThreshold = 31;
				}
				else
				{
					double percentageVisibleItems = 0.8;
					loadingThreshold = ((int) Math.round(itemsCount * percentageVisibleItems));
				}

				// Only a change of the last visible position is evaluated, so repeated scroll
				// callbacks at the same position cannot trigger another request.
				if (lastVisiblePosition != currentLastVisibleItemPosition)
				{
					lastVisiblePosition = currentLastVisibleItemPosition;
					// The body item count serves as the offset of the next page. It is compared
					// with lastRequestOffset, which comes from the last finished request, so the
					// same offset is not asked for twice in a row.
					final int offset = adapter.getBodyItemCount();
					if ((currentLastVisibleItemPosition >= loadingThreshold) &&
					        lastRequestOffset != offset)
					{
						Logger2.debug("GalleryAccessListFragment", "lazyLoadingDebug:     onScrolled() - currentLastVisibleItemPosition " + currentLastVisibleItemPosition + " with itemsCount = " + itemsCount + " loadingThreshold = " + loadingThreshold);

						// A cache marked for refresh is reloaded from offset 0 instead of being
						// extended.
						if (DataCachingManager.getInstance().isListNeedsRefresh(listType))
						{
							requestList(0);
						}
						else
						{
							final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
							// findFirstVisibleItemPosition returns -1 (NO_POSITION) when nothing
							// is laid out, and no page is requested in that case.
							if (firstVisibleItemPosition >= 0)
							{
								requestList(offset);
							}
						}
					}
				}
			}
		});

		// Used by attachListeners3, so it has to be assigned before onResume.
		swipeRefreshLayout = rootView.findViewById(R.id.gallery_access_list_swipe_to_refresh_widget);
		return rootView;
	}

	// Methods
	private void attachListeners3()
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     attachListeners()");
		// Event Buses
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(listChangedReceiver, new IntentFilter("NOTIF_CACHED_GALLERY_ACCESS_PROFILES_LIST_CHANGED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(requestFinishedReceiver, new IntentFilter("NOTIF_API_GET_GALLERY_ACCESS_PROFILES_LIST_REQUEST_FINISHED"));
		// The same receiver listens for a second action. detachListeners3 needs only one
		// unregisterReceiver call for it, because that call removes the receiver from every
		// filter.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(listChangedReceiver, new IntentFilter("NOTIFAPI_CREATE_GALLERY_REQUEST_REQUEST_FINISHED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(requestErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

		// Static hook on the container fragment. It is set only while this fragment is resumed and
		// cleared in detachListeners3, so the container never calls into a paused fragment.
		GalleryAccessAndRequestsContainerFragment.galleryAccessListListener = status -> GalleryAccessListFragment.this.onListStatusChanged(status);

		// Swipe To Refresh
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				GalleryAccessListFragment.this.onRefreshRequested();
			}
		});
	}
	private void detachListeners3()
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     detachListeners()");
		// Event Buses
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(listChangedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestFinishedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestErrorReceiver);

		// Cleared so the static field no longer points at this paused fragment.
		GalleryAccessAndRequestsContainerFragment.galleryAccessListListener = null;

		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setOnRefreshListener(null);
			// Stops a spinner that would otherwise keep turning after a pause.
			swipeRefreshLayout.setRefreshing(false);
		}
	}
	private void initListAdapter()
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     _initListAdapter()");
		if (this.adapter == null)
		{
			Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     - _initListAdapter() - _usersListAdapter == null");
			this.adapter = new UsersListAdapter(this.listType, true);
			this.adapter.setListTag("GalleryAccessListFragment");
			this.adapter.updateNow();
		}

		// Covers a new recyclerView after view recreation as well as a recyclerView bound to some
		// other adapter.
		if (recyclerView.getAdapter() == null || recyclerView.getAdapter() != this.adapter)
		{
			Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
			recyclerView.setAdapter(this.adapter);
		}
	}
	private void checkForListUpdate(boolean refreshAdapter)
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     checkForListUpdate()");
		// The same guard used by the receivers: nothing is done once the activity is finishing or
		// the fragment is leaving.
		if (getActivity() == null || getActivity().isFinishing() ||
		        isDetached() || isRemoving())
		{
			return;
		}
		this.initListAdapter();
		// A missing cached list or one flagged for refresh is reloaded from offset 0. The adapter
		// refresh below runs only when the cache holds a list, so the size() call there has a
		// non-null list to read.
		if (DataCachingManager.getInstance().getProfileList(this.listType) == null ||
		        DataCachingManager.getInstance().isListNeedsRefresh(this.listType))
		{
			Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     _checkForListUpdate() - list is null or must be refreshed()");
			this.requestList(0);
		}
		else
		{
			if (this.isGalleryAccessPageActive())
			{
				Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
				if (recyclerView != null && recyclerView.getAdapter() != null)
				{
					// With refreshAdapter false, a list that is already cached and current is left
					// untouched.
					if(refreshAdapter)
					{
						if (this.adapter != null && this.adapter == recyclerView.getAdapter())
						{
							int recyclerViewFirstVisibleItemPosition = -1;
							// GridLayoutManager extends LinearLayoutManager, so it is tested
							// first. Both branches read the first completely visible position,
							// which stays -1 when none is found.
							if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
							{
								recyclerViewFirstVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
							}
							else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
							{
								recyclerViewFirstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
							}
							// Updated directly with no fade when the list is mid-fade (alpha
							// strictly between 0 and 1), or when items are laid out and the cache
							// is empty or the adapter already has body items. A fresh view at
							// alpha 0 with nothing laid out gives -1 and takes the fade path
							// below.
							if ((recyclerView.getAlpha() != 0 && recyclerView.getAlpha() != 1) ||
							        (recyclerViewFirstVisibleItemPosition >= 0 &&
							                (!(DataCachingManager.getInstance().getProfileList(this.listType).size() > 0) ||
							                        this.adapter.getBodyItemCount() != 0)))
							{
								if (!this.isAnimating)
								{
									recyclerView.setAlpha(1f);
								}
								this.adapter.updateNow();
							}
							else
							{
								// Hide the list and fade it in once the adapter has been updated
								this.isAnimating = true;
								recyclerView.setAlpha(0f);
								this.adapter.updateList(this.fadeInRunnable);
							}
						}
					}
				}
			}
		}
	}
	private void requestList(int offset)
	{
		Logger2.debug("GalleryAccessListFragment","GalleryAccessListDebug:     requestList(offset = " + offset + ")");
		DataService dataService = DataService.getInstance();

		// Offset 0 shows the loading symbol only while the gallery-access page is current.
		// Otherwise it falls to the next branch and loads without the symbol, because 0 is below
		// 60.
		if (offset == 0 && this.isGalleryAccessPageActive())
		{
			ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
			dataService.loadGalleryAccessUsers(30, offset);
		}
		else if (offset <= 1010)
		{
			if (offset >= 60)
			{
				ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
			}
			dataService.loadGalleryAccessUsers(30, offset);
		}
	}
	private boolean isGalleryAccessPageActive()
	{
		return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_GALLERY_ACCESS_LIST;
	}
	private void onListStatusChanged(final int status)
	{
		// Only status 1 does anything: it scrolls the list back to the top.
		if (status == 1)
		{
			this.scrollRecyclerToTop(this.recyclerView);
		}
	}
	private void onRefreshRequested()
	{
		if (MainActivity.getInstance().hasCompletedFirstRun())
		{
			swipeRefreshLayout.setRefreshing(false);
		}
		else if (this.adapter != null)
		{
			this.requestList(0);
		}
	}

	// DATA RECEIVERS
	private final BroadcastReceiver listChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (getActivity() == null || getActivity().isFinishing() ||
			        isDetached() || isRemoving())
			{
				return;
			}
			final Serializable dataExtra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
			boolean shouldRefreshList = true;

			// The list is reloaded for any extra except GALLERY_ACCESS_LIST_LAST_ACTION_DATE,
			// including a missing extra or one of another type.
			if (dataExtra instanceof LastActionSourceIdentifier)
			{
				if ((LastActionSourceIdentifier) dataExtra == LastActionSourceIdentifier.GALLERY_ACCESS_LIST_LAST_ACTION_DATE)
				{
					shouldRefreshList = false;
				}
			}
			if (shouldRefreshList)
			{
				GalleryAccessListFragment.this.checkForListUpdate(true);
			}
		}
	};
	/**
	 * Last visible position seen by the scroll listener; a page request is considered only when
	 * this changes.
	 */
	private int lastVisiblePosition = 0;
	/**
	 * Offset reported by the last finished request, with 0 when the intent carries none; the
	 * scroll listener compares the next offset against it.
	 */
	private int lastRequestOffset = 0;
	private final BroadcastReceiver requestErrorReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (getActivity() == null || getActivity().isFinishing() ||
			        isDetached() || isRemoving())
			{
				return;
			}
			DataServiceGlobals.RequestIdentifier requestIdentifier = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
			// Errors for other request types are ignored; only this list's request stops the swipe
			// spinner.
			if (requestIdentifier == DataServiceGlobals.RequestIdentifier.GALLERY_ACCESS_PROFILES_LIST)
			{
				if (swipeRefreshLayout != null)
				{
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	};
	private final BroadcastReceiver requestFinishedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (getActivity() == null || getActivity().isFinishing() ||
			        isDetached() || isRemoving())
			{
				return;
			}
			// Stored before the check below so that the scroll listener compares against the
			// offset just loaded.
			lastRequestOffset = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);

			if (swipeRefreshLayout != null)
			{
				swipeRefreshLayout.setRefreshing(false);
			}
			ViewManager.getInstance().hideLoadingSymbol2();
			// refreshAdapter is true whenever userList is null or holds no data items.
			checkForListUpdate(GalleryAccessListFragment.this.userList == null ||
			        GalleryAccessListFragment.this.userList.getDataItemCount() == 0);
		}
	};
	private final Runnable fadeInRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Start delay in milliseconds before the fade: 50, or 100 on low-memory devices,
			// followed by a 200 ms fade to full opacity.
			long duration = 50;
			if (MyApplication.getInstance().isLowMemoryDevice())
			{
				duration = 100;
			}

			if (recyclerView != null && MainActivity.getInstance().isActivityAlive())
			{
				// setListener replaces any listener left on this view's animator, so only this
				// fade's start and end change isAnimating.
				recyclerView.animate().alpha(1f).setStartDelay(duration).setDuration(200).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(@NonNull Animator animation)
					{
						super.onAnimationEnd(animation);
						isAnimating = false;
					}

					@Override
					public void onAnimationStart(@NonNull Animator animation)
					{
						super.onAnimationStart(animation);
						isAnimating = true;
					}
				});
			}
			else
			{
				// When there is no view or live activity, the flag is still cleared so a later
				// checkForListUpdate can set the alpha to 1.
				isAnimating = false;
			}
		}
	};
}
