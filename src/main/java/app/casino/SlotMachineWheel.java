/*
 * Drives one slot-machine reel: a RecyclerView whose items show the digits 0–9 over and over. The
 * constructor sets the shared item count, keeps the outer callback and builds a custom layout
 * manager, adapter and WheelScrollListener. The RecyclerView setup itself is posted delay / 8 ms
 * later. spinToTarget works out a position that shows the wanted digit and scrolls there. When
 * scrolling stops, WheelScrollListener calls onScrollIdle here, which snaps to that position,
 * clears the rolling flag and, from the second idle event on, tells the outer callback one second
 * after the last event.
 */
package app.casino;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.SlotMachine.SlotMachineSliderLayoutManager;

import dating.tindoo.app.R;

import app.util.Logger2;
import app.util.Utils;

public class SlotMachineWheel implements WheelScrollListener.WheelScrollCallback {
    /**
     * Static, so every wheel shares these values; initTotalItems derives totalItemCount from them.
     */
    public static int rowCount = 2;

    public static int itemsPerRound = 10;
    /**
     * Static and shared by every adapter, and each constructor overwrites it. With the defaults: 2
     * rows × 2 × 10 = 40 items.
     */
    static int totalItemCount;
    WheelScrollListener.WheelScrollCallback callback;
    // let me start with a RecyclerView
    private RecyclerView recyclerView;
    // Here I am going to define the layout manager of the RecyclerView
    // We will use the special layout manager to make a wheel
    SlotMachineSliderLayoutManager layoutManager;
    // Handler class to schedule some task in future
    private Handler handler;
    boolean unusedFlag = false;

    int pendingTargetId = -1;

    /**
     * Starts false and is only ever set to true, by spinToTarget. getScrollDelay therefore reports
     * 500 until the first spin and 0 afterwards.
     */
    private boolean skipScrollDelay = false;
    private boolean rolling = false;
    /**
     * Last position chosen by spinToTarget, and -1 before any spin. onScrollIdle snaps back to it,
     * and a spin that works out to the same position is ignored.
     */
    int targetPosition = -1;

    public SlotMachineWheel(View fragmentContainerView, WheelScrollListener.WheelScrollCallback wheelScrollCallback, int recyclerViewID, int delay) {

        // Initialize total wheel counter items
        initTotalItems(rowCount, null);

        callback = wheelScrollCallback;

        setupRecyclerView(fragmentContainerView, recyclerViewID, delay);
    }

