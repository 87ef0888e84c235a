/*
 * Drives a single chat conversation screen: it shows the cached message list for one partner slug,
 * lets the user compose text, pick a camera or gallery image or choose a sticker, and sends these
 * through DataService after checking the block, ignore and price rules. The screen layout is a
 * MotionLayout whose constraint sets map one-to-one to LayoutStateIdentifier values; clicks, back
 * presses and keyboard events set desiredLayoutState and call startLayoutTransition, and the
 * transition listener records the state reached in currentLayoutState. Data arrives asynchronously
 * as local broadcasts, registered in onResume through attachListeners and removed in onPause
 * through detachListeners, and these update the list, toolbar, sticker pager and input state. The
 * draft text and the previewed sticker code are written to DataCachingManager in onPause and
 * restored on the next resume.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.CircularCounterView;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.GameConfig;
import com.example.myapp.HandlerManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.PerformanceSettings;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundConstraintLayout;
import com.example.myapp.Shared.CustomBackgroundImageButton;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.Shared.ResultAction;
import com.example.myapp.StickerItem;
import com.example.myapp.StickerManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyLinearLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.constants.Identifiers;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.adapter.ChatGalleryAdapter;
import app.ui.adapter.MessagesListAdapter;
import app.ui.adapter.StickerAdapter;
import app.ui.adapter.StickerGroupIconsAdapter;
import app.ui.adapter.ViewPagerViewAdapter;
import dating.tindoo.app.R;
import app.userprofile.GalleryItemListener;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import net.dorredex.lib.NetworkUtils;
import app.notifications.MyNotificationManager;
import text.StringUtils;
import app.transform.SharpenTransformation;
import app.transform.XbrzTransformation;

import org.springframework.http.HttpStatus;

/**
 * toolbar, keyboardVisible and keyboardHeight are used throughout but not declared here, so they
 * come from BaseFragment; onKeyboardShown and onKeyboardHidden override its keyboard hooks.
 */
public class ChatviewRedesignedFragment extends BaseFragment {
	//statics
	public static boolean sendButtonSpamProtectionActive;
	/**
	 * Static queue of marketing messages that is read only in onStop: when a fragment showing the
	 * fixed help slug is removed, the entries whose campaign is active are shown fullscreen.
	 * Whenever a fragment is removed while entries are queued, the queue is cleared, and being
	 * static it is shared by every instance.
	 */
	public static final ArrayList<MarketingMessageContent> pendingMarketingMessages = new ArrayList<>();
	/**
	 * Set by initStickerViews when StickerManager exists but its first group has no items yet;
	 * getStickerFinishedReceiver then rebuilds the sticker views, and a rebuild that finds
	 * stickers clears the flag again.
	 */
	public static boolean stickersLoadPending = false;
	/**
	 * True from purchaseStickerPack until a finished or failed BuySticker broadcast arrives; while
	 * it is set, onStickerSelected ignores taps, so a second purchase can't be started on top of
	 * the first.
	 */
	public static boolean stickerPurchasePending = false;

	//views
	private MyRecyclerView messagesRecyclerView;
	/**
	 * Reverse layout: adapter position 0 is drawn at the bottom, so scrolling to position 0 shows
	 * the newest end, and the lazy loader watches the last visible position to fetch older pages.
	 */
	private MyLinearLayoutManager messagesLayoutManager;
	/**
	 * Created once per view in initListAdapter and dropped in onDestroyView; the receivers and
	 * callbacks check it for null because broadcasts can arrive before or after that window.
	 */
	private MessagesListAdapter messagesAdapter;
	private ImageView stickerPreviewImage;
	/**
	 * A single PhotoView serves both the preview of a picked image and the fullscreen view of a
	 * message image; it also carries the Picasso Target as its tag (see getTarget).
	 */
	private PhotoView mediaPreviewImage;
	private ProgressBar mediaPreviewProgressBar;
	/**
	 * Root MotionLayout; each LayoutStateIdentifier maps to one of its constraint sets through
	 * getConstraintId.
	 */
	private MotionLayout rootMotionLayout;
	/**
	 * Options toggle button; it is disabled together with the input while a pending message blocks
	 * the chat.
	 */
	private CustomBackgroundConstraintLayout toggleOptionsButtonBackground;
	private ImageView toggleOptionsButtonIcon;
	private CustomBackgroundImageButton cameraButton;
	private CustomBackgroundImageButton galleryButton;
	private CustomBackgroundImageButton showStickersButton;
	private CustomBackgroundConstraintLayout messageInputBackground;
	/**
	 * Shown when a partner message arrives while the user is scrolled away from the newest end;
	 * messagesScrollListener hides it again once position 0 is the first visible item.
	 */
	private TextView newMessageBadge;
	private EditText messageInput;
	/**
	 * Shows the letter count computed in updateMessagePrice; a click on it closes the options bar.
	 */
	private CircularCounterView charCounter;
	/**
	 * Hidden for the fixed help slug; for others it is VISIBLE while sending is possible and
	 * INVISIBLE, still taking its space, while it isn't. It starts GONE in onCreateView.
	 */
	private CustomBackgroundConstraintLayout priceCounterWrapper;
	private TextView priceCounterText;
	private CustomBackgroundImageButton sendMessageButton;
	private MyRecyclerView stickerGroupRecyclerView;
	private StickerGroupIconsAdapter stickerGroupAdapter;
	private ViewPager stickersViewPager;
	private ViewPagerViewAdapter stickersPagerAdapter;
	/**
	 * Set by blockUnblockFinishedReceiver and consumed at the start of onResume, which then
	 * returns early and skips the rest of its setup.
	 */
	private boolean pendingBlockStateRefresh;
	/**
	 * Set by the layout listener in onCreateView when the list is shorter than both the root and
	 * its parent; onTransitionStarted uses it to give the list WRAP_CONTENT height again.
	 */
	private boolean isMessagesListShrunk;
	/**
	 * Partner slug read from the fragment arguments; it is the key for every cache lookup,
	 * broadcast filter and request, and can be null until the arguments are read.
	 */
	private String userToChatWithSlug;
	private String userToChatWithDisplayName;
	/**
	 * Full partner profile from DataCachingManager; null until cached or delivered through
	 * userProfileChangedReceiver, and the send click does nothing while it is null.
	 */
	private UserProfile userToChatWith;
	private View rootView;
	/**
	 * Main-thread handler used for the delayed online-status refresh; each updateToolbarValues
	 * call and detachListeners clear its queue.
	 */
	private Handler uiHandler;
	/**
	 * Hidden and disabled as soon as the menu is created, and set to null in onDestroyOptionsMenu.
	 */
	private MenuItem rightToolbarMenuItem;
	private MyRecyclerView galleryRecyclerView;
	private ChatGalleryAdapter galleryAdapter;

	//variables
	private final boolean legacyStickerFlag = false;
	/**
	 * Last visible position seen by the lazy-load scroll listener; a page request is only
	 * considered when this changes, so repeated scroll events at the same position don't fire
	 * repeated requests.
	 */
	private int lastVisibleItemPosition = 0;
	/**
	 * Offset timestamp of the last received page, 0 for the first page; compared with the cached
	 * getLastdate so the same older page isn't requested twice.
	 */
	private long lastUsedOffsetTimestamp = 0L;
	/**
	 * True while a recent pending dispatch message exists; onViewClicked then ignores every click
	 * and updateSendButtonState keeps the send button disabled.
	 */
	private boolean pendingMessageBlocksInput = false;
	/**
	 * Becomes true after the first jump to the newest message; the lazy loader waits for it, and
	 * later first-page arrivals skip the auto-scroll in media or background states.
	 */
	private boolean initialMessagesScrolled = false;
	private boolean listenersAttached = false;
	/**
	 * Source URI of the image being prepared: the camera output URI returned when the camera is
	 * launched, or the URI of a gallery result.
	 */
	private Uri tempMediaUri = null;
	/**
	 * File URI of the resized JPEG that will actually be sent; while it is non-null a media
	 * message is selected, which changes the price, the send button and the send path.
	 */
	private Uri currentlySelectedMediaUri = null;
	/**
	 * Which source the current image came from, so retryPickingImage repeats it; hideMediaPreview
	 * resets it to true.
	 */
	private boolean lastImagePickedFromGallery = true;
	/**
	 * Starts at -3, a value no measured height takes, so the first layout pass always counts as a
	 * height change.
	 */
	private int lastMessagesListHeight = -3;
	// sticker group of the last sent sticker, used to restore the sticker page
	private int sentStickerGroupIndex = -1;
	/**
	 * Pair of group index and sticker index; index 1 other than -1 means a sticker is chosen,
	 * which counts toward price and send-button state. Not final because
	 * resumeConsideringUserProfileLoaded replaces the array.
	 */
	private int[] selectedStickerPosition = {-1, -1};
	/**
	 * Group and sticker currently in the preview; the send click sends this sticker when both are
	 * set, and onPause saves its code with the draft.
	 */
	private final int[] previewedStickerPosition = {-1, -1};
	/**
	 * Group and sticker the user wanted to buy; used after the purchase to move the pager and open
	 * the preview.
	 */
	private final int[] pendingStickerPurchasePosition = {-1, -1};
	/**
	 * Lets checkPendingStickerPurchase try a pending purchase at most twice before dropping it.
	 */
	private boolean stickerPurchaseRetried = false;
	/**
	 * True between onTransitionStarted and onTransitionCompleted; clicks, back presses and new
	 * transitions are ignored while it is set, and onPause resets it.
	 */
	private final AtomicBoolean transitionInProgress = new AtomicBoolean(false);
	/**
	 * Last constraint set the MotionLayout completed, as recorded by transitionListener.
	 */
	private LayoutStateIdentifier currentLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
	/**
	 * Target state requested by UI actions; any difference from currentLayoutState means a
	 * transition is still owed, for example one deferred until the keyboard has closed.
	 */
	private LayoutStateIdentifier desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
	/**
	 * State before the last completed transition; the first-page scroll checks it so the list
	 * doesn't jump while a media preview is being left.
	 */
	private LayoutStateIdentifier previousLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;

	//broadcast listeners
	private final BroadcastReceiver cachedMessagesChangedReceiver = new BroadcastReceiver() {
		// Registered for both the cached-list-changed and the marked-as-read actions. A String
		// extra limits the refresh to this conversation's slug; a broadcast without it is treated
		// as the whole cache being cleared, so the block state and the list are refreshed in
		// either case.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
				return;
			}

