/*
 * Gives the rest of the app billing calls that do not depend on the storefront. onCreate picks an
 * implementation class from the storefront set in the build configuration and calls that class's
 * static onCreate by reflection. Each later static call is forwarded to the instance held in
 * mSingleton. While mSingleton is null, the calls return false, return a fixed marketplace string
 * or do nothing. onDestroy tears the implementation down and then clears mSingleton. Two native
 * methods pass products and signals to native code.
 */
package com.ralrovan.nuogameentry.Billing;

import android.app.Activity;
import android.content.Intent;

import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;

import java.lang.reflect.Method;
import java.util.List;

/*
 * Storefront-independent IAP entry points. Each static call is forwarded to
 * the storefront-specific implementation registered as the singleton.
 */

abstract public class NuoBilling {

    /**
     * Shared key names for transaction fields, protected so each storefront implementation can use
     * the same strings.
     */
    protected static final String REDIS_TRANSACTION_ID = "transaction_id";
    protected static final String REDIS_USER_ID = "user_id";
    protected static final String REDIS_PRODUCT_ID = "product_id";
    protected static final String REDIS_TRANSACTION_TOKEN = "transaction_token";
    protected static final boolean LOG_ENABLED = true;

    /*
     * Signal values pushed to native code for IAP events.
     */
    protected static final int SIGNAL_BUY_INTENT_FINISHED = 65000;
    protected static final int SIGNAL_NATIVE_PURCHASED_ITEM = 65001;
    protected static final int SIGNAL_VALUE_RANGE = 65000;
    protected static final String TRANSACTION_RECEIPT_RAW = "transaction_receipt_raw";
    protected static final String TRANSACTION_SIGNATURE = "transaction_signature";

    /**
     * Holds the player identifier attached to a purchase request, which buyProduct passes
     * unchanged to internalBuyProduct.
     */
    public static class PurchaseRequestDeveloperInfo {
        public String playerUUID;

        public PurchaseRequestDeveloperInfo(String microsoftPlayerUUID) {
            this.playerUUID = microsoftPlayerUUID;
        }
    }

    /**
     * Describes one product for buyProduct: the SKU in id, the real-money price and the virtual
     * currency amount, as the constructor parameters name them.
     */
    public static class ProductInfo {
        public String id;
        public float price;
        public int amount;

        public ProductInfo(String SKU, float currencyValue, int virtualCurrencyValue) {
            id = SKU;
            price = currencyValue;
            amount = virtualCurrencyValue;
        }
    }

    /**
     * This is a non-static inner class, so creating a PurchaseResponse needs an enclosing
     * NuoBilling instance. It groups a request code and a response code with the returned data and
     * its signature.
     */
    public class PurchaseResponse {
        public int mRequestCode;
        public int mResponseCode;
        public String mData;
        public String mSignature;

        public PurchaseResponse(int requestCode, int responseCode, String data, String signature) {
            mRequestCode = requestCode;
            mResponseCode = responseCode;
            mData = data;
            mSignature = signature;
        }
    }

    /*
     * Object we operate on and interact.
     */
    protected static NuoBilling mSingleton = null;
    /**
     * These are set once in the constructor and belong to each instance, unlike the static
     * mSingleton.
     */
    protected Activity mActivity = null;
    protected NuoView mNuoView = null;

    /*
     * Constructors.
     */
    protected NuoBilling(Activity mainActivity, NuoView nuoView) {
        mActivity = mainActivity;
        mNuoView = nuoView;
    }

    /**
     * Abstract hooks that each storefront implementation supplies. The static wrappers below call
     * them only on mSingleton, and only when it is non-null.
     */
    abstract protected boolean internalBuyProduct(ProductInfo skuDesc, PurchaseRequestDeveloperInfo nuoData);

    abstract protected boolean internalCanMakePurchases();

    abstract protected boolean internalConsumeProduct(String szId);

    abstract protected String internalGetMarketplace();

