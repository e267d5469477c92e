package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;

/**
 * Stand-in for Google's expansion-file downloader library, client side. No download is needed
 * while the main expansion file of this version ("main.<versionCode>.<package>.obb" in the OBB
 * folder) is there; otherwise the download service is started, and a client connected through
 * CreateStub hears its state.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        return startIfRequired(context, new Intent(context, serviceClass).putExtra("EPI", notificationClient));
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        return startIfRequired(context, new Intent(context, serviceClass).putExtra("EPI", notificationClient));
    }

    /**
     * Only the main file's presence decides here, so this stub never gives the library's third
     * answer, LVL_CHECK_REQUIRED.
     */
    private static int startIfRequired(Context context, Intent service) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File expansionFile = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
        if (expansionFile.exists()) {
            Log.i("Downloader", "expansion file present: " + expansionFile.getName());
            return NO_DOWNLOAD_REQUIRED;
        }
        Log.i("Downloader", "download required, starting " + service.getComponent().getClassName());
        context.startService(service);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // Only state changes are passed on, so onDownloadProgress is never called,
                    // unlike with the library, whose stub also forwards progress messages.
                    if (message.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(message.arg1);
                    }
                }
            });
            private boolean mBound = false;
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
