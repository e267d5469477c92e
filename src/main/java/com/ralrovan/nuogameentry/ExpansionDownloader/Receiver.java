/*
 * Broadcast receiver that asks Google's expansion library to start Service if a download is still
 * required, passing along the received Intent; any exception is logged through NuoLog.reportError
 * and swallowed so onReceive returns normally.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Class required by Google's expansion library
 */
public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller
                    .startDownloadServiceIfRequired(context, intent, Service.class);
        } catch (Exception e) {
            NuoLog.reportError("Error occurred in google's in (BroadcastReceiver) expansion file downloader.", e);
        }
    }
}
