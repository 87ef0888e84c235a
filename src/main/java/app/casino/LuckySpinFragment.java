/*
 * Runs a spin-the-wheel credit game screen that is driven by local broadcasts from DataService.
 * onResume registers five receivers and, after a short delay, asks for the casino state; the
 * status receiver stores the price, maximum win and labels in static fields, builds the ten digit
 * counter wheels and enables the start button. A click on the start button calls startCasinoPlay,
 * the start-play receiver spins the wheel to an angle picked from the returned result, and the end
 * of that animation confirms the game. The confirm reply triggers sounds, a notification and a
 * delayed re-enable of the button. onPause confirms any unconfirmed spin, unregisters the
 * receivers and resets the static values to -1, so the next resume starts from an unknown state.
 */
package app.casino;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BaseInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostConfirmPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SlotMachineGameResultIdentifier;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.CasinoPostConfirmPlayResultContainer;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.HeartRainEffect;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundConstraintLayout;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import app.notifications.MyNotificationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import org.springframework.http.HttpStatus;

/**
 * Part of the game state lives in static fields (price, balance, maximum win, free-game flag,
 * labels), so every instance of this fragment reads and resets the same values; onPause sets them
 * back to -1, false and null.
 */
public class LuckySpinFragment extends BaseFragment {
    private static final String ClassName = "LuckySpinFragment";
    /**
     * Price of one spin, taken from the status, start-play or confirm reply; -1 means unknown, and
     * then setFreeGameState only stores the flag and skips the cost text.
     */
    private static int spinCost = -1;
    /**
     * Balance shown on the lower counter row, read from DataService.getPendingIndex in
     * updateCounters; -1 until the first refresh, and kept within 0 to 99999 before it is
     * displayed.
     */
    private static int creditBalance = -1;
    /**
     * Maximum win shown on the upper counter row; values over 99999 are reduced modulo 100000, and
     * values of 0 or less stop the counter update.
     */
    private static int maxWinCredits = -1;
    /**
     * True while the current or next spin is free; it changes the cost text, the sound for small
     * results, the heart rain and which confirm call confirmPendingGame makes.
     */
    private static boolean freeGameActive = false;
    /**
     * Labels from the last status reply, cleared in onPause.
     */
    private static int[] wheelLabels;
    private View rootView;
    private FrameLayout gameContainer;
    /**
     * Wheel view that survives view recreation: onCreateView reuses it and only moves it into the
     * new container.
     */
    private LuckySpinWheelView spinWheel;
    private ImageView winIndicator;
    private TextView costText;
    private CustomBackgroundConstraintLayout startGameButton;
    private LottieAnimationView startGameLottie;
    private TextView termsTextView;
    private SlotMachineWheel maxWinWheel1;
    private SlotMachineWheel maxWinWheel2;
    private SlotMachineWheel maxWinWheel3;
    private SlotMachineWheel maxWinWheel4;
    private SlotMachineWheel maxWinWheel5;
    private SlotMachineWheel totalWinWheel1;
    private SlotMachineWheel totalWinWheel2;
    private SlotMachineWheel totalWinWheel3;
    private SlotMachineWheel totalWinWheel4;
    private SlotMachineWheel totalWinWheel5;
    /**
     * Bound to the auto-show setting in onViewCreated.
     */
    private SwitchCompat doNotShowSwitch;
    /**
     * Picks among equivalent stop angles and the jitter of the balance counter delays; replaced on
     * each onCreateView.
     */
    private Random random = new Random();
    /**
     * Created on a background thread by initSoundPlayer, hence volatile and checked for null at
     * every use, because a click or broadcast can arrive before the player exists.
     */
    private volatile LuckySpinSoundPlayer soundPlayer;
    private ImageButton soundToggleButton;
    /**
     * False from the start-play reply until the confirm reply; together with hasSpun it tells
     * onPause that a spin is still unconfirmed.
     */
    private boolean canSpin = true;
    /**
     * Set once a start-play reply has arrived and never cleared in this class.
     */
    private boolean hasSpun = false;

    /**
     * Builds the sound player off the main thread: the task is scheduled with no delay, and
     * shutdown still lets that already-queued task run before the executor's thread ends.
     */
    public LuckySpinFragment() {
        ScheduledExecutorService soundExecutor = Executors.newSingleThreadScheduledExecutor();
        soundExecutor.schedule(LuckySpinFragment.this::initSoundPlayer, 00, TimeUnit.MILLISECONDS);
        soundExecutor.shutdown();
    }

