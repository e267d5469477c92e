/*
 * The catalogue filled by addProduct is the only state. getSkuDetails and getBuyIntent read it,
 * while getPurchases and consumePurchase read only ownedPurchases, which a subclass must override
 * for owned items to exist.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (a host program on the device). It answers unpaid:
 * details for the products in its catalogue, a buy flow that the store's purchase screen
 * (ACTION_PURCHASE) ends with a user cancel, no owned purchases, and consumes answer "not owned".
 * Calls are logged under the tag "Billing".
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private static final String TAG = "Billing";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();

    public PlayStoreBillingService(Context context) {
        mContext = context;
    }

    /**
     * Adds a product to the store's catalogue, priced in micros of the currency, e.g. 990000 USD.
     */
    public void addProduct(String sku, String title, String description, long priceMicros, String currencyCode) {
        // Prices are formatted in US style whatever the device locale: 990000 micros of USD gives
        // 0.99 and "$0.99", while the Play Store formats for the user's locale.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            mCatalogue.put(sku, new JSONObject()
                    .put("productId", sku)
                    .put("type", "inapp")
                    .put("title", title)
                    .put("description", description)
                    .put("price", format.format(priceMicros / 1000000.0))
                    .put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.i(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
        // Only "inapp" passes, so a "subs" query answers 3 at any version, where the Play Store
        // can report subscriptions as supported.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        Log.i(TAG, "getSkuDetails(" + skus + ")");
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject product = mCatalogue.get(sku);
            if (product != null) {
                details.add(product.toString());
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Log.i(TAG, "getBuyIntent(" + sku + ", " + developerPayload + ")");
        Bundle response = new Bundle();
        if (!mCatalogue.containsKey(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return response;
        }
        Intent purchase = new Intent(ACTION_PURCHASE).setPackage(PLAY_STORE_PACKAGE).putExtra("sku", sku);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Log.i(TAG, "getPurchases(" + continuationToken + ")");
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : ownedPurchases()) {
            try {
                items.add(new JSONObject(purchase[0]).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.i(TAG, "consumePurchase(" + purchaseToken + ")");
        Iterator<String[]> owned = ownedPurchases().iterator();
        while (owned.hasNext()) {
            try {
                if (new JSONObject(owned.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove();
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The purchases this account owns, each as {purchase JSON, signature}: none, since the store
     * answers unpaid.
     */
    protected List<String[]> ownedPurchases() {
        return new ArrayList<String[]>();
    }
}
