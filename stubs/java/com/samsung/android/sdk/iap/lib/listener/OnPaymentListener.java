// Stand-in for Samsung In-App Purchase's OnPaymentListener (see IapHelper: it never calls back).
package com.samsung.android.sdk.iap.lib.listener;

public interface OnPaymentListener {
}
