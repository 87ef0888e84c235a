/*
 * Wraps one FullRegCard built per holder. The first bind and later refreshes both redraw it with
 * null and false, and neither uses the Bundle argument.
 */
package settings.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.example.myapp.UserInterface.Shared.FullRegCard;

/**
 * Settings card asking an anonymous user to complete the registration (email and password).
 */
public class FullRegViewHolder extends BaseHolder
{
    private final FullRegCard fullRegCard;

    public FullRegViewHolder(View itemView)
    {
        super(itemView);
        fullRegCard = new FullRegCard(itemView, true, false, true, false);
    }

    @Override
    public void onBind(@Nullable Bundle args)
    {
        fullRegCard.updateCard(null, false);
        // Only onBind marks the holder bound; refresh leaves isBound as it is.
        isBound = true;
    }

    public void refresh(@Nullable Bundle args)
    {
        // Draws the same call as onBind but leaves the flags untouched.
        fullRegCard.updateCard(null, false);
    }
}
