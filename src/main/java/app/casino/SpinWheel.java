package app.casino;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.MyApplication;
import com.example.myapp.Shared.SlotMachine.SlotMachineSliderLayoutManager;
import com.example.myapp.UserInterface.SlotMachineMedia;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger2;

/**
 * One reel of the slot machine: a RecyclerView of symbols repeating the server's label strip. The
 * user can't scroll it; it is driven by startSpin and rollTo and reports to callback when it has
 * stopped with a symbol in the middle row.
 */
public class SpinWheel implements WheelScrollListener.WheelScrollCallback {

    /**
     * How often the label strip repeats; enough for many spins in one direction.
     */
    private static final int STRIP_REPEATS = 200;
    /**
     * Rows visible on a reel; the middle one is the result row.
     */
    private static final int VISIBLE_ROWS = 3;

    private static final List<SpinWheel> wheels = new ArrayList<>();

    private final int recyclerViewId;
    private final int[] labels;
    private final WheelScrollListener.WheelScrollCallback callback;
    private RecyclerView recyclerView;
    private int currentPosition;
    private boolean spinning = false;

    public SpinWheel(View fragmentContainerView, WheelScrollListener.WheelScrollCallback wheelScrollCallback, int recyclerViewId, int[] labels) {
        this.recyclerViewId = recyclerViewId;
        this.labels = labels != null && labels.length > 0 ? labels : new int[]{0, 1, 2, 3, 4};
        this.callback = wheelScrollCallback;

        synchronized (wheels) {
            // A recreated fragment builds its reels again; the old wheel with the same view id goes.
            for (int i = wheels.size() - 1; i >= 0; i--) {
                if (wheels.get(i).recyclerViewId == recyclerViewId) {
                    wheels.remove(i);
                }
            }
            wheels.add(this);
        }

        if (fragmentContainerView == null) {
            return;
        }
        recyclerView = fragmentContainerView.findViewById(recyclerViewId);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return true;
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new SlotMachineSliderLayoutManager(MyApplication.getInstance(), LinearLayoutManager.VERTICAL, false, true, 60f, 1.7f, VISIBLE_ROWS, recyclerView));
        recyclerView.setAdapter(new SymbolAdapter());
        recyclerView.addOnScrollListener(new WheelScrollListener(this));

        // Starts in the middle of the strip, so the reel can move either way.
        currentPosition = (STRIP_REPEATS / 2) * this.labels.length;
        showAt(currentPosition);
    }

    /**
     * Moves every reel back to the middle of its strip and clears a spin that never reported its
     * end.
     */
    public static void resetWheels() {
        synchronized (wheels) {
            for (SpinWheel wheel : wheels) {
                wheel.spinning = false;
                wheel.currentPosition = (STRIP_REPEATS / 2) * wheel.labels.length + wheel.indexInStrip(wheel.currentPosition);
                wheel.showAt(wheel.currentPosition);
            }
        }
    }

    public View getView() {
        return recyclerView;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public boolean isSpinning() {
        return spinning;
    }

    /**
     * Spins the reel through the given number of full strips and stops on the symbol targetId.
     */
    public void startSpin(int targetId, int rounds) {
        rollTo(targetId, currentPosition + Math.max(0, rounds - 1) * labels.length, true);
    }

    /**
     * Rolls forward from fromPosition by at least one full strip and stops on the next row showing
     * targetId. An id missing from the strip stops one strip further on.
     */
    public void rollTo(int targetId, int fromPosition, boolean animated) {
        if (recyclerView == null) {
            return;
        }
        int target = fromPosition + labels.length;
        for (int i = 1; i <= labels.length; i++) {
            if (labels[indexInStrip(target + i)] == targetId) {
                target = target + i;
                break;
            }
        }
        int itemCount = labels.length * STRIP_REPEATS;
        if (target >= itemCount - VISIBLE_ROWS) {
            // Near the end of the strip: jump back by whole strips, which shows the same symbols.
            int back = ((target - itemCount / 2) / labels.length) * labels.length;
            fromPosition -= back;
            target -= back;
            showAt(fromPosition);
        }
        Logger2.debug("SpinWheel", "rollTo targetId: " + targetId + " from: " + fromPosition + " to: " + target);
        currentPosition = target;
        if (animated) {
            spinning = true;
            recyclerView.smoothScrollToPosition(target);
        } else {
            showAt(target);
            if (callback != null) {
                callback.onScrollIdle();
            }
        }
    }

    @Override
    public void onScrollIdle() {
        if (!spinning) {
            return;
        }
        spinning = false;
        // Snaps exactly onto the result row, in case the scroll stopped a few pixels off.
        showAt(currentPosition);
        if (callback != null) {
            callback.onScrollIdle();
        }
    }

    private int indexInStrip(int position) {
        return ((position % labels.length) + labels.length) % labels.length;
    }

    /**
     * Shows the row at position in the middle of the reel, without animation.
     */
    private void showAt(int position) {
        if (recyclerView == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int rowHeight = rowHeight(recyclerView);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, rowHeight * (VISIBLE_ROWS / 2));
    }

    private static int rowHeight(ViewGroup parent) {
        int height = parent.getHeight() > 0 ? parent.getHeight() : SlotMachineFragment.reelHeight;
        return Math.max(1, height / VISIBLE_ROWS);
    }

    private class SymbolAdapter extends RecyclerView.Adapter<SymbolAdapter.SymbolViewHolder> {

        class SymbolViewHolder extends RecyclerView.ViewHolder {
            final ImageView symbolView;

            SymbolViewHolder(ImageView itemView) {
                super(itemView);
                symbolView = itemView;
            }
        }

        @NonNull
        @Override
        public SymbolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight(parent)));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new SymbolViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull SymbolViewHolder holder, int position) {
            holder.symbolView.setImageDrawable(SlotMachineMedia.Preloader.getSymbol(labels[indexInStrip(position)]));
        }

        @Override
        public int getItemCount() {
            return labels.length * STRIP_REPEATS;
        }
    }
}