    /**
     * Readiness flags for the ten counter wheels, indexes 0 to 4 for the maximum-win row and 5 to
     * 9 for the balance row; they start true and the markXReady callbacks set them true, and
     * allCountersReady gates clicks and counter updates on these values.
     */
    private final boolean[] countersFinished = new boolean[]{true, true, true, true, true, true, true, true, true, true};
    /**
     * Set by the status receiver shortly after a status arrives and cleared in onPause; while it
     * is false, updateCounters returns at once.
     */
    private boolean viewInitiated;
    /**
     * True only when the last initCounterWheels pass could create every wheel that was missing.
     */
    private boolean countersInitialised;
    /**
     * Main-thread handler for the staggered counter scrolls; it is reused so that a new update can
     * drop the scrolls still pending from the previous one.
     */
    private Handler counterHandler;
    /**
     * Checked on every animation frame; when true the spin animation is cancelled and the wheel is
     * drawn at 0 degrees. Set 500 ms after onStop, cleared in onStart and at the start of each
     * spin.
     */
    private boolean spinCancelled;
    /**
     * Highest 30 degree step that has already played the tick sound in the current spin; reset to
     * -1 before each spin so that step 0 also ticks.
     */
    private int lastStepIndex;
    /**
     * Re-reads the balance and scrolls the counters whenever a credit balance request finishes.
     */
    private final BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCounters();
        }
    };
    /**
     * Handles the casino status reply: stores the price, maximum win and labels, updates the cost
     * text, builds any missing counter wheels and refreshes the sound icon.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        // Opens the gate in updateCounters and runs the first counter refresh with the new status
        // values.
        private void markViewInitiated() {
            viewInitiated = true;
            refreshCounters();
        }

        // Enables the button only while the activity is in the foreground and the fragment is
        // neither detached nor being removed, so a late post after leaving the screen changes
        // nothing.
        private void enableStartButtonIfActive() {
            if (startGameButton != null && MainActivity.getInstance().isInForeground() &&
                    !isDetached() && !isRemoving()) {
                startGameButton.setAllColors(MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_background_color_enabled, null), 0, MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_shadow_color, null), MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_ripple_color, null));
                startGameButton.setEnabled(true);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable serializable = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            // A broadcast on this action with any other payload type leaves the fragment
            // untouched.
            if (serializable instanceof CasinoGetStatusResponse) {
                CasinoGetStatusResponse response = (CasinoGetStatusResponse) serializable;
                spinCost = response.getPrice();
                maxWinCredits = response.getMax_win();
                wheelLabels = response.getLabels();
                // Must run after spinCost is set, because with spinCost at -1 it would skip the
                // cost text.
                LuckySpinFragment.this.setFreeGameState(response.isFree_game());
                initCounterWheels();
                postSoundStateUpdate();
                // Both steps are posted to the view's queue: the counters refresh 1 ms later,
                // after this broadcast has returned, and the button is enabled after 750 ms.
                rootView.postDelayed(this::markViewInitiated, 1);
                rootView.postDelayed(this::enableStartButtonIfActive, 750);
            }
        }

    };
    /**
     * Handles the reply to startCasinoPlay: marks the game as unconfirmed, takes the cost from the
     * reply and starts the wheel 300 ms later.
     */
    private final BroadcastReceiver startPlayReceiver = new BroadcastReceiver() {
        private void startSpin(CasinoPostStartPlayResponse response) {
            startSpinAnimation(response);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable serializable = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            if (serializable != null && serializable instanceof CasinoPostStartPlayResponse) {
                CasinoPostStartPlayResponse response = (CasinoPostStartPlayResponse) serializable;
                // canSpin false with hasSpun true marks a spin that onPause still has to confirm
                // if the fragment pauses before the animation ends.
                canSpin = false;
                hasSpun = true;
                spinCost = response.getCost();
                // Re-reads the balance and scrolls the counters to it before the wheel starts.
                refreshCounters();
                if (rootView != null) {
                    // After a free game the wheel's c method is called with its current rotation
                    // and 300, the same delay that is used before the spin starts below.
                    if (spinWheel.getLastGameWasFreeGame()) {
                        spinWheel.c(spinWheel.getRotation(), 300);
                    }
                    rootView.postDelayed(() -> startSpin(response), 300);
                }
            }
        }
    };

    /**
     * Handles the confirmation reply; the start button is re-enabled after a delay that grows when
     * offline, on low-memory devices and for larger wins.
     */
    private final BroadcastReceiver confirmPlayReceiver = new BroadcastReceiver() {
        private void enableStartButton() {
            // Needs the fragment to still have a context; otherwise the delayed post leaves the
            // button as it is.
            if (startGameButton != null && LuckySpinFragment.this.getContext() != null) {
                startGameButton.setAllColors(MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_background_color_enabled, null), 0, MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_shadow_color, null), MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_ripple_color, null));
                startGameButton.setEnabled(true);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Base delay in ms: 1100 online, 2100 offline, plus 200 on a low-memory device.
            long releaseDelay = !ApiClient.getInstance().isOnline() ? 2100 : 1100;
            if (MyApplication.getInstance().isLowMemoryDevice()) {
                releaseDelay += 200;
            }

            Serializable serializable = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            if (serializable != null && serializable instanceof CasinoPostConfirmPlayResponse) {
                CasinoPostStartPlayResponse response = (CasinoPostConfirmPlayResponse) serializable;
                // Example: online on a normal device, a profit of 120 gives 1100 + 2000 = 3100 ms,
                // a profit of 30 keeps 1100, and a profit of 0 gives 0. A negative profit also
                // falls under the "less than 60" case and keeps the base delay.
                releaseDelay = response.getProfit() == 0 ? 0 : response.getProfit() < 60 ? releaseDelay : releaseDelay + 2000;
                // A new spin is allowed again, so onPause no longer confirms this game.
                canSpin = true;
                DataService dataService = DataService.getInstance();
                // Both read the result from the reply and must run before the free-game flag is
                // cleared below, because each treats a free game differently.
                applyGameResultSound(response.getResult());
                notifyWinIfAny(response.getResult());
                // post winning notification
                HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().freeCreditsResultArgs(response.getProfit());
                // Shown for every confirm reply, with the profit as its argument, including a
                // profit of 0.
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                // The next price comes from DataService's cached status, not from this reply.
                spinCost = dataService.getCasinoStatus().getPrice();
                LuckySpinFragment.this.setFreeGameState(false);
            }
            // Posted for every broadcast on this action, also when the payload is not a confirm
            // reply; in that case the base delay applies.
            startGameButton.postDelayed(this::enableStartButton, releaseDelay);
        }
    };

    /**
     * Handles failed requests: only failures of the start and confirm requests are acted on, and
     * both re-enable the start button after 5 seconds.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {

        private void enableStartButtonIfVisible() {
            // Applies the same foreground, detached and removing checks as the status receiver's
            // helper.
            if (MainActivity.getInstance().isInForeground() && !isDetached() && !isRemoving()) {
                startGameButton.setAllColors(MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_background_color_enabled, null), 0, MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_shadow_color, null), MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_ripple_color, null));
                startGameButton.setEnabled(true);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DataServiceGlobals.RequestIdentifier requestIdentifier = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
            // Without a request identifier the broadcast is ignored and the button stays as it is.
            if (requestIdentifier == null) {
                return;
            }
            switch (requestIdentifier) {
                case CasinoStart:
                    // A failed start shows no message here; it only goes on to the delayed
                    // re-enable below.
                    break;

                case CasinoConfirm:
                    // show network error
                    HttpStatus httpStatus = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");
                    HashMap<NotificationArgs, Object> args;
                    // Parsed as (status present and negative) or offline. A negative status value
                    // or no connection shows the connection-lost message and keeps the game; any
                    // other failure shows a server error and resets the casino game in
                    // DataService.
                    if (httpStatus != null && httpStatus.value() < 0 || !ApiClient.getInstance().isOnline()) {
                        args = MyNotificationManager.getInstance().getArgsFactory().connectionLostArgs();
                    } else {
                        args = MyNotificationManager.getInstance().getArgsFactory().serverErrorArgs();
                        DataService.getInstance().resetCasinoGame();
                    }
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
                    break;

                default:
                    // Errors of other requests return before the re-enable, so they never touch
                    // the button.
                    return;
            }
            startGameButton.postDelayed(this::enableStartButtonIfVisible, 5000);
        }
    };

    //region ██████████████████████████  Slot Operations - INIT  ███████████████████████████████████████████████████████████████████████████████████████████

    void setFreeGameState(boolean freeGame) {
        // The flag is stored first, so the sound and confirm choices follow it even while the
        // price is still unknown and the text below is skipped.
        freeGameActive = freeGame;
        if (spinCost < 0) {
            return;
        }
        String tR;
        // A paid game with a non-zero price shows the play-again text with the price, for example
        // a price of 5 is formatted into the string and passed through Utils.formatText; a free
        // game or a price of 0 shows the free-try text.
        if (!freeGame && spinCost != 0) {
            tR = String.format(MainActivity.getInstance().getString(R.string.freecredits_tile_button_playagain), spinCost);
            costText.setText(Utils.formatText(tR, costText.getTextSize()));
        } else {
            tR = getString(R.string.freecredits_tile_button_freetry);
            costText.setText(tR);
        }
        // The cost text starts at alpha 0 from onCreateView and fades in over 200 ms the first
        // time text is set.
        if (costText.getAlpha() == 0) {
            costText.animate().alpha(1).setDuration(200).start();
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // Sets the screen title only when the base class has created a toolbar.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.dash_freecredits_tile_header));
        }
    }

    /**
     * Writes the sound flag to the casino preferences that initSoundPlayer reads; it does nothing
     * while no user is cached, and apply stores the value asynchronously.
     */
    public static void saveSoundSetting(Context context, boolean soundOn) {
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
            return;
        }

        SharedPreferences.Editor editor = SharedPreferencesManager.casinoPrefs().edit();
        editor.putBoolean("sound_on", soundOn);
        editor.apply();
    }

    /**
     * Plays the sound for the confirmed result, which is derived from the three coil positions.
     * During a free game the 3-credit, 6-credit and no-win results all play the 10-credit sound;
     * the other wins keep their own sound.
     */
    private void applyGameResultSound(CasinoPostConfirmPlayResultContainer result) {
        SlotMachineGameResultIdentifier gameResult = SlotMachineGameResultIdentifier.fromCoilPositions(result.getCoil_one(),
                result.getCoil_two(), result.getCoil_three());
        switch (gameResult) {
            case CREDITS_WON_10:
                if (soundPlayer != null) {
                    soundPlayer.playWonSound10();
                }
                break;
            case CREDITS_WON_3:
                if (soundPlayer != null) {
                    if (freeGameActive) {
                        soundPlayer.playWonSound10();
                    } else {
                        soundPlayer.playWonSound3();
                    }
                }
                break;
            case CREDITS_WON_6:
                if (soundPlayer != null) {
                    if (freeGameActive) {
                        soundPlayer.playWonSound10();
                    } else {
                        soundPlayer.playWonSound6();
                    }
                }
                break;
            case CREDITS_WON_60:
                if (soundPlayer != null) {
                    soundPlayer.playWonSound60();
                }
                break;
            case CREDITS_WON_120:
                if (soundPlayer != null) {
                    soundPlayer.playWonSound120();
                }
                break;
            case CREDITS_WON_999:
                if (soundPlayer != null) {
                    soundPlayer.playWonSound999();
                }
                break;
            case CREDITS_WON_300:
                if (soundPlayer != null) {
                    soundPlayer.playWonSound300();
                }
                break;
            case NO_CREDITS_WON:
            default:
                if (soundPlayer != null) {
                    if (freeGameActive) {
                        soundPlayer.playWonSound10();
                    } else {
                        soundPlayer.playLostSound();
                    }
                }
                break;
        }
    }

    /**
     * Creates each of the ten counter wheels that is still null and leaves existing ones in place,
     * so it can be called repeatedly. A wheel is skipped while the fragment is detached or being
     * removed; countersInitialised then ends up false, and updateCounters calls this method again.
     * It is called from the status receiver, from updateCounters and, 50 ms after the first
     * layout, on a background thread.
     */
    void initCounterWheels() {
        Logger2.log(ClassName, "luckySpinButtonsDebug:    initCounterRecyclerViews()");
        boolean somethingRegistered = false;
        if (maxWinWheel1 == null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    initCounterRecyclerViews() - maxWinCreditsCounterWheel1 == null");
            WheelScrollListener.WheelScrollCallback callback = this::markMaxWheel1Ready;
            if (!isDetached() && !isRemoving()) {
                // Arguments are the root view, the readiness callback for index 0 of
                // countersFinished, the layout id of the wheel and a number passed as given; the
                // five maximum-win wheels get 0, 20, 40, 40 and 40.
                maxWinWheel1 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_max_win_counter_wheel1, 0);
            } else {
                somethingRegistered = true;
            }
        }

        if (maxWinWheel2 == null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    initCounterRecyclerViews() - maxWinCreditsCounterWheel2 == null");
            WheelScrollListener.WheelScrollCallback callback = this::markMaxWheel2Ready;
            if (!isDetached() && !isRemoving()) {
                maxWinWheel2 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_max_win_counter_wheel2, 20);
            } else {
                somethingRegistered = true;
            }
        }

        if (maxWinWheel3 == null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    initCounterRecyclerViews() - maxWinCreditsCounterWheel3 == null");
            WheelScrollListener.WheelScrollCallback callback = this::markMaxWheel3Ready;
            if (!isDetached() && !isRemoving()) {
                maxWinWheel3 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_max_win_counter_wheel3, 40);
            } else {
                somethingRegistered = true;
            }
        }

        if (maxWinWheel4 == null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    initCounterRecyclerViews() - maxWinCreditsCounterWheel4 == null");
            WheelScrollListener.WheelScrollCallback callback = this::markMaxWheel4Ready;
            if (!isDetached() && !isRemoving()) {
                maxWinWheel4 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_max_win_counter_wheel4, 40);
            } else {
                somethingRegistered = true;
            }
        }

        if (maxWinWheel5 == null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    initCounterRecyclerViews() - maxWinCreditsCounterWheel5 == null");
            WheelScrollListener.WheelScrollCallback callback = this::markMaxWheel5Ready;
            if (!isDetached() && !isRemoving()) {
                maxWinWheel5 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_max_win_counter_wheel5, 40);
            } else {
                somethingRegistered = true;
            }
        }

        if (totalWinWheel1 == null) {
            WheelScrollListener.WheelScrollCallback callback = this::markTotalWheel1Ready;
            if (!isDetached() && !isRemoving()) {
                // The balance row passes 60, 80, 100, 120 and 140 and reports readiness to indexes
                // 5 to 9.
                totalWinWheel1 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_total_winnings_counter_wheel1, 60);
            } else {
                somethingRegistered = true;
            }
        }

        if (totalWinWheel2 == null) {
            WheelScrollListener.WheelScrollCallback callback = this::markTotalWheel2Ready;
            if (!isDetached() && !isRemoving()) {
                totalWinWheel2 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_total_winnings_counter_wheel2, 80);
            } else {
                somethingRegistered = true;
            }
        }

        if (totalWinWheel3 == null) {
            WheelScrollListener.WheelScrollCallback callback = this::markTotalWheel3Ready;
            if (!isDetached() && !isRemoving()) {
                totalWinWheel3 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_total_winnings_counter_wheel3, 100);
            } else {
                somethingRegistered = true;
            }
        }

        if (totalWinWheel4 == null) {
            WheelScrollListener.WheelScrollCallback callback = this::markTotalWheel4Ready;
            if (!isDetached() && !isRemoving()) {
                totalWinWheel4 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_total_winnings_counter_wheel4, 120);
            } else {
                somethingRegistered = true;
            }
        }

        if (totalWinWheel5 == null) {
            WheelScrollListener.WheelScrollCallback callback = this::markTotalWheel5Ready;
            if (!isDetached() && !isRemoving()) {
                totalWinWheel5 = new SlotMachineWheel(rootView, callback, R.id.fragment_lucky_spin_total_winnings_counter_wheel5, 140);
            } else {
                somethingRegistered = true;
            }
        }

        // True only if no missing wheel had to be skipped in this pass.
        countersInitialised = !somethingRegistered;
    }

    //endregion

    //region ██████████████████████████  Counters - INIT  ███████████████████████████████████████████████████████████████████████████████████████████

    private void markMaxWheel1Ready() {
        // Callback given to the first maximum-win wheel: records the wheel as ready and redraws
        // its list; the nine other markXReady methods do the same for their own index and wheel.
        countersFinished[0] = true;
        if (maxWinWheel1 != null && maxWinWheel1.getRecyclerView() != null) {
            maxWinWheel1.getRecyclerView().invalidate();
        }
    }

    private void markMaxWheel2Ready() {
        countersFinished[1] = true;
        if (maxWinWheel2 != null && maxWinWheel2.getRecyclerView() != null) {
            maxWinWheel2.getRecyclerView().invalidate();
        }
    }

    private void markMaxWheel3Ready() {
        countersFinished[2] = true;
        if (maxWinWheel3 != null && maxWinWheel3.getRecyclerView() != null) {
            maxWinWheel3.getRecyclerView().invalidate();
        }
    }

    private void markMaxWheel4Ready() {
        countersFinished[3] = true;
        if (maxWinWheel4 != null && maxWinWheel4.getRecyclerView() != null) {
            maxWinWheel4.getRecyclerView().invalidate();
        }
    }

    private void markMaxWheel5Ready() {
        countersFinished[4] = true;
        if (maxWinWheel5 != null && maxWinWheel5.getRecyclerView() != null) {
            maxWinWheel5.getRecyclerView().invalidate();
        }
    }

    private void markTotalWheel1Ready() {
        countersFinished[5] = true;
        if (totalWinWheel1 != null && totalWinWheel1.getRecyclerView() != null) {
            totalWinWheel1.getRecyclerView().invalidate();
        }
    }

    private void markTotalWheel2Ready() {
        countersFinished[6] = true;
        if (totalWinWheel2 != null && totalWinWheel2.getRecyclerView() != null) {
            totalWinWheel2.getRecyclerView().invalidate();
        }
    }

    private void markTotalWheel3Ready() {
        countersFinished[7] = true;
        if (totalWinWheel3 != null && totalWinWheel3.getRecyclerView() != null) {
            totalWinWheel3.getRecyclerView().invalidate();
        }
    }

    private void markTotalWheel4Ready() {
        countersFinished[8] = true;
        if (totalWinWheel4 != null && totalWinWheel4.getRecyclerView() != null) {
            totalWinWheel4.getRecyclerView().invalidate();
        }
    }

    private void markTotalWheel5Ready() {
        countersFinished[9] = true;
        if (totalWinWheel5 != null && totalWinWheel5.getRecyclerView() != null) {
            totalWinWheel5.getRecyclerView().invalidate();
        }
    }

    boolean allCountersReady() {
        // Gates clicks on the start button and the scroll step of updateCounters; all ten flags
        // must be true.
        return countersFinished[0] && countersFinished[1] && countersFinished[2] && countersFinished[3] && countersFinished[4] && countersFinished[5] && countersFinished[6] && countersFinished[7] && countersFinished[8] && countersFinished[9];
    }

    //endregion

    //region ██████████████████████████  Counters - DIGIT INIT  ███████████████████████████████████████████████████████████████████████████████████████████  ███████████████████████████████████████████████████████████████████████████████████████████

    private void scrollMaxWheel1(int[] data) {
        // Scrolls the first maximum-win wheel to its digit. Each scroll method reads its own
        // position of the five-digit array, and the balance methods use positions 0 to 4 of their
        // own array. A wheel that is null when the post runs is skipped.
        if (maxWinWheel1 != null) {
            maxWinWheel1.spinToTarget(data[0], maxWinWheel1.getRowCount(), true);
        }
    }

    private void scrollMaxWheel2(int[] data) {
        if (maxWinWheel2 != null) {
            maxWinWheel2.spinToTarget(data[1], maxWinWheel2.getRowCount(), true);
        }
    }

    private void scrollMaxWheel3(int[] data) {
        if (maxWinWheel3 != null) {
            maxWinWheel3.spinToTarget(data[2], maxWinWheel3.getRowCount(), true);
        }
    }

    private void scrollMaxWheel4(int[] data) {
        if (maxWinWheel4 != null) {
            maxWinWheel4.spinToTarget(data[3], maxWinWheel4.getRowCount(), true);
        }
    }

    private void scrollMaxWheel5(int[] data) {
        if (maxWinWheel5 != null) {
            maxWinWheel5.spinToTarget(data[4], maxWinWheel5.getRowCount(), true);
        }
    }

    private void scrollTotalWheel1(int[] data) {
        if (totalWinWheel1 != null) {
            totalWinWheel1.spinToTarget(data[0], totalWinWheel1.getRowCount(), true);
        }
    }

    private void scrollTotalWheel2(int[] data) {
        if (totalWinWheel2 != null) {
            totalWinWheel2.spinToTarget(data[1], totalWinWheel2.getRowCount(), true);
        }
    }

    private void scrollTotalWheel3(int[] data) {
        if (totalWinWheel3 != null) {
            totalWinWheel3.spinToTarget(data[2], totalWinWheel3.getRowCount(), true);
        }
    }

    private void scrollTotalWheel4(int[] data) {
        if (totalWinWheel4 != null) {
            totalWinWheel4.spinToTarget(data[3], totalWinWheel4.getRowCount(), true);
        }
    }

    private void scrollTotalWheel5(int[] data) {
        if (totalWinWheel5 != null) {
            totalWinWheel5.spinToTarget(data[4], totalWinWheel5.getRowCount(), true);
        }
    }

    /**
     * Turns a count into its decimal digits, padded with leading zeros to digitsTarget entries.
     * Example: count 42 with target 5 gives [4, 2], inserts is 3, zeros go in at indexes 0, 1 and
     * 2, and the result is [0, 0, 0, 4, 2]. updateCounters keeps both counts within 0 to 99999, so
     * with a target of 5 the array has exactly five entries there.
     */
    int[] splitDigits(int count, int digitsTarget) {
        int[] result = null;
        char[] nameChars;


        nameChars = Integer.toString(count).toCharArray();
        result = new int[nameChars.length];

        for (int i = 0; i < nameChars.length; i++) {
            result[i] = Character.digit(nameChars[i], 10);
        }

        List<Integer> digitList = new ArrayList<>();
        for (int j : result) {
            digitList.add(j);
        }

        int inserts = digitsTarget - digitList.size();
        for (int i = 0; i < Math.abs(inserts); i++) {
            // Inserting at index i while i counts up places every zero in front of the first real
            // digit.
            digitList.add(i, 0);
        }
        int[] finalDigits = new int[digitList.size()];
        for (int i = 0; i < digitList.size(); i++) {
            finalDigits[i] = digitList.get(i);
        }

        return finalDigits;
    }

    //endregion

    //region ██████████████████████████ Counters  Update ███████████████████████████████████████████████████████████████████████████████████████████

    private void refreshCounters() {
        // The update variant that first re-reads the balance from DataService; it is used by the
        // receivers, by onResume and by the polling hand-off.
        Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells()");
        updateCounters(true);
    }

    private void updateCounters(boolean triggerCounterEvent) {
        // Checks the two counts, then scrolls the ten wheels to their digits. With
        // triggerCounterEvent false the balance is not re-read, which the clamping branches rely
        // on when they call this method again with a corrected value.
        Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells(" + triggerCounterEvent + ")");
        if (!viewInitiated) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells() - !initiated --> return");
            return;
        }
        DataService dataService = DataService.getInstance();

        if (triggerCounterEvent) {
            // getPendingIndex is the same value the click handler compares with spinCost.
            creditBalance = dataService.getPendingIndex();
        }

        Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells() - balanceCreditsCount = " + creditBalance + " - maxCreditsToWin = " + maxWinCredits + " - checkIfCountersFinished() = " + allCountersReady() + " - countersInitialised = " + countersInitialised);
        /* check if data is proper, else update it */
        if ((creditBalance < 0 || maxWinCredits <= 0 || creditBalance > 99999 || maxWinCredits > 99999 || !allCountersReady() || !countersInitialised)) {

            if (creditBalance < 0) {
                creditBalance = 0;
                Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells(balanceCreditsCount < 0) - requestCounterAllForUserProfile");
            } else if (maxWinCredits <= 0) {
                // A maximum win of 0 still fails the check above, so the counters stay unscrolled
                // until a status with a positive maximum win arrives.
                maxWinCredits = 0;
                Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells(maxCreditsToWin <= 0) - requestCounterAllForUserProfile");
            } else if (creditBalance > 99999) {
                creditBalance = 99999;
                Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells(balanceCreditsCount > 99999) - requestCounterAllForUserProfile");
                // The call with false keeps 99999 instead of re-reading the larger balance.
                updateCounters(false);
            } else if (maxWinCredits > 99999) {
                // Example: 123456 becomes 23456; the call below then passes the checks and keeps
                // the current balance.
                maxWinCredits = maxWinCredits % 100000;
                Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells(maxCreditsToWin > 99999) - requestCounterAllForUserProfile");
                updateCounters(false);
            } else if (!allCountersReady()) {
                Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells(!checkIfCountersFinished()) - requestCounterAllForUserProfile");

                // Polls every 50 ms on its own thread until all wheels report ready, then
                // refreshes once on the UI thread. Each call that reaches this branch starts a
                // separate scheduler.
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleAtFixedRate(() -> {
                    pollCounterStatus(scheduler);
                }, 50, 50, TimeUnit.MILLISECONDS);
            }
            return;
        }
        Logger2.log(ClassName, "luckySpinButtonsDebug:    updateCounterCells() - main part starts");

        // Both counts are within 0 to 99999 here, so each array has five digits, with index 0
        // holding the ten-thousands.
        int[] maxWheelData = splitDigits(maxWinCredits, 5);
        int[] totalWheelData = splitDigits(creditBalance, 5);
        Logger2.log(ClassName, "newPosition value: " + totalWheelData[0] + totalWheelData[1] + totalWheelData[2] + totalWheelData[3] + totalWheelData[4]);
        // Builds missing wheels before their scroll delays are read below.
        if (maxWinWheel1 == null || !countersInitialised) {
            initCounterWheels();
        }
        if (counterHandler == null) {
            counterHandler = new Handler(Looper.getMainLooper());
        } else {
            // Drops scrolls still queued from an earlier update, so only the newest digits are
            // applied.
            counterHandler.removeCallbacksAndMessages(null);
        }
        // The maximum-win wheels start 150 ms apart, from 100 to 700 ms, each plus its own
        // getScrollDelay.
        counterHandler.postDelayed(() -> scrollMaxWheel1(maxWheelData), 100 + maxWinWheel1.getScrollDelay());
        counterHandler.postDelayed(() -> scrollMaxWheel2(maxWheelData), 250 + maxWinWheel2.getScrollDelay());
        counterHandler.postDelayed(() -> scrollMaxWheel3(maxWheelData), 400 + maxWinWheel3.getScrollDelay());
        counterHandler.postDelayed(() -> scrollMaxWheel4(maxWheelData), 550 + maxWinWheel4.getScrollDelay());
        counterHandler.postDelayed(() -> scrollMaxWheel5(maxWheelData), 700 + maxWinWheel5.getScrollDelay());


        // add randomization to enhance effect
        int randomDelay = random.nextInt(70) + 30;
        // Each balance wheel gets its own delay of 30 to 99 ms, because nextInt(70) returns 0 to
        // 69, plus its getScrollDelay, so that row starts in a shuffled order within a short
        // window.
        counterHandler.postDelayed(() -> scrollTotalWheel1(totalWheelData), randomDelay + totalWinWheel1.getScrollDelay());
        randomDelay = random.nextInt(70) + 30;
        counterHandler.postDelayed(() -> scrollTotalWheel2(totalWheelData), randomDelay + totalWinWheel2.getScrollDelay());
        randomDelay = random.nextInt(70) + 30;
        counterHandler.postDelayed(() -> scrollTotalWheel3(totalWheelData), randomDelay + totalWinWheel3.getScrollDelay());
        randomDelay = random.nextInt(70) + 30;
        counterHandler.postDelayed(() -> scrollTotalWheel4(totalWheelData), randomDelay + totalWinWheel4.getScrollDelay());
        randomDelay = random.nextInt(70) + 30;
        counterHandler.postDelayed(() -> scrollTotalWheel5(totalWheelData), randomDelay + totalWinWheel5.getScrollDelay());

    }

    private void pollCounterStatus(ScheduledExecutorService scheduler) {
        // Runs on the scheduler thread every 50 ms. Exceptions are caught and reported, because
        // ScheduledExecutorService stops running a periodic task once it throws, and the failure
        // would otherwise go unseen.
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            if (allCountersReady()) {
                // The scheduler is shut down only on the UI thread, in finishCounterPolling.
                MainActivity.getInstance().runOnUiThread(() -> finishCounterPolling(scheduler));
            }
        } catch (final Throwable throwable) {
            ErrorReporter.report(throwable);
        }
    }

    private void finishCounterPolling(ScheduledExecutorService scheduler) {
        // Refreshes the counters with a freshly read balance, then stops the polling scheduler;
        // the isShutdown check means a repeated post only refreshes again.
        refreshCounters();
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    //endregion

    //region ██████████████████████████ Listeners ███████████████████████████████████████████████████████████████████████████████████████████

    private void registerListeners() {
        // Five local receivers, one for each request outcome; unregisterListeners removes the same
        // five and onPause calls it, so they are active only between onResume and onPause.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(balanceReceiver, new IntentFilter("API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(statusReceiver, new IntentFilter("NOTIF_API_GET_CASINO_STATUS_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(startPlayReceiver, new IntentFilter("NOTIF_API_POST_CASINO_START_PLAY_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(confirmPlayReceiver, new IntentFilter("NOTIF_API_POST_CASINO_PLAY_CONFIRMATION_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        // The same click listener serves the start button, the terms text and the sound toggle and
        // tells them apart by view id.
        if (startGameButton != null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    _attachListeners() - spinButtonCl has onClickListener");
            startGameButton.setOnClickListener(clickListener);
        }
        if (termsTextView != null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    _attachListeners() - termsTv has onClickListener");
            termsTextView.setOnClickListener(clickListener);
        }
        if (soundToggleButton != null) {
            soundToggleButton.setOnClickListener(clickListener);
        }
    }

    private void confirmPendingGame() {
        // Confirms the game started by the last start-play reply held in DataService. It is
        // skipped when there is no such game (id -1), when the id is 0 or less, or when its status
        // is 404; a free game uses the confirm call that also creates the daily credit. Called at
        // the end of the spin animation and from onPause.
        DataService dataService = DataService.getInstance();
        int pendingGameId = dataService.getCasinoStartPlay() != null ? dataService.getCasinoStartPlay().getId() : -1;
        if (pendingGameId > 0 && dataService.getCasinoStartPlay().getStatus() != 404) {
            if (freeGameActive) {
                dataService.confirmCasinoPlayAndCreateDailyCredit(pendingGameId);
            } else {
                dataService.confirmCasinoPlay(pendingGameId);
            }

            Logger2.log(ClassName, "bandit/conf " + pendingGameId);
        }
    }

    private void unregisterListeners() {
        // Counterpart of registerListeners: removes the five receivers and the three click
        // listeners.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(balanceReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(startPlayReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(confirmPlayReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(errorReceiver);

        if (startGameButton != null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    _attachListeners() - spinButtonCl onClickListener was detached");
            startGameButton.setOnClickListener(null);
        }
        if (termsTextView != null) {
            Logger2.log(ClassName, "luckySpinButtonsDebug:    _attachListeners() - termsTv onClickListener was detached");
            termsTextView.setOnClickListener(null);
        }
        if (soundToggleButton != null) {
            soundToggleButton.setOnClickListener(null);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.fragment_lucky_spin_start_game_button_cl) {
                Logger2.log(ClassName, "luckySpinButtonsDebug:    onClick() - spinButtonCl was clicked");

                // A click counts only while the button is enabled and every counter wheel has
                // reported ready; otherwise it is ignored.
                if (startGameButton != null && startGameButton.isEnabled() && allCountersReady()) {
                    // Plays when the balance covers the price or the game is free. Example: a
                    // balance of 4 with a price of 5 opens the buy-credits prompt unless the game
                    // is free, while a balance of 5 plays.
                    if (!(DataService.getInstance().getPendingIndex() < spinCost) || freeGameActive) {
                        // Disabling first stops repeated starts; the status, confirm or error
                        // receivers enable the button again.
                        startGameButton.setEnabled(false);
                        startGameLottie.playAnimation();
                        if (soundPlayer != null) {
                            soundPlayer.playPressedButtonSound();
                        }
                        DataService.getInstance().startCasinoPlay();
                    } else {
                        showBuyCreditsPrompt();
                    }
                }
            } else if (view.getId() == R.id.fragment_lucky_spin_terms_tv) {

                Logger2.log(ClassName, "luckySpinButtonsDebug:    onClick() - termsButton was clicked");
                // Opens the terms page at the given anchor and gives haptic feedback for the tap.
                Utils.openTermsPage("#bonus-hearts", true);
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            } else if (view.getId() == R.id.fragment_lucky_spin_toggle_sound_button_ib) {
                Logger2.log(ClassName, "luckySpinButtonsDebug:    onClick() - termsButton was clicked");
                // Flips the sound state: the icon, the stored preference and the player volume
                // change together; nothing happens until the background-created player exists.
                if (soundPlayer != null) {
                    if (soundPlayer.isVolumeOn()) {
                        soundToggleButton.setImageResource(R.drawable.ic_volume_off);
                        saveSoundSetting(MainActivity.getInstance(), false);
                        soundPlayer.setVolumeOn(false);
                    } else {
                        soundToggleButton.setImageResource(R.drawable.ic_volume_on);
                        saveSoundSetting(MainActivity.getInstance(), true);
                        soundPlayer.setVolumeOn(true);
                    }
                }
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        }
    };

    //endregion

    //region ██████████████████████████ Lifecycle ███████████████████████████████████████████████████████████████████████████████████████████

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger2.log(ClassName, "luckySpinButtonsDebug:    onCreateView()");
        setHasOptionsMenu(true);

        // Inflates a new root each time; every view looked up in it replaces the previous
        // reference.
        rootView = inflater.inflate(R.layout.fragment_lucky_spin, container, false);
        gameContainer = rootView.findViewById(R.id.fragment_lucky_spin_game_container);

        this.doNotShowSwitch = (SwitchCompat) rootView.findViewById(R.id.fragment_lucky_spin_do_not_show_switch);
        // The wheel view survives view recreation. A new one fills its container (-1 is
        // MATCH_PARENT); an existing one is first taken from its old parent, because addView
        // throws if the child already has a parent.
        if (this.spinWheel == null) {
            this.spinWheel = new LuckySpinWheelView(MyApplication.getInstance());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            this.spinWheel.setLayoutParams(layoutParams);
        } else if (this.spinWheel.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.spinWheel.getParent()).removeView(this.spinWheel);
        }
        this.gameContainer.addView(this.spinWheel);
        // Waits for the first layout, then builds the counter wheels against the laid-out views on
        // a background thread 50 ms later.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void initWheelsAfterLayout() {
                try {
                    // Runs at the lowest priority off the main thread; exceptions are reported
                    // instead of being lost with the executor thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                    if (!isDetached() && !isRemoving()) {
                        initCounterWheels();
                    }

                } catch (final Throwable throwable) {
                    ErrorReporter.report(throwable);
                }
            }

            @Override
            public void onGlobalLayout() {
                // Removed at once, so the wheels are built only after the first layout pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ScheduledExecutorService layoutExecutor = Executors.newSingleThreadScheduledExecutor();
                layoutExecutor.schedule(this::initWheelsAfterLayout, 50, TimeUnit.MILLISECONDS);
                layoutExecutor.shutdown();
            }
        });

        winIndicator = rootView.findViewById(R.id.fragment_lucky_spin_wheel_winning_indicator_iv);
        costText = rootView.findViewById(R.id.fragment_lucky_spin_cost_indicator_tv);
        startGameButton = rootView.findViewById(R.id.fragment_lucky_spin_start_game_button_cl);
        startGameLottie = rootView.findViewById(R.id.fragment_lucky_spin_start_game_button_lottie);
        // When the press animation finishes, the button takes the disabled colours with no shadow
        // while it waits for the spin result.
        startGameLottie.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                startGameButton.setAllColors(MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_background_color_disabled, null), 0, 0, MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_ripple_color, null));
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });
        termsTextView = rootView.findViewById(R.id.fragment_lucky_spin_terms_tv);
        soundToggleButton = rootView.findViewById(R.id.fragment_lucky_spin_toggle_sound_button_ib);
        // Hidden until setFreeGameState fades it in with the first cost text.
        costText.setAlpha(0);

        random = new Random();
        // Counter wheels built for an earlier view are dropped so that initCounterWheels binds new
        // ones to this rootView.
        maxWinWheel1 = null;
        maxWinWheel2 = null;
        maxWinWheel3 = null;
        maxWinWheel4 = null;
        maxWinWheel5 = null;
        totalWinWheel1 = null;
        totalWinWheel2 = null;
        totalWinWheel3 = null;
        totalWinWheel4 = null;
        totalWinWheel5 = null;


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.log(ClassName, "luckySpinButtonsDebug:    onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger2.log(ClassName, "luckySpinButtonsDebug:    onDetach()");
    }

    @Override
    public void onPause() {
        Logger2.log(ClassName, "luckySpinButtonsDebug:    onResume()");
        if (soundPlayer != null) {
            soundPlayer.release();
        }

        // A spin whose start-play reply arrived but whose confirm reply has not (canSpin false) is
        // confirmed now, rather than waiting for the animation end.
        if (!canSpin && hasSpun) {
            confirmPendingGame();
        }

        super.onPause();
        // The receivers are removed before the state is reset, so no later broadcast can refill
        // the static values.
        unregisterListeners();
        viewInitiated = false;
        countersInitialised = false;
        // Back to -1, the unknown markers that setFreeGameState and updateCounters check.
        spinCost = -1;
        creditBalance = -1;
        maxWinCredits = -1;
        freeGameActive = false;
        wheelLabels = null;

    }

    @Override
    public void onResume() {
        MainActivity.getInstance().fadeAltBottomNavigationTextViews(R.id.alt_bottom_nav_lucky_spin);
        super.onResume();
        Logger2.log(ClassName, "luckySpinButtonsDebug:    onResume()");
        // Calls setVolumeOn(true) again when the player is already on; a muted player is left as
        // it is.
        if (soundPlayer != null && soundPlayer.isVolumeOn()) {
            soundPlayer.setVolumeOn(true);
        }
        // Runs only when the activity is alive and the fragment stays attached.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            registerListeners();
            // Usually returns at once, because viewInitiated stays false until a status reply
            // arrives.
            refreshCounters();
            // With the price reset in onPause this only stores false; the cost text appears once
            // the status receiver sets the price.
            setFreeGameState(false);

            // The button starts disabled; the status receiver enables it 750 ms after the status
            // arrives.
            startGameButton.setAllColors(MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_background_color_disabled, null), 0, 0, MyApplication.getInstance().getResources().getColor(R.color.lucky_spin_start_game_button_ripple_color, null));
            startGameButton.setEnabled(false);
            costText.setText("");
            WelcomeTileController.pending = false;
            // Asks for the casino state 300 ms later, or 400 ms on a low-memory device; the reply
            // arrives through statusReceiver.
            rootView.postDelayed(DataService.getInstance()::requestCasinoState2, MyApplication.getInstance().isLowMemoryDevice() ? 400 : 300);
            ViewManager.getInstance().updateBottomNavigationVisibility(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears a cancellation left over from an earlier stop.
        spinCancelled = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger2.log(ClassName, "luckySpinButtonsDebug:    onStop()");
        // Notifications are dismissed only when the fragment is being removed, not on a plain
        // stop.
        if (isRemoving()) {
            MyNotificationManager.getInstance().dismissAll();
        }
        if (rootView != null) {
            // Half a second after the stop, any spin still running is cancelled on its next frame.
            rootView.postDelayed(this::markStopRequested, 500);
        }
    }

    private void markStopRequested() {
        spinCancelled = true;
    }

    //endregion

    //region ██████████████████████████  Slot Sounds  ███████████████████████████████████████████████████████████████████████████████████████████
    private void initSoundPlayer() {
        try {
            // Runs on the constructor's background executor at the lowest priority; sound defaults
            // to on when no setting is stored.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            // The null check keeps an existing player.
            if (soundPlayer == null) {
                soundPlayer = new LuckySpinSoundPlayer();
                SharedPreferences sharedPref = SharedPreferencesManager.casinoPrefs();
                boolean soundOn = sharedPref.getBoolean("sound_on", true);
                soundPlayer.setVolumeOn(soundOn);
            }
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable);
        }
    }

    private void postSoundStateUpdate() {
        // Posts the update to rootView's queue instead of running it inside the broadcast handler.
        rootView.post(this::updateSoundState);
    }

    private void updateSoundState() {
        if (soundPlayer != null) {
            // Enables the player and shows the icon for its current volume; nothing happens if the
            // background thread has not created the player yet.
            soundPlayer.setEnabled(true);
            boolean sound = soundPlayer.isVolumeOn();
            soundToggleButton.post(() -> setSoundIcon(sound));
        }
    }

    private void setSoundIcon(boolean sound) {
        if (sound) {
            soundToggleButton.setImageResource(R.drawable.ic_volume_on);
        } else {
            soundToggleButton.setImageResource(R.drawable.ic_volume_off);
        }
    }

