/*
 * Receives the result of the remote URL load that MediaUriLoadCallback starts after the local URI
 * image has displayed. On success it sets a click listener on the holder's image that forwards the
 * owner's URI and URL to the conversation callback. On failure it only logs, so the URI image and
 * the listener set during the bind stay in place.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.view.View;

import androidx.annotation.NonNull;

import app.util.ImageHelper;
import app.util.Logger2;

class FirstUrlLoadListener implements ImageHelper.ImageLoadListener {
    final MediaUriLoadCallback owner;

    FirstUrlLoadListener(@NonNull MediaUriLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        owner.holder.messageImageView
                .setOnClickListener((final View v) -> handleClick(owner.callback, owner.uri, owner.url, v));
    }

    @Override
    public void onError(Exception error) {
        Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      loading of Url failed 1");
    }

    private static void handleClick(@NonNull ConversationMessagesCallback callback, String mediaUri, String mediaUrl, View v) {
        callback.onWritingReceived(mediaUri, mediaUrl);
    }
}
