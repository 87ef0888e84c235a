package trace.events;

import trace.util.Checks;

import io.opencensus.trace.BaseMessageEvent;
import io.opencensus.trace.MessageEvent;
import io.opencensus.trace.NetworkEvent;

public final class EventConverters {

    /**
     * An input that is already a MessageEvent is returned as the same instance. Any subtype other
     * than NetworkEvent fails the cast with ClassCastException.
     */
    public static MessageEvent toMessageEvent(BaseMessageEvent event) {
        Checks.checkNotNull(event, "event");
        if (event instanceof MessageEvent) {
            return (MessageEvent)event;
        } else {
            NetworkEvent networkEvent = (NetworkEvent)event;
            // Only RECV maps to RECEIVED. Every other NetworkEvent type becomes SENT.
            MessageEvent.Type eventType =
                    networkEvent.e() == NetworkEvent.Type.RECV
                            ? MessageEvent.Type.RECEIVED
                            : MessageEvent.Type.SENT;
            return MessageEvent.a(eventType, networkEvent.d())
                    .d(networkEvent.f())
                    .b(networkEvent.b())
                    .a();
        }
    }

    /**
     * Mirror of toMessageEvent: a NetworkEvent is returned unchanged, and only a MessageEvent is
     * converted.
     */
    public static NetworkEvent toNetworkEvent(BaseMessageEvent event) {
        Checks.checkNotNull(event, "event");
        if (event instanceof NetworkEvent) {
            return (NetworkEvent)event;
        } else {
            MessageEvent messageEvent = (MessageEvent)event;
            // Only RECEIVED maps to RECV. Every other MessageEvent type becomes SENT.
            NetworkEvent.Type eventType =
                    messageEvent.d() == MessageEvent.Type.RECEIVED
                            ? NetworkEvent.Type.RECV
                            : NetworkEvent.Type.SENT;
            return NetworkEvent.a(eventType, messageEvent.c())
                    .d(messageEvent.e())
                    .b(messageEvent.b())
                    .a();
        }
    }
}
