package transport.scheduling;

import injection.Factory;
import injection.NullChecks;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import time.Clock;

import providers.Provider;

/**
 * Each get() asks clockProvider for a clock and builds a new SchedulerConfig from it.
 */
public final class SchedulerConfigFactory implements Factory<SchedulerConfig>
{
	private final Provider<Clock> clockProvider;

	public SchedulerConfigFactory(Provider<Clock> clockProvider)
	{
		this.clockProvider = clockProvider;
	}

	public static SchedulerConfig provideSchedulerConfig(Clock clock)
	{
		// A null config fails this check with the message given here.
		return NullChecks.checkNotNull(SchedulerConfigLoader.loadSchedulerConfig(clock), "Cannot return null from a non-@Nullable @Provides method");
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
