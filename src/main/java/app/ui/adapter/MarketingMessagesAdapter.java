/*
 * Shows the active marketing messages in a RecyclerView by diffing a copied snapshot against the
 * list already on screen. A call to updateListAndNotifyWithCallback copies the cached messages
 * into pendingList on the caller's thread. A task on the primary executor then runs DiffUtil
 * through MarketingDiffCallback, and the main thread swaps pendingList into currentList and
 * dispatches the result. The updateRunning and updatePending flags allow one diff at a time and
 * fold any requests made during a run into one more update afterwards. Counts and ids are read
 * from currentList, while lastListSize holds the count the view was last told.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieCompositionFactory;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.MainActivity;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ConversationMessagesCallback;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.MarketingMessageViewHolder;

import dating.tindoo.app.R;

import app.decoration.UserProfilePreviewViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Logger2;
import app.util.Utils;

public class MarketingMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private final Context context;
	private final String chatKey, appUserKey;
	/**
	 * Creation time in milliseconds, passed unchanged to every bind call.
	 */
	private final long startMeasure;
	private final ConversationMessagesCallback messageParentCallback;

	/**
	 * Snapshot built by the latest update, used as the diff's new list and then copied into
	 * currentList; if copying fails it is replaced by the cached list itself.
	 */
	private ArrayList<MarketingMessageContent> pendingList;
	/**
	 * List the view shows; it stays null until the first diff has been applied, and until then
	 * counts fall back to lastListSize.
	 */
	private ArrayList<MarketingMessageContent> currentList = null;
	private final DiffUtil.Callback diffCallback;
	/**
	 * True from the moment an update starts copying until its diff has been dispatched or has
	 * failed.
	 */
	private final AtomicBoolean updateRunning;
	/**
	 * Set when an update is requested during a run; the run then ends by starting one more update.
	 */
	private final AtomicBoolean updatePending;
	/**
	 * Count last reported to the view; a shrink is reported against it in two steps.
	 */
	private int lastListSize = 0;
	private boolean notifyScheduled = false;
	/**
	 * Callback for the main thread after the next dispatched diff; a later non-null callback
	 * replaces one that has not run yet.
	 */
	private Runnable postUpdateRunnable;
	
	public MarketingMessagesAdapter(@NonNull final Context context, @NonNull final String chatKey, @NonNull final String appUserKey, final @NonNull ConversationMessagesCallback messageParentCallback)
	{
		pendingList = new ArrayList<>();
		diffCallback = new MarketingDiffCallback(this);
		updateRunning = new AtomicBoolean(false);
		updatePending = new AtomicBoolean(false);
		this.context = context;
		this.chatKey = chatKey;
		this.appUserKey = appUserKey;
		startMeasure = System.currentTimeMillis();
		this.messageParentCallback = messageParentCallback;
		// Starts loading the three raw writing-animation compositions when the adapter is built;
		// the returned results are not kept.
		LottieCompositionFactory.fromRawRes(MainActivity.getInstance(),R.raw.lottie_profile_writing_intro);
		LottieCompositionFactory.fromRawRes(MainActivity.getInstance(),R.raw.lottie_profile_writing_loop);
		LottieCompositionFactory.fromRawRes(MainActivity.getInstance(),R.raw.lottie_profile_writing_outro);
		// Stable ids can only be changed while no observer is registered, so the call is skipped
		// once the adapter is attached.
		if (!this.hasObservers()) {
			this.setHasStableIds(false);
		}
	}
	
	/**
	 * Passing null makes the count come from currentList, and that may post a full refresh when
	 * the list shrank.
	 */
	@Override
	public int getItemCount() {
		return this.computeItemCount(null);
	}

	/**
	 * Falls back to a fresh negative id for positions without a message.
	 */
	@Override
	public long getItemId(int position) {
		return this.computeItemId(null, position);
	}

	/**
	 * With no list given, it returns currentList's size but reports a shrink in two steps. For
	 * example, with lastListSize 5 and currentList 3, the first call returns 5 and posts
	 * notifyDataSetChanged; the next call, still seeing 3, stores and returns 3. Equal sizes clear
	 * notifyScheduled so that a later shrink can post again.
	 */
	public int computeItemCount(@Nullable ArrayList<MarketingMessageContent> list) {
		// Before the first diff is applied, the stored count stands, and it starts at 0.
		if (list == null && this.currentList == null) {
			return this.lastListSize;
		}
		if (list == null) {
			list = this.currentList;
		} else {
			// A given list is counted on the diff thread: it must not change the count the view was last told.
			return list.size();
		}
		if (list.size() < this.lastListSize && !this.notifyScheduled) {
			this.notifyScheduled = true;
			Handler h = new Handler(Looper.getMainLooper());
			h.post(this::notifyDataSetChanged);
			return this.lastListSize;
		} else if (list.size() == this.lastListSize) {
			this.notifyScheduled = false;
		}
		this.lastListSize = list.size();
		return this.lastListSize;
	}

	public long computeItemId(@Nullable ArrayList<MarketingMessageContent> list, int listPosition) {
		if (list == null) {
			if (this.currentList != null && listPosition >= 0 && this.currentList.size() > listPosition && this.currentList.get(listPosition) != null) {
				return this.currentList.get(listPosition).getMessageId();
			}
		} else if (listPosition >= 0 && list.size() > listPosition && list.get(listPosition) != null) {
			return list.get(listPosition).getMessageId();
		}
		// The nanosecond clock makes each such call return a different negative value.
		return - System.nanoTime();
	}

	/**
	 * Requests an update without a completion callback.
	 */
	public void updateListAndNotify2(final boolean calledFromOnBindViewHolder)
	{
		this.updateListAndNotifyWithCallback(calledFromOnBindViewHolder, null);
	}
	/**
	 * Only the first caller starts a run: it refills pendingList from the cache and schedules
	 * updateRunnable. Callers during a run only set updatePending. A non-null callback is stored
	 * even mid-run, so it is picked up by the current run if not yet read, otherwise by the next
	 * one.
	 */
	public void updateListAndNotifyWithCallback(final boolean calledFromOnBindViewHolder, @Nullable Runnable postUpdateRunnable)
	{
		Logger2.log("DiffUtilsMarketingMessagesListAdapter", "writingAnimDebug:      - updateListAndNotify() | calledFromOnBindViewHolder = " + calledFromOnBindViewHolder);
		if (postUpdateRunnable != null) { this.postUpdateRunnable = postUpdateRunnable; }
		if (!this.updateRunning.getAndSet(true)) {
			// Cleared here because the snapshot taken now already covers every request made before
			// it.
			this.updatePending.set(false);
			Logger2.log("DiffUtilsMarketingMessagesListAdapter", "writingAnimDebug:      - updateListAndNotify() | was not yet running");
			try {
				// pendingList is reused between runs, so it is emptied before the new snapshot is
				// filled.
				this.pendingList.clear();
				// deep copy each message through a Parcel
				for (MarketingMessageContent msg : DataCachingManager.getInstance().getActiveMarketingMessages()) {
					Parcel parcel = Parcel.obtain();
					parcel.writeParcelable(msg, 0);
					// Rewinds the parcel so the message just written is read back as a separate
					// object.
					parcel.setDataPosition(0);
					this.pendingList.add(parcel.readParcelable(MarketingMessageContent.class.getClassLoader()));
					parcel.recycle();
				}
			} catch (Throwable throwable) {
				Logger2.log("DiffUtilsMarketingMessagesListAdapter", "writingAnimDebug:      - updateListAndNotify() - CloneNotSupportedException");
				// The fallback snapshot is the cached list itself, so later changes to it reach
				// the diff's new list directly.
				this.pendingList = DataCachingManager.getInstance().getActiveMarketingMessages();
				ErrorReporter.reportError(throwable);
			}
			// Hands the diff to the primary executor with no delay; its result returns through a
			// main-thread Handler.
			Utils.getPrimaryExecutor().schedule(this.updateRunnable, 0, TimeUnit.MILLISECONDS);
		} else {
			this.updatePending.set(true);
		}
	}

	/**
	 * Background step of an update: computes the diff and posts its application to the main
	 * thread, or ends the run on failure.
	 */
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Logger2.log("DiffUtilsMarketingMessagesListAdapter", "rblUpdateListAndNotify. is postUpdateRunnable null? " + (postUpdateRunnable == null));
				// Read once here, so a callback stored while this diff runs is kept for the next
				// dispatch and is not cleared by this one.
				final Runnable pRunnable = postUpdateRunnable;
				// Compares currentList as the old list with pendingList as the new one through
				// MarketingDiffCallback.
				final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> applyDiffResult(diffResult, pRunnable, h));
			} catch (Throwable t) {
				ErrorReporter.reportError(t);
				updateRunning.set(false);
				if (updatePending.getAndSet(false)) {
					new Handler(Looper.getMainLooper()).post(() -> updateListAndNotify2(false));
				}
			}
		}
		// Runs on the main thread. It swaps in the snapshot, dispatches the changes, posts the
		// callback and ends the run.
		private void applyDiffResult(final @NonNull DiffUtil.DiffResult diffResult, @Nullable Runnable pRunnable, @NonNull final Handler handler) {
			// Swapped before dispatching, so the count and bind callbacks triggered by the
			// dispatch read the list the diff describes. The dispatch tells the view the new count.
			currentList = new ArrayList<>(pendingList);
			// Setting the count here keeps the count calls made during dispatch off the shrink
			// path, so no extra full refresh is posted.
			lastListSize = currentList.size();
			diffResult.dispatchUpdatesTo(MarketingMessagesAdapter.this);
			// The callback is posted rather than run inline, so it runs only after this dispatch
			// has finished.
			if (pRunnable != null) {
				handler.post(pRunnable);
				// Cleared only if no newer callback replaced it during the run.
				if (postUpdateRunnable == pRunnable) {
					postUpdateRunnable = null;
				}
			}
			// The flag drops only after the dispatch, so a request made in the meantime is
			// replayed here with a fresh snapshot.
			updateRunning.set(false);
			if (updatePending.getAndSet(false)) {
				updateListAndNotify2(false);
			}
		}
	};

	/**
	 * Binds from currentList, giving the holder its previous and next neighbours as well; with no
	 * list or an out-of-range position it only logs.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (this.currentList != null) {
			MarketingMessageViewHolder messageViewHolder = (MarketingMessageViewHolder) holder;
			if (this.currentList.size() > position) {
				Logger2.log("DiffUtilsMarketingMessagesListAdapter", "messagesList load..");
				MarketingMessageContent messageContent = this.currentList.get(position);
				MarketingMessageContent previousMessageContent = null;
				MarketingMessageContent nextMessageContent = null;
				if (position > 0) {
					previousMessageContent = this.currentList.get(position - 1);
				}
				// The next message exists only inside the list: a size of 4 gives next messages
				// for positions 0 to 2.
				if (position <= this.currentList.size() - 2 && this.currentList.size() > position + 1) {
					nextMessageContent = this.currentList.get(position + 1);
				}
				// Bind failures are reported and leave the holder as it was.
				try {
					messageViewHolder.bind(startMeasure, nextMessageContent, messageContent, previousMessageContent, chatKey, appUserKey, messageParentCallback);
				} catch (Exception e) {
					ErrorReporter.reportErrorWithContext(e, "ChatviewRedesignedMessagesListAdapter:  onBindViewHolder");
				}
			} else { Logger2.log("DiffUtilsMarketingMessagesListAdapter", "messagesList out of range!"); }
		} else { Logger2.log("DiffUtilsMarketingMessagesListAdapter", "_currentMarketingMessagesList null!"); }
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Every row uses this single layout.
		View genericMessageView = LayoutInflater.from(this.context).inflate(R.layout.fragment_chatview_redesigned_marketing_message_item, parent, false);
		return new MarketingMessageViewHolder(genericMessageView);
	}
	// on view recycled
	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		// For profile preview holders, clears the animation composition and both image drawables
		// so a reused holder shows nothing from its previous item.
		if (holder instanceof UserProfilePreviewViewHolder) {
			UserProfilePreviewViewHolder messageViewHolder = (UserProfilePreviewViewHolder) holder;
			Drawable loadingAnimationImage = messageViewHolder.loadingAnimation.getDrawable();
			if ((loadingAnimationImage instanceof LottieDrawable)) {
				((LottieDrawable) loadingAnimationImage).clearComposition();
			}
			messageViewHolder.loadingAnimation.setImageDrawable(null);
			messageViewHolder.profileImage.setImageDrawable(null);
		}
	}

	/**
	 * The base class routes this payload variant to the two-argument bind; anything thrown is
	 * reported instead of propagating.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
		try {
			super.onBindViewHolder(holder, position, payloads);
		} catch (Throwable t) {
			ErrorReporter.reportError(t);
		}
	}

	/**
	 * Reads currentList as the old list and pendingList as the new one directly from the adapter,
	 * so both must stay unchanged while calculateDiff runs.
	 */
	private static class MarketingDiffCallback extends DiffUtil.Callback
	{
		private final @NonNull MarketingMessagesAdapter adapter;
		public MarketingDiffCallback(final @NonNull MarketingMessagesAdapter bidirectionalAdapter) {
			this.adapter = bidirectionalAdapter;
		}
		/**
		 * Item identity is the message id.
		 */
		@Override
		public int getOldListSize() {
			// Both sizes are counted from the lists alone, off the main thread, so neither updates
			// lastListSize nor posts a refresh. Before the first diff, currentList is null and this is 0.
			return this.adapter.computeItemCount(this.adapter.currentList);
		}
		@Override
		public int getNewListSize() {
			return this.adapter.computeItemCount(this.adapter.pendingList);
		}
		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			// Out-of-range positions count as different items.
			return this.adapter.currentList != null
					&& oldItemPosition < this.adapter.currentList.size()
					&& this.adapter.pendingList != null
					&& newItemPosition < this.adapter.pendingList.size()
					&& this.adapter.currentList.get(oldItemPosition).getMessageId() == this.adapter.pendingList.get(newItemPosition).getMessageId();
		}
		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			if (this.adapter.currentList == null || oldItemPosition >= this.adapter.currentList.size()) {
				return false;
			} else if (this.adapter.pendingList == null || newItemPosition >= this.adapter.pendingList.size()) {
				return false;
			}
			boolean individualAreItemContentsEqual = this.adapter.currentList.get(oldItemPosition).equals(this.adapter.pendingList.get(newItemPosition));
			if (individualAreItemContentsEqual) {
				String oldTimestampAndCampaignActivities = this.adapter.pendingList.get(newItemPosition).getLastUsedTimestampAndCampaignActivityString();
				String newTimestampAndCampaignActivities = this.adapter.pendingList.get(newItemPosition).getCurrentTimestampAndCampaignActivityString();
				individualAreItemContentsEqual = newTimestampAndCampaignActivities.equals(oldTimestampAndCampaignActivities);
				if (individualAreItemContentsEqual && newItemPosition > 0 && newItemPosition < 3) {
					newTimestampAndCampaignActivities = this.adapter.pendingList.get(newItemPosition).getCurrentTimestampAndCampaignActivityString();
					String newTimestampAndCampaignActivitiesOfMessageBefore = this.adapter.pendingList.get(newItemPosition - 1).getCurrentTimestampAndCampaignActivityString();
					boolean previousMessageTimestamp = newTimestampAndCampaignActivities.equals(newTimestampAndCampaignActivitiesOfMessageBefore);
					individualAreItemContentsEqual = ! previousMessageTimestamp;
				}
			}
			return individualAreItemContentsEqual;
		}
	}
}
