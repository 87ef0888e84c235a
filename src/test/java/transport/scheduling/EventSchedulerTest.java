/*
 * Checks the scheduler from EventSchedulerFactory against hand-built datatransport pieces that
 * record in one shared log what they are asked to do. It also checks the trace event converters
 * and SpanCounts. Each dispatch runs on a direct executor, so all of its work is done before
 * dispatch returns and the log and outcomes can be asserted right after. The first test covers
 * success, a callback that throws, and a context with no backend. The second checks conversions
 * both ways and that SpanCounts copies its maps.
 */
package transport.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.tracing.SpanStatsStore;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import io.opencensus.trace.MessageEvent;
import io.opencensus.trace.NetworkEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import trace.events.EventConverters;

/** The app's copies of the transport scheduler pieces, wired to the served datatransport runtime. */
public class EventSchedulerTest {

  /**
   * Calls from the guard, the store and the work scheduler, in the order they happened.
   */
  private final List<String> log = new ArrayList<>();
  /**
   * Each argument the dispatch callback receives, where null stands for success.
   */
  private final List<Exception> outcomes = new ArrayList<>();

  private final TransportContext context =
      TransportContext.builder().setBackendName("cct").setPriority(Priority.DEFAULT).build();
  private final EventInternal event =
      EventInternal.builder().setTransportName("t").setEventMillis(1).setUptimeMillis(2)
          .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[] {1})).build();
  /**
   * The backend returns this very object from decorate, so persist can tell by identity whether
   * the decorated event, not the raw one, was stored.
   */
  private final EventInternal decorated = event.toBuilder().addMetadata("decorated", "yes").build();

  private final TransportBackend backend = new TransportBackend() {
    @Override public EventInternal decorate(EventInternal e) { return decorated; }
    @Override public BackendResponse send(com.google.android.datatransport.runtime.backends.BackendRequest r) { return BackendResponse.ok(0); }
  };
  /**
   * The proxy records only persist, with the backend name and whether the stored event is the
   * decorated one; every other EventStore method returns null.
   */
  private final EventStore store = (EventStore) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {EventStore.class}, (p, m, a) -> {
        if (m.getName().equals("persist")) {
          log.add("persist " + ((TransportContext) a[0]).getBackendName() + " " + (a[1] == decorated));
        }
        return null;
      });
  private final WorkScheduler scheduler = new WorkScheduler() {
    @Override public void schedule(TransportContext c, int attempt) { log.add("schedule " + c.getBackendName() + " " + attempt); }
    // The force variant logs the same line as the plain one.
    @Override public void schedule(TransportContext c, int attempt, boolean force) { schedule(c, attempt); }
  };

  private final SynchronizationGuard guard = new SynchronizationGuard() {
    // Logs the entry, then runs the section on the calling thread with no locking.
    @Override public <T> T runCriticalSection(CriticalSection<T> section) { log.add("guard"); return section.execute(); }
  };

  private EventScheduler scheduler(Map<String, TransportBackend> backends) {
    // Runnable::run executes work inline, and the backend lookup reads the given map, so a missing
    // name gives null; get() builds a new scheduler on each call.
    return EventSchedulerFactory.create(() -> Runnable::run, () -> backends::get, () -> scheduler,
        () -> store, () -> guard).get();
  }

  @Test
  public void storesDecoratedEventThenSchedulesItsContextAndReportsTheOutcome() {
    Map<String, TransportBackend> backends = new HashMap<>();
    backends.put("cct", backend);

    scheduler(backends).dispatch(context, event, outcomes::add);
    // Persisting happens inside the guard, and the context is scheduled afterwards with attempt 1.
    assertEquals(List.of("guard", "persist cct true", "schedule cct 1"), log);
    assertEquals(1, outcomes.size());
    assertEquals(null, outcomes.get(0));

    // A callback that throws on success is called again with that exception.
    log.clear();
    outcomes.clear();
    RuntimeException thrown = new RuntimeException("callback failed");
    scheduler(backends).dispatch(context, event, e -> {
      outcomes.add(e);
      if (e == null) throw thrown;
    });
    assertEquals(2, outcomes.size());
    // The first call got null; the second got the exception the callback itself threw.
    assertSame(thrown, outcomes.get(1));

    // No backend for the context: the callback gets the exception and nothing is stored.
    log.clear();
    outcomes.clear();
    scheduler(new HashMap<>()).dispatch(context, event, outcomes::add);
    // Not even the guard ran, so the missing backend is detected before anything is stored.
    assertTrue(log.isEmpty());
    assertEquals(1, outcomes.size());
    assertTrue(outcomes.get(0) instanceof IllegalArgumentException);
  }

  @Test
  public void eventConvertersAndSpanCountsKeepTheirRules() {
    NetworkEvent recv = NetworkEvent.builder(NetworkEvent.Type.RECV, 7)
        .setUncompressedMessageSize(30).setCompressedMessageSize(20).build();
    MessageEvent received = EventConverters.toMessageEvent(recv);
    assertEquals(MessageEvent.Type.RECEIVED, received.getType());
    assertEquals(7, received.getMessageId());
    assertEquals(30, received.getUncompressedMessageSize());
    assertEquals(20, received.getCompressedMessageSize());
    assertEquals(MessageEvent.Type.SENT, EventConverters.toMessageEvent(
        NetworkEvent.builder(NetworkEvent.Type.SENT, 1).build()).getType());
    // A MessageEvent passed in comes back as the same instance, not converted again.
    assertSame(received, EventConverters.toMessageEvent(received));
    NetworkEvent back = EventConverters.toNetworkEvent(received);
    // Converting back maps RECEIVED to RECV and keeps both sizes, 30 and 20.
    assertEquals(NetworkEvent.Type.RECV, back.getType());
    assertEquals(30, back.getUncompressedMessageSize());
    assertEquals(20, back.getCompressedMessageSize());

    // SpanCounts copies the caller's maps: later changes do not reach it.
    Map<Object, Integer> latency = new HashMap<>();
    latency.put("fast", 1);
    // The counts hold the map as it is now, one entry "fast" to 1, so "slow" added next is not
    // seen.
    SpanStatsStore.SpanCounts counts = SpanStatsStore.SpanCounts.of(latency, new HashMap<>());
    latency.put("slow", 2);
    assertEquals(Map.of("fast", 1), counts.getLatencyCounts());
  }
}
