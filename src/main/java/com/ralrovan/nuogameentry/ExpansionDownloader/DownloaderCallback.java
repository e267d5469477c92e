package com.ralrovan.nuogameentry.ExpansionDownloader;

/**
 * Reports the state of an expansion file download to the installer.
 */
public interface DownloaderCallback {

    enum State {
        STATE_FETCHING_URL,
        STATE_PROGRESS_UPDATE,
        STATE_DONE,
        STATE_FILE_ALREADY_EXISTS,
        STATE_FAILED,
        STATE_INVALID_URL
    }

    /**
     * Sent with STATE_PROGRESS_UPDATE. A size of 0 or less means the size is unknown.
     */
    class ProgressInfo {
        public final long mBytesDownloaded;
        public final long mBytesPackageSize;

        public ProgressInfo(long downloaded, long size) {
            mBytesDownloaded = downloaded;
            mBytesPackageSize = size;
        }
    }

    /**
     * data is the failure message (String) for STATE_FAILED, a ProgressInfo for
     * STATE_PROGRESS_UPDATE, the URL for STATE_FETCHING_URL, or null.
     */
    void StateCallback(State state, Object data);
}
