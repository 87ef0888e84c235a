package app.tracing;

import io.opencensus.internal.Utils;

import com.google.auto.value.AutoValue;

import io.opencensus.trace.Status;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the set of span names registered for stats collection.
 */
@SuppressWarnings("deprecation")
public abstract class SpanStatsStore {

  /** Default constructor. */
  protected SpanStatsStore() { }

  /**
   * Returns the only implementation shown here; callers outside the package cannot reach this
   * factory.
   */
  static SpanStatsStore create() {
    return new SpanStatsStoreImpl();
  }

  /**
   * Registers the given {@code spanNames} for stats collection.
   *
   * @param spanNames the span names to register
   */
  @Deprecated
  public abstract void registerSpanNames(Collection<String> spanNames);

  @SuppressWarnings("deprecation")
  private static final class SpanStatsStoreImpl extends SpanStatsStore {
    private static final SpanCounts EMPTY_COUNTS =
        SpanCounts.of(Collections.<Object, Integer>emptyMap(), Collections.<Status.CanonicalCode, Integer>emptyMap());

    /**
     * Names only accumulate. Duplicates collapse because this is a set, and nothing shown removes
     * an entry.
     */
    private final Set<String> spanNames = new HashSet<String>();

    @Override
    public void registerSpanNames(final Collection<String> spanNames) {
      Utils.checkNotNull(spanNames, "spanNames");
      // The lock is the set itself, not this instance, so any code that reads the set must
      // synchronize on the same object.
      synchronized (this.spanNames) {
        this.spanNames.addAll(spanNames);
      }
    }
  }

  /**
   * Counts of sampled spans by latency and by error code.
   */
  @AutoValue
  public abstract static class SpanCounts {

    /**
     * Package-private, so only classes in this package, such as the generated AutoValue subclass,
     * can extend it.
     */
    SpanCounts() {
    }

    /**
     * Creates a new SpanCounts.
     *
     * @param numbersOfLatencySampledSpans a Map for latency sampler.
     * @param numbersOfErrorSampledSpans   a Map for error sampler.
     * @return a new SpanCounts.
     */
    public static SpanCounts of(
        Map<Object, Integer> numbersOfLatencySampledSpans,
        Map<Status.CanonicalCode, Integer> numbersOfErrorSampledSpans) {
      // Both maps are copied and then wrapped as unmodifiable. Later changes to the caller's maps
      // do not reach this instance, and the maps returned by the getters cannot be modified.
      return new AutoValue_SpanStatsStore_SpanCounts(
          Collections.unmodifiableMap(
              new HashMap<Object, Integer>(
                  Utils.checkNotNull(numbersOfLatencySampledSpans, "numbersOfLatencySampledSpans"))),
          Collections.unmodifiableMap(
              new HashMap<Status.CanonicalCode, Integer>(
                  Utils.checkNotNull(numbersOfErrorSampledSpans, "numbersOfErrorSampledSpans"))));
    }

    /**
     * Number of spans that were sampled by span latency.
     *
     * @return number of spans that were sampled by span latency.
     */
    public abstract Map<Object, Integer> getLatencyCounts();

    /**
     * Number of spans that were sampled by response error code.
     *
     * @return number of spans that were sampled by response error code.
     */
    public abstract Map<Status.CanonicalCode, Integer> getErrorCounts();
  }
}
