/*
 * Supplies the SchedulerConfig for the injection graph, building it from the clock provider's
 * current value on each get.
 */
package transport.scheduling;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class SchedulerConfigFactory implements Factory<SchedulerConfig>
{
	private final Provider<Clock> clockProvider;

	public SchedulerConfigFactory(Provider<Clock> clockProvider)
	{
		this.clockProvider = clockProvider;
	}

	public static SchedulerConfig provideSchedulerConfig(Clock clock)
	{
		// A null result from the loader becomes a NullPointerException carrying this message
		// instead of a null dependency.
		return Preconditions.checkNotNull(SchedulerConfigLoader.loadSchedulerConfig(clock), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static SchedulerConfigFactory create(Provider<Clock> clockProvider)
	{
		return new SchedulerConfigFactory(clockProvider);
	}

	@Override
	public SchedulerConfig get()
	{
		return provideSchedulerConfig(clockProvider.get());
	}
}
