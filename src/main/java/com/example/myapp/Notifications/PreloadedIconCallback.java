/*
 * Receives the outcome of decoding a campaign image already stored in the cache directory and then
 * shows the system notification; a failed decode still shows it, just without a large icon.
 */
package com.example.myapp.Notifications;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.squareup.picasso.Picasso;

import app.util.ImageLoadCallback;
import app.util.Logger2;

class PreloadedIconCallback implements ImageLoadCallback {

    final MarketingMessageContent marketingMessageContent;
    final String deepLinkString;

    PreloadedIconCallback(MarketingMessageContent marketingMessageContent, String deepLinkString) {
        this.marketingMessageContent = marketingMessageContent;
        this.deepLinkString = deepLinkString;
    }

    @Override
    public void onError(Exception ex, Drawable errorDrawable) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - loading pre-loaded round user-icon failed");
        PushNotificationHelper.buildAndShowPushNotification(marketingMessageContent, false, null, deepLinkString, false);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - loading pre-loaded round user-icon finished successfully");
        // Both flags are false, so the re-entered build skips the Lokalise wait and the
        // image-loading branch and posts the notification directly with this bitmap.
        PushNotificationHelper.buildAndShowPushNotification(marketingMessageContent, false, bitmap, deepLinkString, false);
    }
}
