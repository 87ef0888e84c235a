/*
 * Converts between the two OpenCensus message event classes, MessageEvent and NetworkEvent, in
 * either direction, copying the message id and both message sizes. An event already of the target
 * class is returned unchanged. Otherwise it is cast to the other class and rebuilt, so any other
 * BaseMessageEvent subclass fails at the cast with ClassCastException.
 */
package trace.events;

import io.opencensus.internal.Utils;

import io.opencensus.trace.BaseMessageEvent;
import io.opencensus.trace.MessageEvent;
import io.opencensus.trace.NetworkEvent;

public final class EventConverters {

    public static MessageEvent toMessageEvent(BaseMessageEvent event) {
        Utils.checkNotNull(event, "event");
        if (event instanceof MessageEvent) {
            return (MessageEvent)event;
        } else {
            NetworkEvent networkEvent = (NetworkEvent)event;
            // Only RECV maps to RECEIVED; every other network event type becomes SENT.
            MessageEvent.Type eventType =
                    networkEvent.getType() == NetworkEvent.Type.RECV
                            ? MessageEvent.Type.RECEIVED
                            : MessageEvent.Type.SENT;
            return MessageEvent.builder(eventType, networkEvent.getMessageId())
                    .setUncompressedMessageSize(networkEvent.getUncompressedMessageSize())
                    .setCompressedMessageSize(networkEvent.getCompressedMessageSize())
                    .build();
        }
    }

    public static NetworkEvent toNetworkEvent(BaseMessageEvent event) {
        Utils.checkNotNull(event, "event");
        if (event instanceof NetworkEvent) {
            return (NetworkEvent)event;
        } else {
            MessageEvent messageEvent = (MessageEvent)event;
            // Only RECEIVED maps to RECV; every other message event type becomes SENT.
            NetworkEvent.Type eventType =
                    messageEvent.getType() == MessageEvent.Type.RECEIVED
                            ? NetworkEvent.Type.RECV
                            : NetworkEvent.Type.SENT;
            return NetworkEvent.builder(eventType, messageEvent.getMessageId())
                    .setUncompressedMessageSize(messageEvent.getUncompressedMessageSize())
                    .setCompressedMessageSize(messageEvent.getCompressedMessageSize())
                    .build();
        }
    }
}
