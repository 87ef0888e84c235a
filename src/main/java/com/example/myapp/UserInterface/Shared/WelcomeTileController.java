/*
 * Shows a welcome panel inside a given container and hides it again with animations. The first
 * show() inflates either a sheet or a tile layout, sets up a vertical conversations list, the
 * button handlers and a container click handler, and adds the view to the container. Later show()
 * calls reuse that view, rebind the confirm handler and animate the container back in. Hiding
 * slides the container down by its own height while fading it out, and a shared listener sets it
 * GONE once that animation ends or is cancelled.
 */
package com.example.myapp.UserInterface.Shared;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MyApplication;

import app.ui.adapter.ConversationsListAdapter;
import app.ui.dividers.ConversationsListItemDecoration;

import dating.tindoo.app.R;

public class WelcomeTileController {
    /**
     * show() sets isShown to true on every call, and nothing in this class sets it back to false.
     */
    public static boolean pending, isShown;

    private final ViewGroup container;
    private View tileView;
    private MyRecyclerView recyclerView;
    private ConversationsListAdapter adapter;
    private Runnable onConfirm;
    /**
     * Holds the sheet flag from the first show(), so confirm handlers bound on later calls keep
     * that first layout's hide-on-confirm choice, whatever flag those calls pass.
     */
    private boolean sheetLayout;

    public WelcomeTileController(@NonNull final ViewGroup container) {
        this.container = container;
    }

    private void onConfirmClicked(final Button button, final boolean animateHide, final View v) {
        // Detaching the listener first makes a second tap do nothing, so the preference write and
        // onConfirm run at most once per show().
        button.setOnClickListener(null);
        SharedPreferencesManager.getInstance().setShouldShowWelcomeTile(false);

        // Posting the callback runs it on a later pass of the UI thread, after this handler has
        // returned and any hide animation has started.
        final Runnable onConfirm = this.onConfirm;
        if (onConfirm != null) {
            v.post(onConfirm);
        }

        if (animateHide) {
            animateHide(true);
        }

        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Unlike confirm, this leaves the welcome preference unchanged and keeps its listener, so the
     * same back handler works on every later show().
     */
    private void onBackClicked(final boolean animateHide, final View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        if (animateHide) {
            animateHide(true);
        }
    }

    /**
     * An empty handler still makes the container consume taps, so they don't fall through to the
     * views beneath the panel.
     */
    private static void onContainerClicked(final View v) {
        // This is just to catch container clicks if a welcome sheet is currently displayed
    }

    /**
     * Undoes animateHide: translation returns to 0 and alpha to 1 after a 150 ms delay over 180
     * ms. setListener(null) removes hideListener, so the end of this animation does not set the
     * container to GONE.
     */
    private void showTile() {
        container.animate()
                .translationY(0)
                .alpha(1f)
                .setStartDelay(150)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator(2.0f))
                .setListener(null)
                .start();
    }

    public View getContainer() {
        return container;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyAdapterChanged() {
        // Both stay null until the first show() call, so calling this earlier does nothing.
        if (recyclerView != null && adapter != null) {
            adapter.refreshList();
        }
    }

    /**
     * The sheet flag only matters on the first call: it picks the layout and the hide-on-click
     * behavior. Later calls with sheet true refresh the list and animate back in; later calls with
     * sheet false animate back in without refreshing the list.
     */
    public void show(final Runnable onConfirm, final boolean sheet) {
        isShown = true;
        this.onConfirm = onConfirm;

        if (tileView == null) {
            sheetLayout = sheet;
            // The layout is inflated with no parent, so the root's layout attributes are not
            // applied; the container's default params apply when the view is added below.
            tileView = sheet ? LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.welcome_sheet, null) : LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.fragment_main_welcome_tile, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Shadow colors can only be set from API 28 on
                tileView.setOutlineSpotShadowColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.elevation_subtle_color));
                tileView.setOutlineAmbientShadowColor(ContextCompat.getColor(MyApplication.getInstance(), R.color.elevation_subtle_color));
            }

            recyclerView = tileView.findViewById(R.id.mainfragment_rv_welcome_tile_recyclerview);
            recyclerView.setHasFixedSize(false);

            if (sheet) {
                recyclerView.setIndicators(R.id.mainfragment_welcome_scroll_indicator_top, R.id.mainfragment_welcome_scroll_indicator_bottom);
                recyclerView.attachScrollListener();
            }

            final MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(MyApplication.getInstance(), RecyclerView.VERTICAL, false);
            recyclerView.addItemDecoration(new ConversationsListItemDecoration(MyApplication.getInstance(), 0));
            layoutManager.setAutoMeasureEnabled(true);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new ConversationsListAdapter(MyApplication.getInstance(), false, 0, false, null, false, null, true, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                adapter.setSkipHardwareBitmap(true);
            }
            recyclerView.setAdapter(adapter);

            final Button confirmButton = tileView.findViewById(R.id.mainfragment_tv_welcome_tile_confirm_button);
            confirmButton.setOnClickListener(v -> onConfirmClicked(confirmButton, sheet, v));

            tileView.findViewById(R.id.mainfragment_tv_welcome_tile_back_button).setOnClickListener(v -> onBackClicked(sheet, v));

            container.setOnClickListener(WelcomeTileController::onContainerClicked);

            if (sheet) { // Scroll the RecyclerView to force-display the scroll indicators once the size of the RecyclerView has been computed
                recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Early layout passes can report zero height. The listener removes itself
                        // on the first nonzero height, so the one-pixel, one-millisecond scroll
                        // happens only once.
                        if (recyclerView.getHeight() > 0) {
                            recyclerView.removeOnLayoutChangeListener(this);
                            recyclerView.smoothScrollBy(0, 1, null, 1);
                        }
                    }
                });
            }

            // The view is added only once, because on later calls tileView is already non-null.
            container.addView(tileView);

        } else {
            final Button confirmButton = tileView.findViewById(R.id.mainfragment_tv_welcome_tile_confirm_button);
            // Rebinding is required here because onConfirmClicked removed the previous listener
            // after the last confirm.
            confirmButton.setOnClickListener(v -> onConfirmClicked(confirmButton, sheetLayout, v));
            if (sheet) {
                notifyAdapterChanged();
            }
            showTile();
        }

        // Both branches need this line, because a finished hide leaves the container GONE.
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the slow path, with a 550 ms delay instead of 150 ms.
     */
    public void hide() {
        animateHide(false);
    }

    private final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(@NonNull Animator animation) {

        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            if (container.getVisibility() != View.GONE) {
                // Posting defers the visibility change until after the animator's callback has
                // returned.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        container.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void onAnimationCancel(@NonNull Animator animation) {
            // A cancelled hide ends the same way as a finished one, with the container set to
            // GONE.
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animation) {

        }
    };

    public void animateHide(final boolean fast) {
        // For example, a 400 px tall container slides to translationY 400 and fades to alpha 0. A
        // fast hide finishes about 150 + 180 = 330 ms after the call, a slow one about 550 + 180 =
        // 730 ms.
        final long delay = fast ? 150 : 550;
        container.animate()
                .translationY(container.getHeight())
                .alpha(0f)
                .setStartDelay(delay)
                .setDuration(180)
                .setInterpolator(new AccelerateInterpolator(2.0f))
                .setListener(hideListener)
                .start();
    }
}
