/*
 * Runs a three-reel slot machine screen with digit counters for the maximum win and the credit
 * balance. Most of the work is driven by local broadcasts. The status response builds the wheels
 * and reveals the screen, and a spin tap asks for a play to start. The start response stores the
 * three coil results and settles the reels, and the play is confirmed once all three reels stop.
 * The confirm response then plays a result sound, shows a notification and re-enables the spin
 * button. Game values live in static fields that are reset on pause, and background single-thread
 * executors poll wheel idle flags before passing work back to the UI thread.
 */
package app.casino;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostConfirmPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.SlotMachineMedia;
import com.example.myapp.HandlerManager;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.NotificationIdentifier;
import com.example.myapp.constants.Identifiers.PageIdentifier;
import com.example.myapp.Analytics.ErrorReporter;
import app.notifications.MyNotificationManager;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpStatus;

public class SlotMachineFragment extends BaseFragment
{
    interface SlotMachineListener
    {
    }

    interface SlotMachineCallback
    {
    }

    /**
     * Reel size in pixels, computed by layoutReels from the screen metrics; being public and
     * static, it is readable outside this fragment.
     */
    public static int reelWidth;
    public static int reelHeight;
    public static final String[] casinoStartIds = { "ID_Casino_free_game_from_start", "ID_Casino_pay_game_from_start", "ID_Casino_free_game_from_menu", "ID_Casino_pay_game_from_menu", "ID_Casino_not_show_on_start" };
    public static final String[] casinoMenuIds = { "ID_Casino_show_from_menu", "ID_Casino_show_from_start" };
    /**
     * Cleared in onPause together with the other static game values.
     */
    public static boolean casinoShown = false;

    /**
     * The targets for the intro spin run by startWheels; in this class they only ever hold 0, so
     * every intro spin heads for position 0.
     */
    private static int wheel1Target = 0;
    private static int wheel2Target = 0;
    private static int wheel3Target = 0;
    /**
     * The coil results from the last start-play response, read by the settle runnables and
     * showResultAnimation; -1 means none has been received since the last pause.
     */
    private static int coil1Result = -1;
    private static int coil2Result = -1;
    private static int coil3Result = -1;
    /**
     * The price of one play; -1 until the status or start-play response arrives. onSpinClicked
     * compares it with the pending balance, and updateSpinButton shows it in the button text.
     */
    private static int cost = -1;
    /**
     * The balance shown on the five right counters, read from DataService on a refresh and clamped
     * into 0..99999 by updateCounters.
     */
    private static int balance = -1;
    /**
     * The maximum win shown on the three left counters, reduced into 0..999 by updateCounters.
     */
    private static int maxWin = -1;
    /**
     * Set by updateSpinButton; when true, onSpinClicked skips the funds check.
     */
    private static boolean freeGame = false;
    /**
     * The symbol labels from the status response, passed to each SpinWheel when it is built.
     */
    private static int[] labels = null;
    private static boolean active = false;

    //region Layout references
    private View rootView;
    private View progressContainer;
    private TextView voucherText;
    //endregion

    //region Wheel instances
    private SpinWheel wheel1;
    private SpinWheel wheel2;
    private SpinWheel wheel3;
    private SlotMachineWheel leftCounter1;
    private SlotMachineWheel leftCounter2;
    private SlotMachineWheel leftCounter3;
    private SlotMachineWheel rightCounter1;
    private SlotMachineWheel rightCounter2;
    private SlotMachineWheel rightCounter3;
    private SlotMachineWheel rightCounter4;
    private SlotMachineWheel rightCounter5;
    //endregion

    //region State flags
    private boolean resultConfirmed = true;
    private boolean started = false;
    /**
     * The idle flags of the counter wheels: indices 0-2 belong to the left counters and 3-7 to the
     * right counters. allWheelsStopped needs all eight to be true.
     */
    private boolean[] wheelsIdle = { true, true, true, true, true, true, true, true };
    private boolean countersCreated = false;
    /**
     * Stays false until the status response has built the wheels, so updateCounters ignores
     * balance updates that arrive earlier.
     */
    private boolean dataLoaded;
    private int wheelCount = 4;
    /**
     * Guards startCounterPolling so that it does not start a second one-second checker while one
     * is already scheduled.
     */
    private boolean counterScheduled;
    //endregion

    //region Misc fields
    private ScheduledExecutorService pollExecutor;
    /**
     * The one-second checker created by startCounterPolling and shut down by stopCounterPolling.
     */
    private ScheduledExecutorService counterExecutor;
    private Random random;
    private Handler handler;
    private CustomBackgroundButton spinButton;
    private LuckySpinSoundPlayer soundPlayer;
    private Bitmap soundOnBitmap;
    private Bitmap soundOffBitmap;
    //endregion

