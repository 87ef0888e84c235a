/*
 * Feeds a RecyclerView with a conversation's messages, newest at index 0, plus an optional
 * partner-writing animation row at position 0. Two sets of state are kept. The displayed set
 * (currentResponse, currentlyShowingWritingIndicator, previousHidingNewest) is what item counts,
 * ids, types and binding read when given null. The pending set is pendingResponse,
 * willShortlyShowWritingIndicator and hidingNewestMessage. updateListAndNotifyThen snapshots the
 * cached conversation into the pending state and schedules diffUpdateRunnable on a background
 * executor. That runnable settles the writing flags, diffs old against new through
 * MessagesDiffCallback, then on the main thread copies pending into displayed and dispatches the
 * changes; isUpdating and pendingUpdate allow one diff at a time and fold requests made meanwhile
 * into one more run.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MainActivity;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatMessageViewHolder;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ConversationMessagesCallback;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.WritingAnimationViewHolder;

import app.decoration.UserProfilePreviewViewHolder;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessagesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final String partnerId;
    private final String ownerId;
    private String avatarUrl;
    /**
     * Clock reading from ApiClient taken when the indicator last started. It is compared with 6250
     * ms to decide whether the newest message waits behind the animation.
     */
    private long writingAnimStartTime;
    /**
     * Passed to every message bind.
     */
    private final long creationTime;

    /**
     * Callback to run after the next dispatched diff. A newer request replaces it.
     */
    private Runnable postUpdateRunnable;
    private ConversationMessagesResponse currentResponse = null;
    /**
     * Snapshot taken by updateListAndNotifyThen. It becomes currentResponse once its diff is
     * dispatched.
     */
    private ConversationMessagesResponse pendingResponse = null;

    private final DiffUtil.Callback diffCallback = new MessagesDiffCallback(this);
    /**
     * True from the start of an update until its diff is dispatched or fails.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);
    /**
     * Marks a request made while an update was running. The finished update starts one more.
     */
    private final AtomicBoolean pendingUpdate = new AtomicBoolean(false);
    /**
     * Both handlers post to the looper of the thread that built the adapter.
     */
    private final Handler delayedHandler = new Handler();
    private final Handler writingHandler = new Handler();

    /**
     * Reports the displayed state, not the one a running diff is computing.
     */
    public boolean wasHidingNewestMessage() {
        return previousHidingNewest;
    }

    /**
     * Compares the displayed list (old) with the pending one (new). Both sides are read from the
     * adapter's fields, so the result is only meaningful while those fields hold the update being
     * diffed.
     */
    private static class MessagesDiffCallback extends DiffUtil.Callback {

        private final MessagesListAdapter adapter;

        public MessagesDiffCallback(@NonNull final MessagesListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getOldListSize() {
            // Goes through computeItemCount(null), so it also refreshes the cached messageCount.
            return this.adapter.getItemCount();
        }

        @Override
        public int getNewListSize() {
            return this.adapter.computeItemCount(adapter.pendingResponse);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final int oldType = this.adapter.getItemViewType(oldItemPosition);
            final int newType = this.adapter.getWritingViewType(adapter.pendingResponse, newItemPosition);
            if (oldType != newType) {
                return false;
            }
            // Writing rows at position 0 on both sides count as the same item, so the animation
            // row is kept rather than removed and reinserted.
            if (newType != 0) {
                return true;
            }
            int oldmsgIndex = oldItemPosition;
            int newmsgIndex = newItemPosition;
            // Removes the indicator's slot before indexing messages. While the newest message is
            // hidden the indicator occupies message 0's row, so no shift applies.
            if (this.adapter.currentlyShowingWritingIndicator && !this.adapter.previousHidingNewest) {
                oldmsgIndex -= 1;
            }
            if (this.adapter.willShortlyShowWritingIndicator && !this.adapter.hidingNewestMessage) {
                newmsgIndex -= 1;
            }
            // Positions past either list compare as different.
            if (this.adapter.currentResponse == null || this.adapter.currentResponse.getMessagesList() == null || oldmsgIndex >= this.adapter.currentResponse.getMessagesList().size()) {
                return false;
            }
            if (this.adapter.pendingResponse == null || this.adapter.pendingResponse.getMessagesList() == null || newmsgIndex >= this.adapter.pendingResponse.getMessagesList().size()) {
                return false;
            }
            final MessageStructure oldItem = this.adapter.currentResponse.getMessagesList().get(oldmsgIndex);
            final MessageStructure newItem = this.adapter.pendingResponse.getMessagesList().get(newmsgIndex);
            return oldItem.getMessageId() == newItem.getMessageId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final int oldType = this.adapter.getItemViewType(oldItemPosition);
            final int newType = this.adapter.getWritingViewType(adapter.pendingResponse, newItemPosition);
            if (oldType != newType) {
                return false;
            }
            // Writing rows never compare equal in content, so every dispatched diff rebinds them
            // and onBindViewHolder refreshes their animation state.
            if (newType != 0) {
                return false;
            }
            int oldmsgIndex = oldItemPosition;
            int newmsgIndex = newItemPosition;
            if (this.adapter.currentlyShowingWritingIndicator && !this.adapter.previousHidingNewest) {
                oldmsgIndex -= 1;
            }
            if (this.adapter.willShortlyShowWritingIndicator && !this.adapter.hidingNewestMessage) {
                newmsgIndex -= 1;
            }
            if (this.adapter.currentResponse == null || this.adapter.currentResponse.getMessagesList() == null || oldmsgIndex >= this.adapter.currentResponse.getMessagesList().size()) {
                return false;
            }
            if (this.adapter.pendingResponse == null || this.adapter.pendingResponse.getMessagesList() == null || newmsgIndex >= this.adapter.pendingResponse.getMessagesList().size()) {
                return false;
            }
            final MessageStructure oldItem = this.adapter.currentResponse.getMessagesList().get(oldmsgIndex);
            final MessageStructure newItem = this.adapter.pendingResponse.getMessagesList().get(newmsgIndex);
            boolean contentSame = oldItem.equals(newItem);
            // Equal messages still count as changed when their current timestamp string differs
            // from the one last used.
            if (contentSame) {
                String lastUsedTimestampString = this.adapter.pendingResponse.getMessagesList().get(newmsgIndex).getLastUsedTimestampString();
                String currentTimestampString = this.adapter.pendingResponse.getMessagesList().get(newmsgIndex).getCurrentTimestampString();
                contentSame = currentTimestampString.equals(lastUsedTimestampString);
                if (contentSame) {
                    // For new indices 1 and 2, a timestamp string equal to the newer neighbour's
                    // also forces a rebind. For example, index 1 and index 0 both showing the same
                    // string gives false.
                    if (newmsgIndex > 0 && newmsgIndex < 3) {
                        contentSame = !currentTimestampString.equals(this.adapter.pendingResponse.getMessagesList().get(newmsgIndex - 1).getCurrentTimestampString());
                    }
                }
            }
            return contentSame;
        }


    }

    public MessagesListAdapter(@NonNull final Context context, @NonNull final String partnerId, @NonNull final String ownerId, @Nullable final String avatarUrl, @NonNull final ConversationMessagesCallback callback) {
        this.context = context;
        this.partnerId = partnerId;
        this.ownerId = ownerId;
        // The given URL goes to overrideAvatarUrl. It is copied into avatarUrl at the start of the
        // next update and again when that update's diff is dispatched.
        if (avatarUrl != null) {
            this.overrideAvatarUrl = avatarUrl;
        }
        this.creationTime = System.currentTimeMillis();
        this.writingListener = callback;
        Logger2.debug(TAG, "hidingNewestMessageDebug:      - constructor() | setting isHidingNewestMessageForFinishingWritingAnimation = false" + avatarUrl);
        // Loads the three writing-animation stages ahead of use; the factory keeps loaded
        // compositions cached.
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_profile_writing_intro);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_profile_writing_loop);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_profile_writing_outro);
        // setHasStableIds throws once observers are registered, hence the guard.
        if (!this.hasObservers()) {
            this.setHasStableIds(false);
        }
    }

    /**
     * Displayed state: the indicator is part of the shown list.
     */
    private boolean currentlyShowingWritingIndicator = false;
    /**
     * Pending state, set by updateWritingIndicatorStates.
     */
    private boolean willShortlyShowWritingIndicator = false;
    /**
     * Displayed state: position 0 shows the indicator in place of the newest message, so no row
     * offset applies.
     */
    private boolean previousHidingNewest = false;
    /**
     * Pending counterpart of previousHidingNewest. It is only true while
     * willShortlyShowWritingIndicator is.
     */
    private boolean hidingNewestMessage = false;

    private static final String TAG = "DiffUtilsMessagesListAdapter";

    /**
     * Returns 1 only for position 0 while the indicator is on in the chosen state (null means
     * displayed, otherwise pending), and 0 otherwise. Unlike the indicator count it ignores the
     * hiding flags, so during a hide row 0 is still the writing row.
     */
    int getWritingViewType(ConversationMessagesResponse messagesResponse, final int position) {
        boolean show;
        show = position == 0 && ((messagesResponse == null && this.currentlyShowingWritingIndicator) ||
                (messagesResponse != null && this.willShortlyShowWritingIndicator));
        int count = 0;
        if (show) {
            count = 1;
        }
        return count;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Unknown types fall through to the message layout.
        switch (viewType) {
            default:
            case 0:
                // The normal view
                final View view = LayoutInflater.from(this.context).inflate(R.layout.fragment_chatview_redesigned_message_item, parent, false);
                return new ChatMessageViewHolder(view);
            case 1:
                // The writing animation view
                View writingView = LayoutInflater.from(this.context).inflate(R.layout.fragment_chatview_redesigned_writing_animation_item, parent, false);
                // The holder calls back refreshFromWritingIndicator, which requests an update
                // flagged as coming from binding.
                return new WritingAnimationViewHolder(writingView, this.partnerId, this::refreshFromWritingIndicator);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {

        // With the indicator shown and not hiding, row 1 binds message 0.
        int messagePosition = position;
        if (this.currentlyShowingWritingIndicator && !this.previousHidingNewest) {
            messagePosition -= 1;
        }

        int viewType = getItemViewType(position);
        ArrayList<MessageStructure> arrayList = null;
        if (this.currentResponse!=null) {
            arrayList = this.currentResponse.getMessagesList();
        }
        if (viewType == 1 && viewHolder instanceof WritingAnimationViewHolder) {
            WritingAnimationViewHolder holder = (WritingAnimationViewHolder) viewHolder;
            Logger2.debug(TAG, "writingAnimationLoopDebug:      - DiffUtilsMessagesListAdapter - onBindViewHolder");
            holder.updateAnimationState();
        }
        if (viewHolder instanceof ChatMessageViewHolder) {
            final ChatMessageViewHolder holder = (ChatMessageViewHolder) viewHolder;
            if (arrayList != null && arrayList.size() > messagePosition) {
                MessageStructure message = arrayList.get(messagePosition);
                MessageStructure previousPreviousMessage = null;
                // Parsed as (index > 0 && not hiding) || index > 1. While message 0 is hidden
                // behind the animation, message 1 gets no newer neighbour.
                if (messagePosition > 0 && !this.previousHidingNewest || messagePosition > 1) {
                    previousPreviousMessage = arrayList.get(messagePosition - 1);
                }
                MessageStructure nextMessage = null;
                // The older neighbour at index + 1 exists only when the message is not the last.
                if (messagePosition <= arrayList.size() - 2 && arrayList.size() > messagePosition + 1) {
                    nextMessage = arrayList.get(messagePosition + 1);
                }
                try {
                    holder.refreshLoadingAnimations();
                    String url = resolveAvatarUrl();
                    holder.showMessage2(this.creationTime, nextMessage, message, previousPreviousMessage, url, this.partnerId, this.ownerId, writingListener);
                } catch (Exception firstException1) {
                    ErrorReporter.logException(firstException1, "ChatviewRedesignedMessagesListAdapter:  " + "onBindViewHolder");
                }
            } else {
                // Rows past the list clear the background a previous bind may have left on the
                // recycled holder.
                holder.backgroundView.setBackground(null);
            }
        }
    }

    /**
     * Fills avatarUrl once from the displayed response's partner image, else from the cached full
     * profile. When neither has one it stays null and is looked up again on the next call.
     */
    private String resolveAvatarUrl() {
        if (this.avatarUrl == null) {
            if ((this.currentResponse!=null)&&(this.currentResponse.getSlaveProfile()!=null)&&(this.currentResponse.getSlaveProfile().getImage()!=null)) {
                this.avatarUrl = this.currentResponse.getSlaveProfile().getImage().getUrl();
            } else {
                UserProfile fullDetailsProfile = DataCachingManager.getInstance().getFullDetailsProfile(partnerId);
                if ((fullDetailsProfile!=null)&&(fullDetailsProfile.getAvatarImageUrl()!=null)) {
                    this.avatarUrl = fullDetailsProfile.getAvatarImageUrl();
                }
            }
        }
        String url = this.avatarUrl;
        return url;
    }

    /**
     * Runs on the primary executor, off the main thread; only the posted block touches the
     * displayed state.
     */
    private final Runnable diffUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Logger2.debug(TAG, "rblUpdateListAndNotify. is postUpdateRunnable null? " + (postUpdateRunnable == null));
                // Taken before the diff, so a callback set during the calculation waits for the
                // next run.
                Runnable finalRunnable = postUpdateRunnable;
                // Must come before calculateDiff, because it sets the pending writing flags the
                // callback reads for the new side.
                updateWritingIndicatorStates();
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(() -> {
                    // Computed before the swap: one flag for a hide that just ended, one for an
                    // indicator that just appeared.
                    boolean hideWritingImmediately = previousHidingNewest && !hidingNewestMessage;
                    boolean validateLastIndicator = !currentlyShowingWritingIndicator && willShortlyShowWritingIndicator;
                    // The displayed fields are replaced before dispatch because RecyclerView reads
                    // counts and binds rows from them while applying the updates.
                    currentResponse = pendingResponse;
                    currentlyShowingWritingIndicator = willShortlyShowWritingIndicator;
                    previousHidingNewest = hidingNewestMessage;
                    if (overrideAvatarUrl != null) {
                        avatarUrl = overrideAvatarUrl;
                    }

                    diffResult.dispatchUpdatesTo(MessagesListAdapter.this);
                    if (finalRunnable != null) {
                        uiHandler.post(finalRunnable);
                        // Cleared only if no newer callback replaced it in the meantime.
                        if (postUpdateRunnable == finalRunnable) {
                            postUpdateRunnable = null;
                        }
                    }
                    // Released after dispatch; a request made during the run then triggers one
                    // follow-up update.
                    isUpdating.set(false);
                    if (pendingUpdate.getAndSet(false)) {
                        updateListAndNotify3(false);
                    }
                    if (hideWritingImmediately) {
                        writingListener.setWritingVisible(false);
                    }
                    if (validateLastIndicator) {
                        writingListener.onWritingCleared();
                    }
                });
            } catch (Throwable t) {
                ErrorReporter.logThrowable(t);
                isUpdating.set(false);
                if (pendingUpdate.getAndSet(false)) {
                    new Handler(Looper.getMainLooper()).post(() -> updateListAndNotify3(false));
                }
            }
        }
    };
    /**
     * Polls until 7500 ms have passed since the cached writing timestamp, then refreshes. For
     * example, with 3000 ms elapsed it re-posts itself for 4500 ms.
     */
    private final Runnable writingAnimationCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.debug(TAG, "writingAnimDebug:      - checkIfWritingAnimationShouldHaveFinishedRbl()");
            long now = ApiClient.getInstance().getCurrentTimeMillis(true);
            Date writingTimestamp = DataCachingManager.getInstance().getWritingTimestamp(partnerId);
            long millisPassedFromReceivingTimestamp = now - writingTimestamp.getTime();
            // 7500 ms: full duration of the writing animation
            boolean shouldStop = millisPassedFromReceivingTimestamp > 7500L;
            if (shouldStop) {
                updateListAndNotify3(false);
            } else {
                writingHandler.postDelayed(writingAnimationCheckRunnable, 7500L - millisPassedFromReceivingTimestamp);
            }

        }
    };

    private void refreshFromWritingIndicator() {
        Logger2.debug(TAG, "newMessageAdapterLoopDebug:      - onCreateViewHolder() | calling updateListAndNotify(true) - _currentlyShowingWritingIndicator = " + this.currentlyShowingWritingIndicator + " | _currentlyShowingWritingIndicator = " + this.currentlyShowingWritingIndicator + " | _willShortlyShowWritingIndicator = " + this.willShortlyShowWritingIndicator);
        updateListAndNotify3(true);
    }

    private void refreshListDelayed() {
        updateListAndNotify3(false);
    }

    /**
     * Sets willShortlyShowWritingIndicator and hidingNewestMessage from the cached writing state
     * and the pending list, comparing them against the displayed flag.
     */
    private void updateWritingIndicatorStates() {
        boolean shouldShowProfileWritingAnimation = DataCachingManager.getInstance().shouldShowWritingAnimation(this.partnerId);
        Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | _currentlyShowingWritingIndicator = " + this.currentlyShowingWritingIndicator + " | shouldShowProfileWritingAnimation = " + shouldShowProfileWritingAnimation);
        boolean shouldHideNewestMessageForFinishingWritingAnimation = false;
        // Starting: records the start time and schedules the check for when 7500 ms since the
        // writing event will have passed.
        if (!this.currentlyShowingWritingIndicator && shouldShowProfileWritingAnimation) {
            Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | !_currentlyShowingWritingIndicator -> start new animation with timestamp");
            long now = ApiClient.getInstance().getCurrentTimeMillis(true);
            this.writingAnimStartTime = now;
            long timeSinceReceivingWritingSocketEvent = ApiClient.getInstance().getCurrentTimeMillis(true) - DataCachingManager.getInstance().getWritingTimestamp(this.partnerId).getTime();
            long coolingAnimationDuration = 7500L;
            long delayForCoolingAnimation = coolingAnimationDuration - timeSinceReceivingWritingSocketEvent;
            writingHandler.postDelayed(writingAnimationCheckRunnable, delayForCoolingAnimation);
        } else {
            // Already showing: the pending newest message may be held back. This applies when it
            // is not marked master and its conversation's user date is after the writing event. It
            // is held while the animation is under 6250 ms old; past that the indicator is turned
            // off.
            if (this.currentlyShowingWritingIndicator) {
                Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | _currentlyShowingWritingIndicator == true -> check if should hide newest message");
                if ((this.pendingResponse != null)) {
                    Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | checking if should hide newest message | _newTempConversationMessagesResponse != null");
                    final ArrayList<MessageStructure> messagesList = this.pendingResponse.getMessagesList();
                    if ((messagesList != null) && (!messagesList.isEmpty())) {
                        Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | checking if should hide newest message | _newTempConversationMessagesResponse != null | messagesList != null && !messagesList.isEmpty()");
                        MessageStructure newestMessage = messagesList.get(0); // Index 0 holds the newest message
                        if ((newestMessage != null) && (!newestMessage.isMaster())) {
                            Date userDate = DataCachingManager.getInstance().getUserDate(newestMessage.getConversationId());
                            Date lastReceivedProfileWritingSocketEventDate = DataCachingManager.getInstance().getWritingTimestamp(this.partnerId);
                            if ((userDate != null) &&
                                    (lastReceivedProfileWritingSocketEventDate != null) &&
                                    userDate.after(lastReceivedProfileWritingSocketEventDate)) {
                                Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | checking if should hide newest message | _newTempConversationMessagesResponse != null | messagesList != null && !messagesList.isEmpty() | newestMessage.getDateCreatedAt().after(lastReceivedProfileWritingSocketEventDate) | newestMessage != null && !newestMessage.isMaster()");
                                long now = ApiClient.getInstance().getCurrentTimeMillis(true);
                                long millisSinceStartWritingAnimation = now - this.writingAnimStartTime;
                                if (millisSinceStartWritingAnimation < 6250L) {
                                    Logger2.debug(TAG, "writingAnimDebug:      - updateWritingIndicatorStates() | checking if should hide newest message | _newTempConversationMessagesResponse != null | messagesList != null && !messagesList.isEmpty() | newestMessage != null && !newestMessage.isMaster() | millisSinceStartWritingAnimation < ChatviewRedesignedWritingAnimationViewHolder.completeMillisUntilEndOutro");
                                    shouldHideNewestMessageForFinishingWritingAnimation = true;
                                } else {
                                    shouldShowProfileWritingAnimation = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // A change is applied only when no message is held back, so the indicator stays on to
        // cover it. For example, if the cache says stop 2000 ms after start while a new message
        // arrives, willShortlyShowWritingIndicator stays true and hidingNewestMessage becomes
        // true. A later call past 6250 ms clears both. When the states already match, the pending
        // flag keeps its previous value.
        if (this.currentlyShowingWritingIndicator != shouldShowProfileWritingAnimation) {
            if (!shouldHideNewestMessageForFinishingWritingAnimation) {
                willShortlyShowWritingIndicator = shouldShowProfileWritingAnimation;
            }
        }
        hidingNewestMessage = (!this.willShortlyShowWritingIndicator) ? false : shouldHideNewestMessageForFinishingWritingAnimation;
    }

    /**
     * Receives writing visibility changes and is handed to each message bind.
     */
    private final ConversationMessagesCallback writingListener;

    @Override
    public int getItemCount() {
        return this.computeItemCount(null);
    }

    /**
     * Never negative.
     */
    public int getMessagesCountExcludingWriting() {
        int result = getItemCount() - getWritingIndicatorCount();
        return Math.max(result, 0);
    }

    @Override
    public long getItemId(final int position) {
        // Ids come from the displayed state.
        return this.getMessageIdAt(null, position);
    }

    @Override
    public int getItemViewType(final int position) {
        return getWritingViewType(null, position);
    }

    /**
     * Displayed row count last returned by computeItemCount(null).
     */
    private int messageCount = 0;
    /**
     * When false, updates skip the background diff and refresh synchronously.
     */
    private boolean updatesEnabled = true;
    /**
     * Set while a posted notifyDataSetChanged for a shrunken list is outstanding.
     */
    private boolean notifyPending = false;
    /**
     * Avatar URL waiting to be copied into avatarUrl by the next update.
     */
    @Nullable private String overrideAvatarUrl = null;

    /**
     * A null argument means the displayed state, a non-null one the pending state. Only the
     * displayed count is cached in messageCount.
     */
    public int computeItemCount(ConversationMessagesResponse messagesResponse) {
        int items = 0;
        int writingIndicatorCount = getWritingIndicatorCountFor(messagesResponse);
        if ((messagesResponse == null) && (this.currentResponse == null)) {
            messageCount = 0;
            items = 0;
        } else {
            ArrayList<MessageStructure> messagesList;
            if (messagesResponse == null) {
                messagesList = this.currentResponse.getMessagesList();
            } else {
                messagesList = messagesResponse.getMessagesList();
                // The diff thread counts the pending state: it must not change the count the list was last told.
                return messagesList.size() + writingIndicatorCount;
            }

            // A shorter displayed list keeps reporting the old count and posts one full refresh.
            // For example, with messageCount 10, no indicator and 8 messages, this call returns 10
            // and the next returns 8.
            if ((messagesList.size() < (messageCount - writingIndicatorCount)) && (!notifyPending)) {
                notifyPending = true; // delay update
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(this::notifyDataSetChanged);
                items = messageCount;
                return items;
            }

            // Equal sizes end the wait, so a later shrink can post again.
            if (messagesList.size() == (messageCount - writingIndicatorCount)) {
                notifyPending = false;
            }

            messageCount = messagesList.size() + writingIndicatorCount;
            items = messageCount;
        }
        return items;
    }

    public long getMessageIdAt(ConversationMessagesResponse messagesResponse, final int position) {
        if (messagesResponse == null) {
            int messagePosition = position;
            if (this.currentlyShowingWritingIndicator && !this.previousHidingNewest) {
                messagePosition = messagePosition - 1;
            }
            if (this.currentResponse != null && messagePosition >= 0) {
                ArrayList<MessageStructure> messages = this.currentResponse.getMessagesList();
                if (messages != null && messages.size() > messagePosition && messages.get(messagePosition) != null) {
                    return messages.get(messagePosition).getMessageId();
                }
            }
        } else {
            int messagePosition = position;
            if (this.willShortlyShowWritingIndicator && !this.hidingNewestMessage) {
                messagePosition = messagePosition - 1;
            }
            if (messagePosition >= 0) {
                ArrayList<MessageStructure> messages = messagesResponse.getMessagesList();
                if (messages != null && messages.size() > messagePosition && messages.get(messagePosition) != null) {
                    return messages.get(messagePosition).getMessageId();
                }
            }
        }
        // No message at that position: returns a negative value that differs between calls.
        return -System.nanoTime();
    }

    /**
     * calledFromOnBindViewHolder only matters when updates are disabled.
     */
    public void updateListAndNotify3(boolean calledFromOnBindViewHolder) {
        updateListAndNotifyThen(calledFromOnBindViewHolder, null);
    }

    public void updateListAndNotifyThen(boolean calledFromOnBindViewHolder, Runnable runnable) {
        Logger2.debug(TAG, "writingAnimDebug:      - updateListAndNotify() | calledFromOnBindViewHolder = " + calledFromOnBindViewHolder);
        if (overrideAvatarUrl != null) {
            avatarUrl = overrideAvatarUrl;
        }
        if (this.updatesEnabled) {
            if (runnable != null) {
                postUpdateRunnable = runnable;
            }
            // Only the caller that flips isUpdating from false starts a diff; any other caller
            // sets pendingUpdate.
            boolean wasRunning = isUpdating.getAndSet(true);
            if (!wasRunning) {
                pendingUpdate.set(false);

                Logger2.debug(TAG, "writingAnimDebug:      - updateListAndNotify() | was not yet running");
                try {
                    // A copy lets the background diff read a fixed snapshot even if the cached
                    // response changes. If copying throws, the cached instance itself is used, and
                    // if the cache has none, the previous pendingResponse stays.
                    if (DataCachingManager.getInstance().getConversationMessagesResponse(partnerId)!=null) {
                        pendingResponse = (ConversationMessagesResponse) DataCachingManager.getInstance().getConversationMessagesResponse(partnerId).clone();
                    }
                } catch (Throwable e) {
                    Logger2.debug(TAG, "writingAnimDebug:      - updateListAndNotify() - CloneNotSupportedException");
                    if (DataCachingManager.getInstance().getConversationMessagesResponse(partnerId)!=null) {
                        pendingResponse = DataCachingManager.getInstance().getConversationMessagesResponse(partnerId);
                    }
                    ErrorReporter.logThrowable(e);
                }

                Utils.getPrimaryExecutor().schedule(diffUpdateRunnable,0, TimeUnit.MILLISECONDS);
            } else {
                pendingUpdate.set(true);
            }
        } else {
            // A call from binding is retried after 50 ms instead of calling notifyDataSetChanged
            // during the bind.
            if (calledFromOnBindViewHolder) {
                Logger2.debug(TAG, "newMessageAdapterLoopDebug:      - updateListAndNotify() | recursive call");
                delayedHandler.postDelayed(this::refreshListDelayed, 50);
            } else {
                // Synchronous path: sets both states at once and redraws everything without a
                // diff.
                currentResponse = DataCachingManager.getInstance().getConversationMessagesResponse(partnerId);
                updateWritingIndicatorStates();
                previousHidingNewest = hidingNewestMessage;
                currentlyShowingWritingIndicator = willShortlyShowWritingIndicator;
                notifyDataSetChanged();
            }
        }


    }

    public int getWritingIndicatorCount() {
        return getWritingIndicatorCountFor(null);
    }

    /**
     * Null selects the displayed state. The indicator takes a row only when it is on and not
     * hiding the newest message.
     */
    public int getWritingIndicatorCountFor(ConversationMessagesResponse messagesResponse) {
        int count = 0;
        boolean show = false;
        if (messagesResponse == null) {
            if (this.currentlyShowingWritingIndicator && !this.previousHidingNewest) {
                show = true;
            }
        } else {
            if (this.willShortlyShowWritingIndicator && !this.hidingNewestMessage) {
                show = true;
            }
        }
        if (show) {
            count = 1;
        }
        return count;
    }

    /**
     * Ignores null and unchanged URLs. Otherwise it stores the override and requests an update,
     * which applies it.
     */
    public void updateUserProfileImageUrl(String avatarUrl) {
        if (avatarUrl != null) {
            if (!avatarUrl.equals(this.avatarUrl)) {
                this.overrideAvatarUrl = avatarUrl;
                Logger2.debug(TAG, "newMessageAdapterLoopDebug:      - updateUserProfileImageUrl() | calling updateListAndNotify(false)" + avatarUrl);
                updateListAndNotify3(false);
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the Lottie composition and images held by profile preview holders.
        if (holder instanceof UserProfilePreviewViewHolder) {
            UserProfilePreviewViewHolder vh = (UserProfilePreviewViewHolder) holder;
            Drawable drawable = vh.loadingAnimation.getDrawable();
            if (drawable instanceof LottieDrawable) {
                ((LottieDrawable) drawable).clearComposition();
            }
            vh.loadingAnimation.setImageDrawable(null);
            vh.profileImage.setImageDrawable(null);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Delegates to the payload-less bind; any throwable is reported instead of reaching
        // RecyclerView.
        try {
            super.onBindViewHolder(holder, position, payloads);
        } catch (Throwable t) {
            ErrorReporter.logThrowable(t);
        }
    }
}
