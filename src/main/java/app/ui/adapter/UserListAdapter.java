/*
 * Feeds a RecyclerView with the profile list that DataCachingManager holds for listType, and adds
 * optional rows around it. These are a header at position 0, a footer at the end, a blank filler
 * after an odd profile count in half-row grids, and an empty-state card when there are no
 * profiles. getItemViewType, getItemId and the bind path all derive row kinds from
 * computeItemCount and getHeaderCount, which re-read the cached list on each call; with a header,
 * a profile sits at adapter position minus one. computeItemCount keeps lastItemCount as shared
 * state and holds the old count after the list shrinks until a posted full refresh runs. Profile
 * rows are preview cards, or circular image items when hasLoadingItem is set.
 */
package app.ui.adapter;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import app.decoration.FooterActionListener;
import app.decoration.FooterViewHolder;
import app.decoration.HeaderViewHolder;
import app.decoration.UserProfileImageViewHolder;
import app.decoration.UserProfilePreviewViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.NetworkIdentity;

import text.StringUtils;

import app.notifications.MyNotificationManager;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; PROFILE_ITEM_TYPE and EMPTY_ITEM_TYPE both use the preview layout.
     */
    private static final int PROFILE_ITEM_TYPE = 0;
    private static final int EMPTY_SPACE_ITEM_TYPE = 1;
    private static final int HEADER_ITEM_TYPE = 2;
    private static final int FOOTER_ITEM_TYPE = 3;
    private static final int IMAGE_ITEM_TYPE = 4;
    private static final int EMPTY_ITEM_TYPE = 5;

    /**
     * Fixed ids for the non-profile rows, so each keeps the same id whatever the list holds;
     * profile rows get ids from their slug in getItemId.
     */
    private static final long EMPTY_SPACE_ITEM_LONG_ID = -1339L;
    private static final long HEADER_ITEM_LONG_ID = -1337L;
    private static final long FOOTER_ITEM_LONG_ID = -1338L;
    private static final long EMPTY_ITEM_LONG_ID = -1340L;

    private int layoutMode;
    private Identifiers.UserListTypeIdentifier listType;
    private Context context;
    /**
     * Row count returned by the last computeItemCount call, compared with the current list size to
     * detect a shrunken list.
     */
    private int lastItemCount;
    private boolean hasHeader;
    private boolean hasFooter;
    private boolean footerWhenEmpty;
    private boolean emptyListShown;
    private boolean hasHalfRow;
    private boolean hasLoadingItem;
    private boolean legacyButtonFix;
    private boolean skipHardwareBitmaps;
    private boolean halfWidthImages;
    private boolean showHeaderMargin;
    private int borderPadding;
    private int imageSize;
    /**
     * Set while a full refresh for a shrunken list is posted, so only one is posted at a time.
     */
    private boolean emptyNotified;
    /**
     * When useLimit is set and limitCount is between 1 and the profile count, only limitCount
     * profile rows are shown; otherwise the limit has no effect.
     */
    boolean useLimit;
    int limitCount;
    private FooterActionListener footerData;
    private String headerTitle;
    private String footerText;



    /**
     * Radar lists show a distance string; every other type shows a relative time for the date
     * DataCachingManager sorts the profile by, or null when there is none.
     */
    private String formatSubtitle(UserProfile userProfile) {
        if (this.listType == Identifiers.UserListTypeIdentifier.RADAR) {
            return Utils.getStaggeredDistanceString(userProfile.getDistance(), true, false);
        } else {
            Date timestamp = DataCachingManager.getInstance().getProfileSortDate(this.listType, userProfile);
            return timestamp != null ? Utils.getRelativeTimeString(MainActivity.getInstance(), timestamp) : null;
        }
    }


    private static void openProfile(UserProfile userProfile) {
        Utils.showUserProfileDefault(userProfile.getSlug(), userProfile.getUsername());
    }

    private static void onImageClick(UserProfileImageViewHolder holder, UserProfile userProfile, View v) {
        // postDelayed takes milliseconds, so on low-memory devices the profile opens 150 ms after
        // the click, otherwise on the next pass of the main loop.
        long delay = MyApplication.getInstance().isLowMemoryDevice()?100+50:0;
        holder.itemView.postDelayed(() -> openProfile(userProfile), delay);
    }

    private static void unblockUser(UserProfile userProfile) {
        DataService.getInstance().blockUser2(userProfile.getSlug());
    }
    /**
     * The unblock prompt receives a runnable that passes the profile slug to
     * DataService.blockUser2; this method only builds and shows the prompt.
     */
    private static void onBlockedClick(UserProfile userProfile, View v) {
        Runnable runnable = () -> unblockUser(userProfile);
        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().unblockProfilePromptArgs(userProfile, runnable);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
    }

    private static void revokeGalleryAccess(UserProfile userProfile) {
        DataService.getInstance().deleteGalleryAccess(userProfile.getSlug());
    }
    /**
     * Same pattern as onBlockedClick: the prompt receives a runnable that deletes gallery access
     * for the slug.
     */
    private static void onGalleryAccessClick(UserProfile userProfile, View v) {
        Runnable runnable = () -> revokeGalleryAccess(userProfile);
        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().revokeGalleryAccessArgs(userProfile, runnable);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
    }

    private static void openProfileFromClick(UserProfile userProfile) {
        Utils.showUserProfileDefault(userProfile.getSlug(), userProfile.getUsername());
    }

    private static void onItemClick(UserProfilePreviewViewHolder holder, UserProfile userProfile, View v) {
        Logger2.log("UsersListAdapter", "favoritesClickDebug:     UsersListAdapter - OnClickListener() - onClick()");
        // Same 150 ms low-memory delay as onImageClick.
        long delay = MyApplication.getInstance().isLowMemoryDevice()?100+50:0;
        holder.itemView.postDelayed(() -> openProfileFromClick(userProfile), delay);
    }


    @Override
    public long getItemId(int position) {
        // The four fixed rows return their constant ids; the default branch covers profile and
        // image rows, whose list index is the position minus one when there is a header.
        switch (getItemViewType(position)) {
            case EMPTY_SPACE_ITEM_TYPE:
                return EMPTY_SPACE_ITEM_LONG_ID;
            case HEADER_ITEM_TYPE:
                return HEADER_ITEM_LONG_ID;
            case FOOTER_ITEM_TYPE:
                return FOOTER_ITEM_LONG_ID;
            case EMPTY_ITEM_TYPE:
                return EMPTY_ITEM_LONG_ID;
            default:
                ArrayList<UserProfile> profilesList = getProfiles();
                int adaptedPosition = this.hasHeader ? position - 1 : position;
                if (profilesList != null && profilesList.size() > adaptedPosition) {
                    UserProfile userProfile = profilesList.get(adaptedPosition);
                    if (userProfile != null) {
                        String slug = userProfile.getSlug();
                        if (StringUtils.isNotEmpty(slug)) {
                            // Equal slugs give equal ids, so a profile keeps its id when it moves
                            // within the list.
                            return NetworkIdentity.hash64(slug);
                        }
                    }
                }

                // Reached for a missing profile or an empty slug; the negated nanosecond clock
                // yields a value that differs on each call.
                return -System.nanoTime();
        }
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<UserProfile> profiles = getProfiles();
        int generatedTotalCount = this.computeItemCount(profiles);
        // Checks run in order: header, footer, filler, empty-state rows, then profile rows. With a
        // header, a footer, half rows and 5 profiles there are 8 rows: header 0, profiles 1 to 5,
        // filler 6, footer 7.
        if(hasHeader && position == 0){
            return HEADER_ITEM_TYPE;
        }else if(hasFooter && position == generatedTotalCount-1){
            return FOOTER_ITEM_TYPE;
        }else if(hasHalfRow && profiles != null){
            int maxProfiles_grid = useLimit && limitCount > 0 && limitCount <= profiles.size() ? limitCount : profiles.size();
            // True when the shown profile count is odd; for 5 profiles 5/2.0 leaves 0.5.
            boolean gridHasHalfRow = ((float)maxProfiles_grid/2.0)%1 != 0;
            // The filler sits right after the last shown profile, one position later when a header
            // takes position 0.
            if(gridHasHalfRow && position==(hasHeader? maxProfiles_grid+1: maxProfiles_grid)){
                return EMPTY_SPACE_ITEM_TYPE;
            }

        }
        // With no profiles, the first row after any header is the empty-state card, the last is
        // the footer when footerWhenEmpty is set, and any other row is blank space. With a header,
        // footerWhenEmpty and half rows: header 0, card 1, blank 2, footer 3.
        if(emptyListShown && (profiles == null || profiles.size() <= 0)){
            if(footerWhenEmpty && position == generatedTotalCount-1){
                return FOOTER_ITEM_TYPE;
            }else if((hasHeader && position == 1) || (!hasHeader && position == 0)){
                return EMPTY_ITEM_TYPE;
            }
            return EMPTY_SPACE_ITEM_TYPE;
        }else if(hasLoadingItem){
            return IMAGE_ITEM_TYPE;
        }

        return PROFILE_ITEM_TYPE;
    }

    /**
     * Counts the non-profile rows. With profiles, these are the header, the footer and one filler
     * for an odd shown count in half-row grids. Without profiles, they are the header, the
     * empty-state card, a footer if hasFooter or footerWhenEmpty, and a filler whenever
     * hasHalfRow. A header, a footer, half rows and 7 profiles give 3. The result is 0 when no
     * list exists.
     */
    public int getHeaderCount(ArrayList<UserProfile> profiles){
        if(profiles==null){
            // A null argument means the current cached list is read instead.
            profiles = this.getProfiles();
        }
        if(profiles != null){
            int customCount = 0;
            if(this.hasHeader){
                customCount+=1;
            }
            if(profiles.size() > 0){
                if(this.hasFooter){
                    customCount+=1;
                }
                int profileCount = useLimit && limitCount > 0 && limitCount <= profiles.size() ? limitCount : profiles.size();
                boolean gridHasHalfRow = this.hasHalfRow && (profileCount % 2 != 0);
                if(gridHasHalfRow){
                    customCount+=1;
                }
            }else{
                customCount+=1;
                if(this.hasFooter || this.footerWhenEmpty){
                    customCount+=1;
                }
                boolean gridHasHalfRow = this.hasHalfRow;
                if(gridHasHalfRow){
                    customCount+=1;
                }
            }
            return customCount;
        }

        return 0;
    }

    public int computeItemCount(ArrayList<UserProfile> profiles){
        if(profiles != null){

            int customCount = getHeaderCount(profiles);

            // When the list has shrunk below the last reported count, the old count is returned
            // until the full refresh posted to the main thread runs. For example, lastItemCount 12
            // with 2 extra rows and 8 profiles returns 12 until then and 10 after it.
            if(profiles.size() < lastItemCount-customCount){
                // The guard keeps repeated count queries from posting more than one refresh. The
                // posted task zeroes lastItemCount, so the next call accepts the new size and no
                // longer sees the list as shrunk.
                if(!emptyNotified){
                    emptyNotified = true;
                    new Handler(Looper.getMainLooper()).post(() -> { emptyNotified = false; lastItemCount = 0; notifyDataSetChanged(); });
                }
                return lastItemCount;
            }else if(profiles.size() == lastItemCount-customCount){
                // The list is back at the size the old count expects, so a later shrink may post
                // again.
                emptyNotified = false;
            }

            lastItemCount = customCount + profiles.size();

            // With limitCount 10, 25 profiles and 2 extra rows the count is 12.
            if(useLimit && limitCount > 0 && limitCount <= profiles.size()){
                lastItemCount = customCount+limitCount;
            }
        }

        // With a null list the last count is returned unchanged.
        return lastItemCount;
    }

    public int getDataItemCount(){
        // Rows left after removing the non-profile rows, never below 0.
        return Math.max(getItemCount() - getHeaderCount(null),0);
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        // RecyclerView calls this often; each call re-reads the cached list and may update
        // lastItemCount.
        return computeItemCount(getProfiles());
    }
    public ArrayList<UserProfile> getProfiles(){
        return DataCachingManager.getInstance().getProfileList(this.listType);
    }

    /**
     * Only visitor and like-me lists lock profiles: a profile is locked when it has an avatar
     * image and is not unlocked. Other types return false.
     */
    public boolean isLocked(UserProfile userProfile){
        switch(this.listType){
            case VISITORS:
            case LIKE_ME:{
                return userProfile.getAvatarImage() != null && !userProfile.isUnlocked();
            }
        }
        return false;
    }
    /**
     * True only for filler and profile rows whose list index (position minus any header) is even.
     * With a header, position 3 is index 2 and returns true; without one, position 3 returns
     * false.
     */
    public boolean isOddSlot(int adapterPosition){
        if(getItemViewType(adapterPosition) == EMPTY_SPACE_ITEM_TYPE || getItemViewType(adapterPosition) == PROFILE_ITEM_TYPE){
            return (this.hasHeader && adapterPosition % 2 != 0) || (!this.hasHeader && adapterPosition % 2 == 0);
        }else{
            return false;
        }
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        switch(viewType){
            case IMAGE_ITEM_TYPE:{
                // Converts the adapter position to a list index.
                if(this.hasHeader){
                    position -= 1;
                }


                ArrayList<UserProfile> profiles = this.getProfiles();
                if(profiles != null && profiles.size() > position && profiles.get(position) != null) {
                    UserProfile userProfile = profiles.get(position);
                    if(userProfile != null){
                        UserProfileImageViewHolder vhProfileImage = (UserProfileImageViewHolder)holder;
                        // Each bind replaces the click listener, so a reused view opens the
                        // profile it currently shows.
                        vhProfileImage.itemView.setOnClickListener(v -> onImageClick(vhProfileImage, userProfile, v));

                        vhProfileImage.circularWrapper.setVisibility(View.VISIBLE);
                        // Circular images are requested at a quarter of the display width, with
                        // the lock state passed to the image loader.
                        int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
                        ImageHelper.getInstance().displayImageInImageView2(userProfile.getAvatarImageUrl(), width, true, false, isLocked(userProfile), 0, vhProfileImage.previewImage, android.R.color.white, null, vhProfileImage.circularWrapper, null, null);
                    }
                }
                break;
            }
            case HEADER_ITEM_TYPE:{
                HeaderViewHolder vhHeader = (HeaderViewHolder)holder;
                // A null title leaves whatever header text the view already shows.
                if(this.headerTitle != null){
                    vhHeader.setHeader(this.headerTitle);
                }
                break;
            }
            case FOOTER_ITEM_TYPE:{
                FooterViewHolder vhFooter = (FooterViewHolder)holder;
                vhFooter.showFooter(this.footerText, this.footerData);

                break;
            }
            case EMPTY_SPACE_ITEM_TYPE:{
                UserProfilePreviewViewHolder vhProfilePreview = (UserProfilePreviewViewHolder)holder;
                // INVISIBLE keeps the card's size, so the filler fills its grid cell while showing
                // nothing.
                vhProfilePreview.cardWrapper.setVisibility(View.INVISIBLE);

                break;
            }
            default:{

                // Profile and empty-state rows share the preview holder, so every text and image
                // is cleared first and nothing from a previous profile stays in a reused view.
                UserProfilePreviewViewHolder vhProfilePreview = (UserProfilePreviewViewHolder)holder;
                vhProfilePreview.loadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                vhProfilePreview.loadingAnimation.setAlpha(1f);
                vhProfilePreview.loadingAnimation.setVisibility(View.VISIBLE);

                vhProfilePreview.updateLoadingAnimation();
                vhProfilePreview.similaritiesCounter.setText(null);
                vhProfilePreview.ageText.setText(null);
                vhProfilePreview.hometownText.setText(null);
                vhProfilePreview.nameText.setText(null);
                vhProfilePreview.subDetailText.setText(null);
                vhProfilePreview.profileImage.setImageDrawable(null);

                // The empty-state card gets no click, no online indicator, no loading animation
                // and no ripple, only a placeholder drawable chosen by list type. Types not listed
                // keep the cleared image. Returning here skips the profile binding below.
                if(viewType == EMPTY_ITEM_TYPE){
                    vhProfilePreview.hideOnlineIndicator();
                    vhProfilePreview.itemView.setOnClickListener(null);
                    vhProfilePreview.loadingAnimation.setVisibility(View.GONE);

                    vhProfilePreview.cardWrapper.setForeground(null);

                    switch(this.listType){
                        case MATCHES:{
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_matches);
                            break;
                        }
                        case GALLERY_REQUEST:{
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_permissions);
                            break;
                        }
                        case GALLERY_ACCESS:{
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_access);
                            break;
                        }
                        case SEARCH:{
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_search);
                            break;
                        }
                        case LIKE:
                        case BOOKMARK:{
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_likes);
                            break;
                        }
                        case LIKE_ME:
                        case BOOKMARK_ME:{
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_like_mes);
                            break;
                        }
                        case VISITORS: {
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_visitors);
                            break;
                        }
                        case RADAR: {
                            vhProfilePreview.profileImage.setImageResource(R.drawable.no_contacts_radar);
                            break;
                        }

                    }
                    return;
                }

                // Restores the ripple that an empty-state bind may have removed from this reused
                // card.
                vhProfilePreview.cardWrapper.setForeground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.ripple_light, MainActivity.getInstance().getTheme()));
                if(this.hasHeader){
                    position -= 1;
                }


                ArrayList<UserProfile> profiles = this.getProfiles();
                if(profiles != null && profiles.size() > position && profiles.get(position) != null) {
                    UserProfile userProfile = profiles.get(position);


                    if(userProfile != null){
                        // The name line is the username, a comma and the age.
                        vhProfilePreview.setNameText(userProfile.getUsername() + ", " + userProfile.getAge(), true);
                        vhProfilePreview.setAgeText(formatSubtitle(userProfile), true);
                        // In layout mode 0, match lists use the small top margin and hide the
                        // online indicator. All other cases use the smallest margin and bind the
                        // online state from the slug and last action date.
                        if (this.layoutMode == 0 && this.listType == Identifiers.UserListTypeIdentifier.MATCHES) {
                            ((ConstraintLayout.LayoutParams) vhProfilePreview.ageText.getLayoutParams()).topMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
                            vhProfilePreview.hideOnlineIndicator();
                        } else {
                            ((ConstraintLayout.LayoutParams) vhProfilePreview.ageText.getLayoutParams()).topMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest);
                            vhProfilePreview.bind(false, userProfile.getSlug(), userProfile.getLastActionDate());
                        }

                        // Blocked and gallery-access lists open a prompt on tap; all other lists
                        // open the profile.
                        if (this.listType == Identifiers.UserListTypeIdentifier.BLOCKED) {
                            vhProfilePreview.itemView.setOnClickListener(v -> onBlockedClick(userProfile, v));
                        } else if (this.listType == Identifiers.UserListTypeIdentifier.GALLERY_ACCESS) {
                            vhProfilePreview.itemView.setOnClickListener(v -> onGalleryAccessClick(userProfile, v));
                        } else {
                            vhProfilePreview.itemView.setOnClickListener(v -> onItemClick(vhProfilePreview, userProfile, v));
                        }


                        // Cards load images at half or full display width depending on
                        // halfWidthImages; the loading animation view is passed along with the
                        // target.
                        Identifiers.ImageWidthIdentifier identifier = this.halfWidthImages?Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH:Identifiers.ImageWidthIdentifier.FULL_DISPLAY_WIDTH;
                        int width = ImageHelper.getInstance().getDisplayWidth(identifier);
                        ImageHelper.getInstance().displayImageInImageView2(userProfile.getAvatarImageUrl(), width, true, false, isLocked(userProfile), 0, vhProfilePreview.profileImage, R.color.lov_color_redesign_deactivated, null, vhProfilePreview.loadingAnimation, null, null);
                    }

                    // Positions past the end of the list, such as while computeItemCount still
                    // reports an older, larger count, get an invisible card in the branch below.
                    vhProfilePreview.cardWrapper.setVisibility(View.VISIBLE);
                }else{
                    //placeholder
                    vhProfilePreview.cardWrapper.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // For recycled preview cards, clears the Lottie loading animation's composition and drops
        // both drawables.
        if(holder instanceof UserProfilePreviewViewHolder){
            UserProfilePreviewViewHolder vhProfilePreview = (UserProfilePreviewViewHolder)holder;

            Drawable loadingDrawable = vhProfilePreview.loadingAnimation.getDrawable();
            // Check if the drawable is an instance of LottieDrawable
            if (loadingDrawable instanceof LottieDrawable) {
                LottieDrawable lottieDrawable = (LottieDrawable) loadingDrawable;
                lottieDrawable.clearComposition();
            }


            vhProfilePreview.loadingAnimation.setImageDrawable(null);
            vhProfilePreview.profileImage.setImageDrawable(null);
        }

    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {

        // The super call routes to the two-argument onBindViewHolder. Any exception from binding
        // is reported to ErrorReporter and not rethrown, so the row keeps whatever binding managed
        // to set.
        try {
            super.onBindViewHolder(holder, position, payloads);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    // Inflates the layout and returns a ViewHolder for the view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Returns a ViewHolder based on view type
        View userView;
        switch(viewType){
            case HEADER_ITEM_TYPE:{
                userView = LayoutInflater.from(context).inflate(R.layout.list_header_item, parent, false);

                HeaderViewHolder vhHeader = new HeaderViewHolder(userView);
                int topMargin = 0;
                // The small top margin is applied only when showHeaderMargin is false; otherwise
                // it is 0.
                if(!this.showHeaderMargin){
                    topMargin = context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
                }
                ((ConstraintLayout.LayoutParams) vhHeader.headerMarginTop.getLayoutParams()).topMargin = topMargin;
                return vhHeader;
            }
            case FOOTER_ITEM_TYPE:{
                userView = LayoutInflater.from(context).inflate(R.layout.list_footer_item, parent, false);

                FooterViewHolder vhFooter = new FooterViewHolder(userView);

                // On API 27 and below with legacyButtonFix, the footer button loses its own
                // elevation and shrinks by twice the elevation dimension. It takes a state-list
                // animator instead.
                if(this.legacyButtonFix && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1){
                    vhFooter.footerButton.getLayoutParams().height = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_button_height) - (2*MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_button_elevation));
                    vhFooter.footerButton.setCbElevation(0);
                    vhFooter.footerButton.setLayerType(View.LAYER_TYPE_NONE, null);
                    vhFooter.footerButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(MyApplication.getInstance(), R.drawable.statelist_elevation));
                }
                return vhFooter;
            }
            case IMAGE_ITEM_TYPE:{
                userView = LayoutInflater.from(context).inflate(R.layout.userprofile_image_preview_item, parent, false);
                UserProfileImageViewHolder vhProfileImage = new UserProfileImageViewHolder(userView);


                // Image items are square, imageSize pixels on each side for both the image and its
                // wrapper.
                vhProfileImage.previewImage.getLayoutParams().width = this.imageSize;
                vhProfileImage.circularWrapper.getLayoutParams().width = this.imageSize;

                vhProfileImage.previewImage.getLayoutParams().height = this.imageSize;
                vhProfileImage.circularWrapper.getLayoutParams().height = this.imageSize;

                vhProfileImage.previewImage.setPadding(this.borderPadding, this.borderPadding, this.borderPadding, this.borderPadding);

                // The wrapper's padding adds the image's border width to borderPadding.
                int borderFixPadding = vhProfileImage.previewImage.getBorderWidth()+this.borderPadding;
                vhProfileImage.circularWrapper.setPadding(borderFixPadding, borderFixPadding, borderFixPadding, borderFixPadding);

                if(this.skipHardwareBitmaps){
                    vhProfileImage.previewImage.setTag(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
                }

                // Eyecatcher lists get the highlighted background and an accent-one border, with
                // outline shadow colors matching the border on API 28 and up. Other lists use
                // accent two and transparent shadows.
                if(this.listType == Identifiers.UserListTypeIdentifier.EYECATCHER){
                    vhProfileImage.previewImage.setBackgroundResource(R.drawable.circle_white_civ_highlighted);
                    int borderColor = MyApplication.getInstance().getColor(R.color.lov_color_redesign_accent_one);
                    vhProfileImage.previewImage.setBorderColor(borderColor);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                        vhProfileImage.previewImage.setOutlineAmbientShadowColor(borderColor);
                        vhProfileImage.previewImage.setOutlineSpotShadowColor(borderColor);
                    }
                }else{
                    vhProfileImage.previewImage.setBackgroundResource(R.drawable.circle_white_civ);
                    int borderColor = MyApplication.getInstance().getColor(R.color.lov_color_redesign_accent_two);
                    vhProfileImage.previewImage.setBorderColor(borderColor);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                        vhProfileImage.previewImage.setOutlineAmbientShadowColor(Color.TRANSPARENT);
                        vhProfileImage.previewImage.setOutlineSpotShadowColor(Color.TRANSPARENT);
                    }
                }

                return vhProfileImage;
            }
            default:{
                userView = LayoutInflater.from(context).inflate(R.layout.userprofile_preview_item, parent, false);
                UserProfilePreviewViewHolder vhProfilePreview = new UserProfilePreviewViewHolder(userView);
                if(this.skipHardwareBitmaps){
                    vhProfilePreview.profileImage.setTag(MyApplication.getInstance().getString(R.string.skip_hardware_bitmap_config_on_low_memory));
                }
                return vhProfilePreview;
            }
        }
    }
}
