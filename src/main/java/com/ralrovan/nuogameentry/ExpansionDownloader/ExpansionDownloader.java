package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.pm.PackageManager;

/**
 * A simple interface that must be implemented by all ExpansionDownloader
 * implementations.
 */
public interface ExpansionDownloader {

    /**
     * Begin downloading the expansion file in the background. Use
     * DownloaderCallback to get status report.
     */
    void BeginDownload() throws PackageManager.NameNotFoundException;

    /**
     * Lifecycle methods.
     */
    void onResume();

    void onPause();

    void onStop();
}
