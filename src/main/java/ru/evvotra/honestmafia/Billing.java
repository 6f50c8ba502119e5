/*
 * Connects the in-app billing client on construction. Once setup succeeds, it requests details for
 * three fixed product ids and replays purchases the user already owns, reporting prices and
 * unlocked products back to the activity. The activity later starts a purchase by id, and that
 * depends on the details map being filled by the earlier asynchronous query. New purchases arrive
 * through the update listener and are reported with a thank-you flag, while owned ones are
 * replayed without it. If billing is unavailable, the activity is switched to its free mode
 * instead.
 */
package ru.evvotra.honestmafia;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Billing {
    private BillingClient mBillingClient;
    private MainActivity mainActivity;

    /**
     * Keyed by product id and filled only in the asynchronous details response, so it holds no
     * entries until that response arrives.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * These three ids are the whole list requested in querySkuDetails, and the only ids
     * launchBilling can find details for.
     */
    final String mSkuAuto = "auto", mSkuNormal = "normal", mSkuBig = "big";

    Billing(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        initBilling();
    }

    private void initBilling() {
        Log.d("i", "Init Billing");

        mBillingClient = BillingClient.newBuilder(mainActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                        // Only a successful update with a non-null list is applied; cancelled or
                        // failed purchases are ignored here.
                        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                            Log.d("Complete", purchases.toString());
                            applyPurchases(purchases, true);
                        }
                    }
                }).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
                // The details query returns at once and answers later, so prices may reach the
                // page after the owned purchases below are applied.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    querySkuDetails();

                    List<Purchase> purchases = queryPurchases();
                    Log.d("Purchased", purchases.toString());
                    // Owned purchases are replayed with showThankYou false, so restoring them at
                    // start-up unlocks content without showing the thank-you view.
                    applyPurchases(purchases, false);
                } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                    // Any other failure code leaves the activity in whatever mode it already has.
                    mainActivity.setFree();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Calls setFull once per purchase in list order; an empty list does nothing.
     */
    private void applyPurchases(List<Purchase> purchases, Boolean showThankYou) {
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            mainActivity.setFull(purchase.getSku(), showThankYou);
        }
    }

    private void querySkuDetails() {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<String>();

        skuList.add(mSkuAuto);
        skuList.add(mSkuNormal);
        skuList.add(mSkuBig);

        // INAPP restricts the query to one-time products.
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            // Each returned product is cached for launchBilling, and its price
                            // string is pushed to the page, e.g. id "normal" leads to
                            // setPrice("normal", price).
                            for (SkuDetails skuDetails : skuDetailsList) {
                                mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                Log.d("Sku", skuDetails.toString());
                                mainActivity.setPrice(skuDetails.getSku(), skuDetails.getPrice());
                            }
                        }
                    }
                });
    }

    private List<Purchase> queryPurchases() {
        return mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /**
     * The id comes from the page's "purchase|id" message and must match a product whose details
     * were already received.
     */
    void launchBilling(String id) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mSkuDetailsMap.get(id)).build();
        mBillingClient.launchBillingFlow(mainActivity, billingFlowParams);
    }
}
