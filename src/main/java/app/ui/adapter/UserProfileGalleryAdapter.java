/*
 * Shows a user profile's gallery as a RecyclerView with an optional header and footer, an
 * add-image tile and an invisible filler tile. The filler tile rounds the grid to an even count
 * when pairing is enabled. The adapter filters the profile's images into galleryImages, which is
 * capped at 10 and includes avatars only when showAvatars is set. getExtraSlotCount, getItemCount
 * and getItemViewType all derive the non-image slots from that list's size. Binding chooses
 * between owner controls (avatar toggle, cover) and viewer controls (remove button) by checking
 * whether the profile's slug is the current user's. Each tap goes to the GalleryActionListener
 * with haptic feedback. updateUserProfile rebuilds the list and refreshes only when the images or
 * the city changed.
 */
package app.ui.adapter;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.constants.Identifiers.ImageWidthIdentifier;
import com.google.android.material.card.MaterialCardView;

import dating.tindoo.app.R;

import java.util.ArrayList;

import app.decoration.FooterViewHolder;
import app.decoration.HeaderViewHolder;
import app.userprofile.GalleryActionListener;
import app.userprofile.GalleryItemViewHolder;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

/**
 * The header and footer flags are never set to true in this class, so positions map straight to
 * gallery indices unless hasHeader changes.
 */
