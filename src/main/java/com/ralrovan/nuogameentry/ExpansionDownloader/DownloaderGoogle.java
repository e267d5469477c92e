/*
 * Drives Google's expansion-file downloader library and turns its events into DownloaderCallback
 * states. BeginDownload asks the library to start Service only when a download is needed. If one
 * is, it creates a client stub and connects it, and the library then calls onServiceConnected,
 * where the stub's messenger is registered with the service proxy. From then on the service pushes
 * progress and numeric state codes to onDownloadProgress and onDownloadStateChanged, which forward
 * them to the callback. onResume and onStop reconnect and disconnect the stub, so they act only
 * after BeginDownload has created it.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * This class implements Google's Expansion Downloader. It utilizes the
 * concrete implementation provided in the library.
 */
public class DownloaderGoogle implements IDownloaderClient, ExpansionDownloader {
    /**
     * Its runtime class is the component the notification Intent launches, and it resolves the
     * localized failure messages.
     */
    private Context mContext = null;
    private IDownloaderService mRemoteService = null;
    /**
     * Null until BeginDownload finds a download is required; onResume and onStop skip it while
     * null.
     */
    private IStub mStub = null;
    private DownloaderCallback mActionCallback = null;

    public DownloaderGoogle(Context context, DownloaderCallback callback) {
        mContext = context;
        mActionCallback = callback;
    }

    @Override
    public void BeginDownload() throws PackageManager.NameNotFoundException {
        // Build an Intent to start this activity from the Notification
        Intent notifierIntent = new Intent(mContext, mContext.getClass());
        // CLEAR_TOP brings back an existing instance from the notification by closing what sits
        // above it, instead of stacking another copy.
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT, so repeated calls reuse one PendingIntent
        // rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Start the download service (if required)
        int startResult = DownloaderClientMarshaller
                .startDownloadServiceIfRequired(mContext, pendingIntent, Service.class);
        // No stub is created on this path, so later lifecycle calls do nothing.
        if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            mActionCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
            return;
        }

        // Created before connect because onServiceConnected reads the stub's messenger once the
        // service binds.
        mStub = DownloaderClientMarshaller
                .CreateStub(this, Service.class);
        mStub.connect(mContext);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        NuoLog.log("DOWNLOADER: " + Long.toString((progress.c)));
        // Forwards the library fields c and b, in that order, as the ProgressInfo arguments.
        mActionCallback.StateCallback(
                DownloaderCallback.State.STATE_PROGRESS_UPDATE,
                new DownloaderCallback.ProgressInfo(progress.c, progress.b)
        );
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        NuoLog.log("DOWNLOADER: " + Integer.toString(newState));

        // Codes 1, 3 and 4 send no callback; any code outside 0 to 14 goes to default and is
        // reported as a failure.
        switch (newState) {
            case 0:
                // File already exists, not an error.
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
                break;

            case 1:
            case 3:
            case 4:
                // Silently download
                break;

            case 2:
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FETCHING_URL, null);
                break;

            case 5:
                // Download successful
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_DONE, null);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Paused states
                NuoLog.reportError(String.format("Cannot download google-expansion file because of the user preference. Code: %d\n",
                        newState), null);
                // Both failure branches pass a localized String looked up from the code as data;
                // the other branches pass null.
                String pausedMessage = mContext.getString(
                        Helpers.getDownloaderStringResourceIDFromState(newState));
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, pausedMessage);
                break;

            default:
                // Could not download file for some reason such as network or storage failure.
                NuoLog.reportError(String.format("Error downloading google-expansion file. Code: %d\n",
                        newState), null);
                String errorMessage = mContext.getString(
                        Helpers.getDownloaderStringResourceIDFromState(newState));
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, errorMessage);
                break;
        }
    }

    @Override
    public void onResume() {
        // Start the IStub
        if (mStub != null) {
            mStub.connect(mContext);
        }
    }

    @Override
    public void onPause() {
    }

    /**
     * Implementation of IDownloaderClient function.
     * This is "called when there is a new connection to the service handling
     * a client."
     */
    @Override
    public void onServiceConnected(Messenger messenger) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        // Registering the stub's messenger lets the service send progress and state changes back
        // here.
        mRemoteService.onClientUpdated(mStub.getMessenger());
    }

    @Override
    public void onStop() {
        // Stop the IStub
        if (mStub != null) {
            mStub.disconnect(mContext);
        }
    }
}
