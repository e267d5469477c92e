/*
 * Runs inventory queries through the billing service on a worker thread and returns the results on
 * the UI thread. The two public entry points share runAsync, which claims a process-wide flag so
 * only one query runs at a time. The thread fills a fresh inventory, either product details or
 * every page of owned purchases, and wraps the response code in a result. It clears the flag
 * before posting the listener call.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.ralrovan.nuogameentry.NuoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs inventory queries against the billing service on a worker thread, one at a time, and hands
 * the result to the listener on the UI thread.
 */
public class NuoGoogleBillingHelper {
    /**
     * Version 3 of the in-app billing interface, passed to each getSkuDetails and getPurchases
     * call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported when the query throws, so the listener sees a failure instead of no callback at
     * all.
     */
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Static, so the one-at-a-time rule holds across every wrapper and activity in the process.
     */
    private static final AtomicBoolean sAsyncInProgress = new AtomicBoolean(false);

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(NuoGoogleBillingResult result, NuoGoogleBillingInventory inv);
    }

    public static class NuoGoogleBillingServiceWrapper {
        final IInAppBillingService mService;
        final Activity mActivity;

        public NuoGoogleBillingServiceWrapper(IInAppBillingService service, Activity activity) {
            mService = service;
            mActivity = activity;
        }
    }

    public static class NuoGoogleBillingAsyncInProgressException extends Exception {
        NuoGoogleBillingAsyncInProgressException(String operation) {
            super("Can't start " + operation + " because another async operation is in progress.");
        }
    }

    public static void querySkuDetailsAsync(final NuoGoogleBillingServiceWrapper wrapper, final List<String> skus,
                                            final QueryInventoryFinishedListener listener) throws NuoGoogleBillingAsyncInProgressException {
        runAsync("querySkuDetails", wrapper, listener, skus);
    }

    public static void queryPurchaseDetailsAsync(final NuoGoogleBillingServiceWrapper wrapper,
                                                 final QueryInventoryFinishedListener listener) throws NuoGoogleBillingAsyncInProgressException {
        runAsync("queryPurchaseDetails", wrapper, listener, null);
    }

    /**
     * skus null queries the owned purchases, otherwise the details of those products.
     */
    private static void runAsync(final String operation, final NuoGoogleBillingServiceWrapper wrapper,
                                 final QueryInventoryFinishedListener listener, final List<String> skus) throws NuoGoogleBillingAsyncInProgressException {
        // compareAndSet claims the flag in one atomic step, so two callers cannot both start; the
        // loser throws and its listener is never called.
        if (!sAsyncInProgress.compareAndSet(false, true)) {
            throw new NuoGoogleBillingAsyncInProgressException(operation);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                NuoGoogleBillingInventory inventory = new NuoGoogleBillingInventory();
                NuoGoogleBillingResult result;
                try {
                    // A null list picks owned purchases; a non-null list, even an empty one, picks
                    // product details.
                    int response = skus == null ? queryPurchases(wrapper, inventory) : querySkuDetails(wrapper, skus, inventory);
                    result = new NuoGoogleBillingResult(response, operation + (response == BILLING_RESPONSE_RESULT_OK ? " finished" : " failed"));
                } catch (Exception e) {
                    NuoLog.reportError("INAPP - " + operation + " failed.", e);
                    // A missing response list or bad JSON in a page also lands here, and the
                    // inventory keeps whatever was added before the throw.
                    result = new NuoGoogleBillingResult(BILLING_RESPONSE_RESULT_ERROR, operation + " failed: " + e.getMessage());
                }

                final NuoGoogleBillingResult finalResult = result;
                final NuoGoogleBillingInventory finalInventory = inventory;
                // Cleared before the listener is posted, so the listener can start the next query
                // from its callback without getting the in-progress exception.
                sAsyncInProgress.set(false);
                wrapper.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private static int querySkuDetails(NuoGoogleBillingServiceWrapper wrapper, List<String> skus, NuoGoogleBillingInventory inventory) throws Exception {
        Bundle query = new Bundle();
        // The bundle needs an ArrayList, so any List the caller passed is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = wrapper.mService.getSkuDetails(API_VERSION, wrapper.mActivity.getPackageName(), ITEM_TYPE_INAPP, query);

        int response = details.getInt("RESPONSE_CODE");
        // On a non-OK code the inventory stays empty and the store's code goes back unchanged.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new NuoGoogleBillingSkuDetails(json));
        }
        return response;
    }

    /**
     * Follows the continuation token until the store has sent every page.
     */
    private static int queryPurchases(NuoGoogleBillingServiceWrapper wrapper, NuoGoogleBillingInventory inventory) throws Exception {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle owned = wrapper.mService.getPurchases(API_VERSION, wrapper.mActivity.getPackageName(), ITEM_TYPE_INAPP, continueToken);

            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are read by the same index, pairing each purchase JSON with its
            // signature.
            for (int i = 0; i < data.size(); ++i) {
                inventory.addPurchase(new NuoGoogleBillingPurchase(data.get(i), signatures.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }
}