    private void setupRecyclerView(View fragmentContainerView, int recyclerViewID, int delay) {
        if (fragmentContainerView == null)
            return;

        // getting the recyclerView by its id
        recyclerView = fragmentContainerView.findViewById(recyclerViewID);

        // intercepting every touch event so the user cannot scroll the wheel
        RecyclerView.SimpleOnItemTouchListener simpleOnItemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return true;
            }
        };

        // creating our custom, magic layout manager
        layoutManager = new SlotMachineSliderLayoutManager(MyApplication.getInstance(), 1, false, true, 120f, 1.7f, rowCount, recyclerView);


        // Like we do in the normal RecyclerView
        WheelAdapter wheelAdapter = new WheelAdapter(rowCount);
        // RecyclerView throws if stable ids are switched on after observers have registered, which
        // happens once the adapter is attached. This adapter is newly created, so the call goes
        // through.
        if (!wheelAdapter.hasObservers()) {
            wheelAdapter.setHasStableIds(true);
        }

        WheelScrollListener wheelScrollListener = new WheelScrollListener(this);
        Drawable wheelFrame = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.wheel_frame);

        // Setup is deferred: with delay 800, the RecyclerView is configured 100 ms later (integer
        // division). Until then it has no layout manager or adapter.
        recyclerView.postDelayed(() -> configureRecyclerView(simpleOnItemTouchListener, wheelAdapter, wheelScrollListener, wheelFrame), (delay / 8));
    }

    private void resetScroll() {
        recyclerView.scrollToPosition(0);
    }

    private void configureRecyclerView(RecyclerView.SimpleOnItemTouchListener simpleOnItemTouchListener, WheelAdapter wheelAdapter, WheelScrollListener wheelScrollListener, Drawable wheelFrame) {
        if (Utils.isLegacyDevice()) {
            recyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            recyclerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.addOnItemTouchListener(simpleOnItemTouchListener);
        // The layout manager is attached before the adapter, so the first layout pass after
        // setAdapter already uses the wheel layout.
        recyclerView.setLayoutManager(layoutManager);

        // setting the adapter to the RecyclerView
        recyclerView.setAdapter(wheelAdapter);
        recyclerView.addOnScrollListener(wheelScrollListener);

        // With post we can make sure that, after we setup our recyclerview, set a default position or offset manually
        // It is just going to make sure it is going to execute when recycler view setup is done

        recyclerView.post(this::resetScroll);
    }

    // Adapter class for RecyclerView
    static class WheelAdapter extends RecyclerView.Adapter<WheelAdapter.CounterViewHolder> {
        int itemRepeat;

        public WheelAdapter(int itemRepeat) {
            this.itemRepeat = itemRepeat;
        }

        // CounterViewHolder it is a simple TextView that shows Integer counter
        public static class CounterViewHolder extends RecyclerView.ViewHolder {
            TextView counterText;

            public CounterViewHolder(View itemView) {
                super(itemView);
                counterText = (TextView) itemView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CounterViewHolder holder, int position) {
            // Each item shows its position modulo 10, so 40 items run through 0..9 four times; for
            // example, position 13 shows 3.
            holder.counterText.setText(String.valueOf(position % itemsPerRound));
        }

        @NonNull
        @Override
        public CounterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.slot_machine_counter_item_layout, parent, false);
            CounterViewHolder vh = new CounterViewHolder(view);
            return vh;
        }

        @Override
        public int getItemCount() {
            // Reads the static count, so every adapter's size changes whenever any wheel calls
            // initTotalItems.
            return totalItemCount;
        }

        //for getting stable id we return the item position
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private void notifyRollEnd() {
        callback.onScrollIdle();
    }

    @Override
    public void onScrollIdle() {
        if (recyclerView == null) {
            return;
        }

        // A finished spin is re-placed with a direct jump to targetPosition, so the reel rests
        // exactly on the chosen item.
        if (rolling) {
            recyclerView.scrollToPosition(targetPosition);
            Logger2.debug("CustomScrollListenerForSlotMachineWheel", "rolling end. newPosition end: " + targetPosition);
        }

        setRolling(false);

        // The first idle event only creates the handler and marks the layout manager ready,
        // without telling the outer callback. Each later event cancels any pending notice and
        // posts a new one. Idle events less than a second apart therefore give a single
        // onScrollIdle on the outer callback, 1000 ms after the last.
        if (handler == null) {
            // The no-argument Handler binds to the calling thread's Looper.
            handler = new Handler();
            if (this.layoutManager != null) {
                this.layoutManager.setReady(true);
            }
        }
        else {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> notifyRollEnd(), 1000);
        }
    }

    long getScrollDelay() {
        return (skipScrollDelay ? 0 : 500);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getRowCount() {
        return rowCount;
    }

    void initTotalItems(int rows, SlotMachineFragment.SlotMachineListener slotMachineListener) {
        // Two items per row per round of ten digits: rows 2 gives 2 × 2 × 10 = 40.
        totalItemCount = (rows * 2 * itemsPerRound);
    }

    public boolean setRolling(boolean rolling) {
        return (this.rolling = rolling);
    }

    void spinToTarget(int targetId, int rounds, boolean animated) {
        if (recyclerView == null)
            return;

        // Finds a position whose digit is targetId. For rounds 4 and targetId 3: 4 / 2 × 10 = 20,
        // minus (10 - 3) = 7, gives 13, which shows 3. rounds / 2 is integer division, so 4 and 5
        // give the same position. The digit matches only when rounds / 2 × 10 ≥ 10 - targetId;
        // rounds 0 or 1 mirror it (targetId 3 gives 7). With 40 items, rounds up to 9 keep digits
        // 0..9 inside the list, while rounds 10 already reaches 40 + targetId.
        int newPosition = Math.abs((rounds / 2 * 10) - (10 - targetId));

        // A repeat of the last position returns before any state is touched, so rolling keeps its
        // value.
        if (newPosition == targetPosition)
            return;

        targetPosition = newPosition;

        Logger2.debug("CustomScrollListenerForSlotMachineWheel", "target_item_id: " + targetId + " rounds: " + rounds + " newPosition: " + newPosition);

        if (rolling) {
            Logger2.debug("CustomScrollListenerForSlotMachineWheel", "rolling");
        }
        // An animated spin scrolls through the items and is finished by onScrollIdle; otherwise
        // the list jumps straight there.
        if (animated) {
            recyclerView.smoothScrollToPosition(newPosition);
            pendingTargetId = targetId;
        }
        else recyclerView.scrollToPosition(newPosition);

        skipScrollDelay = true;
        // Set after the scroll is started, so the next onScrollIdle snaps to targetPosition and
        // clears the flag.
        rolling = true;
    }
}
