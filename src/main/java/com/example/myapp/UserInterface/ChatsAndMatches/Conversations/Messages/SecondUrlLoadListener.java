/*
 * Receives the result of the remote URL load that MediaUriLoadCallback starts after the local URI
 * failed to load. On success it sets a click listener on the holder's image that forwards the
 * owner's URI and URL to the conversation callback. On failure it only logs, with a message
 * distinct from FirstUrlLoadListener's.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.view.View;

import androidx.annotation.NonNull;

import app.util.ImageHelper;
import app.util.Logger2;

class SecondUrlLoadListener implements ImageHelper.ImageLoadListener {
    final MediaUriLoadCallback owner;

    SecondUrlLoadListener(@NonNull MediaUriLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        owner.holder.messageImageView
                .setOnClickListener((final View v) -> handleClick(owner.callback, owner.uri, owner.url, v));
    }

    @Override
    public void onError(Exception error) {
        Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      loading of Url failed 2");
    }

    private static void handleClick(@NonNull ConversationMessagesCallback callback, String mediaUri, String mediaUrl, View v) {
        callback.onWritingReceived(mediaUri, mediaUrl);
    }
}
