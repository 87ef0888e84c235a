package app.remoteconfig;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Specifies the set of config keys to use.
 */
public abstract class ConfigKeySet {
    /**
     * Implementations must return a non-null set, as the annotation promises.
     */
    @NonNull
    public abstract Set<String> getKeys();

    /**
     * Creates a key set from the given keys.
     */
    @NonNull
    public static ConfigKeySet of(@NonNull final Set<String> keys) {
        // Callers only ever see the abstract type, never ConfigKeySetImpl.
        return new ConfigKeySetImpl(keys);
    }
}
