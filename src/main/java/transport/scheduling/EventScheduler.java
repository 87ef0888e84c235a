package transport.scheduling;

import backends.BackendRegistry;
import backends.TransportBackend;

import jobscheduling.WorkScheduler;

import app.events.EventStore;

import synchronization.WorkGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import callbacks.CompletionCallback;

import runtime.TransportCallback;
import runtime.TransportContext;
import runtime.TransportRuntime;

/**
 * Schedules each event off the calling thread. The completion callback gets null on success or the
 * exception on failure. If onComplete(null) itself throws, the callback is called a second time
 * with that exception.
 */
public class EventScheduler implements EventDispatcher
{
	private static final Logger logger = Logger.getLogger (TransportRuntime.class.getName ());

	private final Executor executor;
	private final BackendRegistry backends;
	private final WorkScheduler scheduler;
	private final EventStore eventStore;
	private final WorkGuard guard;

	public EventScheduler (final Executor executor, final BackendRegistry backends, final WorkScheduler scheduler, final EventStore eventStore, final WorkGuard guard)
	{
		this.executor = executor;
		this.backends = backends;
		this.scheduler = scheduler;
		this.eventStore = eventStore;
		this.guard = guard;
	}

	/**
	 * The event is stored before work is scheduled for its context. The null return only satisfies
	 * the guard's value-returning lambda.
	 */
	private Object persistAndSchedule (final TransportContext context, final TransportCallback callback)
	{
		eventStore.persist (context, callback);
		scheduler.schedule (context, 1);
		return null;
	}

	private void scheduleEvent (final TransportContext context, final CompletionCallback callback, final TransportCallback event)
	{
		try
		{
			final TransportBackend backend = backends.get (context.getBackendName ());
			// An unknown backend name is reported as IllegalArgumentException, and nothing is
			// stored.
			if (backend == null)
			{
				final String message = String.format ("Transport backend '%s' is not registered", context.getBackendName ());
				logger.warning (message);
				callback.onComplete (new IllegalArgumentException (message));
			}
			else
			{
				final TransportCallback decoratedEvent = backend.decorate (event);
				guard.runGuarded (() -> persistAndSchedule (context, decoratedEvent));
				callback.onComplete (null);
			}
		}
		catch (final Exception e)
		{
			logger.warning ("Error scheduling event " + e.getMessage ());
			callback.onComplete (e);
		}
	}

	@Override
	public void dispatch (TransportContext transportContext, TransportCallback transportCallback, CompletionCallback completionCallback)
	{
		// Returns at once; the outcome arrives only through completionCallback.
		executor.execute (() -> scheduleEvent (transportContext, completionCallback, transportCallback));
	}
}
