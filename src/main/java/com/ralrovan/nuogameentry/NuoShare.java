/*
 * Shares a screenshot of the game view through the system share chooser. The bitmap is saved as a
 * JPEG in the app cache, exposed through a FileProvider content URI and sent with the caller's
 * optional text. A busy flag on the single instance admits one share at a time. Every failure path
 * clears that flag so later shares can start.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sharing runs in steps. shareScreenshotAndroid asks the view to read pixels, presentScreenshot
 * turns the bitmap into a share intent, and onActivityResult clears the busy flag (presentScreenshot
 * clears it when nothing is shown).
 */
public class NuoShare {
    private Activity mActivity = null;
    private String   mOptionalText = null;
    /**
     * Set when a share starts. While it is true, further shareScreenshotAndroid calls return at
     * once.
     */
    private boolean  mbIsSharing = false;

    private static NuoShare mSingleton = null;
    /**
     * Tags the chooser launch; onActivityResult reacts only to this code.
     */
    private static int      NUO_SHARE_INTENT_REQUEST_CODE = 10;

    static public void onCreate(Activity activity) {
        mSingleton = new NuoShare(activity);
    }

    static public void shareScreenshotAndroid(String optionalText) {
        // If onCreate has not run, mSingleton is null, and the resulting NullPointerException is
        // caught and reported.
        try {
            if (mSingleton.mbIsSharing) {
                // If we are already sharing, ignore all requests to share until the share completes
                return;
            }

            // Cleared in onActivityResult for NUO_SHARE_INTENT_REQUEST_CODE, or when nothing is shown.
            mSingleton.mbIsSharing = true;

            ((NuoActivityGame)mSingleton.mActivity).getNuoView().setShouldReadPixels(true);

            // Kept until presentScreenshot adds it to the intent as EXTRA_TEXT.
            mSingleton.mOptionalText = optionalText;
        } catch (NullPointerException e) {
            NuoLog.reportError("Unable to share screenshot. The singleton member is not initialized!", e);
        }
    }

    static public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NUO_SHARE_INTENT_REQUEST_CODE) {
            try {
                mSingleton.mbIsSharing = false;
            } catch (NullPointerException e) {
                NuoLog.reportError("Unable to process activity result. The singleton member is not initialized!", e);
            }
        }
    }

    static public void presentScreenshot(Bitmap screenshot) {
        File screenshotFile = null;

        try {
            if (screenshot != null) {
                screenshotFile = cacheScreenshot(mSingleton.mActivity, screenshot);
            }

            // A null bitmap and a failed cache write both end here, clearing the flag so the next
            // request is accepted.
            if (screenshotFile == null) {
                mSingleton.mbIsSharing = false;
                return;
            }

            try {
                // The authority, "<package>.fileprovider", must match a FileProvider declared by
                // the app. getUriForFile throws when the file lies outside that provider's
                // configured paths, and the generic catch below handles it.
                Uri contentUri = FileProvider.getUriForFile(
                        mSingleton.mActivity,
                        mSingleton.mActivity.getApplicationContext().getPackageName() + ".fileprovider",
                        screenshotFile
                );

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Lets the receiving app read the content URI without broader storage access.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(mSingleton.mActivity.getContentResolver().getType(contentUri));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mSingleton.mOptionalText);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                // resolveActivity returns null when no installed app handles ACTION_SEND for this
                // type.
                if (shareIntent.resolveActivity(mSingleton.mActivity.getPackageManager()) != null) {
                    // Don't suspend
                    ((NuoActivityGame)mSingleton.mActivity).getNuoView().setIgnoreSuspendOnce();

                    // Get localized string
                    int resId = mSingleton.mActivity.getResources().getIdentifier(
                            "service_share_screenshot_intent_title",
                            "string",
                            mSingleton.mActivity.getApplicationInfo().packageName);

                    // The chooser title stays empty when the localized string resource is missing.
                    String chooserTitle = "";
                    if (resId != 0) {
                        chooserTitle = mSingleton.mActivity.getString(resId);
                    }

                    mSingleton.mActivity.startActivityForResult(Intent.createChooser(shareIntent, chooserTitle), NUO_SHARE_INTENT_REQUEST_CODE);
                } else {
                    mSingleton.mbIsSharing = false;
                    NuoLog.reportError("NuoShare: Failed to handle intent action: " + shareIntent.getAction(), null);
                }
            } catch (Exception e) {
                mSingleton.mbIsSharing = false;
                NuoLog.reportError("NuoShare: Failed to get ContentUri for screenshot!", e);
            }
        } catch (NullPointerException e) {
            NuoLog.reportError("Unable to present screenshot. The singleton member is not initialized!", e);
        }
    }

    /**
     * Writes to the same fixed name under cache/images at JPEG quality 100, replacing the previous
     * screenshot. Returns null when opening the file or writing it fails.
     */
    static private File cacheScreenshot(Activity activity, Bitmap screenshot) {
        final String SCREENSHOT_FILE_NAME = "Vainglory_Screenshot.jpeg";

        final String CACHE_DIRECTORY = "images";

        File screenshotFile = null;

        File cacheCurrentImagesPath = new File(activity.getCacheDir(), CACHE_DIRECTORY);
        if (!cacheCurrentImagesPath.exists()){
            cacheCurrentImagesPath.mkdirs();
        }

        screenshotFile = new File(cacheCurrentImagesPath, SCREENSHOT_FILE_NAME);

        try {
            FileOutputStream outputStream = new FileOutputStream(screenshotFile);
            screenshot.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            NuoLog.reportError("NuoShare: Failed to save screenshot. File not found!", e);
            screenshotFile = null;
        } catch (IOException e) {
            NuoLog.reportError("NuoShare: Failed to compress screenshot!", e);
            screenshotFile = null;
        }

        return screenshotFile;
    }

    private NuoShare(Activity activity) {
        mActivity = activity;
    }
}
