/*
 * Builds and animates one ring of the radar: a background image, a RadarCircleBorderView outline,
 * a FrameLayout holding one round profile image per user, and a title label. setProfiles stores
 * the users and calls initialize, which recreates the image views and stacks the children, or
 * hides the ring when the list is empty. Image loading and tap handlers are posted per image. The
 * owner then calls updateSubviews repeatedly with a scale factor and a fractional rotation; it
 * places at most six images on the upper arc of the ring, chooses their spacing from the ring's
 * scaled width, and counter-scales the images, the title and the border against the scale. Until
 * setProfiles has produced image views, updateSubviews only hides the ring.
 */
package app.radar;

import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.ImageOperations.MyImageView;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RadarCircleView extends ConstraintLayout {
    /**
     * Number of images shown on each side of the selected one; it also offsets selectedIndex from
     * the rounded rotation and places the preview image one slot beyond it.
     */
    private final int segmentCount = 2;

    private final float margin;
    private final float minScale;
    private int selectedIndex = segmentCount;
    private final float circleDiameter;
    private final int circleIndex;
    private final float ringSpacing;
    private final RadarCircleBorderView borderView;
    private final float profileImageSize;
    private float scaleFactor;
    private final FrameLayout segmentsContainer;
    /**
     * Angle between neighbouring images. It is recomputed in each updateSubviews call and never
     * exceeds PI / 3, which is also the value used in the compact mode.
     */
    private float singleSegmentRotationRadians = (float) (Math.PI / 3);
    private final TextView titleView;
    private ArrayList<MyImageView> userImageViews;
    private final ArrayList<UserProfile> userProfiles;

    /**
     * Listener for profile image taps
     */
    @Nullable
    private final OnProfileTapListener profileClickListener;

    /**
     * The radar background image view
     */
    private final ImageView backgroundImage;

    /**
     * Scaled widths at which the images switch from compact mode to interpolated spacing
     * (minScaleWidth) and from interpolated spacing to the fixed chord spacing (maxScaleWidth).
     */
    private final float maxScaleWidth;
    private final float minScaleWidth;

    public RadarCircleView(
            int circleIndex,
            float circleDiameter,
            float profileImageSize,
            float ringSpacing,
            float margin,
            float tappableAreaScale,
            @Nullable OnProfileTapListener profileClickListener) {
        super(MyApplication.getInstance());
        userProfiles = new ArrayList<>();
        scaleFactor = 1;
        setWillNotDraw(false);
        setClipToPadding(false);
        setClipChildren(false);

        this.circleIndex = circleIndex;
        this.circleDiameter = circleDiameter;

        this.profileImageSize = profileImageSize;
        this.ringSpacing = ringSpacing;
        this.margin = margin;

        // Example: diameter 300, ringSpacing 20 and dimensionScale 1 give a minScaleWidth of 340
        // and a maxScaleWidth of 380.
        minScaleWidth = circleDiameter + 2 * ringSpacing * RadarView.dimensionScale; // circle diameter + 2 scaled ring spacings
        maxScaleWidth = circleDiameter + 4 * ringSpacing * RadarView.dimensionScale; // circle diameter + 4 scaled ring spacings

        // Equals tappableAreaScale * dimensionScale / minScaleWidth. Example: 34 * 1 / 340 gives
        // 0.1, the image scale used in compact mode.
        this.minScale = 1 / (minScaleWidth / (tappableAreaScale * RadarView.dimensionScale));

        this.backgroundImage = new ImageView(getContext());
        this.borderView = new RadarCircleBorderView(getContext(), margin);
        this.segmentsContainer = new FrameLayout(getContext());
        this.titleView = new TextView(MyApplication.getInstance());

        this.profileClickListener = profileClickListener;
        // Deliberately tiny, because updateSubviews scales the title by 5 / (scaleFactor *
        // baseScale).
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2.0f);
        this.titleView.setLetterSpacing(0.05f);
        this.titleView.setTextColor(getResources().getColor(R.color.radar_circle_title_textcolor, null));
        this.titleView.setTypeface(this.titleView.getTypeface(), Typeface.BOLD);
    }

    //region Initialization
    private void addUserProfilesToCircle(ArrayList<MyImageView> imageViews) {
        // Does nothing when the list is null or there is no current user. Each view gets a square
        // size if it has none and is appended to the segments container. Removing a view first
        // keeps it from being added to that container twice. Every view starts GONE, so only
        // updateSubviews decides which ones appear.
        Logger2.debug("NewRadarCircle", "radarViewDebug:    NewRadarCircle - _addUserProfilesToCircle() - userProfiles.size" );

        ImageHelper imageHelper = ImageHelper.getInstance();

        if (imageViews != null) {
            if (DataCachingManager.getInstance().getCurrentUser() != null) {
                int index = 0;
                for (MyImageView imageView : imageViews) {
                    // A per-iteration copy of the index, because the posted lambda needs an
                    // effectively final value to pick the matching profile.
                    int i = index;
                    if (imageView.getLayoutParams() == null) {
                        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                                Math.round(profileImageSize),
                                Math.round(profileImageSize));
                        layoutParams.bottomToBottom = LayoutParams.PARENT_ID;

                        imageView.setLayoutParams(layoutParams);
                    }

                    // Loading is posted to the view's queue, so it runs after this loop has
                    // attached the view. Until then the view has no click listener.
                    imageView.post(() -> loadProfileImage(i, imageHelper, imageView));

                    segmentsContainer.removeView(imageView);
                    segmentsContainer.addView(imageView);

                    imageView.setVisibility(GONE);

                    index++;
                }
            }
        }
    }

    /**
     * Returns one tappable image view per requested profile. When getContext() is null, that
     * iteration adds nothing, so the list can be shorter than count.
     */
    private ArrayList<MyImageView> createImageViews(int count) {
        ArrayList<MyImageView> result = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            if (getContext() != null) {
                MyImageView imageView = new MyImageView(MainActivity.getInstance());
                imageView.setAlwaysFadeIn(true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    imageView.setTag(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
                }

                // The ripple foreground gives visible feedback when an image is tapped.
                imageView.setForeground(
                        ResourcesCompat.getDrawable(
                                MyApplication.getInstance().getResources(),
                                R.drawable.ripple_light_circle,
                                MainActivity.getInstance().getTheme()));

                result.add(imageView);
            }
        }

        return result;
    }

    /**
     * Rebuilds the ring from userProfiles. Layout params are only created when absent, so repeated
     * calls keep the first ones; the segments container is sized from the view's width and height
     * at that moment.
     */
    private void initialize() {
        Logger2.debug("NewRadarCircle", "radarDebugViewHierarchy:    NewRadarCircle - _initialize() _circleIndex = " + circleIndex);

        backgroundImage.setImageResource(R.drawable.flirtradar_circle);
        if (backgroundImage.getLayoutParams() == null) {
            // A size of 0 with all four edges constrained fills the parent minus the margin on
            // every side; updateSubviews later rescales these margins.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
            int margin = Math.round(this.margin);
            layoutParams.setMargins(margin, margin, margin, margin);
            layoutParams.topToTop = LayoutParams.PARENT_ID;
            layoutParams.startToStart = LayoutParams.PARENT_ID;
            layoutParams.endToEnd = LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
            backgroundImage.setLayoutParams(layoutParams);
        }

        if (borderView.getLayoutParams() == null) {
            ConstraintLayout.LayoutParams borderViewLayoutParams = new ConstraintLayout.LayoutParams(0, 0);

            borderViewLayoutParams.topToTop = LayoutParams.PARENT_ID;
            borderViewLayoutParams.startToStart = LayoutParams.PARENT_ID;
            borderViewLayoutParams.endToEnd = LayoutParams.PARENT_ID;
            borderViewLayoutParams.bottomToBottom = LayoutParams.PARENT_ID;
            borderView.setLayoutParams(borderViewLayoutParams);
        }

        if (segmentsContainer.getLayoutParams() == null) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(getWidth(), getHeight());

            segmentsContainer.setLayoutParams(layoutParams);
        }

        // Old image views are detached and dropped, so repeated setProfiles calls do not pile up
        // stale images.
        if (userImageViews != null) {
            for (MyImageView imageView : userImageViews) {
                segmentsContainer.removeView(imageView);
            }

            userImageViews.clear();
        }

        if (userProfiles.size() > 0) {
            this.userImageViews = createImageViews(userProfiles.size());
            addUserProfilesToCircle(this.userImageViews);

            setVisibility(VISIBLE);
            Logger2.debug("NewRadarCircle", "radarDebugInitialize:    NewRadarCircle - _initialize() _circleIndex = " + circleIndex + " setVisibility(VISIBLE)");

            // Remove-then-add re-appends each child in this order, which sets the z-order:
            // background at the bottom, then border, images, and the title on top.
            removeView(backgroundImage);
            addView(backgroundImage);

            removeView(borderView);
            addView(borderView);

            removeView(segmentsContainer);
            addView(segmentsContainer);

            titleView.setMaxLines(1);
            titleView.setSingleLine();
            // Padding is divided by 5 because updateSubviews scales the title by 5 / (scaleFactor
            // * dimensionScale). At a product of 1 it ends up as about 4 dp horizontally and 1 dp
            // vertically.
            int horizontalPadding = Math.round(Utils.dpToPx(4.0f) / 5.0f);
            int verticalPadding = Math.round(Utils.dpToPx(1.0f) / 5.0f);
            titleView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            titleView.setBackgroundResource(R.drawable.button_background_light_rounded_corners);
            // With a pivot at the top edge, the title scales downward from its top.
            titleView.setPivotY(0);

            removeView(titleView);
            addView(titleView);
        } else {
            Logger2.debug("NewRadarCircle", "radarDebugInitialize:    NewRadarCircle - _initialize() _circleIndex = " + circleIndex + " setVisibility(GONE)");

            setVisibility(GONE);
        }

        invalidate();
    }

    /**
     * Reports a tap only when a drawable is present and fully opaque, so taps before an image has
     * loaded, or while its drawable alpha is below 255, are ignored.
     */
    private void onProfileImageClick(MyImageView imageView, int index, View view) {
        if (profileClickListener != null && imageView.getDrawable() != null) {
            if (imageView.getDrawable().getAlpha() == 255) {
                profileClickListener.onProfileTap(userProfiles.get(index).getSlug(), userProfiles.get(index).getUsername());
            }
        }
    }

    private void loadProfileImage(int index, ImageHelper imageHelper, MyImageView imageView) {
        // The index is the image's position in userImageViews, which was created with one view per
        // profile in the same order.
        UserProfile profile = userProfiles.get(index);

        String profileImageUrl = getImageUrlForUserProfile2(profile);
        int minImageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
        Logger2.debug("NewRadarCircle", "radarViewDebug:    NewRadarCircle - _addUserProfilesToCircle() - minImgWidth= " + minImageWidth);

        // A null URL, from a profile without an avatar, is passed on unchanged to the image
        // helper.
        imageHelper.loadImageIntoView(profileImageUrl, minImageWidth, 0, true, imageView, 0);

        imageView.setOnClickListener(view -> onProfileImageClick(imageView, index, view));
    }
    //endregion

    //region Public methods
    public void reset() {
        // Clears the profiles and detaches all image views but leaves visibility unchanged. The
        // next updateSubviews call sees no images and hides the ring. Re-adding the title keeps it
        // the top child.
        userProfiles.clear();

        if (titleView != null) {
            removeView(titleView);
            addView(titleView);
        }

        if (userImageViews != null) {
            for (MyImageView imageView : userImageViews) {
                segmentsContainer.removeView(imageView);
            }

            userImageViews.clear();
        }
    }

    /**
     * Returns null when the profile has no avatar image; otherwise it returns the avatar URL.
     */
    @Nullable
    public String getImageUrlForUserProfile2(UserProfile userProfile) {
        String profileImgUrl = null;

        if (userProfile.getAvatarImage() != null) {
            profileImgUrl = userProfile.getAvatarImageUrl();
            Logger2.debug("NewRadarCircle", "radarViewDebug:    NewRadarCircle - getImageUrlForUserProfile(" + userProfile.getUsername() + ") - profileImgUrl = " + profileImgUrl);
            Logger2.debug("NewRadarCircle", "profileImgUrl = " + profileImgUrl);
        }
        return profileImgUrl;
    }

    /**
     * The spacing computed by the latest updateSubviews call, or PI / 3 before the first one.
     */
    public float getSingleSegmentRotationRadians() {
        return singleSegmentRotationRadians;
    }

    public void setProfiles(String title, List<UserProfile> profiles) {
        if (titleView != null) {
            titleView.setText(title);
        }

        userProfiles.clear();
        // The profiles are copied into this view's own list, so later changes to the caller's list
        // do not affect the ring.
        userProfiles.addAll(profiles);
        initialize();
    }
    //endregion

    public void updateSubviews(float _scaleFactor, float backgroundAlpha, float centerX, float angle) {
        // Lays out the ring for one frame. angle counts segments: its integer part selects the
        // centred image and its fraction slides all images. With no image views the ring is hidden
        // instead.
        if (userImageViews != null && userImageViews.size() > 0) {
            setVisibility(VISIBLE);

            float circleCenterX = getWidth() / 2f;
            float circleCenterY = getHeight() / 2f;
            scaleFactor = _scaleFactor;

            // Dividing by the scale factor keeps the background inset at the same on-screen size
            // as the parent scales this view.
            int scaledMargin = Math.round(margin / scaleFactor);

            if (backgroundImage != null && backgroundImage.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ((LayoutParams) backgroundImage.getLayoutParams()).setMargins(scaledMargin, scaledMargin, scaledMargin, scaledMargin);
            }

            // Places image centres midway between the margin inset and the ringSpacing inset.
            // Example: width 400, margin 10, ringSpacing 30 and scale 1 give 200 - 10 - 10 = 180.
            float radius = circleCenterX -
                    margin / scaleFactor -
                    (ringSpacing / scaleFactor - margin / scaleFactor) * 0.5f;
            float halfImageSize = profileImageSize / scaleFactor / 2f;

            // sideSize is the wanted distance between neighbouring image centres: 2.3 half-sizes,
            // or 1.15 image widths.
            float visualFactor = 2.3f;
            float sideSize = visualFactor * halfImageSize;

            boolean isVisible;

            // Scaling
            float scaledWidth = getWidth() * RadarView.dimensionScale * scaleFactor;
            // In full mode the spacing is the angle whose chord equals sideSize, from c^2 = 2r^2(1
            // - cos t). Example: r 180 and sideSize 46 give acos(1 - 2116 / 64800), about 0.256
            // rad.
            if (scaledWidth > maxScaleWidth) {
                isVisible = true;

                double minScaledSideSize = Math.pow(sideSize, 2);
                double minScaledRadius2 = Math.pow(radius, 2);

                singleSegmentRotationRadians = (float) Math.min(Math.PI / 3, (float) Math.acos(1 - minScaledSideSize / (2 * minScaledRadius2)));
            } else if (scaledWidth > minScaleWidth) {
                isVisible = true;

                // Segment spacing is interpolated between the minimal and the maximal width
                double maxScaledSideSize = Math.pow(sideSize + (halfImageSize * 2 + halfImageSize * 0.4827586f - sideSize) * (1 - (scaledWidth - minScaleWidth) / (maxScaleWidth - minScaleWidth)), 2);
                double minScaledRadius2 = Math.pow(radius, 2);

                singleSegmentRotationRadians = (float) Math.min(Math.PI / 3, (float) Math.acos(1 - maxScaledSideSize / (2 * minScaledRadius2)));
            } else {
                // Compact mode: images stay shown but are drawn at minScale. The radius grows by
                // the size the image loses when shrunk, and the spacing is fixed at PI / 3.
                isVisible = false;

                radius = circleCenterX -
                        margin / scaleFactor -
                        (ringSpacing - margin) / scaleFactor * 0.5f +
                        halfImageSize - halfImageSize * scaleFactor * minScale;

                singleSegmentRotationRadians = (float) (Math.PI / 3);
            }

            // Example with 8 images: angle 3.3 gives 3 steps, selectedIndex 5 and an offset of 0.3
            // segments; angle -0.6 gives -1 step, selectedIndex 1 and an offset of 0.4 segments.
            int steps = Math.round(angle);
            selectedIndex = Math.floorMod(steps + segmentCount, userImageViews.size());
            angle = (angle - steps) * singleSegmentRotationRadians;

            // Five slots are centred on selectedIndex. With fewer than five images, slots share an
            // index and the first matching branch below wins; with one image it takes the
            // minus-two slot.
            int index1MinusTwo = Math.floorMod(selectedIndex - 2, userImageViews.size());
            int index1MinusOne = Math.floorMod(selectedIndex - 1, userImageViews.size());
            int index2 = Math.floorMod(selectedIndex, userImageViews.size());
            int index2PlusOne = Math.floorMod(selectedIndex + 1, userImageViews.size());
            int index2PlusTwo = Math.floorMod(selectedIndex + 2, userImageViews.size());

            // The preview image enters from the side the ring turns toward: three slots ahead for
            // a positive offset and three behind for a negative one. At rest it is shown only in
            // compact mode; otherwise -1 matches no image.
            int preview1Index = -1;
            if (angle > 0) {
                preview1Index = Math.floorMod(selectedIndex + segmentCount + 1, userImageViews.size());
            } else if (angle < 0) {
                preview1Index = Math.floorMod(selectedIndex - segmentCount - 1, userImageViews.size());
            } else if (!isVisible) {
                preview1Index = Math.floorMod(selectedIndex + segmentCount + 1, userImageViews.size());
            }

            for (int imageIndex = 0; imageIndex < userImageViews.size(); imageIndex++) {
                MyImageView imageView = userImageViews.get(imageIndex);
                float imageAngle = 0;

                float imageRadius;
                boolean show;

                if (imageIndex == index1MinusTwo) {
                    show = true;
                    // In screen coordinates, where y grows downward, 3 * PI / 2 is the top of the
                    // circle, so the selected image sits at the top and the others fan out along
                    // the arc.
                    imageAngle = (float) (Math.PI * 3 / 2) - 2 * singleSegmentRotationRadians; // 270 degrees minus two segments
                    imageRadius = radius;

                    imageAngle -= angle;
                } else if (imageIndex == index1MinusOne) {
                    show = true;
                    imageAngle = (float) (Math.PI * 3 / 2) - singleSegmentRotationRadians; // 270 degrees minus one segment
                    imageRadius = radius;

                    imageAngle -= angle;
                } else if (imageIndex == index2) {
                    show = true;
                    imageAngle = (float) (Math.PI * 3 / 2); // 270 degrees
                    imageRadius = radius;

                    imageAngle -= angle;
                } else if (imageIndex == index2PlusOne) {
                    show = true;
                    imageAngle = (float) (Math.PI * 3 / 2) + singleSegmentRotationRadians; // 270 degrees plus one segment
                    imageRadius = radius;

                    imageAngle -= angle;
                } else if (imageIndex == index2PlusTwo) {
                    show = true;
                    imageAngle = (float) (Math.PI * 3 / 2) + 2 * singleSegmentRotationRadians; // 270 degrees plus two segments
                    imageRadius = radius;

                    imageAngle -= angle;
                } else if (imageIndex == preview1Index) {
                    show = true;
                    // The preview is placed three segments out on the side where it enters.
                    if (angle >= 0) {
                        imageAngle = (float) (Math.PI * 3 / 2) + 3 * singleSegmentRotationRadians; // 270 degrees plus three segments
                    } else {
                        imageAngle = (float) (Math.PI * 3 / 2) - 3 * singleSegmentRotationRadians; // 270 degrees minus three segments
                    }
                    imageRadius = radius;
                    imageAngle -= angle;
                } else {
                    show = false;
                    imageRadius = 0;
                }

                if (show) {
                    // These are the image centre coordinates; setX and setY then subtract half the
                    // view size to centre the image there.
                    float x = (float) (circleCenterX + imageRadius * Math.cos(imageAngle));
                    float y = (float) (circleCenterY + imageRadius * Math.sin(imageAngle));

                    imageView.setX(x - imageView.getWidth() / 2f);
                    imageView.setY(y - imageView.getHeight() / 2f);
                    // In full and interpolated modes, 1 / scaleFactor cancels the scale applied
                    // from outside so images keep their on-screen size; compact mode uses the
                    // fixed minScale.
                    if (isVisible) {
                        imageView.setScaleX(1 / scaleFactor);
                        imageView.setScaleY(1 / scaleFactor);
                    } else {
                        imageView.setScaleX(minScale);
                        imageView.setScaleY(minScale);
                    }

                    // Adding 90 degrees points each image's top away from the centre. Example: at
                    // the top, 270 + 90 = 360, which is upright.
                    imageView.setRotation((float) (imageAngle * (180 / Math.PI)) + 90);
                    imageView.setVisibility(VISIBLE);
                } else {
                    imageView.setVisibility(GONE);
                }
            }

            if (titleView != null) {
                titleView.setPivotX(Math.round(titleView.getWidth() / 2f));
                // Centres the title horizontally and scales it to 5 / (scaleFactor *
                // dimensionScale), which offsets its 2 dp text size.
                titleView.setX(getWidth() / 2f - titleView.getWidth() / 2f);
                titleView.setScaleX(5.0f / (scaleFactor * RadarView.dimensionScale));
                titleView.setScaleY(5.0f / (RadarView.dimensionScale * scaleFactor));
            }

            if (backgroundImage != null) {
                backgroundImage.setAlpha(backgroundAlpha);

                backgroundImage.requestLayout();
            }

            if (borderView != null) {
                // The border view requests a new layout only when this factor differs from the one
                // it last received.
                borderView.updateScaling(scaleFactor);
            }
        } else {
            Logger2.debug("NewRadarCircle", "radarDebugInitialize:    NewRadarCircle - updateSubviews() - _circleIndex" + circleIndex + " - setVisibility(GONE)");

            setVisibility(GONE);
        }
    }
}
