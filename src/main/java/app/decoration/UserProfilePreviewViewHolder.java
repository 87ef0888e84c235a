/*
 * Holds the views of a user profile preview card and fills them: name, age, hometown and a
 * sub-detail line, each with a single-line or multi-line mode. The card also has an online
 * indicator and a loading animation set up in the constructor. bind records the user id and the
 * newest last-seen date, then refreshes the indicator, whose drawable comes from a recency bucket
 * worked out from the date that DataCachingManager returns. hideOnlineIndicator hides the
 * indicator without touching the stored user.
 */
package app.decoration;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MyApplication;

import dating.tindoo.app.R;

import java.util.Date;
import java.util.Random;

import app.util.ImageHelper;
import app.util.Utils;

public class UserProfilePreviewViewHolder extends RecyclerView.ViewHolder {

    public final View container;
    public final View overlay;
    public final Random random = new Random();
    public CardView cardWrapper;
    public ImageView profileImage;
    public TextView similaritiesCounter;
    public TextView nameText;
    public TextView ageText;
    public TextView hometownText;
    public LottieAnimationView loadingAnimation;
    private final ImageView onlineIndicator;
    /**
     * userId and lastSeen describe the user last bound. lastSeen is reset when bind receives a
     * different non-empty id.
     */
    private String userId;
    private Date lastSeen;
    public TextView subDetailText;

    public UserProfilePreviewViewHolder(View itemView) {
        super(itemView);
        container = itemView;
        cardWrapper = (CardView) container.findViewById(R.id.userprofile_preview_item_wrapper_cv);
        loadingAnimation = (LottieAnimationView) container.findViewById(R.id.userprofile_preview_item_loading_lottie_anim_view);
        profileImage = (ImageView) container.findViewById(R.id.userprofile_preview_item_profile_image_iv);

        similaritiesCounter = (TextView) container.findViewById(R.id.userprofile_preview_item_similarities_counter_tv);
        // The similarities counter starts hidden, and nothing in this class shows it.
        similaritiesCounter.setVisibility(View.GONE);
        nameText = (TextView) container.findViewById(R.id.userprofile_preview_item_profile_name_tv);
        ageText = (TextView) container.findViewById(R.id.userprofile_preview_item_profile_age_tv);
        hometownText = (TextView) container.findViewById(R.id.userprofile_preview_item_profile_hometown_tv);
        subDetailText = (TextView) container.findViewById(R.id.userprofile_preview_item_sub_detail_textview);
        onlineIndicator = (ImageView) container.findViewById(R.id.userprofile_preview_item_online_indicator);
        overlay = container.findViewById(R.id.userprofile_preview_item_overlay);
        updateLoadingAnimation();
    }

