/*
 * Keeps one process-wide holder of many public Handler fields and clears their queued work on
 * request. Outside code puts handlers into the fields, usually through ensureHandler, which hands
 * back a main-looper handler or empties an existing one. Each cancel method removes every pending
 * callback and message from one group of handlers and skips fields that are still null. cancelAll
 * runs all of those groups, which between them cover every handler field declared here. Handlers
 * are never set back to null, so a cleared handler can be posted to again.
 */
package com.example.myapp;

import android.os.Handler;
import android.os.Looper;

public class HandlerManager {

    // --- Singleton Pattern ---
    private static volatile HandlerManager sHandlerManager;

    // --- Thread-safe singleton access ---
    public static HandlerManager getInstance() {
        // Double-checked locking: the unlocked check skips the lock once the instance exists, and
        // the second check under the lock stops two threads that both saw null from each building
        // one. Because the field is volatile, other threads see the finished object.
        if (sHandlerManager == null) {
            synchronized (HandlerManager.class) {
                if (sHandlerManager == null) {
                    sHandlerManager = new HandlerManager();
                }
            }
        }
        return sHandlerManager;
    }

    // Handlers whose pending callbacks are cleared by the cancel methods below.
    public Handler primaryHandler;
    /**
     * This class never assigns the handler fields, so each one stays null until outside code
     * stores a handler in it. That is why every cancel method null-checks before use.
     */
    public Handler retryHandler;
    public Handler cacheHandler;
    public Handler loadHandler, loadHandler2;
    public Handler mediaHandler, mediaHandler2;
    public Handler pollHandler, syncHandler, syncHandler2, uploadHandler, uploadHandler2, uploadHandler3, uploadHandler4;
    public Handler hideHandler, hideHandler2, hideHandler3, hideHandler4;
    public Handler cacheHandler2, cacheHandler3, cacheHandler4, cacheHandler5, cacheHandler6, cacheHandler7, cacheHandler8, cacheHandler9, cacheHandler10, cacheHandler11, cacheHandler12, cacheHandler13;
    public Handler prefetchHandler, prefetchHandler2,prefetchHandler3, prefetchHandler4, prefetchHandler5;
    public Handler networkHandler, networkHandler2, networkHandler3, networkHandler4, networkHandler5, networkHandler6, networkHandler7, networkHandler8, networkHandler9, networkHandler10, networkHandler11, networkHandler12,networkHandler13;
    public Handler effectHandler, animationHandler, chatHandler, chatHandler2, chatHandler3, chatHandler4, chatHandler5, sessionHandler;
    public Handler timerHandler, notifyHandler;


    // Cancel all handlers.
    public void cancelAll() {
        // Each group call only empties its own handlers' queues, so the order here sets no
        // dependency between groups. Once all of them have run, no handler field keeps a pending
        // callback or message.
        cancelCacheHandlers();
        cancelNetworkHandlers2();
        cancelHideHandlers();
        cancelPrimaryHandler();
        cancelMediaHandlers();
        cancelEffectHandler();
        cancelChatHandlers();
        cancelPollHandler();
        cancelPollHandlers();
        cancelNetworkHandlers();
        cancelAnimationHandler();
        cancelTimerHandler();
        cancelRetryHandler();
        cancelNotifyHandler();
        cancelLoadHandlers();
        cancelPrefetchHandler();
        cancelPrefetchHandlers();
        cancelPrefetchHandler5();
    }

    // Returns a main-looper handler, clearing the given one if it already exists.
    public Handler ensureHandler(Handler existing) {
        // Callers must store the result themselves, as in retryHandler =
        // ensureHandler(retryHandler), because the method cannot change the caller's field.
        if (existing == null) {
            // Bound to the main looper, so posted work runs on the UI thread whichever thread
            // calls this.
            return new Handler(Looper.getMainLooper());
        } else {
            // A null token removes every pending callback and message, so an existing handler
            // comes back with an empty queue and keeps its identity.
            existing.removeCallbacksAndMessages(null);
            return existing;
        }
    }

