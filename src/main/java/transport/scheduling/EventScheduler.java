/*
 * Schedules events off the caller's thread. dispatch queues work on the executor, which looks up
 * the backend named by the context, lets it decorate the event, and then stores the event and
 * schedules work inside the synchronization guard. The callback always hears the outcome: null on
 * success, or otherwise the thrown exception or an IllegalArgumentException for an unregistered
 * backend.
 */
package transport.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;

public class EventScheduler implements EventDispatcher
{
	private static final Logger logger = Logger.getLogger (TransportRuntime.class.getName ());

	private final Executor executor;
	private final BackendRegistry backends;
	private final WorkScheduler scheduler;
	private final EventStore eventStore;
	private final SynchronizationGuard guard;

	public EventScheduler (final Executor executor, final BackendRegistry backends, final WorkScheduler scheduler, final EventStore eventStore, final SynchronizationGuard guard)
	{
		this.executor = executor;
		this.backends = backends;
		this.scheduler = scheduler;
		this.eventStore = eventStore;
		this.guard = guard;
	}

	/**
	 * Stores the event before scheduling work for its context, so scheduled work can find it. It
	 * returns null only because the guard's critical section must yield a value.
	 */
	private Object persistAndSchedule (final TransportContext context, final EventInternal callback)
	{
		eventStore.persist (context, callback);
		scheduler.schedule (context, 1);
		return null;
	}

	private void scheduleEvent (final TransportContext context, final TransportScheduleCallback callback, final EventInternal event)
	{
		try
		{
			final TransportBackend backend = backends.get (context.getBackendName ());
			if (backend == null)
			{
				final String message = String.format ("Transport backend '%s' is not registered", context.getBackendName ());
				logger.warning (message);
				callback.onSchedule (new IllegalArgumentException (message));
			}
			else
			{
				// The decorated event, not the original, is what gets persisted.
				final EventInternal decoratedEvent = backend.decorate (event);
				guard.runCriticalSection (() -> persistAndSchedule (context, decoratedEvent));
				// Reached only if persisting and scheduling did not throw; a null argument reports
				// success.
				callback.onSchedule (null);
			}
		}
		catch (final Exception e)
		{
			// Any failure from lookup, decoration, persistence or scheduling ends here and is
			// passed to the callback instead of escaping on the executor thread.
			logger.warning ("Error scheduling event " + e.getMessage ());
			callback.onSchedule (e);
		}
	}

	@Override
	public void dispatch (TransportContext transportContext, EventInternal transportCallback, TransportScheduleCallback completionCallback)
	{
		// Returns at once; the callback runs later, on whatever thread the executor uses.
		executor.execute (() -> scheduleEvent (transportContext, completionCallback, transportCallback));
	}
}
