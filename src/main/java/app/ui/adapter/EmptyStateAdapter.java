/*
 * A RecyclerView adapter that reports zero items, so the list it is attached to shows no rows. If
 * a holder is ever requested, it wraps a bare View that fills the parent. Item ids are declared
 * stable and equal to the position.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyStateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public EmptyStateAdapter() {
        // setHasStableIds throws once observers are registered; a newly constructed adapter has
        // none, so this call runs here.
        if(!hasObservers()) {
            setHasStableIds(true);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The spacer has no content; MATCH_PARENT in both directions makes it take up the whole
        // parent.
        View spacer = new View(parent.getContext());

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        spacer.setLayoutParams(layoutParams);

        return new EmptyStateViewHolder(spacer);
    }

    private static class EmptyStateViewHolder extends RecyclerView.ViewHolder {
        public EmptyStateViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