public class UserProfileGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Images taken from the profile gallery (at most 10, avatars only when showAvatars is set).
    // Use this list when accessing and checking images instead of using images from profile object.
    private ArrayList<UserProfileImage> galleryImages;
    /**
     * Read at bind time for the username, city, age, slug and gender. It is replaced by
     * updateUserProfile.
     */
    private UserProfile profile;
    private GalleryActionListener listener;

    private boolean showAvatars;
    /**
     * Set when getItemCount has posted a deferred notifyDataSetChanged. It stops further posts
     * until the list size matches the reported count again.
     */
    private boolean notifyPending;
    private boolean hasHeader = false;
    private boolean hasFooter = false;
    private String headerText;
    /**
     * The count last returned to RecyclerView. It is kept so that a shrink in the list can be
     * reported one frame late instead of immediately.
     */
    private int itemCount;
    /**
     * When true, an invisible spacer slot is added so that the images plus the add tile make an
     * even total, filling a two-column grid.
     */
    private boolean pairedSlotEnabled = false;

    public UserProfileGalleryAdapter(UserProfile profile, boolean showAvatars, GalleryActionListener listener) {
        this.profile = profile;
        this.showAvatars = showAvatars;
        this.galleryImages = buildImageList(profile);
        this.listener = listener;

    }

    /**
     * Walks the profile's gallery in order and skips null entries. Avatar images are skipped
     * unless showAvatars is set. It stops once 10 images are collected. For example, 12 non-null
     * images with avatars allowed give the first 10, and a null profile or empty gallery gives an
     * empty list.
     */
    private ArrayList<UserProfileImage> buildImageList(UserProfile currentProfile) {
        ArrayList<UserProfileImage> imageList = new ArrayList<>();
        if (currentProfile != null) {
            UserProfileImage images[] = currentProfile.getGallery();
            if (images != null && images.length > 0) {
                for (UserProfileImage image : images) {
                    // Checked before adding, so the list never grows past 10 and any remaining
                    // gallery entries are not visited.
                    if (imageList.size() >= 10) {
                        return imageList;
                    }

                    if (image != null && (showAvatars || !image.isAvatar())) {
                        imageList.add(image);

                    }
                }
            }
        }
        return imageList;
    }

    private void onAddClick(View v) {
        // Tells the listener whether the profile's raw gallery (not the filtered list) is null or
        // empty, so the gated action can tell whether this is the first image.
        listener.onActionGated(profile.getGallery() == null || profile.getGallery().length == 0);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void onImageClick(UserProfileImage image, View v) {
        // An image id of 0 is treated as having no image. In that case the tap falls back to the
        // second gallery image, if it exists and has a non-zero id, and otherwise does nothing.
        if (image.getImageId() != 0) {
            listener.onImageClicked(image.getImageId(), image.isHidden());
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if(galleryImages.size() >= 2 && galleryImages.get(1) != null && galleryImages.get(1).getImageId() != 0) {
            listener.onImageClicked(galleryImages.get(1).getImageId(), galleryImages.get(1).isHidden());
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }


    private void onToggleHidden(UserProfileImage image, View v) {
        listener.onImageClicked(image.getImageId(), image.isHidden());
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    }

    private void onToggleAvatar(UserProfileImage image, View v) {
        listener.onVoteRequested(image.getImageId(), image.isAvatar());
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    }

    private void onSetCover(UserProfileImage image, View v) {
        listener.onImageOptionsRequested(image);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    }


    private void onRemoveImage(UserProfileImage image, View v) {
        listener.onImageReportRequested(image);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    }


    /**
     * After this call, any tap handler that reaches the listener throws a NullPointerException.
     * Callers must therefore stop the RecyclerView from delivering clicks first.
     */
    public void detachListener() {
        this.listener = null;
    }

    @Override
    public int getItemCount() {
        if (galleryImages != null) {
            // When the list has shrunk below the last reported image count, the old count is
            // returned once and a full refresh is posted to the main looper. For example, if 5
            // images were shown with no extra slots and the list is now 3, this call still returns
            // 5. The next call returns 3.
            if (galleryImages.size() < itemCount - getExtraSlotCount() && !notifyPending) {
                // Use a Handler to delay the notifyDataSetChanged() call
                notifyPending = true;
                new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
                return itemCount;
            } else if (galleryImages.size() == itemCount - getExtraSlotCount()) {
                notifyPending = false;
            }
            // The cached count is refreshed on every call that does not defer. This includes
            // growth, which is reported at once.
            int newItemCount = galleryImages.size() + getExtraSlotCount();
            itemCount = newItemCount;
        }
        return itemCount;
    }

    @Override
    public long getItemId(int position) {
        // Structural slots get fixed negative ids, so they keep a stable identity whatever images
        // are shown.
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            return -1337L;
        } else if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            return -1338L;
        } else if (viewType == ITEM_VIEW_TYPE_ADD) {
            return -1340L;
        } else if (viewType == ITEM_VIEW_TYPE_SPACE) {
            return -1339L;
        } else if (viewType == ITEM_VIEW_TYPE_MAIN_IMAGE) {
            return -1341L;
        }

        // Only the header comes before the images, so subtracting one turns an adapter position
        // into a gallery index.
        if (hasHeader) {
            position--; // Adjust for header
        }

        // This ID may clash with image IDs.
        if (galleryImages != null && galleryImages.size() > position) {
            UserProfileImage image = galleryImages.get(position);
            if (image != null) {
                return image.getImageId();
            }
        }

        // Used when the position has no image. The negated nanoTime makes a fresh id on each call.
        return -System.nanoTime();
    }

    /**
     * The view type numbers matter only for recycling. The header and footer get their own holder
     * classes, and every other type shares the gallery item layout.
     */
    private static final int ITEM_VIEW_TYPE_NORMAL = 0;
    private static final int ITEM_VIEW_TYPE_HEADER = 2;
    private static final int ITEM_VIEW_TYPE_FOOTER = 3;
    private static final int ITEM_VIEW_TYPE_MAIN_IMAGE = 4;
    private static final int ITEM_VIEW_TYPE_ADD = 5;
    private static final int ITEM_VIEW_TYPE_SPACE = 1;

    @Override
    public int getItemViewType(int position) {
        if (hasHeader && (position == 0)) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        // Calls getItemCount, which can post a deferred refresh as a side effect.
        if (hasFooter && (position == getItemCount() - 1)) {
            return ITEM_VIEW_TYPE_FOOTER;
        }
        final boolean isLastImage = (position == (getItemCount() - (hasFooter ? 2 : 1)));
        // Decides whether a spacer is needed. When the add tile is shown, an odd image count plus
        // the tile makes the total even only with one more slot, so the check is size % 2 == 1.
        // Without the add tile, the check is size % 2 == 0. This mirrors the conditions in
        // getExtraSlotCount.
        final boolean isEvenPosition = (galleryImages.size() % 2 == (showAvatars && galleryImages.size() < 10 ? 1 : 0));
        // The add tile sits just before the footer and the spacer, when those exist. With avatars
        // shown, 3 images, pairing on and no footer, the count is 5. The spacer is then at
        // position 4, the add tile at 3 and the images at 0 to 2.
        final boolean isAddPosition = (showAvatars && galleryImages.size() < 10 && position == (getItemCount() - (hasFooter ? ((pairedSlotEnabled && isEvenPosition) ? 3 : 2) : ((pairedSlotEnabled && isEvenPosition) ? 2 : 1))));
        if (pairedSlotEnabled && isEvenPosition && isLastImage) {
            return ITEM_VIEW_TYPE_SPACE;
        } else if (isAddPosition) {
            return ITEM_VIEW_TYPE_ADD;
        }else{
            return ITEM_VIEW_TYPE_NORMAL;
        }
    }

    /**
     * Counts the header, footer, add tile and spacer slots. These must agree with the positions
     * getItemViewType assigns, or image indices and slot types will be out of step.
     */
    public int getExtraSlotCount() {
        int extraSlots = 0;
        // Without avatars, no extra slots are counted until at least one image exists, so an empty
        // gallery shows no header, footer or spacer either.
        int autoInclude = (showAvatars ? 0 : 1);
        if (galleryImages != null && galleryImages.size() >= autoInclude) {
            if (hasHeader) extraSlots++; // Increment for the header
            if (hasFooter) extraSlots++; // Increment for the footer
            // Add a slot for the add-button
            if (showAvatars && galleryImages.size() < 10) {
                extraSlots++;
                if (pairedSlotEnabled && galleryImages.size() % 2 != 0) {
                    extraSlots++; // Increment for the invisible PositionView
                }
            }else if (pairedSlotEnabled && galleryImages.size() % 2 == 0) {
                extraSlots++; // Increment for the invisible PositionView
            }
        }

        return extraSlots;
    }
    public int getImageCount() {
        // This can go below zero while a deferred shrink is pending, because getItemCount may
        // report the old count while getExtraSlotCount reflects the new list. The floor at 0 hides
        // that.
        int imageCount = getItemCount() - getExtraSlotCount();
        return Math.max(imageCount, 0); // Ensure that the minimum value is 0
    }

    /**
     * Stripes alternate item by item over the gallery slots, counted from the first slot after the
     * header. Header and footer slots are never striped. For example, with a header, the first
     * image is at position 1 and is striped.
     */
    public boolean isStriped(int position) {
        int viewType = getItemViewType(position);
        if (viewType == ITEM_VIEW_TYPE_ADD || viewType == ITEM_VIEW_TYPE_SPACE || viewType == ITEM_VIEW_TYPE_NORMAL) {
            if (hasHeader) {
                return (position % 2 == 1);
            }else{
                return (position % 2 != 1);
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Logger2.log("UserProfileRedesignedGalleryAdapter", "userProfileGalleryDebug:     UserProfileRedesignedGalleryAdapter - onBindViewHolder(position = " + position + ")");
        UserProfileImage userProfileImage;
        final GalleryItemViewHolder galleryViewHolder;
        switch (getItemViewType(position)) {
            case (ITEM_VIEW_TYPE_HEADER):
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                if (headerText != null) {
                    headerViewHolder.setHeader(headerText);
                }
                break;
            case (ITEM_VIEW_TYPE_FOOTER):
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                int bottomPad = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_content_tile_background_corner_radius);

                footerViewHolder.itemView.setPadding(0, 0, 0, bottomPad);

                break;
            case (ITEM_VIEW_TYPE_SPACE):
                galleryViewHolder = (GalleryItemViewHolder) holder;
                // The spacer stays in the layout as an invisible slot that keeps its size, while
                // every control inside it is hidden and the click handler is removed.
                galleryViewHolder.itemView.setVisibility(View.INVISIBLE);
                galleryViewHolder.loadingAnimationView.setVisibility(View.GONE);
                galleryViewHolder.imageView.setOnClickListener(null);
                galleryViewHolder.imageView.setVisibility(View.GONE);
                galleryViewHolder.badgeView.setVisibility(View.GONE);
                galleryViewHolder.avatarOverlayView.setVisibility(View.GONE);
                galleryViewHolder.toggleAvatarButton.setVisibility(View.GONE);
                galleryViewHolder.setCoverButton.setVisibility(View.GONE);
                galleryViewHolder.primaryIconView.setVisibility(View.GONE);
                galleryViewHolder.removeButton.setVisibility(View.GONE);
                break;
            case (ITEM_VIEW_TYPE_ADD):
                galleryViewHolder = (GalleryItemViewHolder) holder;
                galleryViewHolder.loadingAnimationView.setVisibility(View.GONE);
                galleryViewHolder.badgeView.setVisibility(View.GONE);
                galleryViewHolder.avatarOverlayView.setVisibility(View.GONE);
                galleryViewHolder.toggleAvatarButton.setVisibility(View.GONE);
                galleryViewHolder.setCoverButton.setVisibility(View.GONE);
                galleryViewHolder.primaryIconView.setVisibility(View.GONE);
                galleryViewHolder.removeButton.setVisibility(View.GONE);
                // Adds a ripple over the add icon so the tap gives visual feedback. It routes to
                // onAddClick.
                galleryViewHolder.imageView.setForeground(AppCompatResources.getDrawable(MyApplication.getInstance(), R.drawable.ripple_dark));
                galleryViewHolder.imageView.setImageResource(R.drawable.ic_gallery_add_image);
                galleryViewHolder.imageView.setOnClickListener(this::onAddClick);
                break;
            case (ITEM_VIEW_TYPE_MAIN_IMAGE):
                galleryViewHolder = (GalleryItemViewHolder) holder;
                galleryViewHolder.loadingAnimationView.setVisibility(View.VISIBLE);
                galleryViewHolder.imageView.setVisibility(View.VISIBLE);
                galleryViewHolder.badgeView.setVisibility(View.GONE);
                galleryViewHolder.avatarOverlayView.setVisibility(View.GONE);
                galleryViewHolder.toggleAvatarButton.setVisibility(View.GONE);
                galleryViewHolder.setCoverButton.setVisibility(View.GONE);
                galleryViewHolder.removeButton.setVisibility(View.GONE);
                galleryViewHolder.usernameView.setVisibility(View.GONE);
                MaterialCardView cardView = galleryViewHolder.cardView;
                if (cardView != null) {
                    cardView.setCardElevation(0f);
                }

                // The same header adjustment as in getItemId, applied to the local position before
                // it indexes galleryImages.
                if (hasHeader) {
                    position--; // Adjust for header
                }

                if (galleryImages != null && galleryImages.size() > position && galleryImages.get(position) != null) {
                    galleryViewHolder.usernameView.setText(profile.getUsername());
                    TextView cityView = galleryViewHolder.cityView;
                    if (cityView != null) {
                        cityView.setText(profile.getCity());
                    }
                    if (galleryViewHolder.ageView != null) {
                        String ageText = MyApplication.getInstance().getResources().getString(R.string.age_in_years, profile.getAge());
                        galleryViewHolder.ageView.setText(ageText);
                    }
                    UserProfileImage mainImage = galleryImages.get(position);
                    // Profiles with a specific fixed slug get no tap handler on the main image.
                    if (!"tindoo-help".equals(profile.getSlug())) {
                        galleryViewHolder.imageView.setOnClickListener(view -> onImageClick(mainImage, view));
                    }
                    DataCachingManager.getInstance().isCurrentUserSlug(profile.getSlug());

                    // Older devices get a static placeholder instead of the loading animation
                    if (Build.VERSION.SDK_INT <= 25 && MyApplication.getInstance().isLowMemoryDevice()) {
                        if (galleryViewHolder.loadingAnimationView.getDrawable() instanceof LottieDrawable) {
                            if (((LottieDrawable) galleryViewHolder.loadingAnimationView.getDrawable()).getComposition() != null) {
                                ((LottieDrawable) galleryViewHolder.loadingAnimationView.getDrawable()).clearComposition();
                            }
                            galleryViewHolder.loadingAnimationView.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                        }
                    } else if (!galleryViewHolder.loadingAnimationView.isAnimating()) {
                        galleryViewHolder.loadingAnimationView.setAnimation(R.raw.loading_skeleton_fill_v1);
                        galleryViewHolder.loadingAnimationView.playAnimation();
                    }
                    galleryViewHolder.loadingAnimationView.setVisibility(View.VISIBLE);

                    int fullWidth = ImageHelper.getInstance().getDisplayWidth(ImageWidthIdentifier.FULL_DISPLAY_WIDTH);

                    // Loads the image at full display width. The loading animation view is passed
                    // along with the image load.
                    ImageHelper.getInstance().displayImageInImageView2(mainImage.getUrl(), fullWidth, true, false, false, 0, galleryViewHolder.imageView, R.color.lov_color_redesign_deactivated, null, galleryViewHolder.loadingAnimationView, null, profile.getGenderIdentifier());
                    // The badge is shown only when Utils.shouldShowBadge allows it and the slug is
                    // not the help slug. Otherwise it stays hidden as set at the top of this
                    // branch.
                    if (Utils.shouldShowBadge(profile) && !DataCachingManager.isHelpSlug(profile.getSlug())) {
                        galleryViewHolder.badgeView.setVisibility(View.VISIBLE);
                    }
                    galleryViewHolder.primaryIconView.setVisibility(View.GONE);
                    View detailsView = galleryViewHolder.detailsView;
                    if (detailsView != null) {
                        detailsView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                // Regular image tiles. Visibility is reset at the start of this branch because
                // holders are shared with the add and spacer types, which hide these views.
                galleryViewHolder = (GalleryItemViewHolder) holder;
                galleryViewHolder.loadingAnimationView.setVisibility(View.VISIBLE);
                galleryViewHolder.imageView.setVisibility(View.VISIBLE);
                galleryViewHolder.badgeView.setVisibility(View.GONE);
                galleryViewHolder.removeButton.setVisibility(View.GONE);


                if (hasHeader) {
                    position--; // Adjust for header
                }

                if (galleryImages != null && galleryImages.size() > position) {
                    userProfileImage = galleryImages.get(position);
                    if (userProfileImage != null) {
                        // Tapping the image reports its id and hidden flag through onToggleHidden.
                        // Profiles with the fixed slug get no tap handler here.
                        if(!"tindoo-help".equals(profile.getSlug())){
                            galleryViewHolder.imageView.setOnClickListener(view -> onToggleHidden(userProfileImage, view));
                        }
                        // The owner of the profile gets the avatar toggle and cover buttons. Other
                        // viewers instead get a remove button, except on the fixed-slug profile.
                        if (DataCachingManager.getInstance().isCurrentUserSlug(profile.getSlug())) {
                            // If the profile belongs to the current user

                            //Hide the primary icon
                            galleryViewHolder.primaryIconView.setVisibility(View.GONE);

                            // Set up the avatar and cover controls
                            galleryViewHolder.toggleAvatarButton.setVisibility(View.VISIBLE);
                            galleryViewHolder.toggleAvatarButton.setOnClickListener(view -> onToggleAvatar(userProfileImage, view));
                            galleryViewHolder.setCoverButton.setVisibility(View.VISIBLE);
                            galleryViewHolder.setCoverButton.setOnClickListener(view -> onSetCover(userProfileImage, view));

                            // The toggle button's icon and background colour show which way it
                            // acts. The minus icon and remove colour mean the image is already an
                            // avatar, and the plus icon and add colour mean it is not. The overlay
                            // is hidden in both cases.
                            if (userProfileImage.isAvatar()) {

                                // Hide the avatar overlay and show the remove-avatar action
                                galleryViewHolder.avatarOverlayView.setVisibility(View.GONE);
                                galleryViewHolder.toggleAvatarButton.setImageResource(R.drawable.ic_portrait_minus);
                                int color = ResourcesCompat.getColor(MyApplication.getInstance().getResources(),
                                        R.color.lov_color_gallery_item_toggle_avatar_remove_btn_color, null);
                                galleryViewHolder.toggleAvatarButton.setCustomBackgroundColor(color);
                            }else {
                                // Show the add-avatar action
                                galleryViewHolder.toggleAvatarButton.setImageResource(R.drawable.ic_portrait_plus);
                                int color = ResourcesCompat.getColor(MyApplication.getInstance().getResources(),
                                        R.color.lov_color_gallery_item_toggle_avatar_add_btn_color, null);
                                galleryViewHolder.toggleAvatarButton.setCustomBackgroundColor(color);
                                // Hide avatar_overlay
                                galleryViewHolder.avatarOverlayView.setVisibility(View.GONE);
                            }
                        }else{
                            // Hide all control buttons if the profile does not belong to the current user
                            galleryViewHolder.avatarOverlayView.setVisibility(View.GONE);
                            galleryViewHolder.toggleAvatarButton.setVisibility(View.GONE);
                            galleryViewHolder.setCoverButton.setVisibility(View.GONE);
                            galleryViewHolder.primaryIconView.setVisibility(View.GONE);
                            if("tindoo-help".equals(profile.getSlug())){
                                galleryViewHolder.removeButton.setVisibility(View.GONE);
                            }else {
                                galleryViewHolder.removeButton.setVisibility(View.VISIBLE);
                                galleryViewHolder.removeButton.setOnClickListener(view -> onRemoveImage(userProfileImage, view));
                            }
                        }

                        // Grid tiles load at half the display width, which matches a two-column
                        // layout.
                        int imageWidth = ImageHelper.getInstance().getDisplayWidth(ImageWidthIdentifier.HALF_DISPLAY_WIDTH);

                        ImageHelper.getInstance().displayImageInImageView2(userProfileImage.getUrl(), imageWidth, true, false, false, 0, galleryViewHolder.imageView, R.color.lov_color_redesign_deactivated, null, galleryViewHolder.loadingAnimationView, null, null);
                    } else {
                        Logger2.log("UserProfileRedesignedGalleryAdapter", "userProfileImage null");
                    }
                } else {

                    // Reached when the adapter count reports a position beyond the current list.
                    // This can happen while a deferred shrink from getItemCount is still pending.
                    Logger2.log("UserProfileRedesignedGalleryAdapter", "_sortedGallery size error. listPosition: " + position);

                }
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Logger2.log("UserProfileRedesignedGalleryAdapter", "userProfileGalleryDebug:     UserProfileRedesignedGalleryAdapter - onCreateViewHolder()");
        RecyclerView.ViewHolder vh;

        // The header and footer get their own layouts. Every other view type, including the add
        // tile and the spacer, uses the gallery item layout, so those holders can be recycled
        // among those types.
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            Logger2.log("UserProfileRedesignedGalleryAdapter", "userProfileGalleryDebug:     UserProfileRedesignedGalleryAdapter - onCreateViewHolder() - viewType = ITEM_VIEW_TYPE_HEADER");
            View headerItemLayout = LayoutInflater.from( MainActivity.getInstance() ).inflate( R.layout.list_header_item_without_background, parent, false );
            vh = new HeaderViewHolder( headerItemLayout );
        } else if (viewType == ITEM_VIEW_TYPE_FOOTER) {
            Logger2.log("UserProfileRedesignedGalleryAdapter", "userProfileGalleryDebug:     UserProfileRedesignedGalleryAdapter - onCreateViewHolder() - viewType = ITEM_VIEW_TYPE_FOOTER");
            View footerItemLayout = LayoutInflater.from( MainActivity.getInstance() ).inflate( R.layout.list_footer_item, parent, false );
            vh = new FooterViewHolder( footerItemLayout );
        } else {
            Logger2.log("UserProfileRedesignedGalleryAdapter", "userProfileGalleryDebug:     UserProfileRedesignedGalleryAdapter - onCreateViewHolder() - viewType = NORMAL");
            ViewGroup galleryItemLayout = (ViewGroup) LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.userprofile_redesigned_gallery_item, parent, false);
            vh = new GalleryItemViewHolder(galleryItemLayout);
        }

        return vh;
    }

    /**
     * Changes the spacer calculation but does not notify. Set it before the adapter is attached,
     * or refresh afterwards.
     */
    public void setPairedSlotEnabled(boolean pairedSlotEnabled) {
        this.pairedSlotEnabled = pairedSlotEnabled;
    }

    public void updateUserProfile(@NonNull UserProfile newProfile) {

        // showAvatars is recomputed before the list is rebuilt, so that buildImageList filters
        // avatars according to the new profile's owner.
        this.showAvatars = DataCachingManager.getInstance().isCurrentUserSlug(newProfile.getSlug());

        ArrayList<UserProfileImage> srcList = buildImageList(newProfile);

        boolean notify = false;
        // A full refresh is skipped only when the old list is non-empty, has the same length,
        // every element is equal in order, and the city is unchanged. An empty old list always
        // refreshes.
        if(this.galleryImages != null && this.galleryImages.size() > 0 && this.galleryImages.size() == srcList.size()) {
            // Compare the lists to determine if each key-value pair is the same
            for (int i = 0; i < this.galleryImages.size(); i++) {
                if (this.galleryImages.get(i) == null || srcList.get(i) == null || !this.galleryImages.get(i).equals(srcList.get(i))) {
                    Logger2.log("UserProfileRedesignedGalleryAdapter", "updateUserProfile notify item is not the same");
                    notify = true;
                    break;
                }
            }

            // The city is compared as well because it is shown in the main image tile even when no
            // image changed. A null old city never triggers the refresh.
            notify = (notify || this.profile != null && this.profile.getCity() != null && !this.profile.getCity().equals(newProfile.getCity()));
        } else {
            Logger2.log("UserProfileRedesignedGalleryAdapter", "updateUserProfile lists are not the same. notify? " + notify);
            notify = true;
        }

        // The profile and list are replaced before notifying, so the rebind that follows reads the
        // new data.
        this.profile = newProfile;
        this.galleryImages = srcList;
        if (notify) {
            notifyDataSetChanged();
        }
    }

}
