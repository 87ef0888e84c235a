/*
 * Declares one operation: hand an event and its transport context over for scheduling, with the
 * outcome reported through a completion callback.
 */
package transport.scheduling;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

public interface EventDispatcher
{
	void dispatch (TransportContext transportContext, EventInternal transportCallback, TransportScheduleCallback completionCallback);
}
