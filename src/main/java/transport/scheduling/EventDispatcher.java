package transport.scheduling;

import callbacks.CompletionCallback;

import runtime.TransportCallback;
import runtime.TransportContext;

/**
 * Hands an event off for scheduling; the result is reported later through completionCallback.
 */
public interface EventDispatcher
{
	void dispatch (TransportContext transportContext, TransportCallback transportCallback, CompletionCallback completionCallback);
}
