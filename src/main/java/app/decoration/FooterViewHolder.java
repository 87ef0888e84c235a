/*
 * Binds a list footer row whose button is shown with a title only when a non-empty title and a
 * listener are both supplied. A click on that button calls the stored listener's openSearchPage
 * and then gives haptic feedback. showFooter must run before clicks do anything, because onClick
 * needs the listener that showFooter stores.
 */
package app.decoration;

import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Shared.CustomBackgroundButton;

import dating.tindoo.app.R;

public class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set only by showFooter when the button is shown. A later call that hides the button leaves
     * the previous listener in place.
     */
    private FooterActionListener listener;

    public View root;
    public View footerBackground;
    public CustomBackgroundButton footerButton;

    public FooterViewHolder(View itemView) {
        super(itemView);
        FooterViewHolder.this.root = itemView;
        footerButton = (CustomBackgroundButton) itemView.findViewById(R.id.list_footer_item_footer_btn);
        footerButton.setOnClickListener(this);
        footerBackground = root.findViewById(R.id.list_footer_item_footer_background);
    }

    public void showFooter(String footerTitle, FooterActionListener actionListener) {
        if (footerButton != null) {
            // A null or empty title, or a null listener, hides the button with GONE, so it takes
            // no layout space.
            if (footerTitle != null && !footerTitle.isEmpty() && actionListener != null) {
                listener = actionListener;
                footerButton.setText(footerTitle);
                footerButton.setVisibility(View.VISIBLE);
            } else {
                footerButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null && v.getId() == R.id.list_footer_item_footer_btn) {
            listener.openSearchPage();
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

}
