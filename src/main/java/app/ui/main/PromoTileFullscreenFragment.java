/*
 * Shows a fullscreen page for one promo tile event, taken from the fragment arguments or else from
 * the first cached visible event, and lists its items in a grid. Views and the adapter are bound
 * only when the event has a fullscreen page and its name matches one specific event; otherwise the
 * inflated layout stays unbound and the later lifecycle methods skip their view work through null
 * checks. Tapping an item checks whether it is redeemed, expired or not yet active, then shows a
 * dialog or starts redemption. While resumed, a local broadcast receiver refreshes single changed
 * items; it is registered in onResume and unregistered in onPause. onViewCreated measures the
 * header once, and startHeaderAnimation needs that measurement to animate the header.
 */
package app.ui.main;

import static com.example.myapp.constants.Identifiers.ParameterKeysIdentifiers.param1;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.PromoTileEvent;
import com.example.myapp.DataServices.DataModel.PromoTileItem;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.google.android.material.imageview.ShapeableImageView;

import app.ui.adapter.PromoTileAdapter;
import app.notifications.NotificationFactory;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PromoTileFullscreenFragment extends BaseFragment implements View.OnClickListener, PromoTileCallback {

    private static final String CLASS_TAG = "PromoTileFullscreenFragment";

    private static final List<PromoTileItem> promoTileItems = new ArrayList<>();
    private FrameLayout headerImageWrapper;
    private ShapeableImageView mainImageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView teaserView;
    private TextView descriptionView;
    private NestedScrollView scrollView;
    private ImageButton closeButton;
    private RecyclerView contentRecyclerView;
    private PromoTileAdapter contentAdapter;

    /**
     * Set in onCreate, either from the arguments or from the cache; onCreateView and onItemClicked
     * check it for null before use.
     */
    private PromoTileEvent promoTileEvent;

    //region Animation
    private int headerWidth;
    private int headerHeight;

    private boolean isFirstLaunch = true;
    /**
     * Stays 0 until the first layout pass in onViewCreated measures the header, and
     * startHeaderAnimation does nothing while it is 0.
     */
    private int desiredImageHeight = 0;

    private Transition sharedElementTransition;

    public void startHeaderAnimation() {

        Logger2.debug(CLASS_TAG, "promoTileAnimDebug:    onCreateView() - _headerImageWrapperFl-MeasuredWidth = " + headerWidth + " | _headerImageWrapperFl-MeasuredHeight = " + headerHeight + " | desiredImageIvHeight = " + desiredImageHeight);

        // Guards against running before measurement: with no measured width the target height is 0
        // and neither animation starts.
        if (desiredImageHeight > 0) {
            // Evaluates to 300 ms, shared by the height animator and the scale animation so both
            // end together.
            long animationDuration = Math.max(20, 300);
            // Animates the wrapper's layout height from its measured height to the target height;
            // requestLayout on each frame is needed so the new height is laid out rather than only
            // stored in the params.
            ValueAnimator headerAnimator = ValueAnimator.ofFloat(headerHeight, desiredImageHeight);
            headerAnimator.addUpdateListener(valueAnimator -> {
                float animatedValue = (Float) valueAnimator.getAnimatedValue();
                headerImageWrapper.getLayoutParams().height = Math.round(animatedValue);
                headerImageWrapper.requestLayout();
            });
            headerAnimator.setDuration(animationDuration);
            headerAnimator.setStartDelay(100L);
            headerAnimator.start();

            // Scales to 105% around the horizontal centre of the top edge, so the image grows
            // sideways and downward but not upward; for a 460 px wide header the pivot is x = 230,
            // y = 0. fillAfter keeps the enlarged scale after the animation ends.
            Animation scaleUpAnimation = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, headerWidth / 2f, 0f);
            scaleUpAnimation.setFillAfter(true);
            scaleUpAnimation.setDuration(animationDuration);
            // The offset equals the animator's 100 ms start delay, so the scale and the height
            // change start at the same moment.
            scaleUpAnimation.setStartOffset(100L);
            mainImageView.startAnimation(scaleUpAnimation);

        }

    }
    //endregion

    //region Receiver
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("PROMO_TILE_CHANGED_ITEMS_POSITION")) {
                int changedItemPosition = intent.getIntExtra("PROMO_TILE_CHANGED_ITEMS_POSITION", -1);

                // Accepts the position only if it lies inside both the adapter and the event's
                // item array; the default of -1 is rejected. A non-null adapter implies
                // promoTileEvent was set, because the adapter is built only for a non-null event.
                if (changedItemPosition >= 0 && contentAdapter != null && contentAdapter.getItemCount() > changedItemPosition && promoTileEvent.getPromoTileItems().length > changedItemPosition) {
                    contentAdapter.notifyItemChanged(changedItemPosition);
                }
            }
        }
    };
    //endregion

    //region Constructor
    public PromoTileFullscreenFragment() {
    }
    //endregion

    private void registerReceivers() {
        // Registered with the application-context LocalBroadcastManager; unregisterReceivers must
        // use the same instance and receiver to undo it. The close button listener is attached
        // here too, so it is only active while the fragment is resumed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(changeReceiver,
                new IntentFilter("NOTIF_CACHED_PROMO_TILE_ITEM_CHANGED"));

        if (closeButton != null)
            closeButton.setOnClickListener(this);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(changeReceiver);

        if (closeButton != null)
            closeButton.setOnClickListener(null);
    }

    /**
     * Static so it can be posted as a method reference; it runs after a delay, so it checks that
     * the activity is still alive before navigating back.
     */
    private static void closeFullscreen() {
        if (MainActivity.getInstance().isActivityAlive())
            MainActivity.getInstance().onBackPressed();
    }

    /**
     * Turns the scrollbar back on (it is hidden in onCreateView and onStop) and scrolls by one
     * pixel.
     */
    private void nudgeScrollToTop() {
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.scrollBy(0, 1);
    }

    protected View rootView = null;

    @Override
    public void onItemClicked(int position) {

        Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    PromoTileItemsListAdapter - onPromoTileItemClicked() - position = " + position);
        // Bounds check on the click position, so an out-of-range or negative position is ignored.
        if (promoTileEvent != null && position >= 0 && promoTileEvent.getPromoTileItems().length > 0 && promoTileEvent.getPromoTileItems().length > position) {

            PromoTileItem selectedItem = promoTileEvent.getPromoTileItems()[position];

            Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    PromoTileItemsListAdapter - onPromoTileItemClicked() - position = " + position + " - startDate: " + selectedItem.getStartDateString() + " - endDate: " + selectedItem.getEndDateString() + " - now: " + Calendar.getInstance().getTime());

            // Stays 0 when the item can be redeemed; any other value selects the dialog text shown
            // below.
            int notificationRes = 0;
            if (selectedItem.isRedeemed()) {
                Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    PromoTileItemsListAdapter - onPromoTileItemClicked() - position = " + position + " - already redeemed");
                // A redeemed item reuses the expired message rather than a separate one.
                notificationRes = R.string.promo_tile_expired_notification;
            }
            else {
                // If timestamps refer to the device timezone, the end date is parsed as a full
                // date-time, otherwise as a date only. The expiry check comes before the
                // not-yet-active check, so an item whose end date has passed is reported expired
                // whatever its start date.
                if ((promoTileEvent.getTimestampsReferToDeviceTimezone() && Calendar.getInstance().getTime().after(Utils.parseIsoDateTime(selectedItem.getEndDateString()))) || (!promoTileEvent.getTimestampsReferToDeviceTimezone() && Calendar.getInstance().getTime().after(Utils.parseIsoDate(selectedItem.getEndDateString())))) {
                    Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    PromoTileItemsListAdapter - onPromoTileItemClicked() - position = " + position + " - expired");
                    notificationRes = R.string.promo_tile_expired_notification;
                }
                else if ((promoTileEvent.getTimestampsReferToDeviceTimezone() && Calendar.getInstance().getTime().before(Utils.parseIsoDateTime(selectedItem.getStartDateString()))) || (!promoTileEvent.getTimestampsReferToDeviceTimezone() && Calendar.getInstance().getTime().before(Utils.parseIsoDate(selectedItem.getStartDateString())))) {
                    Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    PromoTileItemsListAdapter - onPromoTileItemClicked() - position = " + position + " - not active yet");
                    notificationRes = R.string.promo_tile_unavailable_notification;
                }
                else {
                    // here the promoTile can be redeemed
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_TILE_PROMO_REDEEMED");
                    // Only reached when the item is not redeemed, not expired and already started;
                    // the position and item are passed along with the voucher code and event name.
                    DataService.getInstance().redeemCouponCode(selectedItem.getVoucherCode(), promoTileEvent.getEventName(), position, selectedItem);
                }
            }

            if (notificationRes != 0) {
                // The dialog is built in every case but shown only while the activity is alive.
                Dialog dialog = NotificationFactory.createPromoTileItemDialog(null, getString(notificationRes), 0, false);
                if (MainActivity.getInstance().isActivityAlive()) {
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only the close button closes the page, but the haptic feedback below runs for any view
        // that was clicked.
        if (v.getId() == R.id.second_promo_tile_fullscreen_fragment_imgbtn_close) {
            if (keyboardVisible) {
                ViewManager.getInstance().hideKeyboard();
                // With the keyboard showing, it is hidden first and the close is delayed, 150 ms
                // on low-memory devices and 400 ms otherwise.
                new Handler(Looper.getMainLooper()).postDelayed(PromoTileFullscreenFragment::closeFullscreen, MyApplication.getInstance().isLowMemoryDevice() ? 150L : 400L);
            } else {
                MainActivity.getInstance().onBackPressed();
            }
        }
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(param1.name())) {
                Object tile = arguments.getSerializable(param1.name());
                // Checks the type so that an argument of any other type is ignored and the cache
                // fallback below takes over.
                if (tile instanceof PromoTileEvent) {
                    promoTileEvent = (PromoTileEvent) arguments.getSerializable(param1.name());
                }
            }
        }

        // fallback - use the first cached event
        if (promoTileEvent == null) {
            // Takes the first event in the cached list of currently visible events.
            promoTileEvent = DataCachingManager.getInstance().getCurrentlyVisiblePromoTileEvents().get(0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int postponeEnterTransitionDelay = MyApplication.getInstance().isLowMemoryDevice() ? 300 : 100;
        // Holds the enter transition for 300 ms on low-memory devices and 100 ms on others; the
        // timed overload starts the transition after that time even if it is not resumed earlier.
        postponeEnterTransition(postponeEnterTransitionDelay, TimeUnit.MILLISECONDS);

        Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    onCreateView");

        sharedElementTransition = (Transition) getSharedElementEnterTransition();
        if (sharedElementTransition != null) {
            Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    onCreateView() - transition != null");
        }
        else Logger2.debug("PromoTileFullscreenFragment", "promoTileDebug:    onCreateView() - transition == null");

        // The layout is always inflated and returned, but the fields are bound only for the
        // matching event, which is why later methods test fields such as scrollView and
        // headerImageWrapper for null.
        rootView = inflater.inflate(R.layout.fragment_promo_tile_fullscreen_xmas_calendar, container, false);
        if (promoTileEvent != null && promoTileEvent.getHasFullscreenPage() && promoTileEvent.getEventName().equals("xmas_calendar_2022")) {
            headerImageWrapper = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_fl_main_image_wrapper);
            mainImageView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_siv_main_image);
            titleView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_tv_title);
            subtitleView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_tv_subtitle);
            teaserView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_tv_description_teaser);
            descriptionView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_tv_full_description);
            closeButton = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_imgbtn_close);

            scrollView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_scrollview);
            scrollView.setVerticalScrollBarEnabled(false); // enabled again once the content has been nudged in onResume()

            contentRecyclerView = rootView.findViewById(R.id.second_promo_tile_fullscreen_fragment_rv_content);

            Logger2.debug(CLASS_TAG, "promoTileDebug:    PromoTileFullscreenFragment - onCreateView() - initializing layoutManager with _contentColumns = " + promoTileEvent.getColumns());

            if (contentRecyclerView != null && promoTileEvent != null) {
                // add spacing
                contentRecyclerView.addItemDecoration(new GridSpacingItemDecoration(promoTileEvent.getColumns(), getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium_large), false));

                // The grid uses the event's column count, the same count given to the spacing
                // decoration above so that column offsets match the layout.
                MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), promoTileEvent.getColumns(), LinearLayoutManager.VERTICAL, false);
                contentRecyclerView.setLayoutManager(layoutManager);

                // Passing this as the callback routes item taps to onItemClicked.
                contentAdapter = new PromoTileAdapter(getContext(), promoTileEvent.getTimestampsReferToDeviceTimezone(), promoTileEvent.getPromoTileItems(), this);
                // The list is shown only when the event has items; otherwise it is hidden with
                // GONE.
                if (contentAdapter.getItemCount() > 0) {
                    contentRecyclerView.setAdapter(contentAdapter);
                    contentRecyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    contentRecyclerView.setVisibility(View.GONE);
                }
            }

            if (Utils.isLegacyDevice()) {
                // On legacy devices the scroll view and list are drawn on hardware layers.
                scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (contentRecyclerView != null)
                    contentRecyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        Logger2.debug(CLASS_TAG, "promoTileDebug:    PromoTileFullscreenFragment - onPause()");
        // Unregistering here means broadcasts sent while paused are not received; onResume
        // compensates by refreshing the whole list.
        unregisterReceivers();
        super.onPause();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {

        super.onResume();

        // Skips registration and refresh if the activity is finishing or the fragment is detached
        // or being removed.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {

            Logger2.debug(CLASS_TAG, "promoTileDebug:    PromoTileFullscreenFragment - onResume()");

            registerReceivers();

            // Rebinds every item, covering changes broadcast while the receiver was unregistered.
            if (contentAdapter != null)
                contentAdapter.notifyDataSetChanged();

            if (scrollView != null) {
                // Re-enables the scrollbar and nudges the scroll position 600 ms after resuming.
                scrollView.postDelayed(this::nudgeScrollToTop, 600L);
            }

        }

    }

    @Override
    public void onStop() {
        // Hides the scrollbar and returns to the top, so the page starts at the top on the next
        // resume, where nudgeScrollToTop turns the scrollbar back on.
        if (scrollView != null) {
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.smoothScrollTo(0, 0);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The wrapper is null when onCreateView did not bind views for this event, and then
        // nothing is measured.
        if (headerImageWrapper == null)
            return;
        // measure the header once laid out to get the target height of the header animation
        headerImageWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerWidth = headerImageWrapper.getMeasuredWidth();
                headerHeight = headerImageWrapper.getMeasuredHeight();
                // The target height is a fixed fraction of the width; for a width of 920 px it is
                // 920 × 0.8913044 ≈ 820 px.
                desiredImageHeight = Math.round(headerWidth * 0.8913044f);
                // Removing the listener limits the measurement to the first layout pass, so later
                // relayouts, including those caused by the header animation, do not overwrite the
                // values.
                headerImageWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // GridSpacingItemDecoration - used to add spacing around columns and rows
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Spacing is split between the left and right offsets of each column so that every gap
         * between neighbouring columns adds up to exactly the spacing.
         */
        private final int columns;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int columns, int spacing, boolean includeEdge) {
            this.columns = columns;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // The column comes from the adapter position, which assumes items fill the grid row by
            // row, one span each.
            int column = position % columns; // item column

            if (includeEdge) {
                // With edges included and 3 columns at 30 px spacing, column 0 gets left 30 and
                // right 10, column 1 gets 20 and 20, and column 2 gets 10 and 30. Each inner gap
                // is 10 + 20 = 30 and each outer edge is 30. Integer division truncates when
                // spacing is not a multiple of columns.
                outRect.left = spacing - column * spacing / columns; // spacing - column * ((1f / columns) * spacing)
                outRect.right = (column + 1) * spacing / columns; // (column + 1) * ((1f / columns) * spacing)

                // Only the first row gets top spacing; every row gets bottom spacing, so rows are
                // separated by one spacing each.
                if (position < columns) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges and with 3 columns at 30 px, column 0 gets left 0 and right 20,
                // column 1 gets 10 and 10, and column 2 gets 20 and 0. Inner gaps are 30 and the
                // outer edges stay flush.
                outRect.left = column * spacing / columns; // column * ((1f / columns) * spacing)
                outRect.right = spacing - (column + 1) * spacing / columns; // spacing - (column + 1) * ((1f /columns ) * spacing)
                // Every row after the first gets top spacing, so rows are separated by one spacing
                // and the first row sits flush with the top.
                if (position >= columns) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

}
