/*
 * Shows a fixed array of promo tiles. Each tile has a name and an image resolved from a drawable
 * name; redeemed tiles use a separate redeemed image. A tile's card is dimmed to half opacity once
 * the current time is past the tile's end date. useAlternateDate chooses whether that end string
 * is parsed as an ISO date-time or as a plain ISO date. A tap on a card goes to the holder, which
 * calls a lambda set at bind time, and that lambda passes the stored position to the adapter's
 * callback.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataModel.PromoTileItem;
import com.google.android.material.card.MaterialCardView;

import app.ui.main.PromoTileCallback;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.Calendar;

public class PromoTileAdapter extends RecyclerView.Adapter<PromoTileAdapter.PromoTileViewHolder>
{
    private final Context context;
    /**
     * The array is kept by reference and its length is the item count, so a null array makes
     * getItemCount throw.
     */
    private final PromoTileItem[] items;
    private final boolean useAlternateDate;
    private final PromoTileCallback callback;

    public PromoTileAdapter(Context context, boolean useAlternateDate, PromoTileItem[] items, PromoTileCallback callback)
    {
        this.context = context;
        this.useAlternateDate = useAlternateDate;
        this.items = items;
        this.callback = callback;
        // notify only reaches observers that are already registered, and an adapter still in its
        // constructor has none.
        notifyDataSetChanged();

        Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                "    PromoTileItemsListAdapter - PromoTileItemsListAdapter() - constructor");
    }

    @NonNull
    @Override
    public PromoTileViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                "    PromoTileItemsListAdapter - onCreateViewHolder() - position = " + viewType);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.promo_tile_item, parent, false);

        return new PromoTileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PromoTileViewHolder holder, int position)
    {
        Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                "    PromoTileItemsListAdapter - onBindViewHolder() - position = " + position);

        PromoTileItem details = items[position];

        holder.title.setText(details.getItemName());

        // When the named drawable cannot be resolved, the image view keeps whatever drawable it
        // already had.
        Drawable image = Utils.getDrawableByName(context, details.getImageString());

        if (details.isRedeemed())
        {
            Drawable redeemedImage = Utils.getDrawableByName(context, details.getImageRedeemedString());
            if (redeemedImage != null)
            {
                holder.image.setImageDrawable(redeemedImage);
            }
        }
        else
        {
            if (image != null)
            {
                holder.image.setImageDrawable(image);
            }
        }

        // For each bind, the end string is parsed by the method that useAlternateDate selects and
        // compared with the current time. A tile that has passed its end date is dimmed to 0.5
        // alpha; any other tile is reset to full opacity, since holders are reused.
        if ((useAlternateDate && Calendar.getInstance().getTime().after(Utils.parseIsoDateTime(details.getEndDateString()))) ||
                (!useAlternateDate && Calendar.getInstance().getTime().after(Utils.parseIsoDate(details.getEndDateString()))))
        {
            holder.card.setAlpha(0.5f);
        }
        else
        {
            holder.card.setAlpha(1.0f);
        }

        // The holder stores a lambda and the bound position. On a tap, the holder calls the
        // lambda, and the lambda checks the adapter callback for null only then, at click time.
        holder.bind((int itemPosition) ->
        {
            Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                    "    PromoTileItemsListAdapter - onBindViewHolder() - setCallback");

            if (callback != null)
            {
                Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                        "    PromoTileItemsListAdapter - onBindViewHolder() - onCallbackClicked()");
                callback.onItemClicked(itemPosition);
            }
        }, position);
    }

    @Override
    public int getItemCount()
    {
        return items.length;
    }

    /**
     * The click listener is attached once when the holder is created; bind only refreshes the
     * position and callback it reports.
     */
    public static class PromoTileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        MaterialCardView card;
        ConstraintLayout wrapper;
        ImageView image;
        TextView title;
        private PromoTileCallback callback;
        private int position;

        PromoTileViewHolder(View view)
        {
            super(view);

            card = view.findViewById(R.id.promo_tile_item_cv);
            wrapper = view.findViewById(R.id.promo_tile_item_cl_wrapper);
            image = view.findViewById(R.id.promo_tile_item_iv);
            title = view.findViewById(R.id.promo_tile_item_tv);

            // Only taps on the card view reach onClick; taps on views outside the card do nothing.
            card.setOnClickListener(this);
        }

        public void bind(PromoTileCallback callback, int position)
        {
            Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                    "    PromoTileItemViewHolder - setCallback()");
            // Without this, a recycled holder would report the position of the item it showed
            // before.
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void onClick(View v)
        {
            Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                    "    PromoTileItemViewHolder - onClick()");

            if (callback != null)
            {
                Logger2.log("PromoTileItemsListAdapter","promoTileDebug:" +
                        "    PromoTileItemViewHolder - onClick() - _callback != null");
                callback.onItemClicked(position);
            }
        }
    }
}
