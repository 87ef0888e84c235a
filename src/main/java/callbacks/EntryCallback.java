/*
 * Callback that receives an entry together with its non-null string index.
 */
package callbacks;

import model.Entry;

import androidx.annotation.NonNull;

public interface EntryCallback
{
    void accept(@NonNull String index, @NonNull Entry entry);
}
