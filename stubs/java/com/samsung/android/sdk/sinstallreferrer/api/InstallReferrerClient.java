// Stand-in for Samsung's install referrer client (Galaxy Store, not served here). There is no
// Galaxy Store: every connection answers that the feature is not supported.
package com.samsung.android.sdk.sinstallreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {
    /** InstallReferrerResponse.FEATURE_NOT_SUPPORTED */
    private static final int FEATURE_NOT_SUPPORTED = 2;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(FEATURE_NOT_SUPPORTED));
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Service not connected.");
    }

    /** Never connected: there is no Galaxy Store. */
    public boolean isReady() {
        return false;
    }

    public void endConnection() {
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
