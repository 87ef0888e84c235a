/*
 * Shows in-app messages in one overlay inside MainActivity: a compact card with up to three
 * buttons, or a fullscreen panel when the item has content. showNotification2 fills the views and
 * calls prepareAnimation, which posts animateNotification to run after layout. The two animator
 * listeners finish the slide. On hide they call clearState, which posts showNextQueued to take the
 * next item from queue. While one item is live, new ones are queued, reordered or dropped instead
 * of shown. The singleton binds its views lazily in initViews and only once the activity is alive,
 * so callers go through getInstance.
 */
package app.chat;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.HandlerManager;
import com.example.myapp.HeartRainEffect;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.CustomBackgroundConstraintLayout;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.constants.Identifiers;
import com.squareup.picasso.Picasso;

import dating.tindoo.app.R;

import app.gesture.SwipeTouchListener;

import app.util.ImageHelper;
import app.util.ImageLoadCallback;
import app.util.Logger2;
import app.util.Utils;

import text.StringUtils;

import java.util.ArrayList;

import net.dorredex.lib.NetworkIdentity;

public class InternalNotificationManager {
    private final static String TAG = "InternalNotificationManager";
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile InternalNotificationManager instance;
    /**
     * Items waiting while another is live; index 0 is shown next. showNotification2 puts read
     * items ahead of unread ones and can push a displaced current item back to the head.
     */
    private final ArrayList<MarketingMessageItem> queue = new ArrayList<>();
    /**
     * timestamp values of items shown since the last dismiss. dismissIfShown acts only on ids
     * still listed here, and dismiss clears the list.
     */
    private final ArrayList<Long> shownIds = new ArrayList<>();
    /**
     * Root overlay view, found in MainActivity by initViews; its live tag is what isLive reads
     * when fullscreenShown is false.
     */
    ViewGroup notificationLayout;
    ViewGroup mainContainer;
    ViewGroup blockingBackground;
    ViewGroup fullscreenContainer;
    /**
     * Set at the start of every show, compact or fullscreen, and again by the animator listeners
     * when a show slide ends; clearState resets it. isLive, isActive and dismiss all depend on it.
     */
    boolean fullscreenShown = false;
    /**
     * Set whenever an item passes the subtitle check in showNotification2, even if it is then
     * queued or dropped; only clearState clears it.
     */
    private boolean boundToFragment = false;
    private ViewGroup contentLayout;
    private TextView button1;
    private TextView button2;
    private TextView button3;
    private View button2Divider;
    private View button2VertDivider;
    private View button3Divider;
    private ImageButton closeButton;
    private View timeoutBottom;
    private ProgressBar timeoutProgress;
    private TextView bodyView;
    private TextView titleView;
    private ImageView contentImage;
    /**
     * Countdown that keeps button1 disabled for the item's durationMs, restarted by onButton1Click
     * for server_error retries. Cancelled on each new show and in clearState.
     */
    private CountDownTimer retryTimer;
    /**
     * Item now on screen, or null when idle; the isCurrent checks, dismissForTag and
     * dismissOnFragmentChange all read it.
     */
    private MarketingMessageItem currentNotification;
    private boolean initialized;
    /**
     * Title color captured in initViews, used to restore title, body and button1 after error
     * styling or a disabled countdown.
     */
    private int defaultTextColor;
    /**
     * Read from button1 and button3 as the layout defines them, before any show swaps typefaces,
     * so later items can restore them.
     */
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private CustomBackgroundConstraintLayout contextInfoLayout;
    private TextView contextInfoText;
    private View fullscreenHeightView;
    private TextView fullscreenTitle;
    private TextView fullscreenBody;
    private ImageView fullscreenImage;
    private LottieAnimationView fullscreenLottie;
    private View fullscreenCloseTouch;
    private View fullscreenButtonContainer;
    private TextView fullscreenButton;
    private View fullscreenButtonCaret;

