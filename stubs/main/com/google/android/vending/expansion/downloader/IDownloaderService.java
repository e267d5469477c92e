package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the downloader service's remote interface.
 */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
