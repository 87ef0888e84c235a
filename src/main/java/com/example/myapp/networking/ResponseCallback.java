package com.example.myapp.networking;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the outcome of one AsyncRequest. AsyncRequest calls the onExecute* methods on its pool
 * thread; each hands over to the main thread, where onStart, onServiceResult or onError runs.
 * Subclasses override the ones they need.
 */
public abstract class ResponseCallback<TResponse>
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void onExecuteStart()
    {
        mainHandler.post(this::onStart);
    }

    public void onExecuteResult(final TResponse result)
    {
        mainHandler.post(() -> onServiceResult(result));
    }

    public void onExecuteError(final Exception exc)
    {
        mainHandler.post(() -> onError(exc));
    }

    protected void onStart()
    {
    }

    protected void onServiceResult(TResponse result)
    {
    }

    protected void onError(Exception exc)
    {
    }
}
