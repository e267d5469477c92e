package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the downloader's client callbacks, with the download states the service reports.
 */
public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_FETCHING_URL = 16;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
