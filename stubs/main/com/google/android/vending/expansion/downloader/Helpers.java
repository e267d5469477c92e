package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the downloader library's helpers: the message for a download state.
 */
public class Helpers {
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            default:
                return R.string.state_failed;
        }
    }
}
