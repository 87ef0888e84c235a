/*
 * Shows one user's photos as a large main image above a horizontal thumbnail strip, where a pinch
 * drives a MotionLayout between a collapsed and an expanded image, and, once the image is
 * expanded, touches also go to a pan-and-zoom helper. The profile, its slug and the selected image
 * id are shared state; refreshViews rebuilds the adapter binding, loads the selected image and
 * sets the editing buttons from that state. onResume loads the profile from the cache or requests
 * it, refreshes, and registers three local broadcast receivers plus click and touch listeners,
 * which onPause removes again. Those receivers, thumbnail taps and the action buttons mostly lead
 * back into refreshViews or into navigation, while a separate block receiver stays registered from
 * onCreateView to onDestroyView.
 */
package ui.photogallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundImageButton;
import com.example.myapp.UserInterface.Shared.MyLinearLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.constants.Identifiers.ImageWidthIdentifier;
import app.notifications.MyNotificationManager;
import app.ui.adapter.ChatGalleryAdapter;
import app.userprofile.GalleryItemListener;
import app.userprofile.UserProfileRedesignedFragment;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import zoom.PhotoZoomHelper;

import dating.tindoo.app.R;

import java.util.HashMap;

/**
 * Hidden, avatar, delete and verification actions are offered only when userSlug is the current
 * user's own slug; for other profiles only closing and browsing work.
 */
public class PhotoGalleryFragment extends BaseFragment {
    /**
     * Read from the param1 argument, or taken from the current user by
     * ownUserDetailsUpdateReceiver while still null; every own-profile check compares this value.
     */
    private String userSlug;
    /**
     * Set from the param2 argument or by thumbnail taps, and replaced by the avatar or first
     * gallery image when it matches no gallery item; zero hides all editing buttons.
     */
    private int imageId;
    private UserProfile userProfile;
    private UserProfileImage selectedImage;

    private View rootView;

    private MotionLayout motionLayout;

    private CustomBackgroundImageButton closeButton;
    private CustomBackgroundImageButton toggleHiddenButton;
    private CustomBackgroundImageButton toggleAvatarButton;
    private CustomBackgroundImageButton deleteButton;
    private CustomBackgroundImageButton checkedIndicatorButton;
    public LottieAnimationView loadingAnimationView;

    private ImageView mainImageView;
    private View scaleTouchView;
    private PhotoZoomHelper zoomHelper;

    private MyRecyclerView galleryRecyclerView;
    private ChatGalleryAdapter galleryAdapter;
    private MyLinearLayoutManager layoutManager;

    /**
     * One-shot flag: it starts true so the first refresh scrolls the strip to the selected
     * thumbnail, is cleared after that scroll, and is set again when the own gallery shrinks.
     */
    private boolean smoothScrollToPosition = true;
    /**
     * Starts at -1 so the first own-profile update can never count as a shrink, since any new
     * count of zero or more is not below -1.
     */
    private int itemCount = -1;
    private int currentImageId;

    /**
     * Filled once after the first layout: the collapsed image height, and the extra height the
     * image can grow by before it fills the root view.
     */
    private float imageViewHeightRange;
    private int minImageViewHeight = 0;
    /**
     * Image height at the start of the current pinch; onScale multiplies it by the detector's
     * scale factor.
     */
    private int lastFixedImageViewHeight = 0;

    /**
     * Set by blockUserReceiver when leaving the blocked profile could not happen right away;
     * onResume then retries and skips its normal loading.
     */
    private boolean blockUpdatePending;

    /**
     * Does nothing unless the adapter is created and attached, because before that indexOfImage
     * and the scroll would refer to an empty or different list.
     */
    private void updateSelectedUserImage() {
        if (layoutManager == null|| galleryAdapter == null || galleryRecyclerView == null || galleryRecyclerView.getAdapter() != galleryAdapter) {
            return;
        }
        int index = galleryAdapter.indexOfImage(imageId);

        // The scroll runs only once per arming of the flag, so refreshes from later thumbnail taps
        // do not yank the strip back.
        if (smoothScrollToPosition) {
            Logger2.log("PhotoGalleryFragment", "updateSelectedUserImage. smoothScrollToPositionAtStart " + index);
            layoutManager.smoothScrollToPosition(galleryRecyclerView, null, index);
            smoothScrollToPosition = false;
        }
    }

