/*
 * Parses one owned purchase from the store's JSON, keeping the raw text and signature unchanged so
 * the signature can still be checked against the exact bytes the store signed.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned purchase: the store's JSON and its signature over that JSON.
 */
public class NuoGoogleBillingPurchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mProductId;
    private final String mPurchaseToken;
    private final int mPurchaseState;

    public NuoGoogleBillingPurchase(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        // getString throws when productId is missing, so the constructor fails and no purchase is
        // made.
        mProductId = o.getString("productId");
        // Falls back to the "token" key; when both keys are absent the token is the empty string.
        mPurchaseToken = o.optString("purchaseToken", o.optString("token"));
        // A missing purchaseState reads as 0, the same value as purchased.
        mPurchaseState = o.optInt("purchaseState");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getProductId() { return mProductId; }
    public String getPurchaseToken() { return mPurchaseToken; }

    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() { return mPurchaseState; }
}