    /**
     * hide true always hides the indicator. hide false shows it only when a non-empty user id is
     * stored; otherwise the indicator keeps whatever state it had.
     */
    private void updateOnlineIndicator(boolean hide) {
        if (container != null) {
            if (onlineIndicator != null) {
                if (hide) {
                    onlineIndicator.setVisibility(View.GONE);
                } else {
                    if (userId != null && !userId.isEmpty()) {
                        // DataCachingManager resolves the date from userId, with lastSeen passed
                        // as the default. Bucket 0 selects the online drawable, bucket 1 the
                        // just-left drawable, and any other value the offline drawable.
                        Date lastActionDate = DataCachingManager.getInstance().getLastActionDateOrDefault(userId, lastSeen);
                        int recencyBucket = Utils.getRecencyBucket(lastActionDate);
                        switch (recencyBucket) {
                            case 0:
                                onlineIndicator.setImageDrawable(ImageHelper.getInstance().getOnlineDrawable());
                                break;
                            case 1:
                                onlineIndicator.setImageDrawable(ImageHelper.getInstance().getJustLeftDrawable());
                                break;
                            default:
                                onlineIndicator.setImageDrawable(ImageHelper.getInstance().getOfflineDrawable());
                                break;
                        }
                        onlineIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void hideOnlineIndicator() {
        updateOnlineIndicator(true);
    }

    /**
     * condition true limits the text to a single line; false allows up to five lines.
     */
    public void setSubDetail(String text, boolean condition) {
        if (container != null && subDetailText != null) {
            subDetailText.setText(text);
            subDetailText.setSingleLine(condition);
            subDetailText.setMinLines(1);
            subDetailText.setMaxLines(!condition ? 5 : 1);
            subDetailText.setVisibility(View.VISIBLE);
        }
    }

    public void setAgeText(String text, boolean condition) {
        if (container != null && ageText != null) {
            ageText.setText(text);
            if (condition) {
                ageText.setSingleLine(true);
                ageText.setMinLines(1);
                ageText.setMaxLines(1);
            } else {
                ageText.setSingleLine(false);
                ageText.setMinLines(1);
                ageText.setMaxLines(5);
            }
            // If the paint carries a mask filter, the view is moved to a software layer and the
            // filter is removed so the text draws without it. The layer type is not restored
            // afterwards.
            if (ageText.getPaint().getMaskFilter() != null) {
                ageText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                ageText.getPaint().setMaskFilter(null);
            }
            ageText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same handling as setAgeText, except that the multi-line mode allows up to six lines.
     */
    public void setHometownText(String text, boolean condition) {
        if (container != null && hometownText != null) {
            hometownText.setText(text);
            if (condition) {
                hometownText.setSingleLine(true);
                hometownText.setMinLines(1);
                hometownText.setMaxLines(1);
            } else {
                hometownText.setSingleLine(false);
                hometownText.setMinLines(1);
                hometownText.setMaxLines(6);
            }
            if (hometownText.getPaint().getMaskFilter() != null) {
                hometownText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                hometownText.getPaint().setMaskFilter(null);
            }
            hometownText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern again, with at most two lines in multi-line mode.
     */
    public void setNameText(String text, boolean condition) {
        if (container != null && nameText != null) {
            nameText.setText(text);
            if (condition) {
                nameText.setSingleLine(true);
                nameText.setMinLines(1);
                nameText.setMaxLines(1);
            } else {
                nameText.setSingleLine(false);
                nameText.setMinLines(1);
                nameText.setMaxLines(2);
            }
            if (nameText.getPaint().getMaskFilter() != null) {
                nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                nameText.getPaint().setMaskFilter(null);
            }
            nameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty id keeps the stored user and its lastSeen. A new non-empty id clears the old
     * lastSeen, so the incoming value is stored as is.
     */
    public void bind(boolean online, String userId, Date lastSeen) {
        if (userId != null && !userId.isEmpty() && !userId.equals(this.userId)) {
            this.userId = userId;
            this.lastSeen = null;
        }
        // For the same user, lastSeen only moves forward. With 10:05 stored, a new value of 10:00 is ignored.
        if (this.lastSeen == null || this.lastSeen.before(lastSeen)) {
            this.lastSeen = lastSeen;
        }
        // The online argument is passed as the hide flag. true hides the indicator, and false
        // shows it from the stored recency.
        updateOnlineIndicator(online);
    }

    /**
     * Identical to the profile image holder's method: a static drawable on API 25 or lower on
     * low-memory devices, otherwise the skeleton animation started only if it is not already
     * running.
     */
    public void updateLoadingAnimation() {
        if (Build.VERSION.SDK_INT <=25 && MyApplication.getInstance().isLowMemoryDevice()) {
            if (loadingAnimation.getDrawable() instanceof LottieDrawable) {
                if (((LottieDrawable) loadingAnimation.getDrawable()).getComposition() != null) {
                    ((LottieDrawable) loadingAnimation.getDrawable()).clearComposition();
                }
                loadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
            }
        } else {
            if (!loadingAnimation.isAnimating()) {
                loadingAnimation.setAnimation(R.raw.loading_skeleton_fill_v1);
                loadingAnimation.playAnimation();
            }
        }
    }
}
