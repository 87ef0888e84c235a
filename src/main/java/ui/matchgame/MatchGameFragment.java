/*
 * Drives a swipe-card voting screen. A SwipeFlingAdapterView shows profiles from the
 * DataCachingManager match-game list through a MatchGameCardAdapter, and like, dislike and
 * open-chat buttons act on the top card. The fling listener built in the constructor turns card
 * exits into votes sent to DataService, drops the first cached profile, animates the next card
 * into place, and fetches more profiles at most once every five seconds. Both a local broadcast
 * about the cached list and onResume run checkForListUpdate, which fetches, rebinds the adapter or
 * shows an empty state. While the first-run animation plays, that check is held back through
 * _isSwipeInProgress and _hasPendingListUpdate. onResume registers the receiver, the Lottie
 * listeners and the delayed open-chat animation, and onPause removes them.
 */
package ui.matchgame;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;
import com.lorentzos.flingswipe.FlingCardListener;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import dating.tindoo.app.R;

import app.util.CacheRefresher;
import app.util.Logger2;
import app.util.Utils;

import app.ui.PropertiesBottomSheet;

import app.ui.adapter.MatchGameCardAdapter;

import app.notifications.MyNotificationManager;

// match game main ui page
public class MatchGameFragment extends BaseFragment {
    /**
     * checkForListUpdate and initListAdapter compare this view's adapter against _matchGameAdapter
     * to decide whether to rebind.
     */
    private SwipeFlingAdapterView _swipeAdapterView;
    /**
     * Milliseconds used for the next card's fade and elevation animations, and passed to the swipe
     * view. onCreateView raises it to 1600 in slow-animation mode.
     */
    public  long _cardTransitionTime        = 200L;
    /**
     * Set to true only while the first-run animation plays. While it is true, checkForListUpdate
     * records a pending update instead of running.
     */
    private boolean _isSwipeInProgress      = false;
    /**
     * Records that a list update arrived during the first-run animation, so
     * onSwipeAnimationFinished can replay it.
     */
    private boolean _hasPendingListUpdate   = false;
    private MatchGameCardAdapter _matchGameAdapter;
    private PropertiesBottomSheet _ageRangeDialog;
    private View _rootView;
    private View _noUsersFoundContainer;
    private View _likeButton;
    private View _dislikeButton;
    private View _openChatButton;
    /**
     * Starts at 0, so the first fetch request always passes the five-second throttle in d.
     */
    private long _lastEmptyCheckTime;
    private LottieAnimationView _likeLottie;
    private LottieAnimationView _dislikeLottie;
    private LottieAnimationView _openChatLottie;
    private CustomBackgroundButton _setAgeRangeButton;
    private final Identifiers.UserListTypeIdentifier _listType = Identifiers.UserListTypeIdentifier.MATCH_GAME;

    /**
     * Routes item clicks on the card stack to onItemClicked2.
     */
    private final SwipeFlingAdapterView.d_2 _itemClickListener = this::onItemClicked2;

    private final SwipeFlingAdapterView.e flingListener;

