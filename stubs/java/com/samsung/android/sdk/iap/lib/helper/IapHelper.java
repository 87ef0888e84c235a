// Stand-in for Samsung In-App Purchase's IapHelper (Galaxy Store billing, not served here). There
// is no Galaxy Store: no request starts, nothing is sold and nothing is owned (unpaid).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;

public class IapHelper {
    private static IapHelper instance;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        return false;
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener, int itemGroupId) {
        return false;
    }
}
