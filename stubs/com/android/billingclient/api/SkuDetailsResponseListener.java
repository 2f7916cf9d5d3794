// Stand-in for Google Play Billing's SkuDetailsResponseListener: given the items found for sale.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
