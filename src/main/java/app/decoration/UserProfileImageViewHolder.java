/*
 * Holds a circular profile image preview together with a loading animation that is set up in the
 * constructor. On API level 25 or lower on a low-memory device, the animation is replaced by a
 * static drawable. Otherwise the skeleton animation is started if it is not already running.
 */
package app.decoration;

import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.MyApplication;
import com.example.myapp.UserInterface.Shared.MyCircularFrameLayout;

import dating.tindoo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.util.ImageHelper;

public class UserProfileImageViewHolder extends RecyclerView.ViewHolder {

    public MyCircularFrameLayout circularWrapper;
    public CircleImageView previewImage;
    public LottieAnimationView loadingAnimation;

    public UserProfileImageViewHolder(View itemView) {
        super(itemView);
        circularWrapper = (MyCircularFrameLayout) itemView.findViewById(R.id.userprofile_image_loading_lottie_wrapper_fl);
        previewImage = (CircleImageView) itemView.findViewById(R.id.userprofile_image_preview);
        loadingAnimation = (LottieAnimationView) itemView.findViewById(R.id.userprofile_image_loading_lottie_anim_view);
        updateLoadingAnimation();
    }

    public void updateLoadingAnimation() {
        // On the low-memory path, any loaded composition is cleared before the static drawable is
        // swapped in. This happens only while the view currently holds a LottieDrawable.
        if (Build.VERSION.SDK_INT <=25 && MyApplication.getInstance().isLowMemoryDevice()) {
            if (loadingAnimation.getDrawable() instanceof LottieDrawable) {
                if (((LottieDrawable) loadingAnimation.getDrawable()).getComposition() != null) {
                    ((LottieDrawable) loadingAnimation.getDrawable()).clearComposition();
                }
                loadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
            }
        } else {
            // Checking isAnimating keeps a repeated call from restarting an animation that is
            // already playing.
            if (!loadingAnimation.isAnimating()) {
                loadingAnimation.setAnimation(R.raw.loading_skeleton_fill_v1);
                loadingAnimation.playAnimation();
            }
        }
    }

}
