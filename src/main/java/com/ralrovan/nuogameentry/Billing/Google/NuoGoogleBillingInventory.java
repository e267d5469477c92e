/*
 * Collects what one billing query found, product details or owned purchases, in the order the
 * helper adds them.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import java.util.ArrayList;
import java.util.List;

/**
 * What one query found: product details and owned purchases.
 */
public class NuoGoogleBillingInventory {
    private final List<NuoGoogleBillingSkuDetails> mSkuDetails = new ArrayList<NuoGoogleBillingSkuDetails>();
    private final List<NuoGoogleBillingPurchase> mPurchases = new ArrayList<NuoGoogleBillingPurchase>();

    /**
     * Package-private, so only code in this package, such as the billing helper, fills the
     * inventory.
     */
    void addSkuDetails(NuoGoogleBillingSkuDetails details) {
        mSkuDetails.add(details);
    }

    void addPurchase(NuoGoogleBillingPurchase purchase) {
        mPurchases.add(purchase);
    }

    /**
     * Returns the stored list itself, not a copy, so changes by a caller show up in the inventory.
     */
    public List<NuoGoogleBillingSkuDetails> getAllSkuDetails() {
        return mSkuDetails;
    }

    public List<NuoGoogleBillingPurchase> getAllPurchases() {
        return mPurchases;
    }
}
