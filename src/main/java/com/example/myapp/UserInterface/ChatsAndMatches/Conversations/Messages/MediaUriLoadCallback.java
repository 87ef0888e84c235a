/*
 * Second stage of loading a media message that has both a local URI and a remote URL, created by
 * ChatMessageViewHolder when it starts the URI load. Either outcome then loads the URL into the
 * same holder image at the stored width. After a successful URI load it passes ImageHelper the
 * drawable now shown and no loading animation. After a failure it passes no drawable and the
 * holder's loading animation instead. FirstUrlLoadListener or SecondUrlLoadListener receive the
 * URL result, and both read this object's fields.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import androidx.annotation.NonNull;

import app.util.ImageHelper;
import app.util.Logger2;

class MediaUriLoadCallback implements ImageHelper.ImageLoadListener {
    final ChatMessageViewHolder holder;
    final String url;
    final int width;
    final ConversationMessagesCallback callback;
    final String uri;

    MediaUriLoadCallback(@NonNull ChatMessageViewHolder holder, String url, int width, @NonNull ConversationMessagesCallback callback, String uri) {
        this.holder = holder;
        this.url = url;
        this.width = width;
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public void onSuccess() {
        Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      loaded existing Uri in first step, now starting to load Url");
        // The URI image is still displayed when this starts, and it is passed along as the current
        // drawable.
        ImageHelper.getInstance().displayImageInImageView2(
                url,
                width,
                false,
                false,
                false,
                0,
                holder.messageImageView,
                0,
                holder.messageImageView.getDrawable(),
                null,
                new FirstUrlLoadListener(this),
                null);
    }

    @Override
    public void onError(Exception error) {
        Logger2.log("ChatviewRedesignedMessageViewHolder", "imgUriCachingDebug:      loading of existing Uri failed, now starting to load Url");
        // With no usable drawable after the failure, the holder's loading animation is passed
        // instead.
        ImageHelper.getInstance().displayImageInImageView2(
                url,
                width,
                false,
                false,
                false,
                0,
                holder.messageImageView,
                0,
                null,
                holder.messageLoadingAnimation, new SecondUrlLoadListener(this),
                null);
    }
}
