/*
 * Runs a subclass-defined request on the shared pool, reporting start, result or failure to the
 * callback on the worker thread.
 */
package com.example.myapp.networking;

public abstract class AsyncRequest <TResponse> implements Runnable
{
    private ResponseCallback<TResponse> _handler;

    public AsyncRequest(ResponseCallback<TResponse> handler)
    {
        _handler = handler;
    }

    public void executeAsync()
    {
        RequestExecutor.getInstance().execute(this);
    }

    protected abstract TResponse executeRequest() throws Exception;

    @Override
    public final void run()
    {
        // An exception from the start or result callback is also routed to onExecuteError.
        try{
            _handler.onExecuteStart();
            TResponse response = executeRequest();
            _handler.onExecuteResult(response);
        }
        catch (Exception exc){
            _handler.onExecuteError(exc);
        }
    }

}
