// Stand-in for the Lokalise SDK's fallback strategy (see Lokalise).
package com.lokalise.sdk;

public enum LokaliseFallbackStrategy {
    WITH_BUNDLE_DEFAULT_LANGUAGE
}
