/*
 * Downloads the expansion file over plain HTTP by trying the hosts in mUrlList one after another.
 * A UrlRetryCallback sits between each HttpDownloadTask and the caller's callback. When a task
 * reports STATE_INVALID_URL, it starts a fresh task on the next host, and every other state passes
 * straight through. BeginDownload restarts from the first host, and the lifecycle methods do
 * nothing, so a running task is left alone across pauses.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.Context;

import com.ralrovan.nuogameentry.FileSystem;

/**
 * Downloads the external expansion file using HTTP.
 * Tries each host in the list in order until one works. The system property
 * nuo.expansion.hosts (comma-separated URLs) replaces the list.
 */
public class DownloaderHTTP implements ExpansionDownloader {
    /**
     * Split on commas without trimming, so spaces around entries stay part of each host string.
     */
    private static final String mUrlList[] = System.getProperty("nuo.expansion.hosts") != null
        ? System.getProperty("nuo.expansion.hosts").split(",") : new String[]
    {
        "http://203.0.113.6:8080/internal/obb/",
        "http://203.0.113.7:8080/internal/obb/"
    };

    private class UrlRetryCallback implements DownloaderCallback
    {
        private DownloaderCallback callback = null;
        private int urlIndex = 0;
        private String fileName = null;
        private String directoryPath = null;

        UrlRetryCallback(DownloaderCallback callback, Context context)
        {
            this.callback = callback;
            this.fileName = FileSystem.getExpansionFileFilename(context).getName();
            this.directoryPath = FileSystem.getExpansionFileDirectory(context).getAbsolutePath();
        }

        private boolean tryNextUrl()
        {
            if (urlIndex < 0 || urlIndex >= mUrlList.length) {
                return false;
            }

            // Post-increment: with two hosts, restart uses index 0, the first STATE_INVALID_URL
            // uses index 1, and the second finds index 2 out of range, so that STATE_INVALID_URL
            // is forwarded to the caller.
            String urlHost = mUrlList[urlIndex++];

            // cancel if in process
            if ( mDownloadTask != null )
                mDownloadTask.cancel(true);

            // re start
            mDownloadTask = new HttpDownloadTask(mContext, this);
            mDownloadTask.execute(
                    urlHost + "/" + fileName,
                    directoryPath,
                    fileName
            );
            return true;
        }

        @Override
        public void StateCallback(State state, Object data) {
            // try next url if this request fails
            // note: the state will not be reported (invalid url)
            if ( state == State.STATE_INVALID_URL )
            {
                // Only STATE_INVALID_URL triggers a retry; STATE_FAILED, such as from an exception
                // mid-transfer, reaches the caller without trying another host.
                if ( tryNextUrl() )
                    return;
            }

            this.callback.StateCallback( state, data );
        }

        public void restart(){
            this.urlIndex = 0;
            this.tryNextUrl();
        }
    }

    HttpDownloadTask mDownloadTask = null;
    Context mContext = null;
    UrlRetryCallback mCallback = null;

    public DownloaderHTTP(Context context, DownloaderCallback callback) {
        mContext = context;
        mCallback = new UrlRetryCallback(callback, context);
    }

    @Override
    public void BeginDownload() {
        mCallback.restart();
    }

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}
}
