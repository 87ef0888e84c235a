/*
 * Shows one user's profile page, either the signed-in user's own profile or another user's, as a
 * collapsing header with a photo gallery grid, a slogan and a list of profile properties. Data
 * arrives in two ways: onResume fills the views from cached profiles and asks DataService for
 * fresh details, and local broadcast receivers registered in onStart and removed in onStop refill
 * the views when those requests finish or fail. fillViewsWithUserData is the single place that
 * maps the userProfile field onto the views, and updateToolbarValues4 keeps the online status line
 * current. A scroll listener shrinks and reshapes the header as the page scrolls. The remaining
 * callbacks come from the gallery adapter, the properties bottom sheet and image capture, and they
 * lead to uploads, votes, reports or profile updates.
 */
package app.userprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeAllResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.HousingIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.KidsIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ProfessionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.RelationshipIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SportIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.VoteIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.AddressDetailsDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DeviceLocationManager;
import com.example.myapp.ImageCropHelper;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextView;
import com.example.myapp.Shared.ImageOperations.ShapeableLottieAnimationView;
import com.example.myapp.Shared.ResultAction;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.UserProfile.PhotoGallery.CropIndicator;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

import dating.tindoo.app.R;

import app.decoration.RoundCornersItemDecoration;
import app.ui.adapter.UserProfileGalleryAdapter;
import app.profile.text.ProfileLabels;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import app.notifications.MyNotificationManager;
import app.ui.PropertiesBottomSheet;
import text.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.dorredex.lib.NetworkIdentity;

import org.springframework.http.HttpStatus;

import static com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier.MEDIA_UPLOAD;
import static com.example.myapp.constants.Identifiers.ImageWidthIdentifier.FULL_DISPLAY_WIDTH;
import static com.example.myapp.constants.Identifiers.NotificationIdentifier.Notification_General_Error;
import static com.example.myapp.constants.Identifiers.NotificationIdentifier.Unspecified;
import static com.example.myapp.constants.Identifiers.PageIdentifier.PAGE_LIKE_LIST;
import static com.example.myapp.constants.Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST;
import static com.example.myapp.constants.Identifiers.PageIdentifier.PAGE_MATCHES_LIST;
import static com.example.myapp.constants.Identifiers.PageIdentifier.Page_ReportUser;
import static com.example.myapp.constants.Identifiers.ParameterKeysIdentifiers.param1;
import static com.example.myapp.constants.Identifiers.ParameterKeysIdentifiers.param2;

/**
 * The fragment is its own gallery and bottom-sheet listener, so the adapter built in
 * fillViewsWithUserData and the sheet created in onCreateView call straight back into the
 * onImage*, onVoteRequested, onActionGated, onSloganPicked and onDeleteRequested methods below.
 * Views exist only between onCreateView and onDestroyView; every receiver and posted runnable
 * checks the activity state or rootView before it touches them.
 */
