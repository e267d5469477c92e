package com.ralrovan.nuogameentry.ExpansionDownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ralrovan.nuogameentry.NuoActivityResources;

/**
 * The expansion file download service that Google's downloader library runs for this app.
 */
public class Service extends DownloaderService {

    /**
     * The store's licensing key; a build without the PUBLIC_KEY resource gives null.
     */
    @Override
    public String getPublicKey() {
        return NuoActivityResources.getString("PUBLIC_KEY");
    }

    @Override
    public String getAlarmReceiverClassName() {
        return Receiver.class.getName();
    }
}
