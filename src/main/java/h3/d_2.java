/*
 * Declares a closeable group of operations, keyed by TransportContext, over PersistedEvent values
 * and event iterables. The WorkerThread annotation marks its calls for background threads, not the
 * main thread.
 */
package h3;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.Closeable;

import com.google.android.datatransport.runtime.TransportContext;

@WorkerThread
public interface d_2 extends Closeable {
    /**
     * The Nullable annotation allows implementations to return null here.
     */
    @Nullable
    com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent Y(TransportContext backendContext, com.google.android.datatransport.runtime.EventInternal event);

    boolean G(TransportContext backendContext);

    Iterable<com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent> c0(TransportContext backendContext);

    void f(Iterable<com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent> events);

    void j0(Iterable<com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent> events);

    int e();

    /**
     * This and T read and write a long per TransportContext.
     */
    long I(TransportContext transportContext);

    void T(TransportContext transportContext, long timestamp);

    Iterable<TransportContext> u();

}
