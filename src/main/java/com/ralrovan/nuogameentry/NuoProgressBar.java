/*
 * Wraps a ProgressDialog so game code on any thread can show, update and hide a progress display.
 * Every method except incrementProgress and onDestroy posts its dialog work to the UI thread with
 * runOnUiThread. The dialog lets touches pass through to the activity and forwards Back to it. A
 * running flag, cleared by onDestroy, stops show requests still in the UI queue from reopening the
 * dismissed dialog. Use setMinMax to enter counted mode, then incrementProgress or setProgress,
 * and setIndeterminate for phases of unknown length.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class NuoProgressBar
{
    private static final boolean LOG_ENABLED = false;
    private Activity       mActivity    = null;
    private ProgressDialog mProgressBar = null;
    private int            mMax          = 0;
    private int            mCurrPosition = 0;
    /**
     * Written on the caller's thread and read inside UI-thread runnables, hence atomic.
     */
    private AtomicBoolean mbRunning     = null;

    public NuoProgressBar(Activity activity)
    {
        mActivity    = activity;
        mbRunning    = new AtomicBoolean(true);
        mProgressBar = new ProgressDialog(activity)
        {
            @Override
            public void onBackPressed()
            {
                // Back goes to the activity instead of the dialog's own Back handling.
                mActivity.onBackPressed();
            }
        };
        // Touches outside the dialog reach the windows behind it.
        mProgressBar.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressBar.setTitle("ProgressBar");
        mProgressBar.setIcon(NuoBuildConfiguration.app_icon);
    }
    
    public void hide()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mProgressBar.hide();
            }
        });
    }
    
    public void incrementProgress()
    {
        // Counts up from the min given to setMinMax; after setMinMax(0, 50) and three calls the
        // dialog reads 3/50.
        mCurrPosition++;
        mProgressBar.setProgress(mCurrPosition);
    }
    
    public void onDestroy() 
    {
        // Cleared before dismissing so queued show and setIndeterminate runnables see false and do
        // nothing.
        mbRunning.set(false);
        mProgressBar.dismiss();
    }

    public void setIndeterminate(final String message)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if( mbRunning.get() )
                {
                    mProgressBar.setIndeterminate(true);
                    // Null formats hide the count and percent text, which mean nothing while
                    // indeterminate.
                    mProgressBar.setProgressNumberFormat(null);
                    mProgressBar.setProgressPercentFormat(null);
                    mProgressBar.setMessage(message);
                    mProgressBar.show();
                }
            }
        });
    }
    
    public void setMinMax(int min, int max)
    {
        // min becomes incrementProgress's starting count; the dialog's progress is not set to it
        // here.
        mCurrPosition = min;
        mMax          = max;
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mProgressBar.setMax( mMax );
                // Shows current over max, such as "12/50"; with two fraction digits the percent
                // reads "24.00%".
                mProgressBar.setProgressNumberFormat("%1d/%2d");
                NumberFormat pf = NumberFormat.getPercentInstance();
                pf.setMinimumFractionDigits(2);
                pf.setMaximumFractionDigits(2);
                mProgressBar.setProgressPercentFormat(pf);
                mProgressBar.setIndeterminate(false);
            }
        });
    }
    
    public void setProgress(final int progress, final int max)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Sets max on every call, replacing the one from setMinMax, and leaves
                // mCurrPosition unchanged, so a later incrementProgress continues from its own
                // count.
                mProgressBar.setMax(max);
                mProgressBar.setProgress(progress);
                mProgressBar.setProgressNumberFormat("%1d/%2d");
                NumberFormat pf = NumberFormat.getPercentInstance();
                pf.setMinimumFractionDigits(2);
                pf.setMaximumFractionDigits(2);
                mProgressBar.setProgressPercentFormat(pf);
                mProgressBar.setIndeterminate(false);
            }
        });
    }
    
    public void setTitle(final String title)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mProgressBar.setTitle(title);
            }
        });
    }
    
    public void show()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Like setIndeterminate, skips a show that arrives after onDestroy.
                if( mbRunning.get() )
                {
                    mProgressBar.show();
                }
            }
        });
    }
}
