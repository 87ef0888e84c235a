package app.casino;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener of a wheel's RecyclerView. It reports to the wheel each time the wheel comes to
 * rest.
 */
public class WheelScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Told when a wheel has stopped scrolling.
     */
    public interface WheelScrollCallback {
        void onScrollIdle();
    }

    private final WheelScrollCallback callback;

    public WheelScrollListener(WheelScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE && callback != null) {
            callback.onScrollIdle();
        }
    }
}
