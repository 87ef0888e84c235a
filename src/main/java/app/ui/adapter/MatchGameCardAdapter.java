/*
 * Supplies card views for a stack of match profiles through the BaseAdapter contract, reading
 * profiles directly from the DataCachingManager MATCH_GAME list on every getCount and getItem
 * call. getView inflates or reuses a card, keeps its child views in a CardHolder stored as the
 * view's tag, and then binds name, age, city and avatar. The holder field is shared by getView and
 * the bind helpers, so those helpers must run only after getView has set it for the current card.
 * The card at position 0 is raised and in colour; later cards sit lower behind a greyscale copy of
 * their image.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MyApplication;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import java.util.ArrayList;

import app.util.ImageHelper;

public class MatchGameCardAdapter extends BaseAdapter {

    /**
     * Caches a card's child views so that a reused convertView needs no findViewById lookups.
     */
    public static class CardHolder {
        CardView cardImageContainer;
        View userDetailsContainer;
        TextView nameText;
        TextView birthdayText;
        TextView townText;
        ImageView userImage;
        ImageView disabledImage;
        LottieAnimationView loadingAnimation;
    }

    private final Context context;
    /**
     * Holder of the card that getView is currently binding; bindAvatar, bindUserDetails and
     * updateLoadingAnimation all write into it.
     */
    private CardHolder holder;

    public MatchGameCardAdapter(Context context) {
        this.context = context;
    }

    /**
     * The town line joins age and city, so age 27 with city "Lyon" shows "27, Lyon"; a null or
     * empty city shows the no-details string instead, and the age is then not shown.
     */
    private void bindUserDetails(@NonNull UserProfile user) {
        holder.nameText.setText(user.getUsername());
        if (user.getCity() != null && !user.getCity().contentEquals("")) {
            String age = user.getAge() + ", " + user.getCity();
            holder.townText.setText(age);
        } else {
            holder.townText.setText(R.string.profile_details_nodetails);
        }
    }

    /**
     * Loads the same avatar URL twice at full display width: once into the colour image with the
     * loading animation as its progress view, and once into disabledImage, which the colour filter
     * set in getView renders greyscale. A null user leaves both images untouched.
     */
    private void bindAvatar(UserProfile user) {
        if (user != null) {
            final String imgUrl = user.getAvatarImage().getUrl();

            final ImageHelper helper = ImageHelper.getInstance();
            updateLoadingAnimation();
            holder.loadingAnimation.setVisibility(View.VISIBLE);
            final int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.FULL_DISPLAY_WIDTH);


            helper.displayImage(
                    imgUrl,
                    width,
                    holder.userImage,
                    holder.loadingAnimation,
                    user.getGenderIdentifier());


            helper.displayImageInImageView2(
                    imgUrl,
                    width,
                    false,
                    false,
                    false,
                    10,
                    holder.disabledImage,
                    0,
                    null,
                    null,
                    null,
                    user.getGenderIdentifier());
        }
    }

    @Override
    public UserProfile getItem(int position) {
        // Returns null when the cached list is missing or the position is past its end; getView
        // then hides the details block.
        ArrayList<UserProfile> list = DataCachingManager.getInstance().getProfileList(Identifiers.UserListTypeIdentifier.MATCH_GAME);
        if (list == null || position >= list.size()) {
            return null;
        }

        return list.get(position);
    }

    /**
     * On Android 7.1 and older, when the app reports a low-memory device and the view still holds
     * a LottieDrawable, its composition is cleared and a static deactivated drawable is shown
     * instead. Otherwise the skeleton animation is set and started only if it is not already
     * running, so repeated calls during rebinding do not restart it.
     */
    public void updateLoadingAnimation() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && MyApplication.getInstance().isLowMemoryDevice()) {
            if (holder.loadingAnimation.getDrawable() instanceof LottieDrawable) {
                if (((LottieDrawable) holder.loadingAnimation.getDrawable()).getComposition() != null) {
                    ((LottieDrawable) holder.loadingAnimation.getDrawable()).clearComposition();
                }
                holder.loadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
            }
        } else if (!holder.loadingAnimation.isAnimating()) {
            holder.loadingAnimation.setAnimation(R.raw.loading_skeleton_fill_v1);
            holder.loadingAnimation.playAnimation();
        }
    }

    @Override
    public int getCount() {
        // The size comes from the cache on every call, so the number of cards follows that list
        // directly.
        return DataCachingManager.getInstance().getProfileList(Identifiers.UserListTypeIdentifier.MATCH_GAME).size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id refers to whichever profile currently sits at that index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserProfile user = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.match_game_card_item, parent, false);

            holder = new CardHolder();
            holder.cardImageContainer =  convertView.findViewById(R.id.match_game_card_image_container);
            holder.userDetailsContainer = convertView.findViewById(R.id.match_game_card_container_user_details);
            holder.nameText = convertView.findViewById(R.id.match_game_card_name_textview);
            holder.birthdayText = convertView.findViewById(R.id.match_game_card_birthday_textview);
            holder.townText = convertView.findViewById(R.id.match_game_card_town_textview);
            holder.userImage = convertView.findViewById(R.id.match_game_card_user_image_iv);
            holder.disabledImage = convertView.findViewById(R.id.match_game_card_user_image_disabled_iv);
            // Saturation 0 makes the disabled image greyscale; the filter is created once per
            // inflated card and stays on the reused view.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.disabledImage.setColorFilter(filter);

            holder.loadingAnimation = convertView.findViewById(R.id.match_game_card_loading_lottie_anim_view);

            convertView.setTag(holder);
        } else {
            holder = (CardHolder) convertView.getTag();
        }

        // With no profile only the details are hidden; elevation and the loading animation are
        // still updated below.
        if (user != null) {
            bindAvatar(user);
            bindUserDetails(user);
            holder.userDetailsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.userDetailsContainer.setVisibility(View.GONE);
        }

        // The top card gets full elevation with no greyscale overlay; every other card gets a
        // quarter of that elevation, shows the overlay, and makes its details INVISIBLE (keeping
        // their space) even if they were bound just above.
        if (position == 0) {
            holder.disabledImage.setVisibility(View.GONE);
            holder.cardImageContainer.setCardElevation(MyApplication.getInstance().getResources().getDimension(R.dimen.main_fragment_cards_card_elevation));
        } else {
            holder.cardImageContainer.setCardElevation(MyApplication.getInstance().getResources().getDimension(R.dimen.main_fragment_cards_card_elevation)/4);
            holder.disabledImage.setVisibility(View.VISIBLE);
            holder.userDetailsContainer.setVisibility(View.INVISIBLE);
        }


        // Also runs when the user is null, since bindAvatar, which makes the same call, is skipped
        // in that case.
        updateLoadingAnimation();

        return convertView;
    }
}
