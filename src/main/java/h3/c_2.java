/*
 * Declares three abstract methods, involving a dropped-event count with its reason and tag, and a
 * ClientMetrics result.
 */
package h3;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

public interface c_2 {
    void g(long count, LogEventDropped.Reason reason, String tag);

    void a();

    com.google.android.datatransport.runtime.firebase.transport.ClientMetrics d();

}
