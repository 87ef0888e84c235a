/*
 * Holds one lazily created, fixed-size thread pool through which requests are submitted, reporting
 * submission failures instead of throwing them.
 */
package com.example.myapp.networking;

import com.example.myapp.Analytics.ErrorReporter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestExecutor
{
    private static RequestExecutor instance;

    /**
     * Used as both core and maximum size, so with 8 processors at most 8 requests run at once.
     */
    private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private final ThreadPoolExecutor executor;

    private RequestExecutor()
    {
        BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(60);

        // Once 60 tasks are waiting, the oldest waiting task is dropped without notice to admit
        // the new one, so its callback never fires.
        ThreadPoolExecutor.DiscardOldestPolicy handler = new ThreadPoolExecutor.DiscardOldestPolicy();

        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, 1, KEEP_ALIVE_UNIT, taskQueue, handler);
    }

    public static synchronized RequestExecutor getInstance()
    {
        if(instance == null){
            instance = new RequestExecutor();
        }
        return instance;
    }

    public void execute(Runnable request)
    {
        try
        {
            executor.execute(request);
        }
        catch (Throwable exc)
        {
            ErrorReporter.report(exc);
        }
    }

}
