/*
 * Receives the outcome of downloading a campaign image from its media URL and then shows the
 * system notification for the stored message and deep link. On success the bitmap becomes the
 * large icon; on failure the notification is shown with no icon.
 */
package com.example.myapp.Notifications;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.squareup.picasso.Picasso;

import app.util.ImageLoadCallback;
import app.util.Logger2;

class IconLoadCallback implements ImageLoadCallback {

    final MarketingMessageContent marketingMessageContent;
    final String deepLinkString;

    IconLoadCallback(MarketingMessageContent marketingMessageContent, String deepLinkString) {
        this.marketingMessageContent = marketingMessageContent;
        this.deepLinkString = deepLinkString;
    }

    @Override
    public void onError(Exception ex, Drawable errorDrawable) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - loading round user-icon failed");
        // Passing false for the Lokalise check and for isMarketingMessage sends the call straight
        // to the notification-building branch, so no second translation wait or image load starts.
        PushNotificationHelper.buildAndShowPushNotification(marketingMessageContent, false, null, deepLinkString, false);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - loading round user-icon finished successfully");
        PushNotificationHelper.buildAndShowPushNotification(marketingMessageContent, false, bitmap, deepLinkString, false);
    }
}