//endregion

    //region ██████████████████████████  Slot Operations - MISC  ███████████████████████████████████████████████████████████████████████████████████████████

    private void startSpinAnimation(CasinoPostStartPlayResponse response) {
        // Turns the start-play result into a stop angle on the wheel, spins three full turns plus
        // that angle over 6 seconds, and confirms the game when the animation ends.
        int stopPositionWheel1 = response.getResult().getCoil_one();
        int stopPositionWheel2 = response.getResult().getCoil_two();
        int stopPositionWheel3 = response.getResult().getCoil_three();
        Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | stopPositionWheel1 = " + stopPositionWheel1 + " | stopPositionWheel2 = " + stopPositionWheel2 + " | stopPositionWheel3 = " + stopPositionWheel3);
        int targetDegrees;
        // Each result maps to fixed angles in 30 degree steps, and results with more than one
        // matching angle pick one at random. Example: a 3-credit result picks 0, 90 or 240.
        switch (SlotMachineGameResultIdentifier.fromCoilPositions(stopPositionWheel1, stopPositionWheel2, stopPositionWheel3)) {
            case CREDITS_WON_10:
                targetDegrees = 150;
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 10 credits, matching degrees are 150");
                break;
            case CREDITS_WON_3:
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 3 credits, matching degrees are 0, 90, 240");
                int[] legOf3 = {0, 90, 240};
                targetDegrees = legOf3[random.nextInt(3)];
                break;
            case CREDITS_WON_6:
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 6 credits, matching degrees are 270");
                targetDegrees = 270;
                break;
            case CREDITS_WON_60:
                targetDegrees = 300;
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 60 credits, matching degrees are 300");
                break;
            case CREDITS_WON_120:
                targetDegrees = 120;
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 120 credits, matching degrees are 120");
                break;
            case CREDITS_WON_300:
                targetDegrees = 210;
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 300 credits, matching degrees are 210");
                break;
            case CREDITS_WON_999:
                targetDegrees = 30;
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 999 credits, matching degrees are 30");
                break;
            case NO_CREDITS_WON:
            default:
                Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | user has won 0 credits, matching degrees are 30, 180, 300");
                // A result with no win stops at 60, 180 or 330, chosen at random.
                int[] willDoOk = {60, 180, 330};
                targetDegrees = willDoOk[random.nextInt(3)];
        }
        if (spinWheel != null) {
            // Three full turns come before the target angle.
            int spins = 3;


            lastStepIndex = -1;
            int fullRotations = 360 * spins;
            // Example: a target of 300 gives 300 + 1080 = 1380 degrees, and the animation runs
            // from the current rotation to 1380.
            int spinningDegrees = targetDegrees + fullRotations;
            final float currentRotation = spinWheel.getRotation();
            Logger2.log(ClassName, "luckySpinWinningsDebug:    setupAndStartSpinningAnimation() | currentRotation = " + currentRotation + " | targetDegrees = " + targetDegrees + " | spinningDegrees = " + spinningDegrees);
            spinCancelled = false;

            // Held in a one-element array so that the update listener can reach the animator it is
            // attached to and cancel it.
            final ValueAnimator[] valueAnimator = new ValueAnimator[1];
            valueAnimator[0] = new ValueAnimator();
            valueAnimator[0].setFloatValues(currentRotation, spinningDegrees);
            valueAnimator[0].setDuration(6000);
            valueAnimator[0].setInterpolator(new WheelInterpolator());
            valueAnimator[0].addUpdateListener(animation -> onSpinFrame(valueAnimator[0], animation));

            int finalTargetDegrees = targetDegrees;
            valueAnimator[0].addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    Logger2.log(ClassName, "luckySpinWinningsDebug:    onAnimationEnd() | setting rotation to targetDegrees (" + finalTargetDegrees + ")");
                    // The rotation is set back to the plain target, for example 1380 becomes 300,
                    // which shows the same position and keeps the next spin's start value small.
                    spinWheel.setRotation(finalTargetDegrees);
                    // Confirms the game in DataService; its reply comes back through
                    // confirmPlayReceiver.
                    confirmPendingGame();
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                    // onAnimationEnd follows a cancel and runs the end handling.
                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            });
            if (soundPlayer != null) {
                soundPlayer.playSpinningWheelSound();
            }
            // The ticking and the indicator motion come from onSpinFrame on every frame.
            valueAnimator[0].start();
            if (freeGameActive) {
                // For a free game the wheel's b method gets the target 3 seconds into the 6 second
                // spin.
                spinWheel.postDelayed(() -> settleWheelAt(finalTargetDegrees), 3000);
            }
        }
    }

    /**
     * Per-frame update listener: turns the wheel to the animated angle, and within each 30 degree
     * step tilts the win indicator and plays one tick.
     */
    private void onSpinFrame(ValueAnimator animator, ValueAnimator animation) {
        // spinCancelled is set half a second after onStop. Cancelling also calls the listener's
        // onAnimationEnd, which runs the same end handling as a normal finish, including the
        // confirmation of the pending game.
        if (spinCancelled) {
            animator.cancel();
        }
        // A cancelled spin draws the wheel at 0 degrees for this frame.
        float animatedValue = spinCancelled ? 0 : (float) animation.getAnimatedValue();
        // Splits the angle into 30 degree steps. Example: 735 gives step 24 with 15 degrees into
        // it, which lies in the 14.8 to 15.5 band, so the indicator is set to 320.
        int stepIndex = (int) (animatedValue / 30);
        float stepProgress = animatedValue % 30;
        // the indicator is deflected while a peg of the 30 degree segment passes it
        float indicatorAdjustment = 0f;
        // Between 12.8 and 21 degrees into a step the indicator is tilted and the tick plays once
        // for that step; outside this window the indicator returns to 0.
        if (stepProgress > 12.8f && stepProgress < 21f) {
            // Steps only count upward, so a step ticks once even when several frames fall inside
            // its window.
            if (stepIndex > lastStepIndex) {
                lastStepIndex = stepIndex;
                if (soundPlayer != null) {
                    soundPlayer.playStoppingWheelSound();
                }
            }
            // Rotations near 360 are small tilts: the tilt grows from 355 down to 300 as the step
            // goes from 12.8 to 19.5 degrees, then swings back through 305, 315 and 340 by 21
            // degrees.
            if (stepProgress < 19.5f) {
                if (stepProgress > 17f) {
                    indicatorAdjustment = 300f;
                } else if (stepProgress > 15.5f) {
                    indicatorAdjustment = 310f;
                } else if (stepProgress > 14.8f) {
                    indicatorAdjustment = 320f;
                } else if (stepProgress > 14.3f) {
                    indicatorAdjustment = 330f;
                } else if (stepProgress > 13.8f) {
                    indicatorAdjustment = 340f;
                } else if (stepProgress > 13.3f) {
                    indicatorAdjustment = 350f;
                } else {
                    indicatorAdjustment = 355f;
                }
            } else if (stepProgress < 20f) {
                indicatorAdjustment = 305f;
            } else if (stepProgress < 20.5f) {
                indicatorAdjustment = 315f;
            } else {
                indicatorAdjustment = 340f;
            }
        }
        winIndicator.setRotation(indicatorAdjustment);
        spinWheel.setRotation(animatedValue);
    }

    private void settleWheelAt(int finalTargetDegrees) {
        // Calls the wheel's b method with the target angle; it is reached only for free games.
        spinWheel.b(finalTargetDegrees);
    }

    private void showBuyCreditsPrompt() {
        // The notification carries openBuyCreditsPage as its action for a user whose balance does
        // not cover a paid spin.
        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().noCreditsCasinoPackArgs(LuckySpinFragment::openBuyCreditsPage);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);

    }

    private void notifyWinIfAny(CasinoPostConfirmPlayResultContainer result) {
        SlotMachineGameResultIdentifier gameResult = SlotMachineGameResultIdentifier.fromCoilPositions(result.getCoil_one(),
                result.getCoil_two(), result.getCoil_three());
        // Heart rain plays for every win and for every free game, even one with no win.
        if (gameResult != SlotMachineGameResultIdentifier.NO_CREDITS_WON || freeGameActive) {
            HeartRainEffect.getInstance().startRain(MainActivity.getInstance());
        }
    }

    private static void openBuyCreditsPage() {
        // Static, so the method reference handed to the notification does not capture this
        // fragment.
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
    }

    private static void onSoundSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the new state of the switch wired up in onViewCreated through
        // Utils.updateAutoShowCasino, with the flags false and true instead of the true and false
        // used there.
        Utils.updateAutoShowCasino(false, true, isChecked);
        buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