    /**
     * Posted by startTimeoutCheck. It dismisses only when the current item names a fragment in
     * subtitle, the current fragment tag is known, and the two differ. A null subtitle or null
     * current tag leaves the item up.
     */
    private final Runnable dismissOnFragmentChange = new Runnable() {
        @Override
        public void run() {
            if (currentNotification != null) {
                if (currentNotification.subtitle != null &&
                        ViewManager.getInstance().getCurrentFragmentTag() != null &&
                        !currentNotification.subtitle.equals(ViewManager.getInstance().getCurrentFragmentTag())) {
                    dismiss(null);
                }
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public InternalNotificationManager() {
    }

    /**
     * Double-checked creation. While the instance is not initialized, each call retries initViews
     * under the lock, so the views get bound on the first call after MainActivity is alive. Once
     * initialized, calls return without locking.
     */
    public static InternalNotificationManager getInstance() {
        if (instance == null || !instance.initialized) {
            synchronized (InternalNotificationManager.class) {
                if (instance == null) {
                    instance = new InternalNotificationManager();
                }
                instance.initViews();
            }
        }
        return instance;
    }

    /**
     * Items come off the head of the queue and are shown with queued false. If something is live,
     * the item stays at the head until the next hide posts this again. Exceptions are swallowed
     * so a failing item cannot break the handler that posted this.
     */
    private void showNextQueued() {
        try {
            if (queue.size() > 0 && !isLive()) {
                MarketingMessageItem next = queue.get(0);
                queue.remove(0);
                showNotification2(next, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs after layout so measured heights are real. A show slides both containers to
     * translationY 0. A hide moves the main container up by its height plus top margin and the
     * fullscreen container up one screen height. A container only gets an animation, and so a
     * listener, when it is not already at its target.
     */
    private void animateNotification(boolean showing, boolean blocking) {
        if (blockingBackground != null) {
            if (showing && blocking) {
                // Blocking items fade the dim background in over 360 ms. A hide fades it out over
                // 180 ms only if it is visible and not already transparent.
                blockingBackground.animate().alpha(1f).setInterpolator(new DecelerateInterpolator(2f)).setDuration(360);
            } else if (!showing && blockingBackground.getVisibility() == View.VISIBLE && blockingBackground.getAlpha() != 0f) {
                blockingBackground.animate().alpha(0f).setInterpolator(new DecelerateInterpolator(2f)).setDuration(180);
            }
        }

        // Example: a measured height of 240 px with a 16 px top margin gives a hide target of
        // -256, fully above the top edge.
        int mcHeight = mainContainer.getMeasuredHeight() + ((ConstraintLayout.LayoutParams) mainContainer.getLayoutParams()).topMargin;
        final int targetMCTranslationY;
        final int targetFSTranslationY;
        if (showing) {
            targetMCTranslationY = 0;
            targetFSTranslationY = 0;
        } else {
            targetMCTranslationY = -mcHeight;
            int displayHeight = MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
            targetFSTranslationY = -displayHeight;
        }

        // When skipped, no listener runs for this container, so its end work, including clearState
        // on hide, comes only from the fullscreen container's listener.
        if (mainContainer.getTranslationY() != (float) targetMCTranslationY) {
            mainContainer.animate().translationY(targetMCTranslationY).setDuration(180).setInterpolator(new DecelerateInterpolator(4)).setListener(new MainContainerAnimatorListener(this,showing));
        }

        if (fullscreenContainer.getTranslationY() != (float) targetFSTranslationY) {
            fullscreenContainer.animate().translationY(targetFSTranslationY).setDuration(300).setInterpolator(new DecelerateInterpolator(2)).setListener(new FullscreenAnimatorListener(this,showing));
        }

        // The layout has to be visible for either slide to be seen; after a hide the listeners set
        // it back to GONE.
        notificationLayout.setVisibility(View.VISIBLE);
        if (showing) {
            // The live tag is set when the slide starts, not when it ends, so isLive turns true at
            // once.
            notificationLayout.setTag(R.string.key_tag_notification_is_live, true);
        }
    }

    /**
     * Needs all three views bound. The layer type is raised for the slide, hardware on legacy
     * devices and software otherwise, and the listeners or clearState put it back to NONE.
     */
    private void prepareAnimation(boolean showing, boolean blocking) {
        if (notificationLayout != null && mainContainer != null && fullscreenContainer != null) {
            if (Utils.isLegacyDevice()) {
                mainContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                fullscreenContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                mainContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                fullscreenContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // A GONE view is not measured, so it is made INVISIBLE to take part in layout without
            // being drawn.
            if (notificationLayout.getVisibility() == View.GONE || notificationLayout.getLayoutParams().height == 0) {
                notificationLayout.setVisibility(View.INVISIBLE);
            }

            // Reassigning the same params requests a layout pass; animateNotification is posted so
            // it runs after that pass with valid measurements.
            notificationLayout.setLayoutParams(notificationLayout.getLayoutParams());
            notificationLayout.post(() -> animateNotification(showing, blocking));
        }
    }

    /**
     * Main-thread body of dismiss, posted when dismiss is called from another thread.
     */
    private void hideWithHaptic(View view) {
        prepareAnimation(false, false);
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * Feeds the event to the swipe area and returns false, so the button still gets it and can
     * fire its click.
     */
    private static boolean forwardTouchEvent(View realView, View v, MotionEvent event) {
        realView.dispatchTouchEvent(event);
        return false;
    }

    /**
     * Posted from initViews after the first layout pass. It parks the main container above the top
     * by the layout's measured height and the fullscreen container one screen height up. It then
     * returns the layout itself to 0 and hides it, so the first show slides in from off screen.
     */
    private void resetTranslations() {
        int height = notificationLayout.getMeasuredHeight();
        notificationLayout.setTranslationY(0);
        mainContainer.setTranslationY(-height);
        fullscreenContainer.setTranslationY(-MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels);
        notificationLayout.setVisibility(View.GONE);
    }

    /**
     * Called by the animator listeners when a hide ends. It drops the item's click listeners,
     * layer types, live flags and countdown. It then posts showNextQueued 180 ms later on
     * hideHandler4, so the next item starts after this one is gone. Nothing happens if the views
     * are not bound.
     */
    final synchronized void clearState() {
        if (notificationLayout != null && mainContainer != null &&
                notificationLayout.getContext() != null) {
            contentLayout.setOnClickListener(null);
            button1.setOnClickListener(null);
            button2.setOnClickListener(null);
            button3.setOnClickListener(null);
            mainContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            fullscreenContainer.setLayerType(View.LAYER_TYPE_NONE, null);
            notificationLayout.setTag(R.string.key_tag_notification_is_live, false);
            fullscreenShown = false;
            boundToFragment = false;

            currentNotification = null;

            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }

            // When both containers slid, this runs twice. The second showNextQueued finds isLive
            // true once the first has started an item, and does nothing.
            Handler showHandler = HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().hideHandler4);
            showHandler.postDelayed(InternalNotificationManager.this::showNextQueued, 180);
        }
    }

    /**
     * Checks the fragment binding once, 100 ms from now, on the layout's message queue; nothing
     * happens before initViews has bound the layout.
     */
    public void startTimeoutCheck() {
        if (notificationLayout != null) {
            notificationLayout.postDelayed(dismissOnFragmentChange, 100L);
        }
    }

    /**
     * Slides the banner up by its height plus elevation and fades it out over 200 ms. Visibility
     * stays VISIBLE with alpha 0, which showContextInfo treats as not shown and animates in again.
     */
    public void hideContextInfo() {
        if (contextInfoLayout != null && MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            contextInfoLayout.clearAnimation();
            contextInfoLayout.setAnimation(null);
            contextInfoLayout.animate().alpha(0).translationY(-contextInfoLayout.getHeight() - contextInfoLayout.getCustomBackgroundElevation()).setInterpolator(new DecelerateInterpolator()).setDuration(200);
        }
    }

    /**
     * A timeOut of 0 or less means no timed dismiss. showNotification2 passes the item's messageId
     * as timeOut in ms and its timestamp as messageId, which matches the id it adds to shownIds.
     */
    public void scheduleTimeout(long timeOut, final long messageId) {
        if (timeOut > 0L && titleView != null) {
            Logger2.info(TAG, "dismissNotification after timeout. id: "+messageId);
            titleView.postDelayed(() -> dismissIfShown(messageId), timeOut);
        }
    }

    /**
     * Runs when the delay ends. A dismiss in between cleared shownIds, so a stale timer leaves a
     * later item alone unless that item was registered under the same id.
     */
    private void dismissIfShown(long messageId) {
        Logger2.info(TAG, "dismissNotification after timeout. postDelayed. id: "+messageId);
        if (shownIds.contains(messageId)) {
            Logger2.info(TAG, "dismissNotification after timeout. dismiss. id: "+messageId);
            dismiss(null);
        }
    }

    /**
     * button1's action: dismiss first so the hide starts, then run onPrimaryClick. Any exception
     * from either step is swallowed, so the posting handler keeps running.
     */
    private void runCallbackA(android.view.View view, MarketingMessageItem messageItem) {
        try {
            dismiss(view);

            if (messageItem.onPrimaryClick != null) {
                messageItem.onPrimaryClick.run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * button2's action, same pattern, running onSecondaryClick.
     */
    private void runCallbackB(android.view.View view, MarketingMessageItem messageItem) {
        try {
            dismiss(view);

            if (messageItem.onSecondaryClick != null) {
                messageItem.onSecondaryClick.run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deferred 180 ms on hideHandler2, the handler the content click also uses.
     */
    private void scheduleCallbackB(final MarketingMessageItem messageItem, final android.view.View view) {
        HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().hideHandler2).postDelayed(() -> runCallbackB(view, messageItem), 180);
    }

    /**
     * button3's action, same pattern, running onDismiss.
     */
    private void runCallbackC(android.view.View view, MarketingMessageItem messageItem) {
        try {
            dismiss(view);

            if (messageItem.onDismiss != null) {
                messageItem.onDismiss.run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deferred 180 ms on hideHandler3.
     */
    private void scheduleCallbackC(final MarketingMessageItem messageItem, final android.view.View view) {
        HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().hideHandler3).postDelayed(() -> runCallbackC(view, messageItem), 180);
    }

    /**
     * Content click action, same pattern, running onShown; it is wired only when the item has
     * onShown.
     */
    private void runCallbackD(android.view.View view, MarketingMessageItem messageItem) {
        try {
            dismiss(view);

            if (messageItem.onShown != null) {
                messageItem.onShown.run();
            }
        } catch (Exception ignored) {
        }
    }

    private void scheduleCallbackD(final MarketingMessageItem messageItem, final android.view.View view) {
        HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().hideHandler2).postDelayed(() -> runCallbackD(view, messageItem), 180);
    }

    /**
     * Acts only while an item is live and fullscreenShown is set, which showNotification2 does for
     * every item it shows. It clears shownIds so pending timeouts lapse, and starts the hide only
     * while MainActivity is alive. From another thread the work is posted to the layout. Cleanup
     * itself happens later in clearState.
     */
    public synchronized void dismiss(View view) {
        if (isLive() && fullscreenShown) {
            shownIds.clear();
            if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
                if (NetworkIdentity.isMainThread()) {
                    prepareAnimation(false, false);
                    if (view != null) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                } else {
                    notificationLayout.post(() -> hideWithHaptic(view));
                }
            }
        }
    }

    /**
     * Dismisses only when the current item's senderName equals tag; a null sender never matches.
     */
    public void dismissForTag(String tag) {
        if ((currentNotification != null) && (currentNotification.senderName != null) && (currentNotification.senderName.equals(tag))) {
            dismiss(null);
        }
    }

    /**
     * Used by the swipe-up gesture. After a show, a close control is visible only when messageId >
     * 0 or the item has content, so other items cannot be swiped away.
     */
    public synchronized void dismissIfCloseVisible(View view) {
        if ((closeButton != null && closeButton.getVisibility() == View.VISIBLE) ||
                (fullscreenCloseTouch != null && fullscreenCloseTouch.getVisibility() == View.VISIBLE)) {
            dismiss(view);
        }
    }

    /**
     * Consumes every touch on the overlay while a read item that is not dismissible is up, so
     * nothing behind it reacts. Otherwise it returns false and the touch passes on.
     */
    private boolean onNotificationTouch(View view, MotionEvent motionEvent) {
        if (isCurrentBlocking() && !isCurrentDismissible()) {
            Logger2.info(TAG, "notificationDismissDebug:     - showNotification() - onTouch() - isBlocking and not dismissible");
            return true;
        } else {
            Logger2.info(TAG, "notificationDismissDebug:     - showNotification() - onTouch() - isBlocking but should Be dismissible");
            return false;
        }
    }

    /**
     * A tap on the dim background closes only dismissible items.
     */
    private void onBackgroundClick(View view) {
        if (isCurrentDismissible()) {
            Logger2.info(TAG, "notificationDismissDebug:     - showNotification() - onClick() - isBlocking but shouldBeDismissable");
            dismiss(view);
        }
    }

    /**
     * Two paths. For a server_error item with a retryTimer, and with DataService allowing a retry
     * and none in progress, it resets the retry state, greys out button1 and restarts the
     * countdown instead of closing. Otherwise it posts runCallbackA after 180 ms on hideHandler.
     */
    private void onButton1Click(MarketingMessageItem messageItem, View view) {
        if (messageItem.senderName != null && messageItem.senderName.equals("server_error") &&
                retryTimer != null && DataService.getInstance().isRetryAllowed() && !DataService.getInstance().isRetryInProgress()) {

            DataService.getInstance().setRetryState(false, false);
            button1.setEnabled(false);
            button1.setTextColor(MyApplication.getInstance().getColor(R.color.notification_divider));
            retryTimer.start();
        } else {
            HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().hideHandler).postDelayed(() -> runCallbackA(view, messageItem), 180);
        }
    }

    /**
     * Hands body touches to the content layout's own handling and consumes them, so tapping the
     * text fires the content click.
     */
    private boolean onBodyTouch(View view, MotionEvent event) {
        contentLayout.onTouchEvent(event);
        return true;
    }

    private void setBodyText(Spannable spanned) {
        bodyView.setText(spanned);
    }

    /**
     * Binds every view from MainActivity's notification include. It does nothing once the layout
     * is bound or while the activity is not alive; getInstance retries until then. The overlay is
     * first laid out off screen, then parked by resetTranslations.
     */
    public void initViews() {
        if (notificationLayout == null && !initialized && MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            notificationLayout = MainActivity.getInstance().findViewById(R.id.notification_layout_includer);
            blockingBackground = notificationLayout.findViewById(R.id.fl_notification_blocking_background);
            mainContainer = notificationLayout.findViewById(R.id.mc_notification);
            contentLayout = notificationLayout.findViewById(R.id.cl_notification);
            closeButton = notificationLayout.findViewById(R.id.ib_notification_close);
            bodyView = notificationLayout.findViewById(R.id.tv_notification_body);
            titleView = notificationLayout.findViewById(R.id.tv_notification_title);
            contentImage = notificationLayout.findViewById(R.id.iv_notification_content_image);
            timeoutProgress = notificationLayout.findViewById(R.id.pb_notification_timeout);
            timeoutBottom = notificationLayout.findViewById(R.id.notification_timeout_bottom);
            button1 = notificationLayout.findViewById(R.id.tv_notification_button_1);
            button2 = notificationLayout.findViewById(R.id.tv_notification_button_2);
            button2Divider = notificationLayout.findViewById(R.id.div_notification_button_2);
            button2VertDivider = notificationLayout.findViewById(R.id.div_notification_button_2_vert);
            button3 = notificationLayout.findViewById(R.id.tv_notification_button_3);
            button3Divider = notificationLayout.findViewById(R.id.div_notification_button_3);
            contextInfoLayout = notificationLayout.findViewById(R.id.cl_context_info_notification);
            contextInfoText = notificationLayout.findViewById(R.id.tv_context_info_notification);
            // detached here; showContextInfo attaches it to the target layout
            notificationLayout.removeView(contextInfoLayout);

            fullscreenContainer = notificationLayout.findViewById(R.id.mc_notification_fullscreen);
            fullscreenHeightView = notificationLayout.findViewById(R.id.notification_fullscreen_height);
            fullscreenTitle = notificationLayout.findViewById(R.id.tv_notification_title_fullscreen);
            fullscreenBody = notificationLayout.findViewById(R.id.tv_notification_body_fullscreen);
            fullscreenCloseTouch = notificationLayout.findViewById(R.id.notification_close_fullscreen_touch);
            fullscreenButton = notificationLayout.findViewById(R.id.notification_fullscreen_button);
            fullscreenButtonContainer = notificationLayout.findViewById(R.id.notification_fullscreen_button_container);
            fullscreenButtonCaret = notificationLayout.findViewById(R.id.notification_fullscreen_button_caret);
            fullscreenImage = notificationLayout.findViewById(R.id.tv_notification_image_fullscreen);
            fullscreenLottie = notificationLayout.findViewById(R.id.lav_notification_image_fullscreen);
            // Start state: every optional part hidden; showNotification2 turns on what each item
            // needs.
            fullscreenContainer.setVisibility(View.GONE);
            fullscreenHeightView.setVisibility(View.GONE);
            contentImage.setVisibility(View.INVISIBLE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button2Divider.setVisibility(View.GONE);
            button2VertDivider.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button3Divider.setVisibility(View.GONE);

            if (Utils.isLegacyDevice()) {
                timeoutProgress.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // Explicit not-live tag; isLive would count a missing tag as live and nothing would
            // ever be shown.
            notificationLayout.setTag(R.string.key_tag_notification_is_live, false);
            defaultTextColor = titleView.getCurrentTextColor();

            // Swiping up dismisses through dismissIfCloseVisible, so the close control's
            // visibility decides whether a swipe works.
            View swipeTouchArea = notificationLayout.findViewById(R.id.notification_swipe_touch_area);
            swipeTouchArea.setOnTouchListener(new SwipeTouchListener(MyApplication.getInstance()) {
                @Override
                public void onSwipeTop() {
                    Logger2.info(TAG, "onSwipeTop");
                    dismissIfCloseVisible(notificationLayout);
                }
            });

            // forward touch events from the buttons to the swipe area so swipes starting on a button are detected
            View.OnTouchListener forwardTouches = (v, event) -> forwardTouchEvent(swipeTouchArea, v, event);

            button1.setOnTouchListener(forwardTouches);
            button2.setOnTouchListener(forwardTouches);
            button3.setOnTouchListener(forwardTouches);

            notificationLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            blockingBackground.setVisibility(View.GONE);
            // Shown one screen height above the top so it gets measured without being seen; the
            // posted resetTranslations then reads its height and hides it.
            notificationLayout.setTranslationY(-MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels);
            notificationLayout.setVisibility(View.VISIBLE);
            notificationLayout.post(this::resetTranslations);

            boldTypeface = button1.getTypeface();
            regularTypeface = button3.getTypeface();

            initialized = true;
        }
    }

    /**
     * True while an item is bound to a fragment, is shown, or is waiting in the queue.
     */
    public boolean isActive() {
        return boundToFragment || fullscreenShown || (queue.size() > 0);
    }

    /**
     * fullscreenShown counts as live. Otherwise the layout's live tag decides. A null layout, or a
     * missing or non-Boolean tag, counts as live, which keeps queued items from being shown.
     */
    public synchronized boolean isLive() {
        if (isFullscreenShown()) {
            return true;
        } else {
            return notificationLayout != null && notificationLayout.getTag(R.string.key_tag_notification_is_live) != null && notificationLayout.getTag(R.string.key_tag_notification_is_live) instanceof Boolean ? (Boolean) notificationLayout.getTag(R.string.key_tag_notification_is_live) : true;
        }
    }

    public boolean isFullscreenShown() {
        return fullscreenShown;
    }

    /**
     * Compares title, text and mediaUrl through StringUtils.areEqual against the current item and
     * each queued one; a null item counts as unique.
     */
    boolean isUnique(MarketingMessageItem messageItem) {
        if (messageItem != null) {
            if (currentNotification != null &&
                    StringUtils.areEqual(currentNotification.title, messageItem.title) &&
                    StringUtils.areEqual(currentNotification.text, messageItem.text) &&
                    StringUtils.areEqual(currentNotification.mediaUrl, messageItem.mediaUrl)) {
                return false;
            }

            for (MarketingMessageItem otherMessageItem : queue) {
                if (StringUtils.areEqual(otherMessageItem.title, messageItem.title) &&
                        StringUtils.areEqual(otherMessageItem.text, messageItem.text) &&
                        StringUtils.areEqual(otherMessageItem.mediaUrl, messageItem.mediaUrl)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Blocking comes from the item's read flag, which also makes showNotification2 stretch the
     * overlay and show the dim background.
     */
    public boolean isCurrentBlocking() {
        return currentNotification != null && currentNotification.read;
    }

    /**
     * Reads the item's archived flag; false when idle.
     */
    public boolean isCurrentSticky() {
        return currentNotification != null && currentNotification.archived;
    }

    public boolean isCurrentDismissible() {
        return currentNotification != null && currentNotification.dismissible;
    }

    /**
     * Attaches the shared banner below topView inside topView's parent and slides it in. It is
     * skipped when the views are not bound, the activity is gone, info has no text, topView's
     * parent is not a ConstraintLayout, or the banner is already fully shown (visible, opaque and
     * resting at -elevation).
     */
    public void showContextInfo(ConstraintLayout constraintLayout, View topView, String info) {
        if (initialized && MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            float elevation = contextInfoLayout != null ? contextInfoLayout.getCustomBackgroundElevation() : 0f;

            if (contextInfoLayout != null && StringUtils.hasText(info) && constraintLayout != null && topView != null &&
                    topView.getParent() instanceof ConstraintLayout &&
                    (contextInfoLayout.getVisibility() != View.VISIBLE || contextInfoLayout.getAlpha() != 1f || contextInfoLayout.getTranslationY() != -elevation)) {
                // Removed from its current parent, and from either target layout if still found
                // there, because addView fails for a view that already has a parent. After
                // initViews it has no parent and is added directly.
                if (contextInfoLayout.getParent() instanceof ConstraintLayout) {
                    ((ConstraintLayout) contextInfoLayout.getParent()).removeView(contextInfoLayout);
                    if (((ConstraintLayout) topView.getParent()).getViewById(contextInfoLayout.getId()) != null) {
                        ((ConstraintLayout) topView.getParent()).removeView(contextInfoLayout);
                    }
                    if (constraintLayout.getViewById(contextInfoLayout.getId()) != null) {
                        constraintLayout.removeView(contextInfoLayout);
                    }
                }
                ((ConstraintLayout) topView.getParent()).addView(contextInfoLayout);
                if (contextInfoText != null) {
                    contextInfoText.setText(info);
                }

                // Width 0 lets the start and end constraints to topView set the width. The margins
                // add topView's padding so the banner lines up with topView's content.
                ConstraintLayout.LayoutParams params;
                if (contextInfoLayout.getLayoutParams() instanceof ViewGroup.LayoutParams) {
                    params = (ConstraintLayout.LayoutParams) contextInfoLayout.getLayoutParams();
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    params = new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                params.startToStart = topView.getId();
                params.topToBottom = topView.getId();
                params.endToEnd = topView.getId();
                int margin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest);
                params.setMarginStart(topView.getPaddingStart() + margin);
                params.setMarginEnd(topView.getPaddingEnd() + margin);

                contextInfoLayout.setLayoutParams(params);
                contextInfoLayout.clearAnimation();
                contextInfoLayout.setAnimation(null);
                if (contextInfoLayout.getVisibility() != View.VISIBLE || contextInfoLayout.getAlpha() != 1f || contextInfoLayout.getTranslationY() != (-elevation)) {
                    // Starts tucked behind topView and slides down: e.g. a 120 px topView with 8
                    // px elevation starts at -128 and ends at -8, fading to opaque over 200 ms.
                    contextInfoLayout.setTranslationY(-topView.getHeight() - elevation);
                    contextInfoLayout.animate().alpha(1).translationY(-elevation).setInterpolator(new DecelerateInterpolator()).setDuration(200);
                } else {
                    contextInfoLayout.setAlpha(1);
                    contextInfoLayout.setTranslationY(-elevation);
                }
                contextInfoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point for showing an item; showNextQueued passes queued false. Items are dropped when
     * views are unbound, the activity is gone, an equal item is current or queued, or subtitle
     * names a fragment other than the current one.
     */
    @SuppressLint("ClickableViewAccessibility")
    public synchronized void showNotification2(@NonNull MarketingMessageItem messageItem, final boolean queued) {
        Logger2.debug(TAG, "showNotification");
        if (this.initialized && notificationLayout != null && MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && isUnique(messageItem)) {
            Logger2.debug(TAG, "showNotification. notif is unique");
            if (!(messageItem.subtitle == null || messageItem.subtitle.equals(ViewManager.getInstance().getCurrentFragmentTag()))) {
                return;
            } else {
                boundToFragment = true;
                Logger2.debug(TAG, "showNotification. boundToFragmentTag matches");
                // Not live, so this item takes over. fullscreenShown is set at once so later calls
                // see isLive true and queue instead.
                if (!isLive()) {
                    fullscreenShown = true;
                    final MarketingMessageItem finalMessageItem = messageItem;
                    currentNotification = messageItem;

                    Logger2.debug(TAG, "showNotification. notif is not live");

                    // Content selects the fullscreen panel and hides the compact card; without
                    // content it is the reverse. The compact views below are filled either way.
                    if (messageItem.getContent() != null) {
                        fullscreenHeightView.setVisibility(View.VISIBLE);
                        fullscreenContainer.setVisibility(View.VISIBLE);
                        mainContainer.setVisibility(View.GONE);
                        fullscreenCloseTouch.setVisibility(View.VISIBLE);
                        AnalyticsService.getInstance().onMarketingShown(messageItem.getContent());

                        final MarketingMessageItem finalMessageItem1 = messageItem;
                        fullscreenCloseTouch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dismissed event is logged only under the same condition
                                // dismiss checks, so only effective closes count.
                                if (isLive() && fullscreenShown) {
                                    AnalyticsService.getInstance().onMarketingDismissed(finalMessageItem1.getContent());
                                }
                                dismiss(view);
                            }
                        });

                        fullscreenTitle.setText(messageItem.title);
                        fullscreenBody.setText(messageItem.text);

                        fullscreenButton.setText(messageItem.buttonText);
                        // A null or empty buttonText hides the button and caret, and clears the
                        // listener so a previous item's action cannot fire.
                        if (messageItem.buttonText == null || messageItem.buttonText.isEmpty()) {
                            fullscreenButtonContainer.setVisibility(View.GONE);
                            fullscreenButtonCaret.setVisibility(View.GONE);
                            fullscreenButton.setOnClickListener(null);
                        } else {
                            fullscreenButtonContainer.setVisibility(View.VISIBLE);
                            fullscreenButtonCaret.setVisibility(View.VISIBLE);

                            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                                private void dismissFromButton(View view) {
                                    try {
                                        dismiss(view);
                                    } catch (Exception ignored) {
                                    }
                                }

                                private static void runPrimaryAction(MarketingMessageItem item1) {
                                    try {
                                        if (item1.onPrimaryClick != null) {
                                            item1.onPrimaryClick.run();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                @Override
                                public void onClick(View view) {
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                    // Both steps go on hideHandler in order: dismiss after 180 ms,
                                    // then the primary action after 250 ms on low-memory devices
                                    // or 350 ms otherwise. The action therefore runs after the
                                    // hide has been requested.
                                    Handler handler = HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().hideHandler);
                                    handler.postDelayed(() -> dismissFromButton(view), 180);
                                    handler.postDelayed(() -> runPrimaryAction(finalMessageItem), 300 + (MyApplication.getInstance().isLowMemoryDevice() ? -50 : 50));
                                }
                            });
                        }

                        // Only URLs starting with http, which includes https, are loaded, at full
                        // display width, with the Lottie view passed along with the image view.
                        if (messageItem.mediaUrl != null && messageItem.mediaUrl.startsWith("http")) {
                            final int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.FULL_DISPLAY_WIDTH);
                            ImageHelper.getInstance().displayImageInImageView2(messageItem.mediaUrl, width, true, false, false, 0, fullscreenImage, R.color.almost_white, null, fullscreenLottie, null, null);
                            fullscreenImage.setVisibility(View.VISIBLE);
                            fullscreenLottie.setVisibility(View.VISIBLE);
                        } else {
                            fullscreenImage.setVisibility(View.GONE);
                            fullscreenLottie.setVisibility(View.GONE);
                        }
                    } else {
                        fullscreenHeightView.setVisibility(View.GONE);
                        fullscreenContainer.setVisibility(View.GONE);
                        mainContainer.setVisibility(View.VISIBLE);
                        fullscreenCloseTouch.setVisibility(View.GONE);
                        fullscreenButton.setOnClickListener(null);
                        fullscreenImage.setImageDrawable(null);
                    }

                    // Label length from which two buttons stop sharing a row; see case 2.
                    double minTextLengthLimit = 18;
                    // Read items fill the parent and put a transparent dim background behind the
                    // card. animateNotification fades it in because read is passed as blocking.
                    if (messageItem.read) {
                        notificationLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        blockingBackground.setAlpha(0f);
                        blockingBackground.setVisibility(View.VISIBLE);
                    } else {
                        notificationLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        blockingBackground.setVisibility(View.GONE);
                    }

                    // Drops any countdown from the previous item and re-enables button1 before it
                    // is set up again.
                    if (retryTimer != null) {
                        retryTimer.cancel();
                        retryTimer = null;
                    }
                    button1.setEnabled(true);
                    button1.setTextColor(defaultTextColor);

                    // Registers the item for a timed dismiss: timestamp is the id, messageId the
                    // delay in ms.
                    shownIds.add(messageItem.timestamp);
                    InternalNotificationManager.getInstance().scheduleTimeout(messageItem.messageId, messageItem.timestamp);
                    // numButtons counts the non-null labels among buttonText, actionLabel and
                    // secondaryText, and selects the button layout below.
                    int numButtons = 0;
                    mainContainer.clearAnimation();
                    fullscreenContainer.clearAnimation();

                    titleView.setText(Utils.buildStyledText(messageItem.title, titleView.getTextSize()));
                    bodyView.setOnLongClickListener(null);
                    if (messageItem.buttonText != null) {
                        button1.setText(Utils.buildStyledText(messageItem.buttonText, button1.getTextSize()));
                        button1.setTypeface(regularTypeface);
                        button1.setVisibility(View.VISIBLE);
                        numButtons++;
                    } else {
                        button1.setVisibility(View.GONE);
                    }

                    if (messageItem.actionLabel != null) {
                        numButtons++;
                        button2.setText(Utils.buildStyledText(messageItem.actionLabel, button2.getTextSize()));
                        // pinned decides which label is bold. With two buttons, button2 is bold
                        // when pinned and button1 otherwise. A third button makes button2 bold
                        // regardless, and button3 bold when pinned.
                        button2.setTypeface(messageItem.pinned ? boldTypeface : regularTypeface);
                        button2.setVisibility(View.VISIBLE);
                        button2Divider.setVisibility(View.VISIBLE);
                        button1.setTypeface(messageItem.pinned ? regularTypeface : boldTypeface);
                    } else {
                        button2.setVisibility(View.GONE);
                        button2Divider.setVisibility(View.GONE);
                    }

                    if (messageItem.secondaryText != null) {
                        numButtons++;
                        button3.setText(Utils.buildStyledText(messageItem.secondaryText, button3.getTextSize()));
                        button3.setTypeface(messageItem.pinned ? boldTypeface : regularTypeface);
                        button3.setVisibility(View.VISIBLE);
                        button3Divider.setVisibility(View.VISIBLE);
                        button2.setTypeface(boldTypeface);
                    } else {
                        button3.setVisibility(View.GONE);
                        button3Divider.setVisibility(View.GONE);
                    }

                    // One button takes the rounded bottom across the full width. Three buttons
                    // stack, with only the last one rounded.
                    switch (numButtons) {
                        case 1:
                            button1.setBackgroundResource(R.drawable.button_background_notifications_rounded_corners_bottom);
                            button2Divider.setVisibility(View.GONE);
                            ((ConstraintLayout.LayoutParams) button1.getLayoutParams()).endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                            ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).topToBottom = button1.getId();
                            button2VertDivider.setVisibility(View.GONE);
                            break;
                        case 2:
                            int button1Length = button1.getText().length();
                            int button2Length = button2.getText().length();
                            float fontScale = button1.getResources().getConfiguration().fontScale;
                            // Two buttons stack when a label is long for half a row: from 18 chars
                            // at fontScale ≤ 1, 15 at ≥ 1.3 and 13 at ≥ 1.4. Scales strictly
                            // between 1 and 1.3 never stack. E.g. scale 1.0 with labels of 12 and
                            // 19 chars stacks, while scale 1.15 with 25 chars stays side by side.
                            if ((fontScale <= 1) && (button1Length >= minTextLengthLimit || button2Length >= minTextLengthLimit)
                                    || (fontScale >= 1.3) && (button1Length >= minTextLengthLimit - 3 || button2Length >= minTextLengthLimit - 3)
                                    || (fontScale >= 1.4) && (button1Length >= minTextLengthLimit - 5 || button2Length >= minTextLengthLimit - 5)) {
                                button1.setBackgroundResource(R.drawable.ripple_brand_colored);
                                button2.setBackgroundResource(R.drawable.button_background_notifications_rounded_corners_bottom);
                                button2Divider.setVisibility(View.VISIBLE);
                                ((ConstraintLayout.LayoutParams) button1.getLayoutParams()).endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                                ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                                ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).topToBottom = button1.getId();
                                button2VertDivider.setVisibility(View.GONE);
                            } else {
                                // Side by side: both buttons meet at the center guideline,
                                // button2's top is tied to the progress bar instead of to button1,
                                // and a vertical divider shows between them.
                                button1.setBackgroundResource(R.drawable.button_background_notifications_rounded_corners_bottom_left);
                                button2.setBackgroundResource(R.drawable.button_background_notifications_rounded_corners_bottom_right);
                                button2Divider.setVisibility(View.GONE);
                                ((ConstraintLayout.LayoutParams) button1.getLayoutParams()).endToEnd = R.id.notification_button_horizontal_center;
                                ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).startToStart = R.id.notification_button_horizontal_center;
                                ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).topToBottom = timeoutProgress.getId();
                                button2VertDivider.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 3:
                            button1.setBackgroundResource(R.drawable.ripple_brand_colored);
                            button2.setBackgroundResource(R.drawable.ripple_brand_colored);
                            button3.setBackgroundResource(R.drawable.button_background_notifications_rounded_corners_bottom);
                            button2Divider.setVisibility(View.VISIBLE);
                            ((ConstraintLayout.LayoutParams) button1.getLayoutParams()).endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                            ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            ((ConstraintLayout.LayoutParams) button2.getLayoutParams()).topToBottom = button1.getId();
                            button2VertDivider.setVisibility(View.GONE);
                            break;
                        default:
                            button2VertDivider.setVisibility(View.GONE);
                            break;
                    }

                    // A positive durationMs greys out button1 and disables it while a countdown
                    // with 1-second ticks writes the remaining seconds into its label.
                    if (messageItem.durationMs > 0 && retryTimer == null) {
                        button1.setEnabled(false);
                        button1.setTextColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_divider));

                        retryTimer = new CountDownTimer(messageItem.durationMs, 1000) {
                            @Override
                            public void onFinish() {
                                Logger2.info(TAG, "notificationDebug:    InternalNotificationManager - showNotification() - firstButtonCountDownTimer - onFinish()");
                                // When the countdown ends, the label uses quantity 1 and button1
                                // works again.
                                button1.setText(MyApplication.getInstance().getResources().getQuantityString(R.plurals.retry_countdown, 1));
                                button1.setEnabled(true);
                                button1.setTextColor(defaultTextColor);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Rounded to whole seconds: 4,600 ms left gives 5, and the plural
                                // is looked up with quantity seconds + 1.
                                int seconds = Math.round(millisUntilFinished / 1000f);
                                Logger2.info(TAG, "notificationDebug:    InternalNotificationManager - showNotification() - firstButtonCountDownTimer - onTick(" + millisUntilFinished + ") - seconds = " + seconds);
                                button1.setText(MyApplication.getInstance().getResources().getQuantityString(R.plurals.retry_countdown, seconds + 1, seconds));
                            }
                        }.start();
                    }

                    // Cleared first so the previous item's image does not show while the new one
                    // loads.
                    contentImage.setImageDrawable(null);
                    if (messageItem.mediaUrl != null) {
                        contentImage.setImageTintList(null);
                        contentImage.setVisibility(View.VISIBLE);
                        int imgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
                        Logger2.info(TAG, "imageCacheDebug:    InternalNotificationManager - showNotification() - minImgWidth = " + imgWidth + " URL: " + messageItem.mediaUrl);
                        final ImageLoadCallback imgLoadCallback = new ImageLoadCallback() {
                            @Override
                            public void onError(Exception e, Drawable errorDrawable) {
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                // Memory-cache hits appear at once; other sources fade in from
                                // transparent over 200 ms.
                                contentImage.setAlpha(from == Picasso.LoadedFrom.MEMORY ? 1f : 0f);
                                final Resources res = MyApplication.getInstance().getResources();
                                BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
                                contentImage.setImageDrawable(drawable);
                                if (from != Picasso.LoadedFrom.MEMORY) {
                                    contentImage.animate().alpha(1f).setDuration(200).setInterpolator(new DecelerateInterpolator());
                                }
                            }
                        };

                        // URLs containing DeviceConstants.defaultType go through loadImageUrl and
                        // others through loadImageSimple, both at an eighth of the display width.
                        if (messageItem.mediaUrl.contains(DeviceConstants.defaultType)) {
                            ImageHelper.getInstance().loadImageUrl(messageItem.mediaUrl, imgWidth, true, imgLoadCallback);
                        } else {
                            ImageHelper.getInstance().loadImageSimple(messageItem.mediaUrl, imgWidth, true, imgLoadCallback);
                        }
                    } else if (messageItem.icon != null) {
                        // An icon alone shows no image, the same as having neither.
                        contentImage.setVisibility(View.GONE);
                    } else {
                        contentImage.setVisibility(View.GONE);
                    }

                    Spannable spannable = Utils.buildStyledText(messageItem.text, bodyView.getTextSize());
                    // The body text is applied on a later pass of the UI loop, after the image
                    // changes above.
                    contentImage.post(() -> setBodyText(spannable));

                    // muted items start the heart rain effect on the activity.
                    if (messageItem.muted) {
                        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
                            Logger2.info(TAG, "MatchDebug     Notification_Match_Received - calling makeItRainHearts");
                            HeartRainEffect.getInstance().startRain(MainActivity.getInstance());
                        }
                    }

                    // With onShown set, the whole card, body text included, becomes clickable and
                    // runs onShown through scheduleCallbackD.
                    if (messageItem.onShown != null) {
                        bodyView.setOnTouchListener((view, event) -> onBodyTouch(view, event));

                        final MarketingMessageItem finalMessageItem2 = messageItem;
                        contentLayout.setOnClickListener(view -> scheduleCallbackD(finalMessageItem2, view));
                    }

                    // A positive messageId shows a draining bar and the close button. The bar's
                    // max is the screen width in px: at 1080 it starts at 972 (90%) and runs to 0
                    // over messageId ms, the same span scheduleTimeout waits.
                    if (messageItem.messageId > 0) {
                        timeoutProgress.setMax(MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels);
                        timeoutProgress.setProgress((int) ((float) MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels * 0.9f));
                        final ObjectAnimator searchResultAnimation = ObjectAnimator.ofInt(timeoutProgress, "progress", 0);
                        searchResultAnimation.setDuration(messageItem.messageId).start();
                        closeButton.setVisibility(View.VISIBLE);
                        closeButton.setOnClickListener((v) -> dismiss(v));
                    } else {
                        timeoutProgress.setMax(0);
                        timeoutProgress.setProgress(0);
                        closeButton.setVisibility(View.GONE);
                    }

                    // badgeCount is compared with the resolved notification_error color value; a
                    // match gives the error outline, error text color and bottom strip.
                    if (ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error) == messageItem.badgeCount) {
                        mainContainer.setForeground(ContextCompat.getDrawable(notificationLayout.getContext(), R.drawable.divider_outline_error));
                        int errorColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error_text);
                        titleView.setTextColor(errorColor);
                        bodyView.setTextColor(errorColor);
                        timeoutBottom.setVisibility(View.VISIBLE);
                    } else {
                        mainContainer.setForeground(null);
                        titleView.setTextColor(defaultTextColor);
                        bodyView.setTextColor(defaultTextColor);
                        timeoutBottom.setVisibility(View.GONE);
                    }

                    // Touch and background listeners are replaced for each item. Button listeners
                    // go only on visible buttons, and clearState removes them.
                    notificationLayout.setOnTouchListener((view, motionEvent) -> onNotificationTouch(view, motionEvent));
                    blockingBackground.setOnClickListener((view) -> onBackgroundClick(view));
                    // Starts the show slide; blocking follows read.
                    prepareAnimation(true, messageItem.read);
                    final MarketingMessageItem finalMessageItem1 = messageItem;
                    if (button1.getVisibility() == View.VISIBLE) {
                        button1.setOnClickListener((view) -> onButton1Click(finalMessageItem1, view));
                    }

                    if (button2.getVisibility() == View.VISIBLE) {
                        button2.setOnClickListener((view) -> scheduleCallbackB(finalMessageItem1, view));
                    }

                    if (button3.getVisibility() == View.VISIBLE) {
                        button3.setOnClickListener((view) -> scheduleCallbackC(finalMessageItem1, view));
                    }
                } else if (queue != null && queued) {
                    Logger2.debug(TAG, "showNotification. notif is live");
                    if (!messageItem.read || messageItem.getContent() != null) {
                        queue.add(messageItem);
                    } else if (currentNotification != null && !currentNotification.read) {
                        queue.add(0, currentNotification);
                        queue.add(0, messageItem);
                        dismiss(null);
                    } else {
                        // While a server_error item is up, new read items without content are
                        // dropped.
                        if (currentNotification != null && "server_error".equals(currentNotification.senderName)) {
                            return;
                        }
                        // Otherwise read items go ahead of the first unread queued item and behind
                        // any read ones, or at the end.
                        for (int i = 0; i < queue.size(); ++i) {
                            if (!queue.get(i).read) {
                                queue.add(i, messageItem);
                                return;
                            }
                        }
                        queue.add(messageItem);
                    }
                }
            }
        }
    }
}
