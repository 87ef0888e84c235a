package h3;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.Closeable;

import z2.p_2;

/**
 * Calls belong on a worker thread, not the main thread. As a Closeable, it must be closed after
 * use.
 */
@WorkerThread
public interface d_2 extends Closeable {
    @Nullable
    k_2 Y(p_2 backendContext, z2.i_2 event);

    boolean G(p_2 backendContext);

    Iterable<k_2> c0(p_2 backendContext);

    void f(Iterable<k_2> events);

    void j0(Iterable<k_2> events);

    int e();

    long I(p_2 transportContext);

    void T(p_2 transportContext, long timestamp);

    Iterable<p_2> u();

}
