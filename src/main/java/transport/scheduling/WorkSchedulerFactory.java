/*
 * Supplies the WorkScheduler for the injection graph. Each get reads the context, event store,
 * scheduler config and clock from their providers, hands them to the runtime's scheduling module,
 * and rejects a null result.
 */
package transport.scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class WorkSchedulerFactory implements Factory<WorkScheduler>
{
	private final Provider<Context> contextProvider;
	private final Provider<EventStore> storeProvider;
	private final Provider<SchedulerConfig> configProvider;
	private final Provider<Clock> clockProvider;

	public WorkSchedulerFactory(Provider<Context> contextProvider, Provider<EventStore> storeProvider,
			Provider<SchedulerConfig> configProvider, Provider<Clock> clockProvider)
	{
		this.contextProvider = contextProvider;
		this.storeProvider = storeProvider;
		this.configProvider = configProvider;
		this.clockProvider = clockProvider;
	}

	public static WorkSchedulerFactory create(Provider<Context> contextProvider, Provider<EventStore> storeProvider,
			Provider<SchedulerConfig> configProvider, Provider<Clock> clockProvider)
	{
		return new WorkSchedulerFactory(contextProvider, storeProvider, configProvider, clockProvider);
	}

	/**
	 * Usable without providers when all four dependencies are already at hand; construction itself
	 * is left to SchedulingModule_WorkSchedulerFactory.workScheduler.
	 */
	public static WorkScheduler provideScheduler(Context context, EventStore eventStore, SchedulerConfig config, Clock clock)
	{
		// The null check turns a missing scheduler into an immediate NullPointerException with
		// this message, so null is never passed to dependents.
		return Preconditions.checkNotNull(SchedulingModule_WorkSchedulerFactory.workScheduler(context, eventStore, config, clock), "Cannot return null from a non-@Nullable @Provides method");
	}

	@Override
	public WorkScheduler get()
	{
		// Providers are read on every call, so each get may build a distinct scheduler.
		return provideScheduler(contextProvider.get(), storeProvider.get(), configProvider.get(), clockProvider.get());
	}
}