    //region Broadcast receivers
    private final BroadcastReceiver balanceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A balance request has finished, so the counters are re-read and re-animated; this
            // does nothing until dataLoaded is set.
            refreshCounters();
        }
    };

    /**
     * Handles the casino status response: it stores the price, max win and labels, then builds and
     * lays out the whole machine before revealing it in timed steps.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Serializable data = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

            if (data instanceof CasinoGetStatusResponse)
            {
                CasinoGetStatusResponse status = (CasinoGetStatusResponse) data;
                // These values are stored before the wheels are built, because createSpinWheels
                // reads the labels and updateSpinButton reads the cost.
                SlotMachineFragment.cost = status.getPrice();
                SlotMachineFragment.maxWin = status.getMax_win();
                SlotMachineFragment.labels = status.getLabels();

                // The spin button text must be set before setupSpinButton fetches the button and
                // disables it until the reveal finishes.
                updateSpinButton(status.isFree_game());
                setupSpinButton();
                // The counters are created before layoutReels, which posts work onto
                // rightCounter1's view and would fail if it were still null.
                createCounterWheels();
                // The reels must exist before layoutReels resizes them and before startWheels
                // posts their intro spins.
                createSpinWheels(SlotMachineFragment.labels);
                layoutReels();
                startWheels();
                // setupViews starts counter polling only if spinButton is non-null, which
                // setupSpinButton has just guaranteed.
                setupViews();

                LinearLayout reelsCard = (LinearLayout) rootView.findViewById(R.id.slotReelsCard);
                View terms = rootView.findViewById(R.id.slotTerms);
                CompoundButton doNotShow = (CompoundButton) rootView.findViewById(R.id.slot_machine_do_not_show_switch);

                // This is posted rather than run directly, so the first refreshCounters call runs
                // after the views built above have been attached and laid out.
                reelsCard.postDelayed(() -> markDataLoaded(), 1L);
                // The reveal timeline: the progress indicator fades out after 50 ms, the card,
                // terms and switch fade in 200 ms later, and spinning is enabled 750 ms after
                // that, about one second in total.
                reelsCard.postDelayed(() -> {
                    setProgressVisible(false);
                    reelsCard.postDelayed(() -> {
                        fadeView(reelsCard, true);
                        fadeView(terms, true);
                        fadeView(doNotShow, true);
                        reelsCard.postDelayed(() -> setSpinEnabled(true), 750L);
                    }, 200L);
                }, 50L);
            }
        }

        // Opens the counter gate in updateCounters, then pushes the current balance and max win
        // onto the counters right away.
        private void markDataLoaded()
        {
            dataLoaded = true;
            refreshCounters();
        }
    };

    /**
     * Handles the start-play response: it records the three coil results and the cost, then starts
     * settling the reels 300 ms later on the shared network handler.
     */
    private final BroadcastReceiver startPlayReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Serializable data = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            if (data != null && data instanceof CasinoPostStartPlayResponse)
            {
                CasinoPostStartPlayResponse response = (CasinoPostStartPlayResponse) data;
                // Marks a play as started but not yet confirmed, so onPause will send the
                // confirmation if the screen is left before the reels stop.
                resultConfirmed = false;
                started = true;
                coil1Result = response.getResult().getCoil_one();
                coil2Result = response.getResult().getCoil_two();
                coil3Result = response.getResult().getCoil_three();
                cost = response.getCost();

                // Refreshes the balance counters so they show the balance after the charge for
                // this play.
                refreshCounters();

                Handler networkHandler = HandlerManager
                        .getInstance()
                        .ensureHandler(HandlerManager.getInstance().networkHandler);
                // startSpinAnimations waits until the counter wheels are idle before it lets the
                // reels settle.
                networkHandler.postDelayed(() -> startSpinAnimations(), 300L);
            }
        }
    };

    /**
     * Handles the confirm response: it shows the result and re-enables spinning after a delay that
     * gives the result animation time to play.
     */
    private final BroadcastReceiver confirmPlayReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean online = ApiClient.getInstance().isOnline();
            // The base delay is 1100 ms when online and 2100 ms when offline, with 200 ms more on
            // low-memory devices. For example, an online play on a normal device that wins 60
            // waits 1100 + 2000 = 3100 ms.
            long delay = online ? 1100L : 2100L;

            if (MyApplication.getInstance().isLowMemoryDevice())
            {
                delay += 200L;
            }

            Serializable data = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            if (data != null && data instanceof CasinoPostConfirmPlayResponse)
            {
                CasinoPostConfirmPlayResponse response = (CasinoPostConfirmPlayResponse) data;

                // A play with no profit re-enables the button at once, because there is no win
                // animation to wait for.
                if (response.getProfit() == 0)
                {
                    delay = 0L;
                }
                else if (response.getProfit() >= 60)
                {
                    delay += 2000L;
                }

                // The play is now confirmed, so onPause will not confirm it a second time.
                resultConfirmed = true;
                DataService dataService = DataService.getInstance();

                // The sound and notification use the profit stored from the start-play response,
                // not the profit carried by this confirm response.
                if (dataService.getCasinoStartPlay() != null)
                {
                    showResultAnimation(dataService.getCasinoStartPlay().getProfit());
                }

                // The next play is shown at the current status price.
                cost = dataService.getCasinoStatus().getPrice();
                updateSpinButton(false);
            }

            // This runs even when the extra is not a confirm response, so the button always comes
            // back after the base delay.
            spinButton.postDelayed(() -> setSpinEnabled(true), delay);
        }
    };

    /**
     * Handles request errors for the two play requests. A confirm failure shows a notification,
     * both kinds re-enable spinning after 5 s, and errors from any other request are ignored.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The failing request is identified by the request code extra; if it is missing, the
            // final else branch returns.
            RequestIdentifier reqCode = (RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

            HashMap<NotificationArgs, Object> args;

            if (RequestIdentifier.CasinoStart == reqCode)
            {

            }
            else if (RequestIdentifier.CasinoConfirm == reqCode)
            {
                HttpStatus error_code = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");

                // A negative HTTP code or the client being offline counts as a lost connection,
                // and the game state is kept so that the confirmation can still be sent.
                if ((error_code != null && error_code.value() < 0) || !ApiClient.getInstance().isOnline())
                {
                    args = MyNotificationManager
                            .getInstance()
                            .getArgsFactory()
                            .connectionLostArgs();
                }
                else
                {
                    // Any other confirm failure is reported as a server error, and the casino game
                    // is reset in DataService.
                    args = MyNotificationManager
                            .getInstance()
                            .getArgsFactory()
                            .serverErrorArgs();

                    DataService.getInstance().resetCasinoGame();
                }

                MyNotificationManager
                        .getInstance()
                        .showNotification(NotificationIdentifier.Notification_General_Error, args);
            }
            else return;

            // The button stays disabled for 5 s after the error and is enabled again only if the
            // activity is still alive.
            spinButton.postDelayed(() ->
            {
                if (MainActivity.getInstance().isActivityAlive())
                {
                    setSpinEnabled(true);
                }
            }, 5000L);
        }
    };
    //endregion

    public SlotMachineFragment()
    {
        // The sound player is created off the UI thread. Calling shutdown right after schedule
        // still lets the task run, because a ScheduledThreadPoolExecutor runs already-delayed
        // tasks after shutdown by default.
        ScheduledExecutorService initExecutor = Executors.newSingleThreadScheduledExecutor();
        initExecutor.schedule(() -> initSoundPlayer(), 0L, TimeUnit.MILLISECONDS);
        initExecutor.shutdown();
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The progress indicator is shown at once and is only faded out by the status receiver's
        // reveal.
        rootView = inflater.inflate(R.layout.fragment_slot_machine, container, false);
        progressContainer = rootView.findViewById(R.id.slotMachine_matches_progress_container);
        setProgressVisible(true);

        voucherText = (TextView) rootView.findViewById(R.id.textView_slot_machine_intro_voucher);

        // A one-time layout listener: after the first layout it preloads slot media and creates
        // the counter wheels on background and UI threads.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Runs on the executor thread 300 ms after preloading. It creates the counters on the
            // UI thread through rootView.post, unless the fragment is being detached or removed.
            private void updateCounterWheelSizes()
            {
                try
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                    if (isDetached() || isRemoving())
                    {
                        return;
                    }

                    // createCounterWheels only builds counters that are still null, so this call
                    // and the one from the status receiver cannot create duplicates.
                    rootView.post(() -> createCounterWheels());
                }
                catch (Throwable t)
                {
                    ErrorReporter.report(t);
                }
            }

            // Preloads slot media at the lowest thread priority, then schedules counter creation.
            // Shutting down in finally still lets the scheduled task run, under the executor's
            // default delayed-task policy.
            private void scheduleWheelLayout(ScheduledExecutorService executor)
            {
                try
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                    SlotMachineMedia.Preloader.preload();

                    executor.schedule(() -> updateCounterWheelSizes(), 300L, TimeUnit.MILLISECONDS);
                }
                catch (Throwable t)
                {
                    ErrorReporter.report(t);
                }
                finally
                {
                    executor.shutdown();
                }
            }

            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first, so later layout passes do not start more
                // executors.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                // The executor is handed to its own task so that scheduleWheelLayout can chain the
                // next step on it and then shut it down.
                executor.schedule(() -> scheduleWheelLayout(executor), 50L, TimeUnit.MILLISECONDS);
            }
        });

        View term = rootView.findViewById(R.id.slotTerms);
        term.setOnClickListener((v) -> onTermsClicked(v));

        LinearLayout titleSection = (LinearLayout) rootView.findViewById(R.id.slotReelsCard);
        Utils.scaleForSmallScreen(titleSection, false);

        // On displays with a scaled density of at most 3, the do-not-show label may wrap onto
        // several lines.
        if (MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity <= 3F)
        {
            ((TextView) rootView.findViewById(R.id.slot_machine_do_not_show_tv)).setSingleLine(false);
        }

        random = new Random();
        // The counters are cleared so that createCounterWheels rebuilds them against this rootView
        // rather than keeping wheels bound to an earlier view.
        leftCounter1 = null;
        leftCounter2 = null;
        leftCounter3 = null;
        rightCounter1 = null;
        rightCounter2 = null;
        rightCounter3 = null;
        rightCounter4 = null;
        rightCounter5 = null;

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) rootView.findViewById(R.id.textView_slot_machine_title);
        String titleText = getResources().getString(R.string.freecredits_tile_header);
        title.setText(Utils.buildStyledText(titleText, title.getTextSize()));

        // The voucher text starts hidden; it is shown after a result or after a failed funds
        // check.
        hideVoucher(true);
    }

    @Override
    public void onPause()
    {
        // The sound player is released on pause, stop and destroy; onResume only switches the
        // volume back on when the player reports it as on.
        if (soundPlayer != null)
        {
            soundPlayer.release();
        }

        // Both pollers are stopped and pending network-handler runnables are cancelled, so no reel
        // or counter callback fires while the fragment is paused.
        stopWheelPolling();
        stopCounterPolling();
        HandlerManager.getInstance().cancelNetworkHandlers();

        // If a play was started but the reels never reached the confirm step, the confirmation is
        // sent here so the play is not left open on the server.
        if (!resultConfirmed && started)
        {
            DataService dataService = DataService.getInstance();

            // A stored start-play whose status is 404 is not confirmed.
            if (dataService.getCasinoStartPlay() != null &&
                    dataService.getCasinoStartPlay().getStatus() != 404)
            {
                dataService.confirmCasinoPlay(dataService.getCasinoStartPlay().getId());
            }
        }

        super.onPause();

        // Each receiver is unregistered here to match its registration in onResume.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(balanceReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(statusReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(startPlayReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(confirmPlayReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(errorReceiver);

        // The static game values go back to their sentinels, so the next showing starts from -1
        // values until a fresh status arrives.
        casinoShown = false;
        wheel1Target = 0;
        wheel2Target = 0;
        wheel3Target = 0;
        coil1Result = -1;
        coil2Result = -1;
        coil3Result = -1;
        cost = -1;
        balance = -1;
        maxWin = -1;
        freeGame = false;
        labels = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The player's saved volume state is applied again after earlier pauses have released the
        // player.
        if (soundPlayer != null && soundPlayer.isVolumeOn())
        {
            soundPlayer.setVolumeOn(true);
        }

        // When the activity is gone or finishing, or the fragment is detached or being removed, no
        // receivers are registered and no status request is made.
        if (getActivity() == null || getActivity().isFinishing() ||
                isDetached() || isRemoving())
        {
            return;
        }

        // All five receivers listen on the application-wide LocalBroadcastManager, which matches
        // the unregistering in onPause.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(balanceReceiver, new IntentFilter("API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(statusReceiver, new IntentFilter("NOTIF_API_GET_CASINO_STATUS_REQUEST_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(startPlayReceiver, new IntentFilter("NOTIF_API_POST_CASINO_START_PLAY_REQUEST_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(confirmPlayReceiver, new IntentFilter("NOTIF_API_POST_CASINO_PLAY_CONFIRMATION_REQUEST_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

        DataService dataService = DataService.getInstance();

        // This does nothing on a fresh view, because dataLoaded is still false; it only updates
        // counters that already exist.
        refreshCounters();

        // The card, terms and switch are made transparent so that the status receiver's fadeView
        // calls can bring them in from zero.
        LinearLayout reelsCard = (LinearLayout) rootView.findViewById(R.id.slotReelsCard);
        reelsCard.setAlpha(0f);
        rootView.findViewById(R.id.slotTerms).setAlpha(0f);
        ((CompoundButton) rootView.findViewById(R.id.slot_machine_do_not_show_switch)).setAlpha(0f);

        updateSpinButton(false);

        // The casino state request is delayed by 300 ms, or by 400 ms on low-memory devices; its
        // response reaches statusReceiver.
        long refreshDelay = MyApplication.getInstance().isLowMemoryDevice() ? 400L : 300L;
        rootView.postDelayed(() -> refreshCreditsBalance(dataService), refreshDelay);

        ViewManager.getInstance().hideLoadingSymbol2();
        // The progress indicator stays visible until the status response triggers the reveal.
        setProgressVisible(true);
    }

    @Override
    public void onDestroy()
    {
        active = false;
        if (soundPlayer != null)
        {
            soundPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        if (soundPlayer != null)
        {
            soundPlayer.release();
        }

        // Pending marketing messages are shown only when the fragment is actually being removed,
        // not when it is merely stopped.
        if (isRemoving())
        {
            MyNotificationManager.showPendingMarketingMessages();
        }

        super.onStop();
    }

    // ---------------------------------------------------------------------------------------------
    // Setup
    // ---------------------------------------------------------------------------------------------

    void setupViews()
    {
        // Counter polling only starts once the spin button has been fetched by setupSpinButton.
        if (spinButton != null)
        {
            startCounterPolling();
        }

        // Called on every status response; each call replaces the earlier listeners on the same
        // views.
        setupDoNotShowSwitch();
        setupButtons();
    }

    private void setupDoNotShowSwitch()
    {
        CompoundButton doNotShow = (CompoundButton) rootView.findViewById(R.id.slot_machine_do_not_show_switch);

        SharedPreferences prefs = SharedPreferencesManager.casinoPrefs();

        if (prefs != null)
        {
            // The switch mirrors the saved auto-show preference when the preferences can be read;
            // otherwise it keeps its layout state.
            boolean defaultState = SharedPreferencesManager.getInstance().shouldAutoShowCasino(prefs);
            Utils.saveLastLoginState(true, false, defaultState);

            if (defaultState)
            {
                doNotShow.setChecked(true);
            }
            else
            {
                doNotShow.setChecked(false);
            }
        }

        // The listener is attached after setChecked, so the initial state does not trigger
        // onDoNotShowChanged or a haptic tap.
        doNotShow.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDoNotShowChanged(buttonView, isChecked));
    }

    private void setupButtons()
    {
        ImageButton soundBtn = (ImageButton) rootView.findViewById(R.id.imageView_speaker);
        soundBtn.setOnClickListener((v) -> onSoundToggle(v));

        ImageButton closeBtn = (ImageButton) rootView.findViewById(R.id.imageView_close_casino);
        closeBtn.setOnClickListener((v) -> onCloseClicked(v));

        // Both icon bitmaps are decoded off the UI thread; loadSoundIcons posts the resulting icon
        // back to the button.
        ScheduledExecutorService iconExecutor = Executors.newSingleThreadScheduledExecutor();
        iconExecutor.schedule(() -> loadSoundIcons(soundBtn), 0L, TimeUnit.MILLISECONDS);
        iconExecutor.shutdown();
    }

    /**
     * Fetches the spin button, disables it and attaches the spin handler; the status receiver's
     * reveal enables it again.
     */
    private void setupSpinButton()
    {
        Context ctx = getActivity().getApplicationContext();
        spinButton = (CustomBackgroundButton) rootView.findViewById(R.id.smalColorButton_spin);

        if (ctx != null)
        {
            spinButton.setEnabled(false);
        }

        spinButton.setOnClickListener((v) -> onSpinClicked(v));
    }

    /**
     * Plays the intro spin with the sound player disabled. handleWheelStopped reads that flag to
     * skip the play confirmation after this spin and only then turns sound back on.
     */
    private void startWheels()
    {
        if (soundPlayer != null)
        {
            soundPlayer.setEnabled(false);
        }

        SpinWheel.resetWheels();

        // The three reels start 50 ms apart, at 550, 600 and 650 ms, so they begin spinning in
        // order from left to right.
        wheel1.getView().postDelayed(() -> spinWheel1(), 550L);

        wheel2.getView().postDelayed(() -> spinWheel2(), 600L);

        wheel3.getView().postDelayed(() -> spinWheel3(), 650L);
    }

    /**
     * Sizes the three reels from the screen: together they span 90% of the width and each is 25%
     * of the height tall. With a 1080x1920 screen at density 3, spacing is 15 px, the reels are
     * 480 px tall and each is (972 - 30) / 3 = 314 px wide.
     */
    private void layoutReels()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // This converts 5 dp to whole pixels, rounding to the nearest pixel.
        int spacing = (int) (5.0F * density + 0.5F);
        int totalWidth = screenWidth * 90 / 100;
        int totalHeight = screenHeight * 25 / 100;

        reelHeight = totalHeight;
        reelWidth = (totalWidth - spacing * 2) / 3;

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) wheel1.getView().getLayoutParams();
        lp1.width = reelWidth;
        lp1.height = reelHeight;

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) wheel2.getView().getLayoutParams();
        lp2.width = reelWidth;
        lp2.height = reelHeight;
        // Only the second and third reels get a left margin, so there are exactly two gaps to
        // match the two spacings taken off totalWidth.
        lp2.leftMargin = spacing;

        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) wheel3.getView().getLayoutParams();
        lp3.width = reelWidth;
        lp3.height = reelHeight;
        lp3.leftMargin = spacing;

        // This is posted to the counter's view so that the block margin is read after
        // rightCounter1 has been measured.
        rightCounter1.getRecyclerView().post(() -> updateBalanceDisplay());
    }

    private void updateBalanceDisplay()
    {
        if (getActivity() != null && !getActivity().isFinishing() &&
                !isDetached() && !isRemoving())
        {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.ll_right_counter_block);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
            // The right counter block is pushed in by the width of one counter column.
            params.rightMargin = rightCounter1.getRecyclerView().getWidth();

            TextView title = (TextView) rootView.findViewById(R.id.tv_right_counter_block_title);
            String currentBalanceText = MyApplication.getInstance().getResources()
                    .getString(R.string.freecredits_tile_current_balance);
            title.setText(Utils.buildStyledText(currentBalanceText, title.getTextSize()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Wheel start delayed runnables
    // ---------------------------------------------------------------------------------------------

    private void spinWheel1()
    {
        // Starts the intro spin toward wheel1Target with the argument 1.
        wheel1.startSpin(wheel1Target, 1);
    }

    private void spinWheel2()
    {
        wheel2.startSpin(wheel2Target, 1);
    }

    private void spinWheel3()
    {
        wheel3.startSpin(wheel3Target, 1);
    }

    // ---------------------------------------------------------------------------------------------
    // Wheel settle runnables
    // ---------------------------------------------------------------------------------------------

    private void settleWheel1()
    {
        // The settle is skipped if the reel was never built or the activity is finishing.
        if (wheel1 == null || MainActivity.getInstance().isFinishing())
        {
            return;
        }

        if (soundPlayer != null)
        {
            soundPlayer.playSpinningWheelSound();
        }

        // The reel rolls from where it currently is to the coil result from the start-play
        // response; when it stops, the reel callback reaches onWheel1Stopped.
        wheel1.rollTo(coil1Result, wheel1.getCurrentPosition(), true);
    }

    /**
     * Same as settleWheel1 for the middle reel, with its own spinning sound and coil2Result.
     */
    private void settleWheel2()
    {
        if (wheel2 == null || MainActivity.getInstance().isFinishing())
        {
            return;
        }

        if (soundPlayer != null)
        {
            soundPlayer.playSpinningWheelAltSound();
        }

        wheel2.rollTo(coil2Result, wheel2.getCurrentPosition(), true);
    }

    /**
     * Same as settleWheel1 for the right reel, with its own spinning sound and coil3Result.
     */
    private void settleWheel3()
    {
        if (wheel3 == null || MainActivity.getInstance().isFinishing())
        {
            return;
        }

        if (soundPlayer != null)
        {
            soundPlayer.playSpinningWheelRightSound();
        }

        wheel3.rollTo(coil3Result, wheel3.getCurrentPosition(), true);
    }

    // ---------------------------------------------------------------------------------------------
    // Wheel stopped callbacks
    // ---------------------------------------------------------------------------------------------

    private void onWheel1Stopped()
    {
        // Passes reel number 1 to handleWheelStopped on the UI thread.
        postWheelStopped(1);
    }

    private void onWheel2Stopped()
    {
        postWheelStopped(2);
    }

    private void onWheel3Stopped()
    {
        postWheelStopped(3);
    }

    /**
     * Starts a paid or free play when the button is enabled and every reel and counter is idle;
     * otherwise the tap is ignored.
     */
    private void onSpinClicked(View view)
    {
        if ((spinButton != null && !spinButton.isEnabled()) ||
                !allSpinWheelsIdle() || !allWheelsStopped())
        {
            return;
        }

        DataService dataService = DataService.getInstance();

        // With a balance of 5, a cost of 10 and no free game, the player gets the no-credits
        // notification and the voucher, and no request is sent.
        if (dataService.getPendingIndex() < cost && !freeGame)
        {
            showNotEnoughFundsNotification();
            hideVoucher(false);
            return;
        }

        if (soundPlayer != null)
        {
            soundPlayer.playPressedButtonSound();
        }

        // The button is disabled before the request, so the guard above rejects further taps until
        // a receiver enables it again.
        setSpinEnabled(false);
        // The response arrives later through startPlayReceiver, or through errorReceiver if the
        // request fails.
        dataService.startCasinoPlay();
    }

    /**
     * Opens the legal page at the bonus section, then gives a haptic tap.
     */
    private static void onTermsClicked(View view)
    {
        Utils.openLegalWithAnchor("#bonus-hearts", true);
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // ---------------------------------------------------------------------------------------------
    // Wheel settled logic
    // ---------------------------------------------------------------------------------------------

    private void handleWheelStopped(int wheelNum)
    {
        // Without a sound player the method returns before the play confirmation step, so no
        // confirmation is sent from here in that case.
        if (soundPlayer == null)
        {
            return;
        }

        // Number 0 comes from createSpinWheels and has no spinning sound to stop; numbers 1-3 stop
        // the matching reel's spinning sound first.
        if (wheelNum == 0)
        {
            soundPlayer.playStoppingWheelSound();
        }
        else if (wheelNum == 1)
        {
            soundPlayer.stopSpinningWheelSound();
            soundPlayer.playStoppingWheelSound();
        }
        else if (wheelNum == 2)
        {
            soundPlayer.stopSpinningWheelAltSound();
            soundPlayer.playStoppingWheelSound();
        }
        else if (wheelNum == 3)
        {
            soundPlayer.stopSpinningWheelRightSound();
            soundPlayer.playStoppingWheelSound();
        }

        // Only after the last of the three reels has stopped does the method decide whether to
        // confirm the play.
        if (allSpinWheelsIdle())
        {
            // The enabled flag is still false after the intro spin started by startWheels, so that
            // spin never sends a confirmation; only later spins do.
            if (soundPlayer.isEnabled())
            {
                DataService dataService = DataService.getInstance();
                int transactionId = dataService.getCasinoStartPlay() != null ?
                        dataService.getCasinoStartPlay().getId() : -1;

                // A missing start-play gives id -1, which is never confirmed; a stored status of
                // 404 is skipped as well.
                if (transactionId > 0 && dataService.getCasinoStartPlay().getStatus() != 404)
                {
                    dataService.confirmCasinoPlay(transactionId);
                    Logger2.log("SlotMachineFragment", "bandit/conf " + transactionId);
                }
            }

            // Sound is enabled from now on, so later full stops of the reels confirm their plays.
            soundPlayer.setEnabled(true);
        }
    }

    /**
     * Fades a view in or out. A fade-in makes the view visible from alpha 0 over 700 ms; a
     * fade-out takes 170 ms and then sets the view to GONE.
     */
    void fadeView(View view, boolean fadeIn)
    {
        if (fadeIn)
        {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);

            // The start delay of 30 ms lets the VISIBLE change take effect before the alpha
            // animation begins.
            view.animate()
                    .alpha(1f)
                    .setDuration(700L)
                    .setStartDelay(30L);
        }
        else
        {
            view.animate()
                    .alpha(0f)
                    .setDuration(170L)
                    .setStartDelay(0L)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            // The visibility change is skipped when the activity is gone or the
                            // fragment no longer has a context.
                            if (MainActivity.getInstance().isActivityAlive() && getContext() != null)
                            {
                                view.setVisibility(View.GONE);
                            }
                        }

                        // A cancelled fade-out still hides the view, so an interrupted fade cannot
                        // leave a half-transparent view on screen.
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Result
    // ---------------------------------------------------------------------------------------------

    private void showNotEnoughFundsNotification()
    {
        // The no-credits notification takes a callback that opens the buy-credits page.
        HashMap<NotificationArgs, Object> args = MyNotificationManager
                .getInstance()
                .getArgsFactory()
                .noCreditsCasinoPackArgs(() -> openBuyCredits());

        MyNotificationManager
                .getInstance()
                .showNotification(NotificationIdentifier.Unspecified, args);
    }

    /**
     * Picks a win or loss sound from the three coil results, then refreshes the button, shows the
     * result notification and reveals the voucher.
     */
    private void showResultAnimation(int result)
    {
        int c1 = coil1Result;
        int c2 = coil2Result;
        int c3 = coil3Result;

        // The order of checks matters: three zeros come before any pair of zeros, and pairs come
        // before a single zero. For example, 0,0,5 plays the pair sound, and 0,3,5 plays the
        // single-zero sound.
        if (c1 == 0 && c2 == 0 && c3 == 0)
        {
            if (soundPlayer != null) soundPlayer.playWonSound10();
        }
        else if ((c1 == 0 && c2 == 0) || (c1 == 0 && c3 == 0) ||
                (c2 == 0 && c3 == 0))
        {
            if (soundPlayer != null) soundPlayer.playWonSound6();
        }
        else if ((c1 != 0 && c3 != 0 && c2 != 0) &&
                (c1 == 1 && c3 == 1 && c2 == 1))
        {
            // Three matching nonzero values each have their own sound: 1 plays won 60, 2 won 120,
            // 3 won 300 and 4 won 999.
            if (soundPlayer != null) soundPlayer.playWonSound60();
        }
        else if ((c1 != 0 && c3 != 0 && c2 != 0) &&
                (c1 == 2 && c3 == 2 && c2 == 2))
        {
            if (soundPlayer != null) soundPlayer.playWonSound120();
        }
        else if ((c1 != 0 && c3 != 0 && c2 != 0) &&
                (c1 == 3 && c3 == 3 && c2 == 3))
        {
            if (soundPlayer != null) soundPlayer.playWonSound300();
        }
        else if ((c1 != 0 && c3 != 0 && c2 != 0) &&
                (c1 == 4 && c3 == 4 && c2 == 4))
        {
            if (soundPlayer != null) soundPlayer.playWonSound999();
        }
        else if (c1 == 0 || c2 == 0 || c3 == 0)
        {
            // Reached only when exactly one coil is 0, since the cases of two or three zeros were
            // handled above.
            if (soundPlayer != null) soundPlayer.playWonSound3();
        }
        else
        {
            // Any other mix of nonzero results, such as 1,2,3, plays the loss sound.
            if (soundPlayer != null) soundPlayer.playLostSound();
        }

        // The profit passed in is shown in the notification; the sound depends only on the coil
        // values.
        updateSpinButton(false);
        showWinNotification(result);
        hideVoucher(false);
    }

    /**
     * Builds and shows the free-credits result notification for the given profit.
     */
    private void showWinNotification(int result)
    {
        HashMap<NotificationArgs, Object> args = MyNotificationManager
                .getInstance()
                .getArgsFactory()
                .freeCreditsResultArgs(result);

        MyNotificationManager
                .getInstance()
                .showNotification(NotificationIdentifier.Unspecified, args);
    }

    // ---------------------------------------------------------------------------------------------
    // Counter wheels
    // ---------------------------------------------------------------------------------------------

    void createSpinWheels(int[] labels)
    {
        // Queues a stop event for reel 0 so that handleWheelStopped runs once on the UI thread
        // before the new reels are in place.
        postWheelStopped(0);

        WheelScrollListener.WheelScrollCallback cb1 = () -> onWheel1Stopped();
        // Each reel gets its own stop callback, which passes its number 1-3 into
        // handleWheelStopped.
        wheel1 = new SpinWheel(rootView, cb1, R.id.wheel1, labels);

        WheelScrollListener.WheelScrollCallback cb2 = () -> onWheel2Stopped();
        wheel2 = new SpinWheel(rootView, cb2, R.id.wheel2, labels);

        WheelScrollListener.WheelScrollCallback cb3 = () -> onWheel3Stopped();
        wheel3 = new SpinWheel(rootView, cb3, R.id.wheel3, labels);
    }

    /**
     * Builds each of the eight counter wheels that is still null; counters that already exist are
     * kept.
     */
    void createCounterWheels()
    {
        boolean notReady = false;

        // The same pattern repeats for each counter: a callback that sets that counter's idle
        // flag, and a constructor call that is skipped while the fragment is detached or being
        // removed.
        if (leftCounter1 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markLeftCounter1Settled();

            if (!isDetached() && !isRemoving())
            {
                leftCounter1 = new SlotMachineWheel(rootView, cb, R.id.left_counter_wheel1, 0);
            }
            else
            {
                notReady = true;
            }
        }

        if (leftCounter2 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markLeftCounter2Settled();

            if (!isDetached() && !isRemoving())
            {
                leftCounter2 = new SlotMachineWheel(rootView, cb, R.id.left_counter_wheel2, 20);
            }
            else
            {
                notReady = true;
            }
        }

        if (leftCounter3 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markLeftCounter3Settled();

            if (!isDetached() && !isRemoving())
            {
                leftCounter3 = new SlotMachineWheel(rootView, cb, R.id.left_counter_wheel3, 40);
            }
            else
            {
                notReady = true;
            }
        }

        if (rightCounter1 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markRightCounter1Settled();

            if (!isDetached() && !isRemoving())
            {
                rightCounter1 = new SlotMachineWheel(rootView, cb, R.id.right_counter_wheel1, 60);
            }
            else
            {
                notReady = true;
            }
        }

        if (rightCounter2 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markRightCounter2Settled();

            if (!isDetached() && !isRemoving())
            {
                rightCounter2 = new SlotMachineWheel(rootView, cb, R.id.right_counter_wheel2, 80);
            }
            else
            {
                notReady = true;
            }
        }

        if (rightCounter3 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markRightCounter3Settled();

            if (!isDetached() && !isRemoving())
            {
                rightCounter3 = new SlotMachineWheel(rootView, cb, R.id.right_counter_wheel3, 100);
            }
            else
            {
                notReady = true;
            }
        }

        if (rightCounter4 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markRightCounter4Settled();

            if (!isDetached() && !isRemoving())
            {
                rightCounter4 = new SlotMachineWheel(rootView, cb, R.id.right_counter_wheel4, 120);
            }
            else
            {
                notReady = true;
            }
        }

        if (rightCounter5 == null)
        {
            WheelScrollListener.WheelScrollCallback cb = () -> markRightCounter5Settled();

            if (!isDetached() && !isRemoving())
            {
                rightCounter5 = new SlotMachineWheel(rootView, cb, R.id.right_counter_wheel5, 140);
            }
            else
            {
                notReady = true;
            }
        }

        // countersCreated is true only when this pass did not skip any missing counter, and
        // updateCounters will not animate until it is.
        countersCreated = !notReady;
    }

    /**
     * Re-reads the balance from DataService before updating the counters.
     */
    private void refreshCounters()
    {
        updateCounters(true);
    }

    /**
     * Splits the balance and max win into digits and spins each counter to its digit. With refresh
     * false it reuses the stored balance, which the clamping recursion below relies on.
     */
    private void updateCounters(boolean refresh)
    {
        // Calls made before the status response has built the machine do nothing.
        if (!dataLoaded)
        {
            return;
        }

        DataService dataService = DataService.getInstance();

        // The balance shown is DataService's pending balance, the same value onSpinClicked checks
        // against the cost.
        if (refresh)
        {
            balance = dataService.getPendingIndex();
        }

        // Only the first matching problem is handled per call. The two upper bounds retry with
        // refresh false; the not-stopped case starts a poller; the other cases return without
        // animating.
        if (balance > 99999 || maxWin > 999 || balance < 0 || maxWin <= 0 ||
                !allWheelsStopped() || !countersCreated)
        {
            if (balance < 0)
            {
                balance = 0;
                Logger2.log("SlotMachineFragment", "ApiDebug:    _update_counter_cells(_balance_hearts_count < 0) - requestCounterAllForUserProfile");
            }
            else if (maxWin <= 0)
            {
                maxWin = 0;
                Logger2.log("SlotMachineFragment", "ApiDebug:    _update_counter_cells(_max_hearts_to_win <= 0) - requestCounterAllForUserProfile");
            }
            else if (balance > 99999)
            {
                // Clamps to the largest five-digit number; for example, 123456 shows as 99999. The
                // retry does not re-read the balance.
                balance = 99999;
                updateCounters(false);
            }
            else if (maxWin > 999)
            {
                // Keeps the last three digits; for example, 1250 becomes 250, which fits the three
                // left counters.
                maxWin = maxWin % 1000;
                updateCounters(false);
            }
            else if (!allWheelsStopped())
            {
                // Polls every 50 ms until the counters stop, then refreshes again through
                // pollCounterUpdates.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.scheduleAtFixedRate(() -> pollCounterUpdates(executor),
                        50L, 50L, TimeUnit.MILLISECONDS);
            }

            return;
        }

        // The balance is padded to five digits and the max win to three; for example, a balance of
        // 42 becomes 0,0,0,4,2.
        int[] balDigits = toDigitArray(balance, 5);
        int[] winDigits = toDigitArray(maxWin, 3);

        StringBuilder sb = new StringBuilder(5);
        for (int d : balDigits) sb.append(d);
        Logger2.log("SlotMachineFragment", "newPosition value: " + sb.toString());

        // The counters are rebuilt here if the layout-time creation had to skip any of them.
        if (leftCounter1 == null || !countersCreated)
        {
            createCounterWheels();
        }

        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
        }
        else
        {
            // Pending digit updates from the previous call are cancelled, so only the latest
            // values land on the counters.
            handler.removeCallbacksAndMessages(null);
        }

        // The left counters start in order, at 400, 550 and 700 ms plus each wheel's own scroll
        // delay.
        handler.postDelayed(() -> setLeftCounter1Digits(winDigits), 400 + leftCounter1.getScrollDelay());
        handler.postDelayed(() -> setLeftCounter2Digits(winDigits), 550 + leftCounter2.getScrollDelay());
        handler.postDelayed(() -> setLeftCounter3Digits(winDigits), 700 + leftCounter3.getScrollDelay());

        // The right counters start at random times between 30 and 399 ms plus their scroll delay,
        // so the balance digits settle out of step with one another.
        handler.postDelayed(() -> setRightCounter1Digits(balDigits),
                30 + random.nextInt(370) + rightCounter1.getScrollDelay());
        handler.postDelayed(() -> setRightCounter2Digits(balDigits),
                30 + random.nextInt(370) + rightCounter2.getScrollDelay());
        handler.postDelayed(() -> setRightCounter3Digits(balDigits),
                30 + random.nextInt(370) + rightCounter3.getScrollDelay());
        handler.postDelayed(() -> setRightCounter4Digits(balDigits),
                30 + random.nextInt(370) + rightCounter4.getScrollDelay());
        handler.postDelayed(() -> setRightCounter5Digits(balDigits),
                30 + random.nextInt(370) + rightCounter5.getScrollDelay());
    }

    /**
     * Runs every 50 ms on a background thread. Once all counters are idle, it hands off to the UI
     * thread to refresh and shut this executor down.
     */
    private void pollCounterUpdates(ScheduledExecutorService executor)
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

            if (!allWheelsStopped())
            {
                return;
            }

            // refreshCounters touches views, so it runs through runOnUiThread rather than on the
            // executor thread.
            MainActivity.getInstance().runOnUiThread(() -> finishCounterPoll(executor));
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    private void finishCounterPoll(ScheduledExecutorService executor)
    {
        refreshCounters();

        // Several ticks can post before the shutdown lands, so the shutdown is only requested
        // while the executor is still running.
        if (!executor.isShutdown())
        {
            executor.shutdown();
        }
    }

    /**
     * Starts a one-second checker that shuts down both pollers once every counter and reel is
     * idle.
     */
    private void startCounterPolling()
    {
        if (!counterScheduled)
        {
            counterScheduled = true;
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            counterExecutor = executor;
            executor.scheduleAtFixedRate(() -> checkCounterPollDone(executor),
                    0L, 1000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the one-second checker if there is one; an error here is reported rather than thrown.
     */
    private void stopCounterPolling()
    {
        if (counterExecutor != null)
        {
            try
            {
                if (!counterExecutor.isShutdown())
                {
                    counterExecutor.shutdown();
                }
            }
            catch (Throwable t)
            {
                ErrorReporter.report(t);
            }
        }
    }

    /**
     * Runs every second. While anything is moving it only clears counterScheduled; once everything
     * is idle it shuts the pollers down on the UI thread.
     */
    private void checkCounterPollDone(ScheduledExecutorService executor)
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

            if (!allWheelsStopped() || !allSpinWheelsIdle())
            {
                // The flag is cleared on every run, so a later startCounterPolling call can
                // schedule a new checker.
                counterScheduled = false;
                return;
            }

            MainActivity.getInstance().runOnUiThread(() -> shutdownService(executor));
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }

        counterScheduled = false;
    }

    /**
     * Stops both pollers, and also the executor that was passed in, in case it is not the one held
     * in counterExecutor.
     */
    private void shutdownService(ScheduledExecutorService executor)
    {
        stopCounterPolling();
        stopWheelPolling();

        try
        {
            if (!executor.isShutdown())
            {
                executor.shutdown();
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    private void setLeftCounter1Digits(int[] digits)
    {
        if (leftCounter1 != null)
        {
            // The first left counter spins to the hundreds digit of the max win; the other left
            // counters take digits 1 and 2 in the same way.
            leftCounter1.spinToTarget(digits[0], leftCounter1.getRowCount(), true);
        }
    }

    private void setLeftCounter2Digits(int[] digits)
    {
        if (leftCounter2 != null)
        {
            leftCounter2.spinToTarget(digits[1], leftCounter2.getRowCount(), true);
        }
    }

    private void setLeftCounter3Digits(int[] digits)
    {
        if (leftCounter3 != null)
        {
            leftCounter3.spinToTarget(digits[2], leftCounter3.getRowCount(), true);
        }
    }

    /**
     * The right counters take balance digits 0-4 from left to right; with 42, the fourth shows 4
     * and the fifth shows 2.
     */
    private void setRightCounter1Digits(int[] digits)
    {
        if (rightCounter1 != null)
        {
            rightCounter1.spinToTarget(digits[0], rightCounter1.getRowCount(), true);
        }
    }

    private void setRightCounter2Digits(int[] digits)
    {
        if (rightCounter2 != null)
        {
            rightCounter2.spinToTarget(digits[1], rightCounter2.getRowCount(), true);
        }
    }

    private void setRightCounter3Digits(int[] digits)
    {
        if (rightCounter3 != null)
        {
            rightCounter3.spinToTarget(digits[2], rightCounter3.getRowCount(), true);
        }
    }

    private void setRightCounter4Digits(int[] digits)
    {
        if (rightCounter4 != null)
        {
            rightCounter4.spinToTarget(digits[3], rightCounter4.getRowCount(), true);
        }
    }

    private void setRightCounter5Digits(int[] digits)
    {
        if (rightCounter5 != null)
        {
            rightCounter5.spinToTarget(digits[4], rightCounter5.getRowCount(), true);
        }
    }

    /**
     * Reel stop callbacks may arrive off the UI thread, so each stop is posted to rootView before
     * it touches the sound player or DataService.
     */
    void postWheelStopped(int wheelNum)
    {
        rootView.post(() -> handleWheelStopped(wheelNum));
    }

    /**
     * The stop callback for the first left counter: it marks the counter idle and redraws it.
     */
    private void markLeftCounter1Settled()
    {
        // Each counter callback sets only its own index in wheelsIdle, so allWheelsStopped turns
        // true once the last one lands.
        wheelsIdle[0] = true;
        if (leftCounter1 != null && leftCounter1.getRecyclerView() != null)
        {
            // The counter's recycler view is invalidated so that it is redrawn after it settles.
            leftCounter1.getRecyclerView().invalidate();
        }
    }

    private void markLeftCounter2Settled()
    {
        wheelsIdle[1] = true;
        if (leftCounter2 != null && leftCounter2.getRecyclerView() != null)
        {
            leftCounter2.getRecyclerView().invalidate();
        }
    }

    private void markLeftCounter3Settled()
    {
        wheelsIdle[2] = true;
        if (leftCounter3 != null && leftCounter3.getRecyclerView() != null)
        {
            leftCounter3.getRecyclerView().invalidate();
        }
    }

    private void markRightCounter1Settled()
    {
        wheelsIdle[3] = true;
        if (rightCounter1 != null && rightCounter1.getRecyclerView() != null)
        {
            rightCounter1.getRecyclerView().invalidate();
        }
    }

    private void markRightCounter2Settled()
    {
        wheelsIdle[4] = true;
        if (rightCounter2 != null && rightCounter2.getRecyclerView() != null)
        {
            rightCounter2.getRecyclerView().invalidate();
        }
    }

    private void markRightCounter3Settled()
    {
        wheelsIdle[5] = true;
        if (rightCounter3 != null && rightCounter3.getRecyclerView() != null)
        {
            rightCounter3.getRecyclerView().invalidate();
        }
    }

    private void markRightCounter4Settled()
    {
        wheelsIdle[6] = true;
        if (rightCounter4 != null && rightCounter4.getRecyclerView() != null)
        {
            rightCounter4.getRecyclerView().invalidate();
        }
    }

    private void markRightCounter5Settled()
    {
        wheelsIdle[7] = true;
        if (rightCounter5 != null && rightCounter5.getRecyclerView() != null)
        {
            rightCounter5.getRecyclerView().invalidate();
        }
    }

    /**
     * True only when all eight counter flags are set; this gates spins, reel settling and counter
     * updates.
     */
    boolean allWheelsStopped()
    {
        return wheelsIdle[0] && wheelsIdle[1] && wheelsIdle[2] &&
                wheelsIdle[3] && wheelsIdle[4] && wheelsIdle[5] &&
                wheelsIdle[6] && wheelsIdle[7];
    }

    /**
     * True only when all three reels exist and none is spinning; while any reel is null,
     * onSpinClicked rejects taps.
     */
    boolean allSpinWheelsIdle()
    {
        return wheel1 != null && !wheel1.isSpinning() &&
                wheel2 != null && !wheel2.isSpinning() &&
                wheel3 != null && !wheel3.isSpinning();
    }

    /**
     * Settles the three reels onto their coil results. If the counters are still moving, it polls
     * and retries once they stop.
     */
    private void startSpinAnimations()
    {
        if (!allWheelsStopped())
        {
            startWheelPolling();
            return;
        }

        // Starts the checker that will stop both pollers once the reels and counters are idle
        // after this play.
        startCounterPolling();

        Handler h1 = HandlerManager
                .getInstance()
                .ensureHandler(HandlerManager.getInstance().networkHandler12);
        // The first reel settles 30-99 ms from now, always before the second, which settles at
        // 300-699 ms.
        h1.postDelayed(() -> settleWheel1(), 30 + random.nextInt(70));

        Handler h2 = HandlerManager
                .getInstance()
                .ensureHandler(HandlerManager.getInstance().networkHandler13);
        h2.postDelayed(() -> settleWheel2(), 300 + random.nextInt(400));

        Handler h3 = HandlerManager
                .getInstance()
                .ensureHandler(HandlerManager.getInstance().sessionHandler);
        // The third reel settles at 500-1299 ms, so it can overlap with the second reel.
        h3.postDelayed(() -> settleWheel3(), 500 + random.nextInt(800));
    }

    /**
     * Polls every 200 ms for all counter wheels to be idle, then resumes startSpinAnimations.
     */
    private void startWheelPolling()
    {
        pollExecutor = Executors.newSingleThreadScheduledExecutor();
        pollExecutor.scheduleAtFixedRate(() -> pollWheelsIdle(),
                200L, 200L, TimeUnit.MILLISECONDS);
    }

    private void pollWheelsIdle()
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

            if (!allWheelsStopped())
            {
                return;
            }

            // The stop and restart run on the UI thread, because startSpinAnimations posts to
            // handlers and reads the reels.
            MainActivity.getInstance().runOnUiThread(() -> stopWheelPollingOnUi());
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    private void stopWheelPollingOnUi()
    {
        // Several poll ticks can queue this runnable; the shutdown check lets only the first of
        // them restart the reels.
        if (pollExecutor == null || pollExecutor.isShutdown())
        {
            return;
        }

        stopWheelPolling();
        startSpinAnimations();
    }

    /**
     * Stops the 200 ms poller if there is one; an error here is reported rather than thrown.
     */
    private void stopWheelPolling()
    {
        if (pollExecutor != null)
        {
            try
            {
                if (!pollExecutor.isShutdown())
                {
                    pollExecutor.shutdown();
                }
            }
            catch (Throwable t)
            {
                ErrorReporter.report(t);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Buttons / icons
    // ---------------------------------------------------------------------------------------------

    private void onSoundToggle(View view)
    {
        // The icon, the saved preference and the player's volume are switched together; without a
        // player, only the haptic tap happens.
        if (soundPlayer != null)
        {
            if (soundPlayer.isVolumeOn())
            {
                ((ImageButton) view).setImageBitmap(soundOffBitmap);
                saveSoundOn(false);
                soundPlayer.setVolumeOn(false);
            }
            else
            {
                ((ImageButton) view).setImageBitmap(soundOnBitmap);
                saveSoundOn(true);
                soundPlayer.setVolumeOn(true);
            }
        }

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Closing goes through the activity's back handling, and only while the activity is alive.
     */
    private static void onCloseClicked(View view)
    {
        if (MainActivity.getInstance().isActivityAlive())
        {
            MainActivity.getInstance().onBackPressed();
        }
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Saves the switch state with the flag pattern false, true, which differs from the true, false
     * pattern used when the switch is set up.
     */
    private static void onDoNotShowChanged(CompoundButton buttonView, boolean isChecked)
    {
        Utils.saveLastLoginState(false, true, isChecked);
        buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Shows the on or off speaker bitmap; the bitmaps are decoded by loadSoundIcons.
     */
    private void setSoundIcon(boolean volumeOn, ImageButton btn)
    {
        if (volumeOn)
        {
            btn.setImageBitmap(soundOnBitmap);
        }
        else
        {
            btn.setImageBitmap(soundOffBitmap);
        }
    }

    /**
     * Runs on a background executor. It decodes each icon once and posts the icon that matches the
     * player's volume back to the button on the UI thread.
     */
    private void loadSoundIcons(ImageButton btn)
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

            if (soundOnBitmap == null)
            {
                soundOnBitmap = Utils.decodeBitmap(getResources(), R.drawable.ic_volume_on);
            }

            if (soundOffBitmap == null)
            {
                soundOffBitmap = Utils.decodeBitmap(getResources(), R.drawable.ic_volume_off);
            }

            // If the sound player has not been created yet, no icon is set here; onSoundToggle
            // sets one on the next tap.
            if (soundPlayer != null)
            {
                final boolean volumeOn = soundPlayer.isVolumeOn();

                btn.post(() -> setSoundIcon(volumeOn, btn));
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    /**
     * Saves the sound setting to the casino preferences, but only when a current user is cached.
     */
    public static void saveSoundOn(boolean on)
    {
        DataService dataService = DataService.getInstance();

        if (DataCachingManager.getInstance().getCurrentUser() == null)
        {
            return;
        }

        SharedPreferences prefs = SharedPreferencesManager.casinoPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("sound_on", on);
        edit.putString("slug", DataCachingManager.getInstance().getCurrentUserSlug());
        // The same edit stores the current user's slug and removes any api_key entry.
        edit.remove("api_key");
        edit.apply();
    }

    /**
     * Creates the sound player once and loads the saved volume, defaulting to on when nothing has
     * been saved; any failure is reported.
     */
    private void initSoundPlayer()
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

            if (soundPlayer == null)
            {
                soundPlayer = new LuckySpinSoundPlayer();

                SharedPreferences prefs = SharedPreferencesManager.casinoPrefs();
                soundPlayer.setVolumeOn(prefs.getBoolean("sound_on", true));
            }
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Data helpers
    // ---------------------------------------------------------------------------------------------

    int[] toDigitArray(int number, int digits)
    {
        // Splits the decimal text of the number into single digits; for example, 305 gives 3,0,5.
        char[] chars = Integer.toString(number).toCharArray();
        int[] result = new int[chars.length];

        for (int i = 0; i < chars.length; i++)
        {
            result[i] = Character.digit(chars[i], 10);
        }

        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < result.length; i++)
        {
            list.add(result[i]);
        }

        // Leading zeros are added until the list reaches the requested length, so 305 padded to 5
        // digits becomes 0,0,3,0,5. updateCounters clamps its values first, so they never have
        // more digits than requested.
        int diff = digits - list.size();
        for (int i = 0; i < Math.abs(diff); i++)
        {
            list.add(i, 0);
        }

        int[] finalResult = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            finalResult[i] = list.get(i);
        }

        return finalResult;
    }

    /**
     * Opens the buy-credits page from the no-credits notification.
     */
    private static void openBuyCredits()
    {
        ViewManager.getInstance().goToPage2(PageIdentifier.Page_BuyCredits, null);
    }

    /**
     * Records whether the next play is free and relabels the spin button: a free play or a cost of
     * 0 shows the free-try text; otherwise the play-again text is formatted with the cost.
     */
    void updateSpinButton(boolean isFree)
    {
        freeGame = isFree;
        spinButton = (CustomBackgroundButton) rootView.findViewById(R.id.smalColorButton_spin);

        if (isFree || cost == 0)
        {
            String freeText = getString(R.string.freecredits_tile_button_freetry);
            spinButton.setText(freeText);
        }
        else
        {
            // The cost is put into the localized play-again string, so a cost of 10 shows 10 in
            // the button text.
            String playText = String.format(MainActivity.getInstance()
                            .getString(R.string.freecredits_tile_button_playagain),
                    Integer.valueOf(cost));
            spinButton.setText(Utils.buildStyledText(playText, spinButton.getTextSize()));
        }

        // The button's layout is requested again, since the new text can change its size.
        spinButton.requestLayout();
    }

    /**
     * Asks DataService for the casino state; the response arrives later through statusReceiver.
     */
    private static void refreshCreditsBalance(DataService dataService)
    {
        dataService.requestCasinoState2();
    }

    private void hideVoucher(boolean hide)
    {
        // The voucher state in DataService is reset every time, whether the voucher text is shown
        // or hidden.
        DataService.getInstance().resetVoucherState();
        voucherText.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Changes the spin button only while the button exists and the fragment is attached to an
     * activity, since delayed calls can arrive after detaching.
     */
    private void setSpinEnabled(boolean enabled)
    {
        if (spinButton != null && getActivity() != null)
        {
            spinButton.setEnabled(enabled);
        }
    }

    /**
     * Showing is instant, while hiding fades out and then removes the indicator from layout.
     */
    private void setProgressVisible(boolean show)
    {
        if (show)
        {
            progressContainer.setAlpha(1f);
            progressContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            fadeView(progressContainer, false);
        }
    }
}
