package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Shows and hides the settings screen (NuoPreferenceFragment) over the game. The fragment sits on
 * the back stack entry named "preferences", which its own buttons pop.
 */
public class NuoUserDefaults
{
	private static final String BACK_STACK_NAME = "preferences";

	private static Activity sActivity = null;

	public static void onCreate(Activity activity)
	{
		sActivity = activity;
	}

	public static void show()
	{
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isPreferenceShown()) {
					return;
				}
				sActivity.getFragmentManager().beginTransaction()
						.add(android.R.id.content, new NuoPreferenceFragment(), BACK_STACK_NAME)
						.addToBackStack(BACK_STACK_NAME)
						.commit();
			}
		});
	}

	public static boolean isPreferenceShown()
	{
		return sActivity != null && sActivity.getFragmentManager().findFragmentByTag(BACK_STACK_NAME) != null;
	}

	public static void hide()
	{
		sActivity.getFragmentManager().popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
