/*
 * Holds the views of a list header row and sets its header and optional subheader text. The views
 * are looked up once in the constructor and reused each time the row is bound.
 */
package app.decoration;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dating.tindoo.app.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public View headerMarginTop;
    public TextView headerText;
    public TextView subHeaderText;
    private final View container;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        container = itemView;
        headerText = (TextView) container.findViewById(R.id.list_header_item_header_tv);
        subHeaderText = (TextView) container.findViewById(R.id.list_header_item_subheader_tv);
        headerMarginTop = container.findViewById(R.id.list_header_item_header_margin_top);
    }

    public void setHeader(String header) {
        if (container != null && headerText != null) {
            headerText.setText(header);
        }
    }

    public void setSubHeader(String subHeader) {
        if (container != null && subHeaderText != null) {
            subHeaderText.setText(subHeader);
            // The subheader is made visible whenever text is set, even null or empty text. Nothing
            // in this class hides it again, so a recycled holder keeps it visible.
            subHeaderText.setVisibility(View.VISIBLE);
        }
    }

}
