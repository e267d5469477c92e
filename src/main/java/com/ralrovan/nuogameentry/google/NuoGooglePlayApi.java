/*
 * Manages one Google Play Games client for the app's Activity: it checks that Play services are
 * available, builds the client, and runs sign-in with a limited number of retries. onCreate stores
 * the Activity and runs the availability check, which creates the singleton only on success. The
 * static entry points (connect, disconnect, onStop, onActivityResult) forward to that instance and
 * do nothing while it is null. Connection failures start a sign-in resolution whose result comes
 * back through onActivityResult. Each connect path first reads a shared-preferences flag that can
 * turn login off.
 */
package com.ralrovan.nuogameentry.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;
import com.ralrovan.nuogameentry.R;

public class NuoGooglePlayApi implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener 
{
    /**
     * Request code for sign-in resolutions and error dialogs; internalOnActivityResult maps a
     * result carrying it back to the sign-in branch.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9001;
    /**
     * Public so other code can launch Games screens with it; a RESULT_RECONNECT_REQUIRED result
     * for this code makes the client disconnect.
     */
    public static final int GAMES_API_REQUEST = 5001;
    /**
     * Passed to the availability error dialog; its result re-runs
     * checkGooglePlayServicesAvailable.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 19643;

    /**
     * Preference key read by shouldAllowGoogleLogin; a missing key counts as true.
     */
    private static final String GOOGLE_PLAY_PREFERENCE = "google_play";

    private static final boolean LOG_ENABLED = true;
    /**
     * With the counter starting at 0, internalConnect calls mClient.connect() for counter values 0
     * and 1, then stops until forceRequestLogin resets it.
     */
    private static final int MAX_RETRY_CONNECT = 2;

    private GoogleApiClient mClient = null;
    /**
     * Static and set before the singleton can exist, so instance methods can use it for dialogs,
     * strings and preferences.
     */
    private static Activity mActivity = null;
    /**
     * Stays null while either build flag is off or Play services are unavailable, which turns
     * every static entry point into a no-op.
     */
    private static NuoGooglePlayApi mSingleton = null;
    /**
     * Counts connect attempts and also limits onConnectionFailed resolutions; only
     * forceRequestLogin sets it back to 0.
     */
    private int mConnectRetryCounter = 0;

    /***********************
     * Singleton Methods   *
     ***********************/

    public static void onCreate(Activity activity)
    {
        // Both build flags must be on; otherwise mActivity is not set and no client is created.
        if (!NuoBuildConfiguration.ENABLE_GOOGLE_PLAY_LOGIN)
        {
            return;
        }

        if (!NuoBuildConfiguration.ENABLE_GOOGLE_PLAY_VERSION_CHECK)
        {
            return;
        }

        mActivity = activity;

        checkGooglePlayServicesAvailable(mActivity);
    }

    /**
     * On SUCCESS it creates the singleton. A user-resolvable error shows a dialog whose result
     * returns with PLAY_SERVICES_RESOLUTION_REQUEST and repeats this check. Any other error closes
     * the Activity.
     */
    private static void checkGooglePlayServicesAvailable(final Activity activity)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if (result == ConnectionResult.SUCCESS)
        {
            // Repeated checks, for example after a resolution dialog, keep the existing client.
            if (mSingleton == null)
            {
                mSingleton = new NuoGooglePlayApi(activity);
            }

            return;
        }

