/*
 * Shows a profile's images as a RecyclerView list in a chat screen. The constructor and
 * updateProfile both turn the profile into a flat image list through buildImageList.
 * onBindViewHolder loads each image URL through ImageHelper into a reused GalleryViewHolder, and a
 * tap reports that image's id and hidden flag to the listener. The profile and the image list are
 * shared state that updateProfile replaces together, calling notifyDataSetChanged only when the
 * rebuilt list differs. After clearListener, taps do nothing.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.MainActivity;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.GalleryViewHolder;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.userprofile.GalleryItemListener;

import app.util.ImageHelper;
import app.util.Logger2;

import text.StringUtils;

public class ChatGalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

    /**
     * Receives tap events; set to null by clearListener, after which onItemClick returns without
     * effect.
     */
    private GalleryItemListener listener;
    private UserProfile profile;
    private ArrayList<UserProfileImage> images;


    public ChatGalleryAdapter(UserProfile profile, GalleryItemListener listener) {
        this.profile = profile;
        this.listener = listener;
        images = buildImageList(profile);
    }

    /**
     * Returns a new list, never null. It is empty when the profile or gallery is missing or empty,
     * or when the first gallery entry has an empty URL, in which case later entries are ignored as
     * well. Otherwise the gallery is copied in order, and if no entry is flagged as avatar, the
     * avatar image is put at index 0 unless it is null or a placeholder URL; a gallery of two
     * non-avatar images plus a real avatar gives three items.
     */
    private ArrayList<UserProfileImage> buildImageList(UserProfile user) {
        ArrayList<UserProfileImage> imageList = new ArrayList<>();

        if (user == null || user.getGallery() == null || user.getGallery().length == 0) {
            return imageList;
        }

        if (StringUtils.isNotEmpty(user.getGallery()[0].getUrl())) {
            imageList.addAll(Arrays.asList(user.getGallery()));

            boolean hasAvatar = false;
            for (UserProfileImage i : imageList) {
                if (i.isAvatar()) {
                    hasAvatar = true;
                    break;
                }
            }

            // Put the avatar first when the gallery does not already contain it
            if ((imageList.isEmpty() || !hasAvatar) && user.getAvatarImage() != null && !ImageHelper.isPlaceholderUrl(user.getAvatarImage().getUrl())) {
                imageList.add(0,  user.getAvatarImage());
            }
        }
        return imageList;
    }

    /**
     * position is the index captured when the view was bound, and the image at that index supplies
     * the id and hidden flag passed on. Haptic feedback fires only when a listener is set.
     */
    private void onItemClick(int position, @NonNull View v) {
        if (listener != null) {
            listener.onImageClicked(images.get(position).getImageId(), images.get(position).isHidden());
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }


    public void clearListener(){
        listener = null;
    }

    /**
     * Linear search by image id; a missing id also returns 0, the same result as a match in the
     * first slot.
     */
    public int indexOfImage(int imageId) {
        if (images == null) return 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getImageId() == imageId) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, @SuppressLint("RecyclerView") int position) {

        // Positions outside the list, or a holder with no image view, are skipped and keep
        // whatever they showed before.
        if (images != null && holder.imageView != null && images.size() > 0 && position < images.size()) {

            final String imgUrl =  images.get(position).getUrl();

            holder.overlayView.setVisibility(View.GONE);

            Logger2.debug("ChatviewRedesignedGalleryAdapter", "imageCacheDebug:    ChatviewRedesignedGalleryAdapter - onBindViewHolder() - position = " + position + " ; imgUrl = " + imgUrl + " ; imgId = " + images.get(position).getImageId());

            // The old picture is cleared and the holder reset before the load, so a recycled view
            // does not show the previous item's image while the new one arrives.
            holder.imageView.setImageDrawable(null);
            // Female profiles get the female placeholder; every other gender value gets the male
            // one.
            final int placeholderDrawableRes = (profile.getGenderIdentifier() == GenderIdentifier.FEMALE ? R.drawable.placeholder_female : R.drawable.placeholder_male);

            holder.resetViews();
            holder.progressView.setVisibility(View.VISIBLE);
            final int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);


            ImageHelper.getInstance().displayImageInImageView2(
                    imgUrl,
                    width,
                    true,
                    false,
                    false,
                    0,
                    holder.imageView,
                    placeholderDrawableRes,
                    null,
                    holder.progressView,
                    null,
                    null);


            // The lambda captures this bind's position, so the click reports the image that was
            // bound here.
            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainActivity.getInstance())
                .inflate(R.layout.fragment_chatview_redesigned_gallery_item, parent, false);
        return new GalleryViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Stable id is the image id; an out-of-range position gets a negative value from
     * System.nanoTime, which differs on each call.
     */
    @Override
    public long getItemId(int position) {
        if (images == null || position >= images.size()) {
            return -System.nanoTime();
        }

        return images.get(position).getImageId();
    }

    /**
     * Compares the rebuilt list with the current one: an empty current list, a size change, a null
     * entry on either side, or any pair not equal by equals triggers a full notifyDataSetChanged.
     */
    public void updateProfile(UserProfile profile){
        boolean notify = false;
        ArrayList<UserProfileImage> newImages = buildImageList(profile);

        if (images == null || images.size() <= 0 || images.size() != newImages.size()) {
            Logger2.debug("ChatviewRedesignedGalleryAdapter", "updateUserProfile lists are not the same. notify? " + false);
            notify = true;
        }else{
            for (int i = 0; i < images.size(); i++) {
                if ((images.get(i) == null || newImages.get(i) == null)
                    || !images.get(i).equals(newImages.get(i))) {

                    Logger2.debug("ChatviewRedesignedGalleryAdapter", "updateUserProfile notify item is not the same");
                    notify = true;
                    break;
                }
            }
        }

        // Profile and list are replaced even when nothing is notified, so a later bind uses the
        // new profile's gender for its placeholder.
        this.profile = profile;
        images = newImages;

        if (notify) {
            notifyDataSetChanged();
        }
    }

}
