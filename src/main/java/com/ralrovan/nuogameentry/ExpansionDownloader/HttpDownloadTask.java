/*
 * Fetches one URL in an AsyncTask and stores it at a destination path, reporting through
 * DownloaderCallback. onPreExecute takes a partial wake lock. doInBackground opens the connection,
 * checks for HTTP 200 and streams the body into a .tmp file beside the target, sending progress
 * after each read. onPostExecute maps the returned string to a final state, renames the .tmp file
 * over the target on success, then releases the lock. A null result means success, the
 * ERROR_RESPONSE marker means a non-200 or unreachable URL, and any other string is error text.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.ralrovan.nuogameentry.NuoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Download a single file over HTTP
 */
public class HttpDownloadTask extends AsyncTask<String, Integer, String> {
    private static final boolean LOG_ENABLED = true;
    /**
     * Returned by doInBackground for a non-200 response; onPostExecute compares by reference,
     * which matches because this same constant object is returned.
     */
    private static final String ERROR_RESPONSE = "ERROR_RESPONSE";

    private Context mContext = null;
    private PowerManager.WakeLock mWakeLock = null;

    private URLConnection mConnection = null;
    private File mDstFilePathTmp = null;
    private File mDstFilePath = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private DownloaderCallback mCallback = null;

    public HttpDownloadTask(
            Context context,
            DownloaderCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Closes both streams, deletes the partial .tmp file and drops the connection; called on a
     * mid-transfer cancel and for every non-null result in onPostExecute.
     */
    private void cancel() {
        try {
            if (this.mInputStream != null) {
                this.mInputStream.close();
            }

            if (this.mOutputStream != null) {
                this.mOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeFile(this.mDstFilePathTmp);
        disconnect();
    }

    private void disconnect() {
        if ( this.mConnection == null )
            return;
        if ( !this.mConnection.getAllowUserInteraction() )
            return;

        if ( this.mConnection instanceof HttpURLConnection )
        {
            ((HttpURLConnection)this.mConnection).disconnect();
        } else if ( this.mConnection instanceof HttpsURLConnection ){
            ((HttpURLConnection)this.mConnection).disconnect();
        }
    }

    private void removeFile( File file ) {
        if ( file != null && file.exists() ) {
            if (LOG_ENABLED)
                NuoLog.log("HTTP removing: " + file.getAbsolutePath());
            file.delete();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects exactly url, destination directory and file name; any other count returns this
        // text, which onPostExecute reports as STATE_FAILED.
        if ( params.length != 3 )
            return "Requires arg1=url arg2=dstDir arg3=dstFilename";

        try {
            // Runs on the background thread, so callback code must not assume the UI thread; the
            // progress updates below are sent the same way rather than through publishProgress.
            this.mCallback.StateCallback( DownloaderCallback.State.STATE_FETCHING_URL, params[0] );
            URL url = new URL(params[0]);

            // open connection
            int responseCode = 0;

            try {
                this.mConnection = url.openConnection();

                // 2000 ms each for connecting and for every read, so an unreachable host fails in
                // about two seconds and DownloaderHTTP can move on to its next host.
                this.mConnection.setConnectTimeout( 2000 );
                this.mConnection.setReadTimeout( 2000 );

                if ( this.mConnection instanceof HttpURLConnection )
                {
                    HttpURLConnection httpCon = (HttpURLConnection) this.mConnection;
                    responseCode = httpCon.getResponseCode();
                } else if ( this.mConnection instanceof HttpsURLConnection ){
                    HttpURLConnection httpCon = (HttpURLConnection) this.mConnection;
                    responseCode = httpCon.getResponseCode();
                } else {
                    return "HTTP Unsupported protocol.";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any connection failure becomes code 0, which fails the 200 check below and
                // yields ERROR_RESPONSE rather than an error string.
                responseCode = 0;
            }

            // check response
            if ( responseCode != HttpURLConnection.HTTP_OK ) {
                // no error message report. potential for invalid urls..
                if (LOG_ENABLED)
                    NuoLog.log("HTTP Resonpose error " + Integer.toString(responseCode) + ": " + url.getPath() );

                return ERROR_RESPONSE;
            } else if (LOG_ENABLED)
                NuoLog.log("HTTP Downloading: " + url.getPath());

            // start downloading...

            int fileLength = this.mConnection.getContentLength();

            // download the file
            this.mInputStream = this.mConnection.getInputStream();
            mDstFilePath = new File( params[1], params[2] );
            mDstFilePathTmp = new File( params[1], params[2] + ".tmp" );
            // mkdirs creates the parent directories and also the .tmp path itself as an empty
            // directory, which the next line deletes so the stream can create a file there.
            mDstFilePathTmp.mkdirs();

            removeFile( mDstFilePathTmp );

            this.mOutputStream = new FileOutputStream( mDstFilePathTmp );

            // 128 KiB buffer; each read may return fewer bytes, and a callback follows every chunk
            // written.
            byte data[] = new byte[1024*128];
            int total = 0;
            int count;
            while ((count = this.mInputStream.read(data)) != -1) {
                // allow cancelling
                if (isCancelled()) {
                    cancel();
                    return null;
                }

                // writing to file
                this.mOutputStream.write(data, 0, count);
                // total is cumulative; fileLength comes from getContentLength and is -1 when the
                // server sends no length.
                total += count;

                // publishing the progress....
                this.mCallback.StateCallback(
                        DownloaderCallback.State.STATE_PROGRESS_UPDATE,
                        new DownloaderCallback.ProgressInfo(total, fileLength)
                );
            }

            this.mOutputStream.close();
            this.mInputStream.close();

        } catch (Exception e) {

            e.printStackTrace();
            return e.toString();
        }
        disconnect();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if ( result != null )
        {
            if (LOG_ENABLED)
                NuoLog.log("HTTP Error: " + result );
            cancel();
            if ( result == ERROR_RESPONSE ) {
                this.mCallback.StateCallback(DownloaderCallback.State.STATE_INVALID_URL, null);
            } else {
                this.mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
            }

        } else {
            if (LOG_ENABLED)
                NuoLog.log("HTTP Done: " + this.mDstFilePath.getAbsolutePath());

            if ( !this.mDstFilePathTmp.exists() )
                this.mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
            else {
                // As above, mkdirs leaves an empty directory at the target path, which removeFile
                // deletes so the rename can move the .tmp file onto that name.
                this.mDstFilePath.mkdirs();

                removeFile( this.mDstFilePath );

                if ( this.mDstFilePathTmp.renameTo( this.mDstFilePath ) )
                    this.mCallback.StateCallback( DownloaderCallback.State.STATE_DONE, null );
                else
                    this.mCallback.StateCallback( DownloaderCallback.State.STATE_FAILED, null );
            }
        }

        // Releases the lock taken in onPreExecute once the final state has been reported.
        mWakeLock.release();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                HttpDownloadTask.class.getName());
        mWakeLock.acquire();
    }
}
