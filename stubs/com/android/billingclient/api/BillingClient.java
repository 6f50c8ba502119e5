// Stand-in for the Play billing library: only what Billing calls.
// It answers unpaid; only a test sets what is on sale or owned, a failing setup or a paid flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static final Map<String, String> onSale = new LinkedHashMap<>();
    public static final Set<String> owned = new LinkedHashSet<>();
    public static int setupResponse;
    public static boolean payNextFlow;

    public static void reset() {
        onSale.clear();
        owned.clear();
        setupResponse = BillingResponse.OK;
        payNextFlow = false;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library uses it to connect to the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(setupResponse));
    }

    /**
     * Answers at once on the caller's thread, whereas the library calls back asynchronously.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (onSale.containsKey(sku)) {
                details.add(new SkuDetails(sku, onSale.get(sku)));
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    /**
     * skuType is ignored, so every owned SKU is listed; the library filters by type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) {
            listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
        } else if (!payNextFlow) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        } else {
            payNextFlow = false;
            owned.add(params.skuDetails.getSku());
            listener.onPurchasesUpdated(BillingResponse.OK,
                    Collections.singletonList(new Purchase(params.skuDetails.getSku())));
        }
    }
}
