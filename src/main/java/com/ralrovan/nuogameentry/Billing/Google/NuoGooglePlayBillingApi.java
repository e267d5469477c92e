/*
 * Connects the game's billing layer to the Play in-app billing service (API version 3). It binds
 * that service, checks whether purchases are allowed, launches buy intents, consumes purchases and
 * hands results to native code. Results never reach native code directly: they go onto a queue
 * that holds 32 entries, and a daemon timer drains it every 100 ms. A buy starts in
 * internalBuyProduct with request code 65000 and its result returns through
 * internalOnActivityResult. Inventory queries run through NuoGoogleBillingHelper and finish in
 * onQueryInventoryFinished, which registers products and queues verified owned purchases under
 * code 65001.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Billing.Security;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoHelpers;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoGooglePlayBillingApi extends NuoBilling implements NuoGoogleBillingHelper.QueryInventoryFinishedListener {
    /**
     * Passed as the API version to every service call in this class: getBuyIntent,
     * isBillingSupported and consumePurchase.
     */
    public static final int GOOGLE_PLAY_VERSION = 3;

    /**
     * Only printResponseCode checks this flag; the other log calls ignore it.
     */
    protected static final boolean LOG_ENABLED = true;

    // Billing response codes defined by google
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Response keys defined by google
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Only PURCHASE_STATE_PURCHASED is compared, in onQueryInventoryFinished; purchases in any
     * other state are reported and not queued.
     */
    private static final int PURCHASE_STATE_PURCHASED = 0;
    private static final int PURCHASE_STATE_CANCELED = 1;
    private static final int PURCHASE_STATE_REFUNDED = 2;

    /**
     * Despite its name this is a FIFO queue, filled by internalSignalNative and drained by the
     * timer thread; it holds PurchaseResponse objects, and the constructor sets its capacity to
     * 32.
     */
    ArrayBlockingQueue mRequestStack = null;

    private NuoGooglePurchaseListener mPurchaseListener = new NuoGooglePurchaseListener();
    /**
     * Tracks whether the broadcast receiver is registered, so pause and resume never unregister or
     * register it twice.
     */
    private Boolean mbRegisteredPurchaseListener = false;

    /**
     * Null until onServiceConnected wraps the binder, and set back to null on disconnect;
     * internalCanMakePurchases requires it to be non-null.
     */
    IInAppBillingService mService = null;

    ServiceConnection mServiceConn = null;

    Timer mTimer = null;

    /**
     * Set true once the package manager resolves the billing service in onServiceConnected;
     * internalCanMakePurchases needs both this flag and mService.
     */
    boolean mServiceAvailable = false;

    /**
     * Maps a billing code to a readable message, and unknown codes fall back to
     * "INVALID_RESPONSE_CODE". As a side effect it reports any code other than 0 or 1 as an error;
     * for example, 7 reports "already owned" and the -1 left by a failed consume reports the
     * invalid-code text.
     */
    private static String getResponseCodeInfo(int code) {
        String message = "INVALID_RESPONSE_CODE";

        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                message = "Success";
                break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                message = "User pressed back or canceled a dialog";
                break;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                message = "Network connection is down";
                break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                message = "Billing API version is not supported for the type requested";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                message = "Requested product is not available for purchase";
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                message = "Invalid arguments provided to the API. " +
                            "This error can also indicate that the application was " +
                            "not correctly signed or properly set up for In-app Billing in Google Play, "+
                            "or does not have the necessary permissions in its manifest";
                break;
            case BILLING_RESPONSE_RESULT_ERROR:
                message = "Fatal error during the API action";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                message = "Failure to purchase since item is already owned";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                message = "Failure to consume since item is not owned";
                break;
        }

        // A user cancel is expected behaviour, so like success it is logged but not reported.
        if (code != BILLING_RESPONSE_RESULT_OK && code != BILLING_RESPONSE_RESULT_USER_CANCELED)
        {
            NuoLog.reportError(message, null);
        }

        return message;
    }

    /**
     * add throws IllegalStateException when all 32 slots are taken; internalOnActivityResult
     * catches it, while onQueryInventoryFinished calls this without a catch.
     */
    private void internalSignalNative(int requestCode, int responseCode, String purchaseData, String signature)
    {
        mRequestStack.add(new PurchaseResponse(requestCode, responseCode, purchaseData, signature));
    }

    /**
     * Private, so instances are made only through onCreate. It builds the queue, the connection
     * callbacks and the drain timer but does not bind; binding is started by internalStartService.
     */
    private NuoGooglePlayBillingApi(Activity activity, NuoView view) {
        super(activity, view);

        mRequestStack = new ArrayBlockingQueue(32);

        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                NuoLog.log("INAPP - Java: Service Connected");

                mService =  IInAppBillingService.Stub.asInterface(service);

                Intent serviceIntent =
                        new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");

                try {
                    // The service becomes usable only if the package manager resolves at least one
                    // service for the BIND action in the Play store package. An empty list or any
                    // exception leaves mServiceAvailable unchanged, so internalCanMakePurchases
                    // stays false.
                    List<ResolveInfo> list = mActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
                    if (!list.isEmpty()) {

                        mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

                        mServiceAvailable = true;
                    } else {
                        NuoLog.reportError("GooglePlayBilling is unavailable!", null);
                    }
                }
                catch (Exception e)
                {
                    NuoLog.reportError("GooglePlayBilling is unavailable! (Maybe the package mananger died?)", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                NuoLog.log("INAPP - Java: Service Disconnected");
                // With mService null, every guarded method returns early until the service
                // connects again.
                mService = null;
            }
        };

        // A daemon timer, so its thread does not keep the process alive on its own.
        mTimer = new Timer(true);

        // While pushing, the head of the queue is only peeked with element(); it is removed only
        // after pushNativeSignal returns true. A false return leaves the head in place for the
        // next tick, so responses keep their order and are not lost while native code is not
        // ready.
        TimerTask postResponse = new TimerTask() {
            @Override
            public void run() {

                // Hand queued responses to native until it stops accepting them.
                while (!mRequestStack.isEmpty() &&
                    NuoBilling.pushNativeSignal(((PurchaseResponse)mRequestStack.element()).mRequestCode,
                            ((PurchaseResponse)mRequestStack.element()).mResponseCode,
                            ((PurchaseResponse)mRequestStack.element()).mData,
                            ((PurchaseResponse)mRequestStack.element()).mSignature)

                ) {
                    NuoLog.log(String.format("INAPP - Java: pushNativeSignal - RequestCode:%d ResponseCode:%d\n",
                            ((PurchaseResponse)mRequestStack.element()).mRequestCode,
                            ((PurchaseResponse)mRequestStack.element()).mResponseCode));

                    try {
                        // take removes the entry that was just pushed. In this code only this task
                        // removes entries, so the queue is not empty here and take does not wait.
                        mRequestStack.take();
                    }
                    catch (InterruptedException e) {
                        NuoLog.reportError("INAPP - Java: Critical error while attempting to pushResponse", e);
                    }
                }
            }
        };

        try {
            // The first run comes after 100 ms, and the task then repeats every 100 ms.
            if (mTimer != null)
                mTimer.schedule(postResponse, 100, 100);
        }
        catch (NullPointerException e) { }
    }

    /**
     * Does nothing when Play services are unavailable, which leaves NuoBilling.mSingleton null;
     * otherwise it creates the instance once, and later calls keep the existing one.
     */
    public static void onCreate(Activity activity, NuoView view)
    {
        if (!NuoGooglePlayApi.isGooglePlayServicesAvailable())
        {
            return;
        }

        if (NuoBilling.mSingleton == null)
            NuoBilling.mSingleton = new NuoGooglePlayBillingApi(activity, view);
    }

    /**
     * Logs the code together with its message; getResponseCodeInfo also reports failures as
     * errors.
     */
    private static void printResponseCode(int responseCode) {
        if (!LOG_ENABLED) return;

        NuoLog.log("INAPP - Java: RESPONSE_CODE(" + Integer.toString(responseCode) + "): " + getResponseCodeInfo(responseCode));
    }

    @Override
    protected boolean internalBuyProduct(ProductInfo product, PurchaseRequestDeveloperInfo playerInfo) {
        NuoLog.logFunctionName("");

        if(!this.internalCanMakePurchases())
        {
            return false;
        }

        // Must equal buyRequestCode in internalOnActivityResult; with any other value the purchase
        // result would be ignored there.
        final int requestCode = 65000;

        String userInfo = NuoHelpers.getUserInfo(mActivity, false, false);
        String productId = product.id;

        try
        {
            // copy JSON structure from the userInfo string, so that we copy correct sub structure.
            JSONObject userInfoJsonDeveloperPayload = new JSONObject(userInfo);
            // The developer payload is the userInfo JSON plus purchaserUUID. If userInfo is not
            // valid JSON, the error is logged and the original string is sent unchanged.
            userInfoJsonDeveloperPayload.put("purchaserUUID", playerInfo.playerUUID);

            userInfo = userInfoJsonDeveloperPayload.toString();
        }
        catch (Exception e)
        {
            NuoLog.reportError("INAPP - Java: Couldn't add developer info to userInfo string " + userInfo, e);
        }

        PendingIntent pendingIntent;
        try {
            // Tell the main view to ignore 1 suspend event due to calling the google buy function.
            // Google pops modal prompt for you to confirm buy, so app is be suspended by the system.
            mNuoView.setIgnoreSuspendOnce();

            // Asks for an "inapp" buy intent carrying the payload. Any exception during this
            // request makes the buy return false.
            Bundle buyIntentBundle = mService.getBuyIntent(
                    GOOGLE_PLAY_VERSION,
                    mActivity.getPackageName(),
                    productId,
                    "inapp",
                    userInfo);


            pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

        } catch (Exception e) {
            NuoLog.reportError("INAPP - Java: Something went wrong while getting a buy intent. userInfo: " + userInfo, e);
            return false;
        }

        // A missing intent is treated as an already-owned item. The owned purchases are re-queried
        // so they reach native code through onQueryInventoryFinished, and the call still returns
        // true.
        if (pendingIntent == null) {

            NuoLog.reportError("INAPP - Java: Attempting to purchase an unavailible productID '" + productId + "', the product is probably already owned by the user.", null);

            // we attempt to recover from this error by pushing the purchased items
            // to the native game code.
            this.internalQueryPurchasedItems();

            return true;
        }

        try {
            // Uses an empty fill-in intent and zero flags; the purchase result comes back with
            // requestCode, which internalOnActivityResult matches.
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        } catch (Exception e) {
            NuoLog.reportError("INAPP - Java: Something went wrong while starting a buy intent. userInfo: " + userInfo, e);
            return false;
        }

        return true;
    }

    @Override
    protected boolean internalCanMakePurchases () {
        NuoLog.logFunctionName("");

        // Each call makes a remote isBillingSupported call, and only result 0 counts as supported.
        // Most methods call this first, so a lost connection or unsupported billing makes them
        // return early.
        boolean canMakePurchases = (mService != null && mServiceAvailable);
        if (canMakePurchases) {
            try {
                canMakePurchases = mService.isBillingSupported(
                        GOOGLE_PLAY_VERSION,
                        mActivity.getPackageName(),
                        "inapp") == BILLING_RESPONSE_RESULT_OK;
            }
            catch (RemoteException e) {
                canMakePurchases = false;
                NuoLog.reportError("INAPP - Java: Billing is not supported!", e);
            }
        }

        return canMakePurchases;
    }


    @Override
    protected boolean internalConsumeProduct(String receipt) {
        NuoLog.logFunctionName("");
        if(!this.internalCanMakePurchases())
        {
            NuoLog.reportError("INAPP - Java: cannot make purchases!", null);
            return false;
        }

        // Decode the string from base 64 and cast into json object
        // recall that the payload for the java function passes the "receipt"
        String productId = "";
        String purchaseToken = "";
        try {
            String decodedReceipt = new String(Base64.decode(receipt, Base64.DEFAULT), "UTF-8");
            NuoLog.log("INAPP - Java: Decided receipt: " + decodedReceipt);
            JSONObject jsonMsg = new JSONObject(decodedReceipt);

            productId = jsonMsg.getString("product_id");
            purchaseToken = jsonMsg.getString("transaction_id");

            NuoLog.log(String.format("INAPP - Java - Consume: procuctId:'%s' purchaseToken:'%s'\n", productId, purchaseToken));

        }
        catch (JSONException e) {
            NuoLog.reportError("INAPP - Java: Failed to extract purchaseData from the receipt", e);
        }
        catch (UnsupportedEncodingException e) {
            NuoLog.reportError("INAPP - Java: Failed to decode Base64 receipt: ", e);
        }

        // Stays -1 only until consumePurchase returns; if the call throws, the method returns
        // false before the response is checked.
        int response = -1;
        try
            { response = mService.consumePurchase(
                    GOOGLE_PLAY_VERSION,
                    mActivity.getPackageName(),
                    purchaseToken);
            }
        catch (Exception e) {
            NuoLog.reportError("INAPP - Java: Something went wrong while trying to consume '" + productId + "'.", e);
            return false;
        }

        NuoLog.log("INAPP - Java: ConsumeItem response(" + Integer.toString(response) + "): " + getResponseCodeInfo(response));

        // Only code 0 counts as consumed; every other code, including 8 (item not owned), returns
        // false.
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            NuoLog.reportError("INAPP - Java: Respomse error, while trying to consume '" + productId + "'.", null);
            return false;
        }

        return true;
    }

    @Override
    protected boolean internalOnActivityResult(int requestCode, int resultCode, Intent data) {
        NuoLog.logFunctionName("");

        if(!this.internalCanMakePurchases()) {
            return false;
        }

        if (data == null) {
            return false;
        }

        final int buyRequestCode = 65000;
        if (requestCode != buyRequestCode) {
            return false;
        }

        NuoLog.log("INAPP - Java: Purchase REQUEST_CODE(" + Integer.toString(resultCode) + ")");

        // A missing RESPONSE_CODE extra defaults to 0, which is the success code.
        int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
        printResponseCode(responseCode);

        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        try {
            // The result reaches native code on a later timer tick. If the queue is full, the
            // error is logged and this result is dropped, but the method still returns true.
            internalSignalNative(requestCode, responseCode, purchaseData, signature);
        } catch (IllegalStateException e) {
            NuoLog.reportError("INAPP - Java: Response queue is full!", e);
        }

        return true;
    }

    @Override
    protected void internalOnDestroy () {
        NuoLog.logFunctionName("");

        if (mServiceConn != null) {
            try{ mActivity.unbindService(mServiceConn); }
            catch (IllegalArgumentException e) { e.printStackTrace(); }
            mServiceConn = null;
        }
    }


    @Override
    protected void internalOnPause () {
        if(!this.internalCanMakePurchases())
        {
            return;
        }

        if (this.mbRegisteredPurchaseListener)
        {
            NuoLog.log("Removing Google Play purchase listener");

            mActivity.unregisterReceiver(mPurchaseListener);
            mbRegisteredPurchaseListener = false;
        }
    }

    @Override
    protected void internalOnResume () {
        if(!this.internalCanMakePurchases())
        {
            return;
        }

        if (!this.mbRegisteredPurchaseListener) {
            NuoLog.log("Adding Google Play purchase listener");

            mActivity.registerReceiver(mPurchaseListener, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
            mbRegisteredPurchaseListener = true;
        }
    }

    @Override
    protected void internalQueryProductList(List productList) {
        NuoLog.logFunctionName("");

        if(!this.internalCanMakePurchases())
        {
            return;
        }

        List<String> skuList = new ArrayList<String>();
        for (ProductInfo p: (List<ProductInfo>)productList) {
            NuoLog.log("INAPP - Java: Query item - " + p);
            skuList.add(p.id);
        }

        try
        {
            NuoGoogleBillingHelper.querySkuDetailsAsync(new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity), skuList, this);
        }
        catch(NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException e)
        {
            NuoLog.reportError("INAPP - Unable to retrieve product list!", e);
        }
    }

    @Override
    protected void internalQueryPurchasedItems () {
        NuoLog.logFunctionName("");

        if(!this.internalCanMakePurchases())
        {
            return;
        }

        try
        {
            NuoGoogleBillingHelper.queryPurchaseDetailsAsync(new NuoGoogleBillingHelper.NuoGoogleBillingServiceWrapper(mService, mActivity), this);
        }
        catch(NuoGoogleBillingHelper.NuoGoogleBillingAsyncInProgressException e)
        {
            NuoLog.reportError("INAPP - Java: Unable to fetch purchased items.", e);
        }
    }

    @Override
    protected void internalStartService () {
        NuoLog.logFunctionName("");

        if(!this.internalCanMakePurchases())
        {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onQueryInventoryFinished(NuoGoogleBillingResult result,
                                         NuoGoogleBillingInventory inv) {

        if (result.isFailure()) {
            NuoLog.reportError("INAPP - Failed for reason: ", new Exception(result.getMessage()));
            return;
        }

        NuoLog.log(result.getMessage());

        // Grab and add all skuDetails to our internal store.
        List<NuoGoogleBillingSkuDetails> skuDetails = inv.getAllSkuDetails();

        if (!skuDetails.isEmpty())
        {
            for (NuoGoogleBillingSkuDetails d: skuDetails) {
                NuoBilling.addProduct(d.getProductId(), d.getTitle(), d.getDescription(), d.getPrice(), d.getConvertedMicroPrice(), 1);
            }
        }


        List<NuoGoogleBillingPurchase> purchaseData = inv.getAllPurchases();
        if(!purchaseData.isEmpty())
        {
            for (NuoGoogleBillingPurchase purchase: purchaseData) {
                // The key is read from the app resources for each purchase and passed to
                // Security.verifyPurchase along with the original JSON and its signature.
                String publicKey = NuoActivityResources.getString("PUBLIC_KEY");

                // A purchase that fails verification is reported and skipped, so it never reaches
                // native code.
                if (!Security.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                    NuoLog.reportError(String.format("INAPP - Java: failed to verify purchase data!\n purchaseData:'%s'\n signature:'%s'", purchase.getOriginalJson(), purchase.getSignature()), null);
                } else {

                    NuoLog.log("INAPP: received pending purchase info for:" + purchase.getProductId());

                    // Builds the receipt that internalConsumeProduct later decodes; product_id and
                    // transaction_id must keep these key names for that lookup.
                    JSONObject jsonReceipt = new JSONObject();

                    // Build json receipt string...
                    try {
                        jsonReceipt.put("product_id", purchase.getProductId());
                        jsonReceipt.put("transaction_id", purchase.getPurchaseToken());
                        jsonReceipt.put("transaction_signature", purchase.getSignature());
                        jsonReceipt.put("transaction_receipt_raw", purchase.getOriginalJson());
                    } catch (Exception e) {
                        NuoLog.reportError("INAPP - Java: Unable to encode json node of '%s': " + purchase.getProductId(), e);
                    }

                    if (purchase.getPurchaseState() == PURCHASE_STATE_PURCHASED) {
                        // Queued with request code 65001 and response 0. The data is the Base64
                        // receipt, and the fourth argument, the signature slot, carries the
                        // product id instead.
                        this.internalSignalNative(65001, 0, Base64.encodeToString(jsonReceipt.toString().getBytes(), Base64.DEFAULT), purchase.getProductId());
                    }
                    else {
                        NuoLog.reportError(String.format("INAPP - Java: '%s' purchase state is not ok '%d'\n purchaseData: '%s'\n signature: '%s'\n", purchase.getProductId(), purchase.getPurchaseState(), purchase.getOriginalJson(), purchase.getSignature()), null);
                    }
                }
            }
        }
    }

    @Override
    protected String internalGetMarketplace() {
        return "google-play";
    }
}
