package com.ralrovan.nuogameentry.Billing.Google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store sends them (JSON).
 */
public class NuoGoogleBillingSkuDetails {
    private final String mProductId;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final long mPriceMicros;

    public NuoGoogleBillingSkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mProductId = o.getString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mPriceMicros = o.optLong("price_amount_micros");
    }

    public String getProductId() { return mProductId; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }

    /** The formatted price text, e.g. "$0.99". */
    public String getPrice() { return mPrice; }

    /** The price in currency units, e.g. 990000 micros give 0.99. */
    public float getConvertedMicroPrice() {
        return mPriceMicros / 1000000f;
    }
}
