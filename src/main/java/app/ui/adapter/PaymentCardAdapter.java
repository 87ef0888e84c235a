/*
 * Adapts a list of payment cards into a RecyclerView of card items. Each card shows a title, a
 * styled description and an icon, plus an optional alternate title and divider. A disabled card is
 * drawn in grey with a desaturated icon. Compact mode adds elevation, a tinted shadow and an
 * outline on the chosen card. The holder captures its default text colours when it is created, and
 * binding restores those colours on every enabled card. That restore is needed because recycled
 * holders can still carry the grey from an earlier disabled card. Clicks are forwarded with the
 * holder's current adapter position.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataModel.PaymentCard;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;

import dating.tindoo.app.R;

import java.util.ArrayList;

import app.transform.XbrzTransformation;
import app.util.ImageHelper;
import app.util.Utils;

public class PaymentCardAdapter extends RecyclerView.Adapter<PaymentCardAdapter.PaymentCardViewHolder> {

    /**
     * Chosen at construction and read both when holders are created (margins, shadow colour) and
     * on every bind (elevation, chosen outline).
     */
    private final boolean compact;
    /**
     * The constructor replaces this with the caller's list reference, so changes the caller makes
     * to that list show up here only after the adapter is notified.
     */
    private ArrayList<PaymentCard> paymentCards = new ArrayList<>();
    private final LayoutInflater inflater;
    private PaymentCardClickListener listener;
    /**
     * Read only in onCreateViewHolder, so it must be set before holders are created; holders that
     * already exist keep their width.
     */
    private boolean useFixedWidth;

    public PaymentCardAdapter(Context context, ArrayList<PaymentCard> paymentCards, boolean compact) {
        this.inflater = LayoutInflater.from(context);
        this.paymentCards = paymentCards;
        this.compact = compact;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1, as
     * ArrayList.get does.
     */
    public PaymentCard getCard(int position) {
        return paymentCards.get(position);
    }

    public void setFixedWidth(boolean useFixedWidth) {
        this.useFixedWidth = useFixedWidth;
    }

    @Override
    public void onBindViewHolder(PaymentCardViewHolder holder, final int position) {

        // The card supplies a View visibility constant that drives both the alternate title and
        // the divider, so the two always show or hide together.
        holder.altTitleView.setVisibility(paymentCards.get(position).getSpecialOfferdividerVisibility());
        holder.dividerView.setVisibility(paymentCards.get(position).getSpecialOfferdividerVisibility());
        String card_title = (paymentCards.get(position).getTitle());
        String card_description = paymentCards.get(position).getDescription();
        holder.titleView.setText(card_title);
        // The description is styled using the title's text size, so its styled parts scale with
        // the title rather than with the description's own size.
        CharSequence newText = Utils.buildStyledText(card_description, holder.titleView.getTextSize());
        holder.descriptionView.setText(newText);

        // Titles containing the character "2" get letter spacing of -0.02 em. Every other title
        // gets the spacing reset to 0 explicitly, because a recycled holder would otherwise keep
        // the tighter spacing.
        if(card_title.contains("2")){

            holder.descriptionView.setLetterSpacing(-0.02f);
        }
        else {
            holder.descriptionView.setLetterSpacing(0f);

        }
        String icon_URL = paymentCards.get(position).getIconUrl();
        Bitmap image = null;
        // Cancels any Picasso load still pending for this ImageView, so that a slow request
        // started for an earlier card cannot land on the recycled view.
        ImageHelper.getInstance().getPicasso().cancelRequest(holder.iconView);
        // A local drawable resource takes precedence over the URL. A resource id of 0 means none
        // is set. With neither a resource nor a URL, the icon is cleared so the previous card's
        // image does not remain.
        if (paymentCards.get(position).getImage_resource() != 0) {
            image = Utils.decodeBitmap(MainActivity.getInstance().getResources(), paymentCards.get(position).getImage_resource());
            holder.iconView.setImageBitmap(image);
        } else if (icon_URL != null) {
            // Clears the old image first, so the previous icon is not shown while Picasso loads
            // the new one.
            holder.iconView.setImageDrawable(null);
            ImageHelper.getInstance().getPicasso().load(icon_URL).transform(new XbrzTransformation()).into(holder.iconView);
        }else{
            holder.iconView.setImageDrawable(null);
        }

        // A saturation of 0 turns the icon to greyscale, and the text takes the light grey colour.
        // The else branch undoes all three changes for enabled cards.
        if(!paymentCards.get(position).isEnabled()){
            int cardColor = ContextCompat.getColor(holder.titleView.getContext(), R.color.light_grey);
            holder.titleView.setTextColor(cardColor);
            holder.descriptionView.setTextColor(cardColor);
            // Create a color matrix that desaturates the colors of the icon
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            // Create a color filter from the color matrix
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Set the color filter on the icon view
            holder.iconView.setColorFilter(filter);
        } else {
            // Restores the colour state lists captured when the holder was built, rather than a
            // fixed colour, so the layout's state-dependent colours come back.
            holder.titleView.setTextColor(holder.defaultTitleColors);
            holder.descriptionView.setTextColor(holder.defaultDescriptionColors);
            holder.iconView.clearColorFilter();
        }
        // In non-compact mode nothing here touches elevation or background; onCreateViewHolder has
        // already cleared the container background for those holders.
        if(compact) {
            holder.cardView.setCardElevation(MyApplication.getInstance().getResources().getDimension(R.dimen.card_elevation_high));
            if (paymentCards.get(position).isChosen()) {
                // Only the chosen card gets the layered outline, and the background is set to null
                // otherwise. Without the null, a recycled holder would keep the outline of a
                // previously chosen card.
                holder.container.setBackground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.card_outline_layered, MyApplication.getInstance().getTheme()));
            }else{
                holder.container.setBackground(null);
            }
            // Outline shadow colours exist only from API 28 (P) onwards; older devices keep the
            // default shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int shadowColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.checkout_method_card_outline_color);
                holder.cardView.setOutlineAmbientShadowColor(shadowColor);
                holder.cardView.setOutlineSpotShadowColor(shadowColor);
            }
        }

    }

    @NonNull
    @Override
    public PaymentCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.payment_method_card_item, parent, false);
        if(useFixedWidth) {
            view.getLayoutParams().width = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.payment_method_card_max_width);
        }
        PaymentCardViewHolder holder = new PaymentCardViewHolder(view);

        // Non-compact cards get the smallest bottom margin and compact cards the medium one. The
        // else branch below sets the same non-compact margin a second time and also clears the
        // container background.
        if(!compact) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.cardView.getLayoutParams();
            layoutParams.bottomMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest);
        }
        if(compact) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.cardView.getLayoutParams();

            layoutParams.bottomMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_medium);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int shadowColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.checkout_method_card_outline_color);
                holder.cardView.setOutlineAmbientShadowColor(shadowColor);
                holder.cardView.setOutlineSpotShadowColor(shadowColor);
            }
        }else{
            holder.container.setBackground(null);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.cardView.getLayoutParams();
            layoutParams.bottomMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        return paymentCards.size();
    }

    @Override
    public void onViewRecycled(@NonNull PaymentCardViewHolder holder) {
        // Drops the bitmap reference held by a holder leaving the screen. Any pending Picasso
        // request is cancelled on the next bind.
        holder.iconView.setImageDrawable(null);
        super.onViewRecycled(holder);
    }

    // an interface for the listener
    public interface PaymentCardClickListener {
        void onCardClick(View view, int position);
    }

    // initialise our listener
    public void setOnCardClickListener(PaymentCardClickListener listener) {
        this.listener = listener;
    }

    /**
     * An inner (non-static) class, so onClick can reach the adapter's current listener, including
     * one set after the holder was created.
     */
    public class PaymentCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardView cardView;
        public View container;
        public TextView titleView, descriptionView, altTitleView;
        public ImageView iconView;
        public View dividerView;
        private final ColorStateList defaultTitleColors;
        private final ColorStateList defaultDescriptionColors;

        public PaymentCardViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView_dynamic_payment);
            container = itemView.findViewById(R.id.cl_dynamic_payment);
            titleView = itemView.findViewById(R.id.textView_dynamic_payment_title);
            descriptionView = itemView.findViewById(R.id.textView_dynamic_payment_description);
            iconView = itemView.findViewById(R.id.imageView_dynamic_payment_image);
            altTitleView = itemView.findViewById(R.id.textView_dynamic_payment_alt_title);
            dividerView = itemView.findViewById(R.id.div_dynamic_payment);
            // Captured before any bind can recolour the text, so these are the layout's original
            // colours that onBindViewHolder restores on enabled cards.
            defaultTitleColors = titleView.getTextColors();
            defaultDescriptionColors = descriptionView.getTextColors();
            iconView.setImageDrawable(null);
            itemView.setOnClickListener(this);

            // Fixing both the minimum and maximum line count gives every description the same
            // height. That is 4 lines at a font scale of 1.0 or less, and 5 lines for larger user
            // font scales.
            if(MyApplication.getInstance().getResources().getConfiguration().fontScale <= 1f){
                descriptionView.setMinLines(4);
                descriptionView.setMaxLines(4);
            }else{
                descriptionView.setMinLines(5);
                descriptionView.setMaxLines(5);
            }
        }


        @Override
        public void onClick(View v) {
            // If no listener is set, clicks are ignored. The position comes from
            // getBindingAdapterPosition at click time, so it reflects moves made after binding.
            if(listener != null) {
                listener.onCardClick(v, this.getBindingAdapterPosition());
            }
        }
    }
}
