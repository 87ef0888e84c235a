package transport.scheduling;

import backends.BackendRegistry;

import injection.Factory;

import jobscheduling.WorkScheduler;

import app.events.EventStore;

import synchronization.WorkGuard;

import java.util.concurrent.Executor;

import providers.Provider;

/**
 * Each get() builds a new EventScheduler, pulling every dependency from its provider at that
 * moment. Nothing is cached.
 */
public final class EventSchedulerFactory implements Factory<EventScheduler>
{
	private final Provider<Executor> executorProvider;
	private final Provider<BackendRegistry> backendsProvider;
	private final Provider<WorkScheduler> schedulerProvider;
	private final Provider<EventStore> storeProvider;
	private final Provider<WorkGuard> guardProvider;

	public EventSchedulerFactory (Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> schedulerProvider, Provider<EventStore> storeProvider, Provider<WorkGuard> guardProvider)
	{
		this.executorProvider = executorProvider;
		this.backendsProvider = backendsProvider;
		this.schedulerProvider = schedulerProvider;
		this.storeProvider = storeProvider;
		this.guardProvider = guardProvider;
	}

	public static EventSchedulerFactory create (Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> schedulerProvider, Provider<EventStore> storeProvider, Provider<WorkGuard> guardProvider)
	{
		return new EventSchedulerFactory (executorProvider, backendsProvider, schedulerProvider, storeProvider, guardProvider);
	}

	/**
	 * Builds directly from given instances, bypassing the providers.
	 */
	public static EventScheduler newInstance (Executor executor, BackendRegistry backendRegistry, WorkScheduler workScheduler, EventStore eventStore, WorkGuard workGuard)
	{
		return new EventScheduler (executor, backendRegistry, workScheduler, eventStore, workGuard);
	}

	@Override
	public EventScheduler get ()
	{
		// Providers are queried in constructor-argument order.
		return newInstance (executorProvider.get (), backendsProvider.get (), schedulerProvider.get (),
				storeProvider.get (), guardProvider.get ());
	}

}
