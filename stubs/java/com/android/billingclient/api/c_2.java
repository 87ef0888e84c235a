// Stand-in for Google Play Billing's BillingClient (com.android.billingclient), under the names the
// app's code uses. There is no Play Store here: the client connects, offers no products and owns
// no purchases (so every purchase check answers unpaid), and a billing flow cannot be launched.
// A test may put a purchase into ownedPurchases, or a product it lists into offeredProducts, itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    /** Purchases the client reports as owned; empty unless a test adds one. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    /** Product details the client offers; empty unless a test adds some (offered is not paid). */
    public static final List<n_2> offeredProducts = new ArrayList<>();

    private final r_2 purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private c_2(r_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** newBuilder */
    public static a_2 f(Context context) {
        return new a_2();
    }

    /** isReady */
    public boolean d() {
        return ready;
    }

    /** startConnection */
    public void j(e listener) {
        ready = true;
        handler.post(() -> listener.e(i_2.of(0)));
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    /** launchBillingFlow: no billing UI here, the flow is unavailable. */
    public i_2 e(Activity activity, h_2 params) {
        return i_2.of(3);
    }

    /** queryProductDetailsAsync: no products are offered unless a test added some. */
    public void g(s_2 params, o listener) {
        List<n_2> offered = new ArrayList<>(offeredProducts);
        handler.post(() -> listener.b(i_2.of(0), offered));
    }

    /** queryPurchasesAsync */
    public void i(u_2 params, q_2 listener) {
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        handler.post(() -> listener.a(i_2.of(0), owned));
    }

    /** queryPurchaseHistoryAsync */
    public void h(t_2 params, p_2 listener) {
        handler.post(() -> listener.d(i_2.of(0), new ArrayList<>()));
    }

    /** consumeAsync */
    public void a(j_2 params, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(i_2.of(0), params.token));
    }

    /** getBillingConfigAsync: no store country is known. */
    public void c(l_2 params, g listener) {
        handler.post(() -> listener.k(i_2.of(0), new f("")));
    }

    /** BillingClient.Builder */
    public static class a_2 {
        private r_2 listener;

        /** setListener */
        public a_2 c(r_2 listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases */
        public a_2 b() {
            return this;
        }

        /** build */
        public c_2 a() {
            return new c_2(listener);
        }
    }
}
