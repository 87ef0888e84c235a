// Stand-in for the Lokalise SDK's update callback (see Lokalise).
package com.lokalise.sdk.ota;

public interface LokaliseOtaUpdateCallback {
    void onUpdated(long oldBundleVersion, long newBundleVersion);

    void onUpdateNotNeeded();

    void onUpdateFailed(LokaliseOtaUpdateErrorType errorType);

    void onUpdateFailedNotEnoughSpace();
}
