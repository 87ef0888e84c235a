/*
 * Binds one chat message, together with the messages before and after it, to a reused list row:
 * day dividers, bubble shape and tint, content for each message type, timestamp, delivery icon,
 * profile image and link handling. The constructor looks up each child view and sets a neutral
 * starting visibility. showMessage2 then rewrites most of that state on every bind, using the
 * neighbouring messages to decide on dividers and on grouping by same sender and same minute.
 * Media with both a local URI and a remote URL loads in two stages through MediaUriLoadCallback,
 * which hands the URL result to FirstUrlLoadListener or SecondUrlLoadListener. Taps on media and
 * on the gallery-request buttons are forwarded to ConversationMessagesCallback or DataService.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.Shared.ImageOperations.ShapeableLottieAnimationView;
import com.example.myapp.UserInterface.Shared.MyCircularFrameLayout;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;

import dating.tindoo.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

/**
 * View references for one message row. showMessage2 is the bind entry point. Because the same
 * holder is bound to different messages over time, any visibility, text, tint, margin or listener
 * one message sets stays in place until a later bind overwrites it.
 */
public class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Same object as the inherited itemView, exposed as a public final field alongside
     * backgroundView.
     */
    public final View rootView;
    /**
     * Not final, unlike the other view references, so it can be reassigned after construction.
     */
    public View backgroundView;

    final ConstraintLayout messageRootLayout;
    /**
     * Day divider above the row. showMessage2 shows it only for the first message in the list,
     * with upperDateText holding its label.
     */
    final LinearLayout upperDateDivider;
    final TextView upperDateText;

    /**
     * The wrapper is pushed to the right for outgoing messages and to the left for incoming ones
     * through its horizontal bias. It holds the circular profile frame, that frame's loading
     * animation and the profile image.
     */
    final ConstraintLayout profileWrapperLayout;
    final MyCircularFrameLayout profileImageFrame;
    final LottieAnimationView profileLoadingAnimation;
    final ImageView profileImageView;

    /**
     * The bubble background is swapped between the outgoing and incoming drawables, each in a
     * grouped and an ungrouped form, on every bind, and is then retinted according to the message
     * type.
     */
    final ConstraintLayout messageBubbleLayout;
    /**
     * Visible only together with messageImageView, for sticker, media and unhandled types. It is
     * hidden for text and gallery messages.
     */
    final ImageView imageWidthPlaceholder;
    /**
     * Placeholder shown while an image loads. Its corner shape is kept identical to
     * messageImageView so the swap from placeholder to image does not change the outline.
     */
    final LottieAnimationView messageLoadingAnimation;
    final ImageView messageImageView;
    /**
     * primaryText carries the message text or the gallery-request wording. The buttons and
     * secondaryText appear only for an incoming, unconfirmed gallery request.
     */
    final TextView primaryText;
    final CustomBackgroundButton primaryButton;
    final TextView secondaryText;
    final CustomBackgroundButton secondaryButton;
    /**
     * Timestamp and delivery status, shown only on the last message of a grouped run.
     * checkProgressBar replaces checkIcon while a dispatch is pending.
     */
    final TextView timestampText;
    final ImageView checkIcon;
    final ProgressBar checkProgressBar;

    /**
     * Divider below the row. It shows the next message's day when that day differs from this
     * message's day.
     */
    final LinearLayout lowerDateDivider;
    final TextView lowerDateText;

    /**
     * Resolves every child view by id once. The inflated layout must contain each id used below
     * except the bubble, because the results are dereferenced straight away. It then resets the
     * row to a neutral state before any bind.
     */
    public ChatMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.backgroundView = itemView.findViewById(R.id.chatview_message_item_background_view);

        messageRootLayout = itemView.findViewById(R.id.chatview_message_item_root_cl);
        upperDateDivider = itemView.findViewById(R.id.chatview_message_item_upper_date_divider);
        upperDateText = itemView.findViewById(R.id.chatview_message_item_upper_date_divider_tv);

        profileWrapperLayout = itemView.findViewById(R.id.chatview_message_item_profile_message_wrapper_cl);
        profileImageFrame = itemView.findViewById(R.id.chatview_message_item_profile_image_fl);
        profileLoadingAnimation = itemView.findViewById(R.id.chatview_message_item_profile_image_loading_lottie_anim_view);
        profileImageView = itemView.findViewById(R.id.chatview_message_item_profile_image_iv);

        messageBubbleLayout = itemView.findViewById(R.id.chatview_message_item_message_bubble_wrapper_cl);
        imageWidthPlaceholder = itemView.findViewById(R.id.chatview_message_item_message_iv_width_placeholder);
        messageLoadingAnimation = itemView.findViewById(R.id.chatview_message_item_message_img_loading_lottie_anim_view);
        messageImageView = itemView.findViewById(R.id.chatview_message_item_message_iv);
        primaryText = itemView.findViewById(R.id.chatview_message_item_primary_tv);
        primaryButton = itemView.findViewById(R.id.chatview_message_item_primary_btn);
        secondaryText = itemView.findViewById(R.id.chatview_message_item_secondary_tv);
        secondaryButton = itemView.findViewById(R.id.chatview_message_item_secondary_btn);
        timestampText = itemView.findViewById(R.id.chatview_message_item_timestamp_tv);
        checkIcon = itemView.findViewById(R.id.chatview_message_item_check_iv);
        checkProgressBar = itemView.findViewById(R.id.chatview_message_item_check_progressbar);

        lowerDateDivider = itemView.findViewById(R.id.chatview_message_item_lower_date_divider);
        lowerDateText = itemView.findViewById(R.id.chatview_message_item_lower_date_divider_tv);

        // Image, placeholder, loading animation, buttons, dividers, progress bar and profile frame
        // start GONE. Each message type turns on only what it needs.
        imageWidthPlaceholder.setVisibility(View.GONE);
        messageImageView.setVisibility(View.GONE);
        messageLoadingAnimation.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps these texts' space in the layout until showMessage2
        // decides whether they carry content.
        secondaryText.setVisibility(View.INVISIBLE);
        primaryText.setVisibility(View.INVISIBLE);
        timestampText.setVisibility(View.INVISIBLE);
        upperDateDivider.setVisibility(View.GONE);
        lowerDateDivider.setVisibility(View.GONE);
        checkProgressBar.setVisibility(View.GONE);
        profileImageFrame.setVisibility(View.GONE);
        // Empty labels, so a divider made visible before its label is set shows no text.
        upperDateText.setText("");
        lowerDateText.setText("");

        // Starts the skeleton animations, or swaps them for a static drawable on low-memory
        // devices, before the first bind.
        refreshLoadingAnimations();
    }

    /**
     * Compares calendar fields, not a span of milliseconds. 23:59 and 00:01 on consecutive dates
     * are two minutes apart but count as different days. Both calendars should use the same time
     * zone, as the only caller does with the default zone.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the upper-cased "today" or "yesterday" resource string, or else the locale's medium
     * date format. It needs MainActivity.getInstance() to return a live activity, because its
     * resources are read directly.
     */
    public String formatDateLabel(long dateInMillis) {
        if (DateUtils.isToday(dateInMillis)) {
            return MainActivity.getInstance().getResources().getString(R.string.weekday_today).toUpperCase();
        } else if (DateUtils.isToday(dateInMillis + DateUtils.DAY_IN_MILLIS)) {
            return MainActivity.getInstance().getResources().getString(R.string.weekday_yesterday).toUpperCase();
        } else {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dateInMillis);
        }
    }

    /**
     * Keeps the two skeleton placeholders either playing or frozen according to device memory. It
     * is called from the constructor and is public, so a caller can run it again later.
     */
    public void refreshLoadingAnimations() {
        // A low-memory device above API level 25 still takes this branch. Only a low-memory device
        // at 25 or below falls to the frozen else branch.
        if (Build.VERSION.SDK_INT > 25 || !MyApplication.getInstance().isLowMemoryDevice()) {
            // The isAnimating checks stop a repeated call from restarting an animation that is
            // already playing.
            if (!messageLoadingAnimation.isAnimating()) {
                messageLoadingAnimation.setAnimation(R.raw.loading_skeleton_fill_v1);
                messageLoadingAnimation.playAnimation();
            }
            if (!profileLoadingAnimation.isAnimating()) {
                profileLoadingAnimation.setAnimation(R.raw.loading_skeleton_fill_v1);
                profileLoadingAnimation.playAnimation();
            }
        } else {
            // Acts only while the placeholder still holds a LottieDrawable. The loaded composition
            // is cleared before the drawable is replaced by ImageHelper's deactivated drawable, so
            // the placeholder shows a still image instead of an animation.
            if (messageLoadingAnimation.getDrawable() instanceof LottieDrawable) {
                if (((LottieDrawable) messageLoadingAnimation.getDrawable()).getComposition() != null) {
                    ((LottieDrawable) messageLoadingAnimation.getDrawable()).clearComposition();
                }
                messageLoadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
            }
            // Same freeze step for the profile-image placeholder.
            if (profileLoadingAnimation.getDrawable() instanceof LottieDrawable) {
                if (((LottieDrawable) profileLoadingAnimation.getDrawable()).getComposition() != null) {
                    ((LottieDrawable) profileLoadingAnimation.getDrawable()).clearComposition();
                }
                profileLoadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
            }
        }
    }

    /**
     * Grants the gallery request from uid through DataService. It is bound to primaryButton for an
     * incoming gallery request that is not yet confirmed.
     */
    private static void allowGalleryAccess(String uid, View v) {
        DataService.getInstance().respondToGalleryRequest(uid, true);
    }

    /**
     * Denies the gallery request from uid through DataService. It is bound to secondaryButton
     * beside the grant button.
     */
    private static void revokeGalleryAccess(String uid, View v) {
        DataService.getInstance().respondToGalleryRequest(uid, false);
    }

    /**
     * Forwards both the local URI and the remote URL to onWritingReceived. It is attached when the
     * image was loaded from the local URI.
     */
    private static void handleMediaUriClick(ConversationMessagesCallback callbacks, String mediaUri, String mediaUrl, View v) {
        callbacks.onWritingReceived(mediaUri, mediaUrl);
    }

    /**
     * Same forwarding as handleMediaUriClick. It is attached when only the remote URL was loaded.
     */
    private static void handleMediaUrlClick(ConversationMessagesCallback callbacks, String mediaUri, String mediaUrl, View v) {
        callbacks.onWritingReceived(mediaUri, mediaUrl);
    }

    /**
     * Binds msg, with previousMsg and nextMsg as its neighbours. Either neighbour is null at an
     * end of the list. It runs in a fixed order: day dividers, grouping flags, bubble drawable and
     * corner radii, content and colours for the type, then profile, margins, timestamp, status
     * icon and links. userId keys the gallery buttons and the link check, and username fills the
     * gallery strings.
     */
    public void showMessage2(long timeOfLoading, final MessageStructure previousMsg, final MessageStructure msg,
                             final MessageStructure nextMsg, String userProfileImageUrl, String userId, String username,
                             ConversationMessagesCallback callbacks) {
        // With no message there is nothing to bind, so the row keeps whatever the previous bind
        // left.
        if (msg == null) return;
        // Used only to turn message dates into milliseconds for formatDateLabel. The divider
        // checks build their own calendars.
        Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
        long receivedAt = System.currentTimeMillis();
        // True when this bind happens less than 5000 ms after timeOfLoading. The dividers then
        // fade in over 200 ms. For example, a bind 1,200 ms after loading fades, while one 6,000
        // ms after loading appears at once at full opacity.
        boolean messageLoadedFromNotificationAndIsNew = receivedAt - timeOfLoading < 5000;

        // SECTION 0: TOP DATE DIVIDER
        if (previousMsg == null) {
            // The upper divider appears only on the first message in the list, labelled with that
            // message's own day. Later day changes are drawn by the lower divider of the row above
            // the change.
            currentCal.setTime(msg.getDateCreatedAt());
            upperDateText.setText(formatDateLabel(currentCal.getTimeInMillis()));

            if (messageLoadedFromNotificationAndIsNew) {
                // Alpha is reset before animating, because a recycled row may hold a divider left
                // half-faded. The animator starts by itself once its properties are set.
                upperDateDivider.setAlpha(0f);
                upperDateDivider.animate()
                        .alpha(1f)
                        .setDuration(200);
            } else {
                upperDateDivider.setAlpha(1f);
            }
            upperDateDivider.setVisibility(View.VISIBLE);
        } else {
            upperDateDivider.setVisibility(View.GONE);
        }


        // SECTION 0: LOWER DATE DIVIDER
        if (nextMsg != null) {
            // Both dates are placed in the default time zone and compared by calendar day. When
            // the day changes, this row's lower divider labels the next message's day, marking the
            // boundary below this message.
            Calendar nextMsgCal = Calendar.getInstance(TimeZone.getDefault());
            nextMsgCal.setTimeInMillis(nextMsg.getDateCreatedAt().getTime());

            Calendar currentMsgCal = Calendar.getInstance(TimeZone.getDefault());
            currentMsgCal.setTimeInMillis(msg.getDateCreatedAt().getTime());
            if (!isSameDay(nextMsgCal, currentMsgCal)) {
                // clear() resets every field before setTime loads the next message's instant, so
                // only that instant feeds the label.
                currentCal.clear();
                currentCal.setTime(nextMsg.getDateCreatedAt());
                lowerDateText.setText(formatDateLabel(currentCal.getTimeInMillis()));

                if (messageLoadedFromNotificationAndIsNew) {
                    lowerDateDivider.setAlpha(0f);
                    lowerDateDivider.animate()
                            .alpha(1f)
                            .setDuration(200);
                } else {
                    lowerDateDivider.setAlpha(1f);
                }
                lowerDateDivider.setVisibility(View.VISIBLE);
            } else {
                lowerDateDivider.setVisibility(View.GONE);
            }
        } else {
            // The last message in the list never shows a lower divider.
            lowerDateDivider.setVisibility(View.GONE);
        }

        // Stops after the dividers if the layout has no bubble view. Every later step reads or
        // shapes the bubble.
        if (messageBubbleLayout == null) return;

        @SuppressLint("SimpleDateFormat")
        DateFormat dateFormatterWithoutSeconds = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        // The grouping checks below compare these minute-resolution strings, in the default zone.
        // Messages group only when their clock minute is the same, not when they are merely within
        // 60 seconds of each other: 10:15:59 and 10:16:01 are two seconds apart but do not group.
        String currentDateStringWithoutSeconds = dateFormatterWithoutSeconds.format(msg.getDateCreatedAt());

        // SECTION 1:   decide if message is part of a group -> setting isGrouped
        boolean isGrouped1 = previousMsg != null && previousMsg.isMaster() == msg.isMaster() && dateFormatterWithoutSeconds.format(previousMsg.getDateCreatedAt()).equals(currentDateStringWithoutSeconds);
        // isGrouped1 joins msg to the message above it (same isMaster side and same minute), and
        // isGrouped2 joins it to the message below. isGrouped1 picks the grouped bubble drawable,
        // a small inner top corner and a 1 dp top margin. isGrouped2 hides the timestamp, status
        // and profile and sets a 1 dp bottom margin, so only the last message of a run shows them.
        boolean isGrouped2 = nextMsg != null && nextMsg.isMaster() == msg.isMaster() && dateFormatterWithoutSeconds.format(nextMsg.getDateCreatedAt()).equals(currentDateStringWithoutSeconds);

        // SECTION 2:   decide bubble style

        float smallerCornerDimension = MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_chat_bubble_smaller_corner_radius);
        // getDimension returns pixels for the current display. Both radii are read again on every
        // bind and used for the image and placeholder corners below.
        float largerCornerDimension = MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_chat_bubble_larger_corner_radius);

        // Outgoing corners: the top-right corner is small when the message is grouped with the one
        // above, and the top-left is large. When text is present both bottom corners are 0.
        // Without text, the bottom-left is large and the bottom-right small. For example, an
        // outgoing sticker grouped above with no caption gets large, small, large, small, in the
        // order top-left, top-right, bottom-left, bottom-right.
        if (msg.isMaster()) {
            if (isGrouped1) {
                messageBubbleLayout.setBackground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.shape_outgoing_bubble_grouped, null));
                // Only non-null, non-empty text decides the bottom corners, whatever the message
                // type. A text-only message still reshapes its hidden image view.
                if (msg.getMessageContent() != null && msg.getMessageContent().getText() != null && !msg.getMessageContent().getText().isEmpty()) {

                    // The same corner model goes to the image and to its loading animation, so the
                    // placeholder and the final image share one outline. The instanceof checks
                    // skip shaping when the layout supplies plain view types.
                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                } else {
                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .build());
                    }
                }
            } else {
                // An ungrouped outgoing message uses the plain outgoing drawable and a large
                // top-right corner.
                messageBubbleLayout.setBackground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.shape_outgoing_bubble, null));
                if (msg.getMessageContent() != null && msg.getMessageContent().getText() != null && !msg.getMessageContent().getText().isEmpty()) {

                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                } else {
                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .build());
                    }
                }
            }
        } else {
            // Incoming corners mirror the outgoing ones. A grouped message gets a small top-left
            // corner. With text both bottom corners are 0; without text the bottom-left is small
            // and the bottom-right large.
            if (isGrouped1) {
                messageBubbleLayout.setBackground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.shape_incoming_bubble_grouped, null));
                if (msg.getMessageContent() != null && msg.getMessageContent().getText() != null && !msg.getMessageContent().getText().isEmpty()) {

                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                } else {
                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .build());
                    }
                }
            } else {
                // An ungrouped incoming message uses the plain incoming drawable and large top
                // corners.
                messageBubbleLayout.setBackground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.shape_incoming_bubble, null));
                if (msg.getMessageContent() != null && msg.getMessageContent().getText() != null && !msg.getMessageContent().getText().isEmpty()) {

                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, 0)
                                .setBottomRightCorner(CornerFamily.ROUNDED, 0)
                                .build());
                    }
                } else {
                    if (messageImageView instanceof ShapeableImageView) {
                        ShapeableImageView shapeableImageViewForBubbleShape = (ShapeableImageView) messageImageView;
                        shapeableImageViewForBubbleShape.setShapeAppearanceModel(shapeableImageViewForBubbleShape.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .build());
                    }
                    if (messageLoadingAnimation instanceof ShapeableLottieAnimationView) {
                        ShapeableLottieAnimationView shapeableAnimationView = (ShapeableLottieAnimationView) messageLoadingAnimation;
                        shapeableAnimationView.setShapeAppearanceModel(shapeableAnimationView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setTopRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .setBottomLeftCorner(CornerFamily.ROUNDED, smallerCornerDimension)
                                .setBottomRightCorner(CornerFamily.ROUNDED, largerCornerDimension)
                                .build());
                    }
                }
            }
        }

        // SECTION 3: differentiate between message types:
        //		gallery request			->	special message
        //		gallery request answer	-> 	special message
        //		text					->	message
        //		sticker / media			-> 	loading message image
        //		in case of buttons:
        //		    gallery request		-> primary button & secondary button
        ChatMessageTypeIdentifier chatMessageType = ChatMessageTypeIdentifier.fromInt(msg.getType());
        // Logs the type name, side, confirmation flag and profile URL, printing null instead of
        // reading missing content. When the type lookup yields null, the whole content switch is
        // skipped, while the timestamp and profile section below still runs.
        Logger2.log("ChatviewRedesignedMessageViewHolder",
                "galleryRequestDebug:     ChatviewRedesignedMessageViewHolder - showMessage() - username = " + username +
                        " ; messageType = " + (chatMessageType == null ? "null" : chatMessageType.name()) +
                        " ; isMaster = " + msg.isMaster() +
                        " ; isConfirmed = " + (msg.getMessageContent() == null ? "null" : String.valueOf(msg.getMessageContent().getConfirmed())) +
                        " ; userProfileImageUrl = " + userProfileImageUrl
        );
        if (chatMessageType != null) {
            switch (chatMessageType) {
                // A gallery response shows text only, with no image or buttons. The string depends
                // on side and confirmation, with username filling its placeholder: an outgoing
                // confirmed response uses the accepted text, an incoming confirmed one uses the
                // text saying the user's own request was accepted, and each has a matching reject
                // text. This case reads message content without a null check.
                case GALLERY_REQUEST_RESPONSE:
                    imageWidthPlaceholder.setVisibility(View.GONE);
                    messageImageView.setVisibility(View.GONE);
                    messageLoadingAnimation.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                    secondaryText.setVisibility(View.GONE);
                    primaryText.setVisibility(View.VISIBLE);

                    if (msg.isMaster()) {
                        if (msg.getMessageContent().getConfirmed()) {
                            primaryText.setText(MyApplication.getInstance().getString(R.string.
                                    gallery_request_accepted_chat_text, username));
                        } else {
                            primaryText.setText(MyApplication.getInstance().getString(R.string.
                                    request_gallery_did_reject_chat_text, username));
                        }
                    } else {
                        if (msg.getMessageContent().getConfirmed()) {
                            primaryText.setText(MyApplication.getInstance().getString(R.string.
                                    my_request_gallery_did_accept_chat_text, username));
                        } else {
                            primaryText.setText(MyApplication.getInstance().getString(R.string.
                                    my_request_gallery_did_reject_chat_text, username));
                        }
                    }

                    // Gallery messages tint the bubble with the deactivated colour and use accent
                    // two for text and links. This replaces the colours for each side that text
                    // and media messages set.
                    messageBubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_deactivated, null)));
                    primaryText.setTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    secondaryText.setTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    primaryText.setLinkTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    secondaryText.setLinkTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    break;
                // An outgoing request shows only the sent-request text. An incoming request shows
                // accept and deny buttons and a prompt in secondaryText while it is unconfirmed.
                // Once confirmed, it shows the response text and hides the buttons and
                // secondaryText.
                case GALLERY_REQUEST:
                    imageWidthPlaceholder.setVisibility(View.GONE);
                    messageImageView.setVisibility(View.GONE);
                    messageLoadingAnimation.setVisibility(View.GONE);
                    primaryText.setVisibility(View.VISIBLE);

                    if (msg.isMaster()) {
                        primaryButton.setVisibility(View.GONE);
                        secondaryButton.setVisibility(View.GONE);
                        secondaryText.setVisibility(View.GONE);
                        primaryText.setText(MyApplication.getInstance().getString(R.
                                string.my_request_gallery_chat_text, username));
                    } else {
                        if (!msg.getMessageContent().getConfirmed()) {
                            primaryText.setText(MyApplication.getInstance().getString(R.
                                    string.request_gallery_did_respond_chat_text, username));
                            primaryText.setText(R.string.request_gallery_chat_disclaimer);
                            // Listeners are set again on every bind, capturing the current userId,
                            // so they replace those from any message previously bound to this
                            // holder.
                            primaryButton.setOnClickListener((final View v) -> allowGalleryAccess(userId, v));
                            primaryButton.setVisibility(View.VISIBLE);
                            secondaryButton.setOnClickListener((final View v) -> revokeGalleryAccess(userId, v));
                            secondaryButton.setVisibility(View.VISIBLE);
                            secondaryText.setText(MyApplication.getInstance().getResources().getString(R.
                                    string.revoke_gallery_access_prompt_text, username));
                            secondaryText.setVisibility(View.VISIBLE);
                        } else {
                            primaryText.setText(MyApplication.getInstance().getString(R.
                                    string.request_gallery_response_chat_text, username));
                            primaryButton.setVisibility(View.GONE);
                            secondaryButton.setVisibility(View.GONE);
                            secondaryText.setVisibility(View.GONE);
                        }
                    }

                    messageBubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_deactivated, null)));
                    primaryText.setTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    secondaryText.setTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    primaryText.setLinkTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    secondaryText.setLinkTextColor(ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_two, null));
                    break;
                // A plain text message hides the image, its placeholder and the buttons.
                // primaryText shows the text, or collapses to GONE when the text is null or empty.
                case CHAT_MESSAGE_WITHOUT_STICKER:

                    imageWidthPlaceholder.setVisibility(View.GONE);
                    messageImageView.setVisibility(View.GONE);
                    messageLoadingAnimation.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                    secondaryText.setVisibility(View.GONE);

                    if (msg.getMessageContent() != null && msg.getMessageContent().getText() != null && !msg.getMessageContent().getText().isEmpty()) {
                        String chatMessageText = msg.getMessageContent().getText();
                        primaryText.setText(chatMessageText);
                        primaryText.setVisibility(View.VISIBLE);
                    } else {
                        primaryText.setText("");
                        primaryText.setVisibility(View.GONE);
                    }

                    // Outgoing bubbles are tinted white, with accent-three text and links.
                    // Incoming bubbles clear the tint so the drawable's own colour shows, and use
                    // the dark alternate text colour. The null tint also removes a gallery tint
                    // left by an earlier bind.
                    if (msg.isMaster()) {
                        messageBubbleLayout.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        int textColor = ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_three, null);
                        primaryText.setTextColor(textColor);
                        secondaryText.setTextColor(textColor);
                        primaryText.setLinkTextColor(textColor);
                        secondaryText.setLinkTextColor(textColor);
                    } else {
                        messageBubbleLayout.setBackgroundTintList(null);
                        int textColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_normal_text_dark_alt);
                        primaryText.setTextColor(textColor);
                        secondaryText.setTextColor(textColor);
                        primaryText.setLinkTextColor(textColor);
                        secondaryText.setLinkTextColor(textColor);
                    }
                    break;
                // Stickers, media and any other known type share this path: the image and its
                // width placeholder become visible, and an optional caption goes in primaryText.
                case CHAT_MESSAGE_WITH_STICKER:
                case CHAT_MESSAGE_WITH_MEDIA:
                default:
                    imageWidthPlaceholder.setVisibility(View.VISIBLE);
                    messageImageView.setVisibility(View.VISIBLE);
                    messageLoadingAnimation.setVisibility(View.GONE);
                    // Cleared first, so a listener from a previously bound media message cannot
                    // fire here. It is set again only when a media source is chosen below.
                    messageImageView.setOnClickListener(null);
                    primaryButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                    secondaryText.setVisibility(View.GONE);

                    if (msg.getMessageContent() != null && msg.getMessageContent().getText() != null && !msg.getMessageContent().getText().isEmpty()) {
                        primaryText.setText(msg.getMessageContent().getText());
                        primaryText.setVisibility(View.VISIBLE);
                    } else {
                        primaryText.setText("");
                        primaryText.setVisibility(View.GONE);
                    }

                    // Clips the image drawing to its view outline, so content stays inside the
                    // rounded corners set earlier.
                    messageImageView.setClipToOutline(true);
                    if (msg.getMessageContent() != null) {
                        // The sticker path needs both a non-empty sticker value and a non-empty
                        // image_4x address. A sticker missing either one falls to the else branch,
                        // gets zero margins, and, since it is not a media type, requests no image.
                        if (chatMessageType == ChatMessageTypeIdentifier.CHAT_MESSAGE_WITH_STICKER && msg.getMessageContent().getSticker() != null && !msg.getMessageContent().getSticker().isEmpty() && msg.getMessageContent().getImage_4x() != null && !msg.getMessageContent().getImage_4x().isEmpty()) {
                            // 30 dp in pixels for the current density. At a density of 2.0 this
                            // gives 60 px on each side of the sticker.
                            int stickerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, MyApplication.getInstance().getResources().getDisplayMetrics());
                            ((ConstraintLayout.LayoutParams) messageImageView.getLayoutParams()).setMargins(stickerMargin, stickerMargin, stickerMargin, stickerMargin);
                            // Loads the sticker at width 400, with the loading animation as its
                            // placeholder and no completion listener.
                            ImageHelper.getInstance().displayImageInImageView2(msg.getMessageContent().getImage_4x(), 400, false, true, false, 0, messageImageView, 0, null, messageLoadingAnimation, null, null);
                        } else {
                            ((ConstraintLayout.LayoutParams) messageImageView.getLayoutParams()).setMargins(0, 0, 0, 0);
                            // The margins were set to zero just above, because a reused holder may
                            // still carry sticker margins. Media loads at the width ImageHelper
                            // gives for the extra-full display width.
                            if (chatMessageType == ChatMessageTypeIdentifier.CHAT_MESSAGE_WITH_MEDIA) {
                                int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EXTRA_FULL_DISPLAY_WIDTH);

                                boolean isUriImage = false;
                                boolean isUrlImage = false;

                                String mediaUri = msg.getMessageContent().getMediaUri();
                                String mediaUrl = msg.getMessageContent().getMediaUrl();

                                // An address counts as an image only when its lower-cased text
                                // ends in jpg, jpeg, gif, png, bmp or webp. For example, photo.JPG
                                // lowers to photo.jpg and matches, but photo.jpg?x=1 does not.
                                // Locale.US keeps the lower-casing independent of the device
                                // language.
                                if (mediaUri != null) {
                                    String mediaUriLowerCase = mediaUri.toLowerCase(Locale.US);
                                    isUriImage = mediaUriLowerCase.endsWith(".jpg")
                                            || mediaUriLowerCase.endsWith(".jpeg")
                                            || mediaUriLowerCase.endsWith(".gif")
                                            || mediaUriLowerCase.endsWith(".png")
                                            || mediaUriLowerCase.endsWith(".bmp")
                                            || mediaUriLowerCase.endsWith(".webp");
                                }
                                if (mediaUrl != null) {
                                    String mediaUrlLowerCase = mediaUrl.toLowerCase(Locale.US);
                                    isUrlImage = mediaUrlLowerCase.endsWith(".jpg")
                                            || mediaUrlLowerCase.endsWith(".jpeg")
                                            || mediaUrlLowerCase.endsWith(".gif")
                                            || mediaUrlLowerCase.endsWith(".png")
                                            || mediaUrlLowerCase.endsWith(".bmp")
                                            || mediaUrlLowerCase.endsWith(".webp");
                                }

                                Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      mediaUri: " + mediaUri + " mediaUrl: " + mediaUrl);

                                // Shown before any load starts. ImageHelper receives it as the
                                // loading view for the URI or URL request.
                                messageLoadingAnimation.setVisibility(View.VISIBLE);

                                // A non-empty local URI with an image extension takes priority. If
                                // the URL is also an image, MediaUriLoadCallback shows the URI
                                // first and then loads the URL over it; otherwise only the URI is
                                // shown. The click handler is attached at once in this branch,
                                // before either load finishes.
                                if (mediaUri != null && !mediaUri.isEmpty() && isUriImage) {
                                    if (isUrlImage) {
                                        Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      first loading existing Uri, afterwards Url");
                                        ImageHelper.getInstance().displayImageInImageView2(mediaUri, width, false, true, false, 0, messageImageView, 0, null, messageLoadingAnimation, new MediaUriLoadCallback(this, mediaUrl, width, callbacks, mediaUri), null);
                                    } else {
                                        Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      only loading existing Uri");
                                        ImageHelper.getInstance().displayImageInImageView2(mediaUri, width, false, true, false, 0, messageImageView, 0, null, messageLoadingAnimation, null, null);
                                    }

                                    messageImageView.setOnClickListener((final View v) -> handleMediaUriClick(callbacks, mediaUri, mediaUrl, v));
                                } else if (mediaUrl != null && !mediaUrl.isEmpty() && isUrlImage) {
                                    // Reached when the URI is missing, empty or not an image
                                    // address. This load passes false for the fourth flag, where
                                    // the URI loads pass true. When neither address qualifies, no
                                    // image is requested and the view gets no click listener.
                                    Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      only loading Url");
                                    ImageHelper.getInstance().displayImageInImageView2(mediaUrl, width, false, false, false, 0, messageImageView, 0, null, messageLoadingAnimation, null, null);

                                    messageImageView.setOnClickListener((final View v) -> handleMediaUrlClick(callbacks, mediaUri, mediaUrl, v));
                                }
                            }
                        }
                    } else {
                        ((ConstraintLayout.LayoutParams) messageImageView.getLayoutParams()).setMargins(0, 0, 0, 0);
                    }

                    // Same colours for each side as plain text messages, so a caption matches the
                    // text bubble style.
                    if (msg.isMaster()) {
                        messageBubbleLayout.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        int textColor = ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_redesign_accent_three, null);
                        primaryText.setTextColor(textColor);
                        secondaryText.setTextColor(textColor);
                        primaryText.setLinkTextColor(textColor);
                        secondaryText.setLinkTextColor(textColor);
                    } else {
                        messageBubbleLayout.setBackgroundTintList(null);
                        int textColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_normal_text_dark_alt);
                        primaryText.setTextColor(textColor);
                        secondaryText.setTextColor(textColor);
                        primaryText.setLinkTextColor(textColor);
                        secondaryText.setLinkTextColor(textColor);
                    }
                    break;
            }
        }
        // SECTION 3: set time stamp, icon & profile
        float horizontalCenterBiasProfileImage;
        // Outgoing rows hide the profile frame and use a horizontal bias of 1.0, the right edge.
        // Incoming rows use 0.0, the left edge, and request the sender's image at one eighth of
        // the display width when a URL is given.
        if (msg.isMaster()) {
            profileImageFrame.setVisibility(View.GONE);
            horizontalCenterBiasProfileImage = 1.0f;
        } else {
            if (userProfileImageUrl != null && !userProfileImageUrl.isEmpty()) {
                int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
                ImageHelper.getInstance().displayImageInImageView2(userProfileImageUrl, width, true, false, false, 0, profileImageView, 0, null, profileLoadingAnimation, null, null);
            }
            horizontalCenterBiasProfileImage = 0.0f;
        }

        // Neighbours in a group sit 1 dp apart; otherwise the gap is 10 dp. For example, a message
        // grouped above but not below gets a 1 dp top margin and a 10 dp bottom margin.
        int topMargin = isGrouped1 ? Utils.dpToPx(1) : Utils.dpToPx(10);
        int defaultBottomMargin = Utils.dpToPx(10);
        int bottomMarginProfileParams = isGrouped2 ? Utils.dpToPx(1) : defaultBottomMargin;
        ConstraintLayout.LayoutParams profileParams = (ConstraintLayout.LayoutParams) profileWrapperLayout.getLayoutParams();
        profileParams.horizontalBias = horizontalCenterBiasProfileImage;
        // The wrapper's percent width is set to 0.9, leaving room for the bias to push it toward
        // one side.
        profileParams.matchConstraintPercentWidth = .9f;
        profileParams.topMargin = topMargin;
        profileParams.bottomMargin = bottomMarginProfileParams;
        profileWrapperLayout.setLayoutParams(profileParams);

        ConstraintLayout.LayoutParams profileImageParams = (ConstraintLayout.LayoutParams) profileImageFrame.getLayoutParams();
        profileImageParams.horizontalBias = horizontalCenterBiasProfileImage;

        // The bubble uses the same bias as the wrapper, so it follows the sender's side.
        ConstraintLayout.LayoutParams messageAnimationParams = (ConstraintLayout.LayoutParams) messageBubbleLayout.getLayoutParams();
        messageAnimationParams.horizontalBias = horizontalCenterBiasProfileImage;
        messageBubbleLayout.setLayoutParams(messageAnimationParams);

        // Only the last message of a run, where isGrouped2 is false, shows the timestamp, status
        // and, for incoming messages, the profile frame.
        if (isGrouped2) {
            profileImageFrame.setVisibility(View.GONE);
            timestampText.setVisibility(View.GONE);
            checkIcon.setVisibility(View.GONE);
            checkProgressBar.setVisibility(View.GONE);
        } else {
            profileImageFrame.setVisibility(msg.isMaster() ? View.GONE : View.VISIBLE);
            timestampText.setVisibility(View.VISIBLE);

            // A non-null pending dispatch id shows the progress bar in place of the check icon.
            if (msg.getPendingDispatchMessageId() != null) {
                checkIcon.setVisibility(View.GONE);
                checkProgressBar.setVisibility(View.VISIBLE);
            } else {
                checkIcon.setVisibility(View.VISIBLE);
                checkProgressBar.setVisibility(View.GONE);
            }

            ConstraintLayout.LayoutParams timeStampParams = (ConstraintLayout.LayoutParams) timestampText.getLayoutParams();
            timeStampParams.horizontalBias = horizontalCenterBiasProfileImage;
            timestampText.setLayoutParams(timeStampParams);

            // The shown string is also written back to msg as its last used timestamp string.
            String timeStamp = msg.getCurrentTimestampString();
            msg.setLastUsedTimestampString(timeStamp);
            if (msg.isMaster()) {
                timestampText.setText(timeStamp);

                // The message id is checked first, so an id of 0 or below shows the pending icon
                // even if the read flag is set. Otherwise read messages get the read icon and the
                // rest get the sent-but-unread icon.
                if (msg.getMessageId() <= 0) {
                    checkIcon.setImageResource(R.drawable.message_pending);
                } else if (msg.isRead()) {
                    checkIcon.setImageResource(R.drawable.message_read);
                } else {
                    checkIcon.setImageResource(R.drawable.message_sent_not_read);
                }
            } else {
                timestampText.setText(timeStamp);
                // Incoming messages carry no status icon. The drawable is cleared, but the view's
                // visibility was set just above.
                checkIcon.setImageDrawable(null);
            }
        }

        // only messages from the help account get clickable links
        if ("tindoo-help".equals(userId)) {
            Linkify.addLinks(primaryText, Linkify.EMAIL_ADDRESSES);
            Linkify.addLinks(primaryText, DeviceConstants.URL_PATTERN, "https://");
            Linkify.addLinks(primaryText, DeviceConstants.APP_LINK_PATTERN, "");
            primaryText.setLinksClickable(true);
        } else {
            primaryText.setLinksClickable(false);
        }
    }
}
