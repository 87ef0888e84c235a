/*
 * Holds remote-config fetch settings as an immutable pair of longs, a fetch timeout and a minimum
 * fetch interval, created only through the nested Builder. Callers chain setters on a Builder and
 * call build(), which copies the builder's current values into a new settings object, so later
 * builder changes don't affect objects already built.
 */
package app.remoteconfig;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class RemoteConfigSettings {
    private final long fetchTimeout;
    private final long minimumFetchInterval;

    public long getFetchTimeout() {
        return fetchTimeout;
    }

    public long getMinimumFetchInterval() {
        return minimumFetchInterval;
    }

    private RemoteConfigSettings(Builder builder) {
        this.fetchTimeout = builder.fetchTimeout;
        this.minimumFetchInterval = builder.minimumFetchInterval;
    }

    public static class Builder {
        /**
         * Default timeout of 60, copied unchanged into each built object, since only the interval
         * has a setter here.
         */
        private long fetchTimeout = 60;
        private long minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        @NonNull
        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(this);
        }

        /**
         * Sets the minimum interval between fetches in seconds.
         * Default: {@link ConfigFetchHandler#DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS}
         *
         * @throws IllegalArgumentException if the interval is negative.
         */
        @NonNull
        public Builder setMinimumFetchInterval(long minimumFetchIntervalInSeconds) {
            // Zero is accepted; -1 throws before the field is assigned, so the builder keeps its
            // previous interval and can still be used.
            if (minimumFetchIntervalInSeconds < 0) {
                throw new IllegalArgumentException(
                        "Minimum interval between fetches has to be a non-negative number. "
                                + minimumFetchIntervalInSeconds
                                + " is an invalid argument");
            }

            this.minimumFetchInterval = minimumFetchIntervalInSeconds;
            return this;
        }
    }
}
