/*
 * Base RecyclerView adapter that turns on stable ids and watches its own full data-change
 * notifications, enabling animations only when the item count changes or was zero before.
 * Subclasses implement bindItem, to which onBindViewHolder delegates.
 */
package app.ui.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ObservingAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private int lastItemCount = 0;
    private int itemThreshold = 10;
    private boolean animationsEnabled = true;


    private RecyclerView.AdapterDataObserver oneShotObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            setAnimationsEnabled(true);
            unregisterAdapterDataObserver(this);
        }
    };

    public ObservingAdapter() {
        // setHasStableIds throws an IllegalStateException once observers are registered, so it is
        // called only while none exist.
        if (!this.hasObservers()) {
            this.setHasStableIds(true);
        }

        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Going from 12 items to 12 turns animations off; going from 12 to 13, or from 0
                // to any count, turns them on.
                animationsEnabled = (lastItemCount <= 0 || lastItemCount != getItemCount());

                lastItemCount = getItemCount();
            }
        });
    }

    public void setAnimationsEnabled(boolean animationsEnabled){
        this.animationsEnabled = animationsEnabled;
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        if (animationsEnabled && getItemCount() > itemThreshold) {
            getItemCount();
        }
        bindItem(holder, position);
    }

    public abstract void bindItem(@NonNull T holder, int position);
}
