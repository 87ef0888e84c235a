/*
 * Lists slogans below one leading blank row. Position 0 has no padding and hidden text; position n
 * shows slogan n-1. Top padding is read from the inflated layout and applied to every slogan row.
 * The background tint of the first bound text view is cached and reapplied to each row. Tapping a
 * slogan's text sends that text to the listener.
 */
package app.ui.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger2;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SloganAdapter extends RecyclerView.Adapter<SloganAdapter.SloganViewHolder>
{
    private final ArrayList<String> sloganList;
    private SloganSelectListener listener;
    private ColorStateList tintList;
    private int topPadding;

    public SloganAdapter(String[] sloganArray)
    {
        // Copies the array into a list owned by the adapter; a null array throws here.
        sloganList = new ArrayList<>(Arrays.asList(sloganArray));
    }

    @Override
    public void onBindViewHolder(SloganViewHolder holder, int position)
    {
        // With 3 slogans the count is 4: position 0 is the blank row and positions 1 to 3 show
        // slogans 0 to 2.
        if (position == 0)
        {
            holder.itemView.setPadding(0, 0, 0, 0);
            holder.sloganText.setVisibility(View.GONE);
        }
        else
        {
            holder.itemView.setPadding(0, topPadding, 0, 0);
            String sloganText = sloganList.get(position - 1);
            holder.sloganText.setText(sloganText);
            holder.sloganText.setVisibility(View.VISIBLE);
        }

        // The tint is read from the first holder bound, then reapplied to every row so that all
        // rows share it.
        if (tintList == null)
        {
            tintList = holder.sloganText.getBackgroundTintList();
        }

        holder.divider.setVisibility(View.GONE);
        holder.sloganText.setBackgroundTintList(tintList);
    }

    @NonNull
    @Override
    public SloganViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_holder_user_slogan_item, parent, false);
        // Records the top padding of the layout before any bind, because position 0 sets its
        // padding to zero.
        topPadding = view.getPaddingTop();
        return new SloganViewHolder(view);
    }

    public void setListener(SloganSelectListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return sloganList.size() + 1;
    }

    /**
     * A non-static inner class, so that its click handler can read the adapter's listener field.
     */
    public class SloganViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView sloganText;
        private View divider;

        SloganViewHolder(View itemView)
        {
            super(itemView);

            divider = itemView.findViewById(R.id.slogan_divider);
            sloganText = itemView.findViewById(R.id.view_holder_user_slogan_item_tv);

            sloganText.setOnClickListener(this);
        }

        @Override
        public void onClick(View itemView)
        {
            Logger2.log("SloganRecyclerViewAdapter","sloganDebug:" +
                    "    SloganEditDialogFragment - SloganRecyclerViewAdapter - onClick() - position = "
                    + getBindingAdapterPosition() + " ; getItemCount() = " + getItemCount());

            // The text is read from the view at tap time, so the listener gets whatever slogan is
            // currently bound to this row.
            if (listener != null && itemView.getId() == R.id.view_holder_user_slogan_item_tv && sloganText.getText() != null)
            {
                listener.onSloganChosen(sloganText.getText().toString()); // Notify listener with selected slogan
            }
        }
    }

    public interface SloganSelectListener
    {
        void onSloganChosen(String slogan);
    }
}
