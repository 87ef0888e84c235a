/*
 * Builds EventScheduler instances for a dependency-injection graph. The factory holds one provider
 * per constructor argument; on each get it pulls a value from every provider and passes them
 * through newInstance to the constructor.
 */
package transport.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class EventSchedulerFactory implements Factory<EventScheduler>
{
	private final Provider<Executor> executorProvider;
	private final Provider<BackendRegistry> backendsProvider;
	private final Provider<WorkScheduler> schedulerProvider;
	private final Provider<EventStore> storeProvider;
	private final Provider<SynchronizationGuard> guardProvider;

	public EventSchedulerFactory (Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> schedulerProvider, Provider<EventStore> storeProvider, Provider<SynchronizationGuard> guardProvider)
	{
		this.executorProvider = executorProvider;
		this.backendsProvider = backendsProvider;
		this.schedulerProvider = schedulerProvider;
		this.storeProvider = storeProvider;
		this.guardProvider = guardProvider;
	}

	/**
	 * Equivalent to calling the constructor; no provider is read until get is called.
	 */
	public static EventSchedulerFactory create (Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> schedulerProvider, Provider<EventStore> storeProvider, Provider<SynchronizationGuard> guardProvider)
	{
		return new EventSchedulerFactory (executorProvider, backendsProvider, schedulerProvider, storeProvider, guardProvider);
	}

	/**
	 * Builds a scheduler directly from resolved dependencies, bypassing the providers; get
	 * delegates here.
	 */
	public static EventScheduler newInstance (Executor executor, BackendRegistry backendRegistry, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard workGuard)
	{
		return new EventScheduler (executor, backendRegistry, workScheduler, eventStore, workGuard);
	}

	@Override
	public EventScheduler get ()
	{
		// Each call reads all five providers anew and returns a new EventScheduler, so whether an
		// instance is shared depends on how the caller scopes this factory.
		return newInstance (executorProvider.get (), backendsProvider.get (), schedulerProvider.get (),
				storeProvider.get (), guardProvider.get ());
	}

}