//endregion

    public static class WheelInterpolator extends BaseInterpolator {

        /**
         * Maps the elapsed fraction r, from 0 to 1, to the fraction of the rotation done.
         */
        @Override
        public float getInterpolation(float r) {
            // fast start, then decelerate
            if (r < 0.08f) {
                // Cubic start up to 8% of the time: at r 0.08 this gives 0.000512 × 200.464, about
                // 0.103, close to the 0.104 that the second curve gives there, so the curve barely
                // jumps at the joint.
                return (float) Math.pow(r, 3) * 200.464f;
            } else if (r == 1) {
                return 1f;
            } else {
                // Quintic ease-out around 1.325: at r 0.5 it returns about 0.887, so most of the
                // rotation is done in the first half. Beyond about r 0.9935 the curve exceeds 1,
                // and Math.min holds it at 1.
                return Math.min(1f, (float) Math.pow((r - 1.325f), 5) * 0.3f + 1.0012f);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the stored auto-show setting and passes it to Utils.updateAutoShowCasino with the
        // flags true and false.
        boolean shouldAutoShowCasino = SharedPreferencesManager.getInstance().shouldAutoShowCasino(SharedPreferencesManager.casinoPrefs());
        Utils.updateAutoShowCasino(true, false, shouldAutoShowCasino);
        // The switch is set before its listener is attached, so this initial value does not
        // trigger onSoundSwitchChanged.
        doNotShowSwitch.setChecked(shouldAutoShowCasino);
        doNotShowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundSwitchChanged(buttonView, isChecked));
    }
}