        if (googleAPI.isUserResolvableError(result))
        {
            // Cancelling only dismisses the dialog, so no singleton is made and the Activity keeps
            // running without Play features.
            Dialog errorDialog = googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener()
            { 
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                    /* Do nothing. */
                }
            });

            errorDialog.show();
        }
        else
        {
            // Posted with runOnUiThread so the Toast is built on the UI thread, whatever thread
            // called this.
            activity.runOnUiThread(new Runnable()
            { 
                public void run()
                {
                    Toast toast = Toast.makeText(activity, "GCM: No valid Google Play Services APK found, installation cancelled by user.", Toast.LENGTH_LONG);
                    toast.show();
                }
            });

            NuoLog.reportError("User cancelled Google Play Services installation.", null);
            activity.finish();
        }
    }

    /**
     * Returns null until a successful availability check has created the singleton.
     */
    public static final GoogleApiClient getGoogleApiClient()
    {
        if (mSingleton != null)
        {
            return mSingleton.mClient;
        }

        return null;
    }

    /**
     * A true result means the request code belonged to this class; false leaves the result for the
     * caller to handle.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mSingleton != null)
        {
            return mSingleton.internalOnActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    public static void onStop()
    {
        if (mSingleton != null)
        {
            mSingleton.internalDisconnect();
        }
    }

    /***********************
     * Connect / Disconnect Methods    *
     ***********************/

    public static void connect()
    {
        if (mSingleton != null)
        {
            mSingleton.internalConnect();
        }
    }

    public static void disconnect()
    {
        if (mSingleton != null)
        {
            mSingleton.internalDisconnect();
        }
    }

    public static void forceRequestLogin()
    {
        if (mSingleton == null)
        {
            return;
        }

        // Reset the retry count before connecting, because the login was forced.
        mSingleton.mConnectRetryCounter = 0;
        mSingleton.internalConnect();
    }

    public static boolean isGooglePlayServicesAvailable()
    {
        return mSingleton != null;
    }

    /***********************
     * Private Methods     *
     ***********************/

    private NuoGooglePlayApi(Activity activity) 
    {
        // Builds the client but does not connect; a later connect() or forceRequestLogin starts
        // the connection.
        mClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    /**
     * Three gates run in order: the preference, the client's current state, then the retry limit.
     */
    private void internalConnect()
    {
        if (LOG_ENABLED)
        {
            NuoLog.log("NuoGooglePlayApi: connect() mConnectRetryCounter = " + mConnectRetryCounter);
        }

        if (!shouldAllowGoogleLogin())
        {
            return;
        }

        // An attempt that would do nothing, because the client is already connected or connecting,
        // does not use up a retry.
        if (!mClient.isConnected() && !mClient.isConnecting())
        {
            if (mConnectRetryCounter < MAX_RETRY_CONNECT)
            {
                mConnectRetryCounter++;
                mClient.connect();
            }
        }
    }

    private void internalDisconnect()
    {
        if (mClient.isConnected() || mClient.isConnecting())
        {
            mClient.disconnect();
        }
    }

    private boolean internalOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result returned from launching the Intent to resolve connection issues.
        if (requestCode == REQUEST_CODE_SIGN_IN)
        {
            // The result is still reported as handled even when login is turned off.
            if (!shouldAllowGoogleLogin())
            {
                return true;
            }

            if (resultCode == Activity.RESULT_OK)
            {
                // Goes through the static connect() without resetting the counter. Example: the
                // first connect sets the counter to 1, a failure starts a resolution, RESULT_OK
                // connects again and sets it to 2. A further failure that has a resolution then
                // shows nothing.
                connect();
            }
            else
            {
                Dialog dialog = makeSimpleDialog(mActivity, mActivity.getString(R.string.debug_sign_in_failed));
                if (dialog != null)
                {
                    dialog.show();
                }
            }

            return true;
        }

        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST)
        {
            // After the user returns from the availability dialog, the check runs again and may
            // now create the singleton.
            checkGooglePlayServicesAvailable(mActivity);

            return true;
        }

        if (requestCode == GAMES_API_REQUEST)
        {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                // Disconnects only; a new connection waits for a later connect call.
                internalDisconnect();
            }

            return true;
        }

        return false;
    }

    private static Dialog makeSimpleDialog(Activity activity, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // A null listener leaves the OK button to just dismiss the dialog.
        builder.setNeutralButton(android.R.string.ok, null);
        return builder.create();
    }

    private boolean shouldAllowGoogleLogin()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        boolean shouldAllowGoogleLogin = preferences.getBoolean(GOOGLE_PLAY_PREFERENCE, true);

        if (LOG_ENABLED)
        {
            NuoLog.log("NuoGooglePlayApi: shouldAllowGoogleLogin = " + shouldAllowGoogleLogin);
        }

        return shouldAllowGoogleLogin;
    }

    /***********************
     * Overrides           *
     ***********************/

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        if (LOG_ENABLED)
        {
            NuoLog.logFunctionName("NuoGooglePlayApi");
        }

        if (!shouldAllowGoogleLogin())
        {
            return;
        }

        // A resolution is started only while retries remain; once the counter reaches
        // MAX_RETRY_CONNECT, a failure that has a resolution is ignored.
        if (connectionResult.hasResolution() && mConnectRetryCounter < MAX_RETRY_CONNECT)
        {
            try
            {
                if (LOG_ENABLED)
                {
                    NuoLog.log("NuoGooglePlayApi: Connection failed, starting resolution for result...");
                }

                connectionResult.startResolutionForResult(mActivity, REQUEST_CODE_SIGN_IN);
            }
            catch (IntentSender.SendIntentException e)
            {
                // There was an error with the resolution intent. Try again.
                connect();
            }
        }
        else if (!connectionResult.hasResolution())
        {
            // Without a resolution, the Play services error dialog is shown for the code.
            // getErrorDialog can return null, in which case the generic sign-in-failed dialog is
            // shown instead.
            int errorCode = connectionResult.getErrorCode();
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            Dialog errorDialog = instance.getErrorDialog(mActivity, errorCode, REQUEST_CODE_SIGN_IN);
            if (errorDialog != null)
            {
                errorDialog.show();
            }
            else
            {
                Dialog dialog = makeSimpleDialog(mActivity, mActivity.getString(R.string.debug_sign_in_failed));
                dialog.show();
            }
        }
    }

    /***********************
     * Interfaces          *
     ***********************/
    @Override
    public void onConnectionSuspended(int cause)
    {
        // Logs only; a suspended connection does not trigger a reconnect here.
        if (LOG_ENABLED)
        {
            NuoLog.logFunctionName("NuoGooglePlayApi");
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Logs only; connecting does no other work.
        if (LOG_ENABLED)
        {
            NuoLog.logFunctionName("NuoGooglePlayApi");
        }
    }
}
