/*
 * Shows a list of payment methods from two parallel lists: labels and drawable resource ids, both
 * supplied through setItems. A null or empty label becomes a divider row that shows divider views,
 * has a transparent background and does nothing when tapped. The row whose position equals
 * selectedIndex gets a check icon and the selected background. Tapping any other content row
 * stores its position as the selection and passes it to the listener. Neither setItems nor a tap
 * calls notify, so the caller must refresh the list before changes appear.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Shared.CustomBackgroundConstraintLayout;

import dating.tindoo.app.R;

import java.util.ArrayList;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder>
{
    /**
     * Labels by position; a null list gives zero rows, and a null or empty entry is drawn as a
     * divider.
     */
    private ArrayList<String> items;
    /**
     * Icon ids, matched to labels by index; positions past the end of this list get no
     * setImageResource call.
     */
    private ArrayList<Integer> imageResIds;

    /**
     * Starts at 0, so the first row shows as selected until setItems passes another index; a value
     * that matches no position checks no row.
     */
    private int selectedIndex = 0;
    private PaymentMethodSelectListener listener;

    /**
     * Stores the given list references as they are and triggers no rebind; call a notify method
     * afterwards.
     */
    public void setItems(ArrayList<String> items, ArrayList<Integer> imageResIds, int selectedIndex)
    {
        this.items = items;
        this.imageResIds = imageResIds;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentMethodViewHolder holder, @SuppressLint("RecyclerView") int position)
    {
        String item = items == null ? null : items.get(position);

        if (item == null || item.isEmpty())
        {
            holder.dividerText.setVisibility(View.VISIBLE);
            holder.startDivider.setVisibility(View.VISIBLE);
            holder.endDivider.setVisibility(View.VISIBLE);

            holder.checkIcon.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);

            // The divider row gets transparent colours in every slot, so it draws no background,
            // accent or ripple.
            holder.root.setAllColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);

            // A recycled holder may still carry the click listener of a content row; clearing it
            // makes divider rows untappable.
            holder.itemView.setOnClickListener(null);
        }
        else
        {
            holder.dividerText.setVisibility(View.GONE);
            holder.startDivider.setVisibility(View.GONE);
            holder.endDivider.setVisibility(View.GONE);

            holder.label.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);

            holder.label.setText(item);
            holder.label.setTextColor(ContextCompat.getColor(holder.root.getContext(), R.color.lov_color_redesign_normal_text_dark));

            // Guards against an icon list shorter than the label list, e.g. 3 labels and 2 ids
            // leaves position 2 without an icon call.
            if (imageResIds != null && imageResIds.size() > position)
            {
                holder.icon.setImageResource(imageResIds.get(position));
            }

            if (position == selectedIndex)
            {
                holder.checkIcon.setVisibility(View.VISIBLE);

                int baseColor = ContextCompat.getColor(holder.root.getContext(), R.color.lov_color_payment_method_selector_selected_item_background);
                int rippleColor = ContextCompat.getColor(holder.root.getContext(), R.color.ripple_dark);
                // Selected rows use the highlight colour for the first two slots and a transparent
                // third slot. Unselected rows put the accent colour in that third slot.
                holder.root.setAllColors(baseColor, baseColor, Color.TRANSPARENT, rippleColor);
            }
            else
            {
                holder.checkIcon.setVisibility(View.GONE);

                int baseColor = ContextCompat.getColor(holder.root.getContext(), android.R.color.white);
                int accentColor = ContextCompat.getColor(holder.root.getContext(), R.color.lov_color_redesign_accent_one);
                int rippleColor = ContextCompat.getColor(holder.root.getContext(), R.color.ripple_dark);
                holder.root.setAllColors(baseColor, baseColor, accentColor, rippleColor);
            }

            // The listener captures the position from bind time. A tap on row 2 sets selectedIndex
            // to 2 and calls onSelected(2); the check icon moves only after the rows are rebound.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectedIndex = position;
                    if (listener != null)
                    {
                        listener.onSelected(position);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public PaymentMethodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_payment_method_item, parent, false);
        // The cast requires the root of the inflated layout to be a
        // CustomBackgroundConstraintLayout; any other root throws ClassCastException.
        return new PaymentMethodViewHolder((CustomBackgroundConstraintLayout) view);
    }

    public void setListener(PaymentMethodSelectListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, which also keeps onBindViewHolder from running before
        // setItems.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the child views once per holder, so each bind reuses them instead of searching the
     * view tree again.
     */
    public static class PaymentMethodViewHolder extends RecyclerView.ViewHolder
    {
        private final CustomBackgroundConstraintLayout root;
        private final ImageView icon;
        private final ImageView checkIcon;
        private final TextView label;
        private final TextView dividerText;
        private final View startDivider;
        private final View endDivider;

        PaymentMethodViewHolder(CustomBackgroundConstraintLayout root)
        {
            super(root);

            this.root = root;
            this.icon = root.findViewById(R.id.view_holder_payment_method_item_iv);
            this.checkIcon = root.findViewById(R.id.view_holder_payment_method_item_check_iv);
            this.label = root.findViewById(R.id.view_holder_payment_method_item_tv);
            this.dividerText = root.findViewById(R.id.view_holder_payment_method_item_divider_tv);
            this.startDivider = root.findViewById(R.id.view_holder_payment_method_item_start_divider);
            this.endDivider = root.findViewById(R.id.view_holder_payment_method_item_end_divider);
        }
    }

    public interface PaymentMethodSelectListener
    {
        void onSelected(int position);
    }

    public interface TextPickListener
    {
        void onValueChosen(String value);
    }
}
