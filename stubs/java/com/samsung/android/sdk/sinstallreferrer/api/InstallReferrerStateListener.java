// Stand-in for Samsung's install referrer listener (see InstallReferrerClient).
package com.samsung.android.sdk.sinstallreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
