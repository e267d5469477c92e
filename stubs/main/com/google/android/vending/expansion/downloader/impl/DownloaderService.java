package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Stand-in for the downloader library's service. When a client connects, it asks the Play
 * licensing server for the download address; the licensing stand-in refuses, so the client is
 * told STATE_FAILED_UNLICENSED. There is no download server to fetch from either way.
 */
public abstract class DownloaderService extends Service {
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient = null;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClient = message.replyTo;
                if (mState == IDownloaderClient.STATE_IDLE) {
                    checkLicense();
                } else {
                    reportState();
                }
            }
        }
    });

    public abstract String getPublicKey();

    /**
     * Never called here; the library's service uses it to schedule the alarm that resumes a
     * download.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void checkLicense() {
        new LicenseChecker(this, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // Here a licence ends in STATE_FAILED_FETCHING_URL, where the library would go on
                // to fetch the file addresses and download.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    private void setState(int state) {
        Log.i("Downloader", "state " + state);
        mState = state;
        reportState();
    }

    private void reportState() {
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.w("Downloader", "client gone", e);
        }
    }
}
