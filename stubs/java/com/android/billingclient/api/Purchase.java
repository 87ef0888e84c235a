// Stand-in for Google Play Billing's Purchase (see c_2), read from the purchase's JSON as the real
// one is. The stand-in client never reports one unless a test adds it.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** getAccountIdentifiers */
    public a_2 a() {
        String profileId = json.optString("obfuscatedProfileId", null);
        String accountId = json.optString("obfuscatedAccountId", null);
        return profileId == null && accountId == null ? null : new a_2(profileId);
    }

    /** getOrderId */
    public String b() {
        String orderId = json.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    /** The same as b(), under the name CatlopPaymentProcess calls. */
    public String getOrderId() {
        return b();
    }

    /** getOriginalJson */
    public String c() {
        return originalJson;
    }

    /** getPackageName */
    public String d() {
        return json.optString("packageName");
    }

    /** getProducts */
    public List<String> e() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** getPurchaseState: 2 pending (stored as 4), else 1 purchased */
    public int f() {
        return json.optInt("purchaseState", 1) == 4 ? 2 : 1;
    }

    /** getPurchaseTime */
    public long g() {
        return json.optLong("purchaseTime");
    }

    /** getPurchaseToken */
    public String h() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** getSignature */
    public String i() {
        return signature;
    }

    /** isAcknowledged */
    public boolean j() {
        return json.optBoolean("acknowledged", true);
    }

    /** AccountIdentifiers */
    public static class a_2 {
        private final String obfuscatedProfileId;

        a_2(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        /** getObfuscatedProfileId */
        public String a() {
            return obfuscatedProfileId;
        }
    }
}