    public MatchGameFragment() {
        // swipe fling listener
        flingListener = new SwipeFlingAdapterView.e() {
            // Runs on each animator tick. It copies the animated elevation onto the card and
            // requests a layout so the new shadow is drawn.
            private void applyElevation(CardView imageContainer, ValueAnimator updatedAnimation) {
                Logger2.log("MatchGameFragment", "matchGameDebug     :MatchGameAdapter - animateViewElevation - updateListenerTick");
                imageContainer.setCardElevation((Float) updatedAnimation.getAnimatedValue());
                imageContainer.requestLayout();
            }

            // card was selected
            @Override
            public void a(boolean selectedLeft, boolean showLottie) {
                // With no card behind the selected one, or with the fragment detached from its
                // context, the next-card animation is skipped but the like or dislike Lottie still
                // plays.
                View itemBehindSelectedView = _swipeAdapterView.getItemBehindSelectedView();
                if (itemBehindSelectedView == null || getContext() == null) {
                    if (showLottie) {
                        if (selectedLeft) {
                            _dislikeLottie.playAnimation();
                        } else {
                            _likeLottie.playAnimation();
                        }
                    }
                    return;
                }

                Logger2.log("MatchGameFragment", "MatchGameDebug:     onSelected() - selectedLeft = " + selectedLeft);
                View trailerContainer  = itemBehindSelectedView.findViewById(R.id.match_game_card_user_image_disabled_iv);
                View textContainer     = itemBehindSelectedView.findViewById(R.id.match_game_card_container_user_details);
                final CardView imageContainer = itemBehindSelectedView.findViewById(R.id.match_game_card_image_container);
                // animate elements
                //fade in text container
                Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
                fadeInAnimation.setDuration(_cardTransitionTime);
                fadeInAnimation.setFillAfter(true);
                fadeInAnimation.setInterpolator(new AccelerateInterpolator());
                //fade out trailer container
                Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
                fadeOutAnimation.setDuration(_cardTransitionTime);
                fadeOutAnimation.setFillAfter(true);
                fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                //animate elevation
                float currentElevation = MyApplication.getInstance().getResources().getDimension(R.dimen.main_fragment_cards_card_elevation);
                float targetElevation = currentElevation;
                currentElevation = currentElevation / 4f;
                ValueAnimator elevationAnimation = ValueAnimator.ofFloat(currentElevation, targetElevation);
                elevationAnimation.setDuration(_cardTransitionTime);
                elevationAnimation.addUpdateListener((ValueAnimator updatedAnimation) -> applyElevation(imageContainer,updatedAnimation));
                elevationAnimation.setInterpolator(new AccelerateInterpolator());
                //start animations
                textContainer.setVisibility(View.VISIBLE);
                textContainer.startAnimation(fadeInAnimation);
                // setFillAfter keeps each view at its final alpha after the animation, so the
                // placeholder stays transparent and the details stay opaque.
                trailerContainer.startAnimation(fadeOutAnimation);
                elevationAnimation.start();

                if (showLottie) {
                    if (selectedLeft) {
                        _dislikeLottie.playAnimation();
                    } else {
                        _likeLottie.playAnimation();
                    }
                }
            }

            // card exited to the right
            @Override
            public void b(Object dataObject) {
                Logger2.log("MatchGameFragment", "matchGameVoteDebug     :_flingListener - onRightCardExit()");
                // A positive vote is sent only when the library hands over a non-null item, which
                // is cast to UserProfile.
                if (dataObject != null) {
                    UserProfile userProfile = (UserProfile) dataObject;
                    sendVote(userProfile, true);
                }
            }

            // remove first object in adapter
            @Override
            public void c() {
                Logger2.log("MatchGameFragment", "matchGameDebug     :_flingListener - removeFirstObjectInAdapter()");
                // Skipped while the view or adapter is not bound, so the cache is never trimmed
                // without a matching adapter refresh.
                if (_swipeAdapterView == null || _swipeAdapterView.getAdapter() == null || _matchGameAdapter == null) {
                    return;
                }

                // The cache entry at index 0 is removed before notifying, so the adapter redraws
                // from the shortened list. The top card is taken to be the first cached profile.
                DataCachingManager.getInstance().removeFromMatchGameListAt(0);
                _matchGameAdapter.notifyDataSetChanged();
            }

            @Override
            public void d(int itemsInAdapter) {
                Logger2.log("MatchGameFragment", "matchGameDebug     :_flingListener - onAdapterAboutToEmpty(itemsInAdapter = " + itemsInAdapter + ")");
                long currentTime = System.currentTimeMillis();
                // Throttles fetches to one per five seconds. For example, with the last check at
                // 9000 ms and now at 12000 ms, the 3000 ms gap is not over 5000, so nothing is
                // fetched.
                if ((currentTime - _lastEmptyCheckTime) > 5000L) {
                    _lastEmptyCheckTime = currentTime;
                    fetchMoreUsers(itemsInAdapter);
                }
            }

            @Override
            public void e(Object dataObject) {
                Logger2.log("MatchGameFragment", "matchGameVoteDebug     :_flingListener - onLeftCardExit()");
                // A negative vote is sent for the exited card, mirroring b.
                if (dataObject != null) {
                    UserProfile userProfile = (UserProfile) dataObject;
                    sendVote(userProfile, false);
                }
            }

            // on rotate
            @Override
            public void onRotate(float rotationAmount) {
                // Tints the top card's photo by drag direction: a negative rotation uses the main
                // call-to-action color, a positive one the complementary color.
                View itemView = _swipeAdapterView.getSelectedView();
                if (itemView != null) {
                    boolean swipeLeft = rotationAmount < 0f;
                    int baseColor =  ContextCompat.getColor(itemView.getContext(), swipeLeft ? R.color.lov_color_main_cta : R.color.lov_color_complementary_two);
                    // The tint grows linearly up to a rotation of 7 and then stays at full
                    // strength. A rotation of -3.5 gives alpha 0.5, so 102 * 0.5 = 51; any
                    // magnitude of 7 or more gives 102.
                    float alpha = Math.abs(rotationAmount) < 7f ? (Math.abs(rotationAmount) % 7f) / 7f : 1f;
                    ImageView userImage = itemView.findViewById(R.id.match_game_card_user_image_iv);
                    userImage.setColorFilter(Color.argb((int)(102*alpha), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)), PorterDuff.Mode.SRC_ATOP);
                }
            }
        };
    }

    /**
     * Passing true re-enables swiping and reattaches the click listeners. Passing false only makes
     * the buttons visible and leaves listeners and the swipe view's enabled state as they were.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        if (enabled) {
            _swipeAdapterView.setEnabled(true);
            _likeButton.setOnClickListener(_buttonClickListener);
            _dislikeButton.setOnClickListener(_buttonClickListener);
            _openChatButton.setOnClickListener(_buttonClickListener);
        }

        _likeButton.setVisibility(View.VISIBLE);
        _dislikeButton.setVisibility(View.VISIBLE);
        _openChatButton.setVisibility(View.VISIBLE);
    }

    /**
     * Registered in registerCallbacks for the cached match-game list action. It ignores broadcasts
     * once the activity is finishing or the fragment is leaving, then hides the loading symbol
     * that fetchMoreUsers(0) may have shown.
     */
    private final BroadcastReceiver _userListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("MatchGameFragment", "MatchGameDebug:     _handleMatchGameUserListChanged()");
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            checkForListUpdate();
            ViewManager.getInstance().hideLoadingSymbol2();
        }
    };

    /**
     * Shared by the age-range, like, dislike and open-chat buttons, and dispatched on view id.
     */
    private final View.OnClickListener _buttonClickListener = new View.OnClickListener() {
        // on click -intercept button
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.match_game_fragment_btn_set_age_range) {
                if (_ageRangeDialog == null) {
                    _ageRangeDialog = new PropertiesBottomSheet();
                }
                _ageRangeDialog.showSheetWithCallback(6, true, null);
            } else {
                try {
                    FlingCardListener topCard = _swipeAdapterView.getTopCardListener();
                    if (topCard != null) {
                        if (view.getId() == R.id.match_game_fragment_user_like_fl) {
                            // getAndSet(true) lets only the tap that flips the lock from false
                            // trigger a swipe, so repeated taps on the same card produce one
                            // swipe.
                            if (!topCard.isVotingLocked.getAndSet(true)) {
                                topCard.swipeRight();
                            }
                        } else if (view.getId() == R.id.match_game_fragment_user_dislike_fl) {
                            if (!topCard.isVotingLocked.getAndSet(true)) {
                                topCard.swipeLeft();
                            }
                        } else if (view.getId() == R.id.match_game_fragment_open_chat_fl && _matchGameAdapter != null && _matchGameAdapter.getCount() > 0) {
                            Utils.openChatPage(_matchGameAdapter.getItem(0).getSlug(), _matchGameAdapter.getItem(0).getUsername());
                        }
                    } else {
                        MyNotificationManager.getInstance().showGeneralErrorNotification2();
                    }
                } catch (Exception e) {
                    ErrorReporter.logException(e, "MatchGame: onClick exception!");
                    MyNotificationManager.getInstance().showGeneralErrorNotification2();
                }
            }
        }
    };

    private void checkForListUpdate() {
        // This method is re-entered from onResume, the broadcast receiver and
        // onSwipeAnimationFinished, so it clears the pending flag itself before doing the work.
        if (!_isSwipeInProgress) {
            _hasPendingListUpdate = false;
            Logger2.log("MatchGameFragment", "MatchGameDebug:     _checkForListUpdate()");

            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            // if list is null or needs to be refreshed, download more
            if (DataCachingManager.getInstance().getProfileList(_listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(_listType)) {
                Logger2.log("MatchGameFragment", "MatchGameDebug:     _checkForListUpdate() - list is null or must be refreshed()");
                if (_matchGameAdapter != null) {
                    _matchGameAdapter = null;
                }
                fetchMoreUsers(0);
                return;
            }

          Logger2.log("MatchGameFragment", "MatchGameDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
            // The adapter is rebound when any part is missing or the swipe view holds a different
            // adapter; otherwise the existing adapter is only refreshed.
            if (_swipeAdapterView == null || _matchGameAdapter == null || _swipeAdapterView.getAdapter() == null || _matchGameAdapter != _swipeAdapterView.getAdapter()) {
                initListAdapter();
            } else {
                Logger2.log("MatchGameFragment", "MatchGameDebug:     _checkForListUpdate() - calling _matchGameAdapter.notifyDataSetChanged()");
                _matchGameAdapter.notifyDataSetChanged();
            }

            if (!DataCachingManager.getInstance().getProfileList(_listType).isEmpty()) {
                // The first-run animation plays only once. onSwipeAnimationFinished stores the
                // seen flag, then enables the controls and replays any held-back update.
                if (SharedPreferencesManager.getInstance().hasSeenMatchGameFirstRunAnimation()) {
                    setActionButtonsEnabled(true);
                } else {
                    _isSwipeInProgress = true;
                    // disable all controls until the animation is finished
                    setActionButtonsEnabled(false);
                    // play the first-run animation, then enable the controls
                    _swipeAdapterView.s(this::onSwipeAnimationFinished);
                }
                _noUsersFoundContainer.setVisibility(View.INVISIBLE);
            } else {
                Logger2.log("MatchGameFragment", "MatchGameDebug:     _checkForListUpdate() - list is empty");
                disableActions();
                // no users found
                if (_noUsersFoundContainer.getVisibility() != View.VISIBLE) {
                    _noUsersFoundContainer.setAlpha(0.0f);
                    _noUsersFoundContainer.setVisibility(View.VISIBLE);
                    long delay = ApiClient.getInstance().isFastConnection() ? 2000L : 4000L;
                    _noUsersFoundContainer.animate().alpha(1.0f).setStartDelay(delay).setDuration(200).start();
                }
            }
        } else {
            _hasPendingListUpdate = true;
        }
    }

    /**
     * Full inverse of setActionButtonsEnabled(true): swiping is disabled, listeners are cleared
     * and the buttons are hidden.
     */
    private void disableActions() {
        _swipeAdapterView.setEnabled(false);
        _likeButton.setOnClickListener(null);
        _dislikeButton.setOnClickListener(null);
        _openChatButton.setOnClickListener(null);

        _likeButton.setVisibility(View.INVISIBLE);
        _dislikeButton.setVisibility(View.INVISIBLE);
        _openChatButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Must stay paired with unregisterCallbacks in onPause. Each resume adds Lottie listeners
     * again, so skipping the removal would stack duplicate listeners.
     */
    private void registerCallbacks() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(_userListChangedReceiver, new IntentFilter("NOTIF_CACHED_MATCH_GAME_PROFILES_LIST_CHANGED"));
        // Progress is reset to 0 on end or cancel, so the button rests on its first frame.
        _likeLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                _likeLottie.setProgress(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _likeLottie.setProgress(0f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });

        _dislikeLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                _dislikeLottie.setProgress(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _dislikeLottie.setProgress(0f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });

        // Together with the runnable, this loops the open-chat animation with a 2 s pause. Each
        // end reschedules the run, and removing callbacks first keeps only one run pending.
        _openChatLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                toolbar.removeCallbacks(_openChatAnimationRunnable);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                toolbar.removeCallbacks(_openChatAnimationRunnable);
                toolbar.postDelayed(_openChatAnimationRunnable, 2000L);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });

        // The first open-chat play is posted 2 s after resume on the toolbar's message queue, the
        // same queue the listener reschedules on.
        toolbar.postDelayed(_openChatAnimationRunnable, 2000L);

        _setAgeRangeButton.setOnClickListener(_buttonClickListener);
    }

    /**
     * The pending runnable is removed before cancelAnimation. Because the listeners are already
     * gone by then, the cancel triggers no callback.
     */
    private void unregisterCallbacks() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(_userListChangedReceiver);
        _likeLottie.removeAllAnimatorListeners();
        _dislikeLottie.removeAllAnimatorListeners();
        toolbar.removeCallbacks(_openChatAnimationRunnable);
        _openChatLottie.removeAllAnimatorListeners();
        _openChatLottie.cancelAnimation();
        _setAgeRangeButton.setOnClickListener(null);
    }

    /**
     * The adapter is created once with the current context, and set on the view only when the view
     * does not already hold it, so an existing stack is not reset.
     */
    private void initListAdapter() {
        Logger2.log("MatchGameFragment", "MatchGameDebug:     _initListAdapter()");
        if (_matchGameAdapter == null) {
          Logger2.log("MatchGameFragment", "MatchGameDebug:     MatchGameFragment - _initListAdapter() - _matchGameAdapter was initialized");
            _matchGameAdapter = new MatchGameCardAdapter(getContext());
        }
        if (_swipeAdapterView.getAdapter() == null || _swipeAdapterView.getAdapter() != _matchGameAdapter) {
          Logger2.log("MatchGameFragment", "MatchGameDebug:     MatchGameFragment - _initListAdapter() - _matchGameAdapter was set");
            _swipeAdapterView.setAdapter(_matchGameAdapter);
        }
        _swipeAdapterView.requestLayout();
    }

    /**
     * An item count of 0 means an empty stack, so the delayed loading symbol is shown. A request
     * passing 10 and the current count is made only while the count is at most 1010.
     */
    private void fetchMoreUsers(int itemsInAdapter) {
        if (itemsInAdapter == 0) {
            ViewManager.getInstance().showLoadingSymbolWithDelay(false, true);
        }
        if (itemsInAdapter <= 1010) {
            DataService.getInstance().requestHotOrNotUserList(10, itemsInAdapter);
        }
    }

    /**
     * The slug is recorded in the cache before the rating is posted. If the adapter is empty after
     * the vote, the buttons are disabled and hidden.
     */
    private void sendVote(UserProfile userProfile, boolean isHot) {
        Logger2.log("MatchGameFragment", "matchGameVoteDebug     :_sendVoteForUser( isHot = " + isHot+ ")");
        DataCachingManager.getInstance().addMatchGameSlug(userProfile.getSlug());
        DataService.getInstance().postHotOrNotUserRating(userProfile.getSlug(), isHot);
        if (_swipeAdapterView != null && _swipeAdapterView.getAdapter() != null && _swipeAdapterView.getAdapter().getCount() == 0) {
            disableActions();
        }
    }

    private final Runnable _openChatAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // The play is skipped if the fragment has left while the post was pending.
            if (getActivity() == null || getActivity().isFinishing() || isRemoving()) {
                return;
            }
            Logger2.log("MatchGameFragment", "lottieDebug:    UserProfileRedesignedFragment - playOpenChatButtonAnimationDelayed()");
            _openChatLottie.playAnimation();
        }
    };

    private void playOpenChatAnimation() {
        _openChatLottie.playAnimation();
    }

    /**
     * _isSwipeInProgress must be cleared before checkForListUpdate runs again; otherwise the check
     * would just set the pending flag again.
     */
    private void onSwipeAnimationFinished() {
        setActionButtonsEnabled(true);
        SharedPreferencesManager.getInstance().setHasSeenMatchGameFirstRunAnimation(true);
        // run the list update that was held back during the animation
        _isSwipeInProgress = false;
        if (_hasPendingListUpdate) {
            checkForListUpdate();
        }
    }

    private void onItemClicked2(int itemPosition, Object dataObject)  {
        Logger2.log("MatchGameFragment", "matchGameDebug     :_itemClickListener - onItemClicked()");
        // Only the top card, position 0, opens a profile, and only when the adapter has an item
        // there.
        if (itemPosition == 0 && _matchGameAdapter != null && _matchGameAdapter.getItem(itemPosition) != null) {
            // try to open user profile
            Utils.showUserProfile(_matchGameAdapter.getItem(itemPosition).getSlug(), _matchGameAdapter.getItem(itemPosition).getUsername(), true);
            _swipeAdapterView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    // override functions
    @Override
    public void onKeyboardHidden() {
        // Refreshes the cards once the keyboard is gone, since the layout may have changed while
        // it was shown.
        if (!keyboardVisible && _matchGameAdapter != null) {
            _matchGameAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.matchgame_view_title));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Logger2.log("MatchGameFragment", "MatchGameDebug:     onCreate()");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log("MatchGameFragment", "MatchGameDebug:     onCreateView()");
        _rootView = layoutInflater.inflate(R.layout.fragment_match_game, container, false);
        _swipeAdapterView = _rootView.findViewById(R.id.match_game_fragment_swipe_adapter_view_matching_card);
        _noUsersFoundContainer = _rootView.findViewById(R.id.match_game_fragment_card_container_no_users_found);
        _noUsersFoundContainer.setVisibility(View.INVISIBLE);
        // Slow-animation mode stretches card transitions to 1600 ms and turns on the swipe view's
        // max spam delay setting.
        if (CacheRefresher.getInstance().isSlowAnimationModeEnabled()) {
            _cardTransitionTime = 1600L;
            _swipeAdapterView.setAlwaysUseMaxSpamDelay(true);
        }
        // This runs after the slow-mode check, so the swipe view receives the final transition
        // time.
        _swipeAdapterView.setCardTransitionTime(_cardTransitionTime);
        _swipeAdapterView.setUseAlternativeAnimation(true);
        _swipeAdapterView.setFlingListener(flingListener);
        _swipeAdapterView.setOnItemClickListener(_itemClickListener);
        _swipeAdapterView.setClipChildren(false);
        _swipeAdapterView.setClipToPadding(false);
        _likeButton = _rootView.findViewById(R.id.match_game_fragment_user_like_fl);
        _dislikeButton = _rootView.findViewById(R.id.match_game_fragment_user_dislike_fl);
        _openChatButton = _rootView.findViewById(R.id.match_game_fragment_open_chat_fl);
        _likeLottie = _rootView.findViewById(R.id.match_game_fragment_user_like_lottie);
        _dislikeLottie = _rootView.findViewById(R.id.match_game_fragment_user_dislike_lottie);
        _openChatLottie = _rootView.findViewById(R.id.match_game_fragment_open_chat_lottie);
        _setAgeRangeButton = _rootView.findViewById(R.id.match_game_fragment_btn_set_age_range);
        // start with the buttons disabled
        disableActions();
        // Before Android P, the three Lottie views are switched to software rendering.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            _likeLottie.setRenderMode(RenderMode.SOFTWARE);
            _dislikeLottie.setRenderMode(RenderMode.SOFTWARE);
            _openChatLottie.setRenderMode(RenderMode.SOFTWARE);
        }
        _swipeAdapterView.setMinStackInAdapter(4);
        return _rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialog teardown errors are caught and logged, so destroying the view still completes.
        try {
            if (_ageRangeDialog != null) {
                _ageRangeDialog.dismissIfType(-1);
                _ageRangeDialog.release();
            }
        } catch (Throwable t) {
            ErrorReporter.logThrowable(t);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes everything registerCallbacks added, so no broadcasts or delayed plays reach a
        // paused fragment.
        unregisterCallbacks();
    }

    @Override
    public void onResume() {
        Logger2.log("MatchGameFragment", "MatchGameDebug:     onResume()");
        MainActivity.getInstance().fadeAltBottomNavigationTextViews(R.id.alt_bottom_nav_match_game_touch_area);
        super.onResume();
        //set page background
        ViewManager.getInstance().applyPageBackground(Identifiers.PageIdentifier.Page_MatchGame);
        // The receiver is registered before checkForListUpdate, so the broadcast that follows a
        // fetch started here is received.
        registerCallbacks();
        if (_matchGameAdapter != null) {
            _matchGameAdapter.notifyDataSetChanged();
        }
        checkForListUpdate();

        // Stores the first visit to this page only once.
        if (!SharedPreferencesManager.getInstance().hasSeenMatchGamePage()) {
            SharedPreferencesManager.getInstance().setHasSeenMatchGamePage(true);
        }
    }
}
