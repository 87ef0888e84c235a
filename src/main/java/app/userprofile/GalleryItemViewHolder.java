package app.userprofile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Shared.CustomBackgroundImageButton;
import com.google.android.material.card.MaterialCardView;

import dating.tindoo.app.R;

/**
 * One tile of the profile gallery grid: the image with its loading animation, the badge and avatar
 * overlay, the owner's avatar/cover/remove controls and the name, city and age shown on the main
 * image. Views a layout does not hold stay null (cardView, cityView, ageView, detailsView).
 */
public class GalleryItemViewHolder extends RecyclerView.ViewHolder {

    public final LottieAnimationView loadingAnimationView;
    public final ImageView imageView;
    public final View badgeView;
    public final View avatarOverlayView;
    public final CustomBackgroundImageButton toggleAvatarButton;
    public final View setCoverButton;
    public final View primaryIconView;
    public final View removeButton;
    public final TextView usernameView;
    public final MaterialCardView cardView;
    public final TextView cityView;
    public final TextView ageView;
    public final View detailsView;

    public GalleryItemViewHolder(ViewGroup itemView) {
        super(itemView);
        loadingAnimationView = itemView.findViewById(R.id.userprofile_gallery_item_loading_lottie);
        imageView = itemView.findViewById(R.id.userprofile_gallery_item_image_iv);
        badgeView = itemView.findViewById(R.id.userprofile_gallery_item_badge);
        avatarOverlayView = itemView.findViewById(R.id.userprofile_gallery_item_avatar_overlay);
        toggleAvatarButton = itemView.findViewById(R.id.userprofile_gallery_item_toggle_avatar_btn);
        setCoverButton = itemView.findViewById(R.id.userprofile_gallery_item_set_cover_btn);
        primaryIconView = itemView.findViewById(R.id.userprofile_gallery_item_primary_icon);
        removeButton = itemView.findViewById(R.id.userprofile_gallery_item_remove_btn);
        usernameView = itemView.findViewById(R.id.userprofile_gallery_item_username_tv);
        cardView = itemView.findViewById(R.id.userprofile_gallery_item_card);
        cityView = itemView.findViewById(R.id.userprofile_gallery_item_city_tv);
        ageView = itemView.findViewById(R.id.userprofile_gallery_item_age_tv);
        detailsView = itemView.findViewById(R.id.userprofile_gallery_item_details);
    }
}
