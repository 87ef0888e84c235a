package settings.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the settings cards. The first bind calls init, which binds the card and marks it
 * initialised; later binds refresh it through the subclass.
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder
{
    protected boolean initialized = false;
    protected boolean isBound = false;

    public BaseHolder(@NonNull View itemView)
    {
        super(itemView);
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void init(@Nullable Bundle args)
    {
        onBind(args);
        initialized = true;
    }

    public void onBind(@Nullable Bundle args)
    {
    }
}
