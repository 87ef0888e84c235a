/*
 * Produces the scheduler configuration by returning SchedulerConfig's default built on the given
 * clock.
 */
package transport.scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

public abstract class SchedulerConfigLoader
{

	static SchedulerConfig loadSchedulerConfig(Clock clock) {
		return SchedulerConfig.getDefault(clock);
	}
}
