/*
 * Shows in-app notifications and snackbars through a lazily created singleton, and hands each
 * built notification to InternalNotificationManager for display. Callers build a HashMap keyed by
 * NotificationArgs, usually with the NotificationFactory from getArgsFactory(), and pass it to
 * showNotification. That turns the map into a MarketingMessageItem and shows it on the main
 * thread, posting there when called from another thread. Fullscreen marketing messages may be
 * parked in the static pendingMarketingMessages list while the welcome tile, lucky spin or
 * buy-credits page is active, and showPendingMarketingMessages later drains it. Shared preferences
 * record which marketing message ids have already been shown.
 */
package app.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.ota.LokaliseOtaUpdateCallback;
import com.lokalise.sdk.ota.LokaliseOtaUpdateErrorType;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.NetworkIdentity;

import app.chat.MarketingMessageItem;
import app.chat.InternalNotificationManager;

/**
 * This class is responsible for configuring and showing the app's different notifications.
 */

public class MyNotificationManager {
    /**
     * Created once in the private constructor and returned by getArgsFactory; callers use it to
     * build the argument maps that handleNotification reads.
     */
    private final NotificationFactory argsFactory;
    /**
     * Static queue shared by showMarketingFullscreenNotification2, which appends deferred
     * messages, and showPendingMarketingMessages, which shows the eligible ones and then clears
     * the whole list.
     */
    public static final ArrayList<MarketingMessageContent> pendingMarketingMessages = new ArrayList<>();
    /**
     * Most recent snackbar from showSnackbar, kept so that the next call can first dismiss it if
     * it is still shown before the field is overwritten.
     */
    private Snackbar snackbar = null;

    /**
     * Marked volatile so that a thread reading a non-null value in getInstance's unsynchronized
     * first check sees a fully constructed manager.
     */
    private static volatile MyNotificationManager instance;

    /**
     * Double-checked locking: the outer null test skips the class lock once the instance exists,
     * and the inner test stops two threads that both saw null from creating two managers.
     */
    public static MyNotificationManager getInstance() {
        if (instance == null) {
            synchronized (MyNotificationManager.class) {
                if (instance == null) {
                    instance = new MyNotificationManager();
                }
            }
        }
        return instance;
    }

    private MyNotificationManager() {
        argsFactory = new NotificationFactory();
    }

    /**
     * Used by the runnable that handleNotification posts to the main looper; it always shows the
     * item through showNotification2, never through the input-bound context-info path.
     */
    private static void showNotificationNow(MarketingMessageItem notif) {
        InternalNotificationManager.getInstance().showNotification2(notif, true);
    }

