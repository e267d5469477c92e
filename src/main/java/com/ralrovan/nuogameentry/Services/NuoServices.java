package com.ralrovan.nuogameentry.Services;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ralrovan.nuogameentry.NuoActivityGame;
import com.ralrovan.nuogameentry.NuoAnalytics;
import com.ralrovan.nuogameentry.NuoCrittercism;
import com.ralrovan.nuogameentry.NuoFacebookApi;
import com.ralrovan.nuogameentry.NuoLocalNotification;
import com.ralrovan.nuogameentry.NuoShare;
import com.ralrovan.nuogameentry.NuoView;
import com.ralrovan.nuogameentry.NuoVoIPClientAgora;
import com.ralrovan.nuogameentry.VideoPlayer;

/**
 * Creates the services the engine calls and passes the game activity's lifecycle on to them. The
 * renderer calls noop and presentAndClearScreenshot around each engine step, on the GL thread.
 */
public class NuoServices
{
	private static NuoActivityGame sActivity = null;

	public static void initializeServices(Activity activity)
	{
		sActivity = (NuoActivityGame) activity;

		NuoShare.onCreate(activity);
		NuoLocalNotification.onCreate(activity);
		VideoPlayer.onCreate(activity);
		NuoAnalytics.onCreate(activity);
		NuoFacebookApi.onCreate(activity);
		NuoCrittercism.onCreate(activity);
		NuoVoIPClientAgora.onCreate(activity);
	}

	public static void pauseServices()
	{
		VideoPlayer.suspend();
		NuoAnalytics.onPause();
	}

	public static void resumeServices(Activity activity)
	{
		VideoPlayer.onResume(activity);
		NuoAnalytics.onResume();
	}

	/**
	 * Runs before each engine step. The services have no per-frame work yet.
	 */
	public static void noop()
	{
	}

	/**
	 * A screenshot captured after the last step is handed to NuoShare once, then cleared.
	 */
	public static void presentAndClearScreenshot()
	{
		NuoView view = sActivity.getNuoView();
		Bitmap screenshot = view.getCurrentBitmap();
		if (screenshot != null) {
			view.setCurrentBitmap(null);
			NuoShare.presentScreenshot(screenshot);
		}
	}
}
