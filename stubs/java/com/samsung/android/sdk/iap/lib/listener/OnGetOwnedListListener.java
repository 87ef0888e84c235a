// Stand-in for Samsung In-App Purchase's OnGetOwnedListListener (see IapHelper: it never calls back).
package com.samsung.android.sdk.iap.lib.listener;

public interface OnGetOwnedListListener {
}
