package app.remoteconfig;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * The key set made by ConfigKeySet.of.
 */
final class ConfigKeySetImpl extends ConfigKeySet {
    private final Set<String> keys;

    ConfigKeySetImpl(Set<String> keys) {
        if (keys == null) {
            throw new NullPointerException("Null keys");
        }
        this.keys = keys;
    }

    @NonNull
    @Override
    public Set<String> getKeys() {
        return keys;
    }
}