    private void selectImageFromGallery() {
        // An empty gallery, or one whose first entry is null or has no positive id, leaves
        // selectedImage unchanged.
        if (userProfile == null || userProfile.getGallery() == null || userProfile.getGallery().length <= 0 || userProfile.getGallery()[0] == null || userProfile.getGallery()[0].getImageId() <= 0) {
            return;
        }
        selectedImage = null;
        // Linear search by id; the first match wins if ids repeat.
        for (UserProfileImage item : userProfile.getGallery()) {
            if (imageId == item.getImageId()) {
                selectedImage = item;
                break;
            }
        }

        // When imageId is not in the gallery, for example after that image was deleted, the avatar
        // is shown instead and imageId is synced to it so the buttons act on the avatar.
        if (selectedImage == null) {
            selectedImage = userProfile.getAvatarImage();
            imageId = userProfile.getAvatarImage().getImageId();
        }

        if (smoothScrollToPosition) {
            // Defers the strip scroll by 600 ms instead of running it inside this refresh;
            // updateSelectedUserImage then clears the flag itself.
            mainImageView.postDelayed(this::updateSelectedUserImage, 600);
        }
    }

    /**
     * Shared by the close button and the four editing buttons; it dispatches on the clicked view
     * id.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        private static void deletePhoto(UserProfileImage image) {
            // Runs only from the confirmation prompt's positive callback built below, never
            // directly from a click.
            DataService.getInstance().loadProfileImage(image);
        }

        @Override
        public void onClick(View v) {
            // Closing is allowed for any profile; every other id is ignored unless the slug
            // belongs to the current user.
            if (v.getId() == R.id.photo_gallery_fragment_close_btn) {
                ViewManager.getInstance().goBackOnce();
            }
            else if (DataCachingManager.getInstance().isCurrentUserSlug(userSlug)) {
                if (v.getId() == R.id.photo_gallery_fragment_toggle_hidden_btn) {
                    if (selectedImage != null) {
                        // Both toggles flip the current state of the selected image; the result
                        // arrives later through ownUserDetailsUpdateReceiver, which refreshes the
                        // buttons.
                        if (selectedImage.isHidden()) {
                            DataService.getInstance().removeHiddenImage(imageId);
                        }
                        else {
                            DataService.getInstance().requestSetImageHidden(imageId);
                        }
                    }
                }
                else if (v.getId() == R.id.photo_gallery_fragment_toggle_avatar_btn) {
                    if (selectedImage != null) {
                        if (selectedImage.isAvatar()) {
                            DataService.getInstance().removeImageAvatar();
                        }
                        else {
                            DataService.getInstance().requestSetImageAvatar(imageId);
                        }
                    }
                }
                else if (v.getId() == R.id.photo_gallery_fragment_delete_btn) {
                    if (selectedImage != null) {
                        // Captures the image at tap time, so the prompt's callback targets that
                        // image even if another thumbnail is picked while the prompt is open.
                        final UserProfileImage image = selectedImage;
                        Runnable onPositiveCallback = () -> deletePhoto(image);
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().deletePicPromptArgs(image.getUrl(), userProfile, onPositiveCallback, null);
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                    }
                }
                else if (v.getId() == R.id.photo_gallery_fragment_checked_indicator_btn) {
                    if (selectedImage != null) {
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().picPendingVerificationArgs(selectedImage.getUrl());
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                    }
                }
            }

            // Haptic feedback fires for every click, including ones ignored for foreign profiles.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };

    /**
     * Built on the application context so it can exist as a field before the fragment has a view;
     * touches reach it through onGalleryTouch.
     */
    private final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(MyApplication.getInstance(), new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            Logger2.log("PhotoGalleryFragment", "scaleGestureDebug1:      onScale() - minImageViewHeight = " + minImageViewHeight + " - imageViewHeightRange = " + imageViewHeightRange + " - lastFixedImageViewHeight = " + lastFixedImageViewHeight + " - scaleGestureDetector.getScaleFactor() = " + detector.getScaleFactor());
            // Both can be null before the first refresh or after the view is destroyed; the
            // gesture is then ignored.
            if (motionLayout == null || zoomHelper == null) {
                return false;
            }

            // Pinches are cut short when growing an already expanded layout, when shrinking an
            // already collapsed one, or when shrinking while the image is zoomed in, which leaves
            // that case to the zoom helper. Calling onScaleBegin re-reads the current height as
            // the new baseline, and returning true lets the detector restart its scale factor from
            // here.
            if ((detector.getScaleFactor() > 1.0f && motionLayout.getProgress() == 1.0f) || (detector.getScaleFactor() < 1.0f && (motionLayout.getProgress() == 0.0f || zoomHelper.getScale() > 1.0f))) {
                // Abort the scale gesture
                onScaleBegin(detector);

                return true;
            }

            // Example: collapsed height 600, root height 1800, so the range is 1200; a pinch from
            // 600 with factor 1.5 gives 900 and progress (900 - 600) / 1200 = 0.25, clamped to
            // 0..1.
            final float newImageViewHeight = lastFixedImageViewHeight * detector.getScaleFactor();
            final float newProgress = Math.max(0.0f, Math.min(1.0f, (newImageViewHeight - minImageViewHeight) / imageViewHeightRange));
            motionLayout.setProgress(newProgress);

            Logger2.log("PhotoGalleryFragment", "scaleGestureDebug1:      onScale() - newImageViewHeight = " + newImageViewHeight + " - newProgress = " + newProgress);

            // Returning false makes the detector keep measuring from the last handled event, so
            // the factor stays relative to the baseline set in onScaleBegin.
            return false;
        }

        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            Logger2.log("PhotoGalleryFragment", "scaleGestureDebug1:      onScaleBegin() - scaleGestureDetector.getScaleFactor() = " + detector.getScaleFactor());
            lastFixedImageViewHeight = mainImageView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            Logger2.log("PhotoGalleryFragment", "scaleGestureDebug1:      onScaleEnd() - scaleGestureDetector.getScaleFactor() = " + detector.getScaleFactor());
            // Stores the final height so the next pinch starts from the size the image actually
            // has.
            lastFixedImageViewHeight = mainImageView.getHeight();

