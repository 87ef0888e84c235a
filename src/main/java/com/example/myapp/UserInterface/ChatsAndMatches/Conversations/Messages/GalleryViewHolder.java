package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dating.tindoo.app.R;

/**
 * One image of the chat partner's gallery strip: the image, an overlay (shown for hidden images)
 * and a loading indicator.
 */
public class GalleryViewHolder extends RecyclerView.ViewHolder {

    public final ImageView imageView;
    public final View overlayView;
    public final View progressView;

    public GalleryViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.chatview_gallery_item_iv);
        overlayView = itemView.findViewById(R.id.chatview_gallery_item_overlay_view);
        progressView = itemView.findViewById(R.id.chatview_gallery_item_progress_view);
    }

    /**
     * Puts a recycled holder back to its empty state before it is bound again.
     */
    public void resetViews() {
        imageView.setImageDrawable(null);
        imageView.setAlpha(1f);
        overlayView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }
}