public class UserProfileRedesignedFragment extends BaseFragment
        implements GalleryActionListener,
        PropertiesBottomSheet.SheetActionListener {

    private static final String TAG = "UserProfileRedesignedFragment";

    /**
     * Static, so one value is shared by every instance of this fragment. When it is false, the
     * next first fill sets the gallery, slogan and details to full alpha at once instead of fading
     * them in, and then sets it back to true, so each false skips a single entrance animation.
     */
    public static boolean animationsEnabled = true;

    /**
     * Null before onCreateView and after onDestroyView; several receivers and the delayed toolbar
     * runnable test it to decide whether views are still there to update.
     */
    private View rootView;
    /**
     * Created in onCreateView on the main looper. updateToolbarValues4 posts its next status
     * refresh here, and unregisterListeners clears everything queued on it when the fragment
     * stops.
     */
    private Handler handler;

    /**
     * Built lazily on the first fillViewsWithUserData after a view is created and set back to null
     * in onDestroyView, so a recreated view always gets a new adapter.
     */
    private UserProfileGalleryAdapter galleryAdapter;

    private MyRecyclerView galleryRecyclerView;
    private ImageView galleryBackgroundImageView;
    private ShapeableImageView headerImageView;
    private ShapeableLottieAnimationView headerLottieView;
    private View preferencesSubheader;
    private View preferencesSubheaderDivider;
    private View preferencesLikeLabel;
    private View preferencesLikeDesc;
    private MyRecyclerView preferencesLikeRecyclerView;
    private View preferencesMaybeLabel;
    private View preferencesMaybeDesc;
    private MyRecyclerView preferencesMaybeRecyclerView;
    private View preferencesDislikeLabel;
    private View preferencesDislikeDesc;
    private MyRecyclerView preferencesDislikeRecyclerView;
    private View preferencesHiddenLabel;
    private View preferencesHiddenDesc;
    private MyRecyclerView preferencesHiddenRecyclerView;
    private Group ownProfileGroup;
    private Group otherUsersProfileGroup;
    private Group adultContentGroup;
    private Group indicatorGroup;

    private NestedScrollView scrollView;
    private ShapeableImageView headerRippleView;
    private View premiumIndicator;
    private View premiumIndicatorShadow;
    private View onlineIndicator;
    private TextView nameTextView;
    private TextView ageCityTextView;
    private TextView onlineStatusTextView;
    private View headerTouchArea;
    private MaterialCardView headerCardView;

    private TextView detailsHeaderTextView;
    private TextView sloganHeaderTextView;
    private TextView aboutSubheaderTextView;

    private CustomBackgroundTextView sloganTextView;

    /**
     * Alpha of the name text's shadow colour as it came from the layout, captured in onCreateView.
     * The scroll listener scales this baseline down as the header collapses, so it must be read
     * before the first scroll rewrites the shadow colour.
     */
    private int headerShadowAlpha;
    private int headerShadowColor;

    private TextView relationshipLabelTextView;
    private TextView relationshipValueTextView;
    private ImageView relationshipIcon;
    private TextView sizeLabelTextView;
    private TextView sizeValueTextView;
    private ImageView sizeIcon;
    private TextView bodyLabelTextView;
    private TextView bodyValueTextView;
    private ImageView bodyIcon;
    private TextView searchGenderLabelTextView;
    private TextView searchGenderValueTextView;
    private ImageView searchGenderIcon;
    private TextView ageRangeLabelTextView;
    private TextView ageRangeValueTextView;
    private ImageView ageRangeIcon;
    private TextView intentionLabelTextView;
    private TextView intentionValueTextView;
    private ImageView intentionIcon;
    private TextView locationLabelTextView;
    private TextView locationValueTextView;
    private ImageView locationIcon;
    private TextView professionLabelTextView;
    private TextView professionValueTextView;
    private ImageView professionIcon;
    private TextView sportLabelTextView;
    private TextView sportValueTextView;
    private ImageView sportIcon;
    private TextView livingArrangementLabelTextView;
    private TextView livingArrangementValueTextView;
    private ImageView livingArrangementIcon;
    private TextView childrenLabelTextView;
    private TextView childrenValueTextView;
    private ImageView childrenIcon;

    /**
     * The profile currently shown. For the own profile it is a clone of the cached current user
     * taken in onResume, or the cached instance itself when a broadcast replaces it; for other
     * users it is the cached profile looked up by userSlug.
     */
    private UserProfile userProfile = null;

    private LottieAnimationView openChatLottie;
    private ImageView openChatIcon;
    private CustomBackgroundButton openChatButton;
    private View chatButtonContainer;
    private CustomBackgroundButton likeButton;
    private View likeButtonContainer;

    private LottieAnimationView likeDislikeLottie;
    private ImageView likeDislikeIcon;

    private View userDetailsWrapper;
    private View galleryTileContainer;
    private View sloganContainer;

    private TextView likeMeCountTextView;
    private TextView matchesCountTextView;
    private TextView iLikeCountTextView;

    private View subinfoContainer;
    private View userActionContainer;

    /**
     * Set by blockStatusReceiver when this profile was blocked and navigation was not redirected
     * at once. While it is true, onResume only retries the back navigation and shows the success
     * notice, and loads no profile data.
     */
    private boolean pendingChatAction;

    /**
     * Slug of the profile to show. It comes from the param1 argument in onCreate, setArguments or
     * onResume and is overwritten with the loaded profile's slug when a broadcast delivers data;
     * receivers compare incoming slugs against it.
     */
    private String userSlug;
    private String username;

    private SwipeRefreshLayout swipeRefreshLayout2;
    private PropertiesBottomSheet bottomSheetController;
    /**
     * Starts true so the first onResume for another user's profile asks the server for fresh
     * details instead of trusting the cache. It is cleared at the end of every non-own onResume,
     * or earlier when the view manager reports a return from a profile.
     */
    private boolean forceRefresh = true;
    /**
     * Recomputed from the cache in fillViewsWithUserData, the receivers and updateToolbarValues4;
     * the scroll listener reads it to pick the own-profile or other-profile header animation.
     */
    private boolean isOwnProfile;
    /**
     * Throttle for the like button. A like tap sets it to false; it becomes true again when the
     * bookmark call reports failure, when a VoteAction request error arrives, or two seconds after
     * a profile-changed broadcast refills the page.
     */
    private boolean voteAllowed = true;

    /**
     * URI the camera runnable in onActionGated asked the camera to write into. onActivityResult
     * reads it for a camera result because that result carries no image data of its own.
     */
    private Uri imageFileUri = null;

    /**
     * The add-picture runnable the user last chose in the prompt from onActionGated, or null after
     * "nothing selected". requestErrorReceiver hands it to the invalid-file notification arguments
     * when a media upload is rejected with 403.
     */
    private Runnable pendingRunnable;
    private boolean refreshPending2 = false;

    /**
     * Last MotionEvent action that touchListenerAnon forwarded while the finger was inside the
     * header ripple view; used to decide whether a move outside should send that view a cancel.
     */
    private int touchAction;

    /**
     * Registered in onCreateView and removed in onDestroyView, so unlike the other receivers it
     * also runs while the fragment is stopped, for example while another page is on top.
     */
    private final BroadcastReceiver blockStatusReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Ignores broadcasts once the fragment is leaving or detached, since the
                // navigation call below would otherwise act for a page that is going away.
                if (getActivity() == null
                        || getActivity().isFinishing()
                        || isRemoving()
                        || isDetached()) {
                    return;
                }

                // Both the slug extra and the blocked flag must be present; a broadcast missing
                // either is dropped without any state change.
                if (!intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    return;
                }

                // The extra is read as a Serializable, so a non-String value is rejected here
                // before the cast below.
                if (!(intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof String)) {
                    return;
                }

                String blockedOrUnblockedUserSlug =
                        (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

                // Only a block of the user shown on this page matters; blocks of other users, or
                // an unknown userSlug, are ignored.
                if (userSlug == null || !userSlug.equals(blockedOrUnblockedUserSlug)) {
                    return;
                }

                if (!intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                    return;
                }

                // An unblock arrives with the flag false, or a missing flag reads as false through
                // the default, and leaves the page alone.
                boolean hasBlockedUser = intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false);
                if (!hasBlockedUser) {
                    return;
                }

                // When the view manager already navigated away, the work is done; otherwise the
                // same call is retried from onResume through pendingChatAction.
                boolean overrideOriginallyIntendedNavigation =
                        ViewManager.getInstance().goBackAfterProfileBlocked2();
                if (overrideOriginallyIntendedNavigation) {
                    return;
                }

                pendingChatAction = true;
            }
        };

    /**
     * Handles the end of an own-profile update request. It refreshes the page only when it shows
     * the signed-in user, or when no slug is known yet, which lets a page opened without arguments
     * adopt the current user.
     */
    private final BroadcastReceiver ownProfileUpdateReceiver =
            new BroadcastReceiver() {

                private void refreshToolbar() {
                    updateToolbarValues4();
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger2.log(TAG,
                                "facebookDebug:    _handleOwnUserDetailsUpdateFinished - onReceive()");
                    if (getActivity() == null
                            || getActivity().isFinishing()
                            || isRemoving()) {
                        return;
                    }
                    Logger2.log(TAG,
                                "facebookDebug:    _handleOwnUserDetailsUpdateFinished - is not shutting down");

                    if (rootView != null) {

                        Logger2.log(TAG,
                                    "facebookDebug:    _handleOwnUserDetailsUpdateFinished - _rootView != null");

                        // Example: with userSlug null the page becomes the own profile; with
                        // userSlug set to another user's slug the broadcast is ignored apart from
                        // flashScrollbars below.
                        if (userSlug == null
                                || (DataCachingManager.getInstance().getCurrentUser() != null
                                    && DataCachingManager.getInstance().isCurrentUserSlug(
                                            userSlug))) {

                            Logger2.log(TAG,
                                        "facebookDebug:    _handleOwnUserDetailsUpdateFinished - is own profile Page");
                            // Stops a pull-to-refresh spinner that may have triggered this update
                            // through DataService.refreshConnection.
                            if (swipeRefreshLayout2 != null)
                                swipeRefreshLayout2.setRefreshing(false);

                            UserProfile currentProfile =
                                    DataCachingManager.getInstance().getCurrentUser();

                            // clear the background image when the avatar image has changed
                            if (userProfile != null
                                    && currentProfile != null
                                    && (userProfile.getAvatarImageUrl() != null
                                        && !userProfile.getAvatarImageUrl()
                                                .equals(currentProfile.getAvatarImageUrl())
                                        || (currentProfile.getAvatarImageUrl() != null
                                            && !currentProfile
                                                    .getAvatarImageUrl()
                                                    .equals(userProfile.getAvatarImageUrl())))) {
                                // Traced: old URL "a" and new "b" clears through the first clause;
                                // old null and new "b" clears through the second; equal URLs or
                                // both null keep the background, so the gallery background is only
                                // reset when the avatar really changed.
                                galleryBackgroundImageView.setImageDrawable(null);
                            }

                            // Takes the cached instance itself rather than the clone onResume
                            // uses, so later edits to the cached object show up on this page too.
                            userProfile = DataCachingManager.getInstance().getCurrentUser();
                            if (userProfile != null) {
                                userSlug = userProfile.getSlug();
                                username = userProfile.getUsername();
                                isOwnProfile =
                                        DataCachingManager
                                                .getInstance()
                                                .isCurrentUserSlug(userProfile.getSlug());
                            }
                            // Must run after isOwnProfile and the slug are updated, because
                            // fillViewsWithUserData branches on both and rebuilds the header texts
                            // from userProfile.
                            fillViewsWithUserData();

                            ViewManager.getInstance().hideLoadingSymbol2();

                            // The toolbar update is delayed, 500 ms on low-memory devices and 300
                            // ms otherwise, so it runs after the refilled views have settled.
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(
                                            this::refreshToolbar,
                                            MyApplication.getInstance().isLowMemoryDevice() ? 500 : 300);
                        }
                    }
                    // Runs for every broadcast that passed the lifecycle guard, even when the page
                    // shows another user, to reveal content that may still be at zero alpha.
                    flashScrollbars();
                }
            };

    /**
     * Handles a change of any cached full profile. It refreshes this page when the changed slug is
     * this page's, and it is also the usual point where voteAllowed is given back after a like
     * tap.
     */
    private final BroadcastReceiver userProfileChangedReceiver =
            new BroadcastReceiver() {

                private void updateToolbar() {
                    updateToolbarValues4();
                }

                private void allowVote() {
                    voteAllowed = true;
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger2.log(TAG,
                                "profilesDebug:    _handleUserProfileChanged - onReceive. slug: "
                                + userSlug);

                    // voteAllowed is restored on every early exit, so a like tap is never left
                    // blocked by a broadcast the page could not handle.
                    if (getActivity() == null
                            || getActivity().isFinishing()
                            || isRemoving()
                            || isDetached()) {

                        flashScrollbars();
                        voteAllowed = true;
                        return;
                    }

                    if (rootView == null) {
                        voteAllowed = true;
                        return;
                    }

                    String notificationData = null;
                    if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")
                            && (intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data")
                                    instanceof String)) {

                        notificationData =
                                (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    }

                    // Matching example: userSlug "Anna" accepts data "Anna" and also "anna"
                    // through the lower-cased form, while data "Anna" against userSlug "anna" does
                    // not match. Null data, or data that is not a String, counts as a match and
                    // refreshes the page.
                    if (userSlug == null || (notificationData != null && !(userSlug.equals(notificationData) || userSlug.toLowerCase(Locale.US).equals(notificationData)))) {
                        Logger2.log(TAG,
                                    "profilesDebug:    _handleUserProfileChanged - not refreshing.. slug "
                                    + notificationData);
                        voteAllowed = true;
                        return;
                    }

                    // The broadcast only signals a change; the data itself is read from the cache
                    // by slug.
                    UserProfile optimizedUserProfile =
                            DataCachingManager.getInstance().getUserProfileBySlug(userSlug);
                    // With nothing cached yet, a fresh details request is made and the method
                    // returns without touching voteAllowed; the next broadcast for this slug
                    // handles the result.
                    if (optimizedUserProfile == null) {
                        Logger2.log(TAG,
                                    "profilesDebug:    _handleUserProfileChanged - requesting profile.. "
                                    + notificationData);
                        DataService.getInstance().requestProfileDetails(
                                userSlug, false);
                        return;
                    }

                    // Ends any pull-to-refresh started by onRefreshRequested now that the data has
                    // arrived.
                    if (swipeRefreshLayout2 != null)
                        swipeRefreshLayout2.setRefreshing(false);
                    Logger2.log(TAG,
                            "profilesDebug:    _handleUserProfileChanged - valid update received");

                    // The slug is taken from the loaded profile, so later comparisons use the
                    // server's spelling rather than the argument passed in.
                    userProfile = optimizedUserProfile;
                    username = userProfile.getUsername();
                    userSlug = userProfile.getSlug();
                    isOwnProfile =
                            DataCachingManager
                                    .getInstance()
                                    .isCurrentUserSlug(userProfile.getSlug());
                    fillViewsWithUserData();

                    ViewManager.getInstance().hideLoadingSymbol2();

                    // Same delayed toolbar refresh as in ownProfileUpdateReceiver, 500 ms or 300
                    // ms depending on device memory.
                    new Handler(Looper.getMainLooper())
                            .postDelayed(
                                    this::updateToolbar,
                                    MyApplication.getInstance().isLowMemoryDevice() ? 500 : 300);
                    // After a vote the like button stays blocked for two more seconds past the
                    // refill, so a fast second tap cannot send an opposite vote before the page
                    // shows the first one.
                    if (!voteAllowed)
                        new Handler(Looper.getMainLooper())
                                .postDelayed(this::allowVote, 2000);
                }
            };

    /**
     * Refreshes only the online status when the cached last-action time of this page's user
     * changes, without refilling the other views.
     */
    private final BroadcastReceiver lastActionReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger2.log(TAG,
                                "voteDebug:    _handleUserProfileChanged - onReceive");

                    if (getActivity() == null
                            || getActivity().isFinishing()
                            || isRemoving()
                            || isDetached()) {
                        return;
                    }
                    if (rootView == null) {
                        return;
                    }

                    String notificationData = null;

                    if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")
                            && (intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data")
                                    instanceof String)) {

                        notificationData =
                                (String) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    }

                    // Exact, case-sensitive comparison, unlike userProfileChangedReceiver; a null
                    // or non-String slug never matches.
                    boolean receivedSlugMatches =
                            userSlug != null
                                    && userSlug.equals(notificationData);

                    if (!receivedSlugMatches) {
                        return;
                    }

                    updateToolbarValues4();
                }
            };

    /**
     * Has no lifecycle guard, so it also runs while views are being torn down; every branch here
     * checks for null views or touches only non-view state.
     */
    private final BroadcastReceiver requestErrorReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    HttpStatus httpStatusCode =
                            (HttpStatus)
                                    intent.getSerializableExtra(
                                            "FLIRTDS_NOTIF_Param_Error_Code");
                    DataServiceGlobals.RequestIdentifier requestIdentifier =
                            (DataServiceGlobals.RequestIdentifier)
                                    intent.getSerializableExtra(
                                            "FLIRTDS_NOTIF_Param_Data_Request_Code");

                    // A failed profile load, by details or by API key, stops the refresh spinner
                    // and the global loading symbol that a refresh or block started.
                    if (requestIdentifier
                                    == DataServiceGlobals.RequestIdentifier.UserProfileDetails
                            || requestIdentifier
                                    == DataServiceGlobals.RequestIdentifier
                                            .UserProfileUsingApiKey) {

                        if (swipeRefreshLayout2 != null)
                            swipeRefreshLayout2.setRefreshing(false);

                        ViewManager.getInstance().hideLoadingSymbol2();
                    } else if (requestIdentifier
                            == DataServiceGlobals.RequestIdentifier.VoteAction) {
                        // A failed vote re-enables the like button immediately, without the
                        // two-second delay used after success.
                        voteAllowed = true;
                    } else if (requestIdentifier == MEDIA_UPLOAD) {
                        // Only a 403 on a media upload shows the invalid-picture notification;
                        // other status codes and a missing code are ignored.
                        if (httpStatusCode != null && httpStatusCode.value() == 403) { // forbidden
                            HashMap<NotificationArgs, Object> args =
                                    MyNotificationManager.getInstance()
                                            .getArgsFactory()
                                            .invalidPicFileArgs(pendingRunnable);

                            MyNotificationManager.getInstance()
                                    .showNotification(
                                            Notification_General_Error, args);
                        }
                    }
                }
            };

    /**
     * Receives the answer to DataService.requestCounterLikeAll, which onResume sends for the own
     * profile.
     */
    private final BroadcastReceiver counterLikeAllReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (getActivity() == null
                            || getActivity().isFinishing()
                            || isRemoving()) {
                        return;
                    }

                    if (intent == null) {
                        return;
                    }

                    CounterLikeAllResponse responseData =
                    (CounterLikeAllResponse)
                            intent.getSerializableExtra(
                                    "FLIRTDS_NOTIF_Param_Data");

                    // A missing or wrongly typed extra reaches updateLikeCounters as null or fails
                    // the cast above; the null case is ignored there.
                    updateLikeCounters(responseData);
                }
            };

    /**
     * Reveals the slogan and details block if their fade-in has not happened yet and then makes
     * the scroll bar appear once. It is called from onResume, the receivers and a five-second
     * fallback in onViewCreated.
     */
    private void flashScrollbars() {

        if (getActivity() == null
                || getActivity().isFinishing()
                || isDetached()
                || isRemoving()) {

            return;
        }

        boolean animationStarted = false;

        // The slogan is only faded in when it is meant to be visible; a GONE slogan keeps alpha 0.
        if (sloganContainer != null
                && sloganContainer.getVisibility() == View.VISIBLE
                && sloganContainer.getAlpha() == 0f) {

            sloganContainer
                    .animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            animationStarted = true;
        }

        // The details block starts 220 ms after the slogan, keeping the same top-to-bottom order
        // as the entrance animation in fillViewsWithUserData.
        if (userDetailsWrapper != null && userDetailsWrapper.getAlpha() == 0f) {
            userDetailsWrapper
                    .animate()
                    .alpha(1f)
                    .setStartDelay(220)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator());

            animationStarted = true;
        }

        // The scroll bar is switched on only together with a reveal and only once; after that
        // isVerticalScrollBarEnabled stays true and this block is skipped.
        if (animationStarted
                && scrollView != null
                && !scrollView.isVerticalScrollBarEnabled()) {
            scrollView.setVerticalScrollBarEnabled(true);
            // Scrolling one pixel down and back makes the view scroll, so the freshly enabled bar
            // is drawn without moving the content.
            scrollView.smoothScrollBy(0, 1);
            scrollView.smoothScrollBy(0, -1);
        }
    }

    /**
     * Pull-to-refresh handler bound in registerListeners with the slug known at that time. When
     * MainActivity reports hasCompletedFirstRun as true it only stops the spinner; otherwise it
     * reloads the connection for the own profile, or re-requests the details of userSlug for
     * another user, and a receiver later stops the spinner.
     */
    private void onRefreshRequested(String slugOfUserBeingRefreshed) {
        if (MainActivity.getInstance().hasCompletedFirstRun()) {
            if (swipeRefreshLayout2 != null) {
                swipeRefreshLayout2.setRefreshing(false);
            }

            return;
        }

        boolean isOwnProfile = DataCachingManager.getInstance().isCurrentUserSlug(slugOfUserBeingRefreshed);
        if (isOwnProfile) {
            DataService.getInstance().refreshConnection();
        } else {
            DataService.getInstance().requestProfileDetails(userSlug, false);
        }
    }

    /**
     * Used as the confirm action of the image-options prompt; it only passes the image to
     * DataService.loadProfileImage.
     */
    private static void applyImageChange(UserProfileImage imageObject) {

        DataService.getInstance().loadProfileImage(imageObject);
    }

    /**
     * Opens the report page with both the user's slug and the image URL, so the report refers to
     * one picture; openReportUserPage sends only the slug.
     */
    private void reportImage(UserProfileImage imageObject) {
        Bundle parameters = new Bundle();
        parameters.putString(param1.name(), userSlug);
        parameters.putString(param2.name(), imageObject.getUrl());

        ViewManager.getInstance().goToPage2(Page_ReportUser, parameters);
    }

    /**
     * The loading symbol shows until blockStatusReceiver or requestErrorReceiver reacts to the
     * result of the block request.
     */
    private void blockUser() {
        ViewManager.getInstance().showLoadingSymbolWithDelay(true, false);
        DataService.getInstance().blockUser(userSlug);
    }

    private void openReportUserPage() {
        Bundle parameters = new Bundle();
        parameters.putString(param1.name(), userSlug);

        ViewManager.getInstance().goToPage2(Page_ReportUser, parameters);
    }

    /**
     * One listener for every clickable view; it branches on the view id. Which views actually
     * receive it depends on the own/other split in registerListeners.
     */
    private final View.OnClickListener clickListener =
            new View.OnClickListener() {

                // Delayed by 150 ms from onClick, so it re-checks that the fragment is still
                // attached before opening the chat.
                private void openChat() {
                    if (!(isDetached()) && !(isRemoving())) {
                        Utils.openChat(
                                userSlug, username);
                    }
                }

                // CLICKS
                @Override
                public void onClick(View view) {
                    Logger2.log(TAG,
                                "onClick. id: " + view.getId());

                    // Clicks are ignored while the details block is still fading in, which keeps
                    // taps from acting on a half-filled page.
                    if (userDetailsWrapper != null
                            && userDetailsWrapper.getAlpha() < 1f) {
                        return;
                    }

                    if (view.getId()
                            == R.id
                                    .userprofile_fragment_gallery_header_ripple) {

                        // Needs an avatar URL, requested with the true flag; a profile without one
                        // gives a header tap that does nothing.
                        if (userProfile != null && userProfile.getAvatarImageUrl(true) != null) {
                            onImageClicked(userProfile.getAvatarImage().getImageId(), userProfile.getAvatarImage().isHidden());
                        }
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_subinfo_like_me) {
                        Logger2.log(TAG,
                                    "navigationDebug:     onClick() - ownProfile - like-me");
                        ViewManager.getInstance()
                                .goToPage2(PAGE_LIKE_ME_LIST, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_subinfo_matches) {
                        Logger2.log(TAG,
                                    "navigationDebug:     onClick() - ownProfile - matches");
                        ViewManager.getInstance()
                                .goToPage2(PAGE_MATCHES_LIST, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_subinfo_i_like) {
                        Logger2.log(TAG,
                                    "navigationDebug:     onClick() - ownProfile - I like");
                        ViewManager.getInstance()
                                .goToPage2(PAGE_LIKE_LIST, null);
                    } else if (view.getId()
                            == R.id
                            .userprofile_fragment_user_slogan_tv) {
                        // 23 is the slogan sheet type the sheet controller receives; this fragment
                        // gets the result through onSloganPicked or onDeleteRequested.
                        if (MainActivity.getInstance().isActivityAlive()) {
                            bottomSheetController.showSloganSheet(23, UserProfileRedesignedFragment.this);
                        }
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_open_chat_btn
                            || view.getId()
                            == R.id
                            .userprofile_fragment_user_chat_fl
                        ) {
                        Logger2.log(TAG,
                                    "recyclerViewDebug:    onClick - startUserChat - galleryRv.getWidth = "
                                    + galleryRecyclerView.getWidth());

                        // Chat needs a non-empty slug and username and is never offered against
                        // the own slug. The 150 ms delay gives the press feedback time to show
                        // before the chat page opens.
                        if (userSlug != null
                                && !userSlug.isEmpty()
                                && !DataCachingManager.getInstance()
                                        .isCurrentUserSlug(userSlug)
                                && username != null
                                && !username.isEmpty()) {

                            new Handler(Looper.getMainLooper())
                                    .postDelayed(this::openChat, 150);
                        }
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_like_btn
                        || view.getId()
                            == R.id
                            .userprofile_fragment_user_like_fl
                    ) {
                        // A vote needs a known vote state, a free throttle and a network
                        // connection; without a connection the tap does nothing and no request is
                        // made.
                        if (userSlug != null
                                && !userSlug.isEmpty()
                                && !DataCachingManager.getInstance()
                                        .isCurrentUserSlug(userSlug)
                                && userProfile != null
                                && userProfile.getVoteIdentifier() != null
                                && voteAllowed
                                && NetworkIdentity.isNetworkConnected((ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))) {

                            // Blocked before the request so a second tap cannot vote again while
                            // the first request is running.
                            voteAllowed = false;

                            // Any state other than LIKE or MATCH, for example NO_VOTE or LIKE_ME,
                            // adds a bookmark; LIKE and MATCH remove it, so the same button
                            // toggles the vote.
                            if (userProfile.getVoteIdentifier()
                                            != VoteIdentifier
                                                    .LIKE
                                    && userProfile
                                                    .getVoteIdentifier()
                                            != VoteIdentifier
                                                    .MATCH) {

                                // A false return means no request went out, so the throttle is
                                // released at once instead of waiting for a broadcast.
                                if (!DataService.getInstance().addBookmark(userSlug)) {
                                    voteAllowed = true;
                                }

                            } else if (!DataService.getInstance().removeBookmark(userSlug)) {
                                voteAllowed = true;
                            }
                        }
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_relationship_value_tv) {
                        // Each own-profile property value opens the properties bottom sheet with
                        // its own fixed type number, the flag true and no callback.
                        bottomSheetController.showSheetWithCallback(
                                1,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_size_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                2,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_body_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                3,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_search_gender_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                5,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_looking_for_age_range_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                6,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_intention_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                7,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_profession_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                8,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_sport_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                9,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_living_arrangement_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                10,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_children_value_tv) {
                        bottomSheetController.showSheetWithCallback(
                                11,
                                true, null);
                    } else if (view.getId()
                            == R.id
                                    .userprofile_fragment_user_details_about_location_value_tv) {

                        // The location flow runs in three steps through the billing manager:
                        // autocomplete delivers address details, those are validated with the
                        // loading symbol shown, and a validated address is sent as a profile
                        // update; an invalid one only hides the loading symbol.
                        DeviceLocationManager.AddressListener listener =
                                new DeviceLocationManager.AddressListener() {

                                    @Override
                                    public void onAddressInvalid(ValidateRegistrationRequestDto request) {
                                        ViewManager.getInstance().hideLoadingSymbol2();
                                    }

                                    @Override
                                    public void onAddressValidated(ValidateRegistrationRequestDto request) {
                                        MainActivity.getInstance().getBillingManager().updateUserProfile(request);
                                    }

                                    @Override
                                    public void onAddressDetailsReceived(AddressDetailsDto addressDetails) {
                                        if (addressDetails != null) {
                                            ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
                                            MainActivity.getInstance().getBillingManager().validateAddressDetails(addressDetails, true);
                                        }
                                    }
                                };

                        // Autocomplete is started only while the activity is alive and this page
                        // is visible with data; onDestroyView clears the listener again through
                        // clearListener.
                        if (MainActivity.getInstance().isActivityAlive()
                                && userProfile != null
                                && !isRemoving() && isVisible()) {
                            MainActivity.getInstance()
                                    .getBillingManager()
                                    .startAutocomplete(listener);
                        }
                    }

                    // Runs for every click that got past the alpha check, including ids that
                    // matched no branch.
                    view.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY);
                }
            };

    /**
     * Attaches the five data receivers and, when a slug is known, the view listeners. It is called
     * from onStart, which runs after onCreateView, so all view fields are bound;
     * unregisterListeners undoes every step in onStop.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void registerListeners() {

        // These receivers live only between onStart and onStop; updates that arrive while the page
        // is stopped are picked up by the reload in onResume.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(
                        ownProfileUpdateReceiver,
                        new IntentFilter(
                                "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(
                        userProfileChangedReceiver,
                        new IntentFilter(
                                "NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(
                        lastActionReceiver,
                        new IntentFilter(
                                "NOTIF_CACHED_USERS_LAST_ACTION_AT_CHANGED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(
                        requestErrorReceiver,
                        new IntentFilter("NOTIF_API_REQUEST_ERROR"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(
                        counterLikeAllReceiver,
                        new IntentFilter(
                                "NOTIF_API_COUNTER_LIKE_ALL_REQUEST_FINISHED"));

        // Falls back to the loaded profile's slug when no argument slug is known; with neither, no
        // view listener is attached and the page has no refresh, clicks, touch or scroll handling.
        String slugOfUserBeingRefreshed = userSlug;
        if (slugOfUserBeingRefreshed == null
                && userProfile != null) {
            slugOfUserBeingRefreshed = userProfile.getSlug();
        }

        // The lambda captures the slug as it is now; a later change of userSlug does not change
        // what this refresh listener passes on.
        if (slugOfUserBeingRefreshed != null) {
            String slugFinal = slugOfUserBeingRefreshed;
            swipeRefreshLayout2
                    .setOnRefreshListener(
                            () -> {
                                onRefreshRequested(slugFinal);
                            });

            headerRippleView.setOnClickListener(clickListener);

            // The own profile gets the editable property rows and counter links; other profiles
            // get only the chat and like buttons and their containers.
            boolean isOwnProfile =
                    DataCachingManager.getInstance()
                            .isCurrentUserSlug(
                                    slugFinal);
            if (isOwnProfile) {
                sloganTextView.setOnClickListener(clickListener);
                relationshipValueTextView.setOnClickListener(clickListener);
                sizeValueTextView.setOnClickListener(clickListener);
                bodyValueTextView.setOnClickListener(clickListener);
                searchGenderValueTextView.setOnClickListener(clickListener);
                ageRangeValueTextView.setOnClickListener(clickListener);
                intentionValueTextView.setOnClickListener(clickListener);
                locationValueTextView.setOnClickListener(clickListener);
                professionValueTextView.setOnClickListener(clickListener);
                sportValueTextView.setOnClickListener(clickListener);
                livingArrangementValueTextView.setOnClickListener(clickListener);
                childrenValueTextView.setOnClickListener(clickListener);
                likeMeCountTextView.setOnClickListener(clickListener);
                matchesCountTextView.setOnClickListener(clickListener);
                iLikeCountTextView.setOnClickListener(clickListener);
            } else {
                openChatButton.setOnClickListener(clickListener);
                likeButton.setOnClickListener(clickListener);
                chatButtonContainer.setOnClickListener(clickListener);
                likeButtonContainer.setOnClickListener(clickListener);
            }

            // Touches on the activity's toolbar and on the header touch area go through
            // touchListenerAnon, which turns them into scroll gestures plus ripple feedback.
            MainActivity.getInstance().titleToolbar.setOnTouchListener(touchListenerAnon);
            headerTouchArea.setOnTouchListener(touchListenerAnon);
            // The header card consumes every touch it receives, so touches on the card are not
            // passed on to views below it.
            headerCardView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Scroll changes drive the header collapse in scrollListener.
            scrollView.setOnScrollChangeListener(scrollListener);
        }
    }

    /**
     * Removes everything registerListeners added, whether or not it was added for this profile
     * type, and stops both Lottie animations. blockStatusReceiver is left registered;
     * onDestroyView removes it.
     */
    private void unregisterListeners() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(ownProfileUpdateReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(userProfileChangedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(lastActionReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestErrorReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(counterLikeAllReceiver);

        if (swipeRefreshLayout2 != null) {
            swipeRefreshLayout2.setOnRefreshListener(null);
            swipeRefreshLayout2.setRefreshing(false);
        }

        sloganTextView.setOnClickListener(null);
        openChatButton.setOnClickListener(null);
        likeButton.setOnClickListener(null);
        chatButtonContainer.setOnClickListener(null);
        // Removing listeners before cancelling keeps cancel from firing end callbacks into a
        // stopping fragment.
        openChatLottie.removeAllAnimatorListeners();
        openChatLottie.cancelAnimation();
        likeButtonContainer.setOnClickListener(null);
        likeDislikeLottie.removeAllAnimatorListeners();
        likeDislikeLottie.cancelAnimation();
        relationshipValueTextView.setOnClickListener(null);
        sizeValueTextView.setOnClickListener(null);
        bodyValueTextView.setOnClickListener(null);
        searchGenderValueTextView.setOnClickListener(null);
        ageRangeValueTextView.setOnClickListener(null);
        intentionValueTextView.setOnClickListener(null);
        locationValueTextView.setOnClickListener(null);
        professionValueTextView.setOnClickListener(null);
        sportValueTextView.setOnClickListener(null);
        livingArrangementValueTextView.setOnClickListener(null);
        childrenValueTextView.setOnClickListener(null);
        headerRippleView.setOnClickListener(null);
        likeMeCountTextView.setOnClickListener(null);
        matchesCountTextView.setOnClickListener(null);
        iLikeCountTextView.setOnClickListener(null);
        headerTouchArea.setOnTouchListener(null);
        headerCardView.setOnTouchListener(null);
        scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) null);
        MainActivity.getInstance().titleToolbar.setOnTouchListener(null);

        // Drops the pending toolbar refresh posted by updateToolbarValues4, so it cannot run while
        // the page is stopped.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shared by the toolbar and the header touch area. It makes these areas scroll the page like
     * the scroll view itself while still showing press feedback on headerRippleView, and it always
     * returns true so the touched view never handles the event itself.
     */
    private final View.OnTouchListener touchListenerAnon =
            new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent ev) {

                    boolean insideRippleView = false;

                    // The ripple bounds are tested in the listener's own event coordinates. X must
                    // lie between the ripple's left and right edges; Y must be above zero and no
                    // lower than the ripple's bottom. Zero width or height counts as outside.
                    if (headerRippleView != null) {
                        // mapping to clickable area
                        boolean withinXBoundaries =
                                ev.getX() >= headerRippleView.getX()
                                        && headerRippleView.getWidth() > 0
                                        && ev.getX()
                                                <= headerRippleView.getX()
                                                        + headerRippleView
                                                                .getWidth();
                        boolean withinYBoundaries =
                                ev.getY() > 0
                                        && headerRippleView.getHeight() > 0
                                        && ev.getY()
                                                <= headerRippleView.getY()
                                                        + headerRippleView
                                                                .getHeight();
                        insideRippleView =
                                withinXBoundaries && withinYBoundaries;

                        // Inside the ripple the event is forwarded unchanged, so a press and
                        // release there reaches the ripple's click handling.
                        if (insideRippleView) {

                            touchAction = ev.getAction();

                            headerRippleView.onTouchEvent(ev);

                        } else {
                            // Outside, the ripple is sent a cancel copy of the event so its
                            // pressed state clears when the finger slides off. The stored action
                            // is not updated here, so each outside event sends a cancel again
                            // unless the last inside action was itself a cancel.
                            if (touchAction != MotionEvent.ACTION_CANCEL) {

                                int action = ev.getAction();
                                ev.setAction(
                                        MotionEvent.ACTION_CANCEL);
                                headerRippleView.onTouchEvent(ev);
                                // The original action is restored because the same event object is
                                // then passed on to the scroll view.
                                ev.setAction(action);
                            }
                        }
                    }
                    // Every event, inside or outside the ripple, also scrolls the scroll view.
                    if (scrollView != null) {
                        scrollView.onTouchEvent(ev);
                    }

                    return true;
                }
            };

    /**
     * Collapses the square header card into a toolbar-height bar while the page scrolls. One
     * progress value, topRadius, runs from 0 with the header fully open to 1 with it collapsed,
     * and every corner, margin, size, alpha and translation below is interpolated from it.
     */
    private final View.OnScrollChangeListener scrollListener =
            new View.OnScrollChangeListener() {

                // The three dimensions are read once when the fragment is constructed, from
                // application resources, so they do not follow a later configuration change.
                final int statusBarHeight =
                        MyApplication.getInstance()
                                .getResources()
                                .getDimensionPixelSize(
                                        R.dimen.statusbar_height);

                final float cornerRadius =
                        MyApplication.getInstance()
                                .getResources().getDimension(R.dimen.lov_dimens_general_content_tile_background_corner_radius);

                final float mediumLargeMargin =
                        MyApplication.getInstance()
                                .getResources()
                                .getDimension(
                                        R.dimen.universal_margin_padding_medium_large);

                @Override
                public void onScrollChange(
                        View view,
                        int scrollX,
                        int scrollY,
                        int oldScrollX,
                        int oldScrollY) {

                    // The parallax multiplier is 1, so the header shrinks by exactly the scroll
                    // distance: with a card width of 1080 px and scrollY 390, newHeight is 690 px.
                    final int lowerLimit = scrollY;

                    final float parallexMultiplier = 1.0f;
                    int diff = (int) (lowerLimit * parallexMultiplier);

                    int newHeight = headerCardView.getWidth() - diff;

                    int maxHeight = headerCardView.getWidth();

                    // Skips work before the card has been measured, when the position did not
                    // change, and during overscroll with a negative Y.
                    if ((headerCardView.getWidth() <= 0
                            || headerCardView.getHeight() <= 0)
                        || oldScrollY == scrollY
                        || scrollY < 0) {

                        return;
                    }

                    // Smallest header height: the dimension status bar height plus the activity's
                    // status bar height plus the toolbar height. The header never shrinks below
                    // this.
                    int headerBoundary = statusBarHeight + MainActivity.getInstance().getStatusBarHeight() + MainActivity.getInstance().titleToolbar.getHeight();
                    // Clamps the height into [headerBoundary, card width]; the card starts square,
                    // so its width is also the open height.
                    int limitedHeight = newHeight < headerBoundary ? headerBoundary : newHeight;

                    if (limitedHeight > maxHeight) {
                        limitedHeight = maxHeight;
                    }

                    // Work is done only when the height really changes, so scrolling further once
                    // the header is fully collapsed costs nothing here.
                    if (headerCardView.getLayoutParams().height != limitedHeight) {
                        ((ConstraintLayout.LayoutParams) headerCardView.getLayoutParams()).dimensionRatio = null;
                        headerCardView.getLayoutParams().height = limitedHeight;

                        // Example: width 1080, boundary 300, height 690 gives (690 - 300) / (1080
                        // - 300) = 0.5. It is 1 when the header is open and 0 when it is
                        // collapsed.
                        final float cornerFactor =
                                (float)
                                                (limitedHeight
                                                        - headerBoundary)
                                        / (headerCardView.getWidth()
                                                - headerBoundary);

                        final float startRadius = Utils.dpToPx(20.2f);
                        final float endRadius = cornerRadius;

                        // topRadius is the collapse progress: 0 open, 1 collapsed, 0.5 in the
                        // example above.
                        final float topRadius = 1 - cornerFactor;

                        // Top corners grow from 0 to the 20.2 dp start radius as the header
                        // collapses; bottom corners move from the start radius toward the tile
                        // corner radius as it opens. At topRadius 0.5 the top corners are half the
                        // start radius and the bottom corners halfway between the two radii.
                        ShapeAppearanceModel shape =
                                ShapeAppearanceModel.builder()
                                        .setTopLeftCornerSize(
                                                startRadius * topRadius)
                                        .setTopRightCornerSize(
                                                startRadius * topRadius)
                                        .setBottomLeftCornerSize(
                                                startRadius
                                                        + (endRadius
                                                                        - startRadius)
                                                                * cornerFactor)
                                        .setBottomRightCornerSize(
                                                startRadius
                                                        + (endRadius
                                                                        - startRadius)
                                                                * cornerFactor)
                                        .build();

                        // All three stacked header views get the same shape so the image,
                        // animation and ripple outline stay aligned.
                        headerImageView.setShapeAppearanceModel(shape);
                        headerLottieView.setShapeAppearanceModel(shape);
                        headerRippleView.setShapeAppearanceModel(shape);

                        // The avatar image moves from the edges of the open card to a small inset
                        // image when collapsed: top margin, bottom margin and left margin are each
                        // multiplied by topRadius, so all are 0 when the header is open.
                        float marginTopStart =
                                Utils.dpToPx(6f) + MainActivity.getInstance().getStatusBarHeight();

                        ((ConstraintLayout.LayoutParams) headerImageView.getLayoutParams()).topMargin =
                                (int) (marginTopStart * topRadius);

                        // Bottom margin leaves room for a 40.4 dp image inside the collapsed bar
                        // below the top margin.
                        float bottomMargin =
                                headerBoundary - marginTopStart - Utils.dpToPx(40.4F);

                        ((ConstraintLayout.LayoutParams) headerImageView.getLayoutParams()).bottomMargin =
                                (int) (bottomMargin * topRadius);

                        // 58 dp left inset when collapsed, leaving space on the left side of the
                        // bar.
                        final float startMarginLeft = 58;
                        float leftMarginStart =
                                Utils.dpToPx(startMarginLeft);
                        ((ConstraintLayout.LayoutParams) headerImageView.getLayoutParams()).leftMargin =
                                (int) (leftMarginStart * topRadius);

                        // AGE CITY TEXT

                        float textAlpha = 1f - topRadius;
                        // Age and city fade out as the header collapses: alpha 1 open, 0.5 at the
                        // midpoint, 0 collapsed.
                        ageCityTextView.setAlpha(textAlpha);

                        // NAME

                        if (isOwnProfile) {
                            // On the own profile only the name moves, sliding 15 dp down as the
                            // header collapses; its size and the premium badge stay unchanged.
                            float targetYPosition = Utils.dpToPx(15f);
                            nameTextView.setTranslationY(targetYPosition * topRadius);
                        } else {
                            // For other users the name shrinks from 26 dp open to 14 dp collapsed:
                            // at topRadius 0.5 it is 14 + 12 × 0.5 = 20 dp.
                            float textSizeStart = 14;
                            float textSizeEnd = 26;
                            float textSize = textSizeStart + (textSizeEnd - textSizeStart) * (1 - topRadius);
                            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                            // The premium badge only moves while it is visible; its visibility is
                            // set in fillViewsWithUserData and onCreateView.
                            if (premiumIndicator.getVisibility() == View.VISIBLE) {
                                float xPosition = Utils.dpToPx(45f);
                                premiumIndicator.setTranslationX(xPosition * topRadius);
                                premiumIndicatorShadow.setTranslationX(xPosition * topRadius);

                                // Y position and scale use the open-state fraction: open gives
                                // 16.5 dp and scale 1, collapsed gives 10 dp and scale 0.55.
                                float yStartPosition = Utils.dpToPx(10f);
                                float yEndPosition = Utils.dpToPx(16.5F);
                                float yPosition = yStartPosition + (yEndPosition - yStartPosition) * textAlpha;
                                premiumIndicator.setTranslationY(yPosition);
                                premiumIndicatorShadow.setTranslationY(yPosition);

                                float scaleStart = 0.55f;
                                float scaleEnd = 1f;
                                float scale = scaleStart + (scaleEnd - scaleStart) * textAlpha;

                                premiumIndicator.setScaleX(scale);
                                premiumIndicator.setScaleY(scale);

                                premiumIndicatorShadow.setScaleX(scale);
                                premiumIndicatorShadow.setScaleY(scale);

                                // Below Android P the shadow is kept at half strength, matching
                                // the 0.5 alpha set in onCreateView.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    premiumIndicatorShadow.setAlpha(0.5f * textAlpha);
                                } else {
                                    premiumIndicatorShadow.setAlpha(textAlpha);
                                }

                                // The name moves 13.5 dp right when collapsed, so it does not
                                // overlap the shrunk badge.
                                float xPosition2 = Utils.dpToPx(13.5f);
                                nameTextView.setTranslationX(xPosition2 * topRadius);
                            }
                        }

                        // Horizontal bias goes from 0.5, centred, when open to 0, start-aligned,
                        // when collapsed; at topRadius 0.5 it is (1 - 0.25) / 2 = 0.375. Squaring
                        // topRadius keeps the name centred longer early in the collapse.
                        float horizontalBias =
                                (1 - topRadius * topRadius) / 2;

                        ((ConstraintLayout.LayoutParams) nameTextView.getLayoutParams()).horizontalBias = horizontalBias;

                        // Left margin moves from the collapsed value, image inset plus 48.5 dp so
                        // the name sits beside the small image, to the medium-large margin when
                        // open.
                        float marginNameLeftStart =
                                leftMarginStart + Utils.dpToPx(48.5f);

                        float marginNameLeft =
                                marginNameLeftStart
                                        + (mediumLargeMargin - marginNameLeftStart)
                                                * (1 - topRadius);

                        ((ConstraintLayout.LayoutParams) nameTextView.getLayoutParams()).leftMargin =
                                (int) marginNameLeft;

                        // The collapsed right margin is 110 dp on the own profile and 40 dp for
                        // others, keeping the name clear of the toolbar actions on its right.
                        float nameRightStart = isOwnProfile ? 110 : 40;
                        float marginNameRightStart =
                                Utils.dpToPx(nameRightStart);

                        float marginNameRight =
                                marginNameRightStart
                                        + (mediumLargeMargin - marginNameRightStart)
                                                * (1 - topRadius);

                        ((ConstraintLayout.LayoutParams) nameTextView.getLayoutParams()).rightMargin =
                                (int) marginNameRight;

                        // SHADOW

                        float alpha = headerShadowAlpha;
                        // The fourth power keeps the shadow almost full through most of the
                        // collapse: at topRadius 0.5 it keeps 1 - 0.0625 = 93.75 % of the base
                        // alpha and reaches zero only when fully collapsed.
                        float progress = topRadius * topRadius * topRadius * topRadius;
                        alpha = alpha * (1 - progress);

                        // Only the alpha changes; the RGB parts come from the current shadow
                        // colour, and both header texts get the same colour.
                        headerShadowColor =
                                Color.argb(
                                        (int) alpha,
                                        Color.red(
                                                nameTextView
                                                        .getShadowColor()),
                                        Color.green(
                                                nameTextView
                                                        .getShadowColor()),
                                        Color.blue(
                                                nameTextView
                                                        .getShadowColor()));

                        nameTextView.setShadowLayer(
                                nameTextView.getShadowRadius(),
                                nameTextView.getShadowDx(),
                                nameTextView.getShadowDy(),
                                headerShadowColor);

                        ageCityTextView.setShadowLayer(
                                ageCityTextView.getShadowRadius(),
                                ageCityTextView.getShadowDx(),
                                ageCityTextView.getShadowDy(),
                                headerShadowColor);

                        // The online dot and status text move only when one of them is shown; they
                        // are hidden on the own profile.
                        if (onlineIndicator.getVisibility()
                                        == View.VISIBLE
                                || onlineStatusTextView.getVisibility()
                                        == View.VISIBLE) {

                            float onlineSLabelTextAlpha = topRadius;
                            onlineStatusTextView.setAlpha(
                                    topRadius);

                            // Both the X and Y offsets scale with topRadius, so the dot and status
                            // sit at their layout positions when open and slide by about one dot
                            // width plus its end margin when collapsed; the status text fades in
                            // with topRadius.
                            float translateX =
                                    (float)
                                            (onlineIndicator.getWidth()
                                                    + ((ConstraintLayout.LayoutParams)
                                                                    onlineIndicator
                                                                            .getLayoutParams())
                                                            .getMarginEnd());
                            onlineIndicator.setTranslationX(
                                    translateX * onlineSLabelTextAlpha);
                            onlineStatusTextView
                                    .setTranslationX(
                                            translateX
                                                    * onlineSLabelTextAlpha);

                            float translateY =
                                    (float)
                                            (onlineIndicator.getWidth()
                                                    + ((ConstraintLayout.LayoutParams)
                                                                    onlineIndicator
                                                                            .getLayoutParams())
                                                            .getMarginEnd()
                                                    - Utils.dpToPx(1.25f));

                            onlineIndicator.setTranslationY(
                                    translateY * onlineSLabelTextAlpha);
                            onlineStatusTextView
                                    .setTranslationY(
                                            translateY
                                                    * onlineSLabelTextAlpha);
                        }

                        // Re-setting the same layout params and requesting layout applies all the
                        // margin, bias and height changes made to the fields above in one layout
                        // pass.
                        nameTextView.setLayoutParams(
                                nameTextView.getLayoutParams());
                        headerCardView.requestLayout();
                    }
                }
            };

    /**
     * Static helper used from the delayed block/report prompt in onOptionsItemSelected; it takes
     * the raw argument map built there.
     */
    static private void showNotificationDialog(HashMap notifArgs) {
        MyNotificationManager.getInstance().showNotification(Unspecified, notifArgs);
    }

    /**
     * Plays the chat animation only while the host activity is running and the fragment is not
     * being removed.
     */
    private final Runnable openChatAnimationRunnableAnon =
            new Runnable() {
                @Override
                public void run() {
                    if (openChatLottie != null
                            && getActivity() != null
                            && !getActivity().isFinishing()
                            && !isRemoving()) {

                        openChatLottie.playAnimation();
                    }
                }
            };

    /**
     * Maps userProfile onto every view. The first call for a view, detected by a gallery container
     * at alpha 0, also runs the staggered entrance fade; later calls update content and visibility
     * directly. Requires both userProfile and the cached current user, otherwise it does nothing.
     */
    private void fillViewsWithUserData() {
        Logger2.log(TAG,
                    "sloganVisibilityDebug:     UserProfileRedesignedFragment - _fillViewsWithLoadedUsersData()");

        // The current user is needed because adult-content visibility follows the viewer's
        // setting, not the viewed profile's.
        if (userProfile != null
                && DataCachingManager.getInstance().getCurrentUser()
                        != null) {

            isOwnProfile =
                    DataCachingManager.getInstance()
                            .isCurrentUserSlug(userProfile.getSlug());

            // Defaults to hidden when the viewer has no properties object.
            boolean showAdultContent = false;
            if (DataCachingManager.getInstance()
                            .getCurrentUser()
                            .getProperties()
                    != null) {

                showAdultContent =
                        DataCachingManager.getInstance()
                                .getCurrentUser()
                                .getProperties()
                                .showAdultContent();
            }

            // HEADER

            int avatarImageWidthPixels =
                    ImageHelper.getInstance()
                            .getDisplayWidth(
                                    FULL_DISPLAY_WIDTH);

            // Loads the avatar at full display width into the header image, with the Lottie view
            // passed along and the profile's gender passed to the loader.
            ImageHelper.getInstance()
                    .displayImageInImageView2(
                            userProfile.getAvatarImageUrl(),
                            avatarImageWidthPixels,
                            true,
                            false,
                            false,
                            0,
                            headerImageView,
                            R.color.lov_color_redesign_deactivated,
                            null,
                            headerLottieView,
                            null,
                            userProfile.getGenderIdentifier());

            ageCityTextView.setText(userProfile.getAge()
                            + ", "
                            + userProfile.getCity());

            nameTextView.setText(userProfile.getUsername());

            // The own profile never shows an online indicator. For others the dot is made visible
            // here; its image is set in updateToolbarValues4.
            if (isOwnProfile) {
                onlineStatusTextView.setVisibility(View.GONE);
                onlineIndicator.setVisibility(View.GONE);
            } else {
                if (onlineIndicator.getAlpha() == 0f) {
                    onlineIndicator.setAlpha(1f);
                }
            }

            // The adapter is kept across refills and only given the new profile; a new one is
            // built only after onDestroyView dropped the old one.
            if (galleryAdapter == null) {

                galleryAdapter = new UserProfileGalleryAdapter(
                        userProfile, isOwnProfile, this);

                // RecyclerView refuses a change of stable ids once observers are registered, so
                // the flag is only set on an adapter not yet attached.
                if (!galleryAdapter.hasObservers()) {
                    galleryAdapter.setHasStableIds(true);
                }

                galleryAdapter.setPairedSlotEnabled(true);
            }

            // Setting the same adapter again would make the list rebind everything, so it is only
            // set when it differs.
            if (galleryRecyclerView.getAdapter() == null
                    || galleryRecyclerView.getAdapter()
                            != galleryAdapter) {
                galleryRecyclerView.setAdapter(galleryAdapter);
            }
            galleryAdapter.updateUserProfile(userProfile);

            if (sloganTextView != null) {
                sloganTextView.setText(
                        userProfile.getSlogan());

                if (!isOwnProfile) {
                    sloganTextView.setHint(null);
                }
            }

            // Delay base for the entrance fade; it stays 0 on later refills, which also shortens
            // the scroll-bar delay at the end of this method.
            long startOffset = 0L;

            // Alpha 0 on the gallery container marks the first fill of this view, since the fade
            // below raises it to 1.
            if (galleryTileContainer.getAlpha() == 0f
                    && galleryAdapter.getImageCount()
                            >= 0) {

                Logger2.log(TAG,
                            "sloganVisibilityDebug:     _fillViewsWithLoadedUsersData() - initial");

                boolean isLowMemoryDevice =
                        MyApplication.getInstance()
                                .isLowMemoryDevice();
                // Low-memory devices start the fade 800 ms later instead of 400, leaving more time
                // for the first layout. Order with offset 400: gallery at 600 ms, slogan at 819
                // ms, details at 1040 ms.
                startOffset = isLowMemoryDevice ? 800 : 400;

                // The slogan is shown on the own profile even when empty, so the owner can tap it
                // to add one; other profiles show it only when it is not blank.
                if (sloganContainer.getVisibility() == View.VISIBLE
                        && (isOwnProfile || !StringUtils.isBlank(userProfile.getSlogan()))) {
                    if (animationsEnabled) {
                        // only set alpha if it is not at 1 already
                        if (sloganContainer.getAlpha()
                                == 0f) {
                            sloganContainer
                                    .animate()
                                    .alpha(1f)
                                    .setStartDelay(startOffset + 419)
                                    .setDuration(200)
                                    .setInterpolator(
                                            new AccelerateDecelerateInterpolator());
                        }
                    } else {
                        sloganContainer.setAlpha(1f);
                    }
                    sloganContainer.setVisibility(View.VISIBLE);
                } else {
                    sloganContainer.setVisibility(
                            View.GONE);
                }

                // Fading the gallery, slogan and details in one after another keeps the page from
                // appearing half filled.
                if (animationsEnabled) {
                    galleryTileContainer
                            .animate()
                            .alpha(1f)
                            .setStartDelay(startOffset + 200)
                            .setDuration(200)
                            .setInterpolator(
                                    new AccelerateDecelerateInterpolator());

                    // only set alpha if it is not at 1 already
                    if (userDetailsWrapper.getAlpha() == 0f) {
                        userDetailsWrapper
                                .animate()
                                .alpha(1f)
                                .setStartDelay(startOffset + 640)
                                .setDuration(200)
                                .setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                } else {
                    // With animations turned off everything appears at once, and the static flag
                    // is set back to true so only this one entrance is skipped.
                    galleryTileContainer.setAlpha(1f);
                    userDetailsWrapper.setAlpha(1f);

                    animationsEnabled = true;
                }
            } else if (sloganTextView != null) {

                // Later fills apply the same slogan rule as the first fill, without animation.
                boolean sloganMissing =
                        userProfile.getSlogan() == null
                                || StringUtils.isBlank(userProfile.getSlogan());

                if (isOwnProfile || !sloganMissing) {
                    sloganContainer.setAlpha(1f);
                    sloganContainer.setVisibility(View.VISIBLE);
                } else {
                    sloganContainer.setAlpha(0f);
                    sloganContainer.setVisibility(
                            View.GONE);
                }
            }

            // Adult-content rows need the viewer's opt-in; the own-profile rows inside that
            // section appear only on the own profile.
            if (showAdultContent) {
                adultContentGroup.setVisibility(
                        View.VISIBLE);
                if (isOwnProfile) {
                    ownProfileGroup.setVisibility(
                            View.VISIBLE);
                } else {
                    ownProfileGroup.setVisibility(
                            View.GONE);
                }
            } else {
                adultContentGroup.setVisibility(View.GONE);
                ownProfileGroup.setVisibility(View.GONE);
            }

            // The own profile shows the counter row and the generic headers; other profiles show
            // the chat and like actions and headers that include the user's name.
            if (isOwnProfile) {

                otherUsersProfileGroup.setVisibility(
                        View.GONE);

                detailsHeaderTextView.setText(R.string.myprofile_details_myprofile_label);

                String aboutText =
                        MyApplication.getInstance()
                                .getString(
                                        R.string
                                                .myprofile_details_about_label);

                sloganHeaderTextView.setText(aboutText);

                subinfoContainer.setVisibility(View.VISIBLE);
                userActionContainer.setVisibility(View.GONE);
            } else {
                // The like/dislike icon follows the relationship string: LIKE or MATCH shows the
                // dislike drawable, anything else the like drawable.
                VoteIdentifier voteIdentifier = VoteIdentifier.fromRelationshipString(userProfile.getRelationship());
                if (voteIdentifier == VoteIdentifier.LIKE || voteIdentifier == VoteIdentifier.MATCH) {
                    likeDislikeIcon.setImageResource(R.drawable.user_profile_dislike_button_drawable);
                } else {
                    likeDislikeIcon.setImageResource(R.drawable.user_profile_like_button_drawable);
                }

                // The age-range row is only shown on the own profile.
                ageRangeLabelTextView.setVisibility(View.GONE);
                ageRangeValueTextView.setVisibility(View.GONE);
                ageRangeIcon.setVisibility(View.GONE);

                userActionContainer.setVisibility(View.VISIBLE);

                otherUsersProfileGroup.setVisibility(
                        View.GONE);

                String aboutText =
                        MyApplication.getInstance()
                                .getString(
                                        R.string
                                                .profile_details_about_label,
                                        userProfile.getUsername());

                sloganHeaderTextView.setText(aboutText);

                String profileText =
                        MyApplication.getInstance()
                                .getString(
                                        R.string
                                                .profile_details_profile_label,
                                        userProfile.getUsername());

                detailsHeaderTextView.setText(profileText);

                indicatorGroup.setVisibility(View.GONE);
                subinfoContainer.setVisibility(View.GONE);
            }

            if (!isOwnProfile) {
                // Any vote state other than NO_VOTE or LIKE_ME shows the filled "unlike" button;
                // the others show the outlined "like" button with an accent border.
                if (userProfile.getVoteIdentifier() != VoteIdentifier.NO_VOTE && userProfile.getVoteIdentifier() != VoteIdentifier.LIKE_ME) {
                    likeButton.setText(R.string.profile_unlike_button);
                    likeButton.setTextColor(Color.WHITE);
                    likeButton.applyShadow(R.color.lov_color_redesign_accent_one,
                            R.dimen.lov_dimens_general_button_corner_radius,
                            R.dimen.lov_dimens_general_button_elevation,
                            0x11, R.color.lov_color_redesign_accent_one,
                            0,
                            0
                            );
                } else {
                    likeButton.setText(R.string.profile_like_button);
                    likeButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.lov_color_redesign_accent_one, null));
                    likeButton.applyShadow(R.color.lov_color_redesign_accent_one,
                            R.dimen.lov_dimens_general_button_corner_radius,
                            R.dimen.lov_dimens_general_button_elevation,
                            0x11, R.color.lov_color_redesign_white, R.color.lov_color_redesign_accent_one,
                            R.dimen.lov_dimens_general_button_border_width);
                }
            }

            String aboutSubheaderText;
            if (isOwnProfile) {
                aboutSubheaderText = getString(R.string.myprofile_details_about_label);
            } else {
                aboutSubheaderText = String.format(getString(R.string.profile_details_about_label), userProfile.getUsername());
            }

            aboutSubheaderTextView.setText(aboutSubheaderText);

            // Every property row uses the same scheme: icon and label in the "set" colours when
            // the value is known, and in the "not set" colours when it is missing or NotStated.
            int colorBlueSet = ResourcesCompat.getColor(getResources(), R.color.lov_color_property_set_color, null);
            int colorSetNot = ResourcesCompat.getColor(getResources(), R.color.lov_color_property_not_set_color, null);

            int colorLabelBlueSet = ResourcesCompat.getColor(getResources(), R.color.lov_color_property_set_label_color, null);
            int colorNotLabelSet = ResourcesCompat.getColor(getResources(), R.color.lov_color_property_not_set_label_color, null);

            // Search gender, age range and intention rows depend on the settings object; without
            // it they keep whatever the view showed before.
            if (userProfile.getSettings() != null) {
                boolean searchGenderLabelExists = this.searchGenderValueTextView != null;
                if (searchGenderLabelExists) {

                    // A null search gender shows the "not set" colours but is still passed to the
                    // label helper for the text.
                    if (userProfile.getSettings().getSearchGenderIdentifier() == null) {
                        if (searchGenderIcon != null) {
                            searchGenderIcon.setColorFilter(colorSetNot);
                        }
                        if (searchGenderLabelTextView != null) {
                            searchGenderLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (searchGenderIcon != null) {
                            searchGenderIcon.setColorFilter(colorBlueSet);
                        }
                        if (searchGenderLabelTextView != null) {
                            searchGenderLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    String text =
                            ProfileLabels.getSearchGenderLabel(userProfile.getSettings().getSearchGenderIdentifier());

                    searchGenderValueTextView.setText(text);
                }

                if (userProfile.getSettings() != null) {

                    // The age range always counts as set, since it is two plain numbers without a
                    // "not stated" value.
                    boolean minMaxAgeValueLabelExists = ageRangeValueTextView != null;
                    if (minMaxAgeValueLabelExists) {
                        if (ageRangeIcon != null) {
                            ageRangeIcon.setColorFilter(colorBlueSet);
                        }
                        if (ageRangeLabelTextView != null) {
                            ageRangeLabelTextView.setTextColor(colorLabelBlueSet);
                        }

                        int minAge = userProfile.getSettings().getAge_from();
                        int maxAge = userProfile.getSettings().getAge_to();

                        String text;
                        // On the own profile the sentence follows the search gender from the
                        // settings response: BOTH, MALE, or any other value, which gets the women
                        // text.
                        if (isOwnProfile) {
                            if (DataService.getInstance().getSettingsResponse() != null
                                    && DataService.getInstance().getSettingsResponse().getSearch_gender() != null) {

                                if (DataService.getInstance().getSettingsResponse().getSearch_gender() == SearchGenderIdentifier.BOTH) {
                                    text = MyApplication.getInstance().getString(R.string.looking_for_text_both, minAge, maxAge);
                                } else if (DataService.getInstance().getSettingsResponse().getSearch_gender() == SearchGenderIdentifier.MALE) {
                                    text = MyApplication.getInstance().getString(R.string.looking_for_text_men, minAge, maxAge);
                                } else {
                                    text = MyApplication.getInstance().getString(R.string.looking_for_text_women, minAge, maxAge);
                                }
                            } else {
                                // Without a settings response, the target is derived from the
                                // viewer's gender: male users get the women text and all others
                                // the men text.
                                if (DataCachingManager.getInstance().getCurrentUser().getGenderIdentifier().equals(GenderIdentifier.MALE)) {
                                    // own gender is male
                                    text = MyApplication.getInstance().getString(R.string.looking_for_text_women, minAge, maxAge);
                                } else {
                                    text = MyApplication.getInstance().getString(R.string.looking_for_text_men, minAge, maxAge);
                                }
                            }

                        } else {
                            // Other profiles build the sentence from their own settings through
                            // ProfileLabels, with no fallback.
                            text =
                                    String.format(
                                            ProfileLabels
                                                    .getLookingForText(
                                                            userProfile.getSettings()
                                                                    .getSearchGenderIdentifier(),
                                                            minAge,
                                                            maxAge));
                        }

                        ageRangeValueTextView.setText(text);
                    }

                    // Intention needs the properties object; both null and NotStated count as not
                    // set.
                    boolean intentionLabelExists = intentionValueTextView != null && userProfile.getProperties() != null;
                    if (intentionLabelExists) {

                        if (userProfile.getProperties().getWantsIdentifier() == IntentionIdentifier.NotStated || userProfile.getProperties().getWantsIdentifier() == null) {
                            if (intentionIcon != null) {
                                intentionIcon.setColorFilter(colorSetNot);
                            }
                            if (intentionLabelTextView != null) {
                                intentionLabelTextView.setTextColor(colorNotLabelSet);
                            }
                        } else {
                            if (intentionIcon != null) {
                                intentionIcon.setColorFilter(colorBlueSet);
                            }
                            if (intentionLabelTextView != null) {
                                intentionLabelTextView.setTextColor(colorLabelBlueSet);
                            }
                        }

                        IntentionIdentifier identifier = userProfile.getProperties().getWantsIdentifier();
                        String text = ProfileLabels.getIntentionLabel(identifier);

                        intentionValueTextView.setText(text);
                    }
                }
            }

            if (userProfile.getProperties() != null) {
                // From here on, a row whose identifier is null is skipped and keeps its previous
                // text and colours.
                boolean relationshipLabelExists = relationshipValueTextView != null && userProfile.getProperties().getRelationshipIdentifier() != null;
                if (relationshipLabelExists) {

                    if (userProfile.getProperties().getRelationshipIdentifier() == RelationshipIdentifier.NotStated) {
                        if (relationshipIcon != null) {
                            relationshipIcon.setColorFilter(colorSetNot);
                        }
                        if (relationshipLabelTextView != null) {
                            relationshipLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (relationshipIcon != null) {
                            relationshipIcon.setColorFilter(colorBlueSet);
                        }
                        if (relationshipLabelTextView != null) {
                            relationshipLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    RelationshipIdentifier identifier = userProfile.getProperties().getRelationshipIdentifier();
                    String text =
                            ProfileLabels.getRelationshipLabel(identifier);

                    relationshipValueTextView.setText(text);
                }

                boolean sizeLabelExists = sizeValueTextView != null;
                if (sizeLabelExists) {

                    // A size of 0 or of 138 is shown in the "not set" colours; the text still
                    // comes from ProfileLabels.getHeightText.
                    if (userProfile.getProperties().getSize() == 0
                            || userProfile.getProperties().getSize() == 138) {
                        if (sizeIcon != null) {
                            sizeIcon.setColorFilter(colorSetNot);
                        }
                        if (sizeLabelTextView != null) {
                            sizeLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (sizeIcon != null) {
                            sizeIcon.setColorFilter(colorBlueSet);
                        }
                        if (sizeLabelTextView != null) {
                            sizeLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    String heightText;

                    int sizeInCm = userProfile.getProperties().getSize();
                    heightText = ProfileLabels.getHeightText(sizeInCm);

                    sizeValueTextView.setText(heightText);
                }

                // Body, profession, sport, living arrangement and children repeat the relationship
                // pattern with their own identifier type and NotStated value.
                boolean bodyTypeLabelExists = bodyValueTextView != null && userProfile.getProperties().getBodyIdentifier() != null;
                if (bodyTypeLabelExists) {

                    if (userProfile.getProperties().getBodyIdentifier() == BodyIdentifier.NotStated) {
                        if (bodyIcon != null) {
                            bodyIcon.setColorFilter(colorSetNot);
                        }
                        if (bodyLabelTextView != null) {
                            bodyLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (bodyIcon != null) {
                            bodyIcon.setColorFilter(colorBlueSet);
                        }
                        if (bodyLabelTextView != null) {
                            bodyLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    BodyIdentifier identifier = userProfile.getProperties().getBodyIdentifier();
                    String text = ProfileLabels.getBodyTypeLabel(identifier);

                    bodyValueTextView.setText(text);
                }

                boolean professionLabelExists = professionValueTextView != null && userProfile.getProperties().getProfessionIdentifier() != null;
                if (professionLabelExists) {

                    if (userProfile.getProperties().getProfessionIdentifier() == ProfessionIdentifier.NotStated) {
                        if (professionIcon != null) {
                            professionIcon.setColorFilter(colorSetNot);
                        }
                        if (professionLabelTextView != null) {
                            professionLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {

                        if (professionIcon != null) {
                            professionIcon.setColorFilter(colorBlueSet);
                        }
                        if (professionLabelTextView != null) {
                            professionLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    ProfessionIdentifier identifier = userProfile.getProperties().getProfessionIdentifier();
                    String text = ProfileLabels.getProfessionLabel(identifier);

                    professionValueTextView.setText(text);
                }

                boolean sportLabelExists = sportValueTextView != null && userProfile.getProperties().getSportIdentifier() != null;
                if (sportLabelExists) {

                    if (userProfile.getProperties().getSportIdentifier() == SportIdentifier.NotStated) {
                        if (sportIcon != null) {
                            sportIcon.setColorFilter(colorSetNot);
                        }
                        if (sportLabelTextView != null) {
                            sportLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (sportIcon != null) {
                            sportIcon.setColorFilter(colorBlueSet);
                        }
                        if (sportLabelTextView != null) {
                            sportLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    SportIdentifier identifier = userProfile.getProperties().getSportIdentifier();
                    String text = ProfileLabels.getSportLabel(identifier);

                    sportValueTextView.setText(text);
                }

                boolean livingArrangementValueTextExists = livingArrangementValueTextView != null && userProfile.getProperties().getHousingIdentifier() != null;
                if (livingArrangementValueTextExists) {

                    if (userProfile.getProperties().getHousingIdentifier() == HousingIdentifier.NotStated) {
                        if (livingArrangementIcon != null) {
                            livingArrangementIcon.setColorFilter(colorSetNot);
                        }
                        if (livingArrangementLabelTextView != null) {
                            livingArrangementLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (livingArrangementIcon != null) {
                            livingArrangementIcon.setColorFilter(colorBlueSet);
                        }
                        if (livingArrangementLabelTextView != null) {
                            livingArrangementLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    HousingIdentifier identifier = userProfile.getProperties().getHousingIdentifier();
                    String text = ProfileLabels.getHousingLabel(identifier);

                    livingArrangementValueTextView.setText(text);
                }

                boolean kidsLabelExists = childrenValueTextView != null && userProfile.getProperties().getKidsIdentifier() != null;
                if (kidsLabelExists) {

                    if (userProfile.getProperties().getKidsIdentifier() == KidsIdentifier.NotStated) {
                        if (childrenIcon != null) {
                            childrenIcon.setColorFilter(colorSetNot);
                        }
                        if (childrenLabelTextView != null) {
                            childrenLabelTextView.setTextColor(colorNotLabelSet);
                        }
                    } else {
                        if (childrenIcon != null) {
                            childrenIcon.setColorFilter(colorBlueSet);
                        }
                        if (childrenLabelTextView != null) {
                            childrenLabelTextView.setTextColor(colorLabelBlueSet);
                        }
                    }

                    KidsIdentifier identifier = userProfile.getProperties().getKidsIdentifier();
                    String text = ProfileLabels.getKidsLabel(identifier);

                    childrenValueTextView.setText(text);
                }
            }

            // Location counts as set when the city is not blank; the city text is shown as it is,
            // even when null.
            boolean cityLabelExists = locationValueTextView != null;
            if (cityLabelExists) {

                if (StringUtils.isBlank(userProfile.getCity())) {
                    if (locationIcon != null) {
                        locationIcon.setColorFilter(colorSetNot);
                    }
                    if (locationLabelTextView != null) {
                        locationLabelTextView.setTextColor(colorNotLabelSet);
                    }
                } else {
                    if (locationIcon != null) {
                        locationIcon.setColorFilter(colorBlueSet);
                    }
                    if (locationLabelTextView != null) {
                        locationLabelTextView.setTextColor(colorLabelBlueSet);
                    }
                }

                locationValueTextView.setText(userProfile.getCity());

                // On the own profile a city of 20 characters or more gets right padding of half
                // the touch-target size, keeping the text clear of the area tapped to edit it; any
                // other case resets the padding to 0.
                if (isOwnProfile
                        && userProfile.getCity() != null
                        && userProfile.getCity().length() >= 20) {

                    int touchTargetSize =
                            MyApplication.getInstance()
                                            .getResources()
                                            .getDimensionPixelSize(R.dimen.touch_target_size)
                                    / 2;

                    locationValueTextView.setPadding(
                            locationValueTextView.getPaddingLeft(),
                            locationValueTextView.getPaddingTop(),
                            touchTargetSize,
                            locationValueTextView.getPaddingBottom());
                } else {

                    locationValueTextView.setPadding(
                            locationValueTextView.getPaddingLeft(),
                            locationValueTextView.getPaddingTop(),
                            0,
                            locationValueTextView.getPaddingBottom());
                }
            }

            // The help profile hides the like button, the about section and every property row, so
            // only the header, gallery and slogan remain.
            if (DataCachingManager.isHelpSlug(userProfile.getSlug())) {
                likeButtonContainer.setVisibility(View.GONE);
                likeButton.setVisibility(View.GONE);
                userDetailsWrapper.setVisibility(View.GONE);
                aboutSubheaderTextView.setVisibility(View.GONE);
                rootView.findViewById(R.id
                                    .userprofile_fragment_user_details_buttons_divider)
                        .setVisibility(View.GONE);
                rootView.findViewById(R.id
                                    .userprofile_fragment_user_details_about_subheader_divider)
                        .setVisibility(View.GONE);
                relationshipLabelTextView.setVisibility(View.GONE);
                relationshipValueTextView.setVisibility(View.GONE);

                sizeLabelTextView.setVisibility(View.GONE);
                sizeValueTextView.setVisibility(View.GONE);

                bodyLabelTextView.setVisibility(View.GONE);
                bodyValueTextView.setVisibility(View.GONE);

                searchGenderLabelTextView.setVisibility(View.GONE);
                searchGenderValueTextView.setVisibility(View.GONE);

                ageRangeLabelTextView.setVisibility(View.GONE);
                ageRangeValueTextView.setVisibility(View.GONE);

                intentionLabelTextView.setVisibility(View.GONE);
                intentionValueTextView.setVisibility(View.GONE);

                locationLabelTextView.setVisibility(View.GONE);
                locationValueTextView.setVisibility(View.GONE);

                professionLabelTextView.setVisibility(View.GONE);
                professionValueTextView.setVisibility(View.GONE);

                sportLabelTextView.setVisibility(View.GONE);
                sportValueTextView.setVisibility(View.GONE);

                livingArrangementLabelTextView.setVisibility(View.GONE);
                livingArrangementValueTextView.setVisibility(View.GONE);

                childrenLabelTextView.setVisibility(View.GONE);
                childrenValueTextView.setVisibility(View.GONE);

                adultContentGroup.setVisibility(View.GONE);
            } else {
                // The premium badge is only switched on, never off, here; onCreateView starts it
                // hidden, so a fresh view picks up the current status.
                if (!isOwnProfile) {

                    boolean premiumIndicatorVisible =
                            premiumIndicator.getVisibility() == View.VISIBLE;
                    if (!premiumIndicatorVisible && Utils.isPremiumUsProfile(userProfile)) {
                        premiumIndicator.setVisibility(View.VISIBLE);
                        premiumIndicatorShadow.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The scroll bar is enabled after the details fade, 640 ms after the start offset, and
            // flashed with the one-pixel scroll. On later fills the offset is 0 and the bar, once
            // enabled, is left as it is.
            boolean verticalScrollbarVisible = scrollView != null && scrollView.isVerticalScrollBarEnabled();
            if (verticalScrollbarVisible == false && scrollView != null) {
                scrollView.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                                if (scrollView != null
                                        && !scrollView.isVerticalScrollBarEnabled()) {

                                    scrollView.setVerticalScrollBarEnabled(true);
                                    scrollView.smoothScrollBy(0, 1);
                                    scrollView.smoothScrollBy(0, -1);
                                }
                            }
                        },
                        startOffset
                                + 640);
            }
        }
    }

    /**
     * Writes the three totals as plain numbers. A missing view or a null response leaves the
     * current text, such as the dash placeholders set in onCreateView.
     */
    private void updateLikeCounters(CounterLikeAllResponse response) {
        if (rootView == null) {
            return;
        }

        if (response == null) {
            return;
        }

        int counterLikeMeAll = response.getCounterAllLikeMe();
        int counterMatchesAll = response.getCounterAllMatches();
        int counterILikeAll = response.getCounterAllLike();

        likeMeCountTextView.setText(String.valueOf(counterLikeMeAll));
        matchesCountTextView.setText(String.valueOf(counterMatchesAll));
        iLikeCountTextView.setText(String.valueOf(counterILikeAll));
    }

    /**
     * Shows the other user's online state under the header and schedules its own next run for when
     * that state will change. The toolbar title is always cleared because the name is drawn in the
     * header instead.
     */
    private void updateToolbarValues4() {
        Logger2.log(TAG,
                    "toolbarSubtitlesDebug:     UserProfileRedesignedFragment - updateToolbarValues()");

        if (getActivity() == null
                || getActivity().isFinishing()
                || isRemoving()
                || isDetached()
                || toolbar == null) {
            return;
        }

        // Without a complete profile the title is cleared and the subtitle set to a single space.
        if (userProfile == null
                || userProfile.getUsername() == null
                || userProfile.getSlug() == null) {

            toolbar.setTitle("");
            toolbar.setSubtitle(" ");
            return;
        }

        isOwnProfile =
                DataCachingManager.getInstance()
                        .isCurrentUserSlug(userProfile.getSlug());

        // The help profile is recognised by a fixed slug; it is always shown as online and never
        // schedules a refresh.
        boolean isHelpUser = userProfile.getSlug().equals("tindoo-help");
        // A last-action time cached by slug, which lastActionReceiver reports on, wins over the
        // one stored in the profile.
        Date lastActionAt =
                DataCachingManager.getInstance()
                        .getLastActionDateOrDefault(
                                userProfile.getSlug(),
                                userProfile.getLastActionDate());

        int lastActionRecency = 0; // 0 = online, 1 = just left, other values = offline
        long nextNotificationRemainingTime = -1;

        String toolbarSubTitle = null;

        // Recency bucket and remaining time both come from Utils; the help profile keeps bucket 0
        // and -1, meaning nothing is scheduled.
        if (!isHelpUser) {
            lastActionRecency = Utils.getRecencyBucket(lastActionAt);
            nextNotificationRemainingTime = Utils.getRemainingTimeMillis(lastActionAt);
        }

        Logger2.log(TAG,
                    "toolbarSubtitlesDebug:     UserProfileRedesignedFragment - updateToolbarValues() - setTitle to "
                    + userProfile.getUsername());

        if (!isOwnProfile) {
            // Choice: bucket 0 or help gives "online", bucket 1 "just left", any other bucket
            // "last online" with a relative time; with no last-action date the subtitle stays null
            // and the status text is cleared.
            if (isHelpUser || lastActionRecency == 0) {

                Logger2.log(TAG,
                            "toolbarSubtitlesDebug:      - updateToolbarValues() - user is online");
                toolbarSubTitle = MainActivity.getInstance().getString(
                        R.string.status_online);
            } else if (lastActionRecency == 1) {

                Logger2.log(TAG,
                            "toolbarSubtitlesDebug:      - updateToolbarValues() - user just left");
                toolbarSubTitle = MainActivity.getInstance().getString(
                        R.string.status_just_left);
            } else if (lastActionAt != null && !lastActionAt.toString().isEmpty()) {
                Logger2.log(TAG,
                            "toolbarSubtitlesDebug:      - updateToolbarValues() - last action was "
                                    + lastActionAt);

                toolbarSubTitle =
                        MainActivity.getInstance()
                                .getString(
                                        R.string.last_online_text,
                                        Utils.getRelativeTimeString(
                                                MainActivity.getInstance(), lastActionAt));
            }

            // Clearing the handler first keeps only one pending refresh, so repeated calls do not
            // pile up timers. Example: if the state changes in 90 s the method runs again then and
            // picks the next bucket and delay.
            if (nextNotificationRemainingTime >= 0) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null
                                        && !getActivity().isFinishing()
                                        && !isRemoving()
                                        && !isDetached()
                                        && rootView != null) {

                                    updateToolbarValues4();
                                }
                            }
                        },
                        nextNotificationRemainingTime);
            }

            // Status text and indicator live in the header rather than the toolbar; their position
            // is animated by scrollListener.
            toolbar.setTitle("");
            onlineStatusTextView.setText(toolbarSubTitle);

            int indicatorImageResourceId;

            // Bucket 0 shows the online dot, 1 the just-left dot, and any other value the offline
            // dot.
            switch (lastActionRecency) {
                case 0: indicatorImageResourceId = R.drawable.ic_indicator_online; break;
                case 1: indicatorImageResourceId = R.drawable.ic_indicator_just_left; break;
                default: indicatorImageResourceId = R.drawable.ic_indicator_offline;
            }
            onlineIndicator.setBackgroundResource(indicatorImageResourceId);

            Logger2.log(TAG,
                        "toolbarSubtitlesDebug:     UserProfileRedesignedFragment - updateToolbarValues() - setSubTitle to "
                                + toolbarSubTitle);
        }

        toolbar.setTitle("");
    }

    /**
     * Starts a camera capture through ImageHelper and returns the output URI, or null when none
     * was created; the discardable flag is passed through.
     */
    public Uri createCameraImageUri(boolean discardable) {

        return ImageHelper.getInstance().takePictureFromCamera(this, discardable);
    }

    /**
     * Starts the gallery picker through ImageHelper; false means it could not start, and the
     * caller then unblocks clicks itself.
     */
    public boolean requestImagePermission(boolean discardable) {

        return ImageHelper.getInstance().pickPictureFromGallery(this, discardable);
    }

    /**
     * A gallery tile or header tap opens the full gallery at the given index; the locked flag is
     * only logged.
     */
    @Override
    public void onImageClicked(int imageIndex, boolean isLocked) {

        Logger2.log(TAG,
                "viewLifecycleDebug:    UserProfileRedesignedFragment - onImageClicked - imageId = " + imageIndex + " ; isHidden = " + isLocked);

        // Taps are ignored until the gallery fade-in completes, matching the alpha gate in the
        // click listener.
        if (galleryTileContainer != null && galleryTileContainer.getAlpha() < 1f) {
            return;
        }

        Utils.openUserGallery(
                userProfile.getSlug(), imageIndex);
    }

    /**
     * Shows the delete prompt for one of the user's images; its confirm action is the runnable
     * that calls applyImageChange.
     */
    @Override
    public void onImageOptionsRequested(UserProfileImage imageToModify) {
        Runnable onReplaceImage = () -> {
            applyImageChange(
                    imageToModify);
        };

        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().deletePicPromptArgs(imageToModify.getUrl(), userProfile, onReplaceImage, null);
        MyNotificationManager.getInstance().showNotification(Unspecified, args);
    }

    /**
     * Gallery callback: with the remove flag set it calls removeImageAvatar, otherwise
     * requestSetImageAvatar with the given value.
     */
    @Override
    public void onVoteRequested(int voteIdentifier, boolean removeVoteFlag) {
        if (removeVoteFlag) {
            DataService.getInstance().removeImageAvatar();
        } else {
            DataService.getInstance().requestSetImageAvatar(voteIdentifier);
        }
    }

    /**
     * Opens the add-picture prompt with three choices. Clicks on the activity's blocker views are
     * disabled while the prompt is open, and every path out of the prompt enables them again.
     */
    @Override
    public void onActionGated(boolean allowed) {
        if (!MainActivity.getInstance().isActivityAlive()) {
            return;
        }

        // "Nothing selected" forgets the pending runnable, so a later 403 upload error has no
        // action to attach.
        Runnable onNothingSelected = new Runnable() {
            @Override
            public void run() {
                pendingRunnable = null;

                if (MainActivity.getInstance().blockerTop == null || MainActivity.getInstance().blockerExtra == null) {
                    return;
                }

                MainActivity.getInstance().blockerTop.setBlockClicks(false);
                MainActivity.getInstance().blockerExtra.setBlockClicks(false);
            }
        };

        // Storing itself as pendingRunnable lets the 403 upload-error notification receive this
        // same gallery action.
        Runnable onPermissionGranted = new Runnable() {
            @Override
            public void run() {
                pendingRunnable = this;

                // The allowed flag from the gate is passed to the picker as its discardable flag.
                boolean visibilityImage = allowed;

                boolean succeeded = requestImagePermission(visibilityImage);

                // If the picker could not start, no pick follows, so clicks are unblocked here.
                if (!succeeded) {
                    if (MainActivity.getInstance().blockerTop != null && MainActivity.getInstance().blockerExtra != null) {
                        MainActivity.getInstance().blockerTop.setBlockClicks(false);
                        MainActivity.getInstance().blockerExtra.setBlockClicks(false);
                    }
                    return;
                }

                if (MainActivity.getInstance().blockerTop == null || MainActivity.getInstance().blockerExtra == null) {
                    return;
                }

                MainActivity.getInstance().blockerTop.setBlockClicks(false);
                MainActivity.getInstance().blockerExtra.setBlockClicks(false);
            }
        };

        // Camera path: the capture URI must be kept in imageFileUri, because onActivityResult
        // needs it to find the photo.
        Runnable onCameraSelected = new Runnable() {
            @Override
            public void run() {
                pendingRunnable = this;

                boolean visibilityImage = allowed;

                Uri optionalImage = createCameraImageUri(visibilityImage);

                // Without a URI no capture started. imageFileUri keeps its old value and clicks
                // are unblocked here.
                if (optionalImage == null) {
                    if (MainActivity.getInstance().blockerTop != null && MainActivity.getInstance().blockerExtra != null) {
                        MainActivity.getInstance().blockerTop.setBlockClicks(false);
                        MainActivity.getInstance().blockerExtra.setBlockClicks(false);
                    }
                    return;
                }

                imageFileUri = optionalImage;

                Logger2.log(TAG,
                        "getRegistration_at year: "
                                + DataCachingManager
                                    .getInstance()
                                    .getCurrentUser()
                                    .getRegistration_at()
                                    .getYear());

                if (MainActivity.getInstance().blockerTop == null || MainActivity.getInstance().blockerExtra == null) {
                    return;
                }

                MainActivity.getInstance().blockerTop.setBlockClicks(false);
                MainActivity.getInstance().blockerExtra.setBlockClicks(false);
            }
        };

        // Blocking happens before the prompt is shown, so no other click can start a second flow
        // while the user chooses.
        MainActivity.getInstance().blockerTop.setBlockClicks(true);
        MainActivity.getInstance().blockerExtra.setBlockClicks(true);

        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().addPicPromptArgs(userProfile, onNothingSelected, onPermissionGranted, onCameraSelected);
        MyNotificationManager.getInstance().showNotification(Unspecified, args);
    }

    /**
     * Handles the gallery and camera results started from onActionGated: the image is cropped
     * asynchronously and the crop is uploaded as one profile image.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        Logger2.log(TAG,
                    "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult()");
        // && binds tighter than ||: the block is skipped only when the request code is 0 or 1 and
        // the result is RESULT_CANCELED and there is no data. Example: code 1, canceled, null data
        // skips everything, including the super call; code 1, canceled, with data enters.
        if (requestCode != 1 &&
                requestCode != 0 || resultCode != Activity.RESULT_CANCELED || data != null) {

            // Request codes that ResultAction does not know skip the crop handling but still reach
            // the super call below.
            ResultAction action = ResultAction.fromInt(requestCode);
            if (action != null) {

                // One callback serves both sources; success uploads the cropped URI, with the oval
                // flag taken from the current crop indicator.
                ImageCropHelper.CropCallback cropCallback =
                        new ImageCropHelper.CropCallback() {
                            @Override
                            public void onCropSuccess(Uri resultUri) {
                                Logger2.log(TAG,
                                            "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - onImageCropped");
                                DataService.getInstance()
                                        .uploadProfileImages(
                                                new Uri[] {
                                                    resultUri
                                                },
                                                false,
                                                ImageCropHelper.cropIndicator
                                                        == CropIndicator
                                                                .OVAL);
                            }

                            @Override
                            public void onCropError(@Nullable String errorMessage) {

                                Logger2.log(TAG,
                                            "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - onImageCropFailed");
                            }
                        };

                switch (action) {
                    case UserProfileTakePictureFromGallery:

                        Logger2.log(TAG,
                                    "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - UserProfileTakePictureFromGallery");

                        // The gallery needs RESULT_OK and a data URI; a result code of 96 instead
                        // asks ImageCropHelper for the crop error message from the data.
                        if (data != null) {
                            Logger2.log(TAG,
                                        "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - data != null");

                            if (resultCode == Activity.RESULT_OK
                                    && data.getData() != null) {

                                Logger2.log(TAG,
                                            "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - resultCode == Activity.RESULT_OK");

                                ImageCropHelper.getInstance()
                                        .cropImageAsync(
                                                data.getData(),
                                                ImageCropHelper
                                                        .cropIndicator,
                                                cropCallback);
                            } else if (resultCode
                                    == 96) {
                                ImageCropHelper.getInstance()
                                        .getCropErrorMessage(data);
                            }
                        }

                        break;
                    case UserProfileTakePictureFromCamera:
                        Logger2.log(TAG,
                                    "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - UserProfileTakePictureFromCamera");
                        // The camera returns no data URI; the URI saved before the capture is
                        // used, and without it the result is ignored.
                        if (imageFileUri != null) {
                            Logger2.log(TAG,
                                        "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - _imageFileUri != null");
                            if (resultCode == Activity.RESULT_OK) {

                                Logger2.log(TAG,
                                            "imgUploadDebug:    UserProfileRedesignedFragment - onActivityResult() - resultCode == Activity.RESULT_OK");

                                ImageCropHelper.getInstance()
                                        .cropImageAsync(
                                                imageFileUri,
                                                ImageCropHelper.cropIndicator,
                                                cropCallback);

                            } else if (resultCode == 96) {
                                ImageCropHelper.getInstance()
                                        .getCropErrorMessage(data);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Called only inside the outer condition, so results skipped by it never reach the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the slug and username early so onStart's registerListeners and onCreateOptionsMenu can
     * use them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger2.log(TAG,
                    "userProfileDebug:    UserProfileRedesignedFragment - onCreate");

        if (getArguments() != null) {
            Bundle parameters = getArguments();
            if (parameters.containsKey(param1.name())) {
                userSlug = parameters.getString(param1.name());
            }
            if (parameters.containsKey(param2.name())) {
                username = parameters.getString(param2.name());
            }
        }

        // The menu content is chosen in onCreateOptionsMenu once the slug is known.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Inflates the own-profile menu, the other-profile menu, or none. The help slug and blocked
     * users get no menu, which also switches menu handling off for this fragment.
     */
    @Override
    public void onCreateOptionsMenu(
            final Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        FragmentActivity activity = getActivity();

        if (activity != null) {
            ContextCompat.getColor(activity, android.R.color.white);

            if (!userSlug.equals("tindoo-help") && !DataCachingManager.getInstance().isBlockedSlug(userSlug)) {
                if (DataCachingManager.getInstance().isCurrentUserSlug(userSlug)) {
                    inflater
                            .inflate(
                                    R.menu.menu_userprofile_self,
                                    menu);

                    menu.findItem(R.id.menu_profile_self_checkout);

                    menu.findItem(R.id.menu_profile_self_settings);

                } else {
                    inflater
                            .inflate(
                                    R.menu.menu_userprofile_other,
                                    menu);

                    menu.findItem(R.id.menu_profile_menu);
                }
            } else {
                setHasOptionsMenu(false);
            }
        }

        // Runs for every outcome, including the cases with no menu.
        onMenuCreated(menu);
    }

    /**
     * Binds all views, puts them into their empty starting state, and creates the handler,
     * bottom-sheet controller and block receiver that the rest of the fragment relies on. No user
     * data is shown here; onResume and the receivers fill the views.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger2.log(TAG,
                    "userProfileDebug:    UserProfileRedesignedFragment - onCreateView");

        rootView = inflater.inflate(R.layout.fragment_user_profile_redesigned, container, false);
        // Focus goes to the content wrapper, so the first frame does not give focus to a text view
        // and scroll to it.
        rootView.findViewById(R.id.userprofile_fragment_content_wrapper_cl).requestFocus();

        galleryRecyclerView = rootView.findViewById(R.id.userprofile_fragment_gallery_recyclerview);
        galleryBackgroundImageView = rootView.findViewById(R.id.userprofile_fragment_gallery_recyclerview_background_iv);

        // Two-column grid where every item spans a single column.
        GridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        layoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        galleryAdapter.getItemViewType(
                                position);

                        return 1;
                    }
                });

        galleryRecyclerView.addItemDecoration(new RoundCornersItemDecoration(MyApplication.getInstance(), true));
        galleryRecyclerView.setLayoutManager(layoutManager);

        galleryTileContainer = rootView.findViewById(R.id.userprofile_fragment_gallery_tile_container);

        sloganContainer = rootView.findViewById(R.id.userprofile_fragment_user_slogan_cl);
        sloganTextView = rootView.findViewById(R.id.userprofile_fragment_user_slogan_tv);
        userDetailsWrapper = rootView.findViewById(R.id.userprofile_fragment_user_details_wrapper_cl);
        detailsHeaderTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_header_tv);
        sloganHeaderTextView = rootView.findViewById(R.id.userprofile_fragment_user_slogan_header_tv);

        openChatButton = rootView.findViewById(R.id.userprofile_fragment_user_details_open_chat_btn);
        chatButtonContainer = rootView.findViewById(R.id.userprofile_fragment_user_chat_fl);
        likeButton = rootView.findViewById(R.id.userprofile_fragment_user_details_like_btn);
        likeButtonContainer = rootView.findViewById(R.id.userprofile_fragment_user_like_fl);
        openChatLottie = rootView.findViewById(R.id.userprofile_fragment_open_chat_lottie);
        openChatIcon = rootView.findViewById(R.id.userprofile_fragment_open_chat_iv);
        likeDislikeLottie = rootView.findViewById(R.id.userprofile_fragment_like_dislike_lottie);
        likeDislikeIcon = rootView.findViewById(R.id.userprofile_fragment_like_dislike_iv);
        aboutSubheaderTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_subheader_tv);

        subinfoContainer = rootView.findViewById(R.id.userprofile_fragment_subinfo_container);
        userActionContainer = rootView.findViewById(R.id.userprofile_fragment_user_action_container);

        likeMeCountTextView = rootView.findViewById(R.id.userprofile_fragment_subinfo_like_me);
        matchesCountTextView = rootView.findViewById(R.id.userprofile_fragment_subinfo_matches);
        iLikeCountTextView = rootView.findViewById(R.id.userprofile_fragment_subinfo_i_like);

        headerLottieView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_lav);
        headerImageView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_iv);
        headerRippleView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_ripple);
        ageCityTextView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_age_city_tv);
        nameTextView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_name_tv);
        onlineStatusTextView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_online_status_tv);
        onlineIndicator = rootView.findViewById(R.id.userprofile_fragment_gallery_header_online_indicator);
        premiumIndicator = rootView.findViewById(R.id.userprofile_fragment_gallery_header_premium_indicator);
        premiumIndicatorShadow = rootView.findViewById(R.id.userprofile_fragment_gallery_header_premium_indicator_shadow);
        headerCardView = rootView.findViewById(R.id.userprofile_fragment_gallery_header_cv);
        headerTouchArea = rootView.findViewById(R.id.userprofile_fragment_gallery_header_touch_area);

        // The badge stays hidden until fillViewsWithUserData finds a premium profile, and its top
        // margin clears the status bar.
        premiumIndicator.setVisibility(View.GONE);
        premiumIndicatorShadow.setVisibility(View.GONE);

        ((ConstraintLayout.LayoutParams) premiumIndicator.getLayoutParams()).topMargin = MainActivity.getInstance().getStatusBarHeight();

        // Below Android P the badge shadow starts at half alpha; scrollListener keeps that halved
        // value while it animates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            premiumIndicatorShadow.setAlpha(0.5f);
        }

        // Header texts and online views stay blank and invisible until data arrives, which avoids
        // showing values from another profile.
        subinfoContainer.setVisibility(View.GONE);
        ageCityTextView.setText(null);
        nameTextView.setText(null);
        onlineStatusTextView.setText(null);
        onlineStatusTextView.setAlpha(0);
        onlineIndicator.setAlpha(0);
        // Captured before any scroll, since scrollListener rewrites the shadow colour from this
        // baseline.
        headerShadowAlpha = Color.alpha(nameTextView.getShadowColor());
        headerShadowColor = nameTextView.getShadowColor();

        relationshipLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_relationship_label_tv);
        relationshipValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_relationship_value_tv);
        relationshipIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_relationship_label_iv);
        sizeLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_size_label_tv);
        sizeValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_size_value_tv);
        sizeIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_size_label_iv);
        bodyLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_body_label_tv);
        bodyValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_body_value_tv);
        bodyIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_body_label_iv);
        searchGenderLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_search_gender_label_tv);
        searchGenderValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_search_gender_value_tv);
        searchGenderIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_search_gender_label_iv);
        ageRangeLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_looking_for_age_range_label_tv);
        ageRangeValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_looking_for_age_range_value_tv);
        ageRangeIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_looking_for_age_range_label_iv);
        intentionLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_intention_label_tv);
        intentionValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_intention_value_tv);
        intentionIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_intention_label_iv);
        locationLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_location_label_tv);
        locationValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_location_value_tv);
        locationIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_location_label_iv);
        professionLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_profession_label_tv);
        professionValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_profession_value_tv);
        professionIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_profession_label_iv);
        sportLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_sport_label_tv);
        sportValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_sport_value_tv);
        sportIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_sport_label_iv);
        livingArrangementLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_living_arrangement_label_tv);
        livingArrangementValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_living_arrangement_value_tv);
        livingArrangementIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_living_arrangement_label_iv);
        childrenLabelTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_children_label_tv);
        childrenValueTextView = rootView.findViewById(R.id.userprofile_fragment_user_details_about_children_value_tv);
        childrenIcon = rootView.findViewById(R.id.userprofile_fragment_user_details_about_children_label_iv);
        preferencesSubheader = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_subheader_tv);
        preferencesSubheaderDivider = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_subheader_divider);
        preferencesLikeLabel = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_like_label_tv);
        preferencesLikeDesc = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_like_desc_tv);

        // Each preferences list uses a row-wise flexbox that wraps items from the start. Scrolling
        // is switched off so the lists grow inside the outer scroll view instead of scrolling on
        // their own.
        preferencesLikeRecyclerView = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_like_rv);
        if (preferencesLikeRecyclerView != null) {
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
            flexboxLayoutManager.setFlexDirection(0);
            flexboxLayoutManager.setJustifyContent(0);
            preferencesLikeRecyclerView.setLayoutManager(flexboxLayoutManager);
            preferencesLikeRecyclerView.setCanScrollHorizontally(false);
            preferencesLikeRecyclerView.setCanScrollVertically(false);
        }
        preferencesMaybeLabel = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_maybe_label_tv);
        preferencesMaybeDesc = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_maybe_desc_tv);

        preferencesMaybeRecyclerView = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_maybe_rv);
        if (preferencesMaybeRecyclerView != null) {
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
            flexboxLayoutManager.setFlexDirection(0);
            flexboxLayoutManager.setJustifyContent(0);
            preferencesMaybeRecyclerView.setLayoutManager(flexboxLayoutManager);
            preferencesMaybeRecyclerView.setCanScrollHorizontally(false);
            preferencesMaybeRecyclerView.setCanScrollVertically(false);
        }
        preferencesDislikeLabel = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_dislike_label_tv);
        preferencesDislikeDesc = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_dislike_desc_tv);

        preferencesDislikeRecyclerView = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_dislike_rv);
        if (preferencesDislikeRecyclerView != null) {
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
            flexboxLayoutManager.setFlexDirection(0);
            flexboxLayoutManager.setJustifyContent(0);
            preferencesDislikeRecyclerView.setLayoutManager(flexboxLayoutManager);
            preferencesDislikeRecyclerView.setCanScrollHorizontally(false);
            preferencesDislikeRecyclerView.setCanScrollVertically(false);
        }

        preferencesHiddenLabel = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_hidden_label_tv);
        preferencesHiddenDesc = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_hidden_desc_tv);

        preferencesHiddenRecyclerView = rootView.findViewById(R.id.userprofile_fragment_user_details_preferences_hidden_rv);
        if (preferencesHiddenRecyclerView != null) {
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getActivity());
            flexboxLayoutManager.setFlexDirection(0);
            flexboxLayoutManager.setJustifyContent(0);
            preferencesHiddenRecyclerView.setLayoutManager(flexboxLayoutManager);
            preferencesHiddenRecyclerView.setCanScrollHorizontally(false);
            preferencesHiddenRecyclerView.setCanScrollVertically(false);
        }

        ownProfileGroup = rootView.findViewById(R.id.userprofile_fragment_own_profile_elements_group);
        otherUsersProfileGroup = rootView.findViewById(R.id.userprofile_fragment_other_users_profile_elements_group);
        adultContentGroup = rootView.findViewById(R.id.userprofile_fragment_adult_content_elements_group);
        indicatorGroup = rootView.findViewById(R.id.userprofile_fragment_indicator_group);

        scrollView = rootView.findViewById(R.id.userprofile_fragment_sv);
        // Kept off until flashScrollbars or the delayed runnable in fillViewsWithUserData turns it
        // on with a one-pixel scroll.
        scrollView.setVerticalScrollBarEnabled(false);

        // Below Android P both Lottie buttons render in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            openChatLottie.setRenderMode(RenderMode.SOFTWARE);
            likeDislikeLottie.setRenderMode(RenderMode.SOFTWARE);
        }

        detailsHeaderTextView.setText("");
        aboutSubheaderTextView.setText("");

        // Any cached counters are written first and then replaced by en dash placeholders, so the
        // counters show dashes until onResume or counterLikeAllReceiver supplies numbers.
        updateLikeCounters(DataService.getInstance().getCounterLikeAll());

        likeMeCountTextView.setText("\u2013");
        matchesCountTextView.setText("\u2013");
        iLikeCountTextView.setText("\u2013");

        // The slogan starts transparent; fillViewsWithUserData decides whether it fades in or
        // stays hidden.
        sloganContainer.setAlpha(0f);
        ownProfileGroup.setVisibility(View.GONE);
        otherUsersProfileGroup.setVisibility(View.GONE);
        adultContentGroup.setVisibility(View.GONE);

        swipeRefreshLayout2 = rootView.findViewById(R.id.userprofile_fragment_swipe_to_refresh_widget);
        // Moves the refresh spinner down to the small margin and makes it travel 1.4 times the
        // tile corner radius.
        swipeRefreshLayout2.setProgressViewOffset(false, MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small), (int)(MyApplication.getInstance().getResources().getDimension(R.dimen.lov_dimens_general_content_tile_background_corner_radius) * 1.4f));

        // Created per view and released in onDestroyView; the click listener and its sheet
        // callbacks depend on it.
        bottomSheetController = new PropertiesBottomSheet();

        // Must exist before updateToolbarValues4 runs in onResume, since that method posts to it
        // without a null check.
        handler = new Handler(Looper.getMainLooper());

        // Registered here rather than in onStart so a block that finishes while another page is on
        // top still sets pendingChatAction.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(
                        blockStatusReceiver,
                        new IntentFilter(
                                "NOTIF_API_Block_Or_Unblock_User_Finished"));

        return rootView;
    }

    /**
     * Drops every view reference so the old view tree can be collected, and releases the adapter,
     * bottom sheet, images, billing listener and block receiver. userProfile, userSlug and flags
     * survive, so a recreated view can be filled again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown runs inside a catch-all that reports any Throwable instead of letting it crash
        // the app; a failing step skips the steps after it.
        try {
            Logger2.log(TAG, "onDestroyView");

            this.rootView = null;
            // Detaching the adapter first lets the list release its view holders before the
            // reference is dropped.
            this.galleryRecyclerView.setAdapter(null);
            this.galleryRecyclerView = null;
            this.galleryTileContainer = null;

            this.sloganContainer = null;
            this.sloganTextView = null;
            this.userDetailsWrapper = null;
            this.detailsHeaderTextView = null;
            this.sloganHeaderTextView = null;
            this.openChatButton = null;
            this.chatButtonContainer = null;
            this.likeButton = null;
            this.likeButtonContainer = null;
            this.openChatLottie = null;
            this.likeDislikeLottie = null;
            this.headerLottieView = null;
            this.aboutSubheaderTextView = null;
            this.subinfoContainer = null;
            this.userActionContainer = null;
            this.likeMeCountTextView = null;
            this.matchesCountTextView = null;
            this.iLikeCountTextView = null;

            this.relationshipLabelTextView = null;
            this.relationshipValueTextView = null;
            this.relationshipIcon = null;
            this.sizeLabelTextView = null;
            this.sizeValueTextView = null;
            this.sizeIcon = null;
            this.bodyLabelTextView = null;
            this.bodyValueTextView = null;
            this.bodyIcon = null;
            this.searchGenderLabelTextView = null;
            this.searchGenderValueTextView = null;
            this.searchGenderIcon = null;
            this.ageRangeLabelTextView = null;
            this.ageRangeValueTextView = null;
            this.ageRangeIcon = null;
            this.intentionLabelTextView = null;
            this.intentionValueTextView = null;
            this.intentionIcon = null;
            this.locationLabelTextView = null;
            this.locationValueTextView = null;
            this.locationIcon = null;
            this.professionLabelTextView = null;
            this.professionValueTextView = null;
            this.professionIcon = null;
            this.sportLabelTextView = null;
            this.sportValueTextView = null;
            this.sportIcon = null;
            this.livingArrangementLabelTextView = null;
            this.livingArrangementValueTextView = null;
            this.livingArrangementIcon = null;
            this.childrenLabelTextView = null;
            this.childrenValueTextView = null;
            this.childrenIcon = null;

            this.preferencesSubheader = null;
            this.preferencesSubheaderDivider = null;
            this.preferencesLikeLabel = null;
            this.preferencesLikeDesc = null;
            this.preferencesLikeRecyclerView.setAdapter(null);
            this.preferencesLikeRecyclerView = null;
            this.preferencesMaybeLabel = null;
            this.preferencesMaybeDesc = null;
            this.preferencesMaybeRecyclerView.setAdapter(null);
            this.preferencesMaybeRecyclerView = null;
            this.preferencesDislikeLabel = null;
            this.preferencesDislikeDesc = null;
            this.preferencesDislikeRecyclerView.setAdapter(null);
            this.preferencesDislikeRecyclerView = null;
            this.preferencesHiddenLabel = null;
            this.preferencesHiddenDesc = null;
            this.preferencesHiddenRecyclerView.setAdapter(null);
            this.preferencesHiddenRecyclerView = null;

            this.ownProfileGroup = null;
            this.otherUsersProfileGroup = null;
            this.adultContentGroup = null;
            this.indicatorGroup = null;

            this.swipeRefreshLayout2 = null;

            // Dismisses the sheet, whatever type it shows, before releasing it, so no sheet calls
            // back into a view that is gone.
            if (bottomSheetController != null) {
                Logger2.log(TAG, "onDestroyView clear bottomSheet");
                bottomSheetController.dismissIfType(-1);
                bottomSheetController.release();
                bottomSheetController = null;
            }

            // Detaching the adapter's listener keeps the adapter from calling this fragment, and
            // the null forces a new adapter in the next fillViewsWithUserData.
            if (galleryAdapter != null) {
                galleryAdapter.detachListener();
                galleryAdapter = null;
            }

            if (galleryBackgroundImageView != null) {
                galleryBackgroundImageView.setImageDrawable(null);
                galleryBackgroundImageView = null;
            }
            if (headerImageView != null) {
                headerImageView.setImageDrawable(null);
                headerImageView = null;
            }

            // Removes the address listener the location click may have given the billing manager.
            MainActivity.getInstance().getBillingManager().clearListener();

            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .unregisterReceiver(blockStatusReceiver);

        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Own-profile items open checkout or settings; the other-profile item opens a block/report
     * prompt. Every path ends in the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_profile_self_checkout) {

            Utils.openBuyCreditsPageWithFlag(
                    false);
        } else if (item.getItemId() == R.id.menu_profile_self_settings) {

            Utils.openSettings();
        } else if (item.getItemId() == R.id.menu_profile_menu) {
            // Without a loaded profile the prompt cannot be built, so the tap only reaches the
            // superclass.
            if (userProfile == null) {
                return super.onOptionsItemSelected(item);
            }

            Runnable blockUser = () -> blockUser();
            Runnable reportUser = () -> openReportUserPage();
            HashMap args =
                    MyNotificationManager.getInstance()
                            .getArgsFactory()
                            .blockProfilePromptArgs(userProfile, blockUser, reportUser);

            // The prompt opens 150 ms later, after the menu has closed.
            new Handler(Looper.getMainLooper())
                    .postDelayed(
                            () -> {
                                showNotificationDialog(args);
                            },
                            150);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the toolbar icon and hides the loading symbol so neither is carried over to the next
     * page; billing receivers are paired with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger2.log(TAG,
                    "userProfileDebug:    UserProfileRedesignedFragment - onPause()");

        if (toolbar != null) {
            toolbar.resetInnerLeftIcon2();
        }

        ViewManager.getInstance().hideLoadingSymbol2();
        MainActivity.getInstance().getBillingManager().unregisterReceivers();
    }

    /**
     * Loads or reloads the page each time it becomes visible. The own profile is filled at once
     * from a clone of the cached current user; another user's profile is filled from the cache
     * when allowed and always re-requested from the server.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger2.log(TAG,
                    "userProfileDebug:    UserProfileRedesignedFragment - onResume()");

        // Nothing loads while the fragment is detaching, being removed or has no activity.
        if (getActivity() == null
                || getActivity().isFinishing()
                || isDetached()
                || isRemoving()) {

            return;
        }

        // Without a signed-in user neither profile type can be shown, and isCurrentUserSlug could
        // not decide which one this is.
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
            return;
        }

        // After a block that could not navigate away immediately, resuming only retries that
        // navigation and shows the block confirmation when it succeeds; the profile is not
        // reloaded.
        if (pendingChatAction) {

            boolean overrideOriginallyIntendedNavigation =
                    ViewManager.getInstance().goBackAfterProfileBlocked2();

            if (overrideOriginallyIntendedNavigation) {
                if (userProfile != null) {
                    HashMap args =
                            MyNotificationManager.getInstance()
                                    .getArgsFactory()
                                    .blockProfileSuccessArgs(userProfile);

                    MyNotificationManager.getInstance()
                            .showNotification(Unspecified, args);
                }
            }

            return;
        }

        if (toolbar != null) {
            toolbar.setTitle("");
        }

        // Paired with unregisterReceivers in onPause.
        MainActivity.getInstance().getBillingManager().registerReceivers();

        // Reads the arguments again when a slug or name is still missing, for example when they
        // were not available in onCreate.
        if (userSlug == null || username == null) {
            Bundle arguments = getArguments();
            if (arguments != null
                    && arguments.containsKey(
                            param1
                                    .name())) {

                userSlug =
                        arguments.getString(
                                param1
                                        .name());

                if (arguments.containsKey(param2.name())) {

                    username = arguments.getString(param2.name());
                }
            }
        }

        boolean isOwnProfile =
                DataCachingManager.getInstance().isCurrentUserSlug(userSlug);

        if (isOwnProfile) {

            UserProfile cloned = null;
            // The own profile is shown from a clone, so changes made to the cached user object
            // later do not alter this page until a broadcast refills it; if cloning is not
            // supported the cached object is used directly.
            try {
                cloned = (UserProfile) DataCachingManager.getInstance().getCurrentUser().clone();
            } catch (CloneNotSupportedException c) {
                cloned = DataCachingManager.getInstance().getCurrentUser();
            }

            if (cloned != null) {
                userProfile = cloned;

                this.isOwnProfile = true;
                updateToolbarValues4();
                fillViewsWithUserData();

                // An image whose isChecked returns false triggers one connection refresh so the
                // gallery state gets reloaded; the loop stops at the first such image.
                if (cloned.getGallery() != null
                        && cloned.getGallery().length > 0) {

                    UserProfileImage[] galleryGuys = cloned.getGallery();
                    for (UserProfileImage galleryAsset : galleryGuys) {
                        if (!galleryAsset.isChecked()) {
                            DataService.getInstance().refreshConnection();
                            break;
                        }
                    }
                }

                // Cached counters are shown first and then a fresh count is requested;
                // counterLikeAllReceiver writes the answer.
                updateLikeCounters(DataService.getInstance().getCounterLikeAll());

                DataService.getInstance()
                        .requestCounterLikeAll();

                flashScrollbars();
            }

            return;
        }

        // First resume for another user: the cache is only used when forceRefresh is off. Example:
        // a fresh page has forceRefresh true and shows nothing until userProfileChangedReceiver
        // delivers; coming back from a profile clears forceRefresh first, so the cached profile
        // shows at once and a non-forced request follows.
        if (this.userProfile == null) {

            // The view manager's flag marks a return from another profile page, where the cached
            // data is assumed to be recent.
            if (ViewManager.getInstance().returnedFromProfile) {
                forceRefresh = false;
            }

            this.userProfile =
                    DataCachingManager.getInstance()
                            .getUserProfileBySlug(
                                    this.userSlug);
            // Runs even when userProfile is still null, which blanks the title and subtitle.
            updateToolbarValues4();

            boolean hasUserProfile = !forceRefresh &&
                    this.userProfile != null;
            if (hasUserProfile) {

                this.isOwnProfile =
                        DataCachingManager.getInstance()
                                .isCurrentUserSlug(
                                        this.userProfile
                                                .getSlug());

                fillViewsWithUserData();

                DataService.getInstance()
                        .requestProfileDetails(this.userProfile.getSlug(), forceRefresh);

            } else {

                DataService.getInstance()
                        .requestProfileDetails(
                                userSlug, forceRefresh);
            }
        } else {

            // Later resumes show the current data at once and ask for a non-forced update in the
            // background.
            updateToolbarValues4();

            fillViewsWithUserData();

            DataService.getInstance()
                    .requestProfileDetails(
                            this.userProfile.getSlug(), false);
        }

        // Both flags are reset so only the first resume after opening forces a server reload.
        ViewManager.getInstance().returnedFromProfile = false;
        forceRefresh = false;
    }

    /**
     * Listeners are attached on start and removed on stop, so broadcasts and touches are handled
     * only while the page is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        registerListeners();
    }

    @Override
    public void onStop() {

        Logger2.log(TAG,
                    "userProfileDebug:    UserProfileRedesignedFragment - onStop()");

        // Listeners are removed before the superclass stop runs, so no broadcast reaches a
        // half-stopped fragment.
        unregisterListeners();

        super.onStop();
    }

    /**
     * Sets the slogan padding on newer platforms and schedules a fallback reveal.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // From Android 13 (TIRAMISU) on, the slogan text gets a medium-small top and medium bottom
        // padding; older versions keep the layout padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int bottomPadding =
                    MyApplication.getInstance()
                            .getResources()
                            .getDimensionPixelSize(
                                    R.dimen
                                            .universal_margin_padding_medium);
            sloganTextView.setPadding(sloganTextView.getPaddingLeft(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_small), sloganTextView.getPaddingRight(), bottomPadding);
        }

        // If no data arrived, content that stayed at alpha 0 is revealed after five seconds so the
        // page is not left blank.
        new Handler(Looper.getMainLooper()).postDelayed(this::flashScrollbars, 5000);
    }

    /**
     * Confirming the prompt opens the report page for that single image; no cancel action is
     * passed.
     */
    @Override
    public void onImageReportRequested(UserProfileImage imageToHide) {
        Runnable onReportImage = () -> {
            reportImage(imageToHide);
        };

        Runnable onCancel = null;
        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().reportPicturePromptArgs(imageToHide.getUrl(), onReportImage, onCancel);

        MyNotificationManager.getInstance().showNotification(Unspecified, args);
    }

    /**
     * Result of the slogan sheet. A null result does nothing, whitespace-only text restores the
     * saved slogan without a request, and any other text is sent to the server and shown at once.
     */
    @Override
    public void onSloganPicked(String slogan) {
        Logger2.log(TAG,
                "sloganDebug:    UserProfileFragment - onSaveSloganDesired()");

        if (slogan != null) {
            // Example: "  \n " becomes empty after removing whitespace and counts as no change,
            // while " hi " is sent unchanged with its spaces.
            if (slogan.replaceAll(
                            "\\s+",
                            "")
                    .isEmpty()) {
                if (sloganTextView != null && userProfile != null) {
                    sloganTextView.setText(
                            userProfile.getSlogan());
                }
            } else {
                // The text is shown before the server answers; ownProfileUpdateReceiver later
                // refills the page with the stored profile.
                UserProfileUpdateRequestDto dto =
                        new UserProfileUpdateRequestDto();
                dto.setSlogan(slogan);

                DataService.getInstance()
                        .updateUserProfile(dto);

                if (sloganTextView != null) {
                    sloganTextView.setText(slogan);
                }
            }
        }
    }

    /**
     * Also captures slug and username when arguments are set, before onCreate runs, so they are
     * known however the fragment was created.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args.containsKey(param1.name())) {
            userSlug = args.getString(param1.name());
        }
        if (args.containsKey(param2.name())) {
            username = args.getString(param2.name());
        }
    }

    /**
     * Deleting the slogan sends a single space rather than an empty string, and the view is
     * cleared locally at once.
     */
    @Override
    public void onDeleteRequested() {
        UserProfileUpdateRequestDto dto = new UserProfileUpdateRequestDto();
        dto.setSlogan(" ");

        DataService.getInstance()
                .updateUserProfile(dto);

        if (sloganTextView != null) {
            sloganTextView.setText("");
        }
    }
}