			if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String) {
				String slug = (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
				Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _handleCachedConversationMessagesListChanged() - changed Conversation with slug " + slug);
				if (slug != null && !slug.isEmpty() && slug.equals(userToChatWithSlug)) {
					checkIfChatIsBlockedByPendingMessages();
					checkForListUpdate();
				}
			} else {
				Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _handleCachedConversationMessagesListChanged() - cachedListWasCompletelyCleared");
				checkIfChatIsBlockedByPendingMessages();
				checkForListUpdate();
			}
		}
	};
	/**
	 * Reacts to a socket message only when no conversation is cached for this slug or the
	 * message's conversation id matches the cached one; it then marks the conversation read and,
	 * 500 ms later, either scrolls or shows the new-message badge.
	 */
	private final BroadcastReceiver socketMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
				return;
			}

			Logger2.log("ChatviewRedesignedFragment", "newMessageBadgeDebug:      - _handleSocketMessageReceived() - calling _handleMarkingConversationAsReadByMe()");

			if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof MessageStructure) {
				final MessageStructure newMessage = (MessageStructure) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

				if (newMessage != null) {
					final ConversationMessagesResponse conversationContent = DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug);
					if (conversationContent == null || newMessage.getConversationId() == conversationContent.getId()) {
						handleMarkingConversationAsReadByMe();

						// delayed, so the scroll does not interfere with the list update
						toolbar.postDelayed(() -> handleScrollForNewMessage(newMessage.isMaster()), 500L);
					}
				}
			}
		}
	};
	/**
	 * A typing signal for this slug refreshes the adapter through updateListAndNotify3(false),
	 * without any scrolling.
	 */
	private final BroadcastReceiver profileWritingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
				return;
			}

			Logger2.log("ChatviewRedesignedFragment", "writingAnimationDebug:      - _handleSocketProfileWritingReceived()");

			if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String) {
				String slug = (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
				Logger2.log("ChatviewRedesignedFragment", "hidingNewestMessageDebug:      - _handleSocketProfileWritingReceived() - writingProfilesSlug = " + slug);

				if (slug != null && !slug.isEmpty() && slug.equals(userToChatWithSlug) && messagesAdapter != null) {
					Logger2.log("ChatviewRedesignedFragment", "newMessageAdapterLoopDebug:      - _handleSocketProfileWritingReceived() | calling updateListAndNotify(false)");
					messagesAdapter.updateListAndNotify3(false);
				}
			}
		}
	};
	/**
	 * Successful text send: re-enables the input that sendMessage greyed out, deletes the cached
	 * draft and scrolls to the newest message after 500 ms. On Android 13 and later it also asks
	 * for notification permission once, the first time, remembered in SharedPreferencesManager.
	 */
	private final BroadcastReceiver sendMessageFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
				return;
			}

			if (messageInput != null) {
				messageInput.getText().clear();

				Utils.setViewAlpha(messageInput, 1.0f);
				messageInput.setClickable(true);
				messageInput.setFocusableInTouchMode(true);
				messageInput.setFocusable(true);
				messageInput.requestFocus();
			}

			if (userToChatWithSlug != null) {
				DataCachingManager.getInstance().removeProfileLabels(userToChatWithSlug); //delete the cached draft message
			}
			//make sure that the newly sent message becomes visible
			scheduleScrollToEndOfMessages(true, 500L);

			// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
			// versions skip the request.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
						!SharedPreferencesManager.getInstance().wasNotificationPermissionRequested()) {
					MainActivity.getInstance().handleNotificationPermissionRequest(AnalyticsService.EventCodes.firstCode);
					SharedPreferencesManager.getInstance().setNotificationPermissionRequested(true);
				}
			}
		}
	};
	/**
	 * Successful sticker send: besides the input reset also done for text, it closes the sticker
	 * preview with the group reset and, 700 ms later, moves the pager back to the group of the
	 * sent sticker.
	 */
	private final BroadcastReceiver stickerSendFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
				return;
			}

			// restore the sticker page of the sent sticker
			HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().chatHandler).postDelayed(() -> {
						try {
							// sentStickerGroupIndex is set by the send click; -1 means there is no
							// page to restore. It is reset afterwards so a later broadcast doesn't
							// jump again, and exceptions from views released by onDestroyView are
							// swallowed.
							if (sentStickerGroupIndex != -1) {
								stickersViewPager.setCurrentItem(sentStickerGroupIndex);
							}
							selectedStickerPosition[0] = sentStickerGroupIndex;
							sentStickerGroupIndex = -1;
						} catch (Exception ignored) {
						}
					}, 700L
			);

			hideStickerPreview(true);

			if (messageInput != null) {
				messageInput.getText().clear();

				Utils.setViewAlpha(messageInput, 1.0f);
				messageInput.setClickable(true);
				messageInput.setFocusableInTouchMode(true);
				messageInput.setFocusable(true);
				messageInput.requestFocus();
			}

			if (userToChatWithSlug != null) {
				DataCachingManager.getInstance().removeProfileLabels(userToChatWithSlug); //delete the cached draft message
			}
			//make sure that the newly sent message becomes visible
			scheduleScrollToEndOfMessages(true, 500L);
		}
	};

	/**
	 * Page of messages from the API, ignored unless its slave profile slug matches this chat. The
	 * offset timestamp extra is remembered for the lazy loader; 0 marks the first page, after
	 * which the list jumps to the newest message 10 ms later.
	 */
	private final BroadcastReceiver conversationMessagesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
				return;
			}

			Logger2.log("ChatviewRedesignedFragment", "messagesScrollDebug:      - _handleConversationMessagesListReceived()");
			Logger2.log("ChatviewRedesignedFragment", "ConversationMessagesDebug:      - _handleConversationMessagesListReceived()");
			if (intent != null && intent.hasExtra("FLIRTDS_NOTIF_Param_Data") &&
					(intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof ConversationMessagesResponse)) {
				Logger2.log("ChatviewRedesignedFragment", "messagesScrollDebug:      - _handleConversationMessagesListReceived() - has extra");
				ConversationMessagesResponse conversationsReplyMessages = (ConversationMessagesResponse) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
				if (conversationsReplyMessages.getSlaveProfile() != null && userToChatWithSlug.equals(conversationsReplyMessages.getSlaveProfile().getSlug())) {
					Logger2.log("ChatviewRedesignedFragment", "messagesScrollDebug:      - _handleConversationMessagesListReceived() - is same profile");

					ViewManager.getInstance().hideLoadingSymbol2();

					if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
						lastUsedOffsetTimestamp = intent.getLongExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0L);
						Logger2.log("ChatviewRedesignedFragment", "lazyLoadingDebug3:     _handleConversationMessagesListReceived() - _lastUsedOffsetTimestamp = " + lastUsedOffsetTimestamp);
						//the first page of messages was received
						if (lastUsedOffsetTimestamp == 0L) {
							//now scroll to end of messages
							HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().chatHandler2).postDelayed(new Runnable() {
										@Override
										public void run() {
											// After the first scroll has happened, a later first
											// page must not move the list while the app is in the
											// background or an options bar with media, a media
											// preview, or a transition into one is showing.
											if (initialMessagesScrolled && (!MainActivity.getInstance().isInForeground() || previousLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED ||
													previousLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD ||
													currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED ||
													currentLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED ||
													currentLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD ||
													desiredLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED ||
													desiredLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD)) {
												return;
											}

											Logger2.log("ChatviewRedesignedFragment", "messagesScrollDebug:    Runnable scrollToEndOfMessages()" + previousLayoutState);

											scrollToEndOfMessages(false);
											initialMessagesScrolled = true;
										}
									}
									, 10L);
						}
					}

					Logger2.log("ChatviewRedesignedFragment", "messagesMarkAsReadDebug:      - _handleConversationMessagesListReceived() - calling _handleMarkingConversationAsReadByMe()");
					// Read marking runs after every matching page, so messages loaded later are
					// counted too.
					handleMarkingConversationAsReadByMe();
				}
			}
		}
	};
	/**
	 * Profile details arrived or changed. If the cache still has no profile for this slug, the
	 * details are requested again; otherwise the profile, the gallery, the toolbar (after 300 ms,
	 * or 500 ms on low-memory devices) and the avatar in the list are updated. Unlike most
	 * receivers, it checks only detached and removing, not a finishing activity.
	 */
	private final BroadcastReceiver userProfileChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _userProfileDetailsReceiver");
			if (isDetached() || isRemoving()) {
				return;
			}

			if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
				Serializable intentSerializable = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

				if (intentSerializable instanceof String) {
					String changedUsersSlug = (String) intentSerializable;

					if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty() && userToChatWithSlug.equals(changedUsersSlug)) {
						UserProfile userProfile = DataCachingManager.getInstance().getUserProfileBySlug(userToChatWithSlug);
						if (userProfile == null) {
							DataService.getInstance().requestProfileDetails(userToChatWithSlug, false);
						} else {
							userToChatWith = userProfile;

							initGalleryAdapter();
							updateGalleryMenuItem(true);

							Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(() -> {
								updateToolbarValues();
							}, MyApplication.getInstance().isLowMemoryDevice() ? 500L : 300L);

							//update the avatar image in the messages list
							if (userToChatWith != null && userToChatWith.getAvatarImage() != null && messagesAdapter != null) {
								messagesAdapter.updateUserProfileImageUrl(userToChatWith.getAvatarImage().getUrl());
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Refreshes the toolbar's online status when the partner's last-action time changes.
	 */
	private final BroadcastReceiver lastActionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger2.log("ChatviewRedesignedFragment", "voteDebug:    _handleUserProfileChanged - onReceive");
			if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || rootView == null) {
				return;
			}
			String recentlyActiveProfileSlug = null;
			if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && (intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String)) {
				recentlyActiveProfileSlug = (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
			}

			if (userToChatWithSlug != null && userToChatWithSlug.equals(recentlyActiveProfileSlug)) {
				updateToolbarValues();
			}
		}
	};
	/**
	 * Sticker pack purchase finished: the sticker views are rebuilt, the group icon selection
	 * refreshed and the pager moved to the bought group. If the first rebuild throws, an error
	 * notification is shown and the exception reported.
	 */
	private final BroadcastReceiver buyStickerFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				initStickerViews();
			} catch (Exception e) {
				Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _handleBuyStickerPackFinished - calling makeStickersNotFoundNotification()");
				makeStickersNotFoundNotification();

				ErrorReporter.logException(e);
			}

			if (stickerGroupAdapter != null) {
				stickerGroupAdapter.refreshSelection();
			}

			if (pendingStickerPurchasePosition[0] != -1) {
				stickersViewPager.setCurrentItem(pendingStickerPurchasePosition[0]);
			}

			initStickerViews();

			ViewManager.getInstance().hideLoadingSymbol2();
		}
	};

	/**
	 * Stickers delivered: the views are rebuilt only if an earlier initStickerViews found none; a
	 * BuySticker result also lifts the purchase lock.
	 */
	private final BroadcastReceiver getStickerFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestIdentifier notifParamID = (RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

			if (stickersLoadPending) {
				initStickerViews();
			}

			if (notifParamID == RequestIdentifier.BuySticker) {
				stickerPurchasePending = false;
			}
		}
	};
	/**
	 * Central API error handler. A 403 on a text or sticker send shows the blocked or the ignored
	 * notification, chosen from the cached block and ignore lists, and returns to the
	 * conversations list. Other errors except 402 show a general error for the listed requests,
	 * skipping 409 on gallery creation and 404 on gallery responses. Send errors always re-enable
	 * the input that sendMessage or sendSticker greyed out.
	 */
	private final BroadcastReceiver requestErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RequestIdentifier notifParamID = (RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
			HttpStatus notifParamErrorCode = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");

			// Clears the loading symbol shown by requestConversationMessages.
			if (notifParamID == RequestIdentifier.ChatMessages || notifParamID == RequestIdentifier.ChatConversation) {
				ViewManager.getInstance().hideLoadingSymbol2();
			}

			if (notifParamID == RequestIdentifier.BuySticker) {
				stickerPurchasePending = false;
			}

			if ((notifParamID == RequestIdentifier.CHAT_SEND_TEXT_MESSAGE || notifParamID == RequestIdentifier.CHAT_SEND_STICKER_MESSAGE) &&
					userToChatWith != null && (notifParamErrorCode == HttpStatus.FORBIDDEN)) {
				ViewManager.getInstance().hideKeyboard();

				if (DataCachingManager.getInstance().isBlockedSlug(userToChatWithSlug)) {
					MyNotificationManager.getInstance().showErrorNotificationWithIdentifier(MainActivity.getInstance().getString(R.string.message_send_failed_is_blocked_notif_header),
							MainActivity.getInstance().getString(R.string.message_send_failed_is_blocked_notif_text), null);
				} else if (DataCachingManager.getInstance().isIgnoredSlug(userToChatWithSlug)) {
					HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedPassiveArgs(userToChatWith);
					MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
				}

				ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
			} else if (notifParamErrorCode != HttpStatus.PAYMENT_REQUIRED) {
				if ((notifParamID == RequestIdentifier.CHAT_SEND_TEXT_MESSAGE || notifParamID == RequestIdentifier.CHAT_SEND_STICKER_MESSAGE ||
						notifParamID == RequestIdentifier.BuySticker || notifParamID == RequestIdentifier.GetStickers ||
						(notifParamID == RequestIdentifier.CREATE_GALLERY_REQUEST && notifParamErrorCode != HttpStatus.CONFLICT) ||
						(notifParamID == RequestIdentifier.RESPOND_TO_GALLERY_REQUEST && notifParamErrorCode != HttpStatus.NOT_FOUND) ||
						notifParamID == RequestIdentifier.ChatMessages ||
						(notifParamID == RequestIdentifier.UserProfileDetails && userToChatWith == null))) {
					Logger2.log("ChatviewRedesignedFragment", "ChatErrorDebug:      - _handleApiError - showGeneralErrorNotification() - requestIdentifier = " + notifParamID.name());
					MyNotificationManager.getInstance().showGeneralErrorNotification2();
				}
			}

			if (notifParamID == RequestIdentifier.CHAT_SEND_TEXT_MESSAGE || notifParamID == RequestIdentifier.CHAT_SEND_STICKER_MESSAGE) {
				//the message was declined by the server, so the input is enabled again
				Utils.setViewAlpha(messageInput, 1.0f);
				messageInput.setClickable(true);
				messageInput.setFocusableInTouchMode(true);
				messageInput.setFocusable(true);
				messageInput.requestFocus();
			}
		}
	};
	/**
	 * Registered in onCreateView rather than in attachListeners, so it also hears results while
	 * the fragment is paused. For this partner, with a true extra and no ViewManager transition
	 * running, it only sets pendingBlockStateRefresh for the next onResume.
	 */
	private final BroadcastReceiver blockUnblockFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached()) {
				return;
			}

			if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String) {
				String canceledProfilesSlug = (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

				if (userToChatWithSlug != null && userToChatWithSlug.equals(canceledProfilesSlug) && intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")
						&& intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false) && !ViewManager.getInstance().transitionInProgress) {
					pendingBlockStateRefresh = true;
				}
			}
		}
	};

	/**
	 * Fades the list in after its first content update: onCreateView starts it at alpha 0, and
	 * this runnable is passed to updateListAndNotifyThen. The fade starts after 200 ms (300 ms on
	 * low-memory devices) and lasts 200 ms, and position 0 keeps the newest message in view.
	 */
	private final Runnable revealMessagesListRunnable = new Runnable() {
		@Override
		public void run() {
			long remainingDelay = MyApplication.getInstance().isLowMemoryDevice() ? 300L : 200L;

			if (messagesRecyclerView != null && messagesRecyclerView.getAlpha() == 0.0f && MainActivity.getInstance().isActivityAlive()) {
				messagesRecyclerView.animate().alpha(1.0f).setStartDelay(remainingDelay).setDuration(200L).start();
				messagesLayoutManager.scrollToPosition(0);
			}
		}
	};

	/**
	 * Back steps through the layout states one at a time: an open keyboard is hidden first,
	 * with-keyboard previews drop to their plain form, a sticker preview returns to the sticker
	 * bar, the sticker bar to the options bar, and options, media preview and fullscreen to the
	 * plain input. Only from the plain states does back leave the screen.
	 */
	private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			Logger2.log("ChatviewRedesignedFragment", "backPressedDebug:    ChatviewRedesignedFragment - onBackPressedCallback");
			// Ignored while a transition runs, so no state can be skipped mid-animation.
			if (!MainActivity.getInstance().isActivityAlive() || transitionInProgress.get()) {
				return;
			}

			if (keyboardVisible) {
				ViewManager.getInstance().hideKeyboard();
			} else {
				if (currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED) {
					desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED) {
					desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED) {
					//show options bar again
					if (BasicRegistrationInformation.getInstance().isImageMessagesEnabled()) {
						desiredLayoutState = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED;
					} else {
						desiredLayoutState = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED;
					}

					hideStickerPreview(true);
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED) {
					desiredLayoutState = LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED;
					hideStickerPreview(false);
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
					desiredLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED;
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED) {
					desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					hideMediaPreview();
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
					desiredLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED;
					startLayoutTransition(true);
				} else if (currentLayoutState == LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED) {
					desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					hideFullscreenMedia();
					startLayoutTransition(true);
				} else if (getActivity() != null) {
					// The callback disables itself before re-dispatching; otherwise the dispatcher
					// would call this same enabled callback again and back would never reach the
					// activity.
					setEnabled(false);
					getActivity().getOnBackPressedDispatcher().onBackPressed();
				}
			}
		}
	};

	/**
	 * One click listener for every button; onViewClicked tells them apart by view id.
	 */
	private final View.OnClickListener onClickListener = view -> onViewClicked(view);

	/**
	 * Hides the new-message badge once the newest message at position 0 is the first visible item
	 * again.
	 */
	private final RecyclerView.OnScrollListener messagesScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			if (messagesLayoutManager != null) {
				Logger2.log("ChatviewRedesignedFragment", "scrollDebug:    _messagesListScrollListener - onScrolled");

				int currentFirstVisiblePosition = messagesLayoutManager.findFirstVisibleItemPosition();
				Logger2.log("ChatviewRedesignedFragment", "scrollDebug:    _messagesListScrollListener - onScrolled - currentFirstVisiblePosition = " + currentFirstVisiblePosition);
				if (currentFirstVisiblePosition == 0 && newMessageBadge.getVisibility() != View.GONE) {
					newMessageBadge.setVisibility(View.GONE);
				}
			}
		}
	};

	//UI Listeners
	private final MotionLayout.TransitionListener transitionListener = new MotionLayout.TransitionListener() {
		// Keeps currentLayoutState in step with the MotionLayout: onTransitionStarted sets
		// transitionInProgress and may restore the list height, onTransitionCompleted maps the
		// reached constraint id back to a state and releases the lock.
		@Override
		public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebugChange:      - _localTransitionListener - onTransitionChange");
		}

		@Override
		public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted");
			// Saved before the update, so previousLayoutState names the state that was just left.
			previousLayoutState = currentLayoutState;

			// A constraint id not listed below leaves currentLayoutState unchanged.
			if (currentId == R.id.chatview_fragment_ml_transition_state_message_edittext_expanded) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = edittext_expanded");
				currentLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_message_edittext_expanded_with_gallery) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = edittext_expanded_with_gallery");
				currentLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_options_bar_expanded_media_messages_deactivated) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = options_expanded");
				currentLayoutState = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_options_bar_expanded_media_messages_activated) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = options_expanded");
				currentLayoutState = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_stickers_bar_expanded) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = stickers_expanded");
				currentLayoutState = LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_sticker_preview_expanded) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = sticker_preview_expanded");
				currentLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_sticker_preview_expanded_with_keyboard) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = sticker_preview_expanded_with_keyboard");
				currentLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD;
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_media_preview_expanded) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = media_preview_expanded");
				currentLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED;
				// The price is recomputed once the media preview is reached, because a selected
				// image is priced as one full chunk.
				updateMessagePrice();
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_media_preview_expanded_with_keyboard) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = media_preview_expanded_with_keyboard");
				currentLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD;
				updateMessagePrice();
			} else if (currentId == R.id.chatview_fragment_ml_transition_state_media_message_fullscreen_view_expanded) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionCompleted - currentStateId = media_preview_expanded_with_keyboard");
				currentLayoutState = LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED;
			}

			// Cleared here and in onPause, so a transition that never completes keeps clicks and
			// new transitions blocked until the fragment pauses.
			transitionInProgress.set(false);
			onLayoutStateChanged();

			// After a transition the input takes focus again when it holds text, so typing can
			// continue.
			if (messageInput != null && messageInput.getVisibility() == View.VISIBLE && messageInput.getText() != null && messageInput.getText().toString() != null) {
				updateMessagePrice();
				if (!messageInput.getText().toString().isEmpty()) {
					messageInput.requestFocus();
				}
			}
		}

		@Override
		public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionStarted. _currentLayoutState = " + currentLayoutState + " ; _desiredLayoutState = " + desiredLayoutState);
			transitionInProgress.set(true);

			// Going back to the plain input (except from a media preview), to the gallery or a
			// sticker preview, or from the sticker bar to the options bar, a shrunk list gets
			// WRAP_CONTENT height again so it fits its content.
			if (((currentLayoutState != LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED && desiredLayoutState == LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED)
					|| desiredLayoutState == LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY
					|| desiredLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED
					|| desiredLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD
					|| (currentLayoutState == LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED && (desiredLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED || desiredLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED)))
					&& messagesRecyclerView != null && isMessagesListShrunk) {
				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localTransitionListener - onTransitionStarted. height set");
				messagesRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		@Override
		public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {}
	};
	/**
	 * Keeps the send button, price, letter counter and line count in step with the input text, and
	 * sends a typing signal to the partner's slug.
	 */
	private final TextWatcher inputTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			boolean isTextEmptyNow = (messageInput.getText().toString().length() <= 0);

			Logger2.log("ChatviewRedesignedFragment", "fontScaleDebug:      - afterTextChanged - usedFontScale = " + ChatviewRedesignedFragment.this.getResources().getConfiguration().fontScale);

			// One line while empty keeps the bar compact; up to five lines once text is present.
			messageInput.setMaxLines(isTextEmptyNow ? 1 : 5);
			updateMessagePrice();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (sendMessageButton != null) {
				updateSendButtonState();
				onLayoutStateChanged();

				// count > 0 means characters were inserted, so deletions send no typing signal.
				if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty() && count > 0) {
					DataService.getInstance().sendProfileWriting(userToChatWithSlug);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	};

	/**
	 * Builds one pager page per sticker group: a FrameLayout holding a four-column grid
	 * RecyclerView with a StickerAdapter bound to that group index, whose taps go to
	 * onStickerSelected. It runs after initStickerViews has installed a fresh
	 * stickersPagerAdapter.
	 */
	private void fillViewPagerWithStickerGroups() {
		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - fillViewPagerWithStickerGroups()");

		List<GameConfig> stickerGroups = StickerManager.getInstance().getStickerGroups();

		StickerAdapter.OnStickerSelectedListener changePageOnClickListener = (groupIndex, stickerIndex) -> onStickerSelected(groupIndex, stickerIndex);

		for (int i = 0; i < stickerGroups.size(); i++) {
			StickerAdapter localAdapter = new StickerAdapter(StickerManager.getInstance(), changePageOnClickListener, i);
			ViewGroup parentViewGroup = new FrameLayout(MainActivity.getInstance());
			RecyclerView pageGridView = new RecyclerView(MainActivity.getInstance());
			pageGridView.setAdapter(localAdapter);
			pageGridView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
			parentViewGroup.addView(pageGridView);

			// The first page is inserted at index 0 and shown without animation; later pages are
			// appended.
			if (i == 0) {
				stickersPagerAdapter.insertView(parentViewGroup, i);
				stickersPagerAdapter.notifyDataSetChanged();
				stickersViewPager.setCurrentItem(0, false);
			} else {
				stickersPagerAdapter.addView(parentViewGroup);
				stickersPagerAdapter.notifyDataSetChanged();
			}
		}

		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - fillViewPagerWithStickerGroups() - last selected stickergroup = " + selectedStickerPosition[0] + " - _stickersViewPagerAdapter.getCount() = " + stickersPagerAdapter.getCount());
		// Restores the group the user last had open if it still exists; with 5 groups, a saved
		// index 4 is restored, while 5 or -1 are ignored.
		int lastSelectedGroup = selectedStickerPosition[0];
		if (lastSelectedGroup > -1 && lastSelectedGroup < stickersPagerAdapter.getCount()) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - fillViewPagerWithStickerGroups() - set selected stickergroup = " + selectedStickerPosition[0]);
			stickersViewPager.setCurrentItem(selectedStickerPosition[0]);
		}
	}

	/**
	 * Builds the Picasso Target that receives the resized image. Picasso keeps only a weak
	 * reference to a Target, so it is stored as the tag of mediaPreviewImage to keep it alive
	 * until the load ends.
	 */
	private Target getTarget() {
		Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    getTarget()");
		Target target = new Target() {
			private void onImageSaved(File file, Bitmap bitmap) {
				currentlySelectedMediaUri = Uri.fromFile(file);
				showMediaInPreview(bitmap);
			}

			private void saveBitmap(Bitmap bitmap) {
				// A timestamped name in the app cache directory gives each prepared image its own
				// file.
				File file = new File(MainActivity.getInstance().getCacheDir(), "temp_message_image_" + System.currentTimeMillis() + ".jpg");
				FileOutputStream stream = null;
				boolean saved = false;
				try {
					stream = new FileOutputStream(file);
					// JPEG quality 90 for images within 1080 px on both sides, 80 for larger ones,
					// which keeps big uploads smaller.
					if (bitmap.getWidth() <= 1080 && bitmap.getHeight() <= 1080) {
						saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
					} else {
						saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					}
				} catch (Throwable throwable) {
					ErrorReporter.logException(throwable);
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
						// The preview callback is only scheduled once the file was written and closed.
						if (saved) {
							MainActivity.getInstance().runOnUiThread(() -> onImageSaved(file, bitmap));
						}
					} catch (Throwable throwable) {
						ErrorReporter.logException(throwable);
					}
				}
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				ErrorReporter.logException(e);
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    getTarget() - onBitmapLoaded. width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
				// Compression and file writing run on a new thread to keep them off the UI thread;
				// the finished file is handed back with runOnUiThread.
				new Thread(() -> saveBitmap(bitmap)).start();
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {}
		};
		mediaPreviewImage.setTag(target);
		return target;
	}

	//UI handlers
	private void onLayoutStateChanged() {}

	/**
	 * Prepares a picked or captured image for sending. It reads the EXIF rotation, picks a 1080 px
	 * or 2160 px size limit, rejects images under 200 px, GIFs and unreadable EXIF with a retry
	 * notification, and otherwise scales the image into the range of 400 px up to the limit with
	 * Picasso, delivering the bitmap to getTarget.
	 */
	private void resizeImageForUpload() {
		ExifInterface exifInterface = Utils.getExifInterface(tempMediaUri);
		int rotation;
		if (exifInterface != null) {
			// Only 90, 180 and 270 degree rotations are handled; every other orientation value
			// counts as 0.
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotation = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotation = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotation = 270;
			} else {
				rotation = 0;
			}
		} else {
			rotation = 0;
		}

		// The 2160 px limit needs a fast network, no reduced quality setting, a display at least
		// 1080 px wide, a device that isn't low-memory and no current low-memory warning.
		boolean fastConnection = NetworkUtils.isFastConnection(((ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo());
		int maxImageDimension = 1080;
		boolean highResolutionUpload;
		if (fastConnection && !PerformanceSettings.reducedQuality && MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels >= 1080
				&& !MyApplication.getInstance().isLowMemoryDevice() && Utils.getLowMemoryWarning(null) == null) {
			maxImageDimension = 2160;
			highResolutionUpload = true;
		} else {
			highResolutionUpload = false;
		}

		int[] imageDimensions = Utils.getImageDimensions(tempMediaUri);
		int originalImageWidth = imageDimensions[0];
		int originalImageHeight = imageDimensions[1];
		// For 90 or 270 degrees width and height are swapped so the size rules apply to the
		// upright image.
		if (rotation == 90 || rotation == 270) {
			int swap = originalImageWidth;
			originalImageWidth = originalImageHeight;
			originalImageHeight = swap;
		}

		String mimeType = MyApplication.getInstance().getContentResolver().getType(tempMediaUri);
		float widthF = originalImageWidth;
		float heightF = originalImageHeight;
		Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - loaded image from " + tempMediaUri.getPath() + " | toString = "
				+ tempMediaUri.toString() + " | originalImageWidth = " + originalImageWidth + " | originalImageHeight = " + originalImageHeight
				+ " | originalDimensionRatio = " + widthF / heightF + " | mimeType = " + mimeType);

		// A missing EXIF reader also counts as invalid, as do GIFs recognised by extension or by
		// MIME type.
		if (exifInterface != null && originalImageWidth >= 200 && originalImageHeight >= 200 && !tempMediaUri.toString().toLowerCase(Locale.US).contains(".gif")
				&& !"image/gif".equals(mimeType)) {
			float resizeScaleFactor;
			if (originalImageWidth >= 400 && originalImageHeight >= 400) {
				if (originalImageWidth <= maxImageDimension && originalImageHeight <= maxImageDimension) {
					resizeScaleFactor = 1.0f;
				} else {
					Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - image is too large and must be downscaled");
					// Downscale to fit the limit: 4000x3000 with a 1080 limit gives min(0.27,
					// 0.36) = 0.27, which is 1080x810.
					resizeScaleFactor = Math.min(maxImageDimension / widthF, maxImageDimension / heightF);
				}
			} else {
				Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - image is too small and must be upscaled");
				float minImageDimension = 400;
				// Upscale so both sides reach 400: 300x500 gives max(1.333, 0.8) = 1.333, which is
				// 400x667. Every image with a side between 200 and 399 px lands here.
				resizeScaleFactor = Math.max(minImageDimension / widthF, minImageDimension / heightF);
			}
			Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - resizeScaleFactor = " + resizeScaleFactor);

			RequestCreator request = ImageHelper.getInstance().getPicasso().load(tempMediaUri).rotate(rotation);
			// Images above the limit are also center-cropped to the requested size.
			if (originalImageWidth > maxImageDimension || originalImageHeight > maxImageDimension) {
				Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - images dimension-rate is not fitting -> image has to be cropped");
				request = request.centerCrop();
			}
			if (resizeScaleFactor != 1.0f) {
				// Both sides are clamped to 400 up to the limit; in the 4000x3000 example, 1080
				// and 810 pass unchanged.
				int finalImageWidth = Math.max(400, Math.min(maxImageDimension, Math.round(widthF * resizeScaleFactor)));
				int finalImageHeight = Math.max(400, Math.min(maxImageDimension, Math.round(heightF * resizeScaleFactor)));
				Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - finalImageWidth = " + finalImageWidth
						+ " | finalImageHeight = " + finalImageHeight);
				// On API 28 and later with the high-resolution limit, small images (one side under
				// 400, the other at most 800) are doubled with a sharpen plus XbrzTransformation
				// instead of resized; 300x500 becomes 600x1000.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && highResolutionUpload
						&& (originalImageWidth < 400 && originalImageHeight <= 800 || originalImageWidth <= 800 && originalImageHeight < 400)) {
					// small images are upscaled with a doubling transformation
					request = request.transform(new SharpenTransformation()).transform(new XbrzTransformation(originalImageWidth * 2, originalImageHeight * 2));
				} else {
					request = request.resize(finalImageWidth, finalImageHeight);
				}
			}
			request.into(getTarget());
		} else {
			Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - image is too small");
			// The retry action repeats the same source, camera or gallery.
			Runnable retryAction = () -> retryPickingImage();
			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().invalidPicFileArgs(retryAction);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, notifArgsMap);
		}
	}

	/**
	 * Chooses between jumping to the newest message and showing the badge. The user's own messages
	 * always jump to position 0. For partner messages the list jumps only when the first visible
	 * position is 0 or 1; further up the badge appears instead, unless the adapter was hiding its
	 * newest message.
	 */
	private void handleScrollForNewMessage(boolean newMessageIsMaster) {
		Logger2.log("ChatviewRedesignedFragment", "newMessageBadgeDebug:    handleScrollForNewMessage()");
		if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
			return;
		}

		if (messagesRecyclerView != null && messagesLayoutManager != null) {
			if (newMessageIsMaster) {
				messagesRecyclerView.scrollToPosition(0);
			} else {
				int currentFirstVisiblePosition = messagesLayoutManager.findFirstVisibleItemPosition();
				if (messagesAdapter != null) {
					boolean isHidingNewestMessage = messagesAdapter.wasHidingNewestMessage();
					Logger2.log("ChatviewRedesignedFragment", "newMessageBadgeDebug:    handleScrollForNewMessage() - currentFirstVisiblePosition = "
							+ currentFirstVisiblePosition + " - isHidingNewestMessageForFinishingWritingAnimation = " + isHidingNewestMessage);
					if (!isHidingNewestMessage && newMessageBadge.getVisibility() != View.VISIBLE) {
						if (currentFirstVisiblePosition > 1) {
							newMessageBadge.setVisibility(View.VISIBLE);
						} else {
							messagesRecyclerView.scrollToPosition(0);
						}
					}
				}
			}
		}

		// Second pass after a possible jump: if the newest item still isn't first visible and
		// nothing is being hidden, the badge is shown.
		if (messagesRecyclerView != null && messagesLayoutManager != null) {
			int currentFirstVisiblePosition = messagesLayoutManager.findFirstVisibleItemPosition();
			if (messagesAdapter != null) {
				Logger2.log("ChatviewRedesignedFragment", "newMessageBadgeDebug:    handleScrollForNewMessage() - currentFirstVisiblePosition = "
						+ currentFirstVisiblePosition + " - isHidingNewestMessageForFinishingWritingAnimation = " + messagesAdapter.wasHidingNewestMessage());
				if (!messagesAdapter.wasHidingNewestMessage() && currentFirstVisiblePosition != 0 && newMessageBadge.getVisibility() != View.VISIBLE) {
					newMessageBadge.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Rebuilds the sticker pager and group icon row from StickerManager. A fresh pager adapter and
	 * page listener are installed on each call, so repeated rebuilds don't stack pages or
	 * listeners. With stickers loaded it fills both and applies the selected group's priority to
	 * DeviceConstants.minCount; with no StickerManager it shows an error; otherwise it sets
	 * stickersLoadPending for a later rebuild.
	 */
	private void initStickerViews() {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - initStickerViews()");

		if (rootView != null) {
			stickersViewPager.setAdapter(stickersPagerAdapter = new ViewPagerViewAdapter());
			if (stickersViewPager.getAdapter() != null) {
				stickersViewPager.getAdapter().notifyDataSetChanged();
			}

			stickersViewPager.clearOnPageChangeListeners();
			stickersViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - initStickerViews - onPageSelected - position = " + position);
					selectedStickerPosition[0] = position;
					// Delayed 100 ms so the icon selection follows the page change; the index is
					// range-checked against the icon adapter first.
					HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().chatHandler3).postDelayed(() -> {
						if (stickerGroupRecyclerView.getAdapter() != null && selectedStickerPosition[0] <= stickerGroupRecyclerView.getAdapter().getItemCount() - 1
								&& selectedStickerPosition[0] >= 0) {
							stickerGroupAdapter.selectItemAfterAnimation(selectedStickerPosition[0], stickerGroupRecyclerView.getItemAnimator());
						}
					}, 100L);
				}

				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			});

			LinearLayoutManager rowStickerGroupsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

			StickerGroupIconsAdapter.ItemClickListener positionChangeListener = position -> onStickerGroupSelected(position);

			// Stickers count as loaded only when the first group exists and has items.
			if (StickerManager.getInstance() != null && StickerManager.getInstance().getStickerGroups() != null && StickerManager.getInstance().getStickerGroups().size() > 0
					&& StickerManager.getInstance().getStickerGroups().get(0).getItems() != null && StickerManager.getInstance().getStickerGroups().get(0).getItems().size() > 0) {
				stickersLoadPending = false;

				stickerGroupAdapter = new StickerGroupIconsAdapter(StickerManager.getInstance(), positionChangeListener);
				stickerGroupRecyclerView.setLayoutManager(rowStickerGroupsLayoutManager);
				stickerGroupRecyclerView.setAdapter(stickerGroupAdapter);

				fillViewPagerWithStickerGroups();

				try {
					if (selectedStickerPosition[0] != -1 && StickerManager.getInstance() != null && StickerManager.getInstance().getStickerGroups() != null) {
						GameConfig groupConfig = StickerManager.getInstance().getStickerGroups().get(selectedStickerPosition[0]);
						if (groupConfig != null) {
							// minCount is what updateMessagePrice adds to the letter count while a
							// sticker is selected, so a sticker's price follows its group's
							// priority.
							DeviceConstants.minCount = groupConfig.getPriority();
						}
					}
				} catch (Exception e) {
					ErrorReporter.logException(e, "ChatMessageFragment initStickerViews()");
				}
			} else if (StickerManager.getInstance() == null) {
				Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - initStickerViews - calling makeStickersNotFoundNotification()");
				makeStickersNotFoundNotification();
			} else {
				stickersLoadPending = true;
			}
		}
	}

	private void onToolbarTitleClicked(View view) {
		// Opens the partner's profile; this needs the full profile and its slug.
		if (userToChatWith != null && MainActivity.getInstance().isActivityAlive() && userToChatWith.getSlug() != null) {
			ViewManager.getInstance().showLoadingSymbol2(true);
			Utils.openUserProfile(userToChatWith.getSlug(), userToChatWith.getUsername(), true);
		}
	}

	//controlling buttons and key bindings
	private boolean onMessagesListTouched(View v, MotionEvent event) {
		// Only a drag that reaches below the list by more than a third of the button height
		// reacts, hiding the keyboard or closing the sticker bar. Returning false leaves the event
		// to the RecyclerView for normal scrolling.
		if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY() >= messagesRecyclerView.getHeight()
				+ getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_button_height) / 3) {
			if (keyboardVisible) {
				ViewManager.getInstance().hideKeyboard();
			} else if (currentLayoutState == LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED) {
				desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
				startLayoutTransition(true);
			}
		}
		return false;
	}

	/**
	 * Runs 2 s after a repeated purchase; if the group is available by then, the bought sticker
	 * opens in the preview and the pending position moves into the selection. Errors are swallowed
	 * because the views may already be gone.
	 */
	private void retryShowingPurchasedSticker() {
		try {
			if (StickerManager.getInstance() != null && StickerManager.getInstance().isGroupAvailable(pendingStickerPurchasePosition[0])) {
				showStickerInPreview(pendingStickerPurchasePosition[0], pendingStickerPurchasePosition[1]);
				selectedStickerPosition[1] = pendingStickerPurchasePosition[1];
				selectedStickerPosition[0] = pendingStickerPurchasePosition[0];
				pendingStickerPurchasePosition[1] = -1;
				pendingStickerPurchasePosition[0] = -1;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Abort action of the not-enough-credits notification built in hasEnoughCredits.
	 */
	private static void openBuyCreditsPage() {
		ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
	}

	/**
	 * Sticker tap from a pager page: available groups open the preview, others offer the pack
	 * purchase. Ignored while a purchase is pending or when either index is -1.
	 */
	private void onStickerSelected(final int groupIndex, final int stickerIndex) {
		if (stickerPurchasePending || groupIndex == -1 || stickerIndex == -1) {
			return;
		}

		if (StickerManager.getInstance().isGroupAvailable(groupIndex)) {
			showStickerInPreview(groupIndex, stickerIndex);
		} else {
			showBuyStickerPackNotification(groupIndex, stickerIndex);
		}
	}

	/**
	 * Repeats the last image source after the invalid-image notification; the camera path needs
	 * the new output URI in tempMediaUri for onActivityResult.
	 */
	private void retryPickingImage() {
		if (lastImagePickedFromGallery) {
			ImageHelper.getInstance().pickPictureFromGallery(this, false);
			Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - retrying picking a gallery image");
		} else {
			tempMediaUri = ImageHelper.getInstance().takePictureFromCamera(this, false);
			Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    resizeImageForUpload() - retrying picking a camera image");
		}
	}

	/**
	 * Icon row tap: remembers the group and moves the pager to it.
	 */
	private void onStickerGroupSelected(int index) {
		selectedStickerPosition[0] = index;
		if (index != -1) {
			stickersViewPager.setCurrentItem(index);
		}
	}

	/**
	 * Handles every button click. Nothing reacts during a transition or while a pending message
	 * blocks input. The layout buttons also require currentLayoutState to equal
	 * desiredLayoutState, so a click can't request a new target before the previous one is
	 * reached.
	 */
	private void onViewClicked(View v) {
		if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving() || transitionInProgress.get()) {
			return;
		}
		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localOnClickListener - _currentLayoutState = " + currentLayoutState + " ; _desiredLayoutState = " + desiredLayoutState);

		if (pendingMessageBlocksInput) {
			return;
		}

		if (v.getId() == R.id.chatview_fragment_new_message_badge) {
			messagesRecyclerView.scrollToPosition(0);
		} else if (v.getId() == R.id.chatview_fragment_toggle_message_options_btn_background_cl) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _localOnClickListener - toggle_message_options_button triggered");
			// The toggle steps back from any open state to the plain input, or from a sticker
			// preview to the sticker bar, and from the plain input opens the options bar in its
			// media or non-media form.
			if (currentLayoutState == desiredLayoutState) {
				switch (currentLayoutState) {
					case OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED:
					case OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED:
						desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
						break;
					case STICKERS_BAR_IS_EXPANDED:
						desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
						hideStickerPreview(true);
						break;
					case STICKER_PREVIEW_IS_EXPANDED:
					case STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD:
						desiredLayoutState = LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED;
						hideStickerPreview(false);
						break;
					case MEDIA_PREVIEW_IS_EXPANDED:
					case MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD:
						desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
						hideMediaPreview();
						break;
					case MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED:
						desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
						hideFullscreenMedia();
						break;
					default:
						if (BasicRegistrationInformation.getInstance().isImageMessagesEnabled()) {
							desiredLayoutState = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED;
						} else {
							desiredLayoutState = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED;
						}
						break;
				}

				startLayoutTransition(true);
			}
		} else if (v.getId() == R.id.chatview_fragment_img_from_camera_btn) {
			// Camera and gallery only work while BasicRegistrationInformation reports image
			// messages as enabled.
			if (BasicRegistrationInformation.getInstance().isImageMessagesEnabled()) {
				lastImagePickedFromGallery = false;
				tempMediaUri = ImageHelper.getInstance().takePictureFromCamera(this, false);
				Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _localOnClickListener - img_from_camera_btn triggered");
			}
		} else if (v.getId() == R.id.chatview_fragment_img_from_gallery_btn) {
			if (BasicRegistrationInformation.getInstance().isImageMessagesEnabled()) {
				ImageHelper.getInstance().pickPictureFromGallery(this, false);
				Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _localOnClickListener - img_from_gallery_btn triggered");
			}
		} else if (v.getId() == R.id.chatview_fragment_show_stickers_btn) {
			Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _localOnClickListener - show_stickers_btn triggered");
			if (currentLayoutState == desiredLayoutState) {
				if (currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED ||
						currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED) {
					desiredLayoutState = LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED;
					startLayoutTransition(true);
				}
			}
		} else if (v.getId() == R.id.chatview_fragment_message_input_circular_char_counter) {
			Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _localOnClickListener - circular_char_counter triggered");
			if (currentLayoutState == desiredLayoutState) {
				if (currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED ||
						currentLayoutState == LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED) {
					desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					startLayoutTransition(true);
				}
			}
		} else if (v.getId() == R.id.chatview_fragment_send_message_btn) {
			Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - _localOnClickListener - send_message_btn triggered");
			//spam protection
			if (!sendButtonSpamProtectionActive && currentLayoutState == desiredLayoutState && userToChatWith != null) {
				// Send priority: a selected image first, then a previewed sticker, then plain
				// text. Only a send that was started returns the layout to the plain input.
				boolean messageWasSent = false;

				String messageToSend = messageInput.getText().toString();
				if (currentlySelectedMediaUri != null && BasicRegistrationInformation.getInstance().isImageMessagesEnabled()) {
					Uri[] mediaUrisToSend = {currentlySelectedMediaUri};

					// For camera pictures the same URI array is also passed as the last argument;
					// gallery picks pass null there.
					if (lastImagePickedFromGallery) {
						messageWasSent = sendMedia(mediaUrisToSend, userToChatWith, messageToSend, null);
					} else {
						messageWasSent = sendMedia(mediaUrisToSend, userToChatWith, messageToSend, mediaUrisToSend);
					}
				} else {
					if (previewedStickerPosition[0] != -1 && previewedStickerPosition[1] != -1) {
						// A sticker from an inactive group isn't sent, and messageWasSent stays
						// false.
						if (StickerManager.getInstance().getStickerGroups().get(previewedStickerPosition[0]).isActive()) {
							messageWasSent = sendSticker(userToChatWith, previewedStickerPosition[0], previewedStickerPosition[1], messageToSend);
							sentStickerGroupIndex = previewedStickerPosition[0]; //memorize for page scrolling action
						}
					} else {
						messageWasSent = sendMessage(userToChatWith, messageToSend);
					}
				}
				if (messageWasSent) {
					updateSendButtonState();
					desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					startLayoutTransition(true);
				}
			}
		}
	}

	/**
	 * Runs 2 s after onResume: retries a pending sticker purchase and refreshes button, price and
	 * loading state. Only while the fragment is visible, and every error is swallowed.
	 */
	private void refreshAfterResume() {
		try {
			if (!isDetached() && !isRemoving() && isVisible()) {
				checkPendingStickerPurchase();
				updateSendButtonState();
				onLayoutStateChanged();
				updateMessagePrice();
				ViewManager.getInstance().hideLoadingSymbol2();
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Remembers which sticker to show after buying, shows the loading symbol only while the chat
	 * page is current, and locks sticker taps until the result broadcast arrives.
	 */
	private void purchaseStickerPack(final int groupIndex, final int stickerIndex, final DataService dataService, final String googlePlayProductIdStartCode) {
		pendingStickerPurchasePosition[0] = groupIndex;
		pendingStickerPurchasePosition[1] = stickerIndex;

		if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_Chat) {
			ViewManager.getInstance().showLoadingSymbolWithDelay(false, true);
		}

		stickerPurchasePending = true;

		dataService.buyStickerGroup(googlePlayProductIdStartCode, userToChatWithSlug);
	}

	/**
	 * Action of the no-credits sticker pack notification.
	 */
	private static void navigateToBuyCredits() {
		ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
	}

	/**
	 * Posted 100 ms after showMediaInPreview set desiredLayoutState to the media preview.
	 */
	private void startMediaPreviewTransition() {
		startLayoutTransition(true);
	}

	private void startFullscreenMediaTransition() {
		startLayoutTransition(true);
	}

	/**
	 * Drops the selected image, resets the source to gallery and refreshes price and send button;
	 * the view check keeps it inert once the view is destroyed.
	 */
	private void hideMediaPreview() {
		if (mediaPreviewImage != null) {
			lastImagePickedFromGallery = true;
			currentlySelectedMediaUri = null;

			updateMessagePrice();
			updateSendButtonState();
			onLayoutStateChanged();
		}
	}

	/**
	 * Leaving the fullscreen view only refreshes price and button state; a selected image, if any,
	 * stays selected.
	 */
	private void hideFullscreenMedia() {
		if (mediaPreviewImage != null) {
			updateMessagePrice();
			updateSendButtonState();
			onLayoutStateChanged();
		}
	}

	/**
	 * Clears the chosen sticker. With resetStickerGroup the group index is cleared too, which
	 * resets the icon selection; without it the user returns to the same pager page.
	 */
	private void hideStickerPreview(boolean resetStickerGroup) {
		if (stickerPreviewImage != null) {
			if (resetStickerGroup) {
				selectedStickerPosition[0] = -1;
				pendingStickerPurchasePosition[0] = -1;
				previewedStickerPosition[0] = -1;
			}

			selectedStickerPosition[1] = -1;
			pendingStickerPurchasePosition[1] = -1;
			previewedStickerPosition[1] = -1;

			updateMessagePrice();
			if (stickerGroupAdapter != null) {
				stickerGroupAdapter.refreshSelection();
			}

			updateSendButtonState();
			onLayoutStateChanged();
		}
	}

	/**
	 * Resume-time restore: requests stickers when none are loaded and none are loading, refills
	 * the input with the cached draft text and reopens the cached sticker in the preview.
	 */
	private void resumeConsideringUserProfileLoaded() {
		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:     resumeConsideringUserProfileLoaded()");
		if (!StickerManager.getInstance().isLoading() && (StickerManager.getInstance().getStickerGroups() == null || StickerManager.getInstance().getStickerGroups().size() == 0
				|| StickerManager.getInstance().getStickerGroups().get(0) == null || StickerManager.getInstance().getStickerGroups().get(0).getItems().size() == 0)) {
			StickerManager.getInstance().requestStickers();
		}

		// restore cachedMessage and cachedStickerMessage
		String previouslySavedStickerCode = null;
		try {
			String previouslySavedMessage = null;
			if (userToChatWithSlug != null) {
				Logger2.log("ChatviewRedesignedFragment", "saveMessageDebug:     resumeConsideringUserProfileLoaded() - _userToChatWithSlug != null");
				previouslySavedMessage = DataCachingManager.getInstance().getPrimaryValue(userToChatWithSlug);
			}
			if (previouslySavedMessage != null && !previouslySavedMessage.isEmpty()) {
				Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:     resumeConsideringUserProfileLoaded() - this message was restored: " + previouslySavedMessage);
				// Clearing first keeps the draft from being appended to text already in the input.
				messageInput.setText(null);
				messageInput.append(previouslySavedMessage);
			}
		} catch (Exception e) {
			Logger2.log("ChatviewRedesignedFragment", "saveMessageDebug:     resumeConsideringUserProfileLoaded() - this exception was triggered:" + e.getMessage());
			ErrorReporter.logException(e, "Crashlytics: #1397");
		}

		if (userToChatWithSlug != null) {
			previouslySavedStickerCode = DataCachingManager.getInstance().getSecondaryValue(userToChatWithSlug);
		}
		// Searches every group for the saved sticker code; within a group the search stops at the
		// first match, which reopens that sticker in the preview.
		if (previouslySavedStickerCode != null && !previouslySavedStickerCode.isEmpty()) {
			int groupIndex = 0;
			for (GameConfig stickerGroup : StickerManager.getInstance().getStickerGroups()) {
				int stickerIndex = 0;
				for (StickerItem sticker : stickerGroup.getItems()) {
					if (!sticker.getCode().equals(previouslySavedStickerCode)) {
						stickerIndex++;
						continue;
					}
					// A new array replaces the field here, which is why selectedStickerPosition
					// isn't final.
					selectedStickerPosition = new int[2];
					selectedStickerPosition[0] = groupIndex;
					selectedStickerPosition[1] = stickerIndex;
					showStickerInPreview(groupIndex, stickerIndex);
					break;
				}
				groupIndex++;
			}
		}
	}

	/**
	 * Scrolls to position 0, the newest message in the reversed layout. It does nothing unless the
	 * list has items, the activity is alive and in the foreground, the layout manager is attached
	 * and not already smooth-scrolling, and the RecyclerView isn't laying out; any exception is
	 * swallowed.
	 */
	private void scrollToEndOfMessages(boolean showAnimation) {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - scrollToEndOfMessages()");
		try {
			if (messagesRecyclerView != null &&
					messagesRecyclerView.getAdapter() != null &&
					messagesRecyclerView.getAdapter().getItemCount() > 0 &&
					MainActivity.getInstance().isActivityAlive() &&
					MainActivity.getInstance().isInForeground() &&
					getContext() != null &&
					messagesRecyclerView.getLayoutManager() != null &&
					messagesRecyclerView.getLayoutManager().isAttachedToWindow() &&
					!messagesRecyclerView.getLayoutManager().isSmoothScrolling()
					&& !messagesRecyclerView.isInLayout()
					&& !messagesRecyclerView.isComputingLayout()) {

				if (showAnimation) {
					if (messagesRecyclerView.getLayoutManager() != null) {
						RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.getInstance()) {
							@Override
							protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
								// long conversations are scrolled faster
								float SPEED = 1.5f;

								// The base value is milliseconds per pixel, so a smaller factor
								// scrolls faster: over 200 messages uses 0.3, over 50 uses 0.8,
								// otherwise 1.5, which is slower than the default.
								if (StringUtils.isValidSlug(userToChatWithSlug) && DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug) != null) {
									ArrayList<MessageStructure> mMessages = DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug).getMessagesList();
									if (mMessages != null) {
										if (mMessages.size() > 200) {
											SPEED = 0.3f;
										} else if (mMessages.size() > 50) {
											SPEED = 0.8f;
										}
									}
								}
								Logger2.log("ChatviewRedesignedFragment", "calculateSpeedPerPixel: " + SPEED);
								return super.calculateSpeedPerPixel(displayMetrics) * SPEED;
							}
						};
						smoothScroller.setTargetPosition(0);
						messagesRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
					} else {
						messagesRecyclerView.smoothScrollToPosition(0);
					}
				} else {
					messagesRecyclerView.scrollToPosition(0);
				}
			}
		} catch (Exception ignored) {
		}
	}

	private void scheduleScrollToEndOfMessages(boolean animate, long delayToEnd) {
		// Delays go through a main-looper Handler; a delay of 0 or less scrolls at once.
		if (delayToEnd > 0L) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToEndOfMessages(animate);
				}
			}, delayToEnd);
		} else {
			scrollToEndOfMessages(animate);
		}
	}

	/**
	 * Sends the selected image. Blocked or ignored partners get a notification instead. Otherwise,
	 * if the price is covered, a pending message is cached first, the input block is rechecked,
	 * the upload starts with the pending slug and the preview closes. Returns true only when the
	 * upload was started.
	 */
	private boolean sendMedia(@NonNull Uri[] imageUrisToSend, @NonNull UserProfile slaveProfile, @Nullable String messageText, @Nullable Uri[] lowQualiyURI) {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - sendMedia");
		ViewManager navigationManager = ViewManager.getInstance();
		if (DataCachingManager.getInstance().isBlockedSlug(slaveProfile.getSlug())) {
			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedArgs(slaveProfile);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
		} else if (DataCachingManager.getInstance().isIgnoredSlug(slaveProfile.getSlug())) {
			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedPassiveArgs(slaveProfile);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
		} else if (imageUrisToSend.length > 0 && hasEnoughCredits()) {
			// Server time plus 15 * 60000, i.e. 15 minutes in milliseconds; used as the pending
			// message's date and as the unique end of its slug.
			long messageId = ApiClient.getInstance().getServerTime(true) + 15 * 60000;
			// Slug format pendingDispatchMessage-<partner slug>-<timestamp>; the same slug is
			// passed to uploadChatMedia.
			String messageSlug = "pendingDispatchMessage-" + slaveProfile.getSlug() + "-" + messageId;
			Date timeStampWithMillis = new Date(messageId);
			MessageStructure newPendingMessage = new MessageStructure(messageSlug, timeStampWithMillis, null, imageUrisToSend[0].toString());

			DataCachingManager.getInstance().addPendingDispatchMessage(slaveProfile, newPendingMessage);

			// Runs after the pending message is cached, so that recent pending dispatch now blocks
			// the input.
			checkIfChatIsBlockedByPendingMessages();
			DataService.getInstance().uploadChatMedia(imageUrisToSend, slaveProfile, null, messageSlug);

			hideMediaPreview();

			scheduleScrollToEndOfMessages(true, 500L);
			return true;
		}
		return false;
	}

	/**
	 * Sends text after the block, ignore and price checks. The input is greyed out and disabled
	 * until sendMessageFinishedReceiver or requestErrorReceiver re-enables it.
	 */
	private boolean sendMessage(@NonNull UserProfile slaveProfile, String messageText) {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - sendMessage");

		ViewManager navigationManager = ViewManager.getInstance();
		if (DataCachingManager.getInstance().isBlockedSlug(slaveProfile.getSlug())) {
			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedArgs(slaveProfile);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
		} else if (DataCachingManager.getInstance().isIgnoredSlug(slaveProfile.getSlug())) {
			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedPassiveArgs(slaveProfile);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
		} else if (hasEnoughCredits()) {
			DataService.getInstance().sendTextMessage(slaveProfile, messageText);

			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			//the input is disabled until the message was sent
			Utils.setViewAlpha(messageInput, 0.3f);
			messageInput.setClickable(false);
			messageInput.setFocusableInTouchMode(false);
			messageInput.setFocusable(false);
			return true;
		}
		return false;
	}

	/**
	 * Same flow as sendMessage for a sticker with optional text; the sticker code is looked up
	 * from the group and sticker indices.
	 */
	private boolean sendSticker(@NonNull UserProfile slaveProfile, final int groupPos, final int stickerPos, @Nullable String messageText) {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - sendSticker");
		ViewManager navigationManager = ViewManager.getInstance();
		if (DataCachingManager.getInstance().isBlockedSlug(slaveProfile.getSlug())) {
			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedArgs(slaveProfile);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
		} else if (DataCachingManager.getInstance().isIgnoredSlug(slaveProfile.getSlug())) {
			if (navigationManager != null) {
				navigationManager.hideKeyboard();
			}

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().messageBlockedPassiveArgs(slaveProfile);
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
		} else {
			StickerItem selectedSticker = StickerManager.getInstance().getStickerGroups().get(groupPos).getItems().get(stickerPos);

			if (hasEnoughCredits()) {
				DataService.getInstance().sendChatSticker(slaveProfile.getSlug(), selectedSticker.getCode(), messageText, slaveProfile.getUsername());

				if (navigationManager != null) {
					navigationManager.hideKeyboard();
				}

				//the input is disabled until the sticker was sent
				Utils.setViewAlpha(messageInput, 0.3f);
				messageInput.setClickable(false);
				messageInput.setFocusableInTouchMode(false);
				messageInput.setFocusable(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the send button and price counter together. For the fixed help slug the counter is
	 * hidden; for others it is VISIBLE with an enabled button and INVISIBLE with a disabled one,
	 * so the layout doesn't shift.
	 */
	private void setSendButtonEnabled(boolean buttonState) {
		boolean showPriceCounter;
		if (userToChatWith != null && userToChatWith.getSlug().equals("tindoo-help")) {
			if (priceCounterWrapper != null && priceCounterWrapper.getVisibility() != View.GONE) {
				priceCounterWrapper.setVisibility(View.GONE);
			}
			showPriceCounter = false;
		} else {
			showPriceCounter = true;
		}

		if (sendMessageButton != null) {
			if (buttonState) {
				sendMessageButton.setImageResource(R.drawable.button_send_message_enabled_drawable);
				sendMessageButton.setEnabled(true);

				if (showPriceCounter) {
					priceCounterWrapper.setVisibility(View.VISIBLE);
				}
			} else {
				sendMessageButton.setImageResource(R.drawable.button_send_message_disabled_drawable);
				sendMessageButton.setEnabled(false);

				if (showPriceCounter) {
					priceCounterWrapper.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Offers a locked sticker pack. The group's description, lowercased, is the product start code
	 * and getScore the price; if getPendingIndex reaches the price the prompt buys the pack,
	 * otherwise it leads to the buy-credits page.
	 */
	private void showBuyStickerPackNotification(final int groupPos, final int stickerPos) {
		DataService dataService = DataService.getInstance();

		GameConfig selectedGroup = StickerManager.getInstance().getStickerGroups().get(groupPos);

		String googlePlayProductIdStartCode = selectedGroup.getDescription().toLowerCase(Locale.US);
		int googlePlayProductPrice = selectedGroup.getScore();

		HashMap<NotificationArgs, Object> notifArgsMap;

		if (dataService.getPendingIndex() >= googlePlayProductPrice) {
			final Runnable actionUserAceptBuyCredits = () -> purchaseStickerPack(groupPos, stickerPos, dataService, googlePlayProductIdStartCode);

			notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().stickerPackPurchasePromptArgs(actionUserAceptBuyCredits, googlePlayProductIdStartCode, googlePlayProductPrice, selectedGroup.getDescription());
		} else {
			final Runnable actionUserAceptBuyCredits = () -> navigateToBuyCredits();

			notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().noCreditsStickerPackArgs(actionUserAceptBuyCredits, selectedGroup.getDescription());
		}

		MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
	}

	/**
	 * Shows the resized image and opens the media preview. A bitmap within the display size plus
	 * 360 px wide and 640 px high is set directly (on a 1080x1920 display, up to 1440x2560);
	 * larger ones are reloaded at display width. Requires currentlySelectedMediaUri, which
	 * getTarget sets first.
	 */
	private void showMediaInPreview(Bitmap finalImage) {
		Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:      - showMediaInPreview() - tempMediaUri = " + tempMediaUri);
		Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:      - showMediaInPreview() - currentlySelectedMediaUriForUpload = " + currentlySelectedMediaUri);

		if (currentlySelectedMediaUri != null && finalImage != null && mediaPreviewProgressBar != null && mediaPreviewImage != null) {
			if (finalImage.getWidth() <= MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels + 360
					&& finalImage.getHeight() <= MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels + 640) {
				mediaPreviewProgressBar.setVisibility(View.GONE);
				mediaPreviewImage.setImageBitmap(finalImage);
			} else {
				//load the image in display width
				int lowQualityImageState = MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
				mediaPreviewProgressBar.setVisibility(View.VISIBLE);
				ImageHelper.getInstance().displayImageInImageView2(currentlySelectedMediaUri.toString(), lowQualityImageState, false, true, false, 0, mediaPreviewImage,
						0, null, mediaPreviewProgressBar, null, null);
			}

			desiredLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED;

			updateSendButtonState();
			onLayoutStateChanged();

			// The 100 ms delay lets the image and button state apply before the MotionLayout
			// transition starts.
			toolbar.postDelayed(() -> startMediaPreviewTransition(), 100L);
		}
	}

	/**
	 * Opens a message image fullscreen. Only a URI or URL ending in a known image extension
	 * counts. A local URI is preferred: if a valid URL also exists it is loaded afterwards, with
	 * the URI image as placeholder on success; without a valid URI the URL is loaded alone. With
	 * neither valid, the layout state doesn't change.
	 */
	private void showMediaOfChatMessageInFullscreen(String clickedMessageImageUri, String clickedMessageImageUrl) {
		Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:      - showMediaOfChatMessageInFullscreen() - clickedMediaUri = " + clickedMessageImageUri + " - clickedMediaUrl = " + clickedMessageImageUrl);

		int lowQualityImageState = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EXTRA_FULL_DISPLAY_WIDTH);
		boolean imageUriIsValid = false;
		if (clickedMessageImageUri != null) {
			String lowerCaseUri = clickedMessageImageUri.toLowerCase(Locale.US);
			if (lowerCaseUri.endsWith(".jpg") || lowerCaseUri.endsWith(".jpeg") || lowerCaseUri.endsWith(".gif") || lowerCaseUri.endsWith(".png")
					|| lowerCaseUri.endsWith(".bmp") || lowerCaseUri.endsWith(".webp")) {
				imageUriIsValid = true;
			}
		}

		boolean imageUrlIsValid = false;
		if (clickedMessageImageUrl != null) {
			String lowerCaseUrl = clickedMessageImageUrl.toLowerCase(Locale.US);
			if (lowerCaseUrl.endsWith(".jpg") || lowerCaseUrl.endsWith(".jpeg") || lowerCaseUrl.endsWith(".gif") || lowerCaseUrl.endsWith(".png")
					|| lowerCaseUrl.endsWith(".bmp") || lowerCaseUrl.endsWith(".webp")) {
				imageUrlIsValid = true;
			}
		}

		boolean imageDidLoadHQVersion = false;
		if (clickedMessageImageUri != null && !clickedMessageImageUri.isEmpty() && imageUriIsValid) {
			mediaPreviewProgressBar.setVisibility(View.VISIBLE);

			if (imageUrlIsValid) {
				Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - first loading existing Uri, afterwards Url");
				ImageHelper.getInstance().displayImageInImageView2(clickedMessageImageUri, lowQualityImageState, false, true, false, 0, mediaPreviewImage,
						0, null, mediaPreviewProgressBar, new ImageHelper.ImageLoadListener() {
							@Override
							public void onError(Exception ex) {
								Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - loading of existing Uri failed, now starting to load Url");
								ImageHelper.getInstance().displayImageInImageView2(clickedMessageImageUrl, lowQualityImageState, false, false, false, 0, mediaPreviewImage,
										0, null, mediaPreviewProgressBar, null, null);
							}

							@Override
							public void onSuccess() {
								Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - loaded existing Uri in first step, now starting to load Url");
								//the loaded Uri image stays as placeholder while the Url is loaded
								ImageHelper.getInstance().displayImageInImageView2(clickedMessageImageUrl, lowQualityImageState, false, false, false, 0, mediaPreviewImage,
										0, mediaPreviewImage.getDrawable(), mediaPreviewProgressBar, null, null);
							}
						}, null);
			} else {
				Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - only loading existing Uri");
				ImageHelper.getInstance().displayImageInImageView2(clickedMessageImageUri, lowQualityImageState, false, true, false, 0, mediaPreviewImage,
						0, null, mediaPreviewProgressBar, null, null);
			}
			imageDidLoadHQVersion = true;
		}

		boolean imageDidLoadLQVersion = false;
		// URL-only path, used when no local URI could be loaded.
		if (!imageDidLoadHQVersion && clickedMessageImageUrl != null && !clickedMessageImageUrl.isEmpty() && imageUrlIsValid) {
			Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - only loading Url");
			mediaPreviewProgressBar.setVisibility(View.VISIBLE);
			ImageHelper.getInstance().displayImageInImageView2(clickedMessageImageUrl, lowQualityImageState, false, false, false, 0, mediaPreviewImage,
					0, null, mediaPreviewProgressBar, null, null);

			imageDidLoadLQVersion = true;
		}

		if (imageDidLoadHQVersion || imageDidLoadLQVersion) {
			desiredLayoutState = LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED;

			updateSendButtonState();
			onLayoutStateChanged();

			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> startFullscreenMediaTransition(), 100L);

			// Cache key of the source that was loaded; checked only for logging.
			String imageCacheKey = Utils.getImageCacheKey(lowQualityImageState, 0, 0,
					imageDidLoadHQVersion ? clickedMessageImageUri : clickedMessageImageUrl);
			if (ImageHelper.getInstance().isInMemoryCache(imageCacheKey)) {
				Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - is cached");
			} else {
				Logger2.log("ChatviewRedesignedFragment", "imgUriCachingDebug:      - is not cached");
			}
		}
	}

	//broadcastReceivers
	private void attachListeners() {
		// The same receiver serves both actions, so a read mark refreshes the list just as a cache
		// change does.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.cachedMessagesChangedReceiver, new IntentFilter("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.cachedMessagesChangedReceiver, new IntentFilter("NOTIF_SOCKET_CHAT_CONVERSATION_MESSAGE_MARKED_AS_READ_RECEIVED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.socketMessageReceiver, new IntentFilter("NOTIF_SOCKET_CHAT_CONVERSATION_MESSAGE_RECEIVED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.profileWritingReceiver, new IntentFilter("NOTIF_SOCKET_PROFILE_WRITING_RECEIVED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.sendMessageFinishedReceiver, new IntentFilter("NOTIF_API_POST_SEND_MESSAGE_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.stickerSendFinishedReceiver, new IntentFilter("NOTIF_API_POST_SEND_STICKER_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.conversationMessagesReceiver, new IntentFilter("NOTIF_API_GET_CHAT_CONVERSATION_MESSAGES_LIST_REQUEST_FINISHED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.userProfileChangedReceiver, new IntentFilter("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.lastActionChangedReceiver, new IntentFilter("NOTIF_CACHED_USERS_LAST_ACTION_AT_CHANGED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.buyStickerFinishedReceiver, new IntentFilter("NOTIF_API_Chat_Conversation_Buy_Sticker_Finished"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.getStickerFinishedReceiver, new IntentFilter("NOTIF_API_Chat_Conversation_Get_Sticker_Finished"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(this.requestErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

		if (toolbar != null) {
			toolbar.setTitleAreaOnClickListener(this::onToolbarTitleClicked);
		}

		if (messagesRecyclerView != null) {
			messagesRecyclerView.setOnTouchListener(this::onMessagesListTouched);
			messagesRecyclerView.addOnScrollListener(messagesScrollListener);
		}

		if (messageInput != null) messageInput.addTextChangedListener(inputTextWatcher);

		if (rootMotionLayout != null) rootMotionLayout.setTransitionListener(transitionListener);
		if (newMessageBadge != null) newMessageBadge.setOnClickListener(onClickListener);
		if (toggleOptionsButtonBackground != null)
			toggleOptionsButtonBackground.setOnClickListener(onClickListener);
		if (cameraButton != null) cameraButton.setOnClickListener(onClickListener);
		if (galleryButton != null) galleryButton.setOnClickListener(onClickListener);
		if (showStickersButton != null) showStickersButton.setOnClickListener(onClickListener);
		if (charCounter != null) charCounter.setOnClickListener(onClickListener);
		if (sendMessageButton != null) sendMessageButton.setOnClickListener(onClickListener);
		// From here on startLayoutTransition acts; before this, requested states only wait in
		// desiredLayoutState.
		listenersAttached = true;

		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _attachListeners() finished");
	}

	/**
	 * Puts a sticker into the preview: records its position, loads the value from getStickerLabel
	 * with Picasso and requests the sticker preview state.
	 */
	private void showStickerInPreview(int groupIndex, int stickerIndex) {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - showStickerInPreview()");

		previewedStickerPosition[0] = groupIndex;
		previewedStickerPosition[1] = stickerIndex;

		final String url = StickerManager.getInstance().getStickerLabel(groupIndex, stickerIndex);
		ImageHelper.getInstance().getPicasso().load(url).into(stickerPreviewImage);

		selectedStickerPosition[1] = stickerIndex;
		selectedStickerPosition[0] = groupIndex;

		desiredLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED;

		updateSendButtonState();
		onLayoutStateChanged();

		startLayoutTransition(true);
	}

	/**
	 * Binds the adapter and refreshes it from the cache, or requests the first page when nothing
	 * is cached. While the list is still invisible at alpha 0 and has a first message, the refresh
	 * ends with the fade-in runnable; the first successful refresh also jumps to the newest
	 * message once.
	 */
	private void checkForListUpdate() {
		Logger2.log("ChatviewRedesignedFragment", "hidingNewestMessageDebug:      - _checkForListUpdate()");
		Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _checkForListUpdate()");

		if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
			return;
		}

		initListAdapter();
		if (DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug) != null && DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug).getMessagesList() != null) {
			Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");

			if (messagesRecyclerView != null && messagesRecyclerView.getAdapter() != null) {
				if (messagesAdapter != null && messagesRecyclerView.getAdapter() == messagesAdapter) {
					Logger2.log("ChatviewRedesignedFragment", "newMessageAdapterLoopDebug:      - _checkForListUpdate() | calling updateListAndNotify(false)");

					if (messagesRecyclerView.getAlpha() == 0.0f) {
						ArrayList<MessageStructure> mMessages = DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug).getMessagesList();
						if (mMessages != null && mMessages.size() > 0 && mMessages.get(0) != null) {
							// the list is revealed after the update
							messagesAdapter.updateListAndNotifyThen(false, revealMessagesListRunnable);
						} else {
							messagesAdapter.updateListAndNotify3(false);
						}
					} else {
						messagesAdapter.updateListAndNotify3(false);
					}
				}

				//scroll to the newest message once after opening the view
				if (!initialMessagesScrolled) {
					scrollToEndOfMessages(false);
					initialMessagesScrolled = true;
				}
			}
		} else {
			Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _checkForListUpdate() - list is null or must be refreshed()");
			requestConversationMessages(false);
		}
	}

	/**
	 * Moves the MotionLayout from currentLayoutState to desiredLayoutState. With the keyboard open
	 * and a target that isn't a with-keyboard state it only hides the keyboard; onKeyboardHidden
	 * then finds the states still differ and calls this again. Without animation, with-keyboard
	 * targets fall back to their plain form and progress jumps to 0.99 before transitionToEnd, so
	 * the transition completes at once and the listener still runs.
	 */
	private void startLayoutTransition(boolean animated) {
		if (listenersAttached) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - startLayoutTransition - _currentLayoutState = " + currentLayoutState + " ; _desiredLayoutState = " + desiredLayoutState);

			if (keyboardVisible &&
					desiredLayoutState != LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD &&
					desiredLayoutState != LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
				ViewManager.getInstance().hideKeyboard();

				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - startLayoutTransition - hiding keyboard and leave");
			} else {
				if (!animated) {
					if (desiredLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
						desiredLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED;
					} else if (desiredLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
						desiredLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED;
					}
				}

				Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - startLayoutTransition - _rootMotionLayout != null ? " + (rootMotionLayout != null) + " ; _transitionInProgress ? " + transitionInProgress.get());
				if (rootMotionLayout != null && !transitionInProgress.get() && currentLayoutState != desiredLayoutState) {
					// Preview and fullscreen targets switch fullscreen mode on; every other target
					// switches it off.
					if (desiredLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED || desiredLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD
							|| desiredLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED || desiredLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD
							|| desiredLayoutState == LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED) {
						switchFullscreenMode(true);
					} else {
						switchFullscreenMode(false);
					}

					int currentId = LayoutStateIdentifier.getConstraintId(currentLayoutState);
					int nextId = LayoutStateIdentifier.getConstraintId(desiredLayoutState);

					// The transition is built from the two constraint set ids, so any pair of
					// states can be connected.
					rootMotionLayout.setTransition(currentId, nextId);

					if (!animated) {
						//jump almost to the end, so the transition finishes immediately
						rootMotionLayout.setProgress(0.99f);
					}

					rootMotionLayout.transitionToEnd();

					Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - startLayoutTransition - transition should have been started");
				}
			}
		}
	}

	/**
	 * Reverse of attachListeners; it also clears pending uiHandler callbacks, which stops the
	 * online-status refresh, and sets listenersAttached to false so no transition starts while
	 * paused.
	 */
	private void detachListeners() {
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.cachedMessagesChangedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.socketMessageReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.profileWritingReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.sendMessageFinishedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.stickerSendFinishedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.conversationMessagesReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.userProfileChangedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.lastActionChangedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.buyStickerFinishedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.getStickerFinishedReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(this.requestErrorReceiver);

		if (toolbar != null) {
			toolbar.setTitleAreaOnClickListener(null);
		}

		if (this.messagesRecyclerView != null) {
			this.messagesRecyclerView.setOnTouchListener(null);
			this.messagesRecyclerView.removeOnScrollListener(messagesScrollListener);
		}

		if (this.messageInput != null) {
			if (this.inputTextWatcher != null) {
				this.messageInput.removeTextChangedListener(this.inputTextWatcher);
			}
			this.messageInput.setOnEditorActionListener(null);
		}

		if (rootMotionLayout != null) rootMotionLayout.setTransitionListener(null);
		if (newMessageBadge != null) newMessageBadge.setOnClickListener(null);
		if (toggleOptionsButtonBackground != null)
			toggleOptionsButtonBackground.setOnClickListener(null);
		if (cameraButton != null) cameraButton.setOnClickListener(null);
		if (galleryButton != null) galleryButton.setOnClickListener(null);
		if (showStickersButton != null) showStickersButton.setOnClickListener(null);
		if (charCounter != null) charCounter.setOnClickListener(null);
		if (sendMessageButton != null) sendMessageButton.setOnClickListener(null);
		if (toolbar != null) toolbar.setOnClickListener(null);

		if (uiHandler != null)
			uiHandler.removeCallbacksAndMessages(null);

		listenersAttached = false;
		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - _detachListeners() finished");
	}

	private void updateGalleryMenuItem(boolean profileChanged) {}

	/**
	 * Marks this conversation read when it is cached and the partner is neither blocked nor
	 * ignored. It counts unread partner messages and, for the fixed help slug, how many of the
	 * first three partner messages met from the highest index down are unread. If either count is
	 * positive, markConversationMessagesAsRead gets both counts, a stored counter rises by one,
	 * and on Android 13 and later without notification permission the request is made when that
	 * counter reaches 3.
	 */
	private void handleMarkingConversationAsReadByMe() {
		try {
			if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty() && !DataCachingManager.getInstance().isBlockedSlug(userToChatWithSlug)
					&& !DataCachingManager.getInstance().isIgnoredSlug(userToChatWithSlug)
					&& DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug) != null) {
				Logger2.log("ChatviewRedesignedFragment", "messagesMarkAsReadDebug:      - _handleMarkingConversationAsReadByMe() - calling markConversationMessagesAsRead(" + userToChatWithSlug + ")");
				ArrayList<MessageStructure> messagesList = DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug).getMessagesList();
				if (messagesList != null && messagesList.size() > 0) {
					int unreadMessagesCount = 0;
					if (messagesList.get(0) != null) {
						Logger2.log("ChatviewRedesignedFragment", "messagesMarkAsReadDebug:      - _handleMarkingConversationAsReadByMe() - calling markConversationMessagesAsRead(" + userToChatWithSlug + ")");
						boolean isHelpConversation = "tindoo-help".equals(userToChatWithSlug);
						int unreadOfFirstPartnerMessages = 0;
						int partnerMessagesCount = 0;
						// Help slug example: with partner messages at indices 5, 3, 2 and 0,
						// indices 5, 3 and 2 are the first three; partnerMessagesCount only rises
						// for partner messages because && stops at the isMaster check.
						for (int i = messagesList.size() - 1; i >= 0; i--) {
							// only the first three partner messages are counted in the help conversation
							if (isHelpConversation && !messagesList.get(i).isMaster() && ++partnerMessagesCount <= 3
									&& !messagesList.get(i).isRead()) {
								unreadOfFirstPartnerMessages++;
							}
							if (!messagesList.get(i).isMaster() && !messagesList.get(i).isRead()) {
								unreadMessagesCount++;
							}
						}
						if (unreadMessagesCount > 0 || unreadOfFirstPartnerMessages > 0) {
							DataService.getInstance().markConversationMessagesAsRead(userToChatWithSlug, unreadMessagesCount, unreadOfFirstPartnerMessages);
							// Rises by one per call that found unread messages, not per message;
							// the third such call triggers the permission request below.
							int markedAsReadCount = SharedPreferencesManager.getInstance().getUnreadChatCounter() + 1;
							SharedPreferencesManager.getInstance().setUnreadChatCounter(markedAsReadCount);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
									Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
								int deniedCount = SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter();
								int reminderCount = SharedPreferencesManager.getInstance().getNotificationPermissionReminderCount();
								// The reminder count only rises while the permission was denied
								// once or twice and fewer than 3 reminders were counted.
								if (deniedCount > 0 && deniedCount < 3 && reminderCount < 3) {
									reminderCount++;
									SharedPreferencesManager.getInstance().setNotificationPermissionReminderCount(reminderCount);
								}
								if (markedAsReadCount == 3) {
									MainActivity.getInstance().handleNotificationPermissionRequest(AnalyticsService.EventCodes.secondCode);
								}
							}
						}
					}
				}
			}
		} catch (Throwable throwable) {
			ErrorReporter.logException(throwable);
		}
	}

	/**
	 * Fills the toolbar title, avatar and status line. The fixed help slug always shows online and
	 * schedules nothing; others get their status from the cached last-action date (or the
	 * profile's), with a refresh scheduled for the moment that status next changes. Without a full
	 * profile only the display name from the arguments is shown.
	 */
	private void updateToolbarValues() {
		Logger2.log("ChatviewRedesignedFragment", "toolbarSubtitlesDebug:      - updateToolbarValues()");
		if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || toolbar == null) {
			return;
		}

		if (userToChatWith != null && userToChatWith.getUsername() != null && userToChatWith.getSlug() != null) {
			boolean displayGuideText = userToChatWith.getSlug().equals("tindoo-help");
			Date lastOnlineDate = DataCachingManager.getInstance().getLastActionDateOrDefault(userToChatWith.getSlug(), userToChatWith.getLastActionDate());
			long nextUsersOnlineStatusChangeInMillis;
			int onlineStatus;
			if (displayGuideText) {
				nextUsersOnlineStatusChangeInMillis = -1L;
				onlineStatus = 0;
			} else {
				onlineStatus = Utils.getOnlineStatus(lastOnlineDate);
				nextUsersOnlineStatusChangeInMillis = Utils.getMillisUntilOnlineStatusChange(lastOnlineDate);
			}

			toolbar.showInnerLeftIcon2(userToChatWith, false, onlineStatus);
			toolbar.setTitle(userToChatWith.getUsername());
			Logger2.log("ChatviewRedesignedFragment", "toolbarSubtitlesDebug:      - updateToolbarValues() - setTitle to " + userToChatWith.getUsername());

			String lastActionTypeString;
			// Status 0 shows online, 1 shows just left, any other value shows the formatted
			// last-online date when one exists.
			if (!displayGuideText && onlineStatus != 0) {
				if (onlineStatus == 1) {
					Logger2.log("ChatviewRedesignedFragment", "toolbarSubtitlesDebug:      - updateToolbarValues() - user just left");
					lastActionTypeString = MainActivity.getInstance().getString(R.string.status_just_left);
				} else if (lastOnlineDate != null && !lastOnlineDate.toString().isEmpty()) {
					Logger2.log("ChatviewRedesignedFragment", "toolbarSubtitlesDebug:      - updateToolbarValues() - last action was " + lastOnlineDate);
					lastActionTypeString = MainActivity.getInstance().getString(R.string.last_online_text, Utils.formatLastOnlineDate(MainActivity.getInstance(), lastOnlineDate));
				} else {
					lastActionTypeString = null;
				}
			} else {
				Logger2.log("ChatviewRedesignedFragment", "toolbarSubtitlesDebug:      - updateToolbarValues() - user is online");
				lastActionTypeString = MainActivity.getInstance().getString(R.string.status_online);
			}

			if (nextUsersOnlineStatusChangeInMillis >= 0L) {
				// Clearing the queue first keeps a single refresh pending even when this runs
				// repeatedly.
				uiHandler.removeCallbacksAndMessages(null);

				//refresh the online status when it changes next
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || rootView == null) {
							return;
						}

						updateToolbarValues();
					}
				}, nextUsersOnlineStatusChangeInMillis);
			}

			toolbar.setSubtitleInternal(lastActionTypeString, true, true, onlineStatus);
			Logger2.log("ChatviewRedesignedFragment", "toolbarSubtitlesDebug:      - updateToolbarValues() - setSubTitle to " + lastActionTypeString);
		} else {
			toolbar.setTitle(userToChatWithDisplayName == null ? "" : userToChatWithDisplayName);
			toolbar.setSubtitle(" ");
		}
	}

	/**
	 * Creates the gallery adapter on first use or hands it the new profile; a click opens the
	 * profile gallery at the clicked image's index.
	 */
	private void initGalleryAdapter() {
		if (galleryAdapter == null) {
			GalleryItemListener listener = new GalleryItemListener() {
				@Override
				public void onImageClicked(int imageId, boolean hidden) {
					Utils.openProfileGallery(userToChatWith.getSlug(), galleryAdapter.indexOfImage(imageId));
				}
			};

			galleryAdapter = new ChatGalleryAdapter(userToChatWith, listener);
			// Stable ids can only be set while the adapter has no observers; RecyclerView throws
			// otherwise.
			if (!galleryAdapter.hasObservers()) {
				galleryAdapter.setHasStableIds(true);
			}
		} else {
			galleryAdapter.updateProfile(userToChatWith);
		}

		if (galleryRecyclerView.getAdapter() == null || galleryRecyclerView.getAdapter() != galleryAdapter) {
			galleryRecyclerView.setAdapter(galleryAdapter);
		}
	}

	/**
	 * Creates the messages adapter once per view. Its callbacks: setWritingVisible runs
	 * handleScrollForNewMessage, onWritingReceived opens the given image fullscreen, and
	 * onWritingCleared jumps to position 0 when the first visible position is 0 or 1. If the cache
	 * already holds messages, the first update reveals the list.
	 */
	private void initListAdapter() {
		Logger2.log("ChatviewRedesignedFragment", "hidingNewestMessageDebug:      - _initListAdapter()");
		Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _initListAdapter()");

		if (messagesAdapter == null) {
			String avatarUrl = userToChatWith != null && userToChatWith.getAvatarImage() != null ? userToChatWith.getAvatarImage().getUrl() : null;
			messagesAdapter = new MessagesListAdapter(getActivity(), userToChatWithSlug, userToChatWithDisplayName, avatarUrl, new ConversationMessagesCallback() {
				@Override
				public void setWritingVisible(boolean newMessageIsMaster) {
					Logger2.log("ChatviewRedesignedFragment", "writingAnimDebug:      - onNewMessageAddedToList(newMessageIsMaster = " + newMessageIsMaster + ")");
					handleScrollForNewMessage(newMessageIsMaster);
				}

				@Override
				public void onWritingReceived(String mediaUri, String mediaUrl) {
					showMediaOfChatMessageInFullscreen(mediaUri, mediaUrl);
				}

				@Override
				public void onWritingCleared() {
					Logger2.log("ChatviewRedesignedFragment", "writingAnimDebug:      - onWritingAnimationAddedToList");
					if (messagesLayoutManager.findFirstVisibleItemPosition() <= 1 && messagesRecyclerView != null) {
						messagesRecyclerView.scrollToPosition(0);
					}
				}
			});
			if (!messagesAdapter.hasObservers()) {
				messagesAdapter.setHasStableIds(true);
			}
			if (DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug) != null
					&& DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug).getMessagesList().size() > 0) {
				messagesAdapter.updateListAndNotifyThen(false, revealMessagesListRunnable);
			}
		}

		// Binds only when the RecyclerView doesn't already hold this adapter, so repeated calls
		// don't reset the list.
		if (messagesRecyclerView.getAdapter() == null || messagesRecyclerView.getAdapter() != messagesAdapter) {
			messagesRecyclerView.setAdapter(messagesAdapter);
		}
	}

	/**
	 * Requests a page of getMessagesPageSize messages. With useOffsetTimestamp and messages
	 * already shown, the cached getLastdate is the offset so an older page is fetched; otherwise 0
	 * asks for the newest page.
	 */
	private void requestConversationMessages(boolean useOffsetTimestamp) {
		Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _requestConversationMessages() - useOffsetTimestamp = " + useOffsetTimestamp);
		if (userToChatWithSlug != null) {
			ViewManager.getInstance().showLoadingSymbol2(false);
			long offsetFromUnixTime;
			if (useOffsetTimestamp && messagesAdapter != null && messagesAdapter.getMessagesCountExcludingWriting() > 0) {
				offsetFromUnixTime = DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug).getLastdate();
			} else {
				offsetFromUnixTime = 0L;
			}
			Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - _requestConversationMessages() - offsetFromUnixTime = " + offsetFromUnixTime
					+ " ; _userToChatWithSlug = " + userToChatWithSlug);
			DataService.getInstance().requestConversationMessages2(userToChatWithSlug, Utils.getMessagesPageSize(), offsetFromUnixTime);
		}
	}

	/**
	 * Locks or unlocks the input depending on a pending dispatch message younger than 60 s. While
	 * locked, typed text moves into the cached draft, the input shows a wait hint and the check
	 * repeats every 60 s. The unlock branch runs only when the input is disabled, restoring the
	 * normal hint and the cached draft.
	 */
	private void checkIfChatIsBlockedByPendingMessages() {
		Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - checkIfChatIsBlockedByPendingMessages()");
		if (messageInput == null) {
			return;
		}

		if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty() && DataCachingManager.getInstance().isPendingDispatchRecent(userToChatWithSlug, 60000L)) {
			pendingMessageBlocksInput = true;

			//move unsent text to the cached message, so it can be restored later
			if (messageInput.getText() != null && !messageInput.getText().toString().isEmpty()) {
				String msgContent = messageInput.getText().toString();
				DataCachingManager.getInstance().setProfileLabels(msgContent, userToChatWithSlug, null);
			}

			// Clearing the text after caching it keeps the draft from being lost while the input
			// is disabled.
			messageInput.setHint(R.string.please_wait);
			messageInput.setText(null);
			messageInput.setEnabled(false);
			toggleOptionsButtonBackground.setEnabled(false);
			//check again later to unblock the input
			toolbar.postDelayed(() -> checkIfChatIsBlockedByPendingMessages(), 60000L);
		} else if (!messageInput.isEnabled()) {
			pendingMessageBlocksInput = false;

			messageInput.setHint(R.string.chat_chatview_input_placeholder);

			if (messageInput.getText() == null || messageInput.getText().toString().isEmpty()) {
				if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty()) {
					messageInput.setText(DataCachingManager.getInstance().getPrimaryValue(userToChatWithSlug));
				}
			}

			toggleOptionsButtonBackground.setEnabled(true);
			messageInput.setEnabled(true);
		}

		Logger2.log("ChatviewRedesignedFragment", "chatMessagesCachingDebug:      - checkIfChatIsBlockedByPendingMessages() - _pendingMessageIsBlockingInput = " + pendingMessageBlocksInput);

		updateSendButtonState();
	}

	/**
	 * Enabled only when nothing blocks sending, the fullscreen view isn't the target, and there is
	 * text, a chosen sticker or a selected image.
	 */
	private void updateSendButtonState() {
		if (!pendingMessageBlocksInput && !sendButtonSpamProtectionActive && desiredLayoutState != LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED
				&& ((messageInput != null && StringUtils.hasText(messageInput.getText().toString())) || (selectedStickerPosition[1] != -1) || (currentlySelectedMediaUri != null))) {
			setSendButtonEnabled(true);
		} else {
			setSendButtonEnabled(false);
		}
	}

	/**
	 * Retries a sticker purchase left pending, when getPendingIndex reaches getScoreCopy of the
	 * first group. An available group shows the sticker; otherwise the purchase is repeated and
	 * the sticker shown 2 s later. The first call only marks the retry; the second drops the
	 * pending position, so there are at most two attempts.
	 */
	private void checkPendingStickerPurchase() {
		if (pendingStickerPurchasePosition[0] != -1 && pendingStickerPurchasePosition[1] != -1 &&
				DataService.getInstance().getPendingIndex() >= StickerManager.getInstance().getStickerGroups().get(0).getScoreCopy()) {
			try {
				if (StickerManager.getInstance() != null && StickerManager.getInstance().isGroupAvailable(pendingStickerPurchasePosition[0])) {
					showStickerInPreview(pendingStickerPurchasePosition[0], pendingStickerPurchasePosition[1]);
					stickerPurchaseRetried = false;
				} else {
					DataService.getInstance().buyStickerGroup(StickerManager.getInstance().getStickerGroups().get(pendingStickerPurchasePosition[0]).getDescription().toLowerCase(), userToChatWithSlug);

					HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().chatHandler4).postDelayed(() -> retryShowingPurchasedSticker(), 2000L);
				}
				//the pending purchase is dropped after the second attempt
				if (stickerPurchaseRetried) {
					pendingStickerPurchasePosition[1] = -1;
					pendingStickerPurchasePosition[0] = -1;
				} else {
					stickerPurchaseRetried = true;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Computes, shows and returns the message price, or 0 for the fixed help slug or a limit of 0.
	 * The letter count is the trimmed text length, replaced by the limit itself for an image or
	 * raised by DeviceConstants.minCount for a sticker. Each started chunk of
	 * getConversationCacheLimit letters costs getPageSize; with a limit of 160 and getPageSize 5,
	 * 170 letters make 2 chunks, i.e. 10.
	 */
	private int updateMessagePrice() {
		if (messageInput != null) {
			int showedLettersCount = messageInput.getText().toString().trim().length();
			if (currentlySelectedMediaUri != null) {
				showedLettersCount = DataCachingManager.getInstance().getConversationCacheLimit();
			} else if (selectedStickerPosition[1] != -1) {
				showedLettersCount += DeviceConstants.minCount;
			}

			if ((userToChatWith == null || !userToChatWith.getSlug().equals("tindoo-help")) && DataCachingManager.getInstance().getConversationCacheLimit() > 0) {
				//every started chunk of characters is charged
				int messageChunkCount = showedLettersCount / DataCachingManager.getInstance().getConversationCacheLimit();
				if ((showedLettersCount % DataCachingManager.getInstance().getConversationCacheLimit()) > 0) {
					messageChunkCount++;
				}

				charCounter.setLettersCount(showedLettersCount);

				int creditCosts = messageChunkCount * DataCachingManager.getInstance().getPageSize();
				priceCounterText.setText(String.valueOf(creditCosts));
				return creditCosts;
			}
		}
		return 0;
	}

	private boolean hasEnoughCredits() {
		// Calling updateMessagePrice here also refreshes the shown price and letter counter.
		if (updateMessagePrice() > DataService.getInstance().getPendingIndex()) {
			Runnable actionUserAbort = () -> openBuyCreditsPage();

			HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().noCreditsSendMessageArgs(actionUserAbort, userToChatWith.getUsername());
			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
			return false;
		}
		return true;
	}

	/**
	 * When the keyboard closes, with-keyboard preview states drop to their plain form, and any
	 * owed transition, such as one deferred by startLayoutTransition hiding the keyboard, starts
	 * now.
	 */
	@Override
	public void onKeyboardHidden() {
		if (rootView != null) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - onKeyboardClosed - currentRootHeight = " + rootView.getHeight() + " ; currentKeyboardInsetBottom = " + keyboardHeight);
		}

		if (!keyboardVisible && currentLayoutState == desiredLayoutState) {
			if (currentLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
				desiredLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED;
			} else if (currentLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD) {
				desiredLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED;
			}
		}

		if (currentLayoutState != desiredLayoutState) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - onKeyboardClosed - starting transition");

			startLayoutTransition(true);
		}
	}

	/**
	 * Mirror of onKeyboardHidden: open previews move to their with-keyboard form while the
	 * keyboard is shown.
	 */
	@Override
	public void onKeyboardShown() {
		if (rootView != null) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - onKeyboardOpen - currentRootHeight = " + rootView.getHeight() + " ; currentKeyboardInsetBottom = " + keyboardHeight);
		}

		if (keyboardVisible && currentLayoutState == desiredLayoutState) {
			if (currentLayoutState == LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED) {
				desiredLayoutState = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD;
			} else if (currentLayoutState == LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED) {
				desiredLayoutState = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD;
			}
		}

		if (currentLayoutState != desiredLayoutState) {
			Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - onKeyboardOpen - starting transition");

			startLayoutTransition(true);
		}
	}

	void makeStickersNotFoundNotification() {
		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - makeStickersNotFoundNotification()");

		Context context = MainActivity.getInstance();
		String title = context.getString(R.string.error);
		String message = context.getString(R.string.random_error_notif_text);
		int color = ContextCompat.getColor(MainActivity.getInstance(), R.color.notification_error);
		MyNotificationManager.getInstance().showErrorNotificationWithColor(title, message, color);
	}

	/**
	 * Routes camera and gallery results into resizeImageForUpload. For request codes 0 and 1, a
	 * cancelled result (0) without data ends early. Gallery results bring the image URI in the
	 * intent; the camera writes to tempMediaUri chosen at launch, so only the result code is
	 * checked there.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    onActivityResult()");

		if ((requestCode == 1 || requestCode == 0) && resultCode == 0 && data == null) {
			return;
		}

		// Request codes without a ResultAction are ignored here but still passed to super.
		ResultAction resultAction = ResultAction.fromInt(requestCode);

		if (resultAction != null) {
			switch (resultAction) {
				case UserProfileTakePictureFromGallery: {
					Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    onActivityResult() - UserProfileTakePictureFromGallery");
					if (data != null) {
						Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    onActivityResult() - data != null");
						if (resultCode == Activity.RESULT_OK && data.getData() != null) {
							Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    onActivityResult() - resultCode == Activity.RESULT_OK");

							lastImagePickedFromGallery = true;
							tempMediaUri = data.getData();
							resizeImageForUpload();
						}
					}
					break;
				}
				case UserProfileTakePictureFromCamera: {
					Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    onActivityResult() - UserProfileTakePictureFromCamera");
					if (resultCode == Activity.RESULT_OK && tempMediaUri != null) {
						Logger2.log("ChatviewRedesignedFragment", "imgUploadDebug:    onActivityResult() - resultCode == Activity.RESULT_OK && last_selected_media_uri = " + tempMediaUri);
						resizeImageForUpload();
					}
					break;
				}
				default:
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - onCreate - _rootMotionLayout != null ? " + (rootMotionLayout != null));

		setHasOptionsMenu(true);
		// Registered with this fragment as lifecycle owner, so the callback is only active while
		// the fragment is at least started.
		requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Logger2.log("ChatviewRedesignedFragment", "badgesDebug:    ChatviewRedesignedFragment - onCreateOptionsMenu - _userToChatWithSlug = " + userToChatWithSlug + " - _userToChatWith == null ? " + (userToChatWith == null));
		inflater.inflate(R.menu.menu_chatview_redesigned, menu);
		rightToolbarMenuItem = menu.findItem(R.id.menu_chat_right_toolbar_button);

		//the menu item stays hidden
		rightToolbarMenuItem.setIcon(null);
		rightToolbarMenuItem.setVisible(false);
		rightToolbarMenuItem.setEnabled(false);

		// The arguments may not have been read yet; the same fallback runs again in onResume.
		if (userToChatWithSlug == null || userToChatWithDisplayName == null) {
			BaseBundle bundle = getArguments();
			if (bundle != null) {
				if (bundle.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
					userToChatWithSlug = bundle.getString(Identifiers.ParameterKeysIdentifiers.param1.name());
					if (bundle.containsKey(Identifiers.ParameterKeysIdentifiers.param2.name())) {
						userToChatWithDisplayName = bundle.getString(Identifiers.ParameterKeysIdentifiers.param2.name());
					}
				}
			}
		}

		if (userToChatWith == null) {
			userToChatWith = DataCachingManager.getInstance().getUserProfileBySlug(userToChatWithSlug);
		}
		if (userToChatWith == null) {
			DataService.getInstance().requestProfileDetails(userToChatWithSlug, false);
		} else {
			updateGalleryMenuItem(false);
		}

		onMenuCreated(menu);
	}

	/**
	 * Inflates the layout and looks up the views. The list starts invisible with height 1, and a
	 * layout listener tracks list shrinking for transitions. The reversed layout manager, the
	 * lazy-load listener and the bottom spacing of the newest item are set up here, and the
	 * block/unblock receiver is registered until onDestroyView.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view starts from the plain input state.
		currentLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - onCreateView - _currentLayoutState = " + currentLayoutState + " ; _desiredLayoutState = " + desiredLayoutState + " imageMessagesEnabled? " + BasicRegistrationInformation.getInstance().isImageMessagesEnabled());
		rootView = inflater.inflate(R.layout.fragment_chatview_redesigned, container, false);
		rootMotionLayout = rootView.findViewById(R.id.chatview_fragment_rootview_ml);

		galleryRecyclerView = rootView.findViewById(R.id.chatview_fragment_gallery_recyclerview);
		LinearLayoutManager galleryLayoutManager = new MyLinearLayoutManager(getActivity());
		galleryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		galleryRecyclerView.setItemAnimator(null);
		galleryRecyclerView.setLayoutManager(galleryLayoutManager);

		messagesRecyclerView = rootView.findViewById(R.id.chatview_fragment_messages_list_recyclerview);
		messagesRecyclerView.setAlpha(0.0f);
		messagesRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		messagesRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int newHeight = bottom - top;

				// Only real height changes are handled.
				if (lastMessagesListHeight != newHeight && view != null && view.getParent() instanceof View) {
					lastMessagesListHeight = newHeight;

					int rootHeight = rootView.getHeight();
					int parentHeight = ((View) view.getParent()).getHeight();
					Logger2.log("ChatviewRedesignedFragment", "_messagesListRecyclerView - onLayoutChange. top: " + top + " bottom: " + bottom + " oldTop: " + oldTop + " oldBottom: " + oldBottom + " rootViews height: " + rootHeight + " parentHeight: " + parentHeight + " isKeyboardOpen? " + keyboardVisible + " newHeight: " + newHeight + " _transitionInProgress? " + transitionInProgress.get());

					// Measured only without keyboard or running transition, and never while the
					// sticker bar is involved, so those temporary sizes don't flip
					// isMessagesListShrunk.
					if (!keyboardVisible && !transitionInProgress.get() && rootHeight > 0 && parentHeight > 0) {
						//keep the value while the stickers bar is expanded
						if (currentLayoutState != LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED && desiredLayoutState != LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED) {
							if (newHeight < rootHeight && newHeight < parentHeight) {
								isMessagesListShrunk = true;
							} else if (newHeight >= rootHeight && newHeight >= parentHeight) {
								isMessagesListShrunk = false;
							}
						}
					}

					// When the list lost height at the bottom yet still reaches the root or parent
					// height, it gets MATCH_PARENT (except around a media preview) and may
					// overscroll; otherwise overscroll is turned off.
					if (rootHeight > 0 && oldBottom > bottom && (newHeight >= rootHeight || newHeight >= parentHeight)) {
						if (!keyboardVisible && !transitionInProgress.get()
								&& currentLayoutState != LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED && desiredLayoutState != LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED) {
							messagesRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
						}
						messagesRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
					} else {
						messagesRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
					}
				}
			}
		});

		messagesLayoutManager = new MyLinearLayoutManager(getActivity());
		messagesLayoutManager.setAutoMeasureEnabled(true);
		messagesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// Position 0 is drawn at the bottom, and the list fills upward.
		messagesLayoutManager.setReverseLayout(true); // Scroll from bottom to top.
		messagesRecyclerView.setItemAnimator(null);
		messagesRecyclerView.setHasFixedSize(true);
		messagesRecyclerView.setLayoutManager(messagesLayoutManager);

		// Height 1 until onViewCreated switches to WRAP_CONTENT.
		messagesRecyclerView.getLayoutParams().height = 1;

		messagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int lastVisiblePosition = messagesLayoutManager.findLastVisibleItemPosition();
				int itemsCount = messagesAdapter != null ? messagesAdapter.getItemCount() : 0;
				// Lazy-load threshold: with a page size of 30, a list of up to 30 items keeps
				// round(20.1) = 20 items in reserve and larger lists 15; with 30 items a request
				// fires once the last visible position reaches 10.
				int maxItemsLeft = (int) (itemsCount <= Utils.getMessagesPageSize() ? Math.round(Utils.getMessagesPageSize() * 0.67) : Math.round(Utils.getMessagesPageSize() * 0.5));

				ConversationMessagesResponse serverChatMessagesList = DataCachingManager.getInstance().getConversationMessagesResponse(userToChatWithSlug);

				if (serverChatMessagesList != null && lastVisibleItemPosition != lastVisiblePosition) {
					lastVisibleItemPosition = lastVisiblePosition;

					//load older messages when the end of the list comes near
					if (lastVisibleItemPosition >= itemsCount - maxItemsLeft && lastUsedOffsetTimestamp != serverChatMessagesList.getLastdate()) {
						Logger2.log("ChatviewRedesignedFragment", "lazyLoadingDebug3:     onScrolled() - lastSavedLastVisibleItemPosition " + lastVisibleItemPosition + " with itemsCount = " + itemsCount + " | _lastUsedOffsetTimestamp = " + lastUsedOffsetTimestamp);

						// No older page is loaded before the initial jump to the newest message.
						if (initialMessagesScrolled) {
							requestConversationMessages(true);
						}
					}
				}
			}
		});

		newMessageBadge = rootView.findViewById(R.id.chatview_fragment_new_message_badge);
		messageInputBackground = rootView.findViewById(R.id.chatview_fragment_message_input_background);
		messagesRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);

				// Extra bottom space under adapter position 0, the bottom-most item.
				if (parent.getChildAdapterPosition(view) == 0) {
					outRect.bottom = getResources().getDimensionPixelSize(R.dimen.chatview_messages_list_bottom_anchor_height);
				}
			}
		});

		stickerPreviewImage = rootView.findViewById(R.id.chatview_fragment_sticker_preview_iv);
		stickerGroupRecyclerView = rootView.findViewById(R.id.chatview_fragment_stickergroup_recyclerview);
		stickersViewPager = rootView.findViewById(R.id.chatview_fragment_stickers_vp);

		toggleOptionsButtonBackground = rootView.findViewById(R.id.chatview_fragment_toggle_message_options_btn_background_cl);
		toggleOptionsButtonIcon = rootView.findViewById(R.id.chatview_fragment_toggle_message_options_btn_icon_iv);
		cameraButton = rootView.findViewById(R.id.chatview_fragment_img_from_camera_btn);
		galleryButton = rootView.findViewById(R.id.chatview_fragment_img_from_gallery_btn);
		showStickersButton = rootView.findViewById(R.id.chatview_fragment_show_stickers_btn);

		messageInput = rootView.findViewById(R.id.chatview_fragment_message_input_et);
		charCounter = rootView.findViewById(R.id.chatview_fragment_message_input_circular_char_counter);
		priceCounterWrapper = rootView.findViewById(R.id.chatview_fragment_message_price_counter_wrapper);
		priceCounterWrapper.setVisibility(View.GONE);
		priceCounterText = rootView.findViewById(R.id.chatview_fragment_message_price_counter_tv);
		sendMessageButton = rootView.findViewById(R.id.chatview_fragment_send_message_btn);

		//mediaPreview
		Drawable prevMediaDrawable = null;
		if (mediaPreviewImage != null && mediaPreviewImage.getDrawable() != null) {
			//restore the previously shown drawable
			prevMediaDrawable = mediaPreviewImage.getDrawable();
		}
		mediaPreviewImage = rootView.findViewById(R.id.chatview_fragment_media_preview_iv);
		mediaPreviewProgressBar = rootView.findViewById(R.id.chatview_fragment_media_preview_loading_progress);
		mediaPreviewImage.setImageDrawable(prevMediaDrawable);

		if (stickerGroupRecyclerView.getItemAnimator() != null) {
			stickerGroupRecyclerView.getItemAnimator().setChangeDuration(200L);
		}

		uiHandler = new Handler(Looper.getMainLooper());
		// Registered here rather than in attachListeners, so block results arriving while paused
		// still set pendingBlockStateRefresh.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(blockUnblockFinishedReceiver, new IntentFilter("NOTIF_API_Block_Or_Unblock_User_Finished"));

		return rootView;
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();

		rightToolbarMenuItem = null;
	}

	/**
	 * Releases views and adapters, because the fragment can outlive its view. Sticker pages are
	 * always removed at index 0, as many times as the count taken before the loop, and each
	 * StickerAdapter is released; errors are reported, not thrown.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(blockUnblockFinishedReceiver);
		try {
			rootView = null;
			rootMotionLayout = null;
			galleryRecyclerView.setAdapter(null);
			galleryRecyclerView = null;
			messagesRecyclerView.clearOnScrollListeners();
			messagesRecyclerView.setAdapter(null);
			messagesRecyclerView = null;
			newMessageBadge = null;
			messageInputBackground = null;
			stickerPreviewImage = null;
			stickerGroupRecyclerView.setAdapter(null);
			stickerGroupRecyclerView = null;
			toggleOptionsButtonBackground = null;
			toggleOptionsButtonIcon = null;
			cameraButton = null;
			galleryButton = null;
			showStickersButton = null;
			messageInput = null;
			charCounter = null;
			priceCounterWrapper = null;
			priceCounterText = null;
			sendMessageButton = null;
			mediaPreviewImage = null;
			mediaPreviewProgressBar = null;

			if (stickersViewPager != null) {
				// The count is taken once, since each removal shrinks the adapter.
				int stickersPageCount = stickersPagerAdapter.getCount();
				for (int p = 0; p < stickersPageCount; p++) {
					try {
						if (stickersPagerAdapter.getCount() > 0) {
							View pageView = stickersPagerAdapter.getView(0);
							View listView = pageView instanceof ViewGroup && ((ViewGroup) pageView).getChildCount() > 0 ? ((ViewGroup) pageView).getChildAt(0) : pageView;
							if (listView instanceof RecyclerView && ((RecyclerView) listView).getAdapter() instanceof StickerAdapter) {
								((StickerAdapter) (((RecyclerView) listView).getAdapter())).release();
							}
							stickersPagerAdapter.removeViewAt(stickersViewPager, 0);
						}
					} catch (Throwable throwable) {
						ErrorReporter.logException(throwable);
					}
				}
				stickersViewPager.setAdapter(null);
			}
			stickersPagerAdapter = null;
			stickersViewPager = null;

			galleryAdapter = null;
			messagesAdapter = null;

			if (stickerGroupAdapter != null) {
				stickerGroupAdapter.release();
				stickerGroupAdapter = null;
			}

			userToChatWith = null;
		} catch (Throwable throwable) {
			ErrorReporter.logException(throwable);
		}
	}

	/**
	 * The right toolbar item toggles the partner gallery above the input, only in a settled state
	 * outside previews and fullscreen; the item click is always consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.menu_chat_right_toolbar_button) {
			if (userToChatWith != null && userToChatWith.getGallery() != null) {
				if (currentLayoutState == desiredLayoutState
						&& currentLayoutState != LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED
						&& currentLayoutState != LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD
						&& currentLayoutState != LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED
						&& currentLayoutState != LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD
						&& currentLayoutState != LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED) {
					//toggle the gallery
					if (currentLayoutState == LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY) {
						desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
					} else {
						desiredLayoutState = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY;
					}
					startLayoutTransition(true);
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the draft before leaving. Listeners are detached first so no broadcast touches the
	 * input meanwhile, and clearing transitionInProgress lets the next resume start transitions.
	 * The text, even empty, and the previewed sticker's code go to setProfileLabels; with no slug
	 * or input, nulls are stored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		toolbar.resetInnerLeftIcon2();
		transitionInProgress.set(false);

		detachListeners();

		//cache our message, so it is not lost when leaving the chat
		String messageToSave = null;
		String saveStickerCode = null;

		if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty() && messageInput != null && messageInput.getText() != null) {
			messageToSave = messageInput.getText().toString();

			try {
				if (previewedStickerPosition[0] != -1 && previewedStickerPosition[1] != -1) {
					saveStickerCode = StickerManager.getInstance().getStickerGroups().get(previewedStickerPosition[0]).getItems().get(previewedStickerPosition[1]).getCode();
				}
			} catch (Exception e) {
				ErrorReporter.logException(e);
			}
		}

		Logger2.log("ChatviewRedesignedFragment", "saveMessageDebug:      - onPause() - messageToSave = " + messageToSave);
		DataCachingManager.getInstance().setProfileLabels(messageToSave, userToChatWithSlug, saveStickerCode);
	}

	/**
	 * Restores state, attaches listeners, loads the partner profile and list, rechecks the
	 * pending-message block, marks read, rebuilds stickers and schedules refreshAfterResume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		Logger2.log("ChatviewRedesignedFragment", "doubleMessageDebug:      - onResume - IS_SEND_BUTTON_SPAM_PROTECTION_ACTIVE = " + sendButtonSpamProtectionActive);

		Logger2.log("ChatviewRedesignedFragment", "transitionDebug:      - onResume - _currentLayoutState = " + currentLayoutState + " ; _desiredLayoutState = " + desiredLayoutState);
		// Restoring before attachListeners keeps the text watcher from sending a typing signal for
		// the restored draft.
		resumeConsideringUserProfileLoaded();
		attachListeners();

		// A block result received while paused ends resume here; the notification needs a running
		// ViewManager transition and a known profile.
		if (pendingBlockStateRefresh) {
			pendingBlockStateRefresh = false;
			if (ViewManager.getInstance().transitionInProgress && userToChatWith != null) {
				HashMap<NotificationArgs, Object> notifArgsMap = MyNotificationManager.getInstance().getArgsFactory().blockProfileSuccessArgs(userToChatWith);
				MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifArgsMap);
			}
			return;
		}

		// A transition owed from before the pause finishes at once, without animation.
		if (currentLayoutState != desiredLayoutState) {
			startLayoutTransition(false);
		}

		if (userToChatWithSlug == null || userToChatWithDisplayName == null) {
			BaseBundle bundle = getArguments();
			if (bundle != null) {
				if (bundle.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
					userToChatWithSlug = bundle.getString(Identifiers.ParameterKeysIdentifiers.param1.name());
					if (bundle.containsKey(Identifiers.ParameterKeysIdentifiers.param2.name())) {
						userToChatWithDisplayName = bundle.getString(Identifiers.ParameterKeysIdentifiers.param2.name());
					}
				}
			}
		}

		if (userToChatWith == null) {
			userToChatWith = DataCachingManager.getInstance().getUserProfileBySlug(userToChatWithSlug);
			if (userToChatWith == null) {
				DataService.getInstance().requestProfileDetails(userToChatWithSlug, false);
			} else {
				updateToolbarValues();

				initGalleryAdapter();
				// Fresh details are requested even with a cached profile; they arrive through
				// userProfileChangedReceiver.
				DataService.getInstance().requestProfileDetails(userToChatWith.getSlug(), false);

				updateGalleryMenuItem(false);
			}
		} else {
			updateToolbarValues();
			initGalleryAdapter();
			DataService.getInstance().requestProfileDetails(userToChatWith.getSlug(), false);
		}

		if (userToChatWithSlug != null && !userToChatWithSlug.isEmpty()) {
			DataCachingManager.getInstance().markConversationOpened(userToChatWithSlug);
		}

		checkForListUpdate();

		// show if a pendingMessage is awaited and blocking the send function
		checkIfChatIsBlockedByPendingMessages();

		Logger2.log("ChatviewRedesignedFragment", "messagesMarkAsReadDebug:      - onResume() - calling _handleMarkingConversationAsReadByMe()");
		handleMarkingConversationAsReadByMe();

		try {
			// If sticker setup throws, an error notification is shown and the input isn't made
			// focusable here.
			initStickerViews();

			messageInput.setClickable(true);
			messageInput.setFocusableInTouchMode(true);
			messageInput.setFocusable(true);
		} catch (Exception e) {
			Logger2.log("ChatviewRedesignedFragment", "userProfileDebug:      - onResume - calling makeStickersNotFoundNotification()");
			makeStickersNotFoundNotification();
		}

		Handler myHandler = new Handler(Looper.getMainLooper());
		// Deferred refresh two seconds later, see refreshAfterResume.
		myHandler.postDelayed(() -> refreshAfterResume(), 2000L);
	}

	@Override
	public void onStop() {
		super.onStop();

		//show the queued marketing messages when the chat is left
		if (pendingMarketingMessages.size() > 0 && isRemoving()) {
			// Only removal of a fragment showing the fixed help slug shows the queued messages,
			// and only those whose campaign is active.
			if ("tindoo-help".equals(userToChatWithSlug)) {
				for (int i = 0; i < pendingMarketingMessages.size(); i++) {
					if (pendingMarketingMessages.get(i).campaignIsCurrentlyActive(true)) {
						MyNotificationManager.getInstance().showMarketingFullscreenNotification2(pendingMarketingMessages.get(i), true);
					}
				}
			}

			pendingMarketingMessages.clear();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Replaces the height 1 set in onCreateView.
		messagesRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Top padding equals the toolbar height, so the topmost message can be scrolled out from
		// under the toolbar.
		messagesRecyclerView.setPadding(messagesRecyclerView.getPaddingLeft(),
				MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_toolbar_height),
				messagesRecyclerView.getPaddingRight(),
				messagesRecyclerView.getPaddingBottom());

		if (messageInput != null) {
			// setRawInputType sets a multi-line, sentence-capitalised long-message keyboard
			// without changing how the text is displayed.
			messageInput.setRawInputType(InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	/**
	 * Copies slug and display name from the arguments at once, so they are known before
	 * onCreateOptionsMenu and onResume; the bundle must not be null.
	 */
	@Override
	public void setArguments(Bundle savedInstanceState) {
		super.setArguments(savedInstanceState);
		if (savedInstanceState.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
			this.userToChatWithSlug = savedInstanceState.getString(Identifiers.ParameterKeysIdentifiers.param1.name());
		}
		if (savedInstanceState.containsKey(Identifiers.ParameterKeysIdentifiers.param2.name())) {
			this.userToChatWithDisplayName = savedInstanceState.getString(Identifiers.ParameterKeysIdentifiers.param2.name());
		}
	}

	/**
	 * Layout states of the chat screen, each matching one MotionLayout constraint set.
	 */
	enum LayoutStateIdentifier {
		MESSAGE_EDITTEXT_IS_EXPANDED,
		MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY,
		OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED,
		OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED,
		STICKERS_BAR_IS_EXPANDED,
		STICKER_PREVIEW_IS_EXPANDED,
		STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD,
		MEDIA_PREVIEW_IS_EXPANDED,
		MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD,
		MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED;

		/**
		 * Constraint set id to state; any id not listed, including the plain input id, gives
		 * MESSAGE_EDITTEXT_IS_EXPANDED.
		 */
		static LayoutStateIdentifier fromId(int id) {
			LayoutStateIdentifier layoutIdentifier;

			if (id == R.id.chatview_fragment_ml_transition_state_message_edittext_expanded_with_gallery) {
				layoutIdentifier = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY;
			} else if (id == R.id.chatview_fragment_ml_transition_state_options_bar_expanded_media_messages_deactivated) {
				layoutIdentifier = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED;
			} else if (id == R.id.chatview_fragment_ml_transition_state_options_bar_expanded_media_messages_activated) {
				layoutIdentifier = LayoutStateIdentifier.OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED;
			} else if (id == R.id.chatview_fragment_ml_transition_state_stickers_bar_expanded) {
				layoutIdentifier = LayoutStateIdentifier.STICKERS_BAR_IS_EXPANDED;
			} else if (id == R.id.chatview_fragment_ml_transition_state_sticker_preview_expanded) {
				layoutIdentifier = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED;
			} else if (id == R.id.chatview_fragment_ml_transition_state_sticker_preview_expanded_with_keyboard) {
				layoutIdentifier = LayoutStateIdentifier.STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD;
			} else if (id == R.id.chatview_fragment_ml_transition_state_media_preview_expanded) {
				layoutIdentifier = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED;
			} else if (id == R.id.chatview_fragment_ml_transition_state_media_preview_expanded_with_keyboard) {
				layoutIdentifier = LayoutStateIdentifier.MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD;
			} else if (id == R.id.chatview_fragment_ml_transition_state_media_message_fullscreen_view_expanded) {
				layoutIdentifier = LayoutStateIdentifier.MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED;
			} else {
				layoutIdentifier = LayoutStateIdentifier.MESSAGE_EDITTEXT_IS_EXPANDED;
			}
			return layoutIdentifier;
		}

		/**
		 * State to constraint set id, the inverse of fromId; MESSAGE_EDITTEXT_IS_EXPANDED is
		 * handled by the default branch.
		 */
		static int getConstraintId(LayoutStateIdentifier layoutStateIdentifier) {
			int id;
			switch (layoutStateIdentifier) {
				case MESSAGE_EDITTEXT_IS_EXPANDED_WITH_GALLERY: {
					id = R.id.chatview_fragment_ml_transition_state_message_edittext_expanded_with_gallery;
					break;
				}
				case OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_DEACTIVATED: {
					id = R.id.chatview_fragment_ml_transition_state_options_bar_expanded_media_messages_deactivated;
					break;
				}
				case OPTIONS_BAR_IS_EXPANDED_MEDIA_MESSAGES_ACTIVATED: {
					id = R.id.chatview_fragment_ml_transition_state_options_bar_expanded_media_messages_activated;
					break;
				}
				case STICKERS_BAR_IS_EXPANDED: {
					id = R.id.chatview_fragment_ml_transition_state_stickers_bar_expanded;
					break;
				}
				case STICKER_PREVIEW_IS_EXPANDED: {
					id = R.id.chatview_fragment_ml_transition_state_sticker_preview_expanded;
					break;
				}
				case STICKER_PREVIEW_IS_EXPANDED_WITH_KEYBOARD: {
					id = R.id.chatview_fragment_ml_transition_state_sticker_preview_expanded_with_keyboard;
					break;
				}
				case MEDIA_PREVIEW_IS_EXPANDED: {
					id = R.id.chatview_fragment_ml_transition_state_media_preview_expanded;
					break;
				}
				case MEDIA_PREVIEW_IS_EXPANDED_WITH_KEYBOARD: {
					id = R.id.chatview_fragment_ml_transition_state_media_preview_expanded_with_keyboard;
					break;
				}
				case MEDIA_MESSAGE_FULLSCREEN_VIEW_IS_EXPANDED: {
					id = R.id.chatview_fragment_ml_transition_state_media_message_fullscreen_view_expanded;
					break;
				}
				default: {
					id = R.id.chatview_fragment_ml_transition_state_message_edittext_expanded;
				}
			}

			return id;
		}
	}
}