    public void cancelPrimaryHandler() {
        // Each single-handler cancel method follows this pattern: a null field is skipped, so
        // calling it before the handler exists does nothing.
        if (primaryHandler != null) primaryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears only pollHandler; the upload handlers are cleared by cancelPollHandlers.
     */
    public void cancelPollHandler() {
        if (pollHandler != null) pollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears cacheHandler and cacheHandler2 through cacheHandler13.
     */
    public void cancelCacheHandlers() {
        if (cacheHandler != null) cacheHandler.removeCallbacksAndMessages(null);
        if (cacheHandler2 != null) cacheHandler2.removeCallbacksAndMessages(null);
        if (cacheHandler3 != null) cacheHandler3.removeCallbacksAndMessages(null);
        if (cacheHandler4 != null) cacheHandler4.removeCallbacksAndMessages(null);
        if (cacheHandler5 != null) cacheHandler5.removeCallbacksAndMessages(null);
        if (cacheHandler6 != null) cacheHandler6.removeCallbacksAndMessages(null);
        if (cacheHandler7 != null) cacheHandler7.removeCallbacksAndMessages(null);
        if (cacheHandler8 != null) cacheHandler8.removeCallbacksAndMessages(null);
        if (cacheHandler9 != null) cacheHandler9.removeCallbacksAndMessages(null);
        if (cacheHandler10 != null) cacheHandler10.removeCallbacksAndMessages(null);
        if (cacheHandler11 != null) cacheHandler11.removeCallbacksAndMessages(null);
        if (cacheHandler12 != null) cacheHandler12.removeCallbacksAndMessages(null);
        if (cacheHandler13 != null) cacheHandler13.removeCallbacksAndMessages(null);
    }

    public void cancelRetryHandler() {
        if (retryHandler != null) retryHandler.removeCallbacksAndMessages(null);
    }

    public void cancelEffectHandler() {
        if (effectHandler != null) effectHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Covers prefetchHandler2 to prefetchHandler4 only; prefetchHandler and prefetchHandler5 each
     * have their own method.
     */
    public void cancelPrefetchHandlers() {
        if (prefetchHandler2 != null) prefetchHandler2.removeCallbacksAndMessages(null);

        if (prefetchHandler3 != null) prefetchHandler3.removeCallbacksAndMessages(null);

        if (prefetchHandler4 != null) prefetchHandler4.removeCallbacksAndMessages(null);

    }

    public void cancelPrefetchHandler5() {
           if (prefetchHandler5 != null) prefetchHandler5.removeCallbacksAndMessages(null);

    }
    /**
     * Clears both load handlers.
     */
    public void cancelLoadHandlers() {
        if (loadHandler != null) loadHandler.removeCallbacksAndMessages(null);
        if (loadHandler2 != null) loadHandler2.removeCallbacksAndMessages(null);
    }

    /**
     * Clears all four hide handlers.
     */
    public void cancelHideHandlers() {
        if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
        if (hideHandler2 != null) hideHandler2.removeCallbacksAndMessages(null);
        if (hideHandler3 != null) hideHandler3.removeCallbacksAndMessages(null);
        if (hideHandler4 != null) hideHandler4.removeCallbacksAndMessages(null);
    }

    public void cancelTimerHandler() {
        if (timerHandler != null) timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the two sync handlers; the networkHandler fields are handled by
     * cancelNetworkHandlers2.
     */
    public void cancelNetworkHandlers() {
        if (syncHandler != null) syncHandler.removeCallbacksAndMessages(null);
        if (syncHandler2 != null) syncHandler2.removeCallbacksAndMessages(null);
    }

    /**
     * Clears uploadHandler to uploadHandler4; pollHandler is left to cancelPollHandler.
     */
    public void cancelPollHandlers() {
        if (uploadHandler != null) uploadHandler.removeCallbacksAndMessages(null);
        if (uploadHandler2 != null) uploadHandler2.removeCallbacksAndMessages(null);
        if (uploadHandler3 != null) uploadHandler3.removeCallbacksAndMessages(null);
        if (uploadHandler4 != null) uploadHandler4.removeCallbacksAndMessages(null);
    }

    /**
     * Clears all five chat handlers.
     */
    public void cancelChatHandlers() {
        if (chatHandler != null) chatHandler.removeCallbacksAndMessages(null);
        if (chatHandler2 != null) chatHandler2.removeCallbacksAndMessages(null);
        if (chatHandler3 != null) chatHandler3.removeCallbacksAndMessages(null);
        if (chatHandler4 != null) chatHandler4.removeCallbacksAndMessages(null);
        if (chatHandler5 != null) chatHandler5.removeCallbacksAndMessages(null);
    }

    public void cancelNotifyHandler() {
        if (notifyHandler != null) notifyHandler.removeCallbacksAndMessages(null);
    }

    public void cancelPrefetchHandler() {
        if (prefetchHandler != null) prefetchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears networkHandler through networkHandler13 and also sessionHandler, which no other
     * cancel method touches.
     */
    public void cancelNetworkHandlers2() {

        if (networkHandler != null) networkHandler.removeCallbacksAndMessages(null);
        if (networkHandler2 != null) networkHandler2.removeCallbacksAndMessages(null);
        if (networkHandler3 != null) networkHandler3.removeCallbacksAndMessages(null);
        if (networkHandler4 != null) networkHandler4.removeCallbacksAndMessages(null);
        if (networkHandler5 != null) networkHandler5.removeCallbacksAndMessages(null);
        if (networkHandler6 != null) networkHandler6.removeCallbacksAndMessages(null);
        if (networkHandler7 != null) networkHandler7.removeCallbacksAndMessages(null);
        if (networkHandler8 != null) networkHandler8.removeCallbacksAndMessages(null);
        if (networkHandler9 != null) networkHandler9.removeCallbacksAndMessages(null);
        if (networkHandler10 != null) networkHandler10.removeCallbacksAndMessages(null);
        if (networkHandler11 != null) networkHandler11.removeCallbacksAndMessages(null);
        if (networkHandler12 != null) networkHandler12.removeCallbacksAndMessages(null);
        if (networkHandler13 != null) networkHandler13.removeCallbacksAndMessages(null);
        if (sessionHandler != null) sessionHandler.removeCallbacksAndMessages(null);
    }

    public void cancelAnimationHandler() {
        if (animationHandler != null) animationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears both media handlers.
     */
    public void cancelMediaHandlers() {
        if (mediaHandler != null) mediaHandler.removeCallbacksAndMessages(null);
        if (mediaHandler2 != null) mediaHandler2.removeCallbacksAndMessages(null);
    }
}
