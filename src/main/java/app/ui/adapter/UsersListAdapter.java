/*
 * Feeds a RecyclerView with the user profiles of one list type, wrapping the profile rows in
 * optional search, header, footer, odd-padding and empty-state slots. getItemType maps each
 * adapter position to a slot kind, countExtraItems and countListItems size the list, and the bind
 * and id code shift positions back past the leading slots to index items. Updates go through
 * updateList: in async mode the primary executor copies the cached profiles into newItems,
 * DiffCallback compares them with items, and the main thread swaps the lists and dispatches the
 * result; in sync mode items is reloaded and notifyDataSetChanged is called. updateRunning and
 * pendingUpdateFlag allow one diff at a time and rerun once when calls arrive during it, and with
 * activity sorting a timer reruns the update when the smallest remaining last-action time runs
 * out.
 */
package app.ui.adapter;

import android.animation.AnimatorInflater;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import app.decoration.FooterActionListener;
import app.decoration.FooterViewHolder;
import app.decoration.HeaderViewHolder;
import app.decoration.UserProfileImageViewHolder;
import app.decoration.UserProfilePreviewViewHolder;

import app.search.SearchConfigViewHolder;

import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import app.notifications.MyNotificationManager;

import text.StringUtils;

import net.dorredex.lib.NetworkIdentity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type codes returned by getItemType; onCreateViewHolder and onBindViewHolder switch on
	 * them, and computeItemId maps each non-profile code to its own fixed negative id.
	 */
	private static final int ITEMVIEW_TYPE_NORMAL = 0;
	private static final int ITEMVIEW_TYPE_PADDING = 1;
	private static final int ITEMVIEW_TYPE_HEADER = 2;
	private static final int ITEMVIEW_TYPE_FOOTER = 3;
	private static final int ITEMVIEW_TYPE_IMAGE_LOADER = 4;
	private static final int ITEMVIEW_TYPE_EMPTYSTATE = 5;
	private static final int ITEMVIEW_TYPE_SEARCH = 6;

	/**
	 * The profile rows currently shown, without the extra slots. It is replaced only by
	 * applyDiffResult or the sync branch of updateList, and adapter positions map onto it after
	 * subtracting the leading slots.
	 */
	private final ArrayList<UserProfile> items = new ArrayList<>();
	/**
	 * Static, so it is shared by every adapter instance; it is added to nanoTime so that two
	 * fallback ids taken in the same tick still differ.
	 */
	public static long fallbackIdCounter = 0;
	private final DiffUtil.Callback diffCallback = new DiffCallback(this);
	/**
	 * Filled by calculateDiffAsync on the executor thread, read by DiffCallback as the new list,
	 * then copied into items on the main thread.
	 */
	private final ArrayList<UserProfile> newItems = new ArrayList<>();
	/**
	 * True from the moment updateList schedules a diff until applyDiffResult or the error path
	 * clears it; only the caller whose getAndSet saw false starts a run.
	 */
	private final AtomicBoolean updateRunning = new AtomicBoolean(false);
	/**
	 * Set when updateList is called while a diff is running, so that exactly one more run follows,
	 * however many calls were folded together.
	 */
	private final AtomicBoolean pendingUpdateFlag = new AtomicBoolean(false);
	/**
	 * Bound to the looper of the thread that builds the adapter; carries only the periodicUpdate
	 * timer.
	 */
	private final Handler handler = new Handler();
	/**
	 * The latest callback handed to updateList; a newer one replaces an older one that no diff has
	 * picked up yet, and it is posted after the next dispatched result.
	 */
	private Runnable pendingUpdate;
	/**
	 * -1 means no pending timer; otherwise the smallest non-negative value from
	 * Utils.getRemainingTimeMillis over the profiles, used as the timer delay in milliseconds.
	 */
	private long oldestActionTime = -1;
	/**
	 * 0 makes onCreateViewHolder and onBindViewHolder use the per-list full-width, half-width or
	 * flat layouts; other values keep the inflated layout.
	 */
	private int spanMode = 1;
	/**
	 * The count last returned to RecyclerView for items, including extras; countListItems holds it
	 * while the list shrinks until a full refresh.
	 */
	private int lastItemCount = 0;
	private int spacing = 0;
	private int imageSize = 0;
	private final boolean showEmptyState;
	private boolean hasHeader = false;
	private boolean hasFooter = false;
	private boolean hasEmptyFooter = false;
	private boolean hasOddPadding = false;
	private boolean showFooterButton = false;
	private boolean awaitingRefresh = false;
	private boolean skipHardwareBitmap = false;
	private boolean halfWidth = false;
	private boolean sortByActivity = true;
	private boolean asyncUpdates = true;
	private boolean showLoading = false;
	private String listTag;
	private String headerTitle;
	private String headerSubtitle;
	private String footerTitle;
	private FooterActionListener footerListener;
	private final Runnable deferredUpdate = this::calculateDiffAsync;
	private final Identifiers.UserListTypeIdentifier listType;
	/**
	 * Caps the profile rows shown when useFixedCount is set, the value is positive and not above
	 * the list size: with 4 and 10 profiles, 4 rows show; with 3 profiles, all 3 show.
	 */
	protected int fixedCount = 0;
	protected boolean useFixedCount = true;
	private final Runnable periodicUpdate = this::updateNow;

	public UsersListAdapter(@NonNull Identifiers.UserListTypeIdentifier type, boolean showEmptyState) {
		listType = type;
		this.showEmptyState = showEmptyState;
		// a search list always shows its search header at position 1 (getItemType)
		hasHeader = type == Identifiers.UserListTypeIdentifier.SEARCH;
		// RecyclerView throws if stable ids are switched once observers are registered, hence the
		// guard.
		if (!hasObservers()) {
			setHasStableIds(false);
		}
	}

	/**
	 * Non-profile slots get fixed negative ids. Profile rows step back past the search slot and
	 * the header, look the profile up in items and hash its slug to 64 bits. Without a profile or
	 * slug, a negative id from nanoTime plus the counter is returned, which differs on every call.
	 */
	private long computeItemId(final ArrayList<UserProfile> item_list, int pos) {
		final int itemType = getItemType(item_list, pos);
		switch (itemType) {
			case ITEMVIEW_TYPE_HEADER:
				return -1337;
			case ITEMVIEW_TYPE_FOOTER:
				return -1338;
			case ITEMVIEW_TYPE_EMPTYSTATE:
				return -1340;
			case ITEMVIEW_TYPE_PADDING:
				return -1339;
			case ITEMVIEW_TYPE_SEARCH:
				return -1336;
			default:
				// Example: a search list with header at position 5 reads items index 3; a plain
				// list with header at position 5 reads index 4.
				if (listType == Identifiers.UserListTypeIdentifier.SEARCH) {
					if (hasHeader) {
						pos -= 2;
					} else {
						pos -= 1;
					}
				} else if (hasHeader) {
					pos -= 1;
				}
				if (items.size() > pos) {
					final UserProfile up = items.get(pos);
					if (up != null) {
						final String str = up.getSlug();
						if (StringUtils.isNotEmpty(str)) {
							return NetworkIdentity.hash64(str);
						}
					}
				}
				fallbackIdCounter++;
				return -(System.nanoTime() + fallbackIdCounter);
		}
	}

	/**
	 * RADAR lists show a distance string; other lists show a relative time from the cached sort
	 * date for this list type, or null when the cache has no date.
	 */
	private String formatSubtitle(UserProfile user) {
		if (listType == Identifiers.UserListTypeIdentifier.RADAR) {
			return Utils.getStaggeredDistanceString(user.getDistance(), true, false);
		} else {
			Date serverNow = DataCachingManager.getInstance().getProfileSortDate(listType, user);
			return (serverNow != null) ? Utils.getRelativeTimeString(MainActivity.getInstance(), serverNow) : null;
		}
	}

	/**
	 * Runs on the main thread. items takes the new rows before dispatchUpdatesTo, so the binds
	 * triggered by the dispatch read the new profiles, and the timer is rescheduled from the
	 * oldestActionTime found in this run.
	 */
	private void applyDiffResult(@NonNull DiffUtil.DiffResult calcDiff, @Nullable Runnable rblTemp, @NonNull Handler mainHandler) {
		items.clear();
		items.addAll(newItems);
		Logger2.log("DiffUtilsUsersListAdapter", listTag + " rblUpdateListAndNotify post " + items.size());
		if (sortByActivity) {
			scheduleDelayedUpdate();
		}
		calcDiff.dispatchUpdatesTo(this);
		// The callback is posted, so it runs after RecyclerView has taken the updates.
		// pendingUpdate is cleared only if it still holds the same runnable, so a newer callback
		// set by updateList during the diff stays for the next run.
		if (rblTemp != null) {
			Logger2.log("DiffUtilsUsersListAdapter", listTag + " rblUpdateListAndNotify post rblTemp");
			mainHandler.post(rblTemp);
			if (pendingUpdate == rblTemp) {
				pendingUpdate = null;
			}
		} else {
			Logger2.log("DiffUtilsUsersListAdapter", listTag + " rblUpdateListAndNotify no post rblTemp");
		}
		// updateRunning is released only after the swap; a call folded in during the run then
		// starts one fresh diff against the new items.
		updateRunning.set(false);
		if (pendingUpdateFlag.getAndSet(false)) {
			updateList(null);
		}
	}

	/**
	 * Runs on the primary executor. pendingUpdate is read at the start, so a callback set later
	 * waits for the next run, and items stays untouched until the result reaches the main thread.
	 */
	private void calculateDiffAsync() {
		Logger2.log("DiffUtilsUsersListAdapter", listTag + " rblUpdateListAndNotify");
		try {
			Runnable rblTemp = pendingUpdate;
			if (sortByActivity) {
				oldestActionTime = -1;
			}
			newItems.clear();
			// Holds the monitor of the list returned by loadProfiles while copying; each profile
			// is cloned so the new list holds copies rather than the cache instances, and a failed
			// clone keeps the instance itself.
			synchronized (loadProfiles()) {
				for (UserProfile u : loadProfiles()) {
					if (sortByActivity) {
						// Same minimum search as the sync branch of updateList: the smallest
						// non-negative remaining time wins. Example: 30000, -5 and 12000 give
						// 12000, so the list updates again in 12 seconds.
						final long lastAction = Utils.getRemainingTimeMillis(u.updateAndGetLastActionDate());
						if (lastAction >= 0 && (oldestActionTime < 0 || oldestActionTime >= lastAction)) {
							oldestActionTime = lastAction;
						}
					}
					try {
						newItems.add((UserProfile) u.clone());
					} catch (CloneNotSupportedException ignored) {
						// fall back to the original instance
						newItems.add(u);
					}
				}
			}
			// DiffCallback compares items, sized through getItemCount, with newItems; this runs on
			// the executor thread.
			final DiffUtil.DiffResult calcDiff = DiffUtil.calculateDiff(diffCallback);
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			// dispatchUpdatesTo and the list swap must happen on the main thread, so both are
			// posted there.
			mainHandler.post(() -> applyDiffResult(calcDiff, rblTemp, mainHandler));
		} catch (Throwable t) {
			ErrorReporter.report(t);
			updateRunning.set(false);
			if (pendingUpdateFlag.getAndSet(false)) {
				new Handler(Looper.getMainLooper()).post(() -> updateList(null));
			}
		}
	}

	private static void openProfile(UserProfile user) {
		Utils.showUserProfileDefault(user.getSlug(), user.getUsername());
	}

	/**
	 * Posts the open through the item view, 150 ms later on low-memory devices and at once
	 * otherwise.
	 */
	private static void openProfileOnImageClick(UserProfileImageViewHolder holder, final UserProfile up, View v) {
		long delay = MyApplication.getInstance().isLowMemoryDevice() ? 150L : 0L;
		holder.itemView.postDelayed(() -> openProfile(up), delay);
	}

	/**
	 * Runs only through the prompt built in onBlockedItemClick; it passes the slug to
	 * DataService.blockUser2.
	 */
	private static void unblockProfile(UserProfile user) {
		DataService.getInstance().blockUser2(user.getSlug());
	}

	/**
	 * The runnable is handed to the args factory; the notification built from those args decides
	 * whether and when it runs.
	 */
	private static void onBlockedItemClick(final UserProfile user, View v) {
		final Runnable rblUnblock = () -> unblockProfile(user);
		final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().unblockProfilePromptArgs(user, rblUnblock);
		MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
	}

	/**
	 * Runs only through the prompt built in onGalleryItemClick and deletes gallery access for the
	 * slug.
	 */
	private static void removeGalleryAccess(UserProfile user) {
		DataService.getInstance().deleteGalleryAccess(user.getSlug());
	}

	/**
	 * Same pattern as onBlockedItemClick, with the revoke-gallery-access prompt.
	 */
	private static void onGalleryItemClick(final UserProfile user, View v) {
		final Runnable rblRemove = () -> removeGalleryAccess(user);
		final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().revokeGalleryAccessArgs(user, rblRemove);
		MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
	}

	private static void openProfileDirect(UserProfile user) {
		Utils.showUserProfileDefault(user.getSlug(), user.getUsername());
	}

	/**
	 * Same 150 ms low-memory delay as openProfileOnImageClick, posted on the row's item view.
	 */
	private static void onProfileItemClick(UserProfilePreviewViewHolder uph, final UserProfile up, View v) {
		Logger2.log("DiffUtilsUsersListAdapter", "favoritesClickDebug:     UsersListAdapter - OnClickListener() - onClick()");
		long delay = MyApplication.getInstance().isLowMemoryDevice() ? 150L : 0L;
		uph.itemView.postDelayed(() -> openProfileDirect(up), delay);
	}

	/**
	 * Counts the non-profile slots. With profiles: header, search slot, footer, and one padding
	 * slot when the shown row count is odd. Example: a search list with header, 5 profiles, a
	 * footer and odd padding gives 4. With no profiles and showEmptyState, it counts the empty
	 * tile, a footer if hasFooter or hasEmptyFooter, and padding if hasOddPadding.
	 */
	private int countExtraItems(final ArrayList<UserProfile> item_list) {
		int result = 0;
		if (hasHeader) {
			result++;
		}
		if (listType == Identifiers.UserListTypeIdentifier.SEARCH) {
			result++;
		}
		if (!item_list.isEmpty()) {
			if (hasFooter) {
				result++;
			}
			int lc = 0;
			// The shown row count honours the fixedCount cap, so parity follows what is displayed:
			// fixedCount 3 over 10 profiles adds padding.
			if (useFixedCount && fixedCount > 0 && fixedCount <= item_list.size()) {
				lc = fixedCount;
			} else {
				lc += item_list.size();
			}
			if (hasOddPadding && (lc % 2) != 0) {
				result++;
			}
			return result;
		} else if (showEmptyState) {
			result++;
			if (hasFooter || hasEmptyFooter) {
				result++;
			}
			if (hasOddPadding) {
				result++;
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * A footer counts as actionable only when a listener was set through setFooter.
	 */
	private boolean hasFooterData() {
		return footerListener != null;
	}

	/**
	 * Reports the count RecyclerView last saw while the profile list has shrunk, and posts one
	 * full notifyDataSetChanged instead. awaitingRefresh stops repeated posts and clears once the
	 * sizes match again. For example, with last count 12 and 2 extras, a list of 6 returns 12 once
	 * and schedules the refresh. Counting items also updates lastItemCount, so getItemCount has side
	 * effects; counting newItems does not.
	 */
	private int countListItems(final ArrayList<UserProfile> item_list) {
		final int extras = countExtraItems(item_list);
		if (item_list != items) {
			// The diff thread counts newItems: it must not change the count the list was last told.
			return ((useFixedCount && fixedCount > 0 && fixedCount <= item_list.size()) ? fixedCount : item_list.size()) + extras;
		}
		if (item_list == items && item_list.size() < (lastItemCount - extras) && !awaitingRefresh) {
			awaitingRefresh = true;
			new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
			return lastItemCount;
		} else if (item_list.size() == (lastItemCount - extras)) {
			awaitingRefresh = false;
		}
		lastItemCount = item_list.size() + extras;
		if (useFixedCount && fixedCount > 0 && fixedCount <= item_list.size()) {
			lastItemCount = fixedCount + extras;
		}
		return lastItemCount;
	}

	/**
	 * Body rows = total minus extras, never below 0. For items during a shrink the total is the
	 * held lastItemCount, so this can exceed items.size().
	 */
	private int getDataCount(final ArrayList<UserProfile> item_list) {
		return Math.max(countListItems(item_list) - countExtraItems(item_list), 0);
	}

	/**
	 * Calling this can post a notifyDataSetChanged and update lastItemCount through
	 * countListItems.
	 */
	@Override
	public int getItemCount() {
		return countListItems(items);
	}

	@Override
	public long getItemId(int position) {
		return computeItemId(items, position);
	}

	/**
	 * Resolution order: position 0 is the search slot or header, position 1 of a search list is
	 * its header, the last position is the footer when hasFooter, then odd padding, then the
	 * empty-state slots, then loader or normal rows. The footer checks compare with getItemCount,
	 * the count of items, whichever list is classified.
	 */
	int getItemType(final ArrayList<UserProfile> item_list, final int pos) {
		final int itemCount = getItemCount();
		final boolean isSearch = listType == Identifiers.UserListTypeIdentifier.SEARCH;
		if (pos == 0) {
			if (isSearch) { // searching
				return ITEMVIEW_TYPE_SEARCH;
			} else {
				if (hasHeader) {
					return ITEMVIEW_TYPE_HEADER;
				}
			}
		} else if (pos == 1 && isSearch) {
			return ITEMVIEW_TYPE_HEADER; // renders search header
		} else if (hasFooter && pos == (itemCount - 1)) {
			return ITEMVIEW_TYPE_FOOTER;
		} else if (hasOddPadding) {
			// Padding sits right after the last profile row. Example: plain list with header and 3
			// rows, padding at 4; search list with header and 3 rows, padding at 5.
			int lc = 0;
			if (useFixedCount && fixedCount > 0 && fixedCount <= item_list.size()) {
				lc = fixedCount;
			} else {
				lc += item_list.size();
			}
			if ((lc % 2) != 0) {
				if (hasHeader) {
					lc += 1;
				}
				if (pos == (isSearch ? lc + 1 : lc)) {
					return ITEMVIEW_TYPE_PADDING;
				}
			}
		}
		// With no profiles, the empty tile takes the first position after the leading slots, the
		// empty footer takes the last, and any other position renders as padding.
		if (showEmptyState && item_list.size() <= 0) {
			if (hasEmptyFooter && pos == (itemCount - 1)) {
				return ITEMVIEW_TYPE_FOOTER;
			} else if ((!hasHeader && !isSearch && pos == 0) || (hasHeader && !isSearch && pos == 1) || (hasHeader && isSearch && pos == 2)) {
				return ITEMVIEW_TYPE_EMPTYSTATE;
			}
			return ITEMVIEW_TYPE_PADDING;
		} else if (showLoading) {
			return ITEMVIEW_TYPE_IMAGE_LOADER;
		}
		return ITEMVIEW_TYPE_NORMAL;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemType(items, position);
	}

	/**
	 * RADAR lists with fewer than 6 profiles clear the returned list in place, so the empty state
	 * shows instead.
	 */
	public ArrayList<UserProfile> loadProfiles() {
		ArrayList<UserProfile> profiles = DataCachingManager.getInstance().getProfileList(listType);
		if (listType == Identifiers.UserListTypeIdentifier.RADAR && profiles.size() < 6) {
			profiles.clear();
		}
		return profiles;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final int itemViewType = getItemViewType(position);
		switch (itemViewType) {
			// Padding keeps an invisible card, so the cell still takes its space in the layout.
			case ITEMVIEW_TYPE_PADDING: {
				final UserProfilePreviewViewHolder ph = (UserProfilePreviewViewHolder) holder;
				if (listType != Identifiers.UserListTypeIdentifier.RADAR) {
					ph.subDetailText.setVisibility(View.GONE);
				}
				ph.cardWrapper.setVisibility(View.INVISIBLE);
				break;
			}
			case ITEMVIEW_TYPE_HEADER: {
				HeaderViewHolder hh = (HeaderViewHolder) holder;
				if (headerTitle != null && !headerTitle.isEmpty()) {
					hh.setHeader(headerTitle);
					if (headerSubtitle != null && !headerSubtitle.isEmpty()) {
						hh.setSubHeader(headerSubtitle);
					}
				}
				break;
			}
			case ITEMVIEW_TYPE_FOOTER: {
				FooterViewHolder fh = (FooterViewHolder) holder;
				// The footer title and action show when showFooterButton is set or the list is
				// empty; otherwise the footer is bound blank.
				if (showFooterButton || items.size() == 0) {
					fh.showFooter(footerTitle, footerListener);
				} else {
					fh.showFooter(null, null);
				}
				break;
			}
			case ITEMVIEW_TYPE_IMAGE_LOADER: {
				UserProfileImageViewHolder imageViewHolder = (UserProfileImageViewHolder) holder;
				// This branch subtracts only the header slot before indexing items.
				if (hasHeader) {
					position -= 1;
				}
				if (items.size() > position) {
					final UserProfile user = items.get(position);
					if (user != null) {
						imageViewHolder.itemView.setOnClickListener(v -> openProfileOnImageClick(imageViewHolder, user, v));
						imageViewHolder.circularWrapper.setVisibility(View.VISIBLE);
						// Avatars here load at a quarter of the display width, with the circular
						// wrapper as the loading view.
						final int sz = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
						final boolean isLocked = isProfileLocked(user);
						ImageHelper.getInstance().displayImageInImageView2(user.getAvatarImageUrl(), sz, true, false, isLocked, 0, imageViewHolder.previewImage, android.R.color.white, null, imageViewHolder.circularWrapper, null, null);
					}
				}
				break;
			}
			case ITEMVIEW_TYPE_SEARCH:
				break;
			case ITEMVIEW_TYPE_NORMAL:
			case ITEMVIEW_TYPE_EMPTYSTATE: {
				final UserProfilePreviewViewHolder uph = (UserProfilePreviewViewHolder) holder;
				// Every field is reset first, because a holder reused from another row would
				// otherwise keep its old text, image and animation.
				uph.loadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
				uph.loadingAnimation.setAlpha(1.0f);
				uph.loadingAnimation.setVisibility(View.VISIBLE);
				// Posted, so the animation update runs after this bind has returned.
				uph.loadingAnimation.post(new Runnable() {
						@Override
						public void run() {
							uph.updateLoadingAnimation();
						}
					});
				uph.similaritiesCounter.setText(null);
				uph.ageText.setText(null);
				uph.hometownText.setText(null);
				uph.nameText.setText(null);
				uph.subDetailText.setText(null);
				uph.profileImage.setImageDrawable(null);
				// The empty tile reuses the profile card: no click, no loader, no ripple, an
				// illustration chosen by list type and the empty-list strings. List types without
				// a case keep the cleared image.
				if (itemViewType == ITEMVIEW_TYPE_EMPTYSTATE) {
					uph.hideOnlineIndicator();
					uph.itemView.setOnClickListener(null);
					uph.loadingAnimation.setVisibility(View.GONE);
					uph.cardWrapper.setForeground(null);
					uph.hometownText.setVisibility(View.GONE);
					switch (listType) {
						case VISITORS:
							uph.profileImage.setImageResource(R.drawable.no_contacts_visitors);
							break;
						case LIKE:
						case BOOKMARK:
							uph.profileImage.setImageResource(R.drawable.no_contacts_likes);
							break;
						case LIKE_ME:
						case BOOKMARK_ME:
							uph.profileImage.setImageResource(R.drawable.no_contacts_like_mes);
							break;
						case MATCHES:
							uph.profileImage.setImageResource(R.drawable.no_contacts_matches);
							break;
						case RADAR:
							uph.profileImage.setImageResource(R.drawable.no_contacts_radar);
							break;
						case SEARCH:
							uph.profileImage.setImageResource(R.drawable.no_contacts_search);
							break;
						case GALLERY_ACCESS:
							uph.profileImage.setImageResource(R.drawable.no_contacts_access);
							break;
						case GALLERY_REQUEST:
							uph.profileImage.setImageResource(R.drawable.no_contacts_permissions);
							break;
					}
					uph.subDetailText.setVisibility(View.GONE);
					uph.setAgeText("", true);
					uph.ageText.setVisibility(View.INVISIBLE);
					uph.setNameText(MyApplication.getInstance().getString(R.string.empty_list_tile_header), false);
					uph.setHometownText(MyApplication.getInstance().getString(R.string.empty_list_tile_text), false);
					// The tile fades in over 200 ms after 2 s when online and after 4 s when
					// offline.
					long delay = ApiClient.getInstance().isOnline() ? 2000 : 4000;
					uph.itemView.setAlpha(0f);
					uph.itemView.animate().alpha(1f).setDuration(200).setStartDelay(delay);
					break;
				}
				// Profile rows get the ripple foreground that the empty-state branch clears.
				uph.cardWrapper.setForeground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.ripple_light, MainActivity.getInstance().getTheme()));
				// Same position shift as computeItemId: two slots for a search list with header,
				// one for search without header or a plain list with header.
				if (listType == Identifiers.UserListTypeIdentifier.SEARCH) {
					if (hasHeader) {
						position -= 2;
					} else {
						position -= 1;
					}
				} else if (hasHeader) {
					position -= 1;
				}
				if (items.size() > position && items.get(position) != null) {
					final UserProfile user = items.get(position);
					if (user != null) {
						// Locked profiles pad the text with one space on each side, so "name, 25"
						// becomes " name, 25 ".
						String ws = "";
						final boolean isLocked = isProfileLocked(user);
						if (isLocked) {
							ws = " ";
						}
						// Locked rows hide name and age and show both in the hometown line;
						// unlocked rows hide the hometown line instead.
						if (isLocked) {
							uph.nameText.setVisibility(View.GONE);
							uph.ageText.setVisibility(View.GONE);
							uph.setHometownText(ws + user.getUsername() + ", " + user.getAge() + ws, true);
						} else {
							uph.hometownText.setVisibility(View.GONE);
							uph.setNameText(ws + user.getUsername() + ws, true);
							uph.setAgeText(ws + ", " + user.getAge() + ws, true);
						}
						if (listType != Identifiers.UserListTypeIdentifier.RADAR) {
							uph.setSubDetail(formatSubtitle(user), true);
						} else {
							uph.subDetailText.setVisibility(View.GONE);
						}
						// spanmode and match list
						if (spanMode == 0 && listType == Identifiers.UserListTypeIdentifier.MATCHES) {
							final Resources r = MyApplication.getInstance().getResources();
							final int spc = r.getDimensionPixelSize(R.dimen.universal_margin_padding_small);
							// Flat match rows only move the age text down by the small margin and
							// hide the online indicator; all other rows bind online state from
							// slug and last action date.
							ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) uph.ageText.getLayoutParams();
							layoutParams.topMargin = spc;
							uph.hideOnlineIndicator();
						} else {
							uph.bind(false, user.getSlug(), user.updateAndGetLastActionDate());
						}
						// Blocked and gallery-access lists open a confirmation prompt on click;
						// other lists open the profile.
						if (listType == Identifiers.UserListTypeIdentifier.BLOCKED) {
							uph.itemView.setOnClickListener(v -> onBlockedItemClick(user, v));
						} else if (listType == Identifiers.UserListTypeIdentifier.GALLERY_ACCESS) {
							uph.itemView.setOnClickListener(v -> onGalleryItemClick(user, v));
						} else {
							uph.itemView.setOnClickListener(v -> onProfileItemClick(uph, user, v));
						}
						int imageDimensions = ImageHelper.getInstance().getDisplayWidth(halfWidth ? Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH : Identifiers.ImageWidthIdentifier.FULL_DISPLAY_WIDTH);
						ImageHelper.getInstance().displayImageInImageView2(user.getAvatarImageUrl(), imageDimensions, true, false, isLocked, 0, uph.profileImage, R.color.lov_color_redesign_deactivated, null, uph.loadingAnimation, null, null);
						// Blur radius is a quarter of the text size, e.g. 48 px text gives 12 px.
						// Mask filters draw only on software layers, and the else branch undoes
						// all of it because holders are reused between locked and unlocked rows.
						if (isLocked) {
							float textSize = uph.nameText.getTextSize();
							float radius = (float) (textSize / 4d);
							BlurMaskFilter blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
							uph.nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							uph.nameText.getPaint().setMaskFilter(blurFilter);
							uph.nameText.setAlpha(.8f);
							uph.hometownText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							uph.hometownText.getPaint().setMaskFilter(blurFilter);
							uph.hometownText.setAlpha(.8f);
						} else {
							uph.nameText.setLayerType(View.LAYER_TYPE_NONE, null);
							if (uph.nameText.getPaint() != null) {
								uph.nameText.getPaint().setMaskFilter(null);
							}
							uph.nameText.setAlpha(1.f);
							uph.hometownText.setLayerType(View.LAYER_TYPE_NONE, null);
							if (uph.hometownText.getPaint() != null) {
								uph.hometownText.getPaint().setMaskFilter(null);
							}
							uph.hometownText.setAlpha(1.f);
						}
					}
					uph.cardWrapper.setVisibility(View.VISIBLE);
				} else {
					// A position with no profile behind it keeps its cell but shows no card.
					uph.cardWrapper.setVisibility(View.INVISIBLE);
				}
				break;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		switch (viewType) {
			case ITEMVIEW_TYPE_HEADER: {
				final View view = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.list_header_item_without_background, parent, false);
				return new HeaderViewHolder(view);
			}
			case ITEMVIEW_TYPE_FOOTER: {
				final View view = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.list_footer_item_without_background, parent, false);
				FooterViewHolder fp = new FooterViewHolder(view);
				// flatten the footer button elevation up to API 27
				if (showFooterButton && Build.VERSION.SDK_INT <= 27) {
					// The button height shrinks by twice the elevation dimension while elevation
					// is set to 0 and a state-list animator is applied.
					fp.footerButton.getLayoutParams().height = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_button_height) - (MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_button_elevation) * 2);
					fp.footerButton.setCbElevation(0.f);
					fp.footerButton.setLayerType(View.LAYER_TYPE_NONE, null);
					fp.footerButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(MyApplication.getInstance(), R.drawable.statelist_elevation));
				}
				return fp;
			}
			case ITEMVIEW_TYPE_IMAGE_LOADER: {
				final View view = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.userprofile_image_preview_item, parent, false);
				UserProfileImageViewHolder ivh = new UserProfileImageViewHolder(view);
				// Image and wrapper take the square imageSize; the wrapper padding adds the image
				// border width to spacing, so the border sits inside the wrapper.
				ivh.previewImage.getLayoutParams().width = imageSize;
				ivh.circularWrapper.getLayoutParams().width = imageSize;
				ivh.previewImage.getLayoutParams().height = imageSize;
				ivh.circularWrapper.getLayoutParams().height = imageSize;
				ivh.previewImage.setPadding(spacing, spacing, spacing, spacing);
				int ip = spacing + ivh.previewImage.getBorderWidth();
				ivh.circularWrapper.setPadding(ip, ip, ip, ip);
				if (skipHardwareBitmap) {
					ivh.previewImage.setTag(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
				}
				// EYECATCHER images use the highlighted background and accent-one border, with
				// shadows tinted the same colour on API 28 and later; others get accent two and
				// transparent shadows.
				if (listType == Identifiers.UserListTypeIdentifier.EYECATCHER) {
					ivh.previewImage.setBackgroundResource(R.drawable.circle_white_civ_highlighted);
					final int c = MyApplication.getInstance().getColor(R.color.lov_color_redesign_accent_one);
					ivh.previewImage.setBorderColor(c);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						ivh.previewImage.setOutlineAmbientShadowColor(c);
						ivh.previewImage.setOutlineSpotShadowColor(c);
					}
				} else {
					ivh.previewImage.setBackgroundResource(R.drawable.circle_white_civ);
					final int c = MyApplication.getInstance().getColor(R.color.lov_color_redesign_accent_two);
					ivh.previewImage.setBorderColor(c);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						ivh.previewImage.setOutlineAmbientShadowColor(Color.TRANSPARENT);
						ivh.previewImage.setOutlineSpotShadowColor(Color.TRANSPARENT);
					}
				}
				return ivh;
			}
			// Covers normal, padding and empty-state rows, which all use the profile card layout.
			default:
				final View view = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.userprofile_preview_item, parent, false);
				final UserProfilePreviewViewHolder uh = new UserProfilePreviewViewHolder(view);
				if (spanMode == 0) {
					if (listType == Identifiers.UserListTypeIdentifier.MATCHES) {
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						uh.itemView.setLayoutParams(lp);
						uh.cardWrapper.setRadius(0f);
						uh.cardWrapper.setCardElevation(0f);
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) uh.cardWrapper.getLayoutParams();
						params.setMargins(0, 0, 0, 0);
					} else if (halfWidth) { // half screen width
						final Resources r = MyApplication.getInstance().getResources();
						final float s = Utils.dpToPx((float) 20);
						// Example: 1080 px screen, 20 dp = 60 px at 3x density and spacing 12 give
						// (1080 - 60) / 2 - 12 = 498 px, with the name capped at 323 px.
						final float w = ((r.getDisplayMetrics().widthPixels - s) / 2f) - spacing;
						uh.itemView.getLayoutParams().width = (int) w;
						uh.nameText.setMaxWidth((int) (w * .65f));
					} else {
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						uh.itemView.setLayoutParams(lp);
					}
				}
				// Tags the image view with the skip-hardware-bitmap string resource.
				if (skipHardwareBitmap) {
					uh.profileImage.setTag(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
				}
				return uh;
			// Switch labels match by value, so this case is reached even though it follows
			// default.
			case ITEMVIEW_TYPE_SEARCH: {
				final SearchConfigViewHolder sh = new SearchConfigViewHolder(LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.user_list_search_config_item, parent, false));
				return sh;
			}
		}
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// Only profile cards hold a Lottie loader; its composition and both images are dropped so
		// a recycled holder keeps no old drawable.
		if (holder instanceof UserProfilePreviewViewHolder) {
			final UserProfilePreviewViewHolder uh = (UserProfilePreviewViewHolder) holder;
			Drawable currentDrawable = uh.loadingAnimation.getDrawable();
			if (currentDrawable instanceof LottieDrawable) {
				LottieDrawable drawable = (LottieDrawable) currentDrawable;
				drawable.clearComposition();
			}
			uh.loadingAnimation.setImageDrawable(null);
			uh.profileImage.setImageDrawable(null);
		}
	}

	/**
	 * Only LIKE_ME and VISITORS rows can be locked, each by the unlock state of its own page;
	 * every other list type returns false.
	 */
	public boolean isProfileLocked(final UserProfile user) {
		switch (listType) {
			case LIKE_ME:
				return !DataCachingManager.getInstance().isProfileUnlockedForPage(user.getSlug(), Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST);
			case VISITORS:
				return !DataCachingManager.getInstance().isProfileUnlockedForPage(user.getSlug(), Identifiers.PageIdentifier.PAGE_VISITORS_LIST);
		}
		return false;
	}

	/**
	 * After this, updateList reloads items and calls notifyDataSetChanged on the calling thread
	 * instead of computing a diff.
	 */
	public void disableAsyncUpdates() {
		this.asyncUpdates = false;
	}

	/**
	 * Stops the activity timer from being set on later updates; a timer already posted still
	 * fires.
	 */
	public void disableSortByActivity() {
		this.sortByActivity = false;
	}

	public int getExtraCount() {
		return countExtraItems(items);
	}

	/**
	 * Uses getItemCount, so during a shrink it reports the held count minus extras.
	 */
	public int getBodyItemCount() {
		return Math.max(getItemCount() - getExtraCount(), 0);
	}

	public boolean isFooterShown() {
		return hasFooter;
	}

	public boolean isHeaderShown() {
		return hasHeader;
	}

	/**
	 * Empty tiles always return true; padding and profile rows return by position parity. Example:
	 * plain list with header, position 1 gives true and 2 false; search list with header, position
	 * 2 gives true and 3 false.
	 */
	public boolean isFullWidthPosition(int position) {
		int viewTypeItem = getItemViewType(position);
		switch (viewTypeItem) {
			case ITEMVIEW_TYPE_EMPTYSTATE:
				return true;
		}
		if (getItemViewType(position) == ITEMVIEW_TYPE_PADDING || getItemViewType(position) == ITEMVIEW_TYPE_NORMAL) {
			if (listType == Identifiers.UserListTypeIdentifier.SEARCH) {
				return (hasHeader && position % 2 == 0) || (!hasHeader && position % 2 != 0);
			}
			return (hasHeader && position % 2 != 0) || (!hasHeader && position % 2 == 0);
		}
		return false;
	}

	/**
	 * The base class forwards to the two-argument bind; any throwable there is reported and the
	 * row is left as it was.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
		try {
			super.onBindViewHolder(holder, position, payloads);
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
	}

	public void setHalfWidth(final boolean flag) {
		this.halfWidth = flag;
	}

	/**
	 * The old timer is removed first so at most one is pending; with -1 no new one is posted.
	 */
	void scheduleDelayedUpdate() {
		handler.removeCallbacks(periodicUpdate);
		if (oldestActionTime >= 0) {
			handler.postDelayed(periodicUpdate, oldestActionTime);
		}
	}

	/**
	 * Clears only updateRunning; pendingUpdateFlag and pendingUpdate stay as they are.
	 */
	public void resetUpdateFlag() {
		updateRunning.set(false);
	}

	public void setListTag(String tag) {
		this.listTag = tag;
	}

	/**
	 * Also sets hasEmptyFooter, which adds a footer slot when the list is empty and showEmptyState
	 * is on.
	 */
	public void setFooter(String footerTitle, FooterActionListener footerListener) {
		this.footerTitle = footerTitle;
		this.footerListener = footerListener;
		this.hasEmptyFooter = true;
	}

	public void setShowFooterButton(boolean showFooterButton) {
		this.showFooterButton = showFooterButton;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setFixedCount(boolean useFixedCount, int fixedCount) {
		this.useFixedCount = useFixedCount;
		this.fixedCount = fixedCount;
	}

	public void setSpanMode(int spanMode) {
		this.spanMode = spanMode;
	}

	public void setSkipHardwareBitmap(boolean flag) {
		this.skipHardwareBitmap = flag;
	}

	/**
	 * Target of the periodicUpdate timer; it goes through updateList like any other caller.
	 */
	public void updateNow() {
		updateList(null);
	}

	public void updateList(@Nullable final Runnable rblTemp) {
		if (asyncUpdates) {
			if (rblTemp != null) {
				pendingUpdate = rblTemp;
			}
			// getAndSet makes the check and the claim one atomic step, so two callers cannot both
			// schedule a diff; the loser sets the flag.
			if (!updateRunning.getAndSet(true)) {
				pendingUpdateFlag.set(false);
				Logger2.log("DiffUtilsUsersListAdapter", listTag + " shouldSkipUpdateCalculations set to true. " + (rblTemp != null));
				Utils.getPrimaryExecutor().schedule(deferredUpdate, 0, TimeUnit.MILLISECONDS);
			} else {
				pendingUpdateFlag.set(true);
				Logger2.log("DiffUtilsUsersListAdapter", listTag + " no updateListAndNotify");
			}
		} else {
			// The sync path keeps the cache instances without cloning and takes no lock on the
			// cached list.
			items.clear();
			if (sortByActivity) {
				oldestActionTime = -1;
				for (final UserProfile u : loadProfiles()) {
					final long lastAction = Utils.getRemainingTimeMillis(u.updateAndGetLastActionDate());
					if (lastAction >= 0 && (oldestActionTime < 0 || oldestActionTime >= lastAction)) {
						oldestActionTime = lastAction;
					}
					items.add(u);
				}
				scheduleDelayedUpdate();
			} else {
				items.addAll(loadProfiles());
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * The old list is the shown items, sized through getItemCount, and the new list is newItems.
	 * Sizing the new list leaves lastItemCount at the shown count until the result is dispatched.
	 */
	private static class DiffCallback extends DiffUtil.Callback {
		private final UsersListAdapter adapter;

		public DiffCallback(final @NonNull UsersListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getOldListSize() {
			return adapter.getItemCount();
		}

		@Override
		public int getNewListSize() {
			return adapter.countListItems(adapter.newItems);
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			final int oldItemViewType = adapter.getItemViewType(oldItemPosition);
			final int newItemViewType = adapter.getItemType(adapter.newItems, newItemPosition);
			if (!(oldItemViewType == newItemViewType)) {
				return false;
			}
			switch (newItemViewType) {
				case ITEMVIEW_TYPE_NORMAL:
				case ITEMVIEW_TYPE_IMAGE_LOADER:
					if (adapter.listType == Identifiers.UserListTypeIdentifier.SEARCH) {
						if (adapter.hasHeader) {
							oldItemPosition -= 2;
						} else {
							oldItemPosition -= 1;
						}
						if (adapter.hasHeader) {
							newItemPosition -= 2;
						} else {
							newItemPosition -= 1;
						}
					} else {
						if (adapter.hasHeader) {
							oldItemPosition -= 1;
						}
						if (adapter.hasHeader) {
							newItemPosition -= 1;
						}
					}
					if ((oldItemPosition < adapter.items.size()) && (newItemPosition < adapter.newItems.size())) {
						final UserProfile oldItem = adapter.items.get(oldItemPosition);
						final UserProfile newItem = adapter.newItems.get(newItemPosition);
						return oldItem.equals(newItem, false, true);
					}
					return false;
				case ITEMVIEW_TYPE_FOOTER:
					// the footer changes when the list body switches between empty and filled
					if (adapter.hasFooterData() && !adapter.showFooterButton && adapter.getBodyItemCount() == 0 && adapter.getDataCount(adapter.newItems) > 0) {
						return false;
					} else if (adapter.getBodyItemCount() > 0 && adapter.getDataCount(adapter.newItems) == 0) {
						return false;
					}
			}
			// Header, search, padding and empty-state slots of the same type never rebind through
			// the diff.
			return true;
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			final int oldItemViewType = adapter.getItemViewType(oldItemPosition);
			final int newItemViewType = adapter.getItemType(adapter.newItems, newItemPosition);
			if (!(oldItemViewType == newItemViewType)) {
				return false;
			}
			switch (newItemViewType) {
				case ITEMVIEW_TYPE_NORMAL:
				case ITEMVIEW_TYPE_IMAGE_LOADER:
					if (adapter.listType == Identifiers.UserListTypeIdentifier.SEARCH) {
						if (adapter.hasHeader) {
							oldItemPosition -= 2;
						} else {
							oldItemPosition -= 1;
						}
						if (adapter.hasHeader) {
							newItemPosition -= 2;
						} else {
							newItemPosition -= 1;
						}
					} else {
						if (adapter.hasHeader) {
							oldItemPosition -= 1;
						}
						if (adapter.hasHeader) {
							newItemPosition -= 1;
						}
					}
					if ((oldItemPosition < adapter.items.size()) && (newItemPosition < adapter.newItems.size())) {
						final String oldSlug = adapter.items.get(oldItemPosition).getSlug();
						return oldSlug != null && oldSlug.equals(adapter.newItems.get(newItemPosition).getSlug());
					}
					return false;
				default:
					Logger2.log("DiffUtilsUsersListAdapter", "newItemViewType: " + newItemViewType);
			}
			return true;
		}

		@Nullable
		@Override
		public Object getChangePayload(int oldItemPosition, int newItemPosition) {
			// No payload, so each changed row gets a full onBindViewHolder.
			return null;
		}
	}
}
