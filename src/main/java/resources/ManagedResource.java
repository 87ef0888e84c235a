/*
 * Closeable resource type that is released by one close call.
 */
package resources;

import java.io.Closeable;

public interface ManagedResource extends Closeable
{

    /**
     * Declares no IOException, so callers of close need not catch one.
     */
    @Override
    void close();
}
