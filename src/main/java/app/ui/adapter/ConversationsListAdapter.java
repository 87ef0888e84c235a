package app.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextView;
import com.example.myapp.UserInterface.Shared.MyCircularFrameLayout;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.card.MaterialCardView;

import dating.tindoo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.decoration.FooterActionListener;
import app.decoration.FooterViewHolder;
import app.decoration.HeaderViewHolder;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConversationsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getViewTypeFor and switched on in onCreateViewHolder,
     * onBindViewHolder, resolveItemId and the diff callback. VIEW_TYPE_MARKETING_HEADER is the
     * expanded marketing layout, not a list header.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_FOOTER = 3;
    private static final int VIEW_TYPE_WELCOME_TILE = 4;
    private static final int VIEW_TYPE_MARKETING = 5;
    private static final int VIEW_TYPE_MARKETING_HEADER = 6;

    /**
     * When limited is set and maxItems is positive, the conversation rows are cut to maxItems once
     * the list holds at least that many. For example, maxItems 3 with 8 conversations and a header
     * gives 4 rows.
     */
    private final boolean limited;
    private final int maxItems;
    /**
     * The header and footer take one row each, but only while the conversation list is non-empty
     * (see countExtraItems). The header is always position 0 and the footer is always the last
     * position.
     */
    private final boolean hasHeader;
    private final String headerText;
    private final boolean hasFooter;
    private final String footerText;
    /**
     * Fixed at construction. While true, getItemCount returns 5, every row is a welcome tile, and
     * refreshList only calls notifyDataSetChanged without loading any data.
     */
    private final boolean showSkeleton;
    private final Context context;
    /**
     * The list that the RecyclerView positions refer to. It is only replaced on the main thread,
     * in applyDiffResult or in the synchronous branch of refreshList, so reads from getItemCount
     * and onBindViewHolder on the main thread see a consistent list.
     */
    private final ArrayList<ConversationResponse> currentList = new ArrayList<>();
    /**
     * Filled by rebuildList on the executor thread and read there by ConversationDiffCallback as
     * the new list. applyDiffResult then copies it into currentList on the main thread.
     */
    private final ArrayList<ConversationResponse> pendingList = new ArrayList<>();
    /**
     * Holds the adapter itself so it can read currentList as the old list and pendingList as the
     * new list each time calculateDiff runs.
     */
    private final DiffUtil.Callback diffCallback = new ConversationDiffCallback(this);
    /**
     * The row count last reported by computeItemCount, including header and footer. countRows also
     * falls back to it when it is given a null list.
     */
    private int lastItemCount = 0;
    /**
     * Set while a notifyDataSetChanged posted by computeItemCount for a shrunk list is still
     * outstanding, so that further calls in between do not post it again.
     */
    private boolean notifyPending = false;
    private final FooterActionListener footerListener;
    /**
     * Read only in onCreateViewHolder. It has to be set before the chat holders are created,
     * because holders that already exist are not tagged afterwards.
     */
    private boolean skipHardwareBitmap = false;

    /**
     * When true, every rebuild computes nextRefreshTime and schedules a timed refreshList so that
     * time-dependent content gets rebound.
     */
    private boolean trackLastAction = true;
    private boolean asyncUpdates = true;
    /**
     * True from the moment refreshList schedules a rebuild until applyDiffResult, or an error
     * handler, clears it on the main thread. Only the caller that flips it from false to true
     * submits updateRunnable.
     */
    private final AtomicBoolean updateScheduled = new AtomicBoolean(false);
    /**
     * Records that refreshList was called while a rebuild was running. The code that clears
     * updateScheduled consumes this flag with getAndSet(false) and starts exactly one more
     * refresh.
     */
    private final AtomicBoolean updateRequeued = new AtomicBoolean(false);
    /**
     * Delay in milliseconds until the next timed refresh, or -1 when no conversation produced a
     * non-negative remaining time. For example, remaining times of 5000, -3 and 2000 give 2000.
     */
    private long nextRefreshTime = -1;
    /**
     * The no-argument Handler binds to the looper of the thread that runs the constructor, so the
     * adapter has to be built on a looper thread such as the main thread for the timed refresh to
     * run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Kept as one instance so that scheduleTimestampRefresh can remove any earlier pending post
     * before adding a new one. This leaves at most one timed refresh queued at any time.
     */
    private final Runnable refreshRunnable = this::refreshList;

    /**
     * Runs on the executor. On success, rebuildList posts applyDiffResult, and that method clears
     * the scheduling flags. When rebuildList throws, no post happens, so this catch has to clear
     * the flags itself.
     */
    private final Runnable updateRunnable = () -> {
        try {
            rebuildList();
        } catch (Throwable e) {
            // If the flag stayed set after a failure, every later refreshList would only set
            // updateRequeued and no rebuild would ever run again.
            updateScheduled.set(false);
            ErrorReporter.report(e);
            if (updateRequeued.getAndSet(false)) {
                refreshList();
            }
        }
    };

    /**
     * Stores the configuration and at once calls refreshList. With asynchronous updates
     * currentList stays empty, so getItemCount returns 0, until the first applyDiffResult arrives
     * on the main thread.
     */
    public ConversationsListAdapter(Context context, boolean limited, int maxItems, boolean hasHeader, String headerText, boolean hasFooter, String footerText, boolean showSkeleton, FooterActionListener listener) {
        Logger2.debug("DiffUtilsConversationsListAdapter", "diffUtilsConversationsDebug:     constructor()");
        this.context = context;
        this.limited = limited;
        this.maxItems = maxItems;
        this.hasHeader = hasHeader;
        this.headerText = headerText;
        this.hasFooter = hasFooter;
        this.footerText = footerText;
        this.showSkeleton = showSkeleton;
        this.footerListener = listener;
        refreshList();
        // RecyclerView.Adapter throws IllegalStateException from setHasStableIds once observers
        // are registered, which is why the call is guarded. With stable ids off, the values from
        // getItemId do not have to stay constant.
        if(!hasObservers()){
            setHasStableIds(false);
        }
    }



    /**
     * Should be run on the UI thread
     */
    private void applyDiffResult(DiffUtil.DiffResult diffResult) {
        // Runs on the main thread as posted by rebuildList. currentList has to be replaced before
        // dispatchUpdatesTo, because the notify calls make the RecyclerView read positions and
        // counts from currentList at once.
        try {
            // Commit the prepared list to UI
            currentList.clear();
            // Copies the references instead of aliasing, so the next rebuild can clear and refill
            // pendingList on the executor without changing what the RecyclerView is showing.
            currentList.addAll(pendingList);

            // Schedule next timestamp refresh
            if (trackLastAction) {
                scheduleTimestampRefresh();
            }

            // Notify RecyclerView of changes
            diffResult.dispatchUpdatesTo(this);

            // If another update was queued while this one ran, start it now
            updateScheduled.set(false);
            // A refreshList call made during the rebuild only set updateRequeued. It is turned
            // into a real rebuild here, after updateScheduled is false again, so the new rebuild
            // can claim the flag.
            if (updateRequeued.getAndSet(false)) {
                refreshList();
            }

        } catch (Throwable e) {
            // Keeps the same rule as updateRunnable: release the scheduling flag and run any
            // queued refresh, so that a failed dispatch does not leave further updates blocked.
            updateScheduled.set(false);
            ErrorReporter.report(e);
            if (updateRequeued.getAndSet(false)) {
                refreshList();
            }
        }
    }

    /**
     * Runs on the executor thread. It rebuilds pendingList from the cache, computes
     * nextRefreshTime on the way, diffs pendingList against currentList and hands the result to
     * the main thread. It must not be called on two threads at once, since both would share
     * pendingList.
     */
    private void rebuildList() {
        Logger2.debug("DiffUtilsConversationsListAdapter", "rblUpdateListAndNotify");

        // Reset timestamp tracker
        if (trackLastAction) {
            // Starts from -1 so the minimum search below accepts the first non-negative value.
            nextRefreshTime = -1;
        }

        // Prepare the updated list in background
        pendingList.clear();
        ArrayList<ConversationResponse> conversationResponsesList = fetchConversations();
        for (ConversationResponse thisConversationResponse : conversationResponsesList) {
            if (trackLastAction) {
                long timeUntilNextChange = Utils.getRemainingTimeMillis(thisConversationResponse.updateAndGetLastActionDate());
                // Keeps the smallest non-negative remaining time. Negative values are ignored, so
                // conversations that produce no upcoming time do not trigger a refresh.
                if (timeUntilNextChange >= 0 && (nextRefreshTime < 0 || timeUntilNextChange < nextRefreshTime)) {
                    nextRefreshTime = timeUntilNextChange;
                }
            }
            try {
                // Storing a clone keeps the snapshot a separate object from the cached
                // conversation. areContentsTheSame then compares two objects with equals instead
                // of one object with itself. When cloning is unsupported, the cached instance is
                // stored instead.
                pendingList.add((ConversationResponse)thisConversationResponse.clone());
            } catch (CloneNotSupportedException e) {
                Logger2.debug("DiffUtilsConversationsListAdapter", "diffUtilsConversationsDebug:     updateListAndNotify:    CloneNotSupportedException was thrown");
                pendingList.add(thisConversationResponse);
            }
        }

        // Compute diff off the UI thread
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        // Post results to UI thread
        new Handler(Looper.getMainLooper()).post(() -> applyDiffResult(diffResult));
    }

    /**
     * The 150 ms delay lets the touch feedback on the card play before OpenRunnable navigates
     * away. The runnable checks that the activity is still alive before it acts.
     */
    private void onMarketingClicked(View view) {
        Logger2.debug("DiffUtilsConversationsListAdapter", "marketingChannelDebug:    onBindViewHolder() - item was clicked");
        view.postDelayed(new OpenRunnable(this), 150L);
    }

    /**
     * The click is posted with the same 150 ms delay. The conversation captured at bind time
     * travels in OpenChatRunnable, which opens that chat by slug and username.
     */
    private void onConversationClicked(ConversationResponse currentConversation, View view) {
        Logger2.debug("DiffUtilsConversationsListAdapter", "chatClickDebug:    onClick() - currentConversation.getSlug = " + currentConversation.getSlug() + " - currentConversation.getUsername() = " + currentConversation.getUsername());
        view.postDelayed(new OpenChatRunnable(this, currentConversation), 150L);
    }

    /**
     * Each welcome tile handler hides the status bar holder and then opens its page. Only
     * openRadar, below, hides the bar with an animation. The View parameters are not used.
     */
    private static void openVisitorsList(View view) {
        MainActivity.getInstance().statusBarHolder.hide();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_VISITORS_LIST, null);
    }

    private static void openConversationsList(View view) {
        MainActivity.getInstance().statusBarHolder.hide();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
    }

    private static void openLuckySpin(View view) {
        MainActivity.getInstance().statusBarHolder.hide();
        Utils.openLuckySpin();
    }

    private static void openMatchGame(View view) {
        MainActivity.getInstance().statusBarHolder.hide();
        Utils.openMatchGame();
    }

    /**
     * Uses animateHide(true) instead of hide() before the circular radar opening.
     */
    private static void openRadar(View view) {
        MainActivity.getInstance().statusBarHolder.animateHide(true);
        Utils.openRadarCircular();
    }

    /**
     * Read styling, shared by chat rows and welcome tiles: read text appearances, no unread
     * background, a flat white card and no avatar border. bindLastMessage applies it first as the
     * default, so recycled holders drop any earlier unread state.
     */
    private void markAsRead(ChatViewHolder holder) {
        holder.usernameText.setTextAppearance(R.style.chat_preview_item_title_read);
        holder.previewMessageText.setTextAppearance(R.style.chat_preview_item_content_read);
        holder.unreadBackground.setVisibility(View.GONE);
        holder.normalCard.setCardElevation(0f);
        holder.normalCard.setCardBackgroundColor(Color.WHITE);
        holder.userImage.setBorderColor(Color.TRANSPARENT);
    }

    /**
     * Unread styling: unread text appearances, visible unread background, transparent card so that
     * background shows through, and a coloured avatar border.
     */
    private void markAsUnread(ChatViewHolder holder) {
        holder.usernameText.setTextAppearance(R.style.chat_preview_item_title_unread);
        holder.previewMessageText.setTextAppearance(R.style.chat_preview_item_content_unread);
        holder.unreadBackground.setVisibility(View.VISIBLE);
        holder.normalCard.setCardElevation(0f);
        holder.normalCard.setCardBackgroundColor(Color.TRANSPARENT);
        holder.userImage.setBorderColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_mix_2));
    }

    /**
     * Sets text styles and margins for the two marketing layouts. Expanded items get medium
     * margins and expanded styles. Compact items take read or unread styles and small margins,
     * with a 1 dp top margin on the preview.
     */
    private void styleMarketingItem(MarketingViewHolder holder, boolean isExpanded, boolean isRead) {
        if(isExpanded){
            holder.channelName.setTextAppearance(R.style.chat_preview_marketing_item_title_expanded);
            holder.previewText.setTextAppearance(R.style.chat_preview_marketing_item_content_expanded);
            ((ConstraintLayout.LayoutParams) holder.channelName.getLayoutParams()).topMargin = context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium);
            ((ConstraintLayout.LayoutParams) holder.channelName.getLayoutParams()).setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large));
            ((ConstraintLayout.LayoutParams) holder.channelName.getLayoutParams()).setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large));
            ((ViewGroup.MarginLayoutParams) holder.previewText.getLayoutParams()).topMargin = context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
            ((ViewGroup.MarginLayoutParams) holder.previewText.getLayoutParams()).setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large));
            ((ViewGroup.MarginLayoutParams) holder.previewText.getLayoutParams()).setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small));
        } else {
            if(isRead){
                holder.channelName.setTextAppearance(R.style.chat_preview_marketing_item_title_read);
                holder.previewText.setTextAppearance(R.style.chat_preview_marketing_item_content_read);
            } else {
                holder.channelName.setTextAppearance(R.style.chat_preview_marketing_item_title_unread);
                holder.previewText.setTextAppearance(R.style.chat_preview_marketing_item_content_unread);
            }
            ((ConstraintLayout.LayoutParams) holder.channelName.getLayoutParams()).setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small));
            ((ConstraintLayout.LayoutParams) holder.channelName.getLayoutParams()).topMargin = context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
            ((ConstraintLayout.LayoutParams) holder.channelName.getLayoutParams()).setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small));
            ((ViewGroup.MarginLayoutParams) holder.previewText.getLayoutParams()).setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small));
            ((ViewGroup.MarginLayoutParams) holder.previewText.getLayoutParams()).topMargin = Utils.dpToPx(1f);
            ((ViewGroup.MarginLayoutParams) holder.previewText.getLayoutParams()).setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small));
        }
        // Read items get a flat white card. Unread items keep a transparent card; the compact
        // layout marks them with the unread background, while the expanded layout hides that
        // background and raises the card to the high elevation instead.
        if(isRead){
            holder.timeText.setTextAppearance(R.style.chat_preview_marketing_item_timestamp_read);
            holder.unreadBackground.setVisibility(View.GONE);
            holder.normalCard.setCardElevation(0f);
            holder.normalCard.setCardBackgroundColor(Color.WHITE);
        } else {
            holder.timeText.setTextAppearance(R.style.chat_preview_marketing_item_timestamp_unread);
            if(isExpanded){
                holder.unreadBackground.setVisibility(View.GONE);
            } else {
                holder.unreadBackground.setVisibility(View.VISIBLE);
            }
            if(isExpanded){
                holder.normalCard.setCardElevation(context.getResources().getDimension(R.dimen.card_elevation_high));
            } else {
                holder.normalCard.setCardElevation(0f);
            }
            holder.normalCard.setCardBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Picks the message to preview, resets the preview views to a text-only, read state, then
     * fills text or image by message type and finally sets read or unread styling and the
     * unanswered teaser.
     */
    private void bindLastMessage(ConversationResponse currentConversation, ChatViewHolder holder) {
        MessageStructure lastMessage;
        // Uses whichever of the delivered last message and the pending dispatch message is newer.
        // Either one alone is used when the other is null. On equal creation dates the pending
        // message wins, because the strict after check fails.
        if(currentConversation.getLastPendingDispatchMessage() == null){
            lastMessage = currentConversation.getLast_message();
        } else if(currentConversation.getLast_message() == null){
            lastMessage = currentConversation.getLastPendingDispatchMessage();
        } else if(currentConversation.getLast_message().getDateCreatedAt().after(currentConversation.getLastPendingDispatchMessage().getDateCreatedAt())) {
            lastMessage = currentConversation.getLast_message();
        } else {
            lastMessage = currentConversation.getLastPendingDispatchMessage();
        }
        // Every branch below only adds to this reset state, so a recycled holder does not keep the
        // text, image or teaser of the conversation it showed before.
        holder.previewMessageText.setText("");
        holder.previewMessageText.setVisibility(View.VISIBLE);
        holder.previewImageWrapper.setVisibility(View.GONE);
        holder.unansweredTeaser.setVisibility(View.GONE);
        markAsRead(holder);
        if (!(lastMessage == null)) {
            // A type code that fromInt does not map leaves the row in the reset state, which is an
            // empty preview styled as read.
            ChatMessageTypeIdentifier messageTypeIdentifier = ChatMessageTypeIdentifier.fromInt(lastMessage.getType());
            if (!(messageTypeIdentifier == null)) {
                String messageText = lastMessage.getMessageContent().getText();
                boolean isValidText = StringUtils.isNotEmpty(messageText);
                switch (messageTypeIdentifier) {
                    // Stickers and gifts show their 1x image, without rounded corners, next to the
                    // optional text. Without an image URL the row shows only the text area, which
                    // stays empty.
                    case CHAT_MESSAGE_WITH_STICKER:
                    case CHAT_MESSAGE_WITH_GIFT:
                        String stickerImageUrl = lastMessage.getMessageContent().getImage_1x();
                        if (StringUtils.isEmpty(stickerImageUrl)) {
                            holder.previewImageWrapper.setVisibility(View.GONE);
                            holder.previewMessageText.setVisibility(View.VISIBLE);
                        } else {
                            // The tag and background are cleared before loading, so the image
                            // state set for a different conversation on this recycled view does
                            // not carry over.
                            holder.previewImage.setTag(null);
                            holder.previewImage.setBackground(null);
                            holder.previewLottie.setVisibility(View.GONE);
                            ImageHelper.getInstance().displayImageInImageView2(stickerImageUrl, 0, false, true, false, 0, holder.previewImage, 0, null, holder.previewLottie, null, null);
                            if (isValidText) {
                                holder.previewMessageText.setText(messageText);
                            }
                            holder.previewMessageText.setVisibility(View.VISIBLE);
                            holder.previewImageWrapper.setRadius(0f);
                            holder.previewImageWrapper.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Media previews are only shown when the local URI or the remote URL ends in a
                    // known image extension, compared in lower case. For example, "photo.JPG"
                    // counts as an image, while a ".mp4" path leaves the preview image hidden.
                    case CHAT_MESSAGE_WITH_MEDIA:
                        int minImageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
                        String existingMediaUri = lastMessage.getMessageContent().getMediaUri();
                        String newMediaUrl = lastMessage.getMessageContent().getMediaUrl();
                        boolean uriIsImage = false, urlIsImage = false;
                        if (!(existingMediaUri == null)) {
                            String existingMediaUriLowercase = existingMediaUri.toLowerCase(java.util.Locale.US);
                            if (existingMediaUriLowercase.endsWith(".jpg")
                                    || existingMediaUriLowercase.endsWith(".jpeg")
                                    || existingMediaUriLowercase.endsWith(".gif")
                                    || existingMediaUriLowercase.endsWith(".png")
                                    || existingMediaUriLowercase.endsWith(".bmp")
                                    || existingMediaUriLowercase.endsWith(".webp")) {
                                uriIsImage = true;
                            }
                        }
                        if (!(newMediaUrl == null)) {
                            String newMediaUrlLowercase = newMediaUrl.toLowerCase(java.util.Locale.US);
                            if (newMediaUrlLowercase.endsWith(".jpg")
                                    || newMediaUrlLowercase.endsWith(".jpeg")
                                    || newMediaUrlLowercase.endsWith(".gif")
                                    || newMediaUrlLowercase.endsWith(".png")
                                    || newMediaUrlLowercase.endsWith(".bmp")
                                    || newMediaUrlLowercase.endsWith(".webp")) {
                                urlIsImage = true;
                            }
                        }
                        holder.previewImage.setTag(null);
                        holder.previewImage.setBackgroundColor(Color.WHITE);
                        // There are three load orders. Only the URL is an image: load the URL.
                        // Only the URI is an image: load the URI. Both are images: load the URI
                        // first and then the URL.
                        if (uriIsImage || urlIsImage) {
                            if (existingMediaUri == null || existingMediaUri.isEmpty() || !uriIsImage) {
                                if (newMediaUrl != null && !newMediaUrl.isEmpty() && urlIsImage) {
                                    Logger2.debug("DiffUtilsConversationsListAdapter", "imgUriCachingDebug:      - only loading Url");
                                    ImageHelper.getInstance().displayImageInImageView2(newMediaUrl, minImageWidth, false, false, false, 0, holder.previewImage, 0, null, holder.previewLottie, null, null);
                                }
                            } else {
                                if (newMediaUrl == null || newMediaUrl.isEmpty() || !urlIsImage) {
                                    Logger2.debug("DiffUtilsConversationsListAdapter", "imgUriCachingDebug:      - only loading existing Uri");
                                    ImageHelper.getInstance().displayImageInImageView2(existingMediaUri, minImageWidth, false, true, false, 0, holder.previewImage, 0, null, holder.previewLottie, null, null);
                                } else {
                                    Logger2.debug("DiffUtilsConversationsListAdapter", "imgUriCachingDebug:      - first loading existing Uri, afterwards Url");
                                    // The URL load is chained to the end of the URI load. On
                                    // success, the drawable just loaded from the URI is passed as
                                    // the placeholder for the URL load, so the image does not go
                                    // blank while the remote version arrives.
                                    ImageHelper.ImageLoadListener imgListener = new ImageHelper.ImageLoadListener() {
                                        @Override
                                        public void onSuccess() {
                                            Logger2.debug("DiffUtilsConversationsListAdapter", "imgUriCachingDebug:      - loaded existing Uri in first step, now starting to load Url");
                                            ImageHelper.getInstance().displayImageInImageView2(newMediaUrl, minImageWidth, false, false, false, 0, holder.previewImage, 0, holder.previewImage.getDrawable(), null, null, null);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Logger2.debug("DiffUtilsConversationsListAdapter", "imgUriCachingDebug:      - loading of existing Uri failed, now starting to load Url");
                                            // When the local URI fails, the URL is loaded with the
                                            // usual animation view instead of a placeholder
                                            // drawable.
                                            ImageHelper.getInstance().displayImageInImageView2(newMediaUrl, minImageWidth, false, false, false, 0, holder.previewImage, 0, null, holder.previewLottie, null, null);
                                        }
                                    };
                                    ImageHelper.getInstance().displayImageInImageView2(existingMediaUri, minImageWidth, false, true, false, 0, holder.previewImage, 0, null, holder.previewLottie, imgListener, null);
                                }
                            }
                            // Media previews get a 4 dp corner radius, unlike the square sticker
                            // preview.
                            if (isValidText) {
                                holder.previewMessageText.setText(messageText);
                            }
                            holder.previewMessageText.setVisibility(View.VISIBLE);
                            holder.previewImageWrapper.setRadius(Utils.dpToPx(4f));
                            holder.previewImageWrapper.setVisibility(View.VISIBLE);
                        } else {
                            holder.previewImageWrapper.setVisibility(View.GONE);
                            holder.previewMessageText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Gallery requests show a fixed string that includes the conversation's
                    // username. The string differs depending on whether the last message came from
                    // the local user, as reported by isMaster.
                    case GALLERY_REQUEST:
                        String galleryPreview;
                        if (lastMessage.isMaster()) {
                            galleryPreview = context.getResources().getString(R.string.my_request_gallery_chat_text, currentConversation.getUsername());
                        } else {
                            galleryPreview = context.getResources().getString(R.string.request_gallery_response_chat_text, currentConversation.getUsername());
                        }
                        holder.previewMessageText.setText(galleryPreview);
                        holder.previewMessageText.setVisibility(View.VISIBLE);
                        holder.previewImageWrapper.setVisibility(View.GONE);
                        break;
                    // Four cases follow from who sent the response (isMaster) and whether it was
                    // confirmed, each with its own string resource.
                    case GALLERY_REQUEST_RESPONSE:
                        String galleryResponsePreview;
                        if (lastMessage.isMaster()) {
                            if (lastMessage.getMessageContent().getConfirmed()) {
                                galleryResponsePreview = context.getResources().getString(R.string.gallery_request_accepted_chat_text, currentConversation.getUsername());
                            } else {
                                galleryResponsePreview = context.getResources().getString(R.string.request_gallery_did_reject_chat_text, currentConversation.getUsername());
                            }
                        } else {
                            if (lastMessage.getMessageContent().getConfirmed()) {
                                galleryResponsePreview = context.getResources().getString(R.string.my_request_gallery_did_accept_chat_text, currentConversation.getUsername());
                            } else {
                                galleryResponsePreview = context.getResources().getString(R.string.my_request_gallery_did_reject_chat_text, currentConversation.getUsername());
                            }
                        }
                        holder.previewMessageText.setText(galleryResponsePreview);
                        holder.previewMessageText.setVisibility(View.VISIBLE);
                        holder.previewImageWrapper.setVisibility(View.GONE);
                        break;
                    case CHAT_MESSAGE_WITHOUT_STICKER:
                        if (isValidText) {
                            holder.previewMessageText.setText(messageText);
                        }
                        holder.previewMessageText.setVisibility(View.VISIBLE);
                        holder.previewImageWrapper.setVisibility(View.GONE);
                        break;
                    default:
                        holder.previewMessageText.setVisibility(View.VISIBLE);
                        holder.previewImageWrapper.setVisibility(View.GONE);
                        break;
                }
                // Messages from the local user always appear as read and never show the teaser.
                // Incoming messages show the teaser, unless the conversation has the fixed slug
                // checked below, and take read or unread styling from isRead.
                if (lastMessage.isMaster()) {
                    markAsRead(holder);
                    holder.unansweredTeaser.setVisibility(View.GONE);
                } else {
                    if (currentConversation.getSlug().equals("tindoo-help")) {
                        holder.unansweredTeaser.setVisibility(View.GONE);
                    } else {
                        holder.unansweredTeaser.setVisibility(View.VISIBLE);
                    }
                    if (lastMessage.isRead()) {
                        markAsRead(holder);
                    } else {
                        markAsUnread(holder);
                    }
                }
            }
        }
    }

    /**
     * Sets the username and, only when the image URL is non-empty, shows the wrapper and loads the
     * picture at a quarter of the display width. With a missing URL nothing is loaded, so the
     * avatar keeps whatever state onBindViewHolder set up.
     */
    private void bindUserImage(@NonNull ConversationResponse currentConversation, CircleImageView userImage, View userImageWrapper, TextView usernameText) {
        usernameText.setText(currentConversation.getUsername());
        String userProfileImageUrl = null;
        if (currentConversation.getImage() != null) {
            userProfileImageUrl = currentConversation.getImage().getUrl();
        }
        if (!(userProfileImageUrl == null || userProfileImageUrl.isEmpty())) {
            userProfileImageUrl = currentConversation.getImage().getUrl();
            userImageWrapper.setVisibility(View.VISIBLE);
            int minImgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
            Logger2.debug("DiffUtilsConversationsListAdapter", "imageCacheDebug:    _displayUserProfileImage() - minImgWidth = " + minImgWidth + " - userProfileImageUrl: " + userProfileImageUrl);
            ImageHelper.getInstance().displayImageInImageView2(userProfileImageUrl, minImgWidth, true, false, false, 0, userImage, 0, null, userImageWrapper, null, null);
        }
    }

    /**
     * The single source for both the asynchronous and the synchronous rebuild paths. Both iterate
     * the result directly, so a null return would end in an exception.
     */
    private ArrayList<ConversationResponse> fetchConversations() {
        return DataCachingManager.getInstance().getConversationResponses();
    }

    /**
     * A null list falls back to the cache. For example, an empty list gives 0 extras even with a
     * header and a footer configured, so an empty adapter shows no rows at all.
     */
    private int countExtraItems(ArrayList<ConversationResponse> conversationResponsesList) {
        if (conversationResponsesList == null) {
            conversationResponsesList = DataCachingManager.getInstance().getConversationResponses();
        }
        int extraItemCount = 0;
        if (conversationResponsesList != null && conversationResponsesList.size() > 0) {
            if (hasHeader) {
                extraItemCount += 1;
            }
            if (hasFooter) {
                extraItemCount += 1;
            }
        }
        return extraItemCount;
    }

    /**
     * Returns the row count reported to the RecyclerView and updates lastItemCount and
     * notifyPending. Because of these side effects it is only called on the main thread (see
     * getViewTypeFor). A null list returns the previous count unchanged.
     */
    private int computeItemCount(ArrayList<ConversationResponse> conversationResponsesList) {
        if (conversationResponsesList != null) {
            int extraItemCount = countExtraItems(conversationResponsesList);
            // When the list shrank, the old count is returned once and a full notifyDataSetChanged
            // is posted. For example, lastItemCount 12 with 2 extras and 8 conversations: 8 < 10,
            // so 12 is returned now. The next call stores 10, and the call after that finds 8 ==
            // 10 − 2 and clears notifyPending.
            if (conversationResponsesList.size() < lastItemCount - extraItemCount && !notifyPending) {
                notifyPending = true;
                new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
                return lastItemCount;
            } else if (conversationResponsesList.size() == lastItemCount - extraItemCount) {
                // The shrink has been reported, so a later shrink may post a new notify.
                notifyPending = false;
            }
            lastItemCount = conversationResponsesList.size() + extraItemCount;
            // The cap replaces the count only when the list already holds at least maxItems
            // entries. For example, maxItems 5 with 3 conversations keeps 3 + extras.
            if (limited && maxItems > 0) {
                if (maxItems <= conversationResponsesList.size()) {
                    lastItemCount = maxItems + extraItemCount;
                }
            }
        }
        return lastItemCount;
    }

    /**
     * Row count for the given list, with the same cap as computeItemCount but no side effects.
     */
    private int countRows(ArrayList<ConversationResponse> conversationResponsesList) {
        // Used where the count must not change shared state: inside the diff callback on the
        // executor thread, and in getViewTypeFor off the main thread. For the same list it gives
        // the count that computeItemCount would store.
        if (conversationResponsesList == null) {
            return lastItemCount;
        }
        int extraItemCount = countExtraItems(conversationResponsesList);
        int count = conversationResponsesList.size() + extraItemCount;
        if (limited && maxItems > 0 && maxItems <= conversationResponsesList.size()) {
            count = maxItems + extraItemCount;
        }
        return count;
    }

    /**
     * Header, footer and both marketing layouts get fixed negative ids. Chat rows use the
     * conversation id at position minus the header offset. A position outside the list gets
     * System.nanoTime(), which differs on each call.
     */
    private long resolveItemId(ArrayList<ConversationResponse> conversationResponsesList, int position) {

        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case VIEW_TYPE_HEADER:
                return -1337;
            case VIEW_TYPE_FOOTER:
                return -1338;
            case VIEW_TYPE_MARKETING:
                return -1339;
            case VIEW_TYPE_MARKETING_HEADER:
                return -1340;
            default:
                if (hasHeader) {
                    position--;
                }
                if (!(conversationResponsesList == null || conversationResponsesList.size() <= position)) {
                    ConversationResponse conversationResponse = conversationResponsesList.get(position);
                    if (!(conversationResponse == null)) {
                        return conversationResponse.getConversationId();
                    }
                }
                // If position is not found in list, provide dummy id
                return System.nanoTime();
        }
    }

    /**
     * Removing the old post first means repeated rebuilds move the single pending timed refresh
     * instead of adding more. A negative nextRefreshTime leaves nothing scheduled.
     */
    void scheduleTimestampRefresh() {
        uiHandler.removeCallbacks(refreshRunnable);
        if (nextRefreshTime >= 0) {
            uiHandler.postDelayed(refreshRunnable, nextRefreshTime);
        }
    }

    public void setSkipHardwareBitmap(boolean skipHardwareBitmap) {
        this.skipHardwareBitmap = skipHardwareBitmap;
    }

    /**
     * Entry point for reloading. In skeleton mode no data is loaded at all. In asynchronous mode
     * at most one rebuild is submitted at a time, and the else branch marks calls made during a
     * rebuild for one follow-up rebuild.
     */
    public void refreshList() {
        Logger2.debug("DiffUtilsConversationsListAdapter", "diffUtilsConversationsDebug:     updateListAndNotify()");

        if(showSkeleton){
            notifyDataSetChanged();
        } else if(asyncUpdates){
            // Only schedule a background task if one is not already running
            if (!updateScheduled.getAndSet(true)) {
                // Cleared when a new rebuild starts, because that rebuild will read the cache
                // anyway and already covers any earlier queued request.
                updateRequeued.set(false);
                Utils.getPrimaryExecutor().schedule(updateRunnable, 0, TimeUnit.MILLISECONDS);
            } else {
                // If called while rebuild is running, queue one more rebuild
                updateRequeued.set(true);
            }
        } else {
            // Synchronous path: currentList is filled directly on the calling thread without
            // cloning and the RecyclerView gets a full notifyDataSetChanged instead of a diff. The
            // timestamp search is the same as in rebuildList.
            currentList.clear();
            if (trackLastAction) {
                nextRefreshTime = -1;
                ArrayList<ConversationResponse> conversationResponsesList = fetchConversations();
                for (ConversationResponse thisConversationResponse : conversationResponsesList) {
                    long timeUntilNextChange = Utils.getRemainingTimeMillis(thisConversationResponse.updateAndGetLastActionDate());
                    if (timeUntilNextChange >= 0 && (nextRefreshTime < 0 || timeUntilNextChange < nextRefreshTime)) {
                        nextRefreshTime = timeUntilNextChange;
                    }
                    currentList.add(thisConversationResponse);
                }
                scheduleTimestampRefresh();
            } else {
                currentList.addAll(fetchConversations());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Skeleton mode reports exactly five rows, matching the welcome tiles bound for positions 0 to
     * 3 and the default case. Otherwise it goes through computeItemCount, which may report the
     * previous count once after the list shrank.
     */
    @Override
    public int getItemCount() {
        if (showSkeleton) {
            return 5;
        } else {
            return computeItemCount(currentList);
        }
    }

    /**
     * Forwards to resolveItemId on currentList. Stable ids are switched off in the constructor, so
     * these values are not relied on to stay the same between calls.
     */
    @Override
    public long getItemId(int position) {
        return resolveItemId(currentList, position);
    }

    @Override
    public int getItemViewType(int position) {
        return getViewTypeFor(currentList, position);
    }

    /**
     * Holds the views of both marketing layouts. The compact and expanded item layouts are
     * expected to provide the same view ids, since one holder class serves both.
     */
    static class MarketingViewHolder extends RecyclerView.ViewHolder {
        private final View contentLayout;
        private final View unreadBackground;
        private final MaterialCardView normalCard;
        private final ImageView channelIcon;
        private final View imagePlaceholder;
        private final LottieAnimationView imageLottie;
        private final ImageView messageImage;
        private final TextView channelName;
        private final TextView previewText;
        private final View buttonContainer;
        private final CustomBackgroundButton primaryButton;
        private final ImageView buttonCaret;
        private final TextView timeText;
        private final View divider;

        public MarketingViewHolder(View itemView) {
            super(itemView);

            contentLayout = itemView.findViewById(R.id.chatview_list_marketing_item_content_cl);
            unreadBackground = (View) itemView.findViewById(R.id.chatview_list_marketing_item_unread_bg);
            normalCard = (MaterialCardView) itemView.findViewById(R.id.chatview_list_marketing_item_normal_bg);
            channelIcon = (ImageView) itemView.findViewById(R.id.chatview_list_marketing_item_channel_icon_iv);
            imagePlaceholder = (View) itemView.findViewById(R.id.chatview_list_marketing_item_message_img_placeholder);
            imageLottie = (LottieAnimationView) itemView.findViewById(R.id.chatview_list_marketing_item_message_img_lottie_anim_view);
            messageImage = (ImageView) itemView.findViewById(R.id.chatview_list_marketing_item_message_img_view);
            channelName = (TextView) itemView.findViewById(R.id.chatview_list_marketing_item_channel_name_textview);
            previewText = (TextView) itemView.findViewById(R.id.chatview_list_marketing_item_chatmessage_preview_textview);
            buttonContainer = (View) itemView.findViewById(R.id.chatview_list_marketing_item_primary_btn_container);
            primaryButton = (CustomBackgroundButton) itemView.findViewById(R.id.chatview_list_marketing_item_primary_btn);
            buttonCaret = (ImageView) itemView.findViewById(R.id.chatview_list_marketing_item_primary_btn_caret);
            timeText = (TextView) itemView.findViewById(R.id.chatview_list_marketing_item_message_time_textview);
            divider = (View) itemView.findViewById(R.id.chatview_list_marketing_item_divider);

            refreshSkeleton();
        }

        /**
         * On API 25 and lower, on a device that the application reports as low-memory, any loaded
         * Lottie composition is cleared and a static deactivated drawable is shown instead of
         * animating. Otherwise the skeleton fill animation is started, unless it is already
         * playing. The holder constructor calls it, and so does every expanded marketing bind.
         */
        public void refreshSkeleton() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && MyApplication.getInstance().isLowMemoryDevice()) {
                if (imageLottie.getDrawable() instanceof LottieDrawable) {
                    if(((LottieDrawable) imageLottie.getDrawable()).getComposition() != null){
                        ((LottieDrawable) imageLottie.getDrawable()).clearComposition();
                    }
                    imageLottie.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                }
            } else {
                if (!imageLottie.isAnimating()) {
                    imageLottie.setAnimation(R.raw.loading_skeleton_fill_v1);
                    imageLottie.playAnimation();
                }
            }
        }

    }

    /**
     * Holds the views of the chat row layout. Welcome tiles reuse this holder and hide the avatar,
     * online indicator, divider and preview image.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        private final View unreadBackground;
        private final MaterialCardView normalCard;
        private final ImageView welcomeTileIcon;
        private final TextView welcomeTileText;
        private final TextView usernameText;
        private final MyCircularFrameLayout userImageWrapper;
        private final CircleImageView userImage;
        private final LottieAnimationView userImageLottie;
        private final ImageView onlineIndicator;
        private final FrameLayout dividerFrame;
        private final TextView previewMessageText;
        private final CardView previewImageWrapper;
        private final ImageView previewImage;
        private final LottieAnimationView previewLottie;
        private final TextView timeText;
        private final CustomBackgroundTextView unansweredTeaser;

        public ChatViewHolder(View itemView) {
            super(itemView);

            unreadBackground = (View) itemView.findViewById(R.id.chatview_list_item_unread_bg);
            normalCard = (MaterialCardView) itemView.findViewById(R.id.chatview_list_item_normal_bg);
            welcomeTileIcon = (ImageView) itemView.findViewById(R.id.chatview_list_item_welcome_tile_iv);
            welcomeTileText = (TextView) itemView.findViewById(R.id.chatview_list_item_welcome_tile_image_tv);
            usernameText = (TextView) itemView.findViewById(R.id.chatview_list_item_username_textview);
            userImageWrapper = (MyCircularFrameLayout) itemView.findViewById(R.id.chatview_list_item_user_image_lottie_wrapper_fl);
            userImage = (CircleImageView) itemView.findViewById(R.id.chatview_list_item_user_image_view);
            userImageLottie = (LottieAnimationView) itemView.findViewById(R.id.chatview_list_item_user_image_lottie_anim_view);
            onlineIndicator = (ImageView) itemView.findViewById(R.id.chatview_list_item_online_indicator);
            dividerFrame = (FrameLayout) itemView.findViewById(R.id.chatview_list_item_divider);
            previewMessageText = (TextView) itemView.findViewById(R.id.chatview_list_item_chatmessage_preview_textview);
            previewImageWrapper = (CardView)itemView.findViewById(R.id.chatview_list_item_chatmessage_preview_imageview_wrapper_cv);
            previewImage = (ImageView) itemView.findViewById(R.id.chatview_list_item_chatmessage_preview_imageview);
            previewLottie = (LottieAnimationView) itemView.findViewById(R.id.chatview_list_item_chatmessage_preview_lottie_anim_view);
            timeText = (TextView) itemView.findViewById(R.id.chatview_list_item_message_time_textview);
            unansweredTeaser = (CustomBackgroundTextView) itemView.findViewById(R.id.chatview_list_item_unanswered_teaser);

            refreshSkeleton();
        }

        /**
         * Same low-memory rule as the marketing holder, applied to both the avatar and the
         * preview-image animation views. onBindViewHolder calls it for every chat row after
         * resetting those views to the deactivated drawable.
         */
        public void refreshSkeleton() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && MyApplication.getInstance().isLowMemoryDevice()) {
                if (userImageLottie.getDrawable() instanceof LottieDrawable) {
                    if(((LottieDrawable) userImageLottie.getDrawable()).getComposition()!= null){
                        ((LottieDrawable) userImageLottie.getDrawable()).clearComposition();
                    }
                    userImageLottie.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                }
                if (previewLottie.getDrawable() instanceof LottieDrawable) {
                    if(((LottieDrawable) previewLottie.getDrawable()).getComposition()!= null){
                        ((LottieDrawable) previewLottie.getDrawable()).clearComposition();
                    }
                    previewLottie.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                }
            } else {
                if (!userImageLottie.isAnimating()) {
                    userImageLottie.setAnimation(R.raw.loading_skeleton_fill_v1);
                    userImageLottie.playAnimation();
                }
                if (!previewLottie.isAnimating()) {
                    previewLottie.setAnimation(R.raw.loading_skeleton_fill_v1);
                    previewLottie.playAnimation();
                }
            }
        }

    }

    /**
     * Compares currentList, the old list, with pendingList, the new list, on the executor thread.
     * Old-side view types go through getItemViewType and new-side view types through
     * getViewTypeFor with pendingList. Off the main thread both use countRows for the footer
     * check, so the diff does not touch lastItemCount.
     */
    private static class ConversationDiffCallback extends DiffUtil.Callback {

        private final ConversationsListAdapter adapter;

        public ConversationDiffCallback(@NonNull ConversationsListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getNewListSize() {
            // countRows has no side effects, so lastItemCount is only updated on the main thread.
            int newListSize = adapter.countRows(adapter.pendingList);
            Logger2.debug("DiffUtilsConversationsListAdapter", "diffUtilsConversationsDebug - getNewListSize() = " + newListSize);
            return newListSize;
        }

        @Override
        public int getOldListSize() {
            // The old size comes from currentList, which only the main thread replaces. It
            // therefore matches what the RecyclerView was last told, apart from the one-call lag
            // of computeItemCount after a shrink.
            int oldListSize = adapter.countRows(adapter.currentList);
            Logger2.debug("DiffUtilsConversationsListAdapter", "diffUtilsConversationsDebug - getOldListSize() = " + oldListSize);
            return oldListSize;
        }

        /**
         * Rows whose view types differ are never the same item. Chat rows match by slug, so a
         * conversation that moved is reported as a move instead of a remove plus an insert.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {

            int viewTypeOld = adapter.getItemViewType(oldItemPosition);
            int viewTypeNew = adapter.getViewTypeFor(adapter.pendingList, newItemPosition);

            if (viewTypeOld != viewTypeNew) {
                return false;
            }

            switch (viewTypeNew) {
                case VIEW_TYPE_NORMAL:
                    // Both positions are shifted by the header row so that they index the
                    // conversation lists. The bounds check then rejects footer-adjacent or stale
                    // positions.
                    if (adapter.hasHeader) {
                        oldItemPosition--;
                        newItemPosition--;
                    }

                    if (oldItemPosition >= adapter.currentList.size() || newItemPosition >= adapter.pendingList.size()) {
                        return false;
                    }

                    ConversationResponse oldItem = adapter.currentList.get(oldItemPosition);
                    ConversationResponse newItem = adapter.pendingList.get(newItemPosition);

                    return oldItem.getSlug().equals(newItem.getSlug());
                // Any marketing row is treated as the same item as any other marketing row of the
                // same layout, and header or footer rows likewise fall to the default true.
                // Whether they get rebound is left to areContentsTheSame.
                case VIEW_TYPE_MARKETING:
                case VIEW_TYPE_MARKETING_HEADER:
                    return true;

                default:
                    Logger2.debug("DiffUtilsConversationsListAdapter", "newItemViewType: " + viewTypeNew);
                    return true;
            }
        }

        /**
         * Chat and marketing rows are rebound when the old and new conversation objects are not
         * equal. Header and footer rows are reported unchanged, so the diff never rebinds them.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

            int oldItemViewType = adapter.getItemViewType(oldItemPosition);
            int newItemViewType = adapter.getViewTypeFor(adapter.pendingList, newItemPosition);

            if (oldItemViewType != newItemViewType) {
                return false;
            }

            switch (newItemViewType) {
                case VIEW_TYPE_NORMAL:
                case VIEW_TYPE_MARKETING:
                case VIEW_TYPE_MARKETING_HEADER:
                    if (adapter.hasHeader) {
                        oldItemPosition--;
                        newItemPosition--;
                    }

                    if (oldItemPosition >= adapter.currentList.size() || newItemPosition >= adapter.pendingList.size()) {
                        return false;
                    }

                    ConversationResponse oldItem = adapter.currentList.get(oldItemPosition);
                    ConversationResponse newItem = adapter.pendingList.get(newItemPosition);

                    // Relies on ConversationResponse.equals comparing content. The old side is the
                    // clone stored by the previous rebuild, so changes since then show up as not
                    // equal.
                    return oldItem.equals(newItem);

                default:
                    return true;
            }
        }
    }

    /**
     * Decides the layout for a position in the given list. The footer test needs the row count: on
     * the main thread it comes from computeItemCount, which may update lastItemCount; on other
     * threads it comes from countRows, which has no side effects.
     */
    public int getViewTypeFor(ArrayList<ConversationResponse> conversationResponsesList, int position){
        int viewType = VIEW_TYPE_NORMAL;
        // In skeleton mode every position is a welcome tile, including position 0 when a header is
        // configured.
        if (showSkeleton) {
            viewType = VIEW_TYPE_WELCOME_TILE;
        } else {
            if (hasHeader && position == 0) {
                viewType = VIEW_TYPE_HEADER;
            } else if (hasFooter && position == (Looper.myLooper() == Looper.getMainLooper() ? computeItemCount(conversationResponsesList) : countRows(conversationResponsesList)) - 1) {
                viewType = VIEW_TYPE_FOOTER;
            } else {
                // Chat and marketing positions index the list one lower when a header occupies row
                // 0. Positions past the end of the list stay VIEW_TYPE_NORMAL.
                if (hasHeader) {
                    position--;
                }
                if (!(conversationResponsesList == null || conversationResponsesList.size() <= position)) {
                    // A marketing channel gets the expanded layout only when its last message has
                    // marketing content with a valid image that belongs to a campaign active right
                    // now. Any other marketing channel gets the compact layout.
                    if (conversationResponsesList.get(position).getIsMarketingChannel()) {
                        boolean contentIsActive = false;
                        if(conversationResponsesList.get(position).getLast_message() != null && conversationResponsesList.get(position).getLast_message().getMarketingMessageContent() != null) {
                            MarketingMessageContent content = conversationResponsesList.get(position).getLast_message().getMarketingMessageContent();
                            if (content != null){
                                if(content.hasValidImageMedia() && content.campaignIsCurrentlyActive()){
                                    contentIsActive = true;
                                }
                            }
                        }
                        if(contentIsActive){
                            viewType = VIEW_TYPE_MARKETING_HEADER;
                        } else {
                            viewType = VIEW_TYPE_MARKETING;
                        }
                    }
                }
            }
        }
        return viewType;
    }

    /**
     * Rows that are neither header nor footer. In skeleton mode this is 5 minus the extras counted
     * on currentList. The max keeps the result from going negative.
     */
    public int getConversationCount() {
        return Math.max(getItemCount() - getExtraItemCount(), 0);
    }

    public int getExtraItemCount() {
        return countExtraItems(currentList);
    }

    public boolean getShowSkeleton() {
        return showSkeleton;
    }

    public boolean getLimited() {
        return limited;
    }

    public boolean getHasFooter() {
        return hasFooter;
    }

    public boolean getHasHeader() {
        return hasHeader;
    }

    /**
     * The payload variant's default implementation delegates to the two-argument onBindViewHolder.
     * Wrapping it reports a failing bind through ErrorReporter instead of letting the exception
     * reach the RecyclerView.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        try {
            super.onBindViewHolder(holder, position, payloads);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Logger2.debug("DiffUtilsConversationsListAdapter", "chatClickDebug:    onBindViewHolder() - position = " + position);

        // The view type is recomputed here instead of being read from the holder. It has to agree
        // with the type onCreateViewHolder used, or the casts below fail.
        int viewType = getViewTypeFor(currentList, position);
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                HeaderViewHolder headerViewHolder;
                headerViewHolder = (HeaderViewHolder) holder;
                // With a null headerText the header holder keeps whatever text it already shows.
                if (headerText != null) {
                    headerViewHolder.setHeader(headerText);
                }
                break;

            case VIEW_TYPE_FOOTER:
                FooterViewHolder footerViewHolder;
                footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.showFooter(footerText, footerListener);
                break;
            case VIEW_TYPE_MARKETING:
            case VIEW_TYPE_MARKETING_HEADER:
                // Both marketing layouts share one bind path. contentIsActive picks the expanded
                // or the compact arrangement, and nothing is bound unless the last message carries
                // marketing content.
                final MarketingViewHolder mHolder = (MarketingViewHolder) holder;
                if (hasHeader) {
                    position--;
                }
                if (!(currentList.size() <= position)) {
                    if (!(currentList.get(position) == null)) {
                        final ConversationResponse currentConversation = currentList.get(position);
                        if (currentConversation != null && currentConversation.getLast_message() != null) {
                            final MarketingMessageContent content = currentConversation.getLast_message().getMarketingMessageContent();
                            if (content != null) {
                                boolean contentIsActive = false;
                                if(content.hasValidImageMedia() && content.campaignIsCurrentlyActive()){
                                    contentIsActive = true;
                                }
                                // An ended campaign is styled as read even when its message is
                                // unread. For example, isRead false with an inactive campaign
                                // gives read styling.
                                boolean isRead = currentConversation.getLast_message().isRead() || !content.campaignIsCurrentlyActive();
                                styleMarketingItem(mHolder, contentIsActive, isRead);

                                mHolder.channelName.setText(content.getTitle());
                                mHolder.previewText.setText(content.getText());

                                if (contentIsActive) {
                                    // A height of 0 together with the 1:1 dimension ratio makes
                                    // ConstraintLayout size the content square to its width. The
                                    // compact branch restores WRAP_CONTENT and clears the ratio,
                                    // since recycled holders keep these layout params.
                                    mHolder.contentLayout.getLayoutParams().height = 0;
                                    ((ConstraintLayout.LayoutParams) mHolder.contentLayout.getLayoutParams()).dimensionRatio = "1:1";

                                    mHolder.channelName.setSingleLine(false);
                                    mHolder.channelName.setMaxLines(2);

                                    mHolder.channelIcon.setVisibility(View.GONE);
                                    mHolder.timeText.setVisibility(View.GONE);

                                    mHolder.previewText.setMaxLines(Integer.MAX_VALUE);

                                    mHolder.imagePlaceholder.setVisibility(View.VISIBLE);
                                    mHolder.imageLottie.setVisibility(View.VISIBLE);
                                    mHolder.refreshSkeleton();

                                    int minImgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.FULL_DISPLAY_WIDTH);
                                    if(!content.hasValidImageMedia()){
                                        mHolder.messageImage.setVisibility(View.GONE);
                                        mHolder.imageLottie.setVisibility(View.GONE);
                                    } else {
                                        mHolder.messageImage.setVisibility(View.VISIBLE);
                                        Logger2.debug("DiffUtilsConversationsListAdapter", "imgUriCachingDebug:      - only loading Url = " + content.getMediaUrl());
                                        // The image is requested at the full display width, with
                                        // the skeleton animation view passed along and an
                                        // almost-white colour resource.
                                        ImageHelper.getInstance().displayImageInImageView2(content.getMediaUrl(), minImgWidth, true, false, false, 0, mHolder.messageImage, R.color.almost_white, null, mHolder.imageLottie, null, null);
                                    }

                                    if(content.getButtonText() == null || content.getButtonText().isEmpty()
                                            || content.getButtonDeepLink() == null || content.getButtonDeepLink().isEmpty()){
                                        // The button is shown only when both the text and the deep
                                        // link are non-empty. In both cases the caret stays
                                        // hidden.
                                        mHolder.buttonContainer.setVisibility(View.GONE);
                                        mHolder.buttonCaret.setVisibility(View.GONE);
                                    } else {
                                        mHolder.primaryButton.setText(content.getButtonText());
                                        // In the shown code the button only reports the tap to
                                        // analytics and gives haptic feedback. Opening the
                                        // messages happens through the card click below.
                                        mHolder.primaryButton.setOnClickListener(new View.OnClickListener(){
                                            @Override
                                            public void onClick(View v) {
                                                AnalyticsService.getInstance().onMarketingButtonTapped(content);
                                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                            }
                                        });
                                        mHolder.buttonContainer.setVisibility(View.VISIBLE);
                                        mHolder.buttonCaret.setVisibility(View.GONE);
                                    }

                                    // Reported on every bind of an expanded item, so one item can
                                    // be reported again each time it is rebound.
                                    AnalyticsService.getInstance().onMarketingShown(content);
                                } else {
                                    mHolder.contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    ((ConstraintLayout.LayoutParams) mHolder.contentLayout.getLayoutParams()).dimensionRatio = null;

                                    mHolder.channelName.setSingleLine(true);
                                    mHolder.channelName.setMaxLines(1);

                                    mHolder.imageLottie.setVisibility(View.GONE);
                                    mHolder.messageImage.setVisibility(View.GONE);
                                    mHolder.channelIcon.setVisibility(View.VISIBLE);
                                    mHolder.timeText.setVisibility(View.VISIBLE);

                                    String messageTime;
                                    //display timestamp
                                    java.util.Date updatedAtDateObject = Utils.fromSeconds(currentConversation.getTimestamp());
                                    // Compact items show the conversation timestamp, converted
                                    // from seconds, as relative time. The expanded branch hides
                                    // the time view instead.
                                    messageTime = Utils.getRelativeTimeString(context, updatedAtDateObject);

                                    mHolder.timeText.setText(messageTime);

                                    mHolder.buttonContainer.setVisibility(View.GONE);
                                    mHolder.buttonCaret.setVisibility(View.GONE);
                                }

                                // The colours and filter are set in both directions, so a recycled
                                // holder does not keep the disabled look of an earlier ended
                                // campaign, and the reverse.
                                if(content.campaignIsCurrentlyActive()){
                                    mHolder.primaryButton.setEnabled(true);
                                    mHolder.primaryButton.setTextColor(ContextCompat.getColor(mHolder.primaryButton.getContext(), R.color.lov_color_redesign_accent_three));
                                    mHolder.buttonCaret.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mHolder.buttonCaret.getContext(), R.color.lov_color_redesign_accent_two)));
                                    mHolder.messageImage.setColorFilter(null);
                                } else {
                                    mHolder.primaryButton.setEnabled(false);
                                    int color = ContextCompat.getColor(mHolder.primaryButton.getContext(), R.color.lov_color_redesign_normal_text_deactivated);
                                    mHolder.primaryButton.setTextColor(color);
                                    mHolder.buttonCaret.setImageTintList(ColorStateList.valueOf(color));

                                    // A saturation of 0 turns the campaign image into greyscale to
                                    // show that the campaign has ended.
                                    ColorMatrix matrix = new ColorMatrix();
                                    matrix.setSaturation(0f);
                                    mHolder.messageImage.setColorFilter(new ColorMatrixColorFilter(matrix));
                                }
                                // The card click does not depend on the campaign state. It always
                                // opens the marketing messages after the delay in
                                // onMarketingClicked.
                                mHolder.normalCard.setOnClickListener(this::onMarketingClicked);
                            }
                        }

                    }
                }
                break;
            case VIEW_TYPE_NORMAL:
            default:
                ChatViewHolder nHolder = (ChatViewHolder) holder;
                // Both animation views are reset to the deactivated drawable and made visible, and
                // refreshSkeleton then restarts the loading animation where allowed. This hides
                // the image the recycled holder showed for another conversation until the new one
                // loads.
                nHolder.previewLottie.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                if(nHolder.previewLottie.getAlpha() <= 0f){
                    nHolder.previewLottie.setAlpha(1f);
                }
                nHolder.previewLottie.setVisibility(View.VISIBLE);
                nHolder.userImageLottie.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                nHolder.userImageWrapper.setAlpha(1f);
                nHolder.userImageWrapper.setVisibility(View.VISIBLE);
                nHolder.refreshSkeleton();
                // listPosition is the index into currentList once the header row is skipped. The
                // bounds check leaves the row in its reset state when the list is shorter, for
                // example during the one-call lag after a shrink.
                int listPosition = position;
                if (hasHeader) {
                    listPosition--;
                }
                if (currentList.size() > listPosition && currentList.get(listPosition) != null) {
                    final ConversationResponse currentConversation = currentList.get(listPosition);
                    if (currentConversation == null) {
                        Logger2.debug("DiffUtilsConversationsListAdapter", "chatClickDebug:    onBindViewHolder() - position = " + position + " - currentConversation == null");
                    } else {
                        Logger2.debug("DiffUtilsConversationsListAdapter", "chatClickDebug:    onBindViewHolder() - position = " + position + " - currentConversation.getUsername() = " + currentConversation.getUsername());
                        bindUserImage(currentConversation, nHolder.userImage, nHolder.userImageWrapper, nHolder.usernameText);
                        nHolder.previewMessageText.setMaxLines(2);

                        bindLastMessage(currentConversation, nHolder);

                        String messageTime;
                        //display timestamp
                        java.util.Date updatedAtDateObject = Utils.fromSeconds(currentConversation.getTimestamp());
                        // A conversation that is still pending dispatch shows the singular
                        // seconds-ago text instead of a relative time computed from its timestamp.
                        if (currentConversation.getIsPendingDispatchConversation()) {
                            messageTime = Utils.getCachedQuantityString(R.plurals.seconds_ago, 1);
                        } else {
                            messageTime = Utils.getRelativeTimeString(context, updatedAtDateObject);
                        }
                        nHolder.timeText.setText(messageTime);
                        // The listener captures this bind's conversation object. A rebind replaces
                        // the listener, so a click always opens the conversation shown at that
                        // moment.
                        nHolder.normalCard.setOnClickListener(view -> {
                            onConversationClicked(currentConversation, view);
                        });
                        Logger2.debug("DiffUtilsConversationsListAdapter", "chatClickDebug:    setting onClickListener - currentConversation.getSlug = " + currentConversation.getSlug() + " - currentConversation.getUsername() = " + currentConversation.getUsername());

                        int onlineStatusIndex;
                        // The conversation with this fixed slug always shows the online indicator.
                        // For all others the cache's last-action date is used, falling back to the
                        // conversation's own lastActionAt, and mapped to a bucket.
                        if (currentConversation.getSlug().equals("tindoo-help")) {
                            onlineStatusIndex = 0;
                        } else {
                            java.util.Date lastActionDate = DataCachingManager.getInstance().getLastActionDateOrDefault(currentConversation.getSlug(), currentConversation.getLastActionAt());
                            onlineStatusIndex = Utils.getRecencyBucket(lastActionDate);
                            Logger2.debug("DiffUtilsConversationsListAdapter", "chatClickDebug:    lastActionDate = " + lastActionDate);
                        }
                        // Bucket 0 shows online, 1 shows just left, and any other value shows
                        // offline.
                        switch (onlineStatusIndex) {
                            case 0:
                                nHolder.onlineIndicator.setImageResource(R.drawable.ic_indicator_online);
                                break;
                            case 1:
                                nHolder.onlineIndicator.setImageResource(R.drawable.ic_indicator_just_left);
                                break;
                            default:
                                nHolder.onlineIndicator.setImageResource(R.drawable.ic_indicator_offline);
                                break;
                        }
                        nHolder.onlineIndicator.setVisibility(View.VISIBLE);
                    }

                }
                break;
            case VIEW_TYPE_WELCOME_TILE:
                // Tiles are chosen by position after the header shift. Position 0 without a header
                // is the contacts tile, and positions 4 and above all fall to the radar tile.
                if (hasHeader) {
                    position--;
                }
                // The welcome tile reuses the chat layout and hides the avatar, online indicator,
                // divider and preview image, showing the tile icon in their place.
                ChatViewHolder wtHolder = (ChatViewHolder) holder;
                wtHolder.userImageWrapper.setVisibility(View.GONE);
                wtHolder.userImage.setVisibility(View.GONE);
                wtHolder.onlineIndicator.setVisibility(View.GONE);
                wtHolder.dividerFrame.setVisibility(View.GONE);
                wtHolder.previewImageWrapper.setVisibility(View.GONE);
                wtHolder.welcomeTileIcon.setVisibility(View.VISIBLE);

                String doneBadge = context.getResources().getString(R.string.welcome_tile_done_badge);
                // The leading "#" is only a placeholder character: the span set on index 0 to 1
                // replaces it with the pending-message icon, sized to the time text.
                SpannableStringBuilder builder = new SpannableStringBuilder("# " + doneBadge);

                // DynamicDrawableSpan.ALIGN_CENTER exists from API 29 (Q), so older versions align
                // the icon to the bottom.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int textSize = (int) wtHolder.timeText.getTextSize();
                    builder.setSpan(Utils.createIconSpan(MainActivity.getInstance(), R.drawable.message_pending, textSize, DynamicDrawableSpan.ALIGN_CENTER), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    int textSize = (int) wtHolder.timeText.getTextSize();
                    builder.setSpan(Utils.createIconSpan(MainActivity.getInstance(), R.drawable.message_pending, textSize, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                wtHolder.timeText.setText(builder, TextView.BufferType.SPANNABLE);

                // Averages 44 dp and 44 sp so that the icon grows partly with the font scale. For
                // example, 88 px and 114 px give (88 + 114) / 2 = 101 px.
                int size = (Utils.dpToPx(44f) + Utils.spToPx(44f)) / 2;
                wtHolder.welcomeTileIcon.getLayoutParams().width = size;
                wtHolder.welcomeTileIcon.getLayoutParams().height = size;
                ((ConstraintLayout.LayoutParams) wtHolder.welcomeTileIcon.getLayoutParams()).verticalBias = 0.0f;
                ((ConstraintLayout.LayoutParams) wtHolder.welcomeTileIcon.getLayoutParams()).topMargin = 0;
                wtHolder.welcomeTileText.setMaxLines(1);
                wtHolder.welcomeTileText.setSingleLine();
                // INVISIBLE rather than GONE keeps the text's space in the layout while hiding it.
                wtHolder.welcomeTileText.setVisibility(View.INVISIBLE);

                // Each tile follows one pattern. A seen flag from SharedPreferencesManager shows
                // the done badge in the time view with read styling; otherwise it shows the new
                // teaser with unread styling and, except for the first tile, an unread icon
                // variant.
                switch (position) {
                    case 0:
                        wtHolder.usernameText.setText(R.string.contacts);
                        wtHolder.previewMessageText.setText(R.string.welcome_tile_contacts_text);
                        wtHolder.unansweredTeaser.setText(R.string.contacts_list_new_badge);
                        if (SharedPreferencesManager.getInstance().hasSeenContactsPage()) {
                            wtHolder.timeText.setVisibility(View.VISIBLE);
                            wtHolder.unansweredTeaser.setVisibility(View.GONE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_one_icon);
                            markAsRead(wtHolder);
                        } else {
                            wtHolder.timeText.setVisibility(View.GONE);
                            wtHolder.unansweredTeaser.setVisibility(View.VISIBLE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_one_icon);
                            markAsUnread(wtHolder);
                        }
                        wtHolder.normalCard.setOnClickListener(view -> {
                            openVisitorsList(view);
                        });
                        break;
                    case 1:
                        wtHolder.usernameText.setText(R.string.chat);
                        wtHolder.previewMessageText.setText(R.string.welcome_tile_chat_text);
                        wtHolder.unansweredTeaser.setText(R.string.contacts_list_new_badge);
                        if (SharedPreferencesManager.getInstance().hasSeenConversationsListPage()) {
                            wtHolder.timeText.setVisibility(View.VISIBLE);
                            wtHolder.unansweredTeaser.setVisibility(View.GONE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_two_icon_read);
                            markAsRead(wtHolder);
                        } else {
                            wtHolder.timeText.setVisibility(View.GONE);
                            wtHolder.unansweredTeaser.setVisibility(View.VISIBLE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_two_icon_unread);
                            markAsUnread(wtHolder);
                        }
                        wtHolder.normalCard.setOnClickListener(view -> {
                            openConversationsList(view);
                        });
                        break;
                    case 2:
                        wtHolder.usernameText.setText(R.string.welcome_tile_lucky_spin_header);
                        wtHolder.previewMessageText.setText(R.string.welcome_tile_lucky_spin_text);
                        wtHolder.unansweredTeaser.setText(R.string.contacts_list_new_badge);
                        // The lucky spin tile decides its seen state from the match game first-run
                        // animation flag, while its click opens the lucky spin.
                        if (SharedPreferencesManager.getInstance().hasSeenMatchGameFirstRunAnimation()) {
                            wtHolder.timeText.setVisibility(View.VISIBLE);
                            wtHolder.unansweredTeaser.setVisibility(View.GONE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_three_icon_read);
                            markAsRead(wtHolder);
                        } else {
                            wtHolder.timeText.setVisibility(View.GONE);
                            wtHolder.unansweredTeaser.setVisibility(View.VISIBLE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_three_icon_unread);
                            markAsUnread(wtHolder);
                        }
                        wtHolder.normalCard.setOnClickListener(view -> {
                            openLuckySpin(view);
                        });
                        break;
                    case 3:
                        wtHolder.usernameText.setText(R.string.matchgame_view_title);
                        wtHolder.previewMessageText.setText(R.string.welcome_tile_matchgame_text);
                        wtHolder.unansweredTeaser.setText(R.string.contacts_list_new_badge);
                        if (SharedPreferencesManager.getInstance().hasSeenMatchGamePage()) {
                            wtHolder.timeText.setVisibility(View.VISIBLE);
                            wtHolder.unansweredTeaser.setVisibility(View.GONE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_four_icon_read);
                            markAsRead(wtHolder);
                        } else {
                            wtHolder.timeText.setVisibility(View.GONE);
                            wtHolder.unansweredTeaser.setVisibility(View.VISIBLE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_four_icon_unread);
                            markAsUnread(wtHolder);
                        }
                        wtHolder.normalCard.setOnClickListener(view -> {
                            openMatchGame(view);
                        });
                        break;
                    // Position 4, and any higher or negative position, shows the radar tile.
                    default:
                        wtHolder.usernameText.setText(R.string.radar);
                        wtHolder.previewMessageText.setText(R.string.welcome_tile_radar_text);
                        wtHolder.unansweredTeaser.setText(R.string.contacts_list_new_badge);
                        if (SharedPreferencesManager.getInstance().hasSeenRadarPage()) {
                            wtHolder.timeText.setVisibility(View.VISIBLE);
                            wtHolder.unansweredTeaser.setVisibility(View.GONE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_five_icon_read);
                            markAsRead(wtHolder);
                        } else {
                            wtHolder.timeText.setVisibility(View.GONE);
                            wtHolder.unansweredTeaser.setVisibility(View.VISIBLE);
                            wtHolder.welcomeTileIcon.setImageResource(R.drawable.welcome_tile_item_five_icon_unread);
                            markAsUnread(wtHolder);
                        }
                        wtHolder.normalCard.setOnClickListener(view -> {
                            openRadar(view);
                        });
                        break;
                }
                break;
        }
    }

    /**
     * Inflates the layout for the view type that getViewTypeFor produced. Welcome tiles, normal
     * rows and any unknown type get the chat layout and ChatViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        switch(viewType) {
            case VIEW_TYPE_FOOTER:
                view = LayoutInflater.from(context).inflate(R.layout.list_footer_item_without_background, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(context).inflate(R.layout.list_header_item_without_background, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case VIEW_TYPE_MARKETING:
                view = LayoutInflater.from(context).inflate(R.layout.lov_conversations_list_marketing_item, parent, false);
                viewHolder = new MarketingViewHolder(view);
                break;
            case VIEW_TYPE_MARKETING_HEADER:
                view = LayoutInflater.from(context).inflate(R.layout.lov_conversations_list_expanded_marketing_item, parent, false);
                viewHolder = new MarketingViewHolder(view);
                break;
            case VIEW_TYPE_WELCOME_TILE:
            case VIEW_TYPE_NORMAL:
            default:
                view = LayoutInflater.from(context).inflate(R.layout.lov_conversations_list_item, parent, false);
                viewHolder = new ChatViewHolder(view);
                // The tag carries a string resource on the avatar view for ImageHelper to read
                // when it loads images. Holders created before setSkipHardwareBitmap was called do
                // not get it.
                if (skipHardwareBitmap) {
                    (((ChatViewHolder)viewHolder)).userImage.setTag(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
                }
                break;
        }
        return viewHolder;
    }

    /**
     * Marketing, header and footer holders pass through untouched. For chat holders, the Lottie
     * compositions and every drawable are dropped so that a pooled holder does not keep images or
     * animations alive.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof ChatViewHolder) {
            ChatViewHolder chatHolder = (ChatViewHolder) holder;

            // The composition is cleared before the drawable is removed, since it can no longer be
            // reached through the view once setImageDrawable(null) has run.
            android.graphics.drawable.Drawable userImageLottieDrawable = chatHolder.userImageLottie.getDrawable();
            if (userImageLottieDrawable instanceof com.airbnb.lottie.LottieDrawable) {
                ((com.airbnb.lottie.LottieDrawable) userImageLottieDrawable).clearComposition();
            }
            chatHolder.userImageLottie.setImageDrawable(null);
            android.graphics.drawable.Drawable previewLottieDrawable = chatHolder.previewLottie.getDrawable();
            if (previewLottieDrawable instanceof com.airbnb.lottie.LottieDrawable) {
                ((com.airbnb.lottie.LottieDrawable) previewLottieDrawable).clearComposition();
            }
            chatHolder.previewLottie.setImageDrawable(null);

            chatHolder.previewImage.setImageDrawable(null);
            chatHolder.userImage.setImageDrawable(null);
        }
    }
}
