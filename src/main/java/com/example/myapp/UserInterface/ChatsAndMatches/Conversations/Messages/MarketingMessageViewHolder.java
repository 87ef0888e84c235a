/*
 * Fills the inherited ChatMessageViewHolder views for one marketing message, whose campaign start
 * date serves as its date. bind works in fixed steps: day dividers from the neighbouring messages'
 * dates, then the bubble body, then the image, then the button, then the time. Each step sets both
 * the shown and the hidden state of its views, so a recycled holder carries nothing over from its
 * last message.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.MyApplication;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import app.util.ImageHelper;
import app.util.Logger2;

/**
 * One row of the marketing messages page. It uses the chat message row's layout: every marketing
 * message is an incoming bubble with title and text, an optional image and an optional button
 * that opens the message's deep link.
 */
public class MarketingMessageViewHolder extends ChatMessageViewHolder {

    public MarketingMessageViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * nextMsg and previousMsg are null at the ends of the list. A null msg leaves the row as it is.
     * chatKey and appUserKey name the conversation; rows built here need neither.
     */
    public void bind(long timeOfLoading, final MarketingMessageContent nextMsg, final MarketingMessageContent msg,
                     final MarketingMessageContent previousMsg, String chatKey, String appUserKey,
                     ConversationMessagesCallback callbacks) {
        if (msg == null) return;
        Logger2.debug("MarketingMessageViewHolder", "bind() - messageId = " + msg.getMessageId());
        // Rows bound within 5000 ms of timeOfLoading fade their upper divider in from transparent;
        // later binds start it at full alpha. Loaded at t and bound at t+3000, the divider fades;
        // bound at t+6000, it simply appears.
        boolean isNew = System.currentTimeMillis() - timeOfLoading < 5000;

        Date date = msg.getCampaignActiveFromDate();
        // The upper divider labels the first message's day, a lower one each later change of day.
        if (previousMsg == null && date != null) {
            upperDateText.setText(formatDateLabel(date.getTime()));
            upperDateDivider.setAlpha(isNew ? 0f : 1f);
            upperDateDivider.animate().alpha(1f).setDuration(200);
            upperDateDivider.setVisibility(View.VISIBLE);
        } else {
            upperDateDivider.setVisibility(View.GONE);
        }
        Date nextDate = nextMsg != null ? nextMsg.getCampaignActiveFromDate() : null;
        // A lower divider needs both dates and a change of day, and it shows nextMsg's day. A
        // message with no campaign date therefore never gets one.
        if (date != null && nextDate != null && !isSameDayOf(date, nextDate)) {
            lowerDateText.setText(formatDateLabel(nextDate.getTime()));
            lowerDateDivider.setVisibility(View.VISIBLE);
        } else {
            lowerDateDivider.setVisibility(View.GONE);
        }

        // The bubble background is set on every bind, so every marketing row is drawn as an
        // incoming bubble whatever the holder showed before.
        messageBubbleLayout.setBackground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.shape_incoming_bubble, null));

        String title = msg.getTitle();
        String text = msg.getText();
        // Title and text are joined by a blank line, and a missing or empty part is skipped. Title
        // "Hi" with empty text gives "Hi"; with both empty, primaryText is hidden.
        StringBuilder body = new StringBuilder();
        if (title != null && !title.isEmpty()) body.append(title);
        if (text != null && !text.isEmpty()) {
            if (body.length() > 0) body.append("\n\n");
            body.append(text);
        }
        primaryText.setText(body.toString());
        primaryText.setVisibility(body.length() > 0 ? View.VISIBLE : View.GONE);
        // Parts of the shared layout that marketing rows don't use are hidden on every bind.
        secondaryText.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        checkIcon.setVisibility(View.GONE);
        checkProgressBar.setVisibility(View.GONE);

        if (msg.hasValidImageMedia()) {
            messageImageView.setVisibility(View.VISIBLE);
            messageLoadingAnimation.setVisibility(View.VISIBLE);
            ImageHelper.getInstance().displayImageInImageView2(msg.getMediaUrl(),
                    ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH),
                    false, false, true, 0, messageImageView, 0, null, messageLoadingAnimation, null, null);
        } else {
            // The old drawable is cleared so a reused holder can't flash the previous message's
            // image.
            messageImageView.setImageDrawable(null);
            messageImageView.setVisibility(View.GONE);
            messageLoadingAnimation.setVisibility(View.GONE);
        }

        String buttonText = msg.getButtonText();
        // The button needs both a non-empty text and a non-empty deep link. Its click listener
        // reports the tap to AnalyticsService with this message. Otherwise the listener is
        // removed, so a reused row keeps no stale handler.
        if (buttonText != null && !buttonText.isEmpty() && msg.getButtonDeepLink() != null && !msg.getButtonDeepLink().isEmpty()) {
            primaryButton.setText(buttonText);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(v -> AnalyticsService.getInstance().onMarketingButtonTapped(msg));
        } else {
            primaryButton.setOnClickListener(null);
            primaryButton.setVisibility(View.GONE);
        }

        if (date != null) {
            timestampText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
            timestampText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the timestamp's space in the layout when the
            // message has no date.
            timestampText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Compares year and day of year in the default time zone and locale calendar. 23:59 and 00:01
     * on the next day count as different days.
     */
    private static boolean isSameDayOf(Date first, Date second) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(first);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(second);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
}