            // A layout left between the two ends snaps: below 0.35 it goes back to collapsed,
            // otherwise to expanded; the 0.25 from the example above would collapse.
            if (motionLayout.getProgress() < 1.0f && motionLayout.getProgress() > 0.0f) {
                if (motionLayout.getProgress() < 0.35f) {
                    motionLayout.transitionToStart();
                }
                else {
                    motionLayout.transitionToEnd();
                }
            }
        }
    });

    /**
     * Handles the end of an own-profile update, such as hiding, avatar or delete actions, by
     * reloading the current user and choosing which image to show.
     */
    private final BroadcastReceiver ownUserDetailsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("PhotoGalleryFragment", "galleryDebug:    _handleOwnUserDetailsUpdateFinished - onReceive()");

            // Skips work while the activity finishes or the fragment is being removed, because
            // refreshViews and the navigation below need live views.
            if (getActivity() == null || getActivity().isFinishing() || isRemoving()) {
                return;
            }

            Logger2.log("PhotoGalleryFragment", "galleryDebug:    _handleOwnUserDetailsUpdateFinished - is not shutting down");

            // A gallery opened for another user ignores own-profile updates; with no slug yet, the
            // fragment takes on the current user.
            if (userSlug != null && (DataCachingManager.getInstance().getCurrentUser() == null || !DataCachingManager.getInstance().isCurrentUserSlug(userSlug))) {
                return;
            }

            userProfile = DataCachingManager.getInstance().getCurrentUser();
            if (userProfile != null) {
                userSlug = userProfile.getSlug();
                int newItemCount = 0;
                if (userProfile.getGallery() != null && userProfile.getGallery().length > 0) {
                    newItemCount = userProfile.getGallery().length;
                }
                // A smaller gallery means an image was removed: with 4 known items and 3 new ones
                // this is true, so the flag is set again and the first gallery image becomes the
                // selection.
                boolean smoothScrollToPositionAtStart = newItemCount < itemCount;
                // The flag is only ever set here, never cleared, so a scroll that is still pending
                // survives an update where the gallery did not shrink.
                if (!smoothScrollToPosition) {
                    smoothScrollToPosition = smoothScrollToPositionAtStart;
                }

                Logger2.log("PhotoGalleryFragment", "galleryDebug:    _handleOwnUserDetailsUpdateFinished old itemCount: " + itemCount + " newItemCount: " + newItemCount + " smoothScrollToPosition? " + smoothScrollToPosition + " avatar: " + userProfile.getAvatarImageUrl(true) + " first imageID: " + ((userProfile.getGallery() != null && userProfile.getGallery().length > 0 && userProfile.getGallery()[0] != null) ? userProfile.getGallery()[0].getImageId() : -1));

                // Stored before the checks below so the next update compares against this count.
                itemCount = newItemCount;

                if (smoothScrollToPositionAtStart && userProfile.getGallery() != null && userProfile.getGallery().length > 0 && userProfile.getGallery()[0] != null && userProfile.getGallery()[0].getImageId() != 0) {
                    imageId = userProfile.getGallery()[0].getImageId();
                } else {

                    // With no avatar URL and either no gallery or a single entry without an id,
                    // there is nothing left to show, so the screen closes instead of refreshing.
                    if (userProfile.getAvatarImageUrl(true) == null && (userProfile.getGallery() == null || userProfile.getGallery().length <= 0 || (userProfile.getGallery().length == 1 && (userProfile.getGallery()[0] == null || userProfile.getGallery()[0].getImageId() == 0)))) {
                        // No avatar available and no other images visible in gallery
                        ViewManager.getInstance().goBackOnce();

                        return;
                    }
                }
            }

            refreshViews();
        }
    };

    /**
     * Reacts to cached full-details changes; the data extra, when it is a String, names the
     * changed slug, and when absent the change is treated as relevant.
     */
    private final BroadcastReceiver userProfileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("PhotoGalleryFragment", "galleryDebug:    _handleUserProfileChanged - onReceive");
            // Requires a known slug, because a profile with no slug cannot be looked up in the
            // cache.
            if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || userSlug == null) {
                return;
            }

            String data = null;
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data") && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String) {
                data = (String)intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            }

            if (data == null || userSlug.equals(data)) {
                UserProfile tmpUserProfile = DataCachingManager.getInstance().getFullDetailsProfile(userSlug);
                // When the cache has no details yet, it asks for them and waits for the next
                // broadcast rather than refreshing with stale data.
                if (tmpUserProfile == null) {
                    // Request an update to the cached user profile
                    DataService.getInstance().requestProfileDetails(userSlug, false);
                    return;
                }
                else {
                    Logger2.log("PhotoGalleryFragment", "galleryDebug:    _handleUserProfileChanged - valid update received");
                    userProfile = tmpUserProfile;
                }

                refreshViews();
            }
        }
    };

    /**
     * Stops the global loading indicator when a profile-details request fails, so a failed request
     * from this screen does not leave it spinning.
     */
    private final BroadcastReceiver requestErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestIdentifier request = (RequestIdentifier)intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
            if (request == RequestIdentifier.UserProfileDetails || request == RequestIdentifier.UserProfileUsingApiKey) {
                ViewManager.getInstance().hideLoadingSymbol2();
            }
        }
    };

    /**
     * Called at the end of onResume and paired with unregisterReceivers in onPause, so broadcasts
     * and clicks are handled only while the fragment is resumed.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(ownUserDetailsUpdateReceiver, new IntentFilter("NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(userProfileChangedReceiver, new IntentFilter("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(requestErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

        closeButton.setOnClickListener(buttonClickListener);
        // Prefers the stored slug and falls back to the loaded profile's slug when deciding
        // whether the editing buttons get a listener.
        String slug = userSlug != null ? userSlug : (userProfile != null ? userProfile.getSlug() : null);
        if (slug != null && DataCachingManager.getInstance().isCurrentUserSlug(slug)) {
            toggleHiddenButton.setOnClickListener(buttonClickListener);
            toggleAvatarButton.setOnClickListener(buttonClickListener);
            deleteButton.setOnClickListener(buttonClickListener);
            checkedIndicatorButton.setOnClickListener(buttonClickListener);
        }

        // The transparent overlay view receives all touches on the image area and forwards them to
        // the pinch handling.
        scaleTouchView.setOnTouchListener((v, event) -> onGalleryTouch(v, event));
    }

    /**
     * Removes every listener, including ones that registerReceivers did not set for foreign
     * profiles; setting null on those is harmless.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(ownUserDetailsUpdateReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(userProfileChangedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestErrorReceiver);

        closeButton.setOnClickListener(null);
        toggleHiddenButton.setOnClickListener(null);
        toggleAvatarButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        checkedIndicatorButton.setOnClickListener(null);
        scaleTouchView.setOnTouchListener(null);
    }

    /**
     * Does nothing without a profile; otherwise it re-binds the thumbnail strip, resolves the
     * selected image, loads it and updates the editing buttons, in that order.
     */
    private void refreshViews() {
        if (userProfile == null) {
            return;
        }
        if (galleryRecyclerView != null) {
            // The adapter is created once per view and then only given the new profile, which
            // keeps the strip's scroll position across updates.
            if (galleryAdapter == null) {
                GalleryItemListener galleryItemListener = (imageId, isChecked) -> onImageSelected(imageId, isChecked);
                galleryAdapter = new ChatGalleryAdapter(userProfile, galleryItemListener);
            }
            // After onDestroyView the recycler view is new, so the adapter has to be attached
            // again.
            if (galleryRecyclerView.getAdapter() != galleryAdapter) {
                galleryRecyclerView.setAdapter(galleryAdapter);
            }
            galleryAdapter.updateProfile(userProfile);
        }

        // Must run after the adapter update, because the scroll it schedules looks up the image
        // index in the adapter.
        selectImageFromGallery();

        if (selectedImage != null) {
            currentImageId = selectedImage.getImageId();
        }

        // Image loading and zoom setup need a live activity and an attached fragment; the button
        // states below are set either way.
        if (MainActivity.getInstance().isActivityAlive() && !isDetached() && !isRemoving()) {
            if (zoomHelper == null) {
                zoomHelper = new PhotoZoomHelper(mainImageView);
            }
            zoomHelper.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // On API 25 and lower, low-memory devices get a static placeholder instead of the
            // Lottie animation, and any loaded composition is cleared first.
            if (Build.VERSION.SDK_INT <= 25 && MyApplication.getInstance().isLowMemoryDevice()) {
                if (loadingAnimationView.getDrawable() instanceof LottieDrawable) {
                    if (((LottieDrawable)loadingAnimationView.getDrawable()).getComposition() != null) {
                        ((LottieDrawable)loadingAnimationView.getDrawable()).clearComposition();
                    }
                    loadingAnimationView.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                }
            }
            else {
                if (!loadingAnimationView.isAnimating()) {
                    loadingAnimationView.setAnimation(R.raw.loading_skeleton_fill_v1);
                    loadingAnimationView.playAnimation();
                }
            }
            // Fades the loading view back in, as it may have been faded out by an earlier image
            // load.
            loadingAnimationView.animate().alpha(1).setListener(null).start();
            loadingAnimationView.setVisibility(View.VISIBLE);

            if (selectedImage != null) {
                int imageWidthToUseForFullImages = ImageHelper.getInstance().getDisplayWidth(ImageWidthIdentifier.FULL_DISPLAY_WIDTH);
                boolean ignoreCacheForFullImage = false;
                // Loads the selected image at full display width into mainImageView, with
                // loadingAnimationView passed to the loader while the image is fetched.
                ImageHelper.getInstance().displayImageInImageView2(selectedImage.getUrl(), imageWidthToUseForFullImages, true, false, ignoreCacheForFullImage, 0, mainImageView, R.color.lov_color_redesign_deactivated, null, loadingAnimationView, new ImageHelper.ImageLoadListener() {
                    @Override
                    public void onError(Exception exception) {
                        // Do nothing
                    }

                    @Override
                    public void onSuccess() {
                        // A newly loaded image starts unzoomed; the zoom helper may already be
                        // gone if the view was destroyed meanwhile.
                        if (zoomHelper != null) {
                            zoomHelper.resetZoom();
                        }
                    }
                }, null);
            }
        }

        // Set the images and visibility of the buttons
        if (DataCachingManager.getInstance().isCurrentUserSlug(userSlug) && imageId != 0) {
            deleteButton.setVisibility(View.VISIBLE);
            // The avatar cannot be hidden, so its hide button is removed and the avatar button
            // switches to its remove form; a hidden image in turn cannot become the avatar.
            if (selectedImage != null && selectedImage.isAvatar()) {
                toggleHiddenButton.setVisibility(View.INVISIBLE);
                toggleAvatarButton.setImageResource(R.drawable.ic_portrait_minus);
                int bgColor = ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_gallery_item_toggle_avatar_remove_btn_color, null);
                toggleAvatarButton.setCustomBackgroundColor(bgColor);
            }
            else {
                toggleHiddenButton.setVisibility(View.VISIBLE);
                toggleAvatarButton.setImageResource(R.drawable.ic_portrait_plus);
                int bgColor = ResourcesCompat.getColor(MyApplication.getInstance().getResources(), R.color.lov_color_gallery_item_toggle_avatar_add_btn_color, null);
                toggleAvatarButton.setCustomBackgroundColor(bgColor);
                if (selectedImage != null && selectedImage.isHidden()) {
                    toggleAvatarButton.setVisibility(View.INVISIBLE);
                    toggleHiddenButton.setImageResource(R.drawable.ic_visibility_true);
                }
                else {
                    toggleAvatarButton.setVisibility(View.VISIBLE);
                    toggleHiddenButton.setImageResource(R.drawable.ic_visibility_false);
                }
            }
        }
        else {
            // Foreign profiles, or an own profile with no image id, show none of the editing
            // buttons.
            toggleHiddenButton.setVisibility(View.INVISIBLE);
            toggleAvatarButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pan and zoom are handled only while the layout is at least partly expanded; at progress 0
     * only the pinch that expands the layout is processed.
     */
    private boolean onGalleryTouch(View view, MotionEvent motionEvent) {
        Logger2.log("PhotoGalleryFragment", "scaleGestureDebug:      onTouch() - motionEvent = " + motionEvent.getAction());
        if (motionLayout.getProgress() > 0) {
            zoomHelper.onTouch(mainImageView, motionEvent);
        }
        // The detector's result becomes the touch listener's return value, so the overlay consumes
        // the event only when the detector does.
        return scaleGestureDetector.onTouchEvent(motionEvent);
    }

    private void requestGalleryAccess() {
        // Opens the chat with the profile's owner; passed as the callback of the gallery-request
        // notification.
        Utils.openChatPage(userProfile.getSlug(), userProfile.getUsername());
    }

    /**
     * Called by the adapter for thumbnail taps; isChecked, as passed by the adapter, decides
     * whether the gallery lock status of a foreign profile has to be consulted.
     */
    private void onImageSelected(int imageId, boolean isChecked) {
        // Set the image for the preview area
        if (DataCachingManager.getInstance().isCurrentUserSlug(userSlug) || !isChecked) {
            if (this.imageId != imageId) {
                this.imageId = imageId;
                refreshViews();
            }
        }
        else {
            // For a foreign profile the hidden gallery status decides: VISIBLE shows the image,
            // REQUEST shows it and offers a chat, and any other status starts the unlock flow
            // without changing the selection.
            switch (userProfile.getHiddenGalleryStatusIdentifier()) {
                case VISIBLE:
                    if (this.imageId != imageId) {
                        this.imageId = imageId;
                        refreshViews();
                    }
                    break;
                case REQUEST:
                    if (this.imageId != imageId) {
                        this.imageId = imageId;
                        refreshViews();
                    }

                    // The notification's callback opens the chat with the profile's owner through
                    // requestGalleryAccess.
                    HashMap<NotificationArgs, Object> galleryAccessRequestArgs = MyNotificationManager.getInstance().getArgsFactory().galleryRequestSentArgs(userProfile, () -> requestGalleryAccess(), true);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, galleryAccessRequestArgs);
                    break;
                default:
                    // Unlocking Process
                    Utils.tryUnlockGallery(userProfile, true);

                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.log("PhotoGalleryFragment", "userProfileDebug:    UserProfileFragment - onCreate");

        Bundle fragmentParms = getArguments();
        // Arguments are read only while no slug is set, so values already held by this instance
        // are not overwritten.
        if (userSlug == null && fragmentParms != null) {
            if (fragmentParms.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
                userSlug = fragmentParms.getString(Identifiers.ParameterKeysIdentifiers.param1.name());
            }
            if (fragmentParms.containsKey(Identifiers.ParameterKeysIdentifiers.param2.name())) {
                imageId = fragmentParms.getInt(Identifiers.ParameterKeysIdentifiers.param2.name());
            }
        }

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns off animations in UserProfileRedesignedFragment while this screen exists;
        // onDestroy turns them back on.
        UserProfileRedesignedFragment.animationsEnabled = false;

        rootView = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        motionLayout = rootView.findViewById(R.id.photo_gallery_fragment_root_ml);
        // Selects the transition that the pinch gesture drives through setProgress.
        motionLayout.setTransition(R.id.fragment_photo_gallery_special_transition_zoomed_out_to_zoomed_in);

        View statusBarTopMargin = rootView.findViewById(R.id.photo_gallery_fragment_status_bar_top_margin);
        if (statusBarTopMargin != null) {
            // A view in the layout is sized to the status bar height, and the close button is
            // shifted by the same amount below.
            statusBarTopMargin.getLayoutParams().height = MainActivity.getInstance().getStatusBarHeight();
        }

        closeButton = rootView.findViewById(R.id.photo_gallery_fragment_close_btn);
        toggleHiddenButton = rootView.findViewById(R.id.photo_gallery_fragment_toggle_hidden_btn);
        toggleAvatarButton = rootView.findViewById(R.id.photo_gallery_fragment_toggle_avatar_btn);
        deleteButton = rootView.findViewById(R.id.photo_gallery_fragment_delete_btn);
        checkedIndicatorButton = rootView.findViewById(R.id.photo_gallery_fragment_checked_indicator_btn);

        loadingAnimationView = rootView.findViewById(R.id.photo_gallery_fragment_loading_lottie_anim_view);
        mainImageView = rootView.findViewById(R.id.photo_gallery_fragment_main_iv);
        scaleTouchView = rootView.findViewById(R.id.photo_gallery_fragment_main_scale_touch_view);
        zoomHelper = null;

        galleryRecyclerView = rootView.findViewById(R.id.photo_gallery_fragment_rv);

        ViewTreeObserver mainImageViewTreeObserver = rootView.getViewTreeObserver();
        // Measures the layout once after the first pass: the collapsed image height and the
        // remaining root height become the pinch range.
        mainImageViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps later layouts, such as those during the
                // transition, from changing the measured values.
                if (rootView.getViewTreeObserver() != null) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                if (mainImageView == null || rootView == null) {
                    return;
                }

                minImageViewHeight = mainImageView.getHeight();
                imageViewHeightRange = rootView.getHeight() - minImageViewHeight;
            }
        });

        closeButton.setTranslationY(MainActivity.getInstance().getStatusBarHeight());

        layoutManager = new MyLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galleryRecyclerView.setLayoutManager(layoutManager);
        // No item animator, so adapter updates apply without item animations.
        galleryRecyclerView.setItemAnimator(null);

        // Registered for the whole view lifetime, unlike the receivers added in onResume, so a
        // block that happens while paused is still noticed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(blockUserReceiver, new IntentFilter("NOTIF_API_Block_Or_Unblock_User_Finished"));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Restores the static flag that onCreateView cleared.
        UserProfileRedesignedFragment.animationsEnabled = true;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each teardown step runs inside the try, and any throwable is reported instead of
        // crashing the teardown.
        try {
            rootView = null;
            closeButton = null;
            toggleHiddenButton = null;
            toggleAvatarButton = null;
            deleteButton = null;
            checkedIndicatorButton = null;
            loadingAnimationView = null;
            mainImageView = null;
            zoomHelper = null;
            // Detaching the adapter and clearing its listener break the links from the strip back
            // to this fragment.
            galleryRecyclerView.setAdapter(null);
            galleryRecyclerView = null;
            layoutManager = null;
            if (galleryAdapter != null) {
                galleryAdapter.clearListener();
                galleryAdapter = null;
            }

            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(blockUserReceiver);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger2.log("PhotoGalleryFragment", "galleryDebug:    onPause()");

        // Matches registerReceivers in onResume.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger2.log("PhotoGalleryFragment", "galleryDebug:    onResume()");

        // A block recorded while paused takes priority: it retries leaving the screen, shows a
        // success notice only if that worked and a profile is known, and skips the normal loading
        // below.
        if (blockUpdatePending) {
            if (ViewManager.getInstance().goBackAfterProfileBlocked2()) {
                if (userProfile != null) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().blockProfileSuccessArgs(userProfile);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                }
            }
            return;
        }

        // Repeats the argument reading from onCreate, which only matters if the slug is still
        // unset at this point.
        Bundle fragmentParms = getArguments();
        if (userSlug == null && fragmentParms != null) {
            if (fragmentParms.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
                userSlug = fragmentParms.getString(Identifiers.ParameterKeysIdentifiers.param1.name());
            }
            if (fragmentParms.containsKey(Identifiers.ParameterKeysIdentifiers.param2.name())) {
                imageId = fragmentParms.getInt(Identifiers.ParameterKeysIdentifiers.param2.name());
            }
        }

        if (userSlug != null) {
            // For the own profile the cached current user is used directly and the item count is
            // recorded for shrink detection in ownUserDetailsUpdateReceiver.
            if (DataCachingManager.getInstance().isCurrentUserSlug(userSlug)) {
                userProfile = DataCachingManager.getInstance().getCurrentUser();
                refreshViews();

                if (userProfile.getGallery() != null && userProfile.getGallery().length > 0) {
                    itemCount = userProfile.getGallery().length;

                    boolean forceRefresh = false;
                    // If any image is not yet checked, the data service connection is refreshed.
                    for (UserProfileImage it : userProfile.getGallery()) {
                        if (!it.isChecked()) {
                            forceRefresh = true;
                            break;
                        }
                    }
                    if (forceRefresh) {
                        DataService.getInstance().refreshConnection();
                    }
                }
            }
            else if (userProfile == null) {
                userProfile = DataCachingManager.getInstance().getFullDetailsProfile(userSlug);
                if (userProfile == null) {
                    // Request an update to the cached user profile
                    DataService.getInstance().requestProfileDetails(userSlug, false);
                    return;
                }

                if (userProfile.getGallery() != null && userProfile.getGallery().length > 0) {
                    itemCount = userProfile.getGallery().length;
                }

                refreshViews();
            }
            else {
                // A foreign profile that is already loaded is only redrawn.
                refreshViews();
            }
        }

        registerReceivers();
    }

    /**
     * Listens for block or unblock results; only a String slug matching this profile and a true
     * boolean extra lead to leaving the screen.
     */
    private final BroadcastReceiver blockUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached()) {
                return;
            }
            if (!intent.hasExtra("FLIRTDS_NOTIF_Param_Data") || !(intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String)) {
                return;
            }
            String slugUserBlocked = (String)intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            if (userSlug == null || !userSlug.equals(slugUserBlocked)) {
                return;
            }
            if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra") && intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false)) {
                // If leaving cannot happen now, the flag defers it to the next onResume.
                if (!ViewManager.getInstance().goBackAfterProfileBlocked2()) {
                    blockUpdatePending = true;
                }
            }
        }
    };
}