    abstract protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data);

    abstract protected void internalOnDestroy();

    /**
     * The only hook with a default body, so a pause does nothing unless a subclass overrides it.
     */
    protected void internalOnPause() {

    }

    abstract protected void internalOnResume();

    abstract protected void internalQueryProductList(List items);

    abstract protected void internalQueryPurchasedItems();

    abstract protected void internalStartService();

    /*
     * Called at onCreate(), sets up the plugin to use the IAP mechanism that is
     * most appropriate for the current storefront choice.
     */
    public static void onCreate(Activity mainActivity, NuoView nuoView) {
        // If STOREFRONT matches none of the cases, the name stays empty, Class.forName throws and
        // the catch below only logs.
        String szPluginName = "";

        // Nuo: Create plugin based on configured storefront.
        switch (NuoBuildConfiguration.STOREFRONT) {
        case GOOGLE:
        case SAMSUNG:
            // Google and Samsung builds share one implementation class.
            szPluginName = "com.ralrovan.nuogameentry.Billing.Google.NuoGooglePlayBillingApi";
            break;
        case AMAZON:
            szPluginName = "com.ralrovan.nuogameentry.Billing.Amazon.NuoAmazonBillingApi";
            break;
        case NETEASE:
            szPluginName = "com.ralrovan.nuogameentry.Billing.Netease.NuoNeteaseBillingApi";
            break;
        case NEUNION:
            szPluginName = "com.ralrovan.nuogameentry.Billing.NEUnion.NuoNeunionBillingApi";
            break;
        case GIANT:
            szPluginName = "com.ralrovan.nuogameentry.Billing.Giant.NuoGiantBillingApi";
            break;
        }

        // Nuo: Prepare for Reflection.
        try {
            // Loading the class by name means only the chosen storefront's class has to resolve.
            // The target must declare a public static onCreate(Activity, NuoView), because it is
            // invoked with a null receiver.
            Class<?> IAPClass = Class.forName(szPluginName);
            Method onCreate = IAPClass.getMethod("onCreate", Activity.class, NuoView.class);
            onCreate.invoke(null, mainActivity, nuoView);
        } catch (Exception e) {
            NuoLog.log("Failed to load IAP Service!");
        }
    }

    public static boolean buyProduct(ProductInfo prod, PurchaseRequestDeveloperInfo nuoData) {
        // With no registered implementation, the purchase is refused by returning false rather
        // than by throwing.
        if (mSingleton == null) {
            return false;
        }

        return mSingleton.internalBuyProduct(prod, nuoData);
    }

    public static boolean canMakePurchases() {
        if (mSingleton == null) {
            return false;
        }

        return mSingleton.internalCanMakePurchases();
    }

    public static boolean consumeProduct(String szId) {
        if (mSingleton == null) {
            return false;
        }

        return mSingleton.internalConsumeProduct(szId);
    }

    public static String getMarketplace() {
        if (mSingleton == null) {
            // Fixed fallback so callers get a usable string before setup or after onDestroy.
            return "unhandled-platform";
        }

        return mSingleton.internalGetMarketplace();
    }

    public static String getTrueMarketplace() {
        // Appends the build's TRUE_STOREFRONT after a colon. With no singleton, the result is
        // "unhandled-platform:" followed by that value.
        return getMarketplace() + ":" + NuoBuildConfiguration.TRUE_STOREFRONT;
    }

    /**
     * Declared native, so the bodies come from a native library registered at run time. Calling
     * either method without one throws UnsatisfiedLinkError.
     */
    public static native void addProduct(String szSKU, String szType, String szName, String szDesc, float fRealWorld, int dwVirtualWorld);

    public static native boolean pushNativeSignal(int nSignal, int nValue, String szJSON, String szJSON2);

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSingleton == null) {
            return false;
        }

        return mSingleton.internalOnActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        if (mSingleton == null) {
            return;
        }

        mSingleton.internalOnDestroy();
        // Cleared after teardown so later static calls take the null path instead of reaching the
        // destroyed instance.
        mSingleton = null;
    }

    public static void onPause() {
        if (mSingleton == null) {
            return;
        }

        mSingleton.internalOnPause();
    }

    public static void onResume() {
        if (mSingleton == null) {
            return;
        }

        mSingleton.internalOnResume();
    }

    /**
     * The raw List is passed through unchanged, and the element type is left to the
     * implementation.
     */
    public static void queryList(List skuList) {
        if (mSingleton == null) {
            return;
        }

        mSingleton.internalQueryProductList(skuList);
    }

    public static void queryPurchasedItems() {
        if (mSingleton == null) {
            return;
        }

        mSingleton.internalQueryPurchasedItems();
    }

    /**
     * Like the other wrappers, this does nothing until an implementation has been stored in
     * mSingleton.
     */
    public static void startService() {
        if (mSingleton == null) {
            return;
        }

        mSingleton.internalStartService();
    }

}
