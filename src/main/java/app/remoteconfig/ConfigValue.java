package app.remoteconfig;

/**
 * Read access to a config value.
 */
public interface ConfigValue {
    /**
     * Gets the value as a long.
     *
     * @return the value converted to a long
     * @throws IllegalArgumentException - if the value cannot be converted to a long.
     */
    long asLong() throws IllegalArgumentException;

    /**
     * Gets the source code that indicates where the property value was retrieved from.
     *
     * @return The value's source.
     */
    int getSource();
}
