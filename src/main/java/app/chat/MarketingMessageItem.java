package app.chat;

import android.graphics.drawable.Drawable;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;

/**
 * A marketing message chat item, optionally bound to backend-delivered content.
 */
public class MarketingMessageItem {

    /* Content ------------------------------------------------ */
    private MarketingMessageContent content;
    /**
     * Identifier of this message; neither the constructor nor bindContent changes it afterwards.
     */
    public long messageId;
    public long timestamp;
    public String senderName;
    public String title;
    public String text;                        // Never null; empty when no text is given
    public String mediaUrl;
    public int badgeCount;
    public boolean read;
    public boolean pinned;
    public boolean muted;
    public boolean archived;
    public String subtitle;
    public Drawable icon;
    public long durationMs;                     // Display duration in milliseconds
    public String buttonText;
    public Runnable onPrimaryClick;
    public String actionLabel;
    public Runnable onSecondaryClick;
    public String secondaryText;
    public boolean dismissible;
    public Runnable onDismiss;
    public Runnable onShown;

    /**
     * Full constructor with every field explicitly supplied.
     *
     * @param durationSeconds Display duration in seconds; stored as milliseconds
     * @param text            Body text; {@code null} is stored as an empty string
     */
    public MarketingMessageItem(long messageId,
                                long timestamp,
                                String senderName,
                                String title,
                                String text,
                                String mediaUrl,
                                Drawable icon,
                                int badgeCount,
                                boolean read,
                                String subtitle,
                                int durationSeconds,
                                String buttonText,
                                Runnable onPrimaryClick,
                                String actionLabel,
                                Runnable onSecondaryClick,
                                String secondaryText,
                                Runnable onDismiss,
                                Runnable onShown,
                                boolean pinned,
                                boolean muted,
                                boolean archived,
                                boolean dismissible) {
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.senderName = senderName;
        this.badgeCount = badgeCount;
        this.read = read;
        this.pinned = pinned;
        this.muted = muted;
        this.archived = archived;
        this.dismissible = dismissible;
        this.subtitle = subtitle;
        this.icon = icon;
        // The 1000L makes the product a long, so large second counts do not overflow int; 30
        // seconds becomes 30000 ms.
        this.durationMs = durationSeconds * 1000L;
        this.title = title;
        this.text = text;
        this.mediaUrl = mediaUrl;
        this.buttonText = buttonText;
        this.actionLabel = actionLabel;
        this.secondaryText = secondaryText;
        this.onPrimaryClick = onPrimaryClick;
        this.onSecondaryClick = onSecondaryClick;
        this.onDismiss = onDismiss;
        this.onShown = onShown;

        // Runs after every assignment so text keeps its never-null rule whatever the caller
        // passed.
        if (this.text == null) this.text = "";
    }

    /**
     * Null until bindContent has been called with non-null content.
     */
    public MarketingMessageContent getContent() {
        return content;
    }

    /**
     * Binds backend-delivered rich content to this marketing item.
     * Ignored when {@code content} is {@code null}.
     *
     * @param content Parsed marketing metadata (title/text/CTA/media)
     */
    public void bindContent(MarketingMessageContent content) {
        // A null argument leaves every field, including any earlier bound content, unchanged.
        if (content == null) {
            return;
        }
        this.content = content;

        // Bound content overwrites title, text and button text even when its values are null.
        this.title = content.getTitle();
        this.text = content.getText();
        this.buttonText = content.getButtonText();
        // Without valid image media the mediaUrl from the constructor stays in place.
        if (content.hasValidImageMedia()) {
            this.mediaUrl = content.getMediaUrl();
        }

        // Tapping the primary button reports the content to analytics.
        this.onPrimaryClick = new Runnable() {
            @Override
            public void run() {
                AnalyticsService.getInstance().onMarketingButtonTapped(content);
            }
        };

        // Content may supply null text; this restores the never-null rule.
        if (this.text == null) this.text = "";
    }

}