    /**
     * Nothing is scheduled when the queue is empty; otherwise the drain runs once on the main
     * thread after 700 ms on a low-memory device or 500 ms otherwise, so entries added before it
     * runs are included.
     */
    public static void showPendingMarketingMessages() {
        if (!pendingMarketingMessages.isEmpty()) {
            // attempt to show pending marketing notifications with a slight delay
            // post a runnable on the main thread so that the showing of following fullscreen notifications
            // can be delayed
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An entry is shown only if its id is not yet marked as shown in shared
                    // preferences and its campaign is active; it goes through showNotification
                    // with the factory's marketing arguments, the same path as a directly shown
                    // fullscreen marketing message.
                    for (int i = 0; i < pendingMarketingMessages.size(); i++) {
                        if (!SharedPreferencesManager.getInstance().isFullscreenMarketingShown(pendingMarketingMessages.get(i).getMessageId()) &&
                                pendingMarketingMessages.get(i).campaignIsCurrentlyActive(true)) {
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory()
                                    .marketingMessageArgs(pendingMarketingMessages.get(i)));
                            // After showing, the id is moved from the predefined set to the
                            // fullscreen-shown set that the isFullscreenMarketingShown check above
                            // consults.
                            SharedPreferencesManager.getInstance().removePredefinedNotificationId(pendingMarketingMessages.get(i).getMessageId());
                            SharedPreferencesManager.getInstance().addFullscreenMarketingId(pendingMarketingMessages.get(i).getMessageId());
                        }
                    }

                    // Clears every entry, including those skipped as already shown or inactive, so
                    // skipped messages are dropped rather than retried.
                    pendingMarketingMessages.clear();
                }
            }, MyApplication.getInstance().isLowMemoryDevice() ? 700 : 500);
        }
    }

    /**
     * This method is used to hide any active notification owned by MyNotificationManager.
     */
    public void dismissAll() {
        // Delegates to hideContextInfo, the counterpart of the showContextInfo path used for
        // input-bound notifications in handleNotification.
        InternalNotificationManager.getInstance().hideContextInfo();
    }

    public NotificationFactory getArgsFactory() {
        return argsFactory;
    }

    /**
     * Shortcut for notifications not tied to an input field: it passes null bindings, so
     * handleNotification never takes the context-info path from here.
     */
    public void showNotification(Identifiers.NotificationIdentifier notificationId,
                                 HashMap<NotificationArgs, Object> argsHashMap) {
        handleNotification(null, notificationId, argsHashMap);
    }

    /**
     * Does nothing unless MainActivity exists and reports itself alive, so notifications requested
     * while the activity is gone are dropped, not queued. Otherwise it copies each recognised key
     * from argsHashMap into a local, keeps the defaults declared below for absent keys, builds one
     * MarketingMessageItem, attaches any marketing content and shows it. A null map yields an item
     * made only of those defaults.
     */
    public void handleNotification(TextInputLayout bindings, Identifiers.NotificationIdentifier notificationId,
                                   HashMap<NotificationArgs, Object> argsHashMap) {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {

            // Only logged and passed to the item as its id; nanoTime has no wall-clock meaning, so
            // it cannot be compared with timestamps from currentTimeMillis.
            long notificationUID = System.nanoTime();   // use the current time as a unique notificationUID

            Logger2.log("MyNotificationManager", "MatchDebug -    handleNotification was triggered. notificationID: " +
                    notificationUID);

            // Only the Notification_Match_Received identifier sets this flag; the callers inside
            // this class pass Unspecified or Notification_General_Error, so it stays false for
            // them.
            boolean isMatchNotification = notificationId ==
                    Identifiers.NotificationIdentifier.Notification_Match_Received;

            // Defaults used when a key is absent: timeout 0, color 0, no actions, not blocking,
            // dismissible by background touch but not by back press, and not bound to an input.
            long timeout = 0;
            MarketingMessageContent msgContent = null;

            String notificationIdentifierName = null;

            String title = null;
            String messageContent = null;
            String imageUrl = null;
            Drawable imageDrawable = null;
            int color = 0;

            String firstActionName = null, secondActionName = null, thirdActionName = null;

            String interactivePullUpTag = null;
            int timerStartingValueSeconds = 0;
            Runnable firstActionListener = null, secondActionListener = null, thirdActionListener = null;
            Runnable interactiveActionListener = null;

            boolean isBlocking = false;
            boolean reversedBoldOrder = false;
            boolean isDismissibleByBackPress = false;
            boolean isDismissibleByBackgroundTouch = true;
            boolean bindToInput = false;

            if (argsHashMap != null) {
                {
                    // Keys guarded only by containsKey are cast without a type check, so each must
                    // hold the expected type (String, Drawable, Runnable or
                    // MarketingMessageContent); a value of another type throws ClassCastException,
                    // while a null value just leaves the local null.
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationMarketingMessageContent)) {
                        msgContent = (MarketingMessageContent) argsHashMap
                                .get(NotificationArgs.Args_NotificationMarketingMessageContent);
                    }

                    // if a NotificationIdentifier has been explicitly defined, pass it to the notification item
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationIdentifier)) {
                        notificationIdentifierName = (String) argsHashMap
                                .get(NotificationArgs.Args_NotificationIdentifier);
                    }

                    // check if a custom title was passed via the argsHashMap
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationTitle)) {
                        title = (String) argsHashMap.get(NotificationArgs.Args_NotificationTitle);
                    }

                    // check if a custom message content was passed via the argsHashMap
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationContent)) {
                        messageContent = (String) argsHashMap.get(NotificationArgs.Args_NotificationContent);
                    }

                    // check if a custom color was passed via the argsHashMap
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationColor) &&
                            argsHashMap.get(NotificationArgs.Args_NotificationColor) instanceof Integer) {
                        // The instanceof guard means a color passed as, say, a Long is ignored and
                        // the default 0 kept, instead of failing the cast.
                        color = (Integer) argsHashMap.get(NotificationArgs.Args_NotificationColor);
                    }

                    // check if the notification is marked as blocking via the argsHashMap
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationIsBlocking) &&
                            argsHashMap.get(NotificationArgs.Args_NotificationIsBlocking) instanceof Boolean) {
                        isBlocking = (Boolean) argsHashMap.get(NotificationArgs.Args_NotificationIsBlocking);
                    }

                    // check if a fragmentTag was passed that the notification is bound to
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationBoundToFragmentTag) &&
                            argsHashMap.get(NotificationArgs.Args_NotificationBoundToFragmentTag) instanceof String) {
                        interactivePullUpTag = (String) argsHashMap
                                .get(NotificationArgs.Args_NotificationBoundToFragmentTag);
                    }

                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationFirstActionTimerStartValueSeconds) &&
                            argsHashMap.get(NotificationArgs.Args_NotificationFirstActionTimerStartValueSeconds) instanceof Integer) {
                        // Seconds value handed to the item alongside the first action; only an
                        // Integer is taken, other number types leave it at 0.
                        timerStartingValueSeconds = (Integer) argsHashMap
                                .get(NotificationArgs.Args_NotificationFirstActionTimerStartValueSeconds);
                    }

                    // check if a custom drawable was passed
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationDrawable)) {
                        imageDrawable = (Drawable) argsHashMap
                                .get(NotificationArgs.Args_NotificationDrawable);
                    }

                    if (argsHashMap.containsKey(NotificationArgs.Args_ImageUrl)) {
                        imageUrl = (String) argsHashMap
                                .get(NotificationArgs.Args_ImageUrl);
                    }

                    // on interactive notifications, setup a listener for the first action
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationFirstActionTitle)) {
                        // The listener is read only when a first action title is present; a title
                        // without a listener entry gives a null listener, as in the error helpers
                        // below, which set only the OK title.
                        firstActionName = (String) argsHashMap.get(NotificationArgs.Args_NotificationFirstActionTitle);
                        firstActionListener = (Runnable) argsHashMap
                                .get(NotificationArgs.Args_NotificationFirstActionListener);
                    }

                    // on interactive notifications, setup a listener for the second action
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationSecondActionTitle)) {
                        secondActionName = (String) argsHashMap.get(NotificationArgs.Args_NotificationSecondActionTitle);
                        secondActionListener = (Runnable) argsHashMap.get(NotificationArgs.Args_NotificationSecondActionListener);
                    }

                    // on interactive notifications, setup a listener for the third action
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationThirdActionTitle)) {
                        thirdActionName = (String) argsHashMap.get(NotificationArgs.Args_NotificationThirdActionTitle);
                        thirdActionListener = (Runnable) argsHashMap.get(NotificationArgs.Args_NotificationThirdActionListener);
                    }

                    // allow a custom listener for interactive notifications
                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationInteractiveActionListener)) {
                        interactiveActionListener = (Runnable) argsHashMap.get(NotificationArgs.Args_NotificationInteractiveActionListener);
                    }

                    // check if the bold order of the notification texts is reversed
                    if (argsHashMap.containsKey(NotificationArgs.Args_ReversedBoldOrder)) {
                        // Unlike the guarded keys, a present key here must map to a non-null
                        // Boolean: null fails when unboxed and another type fails the cast.
                        reversedBoldOrder = (Boolean) argsHashMap.get(NotificationArgs.Args_ReversedBoldOrder);
                    }

                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationTimeout)) {
                        // The value must be a boxed Long, because casting Object to long unboxes
                        // only a Long; an Integer 3000, for example, throws ClassCastException.
                        timeout = (long) argsHashMap.get(NotificationArgs.Args_NotificationTimeout);
                    }

                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationBindToInput)) {
                        // Takes effect only together with non-null bindings, and only on the
                        // main-thread path below.
                        bindToInput = (Boolean) argsHashMap.get(NotificationArgs.Args_NotificationBindToInput);
                    }

                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationIsDismissibleByBackPress)) {
                        isDismissibleByBackPress = (Boolean) argsHashMap.get(NotificationArgs.Args_NotificationIsDismissibleByBackPress);
                    }

                    if (argsHashMap.containsKey(NotificationArgs.Args_NotificationIsDismissibleByBackgroundClick) &&
                            argsHashMap.get(NotificationArgs.Args_NotificationIsDismissibleByBackgroundClick) instanceof Boolean) {
                        // Guarded like the color, so a non-Boolean value keeps the default true.
                        isDismissibleByBackgroundTouch = (Boolean) argsHashMap.get(NotificationArgs.Args_NotificationIsDismissibleByBackgroundClick);
                    }
                }
            }

            // All collected values go to the item in one constructor call; several adjacent
            // parameters share a type, such as the action titles and listeners, so the argument
            // order must match the constructor exactly because a swap would still compile.
            MarketingMessageItem notif = new MarketingMessageItem(timeout,
                    notificationUID, notificationIdentifierName, title, messageContent, imageUrl, imageDrawable, color,
                    isBlocking, interactivePullUpTag, timerStartingValueSeconds, firstActionName, firstActionListener, secondActionName,
                    secondActionListener, thirdActionName, thirdActionListener, interactiveActionListener, reversedBoldOrder,
                    isMatchNotification, isDismissibleByBackPress, isDismissibleByBackgroundTouch);

            // Called for every notification, with msgContent left null when the map has no
            // marketing content key.
            notif.bindContent(msgContent);

            // On the main thread the notification appears synchronously. Off it, showing is posted
            // to the main looper and always uses showNotification2, so bindings and bindToInput
            // have no effect from background threads.
            if (NetworkIdentity.isMainThread()) {
                // show the notification immediately
                if (bindings != null && bindToInput) {
                    // The input's parent is cast to ConstraintLayout, so an input-bound
                    // notification needs its TextInputLayout to sit directly inside a
                    // ConstraintLayout; only messageContent is shown on this path, and the other
                    // collected values are not used.
                    InternalNotificationManager.getInstance().showContextInfo((ConstraintLayout) bindings.getParent(), bindings, messageContent);
                } else {
                    InternalNotificationManager.getInstance().showNotification2(notif, true);
                }
            } else {
                // post a runnable on the main thread that shows the notification
                Handler handler3 = new Handler(Looper.getMainLooper());
                handler3.post(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationNow(notif);
                    }
                });
            }
        }
    }

    /**
     * Returns whether a notification is currently active.
     */
    public boolean isShowing() {
        return InternalNotificationManager.getInstance().isActive();
    }

    public void showSnackbar(Context context, View bindings, String message, boolean isError, @Nullable Runnable actionListener,
                             @Nullable String actionName, int snackbarDuration) {
        int color = context.getResources().getColor(R.color.lov_color_snackbar_error); // error by default

        if (!isError) {
            color = context.getResources().getColor(R.color.lov_color_snackbar_info);
        }

        // The previous snackbar from this manager is closed before the field is replaced, since
        // afterwards there would be no reference left to dismiss it.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        // textDimen is in pixels and sets both text views directly; the styled text receives it
        // multiplied by the display density, so a 42 px size on a density-3 screen passes 126.
        float textDimen = MyApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.textsize_medio);
        float dpHeight = context.getResources().getDisplayMetrics().density;

        String translatedMessageContent = message;

        snackbar = Snackbar.make(bindings, Utils.buildStyledText(translatedMessageContent,
                dpHeight * textDimen), snackbarDuration);

        View snackBarView = snackbar.getView();
        // Both lookups assume the snackbar view contains these ids; the action view is shown or
        // hidden below depending on actionName.
        TextView tv = (TextView) snackBarView.findViewById(com.lokalise.sdk.R.id.snackbar_text);
        TextView tv2 = (TextView) snackBarView.findViewById(com.lokalise.sdk.R.id.snackbar_action);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimen);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimen);

        // Info snackbars get the accent text color on the info background; error snackbars get
        // white text on the error background chosen above.
        if (!isError) {
            tv.setTextColor(context.getResources().getColor(R.color.lov_color_redesign_accent_three));
        } else {
            tv.setTextColor(Color.WHITE);
        }

        // With an action name, the message and the action switch to normal sans-serif and the
        // action gets the given label in gray; without one, the action view is hidden.
        if (actionName != null) {
            tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            tv2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            tv2.setText(actionName);
            tv2.setTextColor(context
                    .getResources().getColor(R.color.background_color_default_gray));
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv2.setVisibility(View.GONE);
        }

        int vertAppBarOffset = 1;

        int bottomNavHeight;
        // The minimum height follows the bottom navigation: its measured height plus the small
        // margin once it has been laid out (height above 0), otherwise the assumed-height
        // dimension. For example, a 150 px bar with a 12 px margin gives 162 px for both the text
        // view and the snackbar view.
        if (MainActivity.getInstance().altBottomNavigation != null && MainActivity.getInstance().altBottomNavigation
                .getHeight() > 0) {
            bottomNavHeight = MainActivity.getInstance().altBottomNavigation.getHeight() +
                    MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
        } else {
            bottomNavHeight = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.assumed_bottom_nav_height); // assumed height of the bottom nav
        }

        tv.setMinimumHeight(vertAppBarOffset * bottomNavHeight);
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        snackBarView.setMinimumHeight(vertAppBarOffset * bottomNavHeight);
        snackBarView.setBackgroundColor(color);

        // Stays null when no action runnable is given; otherwise the wrapper runs the runnable
        // when the action is clicked.
        View.OnClickListener listener = null;

        if (actionListener != null) {
            Runnable finalActionListener = actionListener;
            listener = view -> runOnClickListener(finalActionListener,
                    view);
        }

        // Used as the action label whenever actionName is null, paired with whatever listener was
        // built above.
        String buyCreditsLabel = MainActivity.getInstance().getApplicationContext().getString(
                R.string.no_credits_prompt_buy_option);

        snackbar.setAction(actionName != null ? actionName : buyCreditsLabel, listener);

        // When the activity is not alive, the snackbar is still built and stored in the field but
        // not shown.
        if (MainActivity.getInstance().isActivityAlive()) {
            snackbar.show();
        }
    }

    /**
     * This method shows a generic error notification.
     */
    public void showGeneralErrorNotification2() {
        Logger2.log("MyNotificationManager", "ChatErrorDebug:     showGeneralErrorNotification()");

        //  Get the arguments of the generic error notification
        HashMap<NotificationArgs, Object> genericSnackbarArgs = MyNotificationManager.getInstance()
                .getArgsFactory().genericErrorArgs();

        //  Show the notification with these arguments
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error,
                genericSnackbarArgs);
    }

    /**
     * Builds the error arguments by hand instead of through the factory: title, message, the
     * notification_error color, an icon drawable, an OK first action without a listener and the
     * caller's identifier string. It then shows them as Notification_General_Error.
     */
    public void showErrorNotificationWithIdentifier(String title, String error, String identifier) {
        Logger2.log("MyNotificationManager", "ChatErrorDebug:     showGeneralErrorNotification(title = " + title +
                " ; message = " + error + ")");

        // A null title is passed through unchanged; only the message gets the generic fallback
        // text.
        if (error == null) error = MyApplication.getInstance().getString(R.string.random_error_notif_text);

        Drawable crossIconDrawable = ContextCompat.getDrawable(MyApplication.getInstance(),
                2131231196);
        int errorRedColor = ContextCompat.getColor(MyApplication.getInstance(),
                R.color.notification_error);

        HashMap<NotificationArgs, Object> args = new HashMap<>();
        args.put(NotificationArgs.Args_NotificationTitle, title);
        args.put(NotificationArgs.Args_NotificationContent, error);
        args.put(NotificationArgs.Args_NotificationColor, errorRedColor);
        args.put(NotificationArgs.Args_NotificationDrawable, crossIconDrawable);
        args.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        args.put(NotificationArgs.Args_NotificationIdentifier, identifier);

        showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
    }

    /**
     * Same arguments as showErrorNotificationWithIdentifier, except that the caller supplies the
     * color and no identifier is set, so the item's identifier name stays null.
     */
    public void showErrorNotificationWithColor(String title, String error, int color) {
        Logger2.log("MyNotificationManager", "ChatErrorDebug:     showGeneralErrorNotification(title = " + title +
                " ; message = " + error + " ; color = " +  color + ")");

        if (error == null) error = MyApplication.getInstance().getString(R.string.random_error_notif_text);

        Drawable crossIconDrawable = ContextCompat.getDrawable(MyApplication.getInstance(),
                2131231196);

        HashMap<NotificationArgs, Object> args = new HashMap<>();
        args.put(NotificationArgs.Args_NotificationTitle, title);
        args.put(NotificationArgs.Args_NotificationContent, error);
        args.put(NotificationArgs.Args_NotificationColor, color);
        args.put(NotificationArgs.Args_NotificationDrawable, crossIconDrawable);
        args.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
    }

    /**
     * Null content is ignored. With waitForOTAResource true and content that asks for a
     * translation update first, display waits until the Lokalise update reports any outcome;
     * otherwise the message is shown now or queued.
     */
    public void showMarketingFullscreenNotification2(final MarketingMessageContent content, boolean waitForOTAResource) {
        if (content == null) return;

        if (waitForOTAResource && content.shouldUpdateLokaliseFirst()) {
            // Every outcome, whether updated, not needed or either failure, removes this callback
            // and retries with waitForOTAResource false, so the retry goes straight to the display
            // branch and cannot wait again.
            Lokalise.addCallback(new LokaliseOtaUpdateCallback() {
                @Override
                public void onUpdated(long updatedTimestamp, long previousTimestamp) {
                    Logger2.log("MyNotificationManager", "marketingPushNotifDebug:    showMarketingFullscreenNotification() - " +
                            "LokaliseOtaUpdateCallback() onUpdated()");

                    // Removing the callback before retrying keeps a later translation update from
                    // triggering it and showing the same message again.
                    Lokalise.removeCallback(this);

                    showMarketingFullscreenNotification2(content, false);
                }

                @Override
                public void onUpdateNotNeeded() {
                    Logger2.log("MyNotificationManager", "marketingPushNotifDebug:    showMarketingFullscreenNotification() - " +
                            "LokaliseOtaUpdateCallback() onUpdateNotNeeded()");

                    Lokalise.removeCallback(this);

                    showMarketingFullscreenNotification2(content, false);
                }

                @Override
                public void onUpdateFailed(@NonNull LokaliseOtaUpdateErrorType code) {
                    Logger2.log("MyNotificationManager", "marketingPushNotifDebug:    showMarketingFullscreenNotification() - " +
                            "LokaliseOtaUpdateCallback() onUpdateFailed: " + code.name());

                    Lokalise.removeCallback(this);

                    showMarketingFullscreenNotification2(content, false);
                }

                @Override
                public void onUpdateFailedNotEnoughSpace() {
                    Logger2.log("MyNotificationManager", "marketingPushNotifDebug:    showMarketingFullscreenNotification() - " +
                            "LokaliseOtaUpdateCallback() onUpdateFailedNotEnoughSpace");

                    Lokalise.removeCallback(this);

                    showMarketingFullscreenNotification2(content, false);
                }
            });

            // The callback is registered before the update starts, so no outcome of this update
            // can arrive before a listener exists.
            Lokalise.updateTranslations();

            // Resets the application's session start time whenever this deferred path is taken.
            MyApplication.sessionStartMillis = System.currentTimeMillis();
        } else {
            // The lucky spin page counts the same as a pending welcome tile; together with the
            // buy-credits page, these are the cases that defer the message.
            boolean randomSpinAnim = WelcomeTileController.pending ||
                    ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LUCKY_SPIN;

            if (randomSpinAnim ||
                    ViewManager.getInstance().getCurrentPage2() ==
                            Identifiers.PageIdentifier.Page_BuyCredits) {
                // the welcome tile is pending or the user is on the BuyCredits or Lucky Spin page - don't interfere with ongoing flow, add to pending queue
                pendingMarketingMessages.add(content);
            } else {
                // show the notification
                HashMap<NotificationArgs, Object> marketingMessageArgs = getInstance()
                        .getArgsFactory().marketingMessageArgs(content);

                getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, marketingMessageArgs);

                // After showing, the id is moved from the predefined set to the fullscreen-shown
                // set, the same bookkeeping that showPendingMarketingMessages does.
                SharedPreferencesManager.getInstance().removePredefinedNotificationId(content.getMessageId());
                SharedPreferencesManager.getInstance().addFullscreenMarketingId(content.getMessageId());
            }
        }
    }

    /**
     * Bridge from the snackbar's View.OnClickListener to the caller's Runnable, which runs
     * synchronously inside the click callback.
     */
    private static void runOnClickListener(Runnable actionListener, View view) {
        actionListener.run();
    }
}
