package com.ralrovan.nuogameentry.Billing.Google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.NuoLog;

// This listens for events from google play billing app and posts them on the message queue.
public class NuoGooglePurchaseListener extends BroadcastReceiver {

    /**
     * Registered only between resume and pause. The intent's contents are not read; any update
     * triggers a full purchase query.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NuoLog.log("INAPP: Received Google Play purchase event for filter:com.android.vending.billing.PURCHASES_UPDATED");

        NuoBilling.queryPurchasedItems();
    }
}
