/*
 * Sells a single in-app item through the Play Billing client. The constructor builds the client
 * with this object as its purchase listener and starts a connection. Once setup reports OK, it
 * queries details for the one SKU and hands them to the listener. The caller passes one of those
 * SkuDetails to purchaseItem to open the billing flow. Results return through onPurchasesUpdated,
 * which acknowledges a completed purchase and notifies the listener, or reports a restore or an
 * error.
 */
package com.elnoro.smarttools;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives item details and purchase outcomes; checkItems and the OK purchase path skip
     * notification when it is null.
     */
    private BillingManagerListener billingManagerListener;
    /**
     * The only product ID sent in the details query, queried as an in-app (non-subscription) type.
     */
    private static final String SKU = "com.elnoro.smarttools.noads";
    private static final String TAG = "BillingManager";
    private final BillingClient mBillingClient;
    private final Activity mActivity;

    public BillingManager(Activity activity, BillingManagerListener billingManagerListener) {
        mActivity = activity;
        this.billingManagerListener = billingManagerListener;
        // enablePendingPurchases must be called before build for the library to accept pending
        // purchases, and setListener(this) routes every purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; nothing here reconnects.
                Log.w(TAG, "onBillingServiceDisconnected()");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Log.i(TAG, "onBillingSetupFinished() response: " + billingResult.getResponseCode());
                    // Item details are requested only after a successful setup, so the listener
                    // never gets items on a failed connection.
                    checkItems();
                } else {
                    Log.w(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                }
            }
        });

    }

    private void checkItems() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {

                    // A failed query or a null list is dropped silently, and the listener hears
                    // nothing.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
                        if (billingManagerListener != null)
                            billingManagerListener.onItemsAvailable(skuDetailsList);
                    }
                });
    }


    private void consumePurchase(final ConsumeParams consumeParams) {

        // The consume result is only logged; consuming would let the same item be bought again.
        mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            Log.w(TAG, "onConsumeResponse() response code: " + billingResult);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        Log.d(TAG, "onPurchasesUpdated() response: " + billingResult.getResponseCode());

        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            // An empty OK result returns without a toast or listener call.
            if (purchases.isEmpty()) {
                return;
            }

            if (billingManagerListener != null) {
                // Only the first purchase in the list is examined.
                Purchase ownedPurchase = purchases.get(0);
                // Pending or other non-purchased states are logged and left unacknowledged, so no
                // success is reported for them.
                if (ownedPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, "onPurchasesUpdated() purchase state: " + ownedPurchase.getPurchaseState());
                    return;
                }
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(ownedPurchase.getPurchaseToken())
                                .build();
                // The acknowledgement result is ignored, and the listener is told of success
                // without waiting for it.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {});
                billingManagerListener.onPurchaseSucceed(ownedPurchase);
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The user already owns the item, so it is reported as restored rather than newly
            // bought.
            billingManagerListener.onPurchaseRestored();
        } else {
            // Every other case lands here, including user cancellation and an OK result with a
            // null list.
            Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    public void purchaseItem(SkuDetails skuDetails) {
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The outcome arrives later through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    /**
     * Implemented by the caller.
     */
    public interface BillingManagerListener {
        void onPurchaseSucceed(Purchase purchase);

        void onPurchaseRestored();

        void onItemsAvailable(List<SkuDetails> skuDetailsList);
    }

}
