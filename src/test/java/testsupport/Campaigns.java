package testsupport;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/** Marketing campaigns as the server pushes them (base64 JSON), for the background tests. */
public final class Campaigns {
    public static final long HOUR = 3600 * 1000L;

    private Campaigns() {
    }

    /** A campaign running since yesterday, its notification time offset from now. */
    public static String campaign(int messageId, String text, long notificationOffset) {
        long now = System.currentTimeMillis();
        String json = "{\"messageID\":" + messageId + ",\"title\":\"Sale\",\"text\":\"" + text + "\",\"use_device_time\":false"
                + ",\"campaign_active_from\":\"" + iso(now - 24 * HOUR) + "\",\"campaign_active_to\":\"" + iso(now + 24 * HOUR)
                + "\",\"notification_time\":\"" + iso(now + notificationOffset) + "\"}";
        return Base64.getEncoder().encodeToString(json.getBytes());
    }

    public static String iso(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(millis));
    }
}
