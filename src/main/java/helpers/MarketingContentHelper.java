package helpers;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;

/**
 * Readies freshly loaded marketing messages for caching: each one remembers the timestamp and
 * campaign activity text it is shown with now, so the list can tell later when that text changed.
 */
public final class MarketingContentHelper {

    private MarketingContentHelper() {
    }

    public static void prepare(MarketingMessageContent[] contents) {
        if (contents == null) {
            return;
        }
        for (MarketingMessageContent content : contents) {
            if (content != null) {
                content.setLastUsedTimestampAndCampaignActivityString(content.getCurrentTimestampAndCampaignActivityString());
            }
        }
    }
}
