package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieDrawable;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.constants.Identifiers;

import app.decoration.FooterActionListener;
import app.decoration.FooterViewHolder;
import app.decoration.HeaderViewHolder;
import app.decoration.UserProfilePreviewViewHolder;
import app.search.SearchConfigViewHolder;
import text.StringUtils;
import app.util.ImageHelper;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.ArrayList;

import net.dorredex.lib.NetworkIdentity;

/**
 * Grid of profiles read from DataCachingManager for listType. Position 0 is always a small spacer.
 * Position 1 is the header when hasHeader is set, then come the profiles. An odd-count spacer
 * follows when evenPaddingEnabled is set, and the footer is last. With emptyStateEnabled and no
 * profiles, an empty-state tile takes the first profile slot.
 */
public class UserProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Fixed ids for the non-profile rows, returned by getItemId according to view type.
     */
    private static final long ID_EMPTY_STATE = -1340L;
    private static final long ID_FOOTER = -1338L;
    private static final long ID_HEADER = -1337L;
    private static final long ID_HIDDEN_SPACER = -1339L;
    private static final long ID_SNACKBAR_SPACER = -1336L;

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_SPACER = 1;
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_FOOTER = 3;
    private static final int VIEW_TYPE_SMALL_SPACER = 4;
    private static final int VIEW_TYPE_EMPTY_STATE = 5;

    private int totalCount = 0;

    /** The list type identifier */
    private Identifiers.UserListTypeIdentifier listType;

    /** The context */
    private Context context;

    private String footerText;
    private String headerText;
    private FooterActionListener footerAction;
    private boolean hasFooter = false;
    private boolean hasHeader = false;
    private boolean emptyStateEnabled = false;
    private boolean hasEmptyFooter = false;
    private boolean limitEnabled = false;
    private boolean evenPaddingEnabled = false;
    private boolean listEnded = false;
    private int maxItems = 0;

    /**
     * Open the selected {@link UserProfile}
     *
     * @param profile the {@link UserProfile}
     */
    private static void openProfile(UserProfile profile)
    {
        Utils.showUserProfileDefault(profile.getSlug(), profile.getUsername());
    }

    /**
     * Open the selected {@link UserProfile} with an optional delay prior to displaying the
     * profile
     *
     * @param viewHolder the {@link UserProfilePreviewViewHolder}
     * @param profile the {@link UserProfile}
     * @param view the view representing the {@link UserProfile}
     */
    private static void openProfileDelayed(UserProfilePreviewViewHolder viewHolder, UserProfile profile, View view)
    {
        // On low-memory devices the profile opens 150 ms after the tap; elsewhere it is posted
        // with no delay.
        boolean _isLowMemoryDevice = MyApplication.getInstance().isLowMemoryDevice();
        long delay = _isLowMemoryDevice ? 150 : 0;

        viewHolder.itemView.postDelayed(() -> openProfile(profile), delay);
    }

    /**
     * Determine the number of non-profile items (spacers, header, footer) in this adapter
     *
     * @param profiles the profiles currently represented in the adapter
     * @return the number of static items to display in the adapter
     */
    public int getHeaderCount(ArrayList<UserProfile> profiles)
    {
        // A null argument falls back to the cached list for listType.
        if (profiles == null)
        {
            profiles = DataCachingManager.getInstance().getProfileList(this.listType);
        }

        if (profiles != null)
        {
            // Starts at 1 for the small spacer at position 0.
            int userCount = 1;

            // Header
            userCount = hasHeader ? userCount + 1 : userCount;

            // Keep track of how many items we've added to the list - the only instance that doesn't
            // result in at least 2 items is if the list is not empty
            if (profiles.size() > 0)
            {
                // Footer is present
                userCount = hasFooter ? userCount + 1 : userCount;

                // Check if we'll exceed 'maxItems'
                int itemCount;

                // If maxItems is set and is less than the size of profiles, then only add
                // 'maxItems' profiles. Otherwise add all profiles.
                if (limitEnabled && (maxItems > 0) && (maxItems <= profiles.size()))
                {
                    itemCount = maxItems;
                }
                else
                {
                    itemCount = profiles.size();
                }

                // Extra divider if the number of profiles is odd, so that a dummy view can be
                // added which fills the empty tile space on the last row
                userCount = evenPaddingEnabled && ((itemCount % 2) != 0) ? userCount + 1 : userCount;
            }
            else
            {
                // Empty state divider
                userCount++;

                // Show the footer if there are no matches
                userCount =
                        hasFooter || hasEmptyFooter ? userCount + 1 : userCount;   // Footer

                // Extra divider so that a dummy view can be added
                userCount = evenPaddingEnabled ? userCount + 1 : userCount;
            }

            return userCount;
        }

        // With no list at all, only the position-0 spacer is counted.
        return 1;
    }

    /**
     * The total number of items in the adapter
     *
     * @param profiles the current profile list
     * @return the adapter item count
     */
    public int computeTotalCount(ArrayList<UserProfile> profiles)
    {
        if (profiles != null)
        {
            int headerCount = getHeaderCount(profiles);

            // Number of profile rows shown before this call. Example: totalCount 24 with
            // headerCount 4 means 20 profiles were shown.
            int visibleCountPreData = totalCount - headerCount;
            // Check if the number of items currently displayed is greater than the new data set
            // minus header, footer etc. If so, keep the old count until the list is reloaded once.
            if (profiles.size() < (visibleCountPreData))
            {
                if (!listEnded)
                {
                    listEnded = true;
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(() -> { listEnded = false; totalCount = 0; notifyDataSetChanged(); });
                }
                return totalCount;
            }
            if (profiles.size() == (visibleCountPreData))
            {
                listEnded = false;
            }

            // Now retrieve the data
            totalCount = profiles.size() + headerCount;

            // Caps the profile rows at maxItems. Example: maxItems 10, 30 profiles and headerCount
            // 3 give 13.
            if (limitEnabled && (maxItems > 0) && (maxItems < (totalCount - headerCount)))
            {
                totalCount = maxItems + headerCount;
            }
        }

        return totalCount;
    }

    /**
     * Determine if the current item should be highlighted
     *
     * @param profile the {@link UserProfile}
     * @return true if the {@link UserProfile} should be highlighted; false otherwise
     */
    public boolean isHighlighted(UserProfile profile)
    {
        return false;
    }

    /**
     * Determine if the item is an "alternate" row in the list
     *
     * @param currentPosition the current position of the item in the adapter
     * @return true if the item is an alternate row; false otherwise
     */
    public boolean isAlternateRow(int currentPosition)
    {
        // Profiles start at position 2 with a header and at 1 without. Either way the alternate
        // rows are the 1st, 3rd, 5th... profile tiles, plus the trailing spacer when it falls on
        // such a position.
        int currentItemViewType = getItemViewType(currentPosition);
        if (currentItemViewType == VIEW_TYPE_SPACER || currentItemViewType == VIEW_TYPE_ITEM)
        {
            return (hasHeader && (currentPosition % 2) == 0) || (!hasHeader && (currentPosition % 2) != 0);
        }
        return false;
    }

    @Override
    public int getItemCount()
    {
        // This is recomputed on every call and may post a refresh (see computeTotalCount).
        // getItemViewType calls it too.
        return computeTotalCount(DataCachingManager.getInstance().getProfileList(listType));
    }

    @Override
    public long getItemId(int position)
    {
        switch (getItemViewType(position))
        {
            case VIEW_TYPE_SPACER:
                return ID_HIDDEN_SPACER;
            case VIEW_TYPE_HEADER:
                return ID_HEADER;
            case VIEW_TYPE_FOOTER:
                return ID_FOOTER;
            case VIEW_TYPE_EMPTY_STATE:
                return ID_EMPTY_STATE;
            case VIEW_TYPE_SMALL_SPACER:
                return ID_SNACKBAR_SPACER;
        }

        ArrayList<UserProfile> profiles = DataCachingManager.getInstance().getProfileList(listType);

        // Skips the position-0 spacer and, when present, the header.
        int i = hasHeader ? position - 2 : position - 1;
        if (profiles != null && profiles.size() > i)
        {
            UserProfile profile = profiles.get(i);
            if (profile != null)
            {
                String slug = profile.getSlug();
                if (StringUtils.hasText(slug))
                {
                    // The id comes from the slug, so a profile keeps its id when the list is
                    // reloaded.
                    return NetworkIdentity.hash64(slug);
                }
            }
        }

        // A fresh value on every call; such a row gets a different id each time it is queried.
        return -System.nanoTime();
    }

    @Override
    public int getItemViewType(int position)
    {
        ArrayList<UserProfile> profiles = DataCachingManager.getInstance().getProfileList(listType);
        // Needed so the footer can be placed at the last position.
        int ilist_size = computeTotalCount(profiles);

        // The checks below run in order. The footer match on the last position wins over the
        // empty-state rules.
        if (position == 0)
        {
            return VIEW_TYPE_SMALL_SPACER;
        }
        else if (hasHeader && position == 1)
        {
            return VIEW_TYPE_HEADER;
        }
        else if (hasFooter && position == (ilist_size - 1))
        {
            return VIEW_TYPE_FOOTER;
        }

        // Odd number of items - show a spacer to fill the gap on the last row
        if (evenPaddingEnabled)
        {
            int itemCount;

            // If maxItems is set and is less than the size of profiles, then only add 'maxItems'
            // profiles. Otherwise add all profiles.
            if (limitEnabled && (maxItems > 0) && (maxItems <= profiles.size()))
            {
                itemCount = maxItems;
            }
            else
            {
                itemCount = profiles.size();
            }

            if ((itemCount % 2) != 0)
            {
                // The spacer sits right after the last profile. Example: with a header, 5 profiles
                // fill positions 2 to 6 and the spacer is at 7 (5 + 2).
                if (position == (hasHeader ? itemCount + 2 : itemCount + 1))
                {
                    return VIEW_TYPE_SPACER;
                }
            }
        }

        // Empty list: the empty-state tile takes the first profile slot and any remaining
        // non-footer positions become spacers.
        if (emptyStateEnabled && (profiles == null || profiles.size() <= 0))
        {
            if (hasEmptyFooter && position == (ilist_size - 1))
            {
                return VIEW_TYPE_FOOTER;
            }
            if ((hasHeader && position == 2) || (!hasHeader && position == 1))
            {
                return VIEW_TYPE_EMPTY_STATE;
            }

            return VIEW_TYPE_SPACER;
        }

        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        int itemViewType = getItemViewType(position);
        switch (itemViewType)
        {
            case VIEW_TYPE_SPACER:
                UserProfilePreviewViewHolder upv = (UserProfilePreviewViewHolder) viewHolder;
                // Show nothing
                upv.cardWrapper.setVisibility(View.INVISIBLE);

                break;
            case VIEW_TYPE_HEADER:
                HeaderViewHolder hv = (HeaderViewHolder) viewHolder;

                if (headerText != null)
                {
                    hv.setHeader(headerText);
                }

                break;
            case VIEW_TYPE_FOOTER:
                FooterViewHolder fv = (FooterViewHolder) viewHolder;
                fv.showFooter(footerText, footerAction);

                break;
            case VIEW_TYPE_SMALL_SPACER:
                // Nothing to bind
                break;
            // The empty-state tile shares the profile tile layout. It goes through the same reset
            // below, then gets the no-results content.
            case VIEW_TYPE_EMPTY_STATE: // We need to continue through to the bottom
            default:
                // Bind the item
                UserProfilePreviewViewHolder vh = (UserProfilePreviewViewHolder) viewHolder;

                // immediately attempt to restart the animation
                vh.loadingAnimation.setImageDrawable(ImageHelper.getInstance().getDeactivatedDrawable());
                vh.loadingAnimation.setAlpha(1.0f);
                vh.loadingAnimation.setVisibility(View.VISIBLE);
                vh.updateLoadingAnimation();

                vh.similaritiesCounter.setText(null);
                vh.ageText.setText(null);
                vh.hometownText.setText(null);
                vh.nameText.setText(null);
                vh.subDetailText.setText(null);
                vh.profileImage.setImageDrawable(null);

                if (itemViewType == VIEW_TYPE_EMPTY_STATE)
                {
                    vh.hideOnlineIndicator();
                    vh.itemView.setOnClickListener(null);
                    vh.loadingAnimation.setVisibility(View.GONE);
                    vh.profileImage.setImageResource(R.drawable.no_contacts_search);
                    vh.cardWrapper.setForeground(null);

                    // The name and sub-detail rows show the no-results header and text instead of
                    // profile data.
                    vh.setNameText(
                            MyApplication.getInstance().getString(R.string.search_no_results_notif_header),
                            false);
                    vh.ageText.setVisibility(View.GONE);
                    vh.hometownText.setVisibility(View.GONE);
                    vh.setSubDetail(
                            MyApplication.getInstance().getString(R.string.match_no_users_nearby_notif_text),
                            false);
                }
                else
                {
                    // Same offset as getItemId: position 0 spacer plus the optional header.
                    int offset = hasHeader ? 2 : 1;

                    int i = position - offset;

                    ArrayList<UserProfile> profiles = DataCachingManager.getInstance().getProfileList(listType);
                    if (profiles != null && profiles.size() > i && profiles.get(i) != null)
                    {
                        UserProfile profile = profiles.get(i);
                        if (profile != null)
                        {
                            vh.setNameText(profile.getUsername() + ",", true);
                            vh.setAgeText(String.valueOf(profile.getAge()), true);

                            vh.cardWrapper.setForeground(ResourcesCompat.getDrawable(MyApplication.getInstance()
                                            .getResources(), R.drawable.ripple_light,
                                    MainActivity.getInstance().getTheme()));
                            vh.itemView.setOnClickListener(view -> openProfileDelayed(vh, profile, view));

                            int displayWidth =
                                    ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);
                            ImageHelper.getInstance()
                                    .displayImageInImageView2(profile.getAvatarImageUrl(), displayWidth, true,
                                            false, isHighlighted(profile), 0, vh.profileImage,
                                            R.color.lov_color_redesign_deactivated, null, vh.loadingAnimation, null,
                                            null);
                        }
                    }
                }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Create new views
        View view;
        context = parent.getContext();

        RecyclerView.ViewHolder viewHolder;

        switch (viewType)
        {
            case VIEW_TYPE_FOOTER:
                view = LayoutInflater.from(context).inflate(R.layout.list_footer_item, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(context).inflate(R.layout.list_header_item, parent, false);
                // A negative top margin pulls the header up by the small margin dimension.
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                {
                    ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin =
                            -context.getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
                }
                viewHolder = new HeaderViewHolder(view);
                break;
            case VIEW_TYPE_SMALL_SPACER:
                return new SearchConfigViewHolder(null);

            // Item, spacer and empty-state rows (via default) all use the preview layout, because
            // onBindViewHolder casts each of them to UserProfilePreviewViewHolder.
            case VIEW_TYPE_ITEM:
            case VIEW_TYPE_SPACER:
                // Create a new view
                view = LayoutInflater.from(context).inflate(R.layout.userprofile_preview_item, parent,
                        false);
                // Return a ViewHolder instance
                viewHolder = new UserProfilePreviewViewHolder(view);
                break;
            default:
                // Create a new view
                view = LayoutInflater.from(context).inflate(R.layout.userprofile_preview_item, parent,
                        false);
                // Return a ViewHolder instance
                viewHolder = new UserProfilePreviewViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);

        // reduce memory footprint
        if (holder instanceof UserProfilePreviewViewHolder)
        {
            UserProfilePreviewViewHolder vh = (UserProfilePreviewViewHolder) holder;
            Drawable background = vh.loadingAnimation.getDrawable();
            if (background instanceof LottieDrawable)
            {
                LottieDrawable loader = (LottieDrawable) background;
                loader.clearComposition();
            }

            vh.loadingAnimation.setImageDrawable(null);
            vh.profileImage.setImageDrawable(null);
        }
    }
}
