package com.ralrovan.nuogameentry;

import android.view.View;

/**
 * Keeps the game immersive: when the system bars come back (the fullscreen flag is cleared), the
 * default flags are applied again after the given delay in milliseconds.
 */
public class ListenerSystemUI implements View.OnSystemUiVisibilityChangeListener
{
	public static final int FLAGS_DEFAULT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private final String mOwner;
	private final View mView;
	private final int mDelayMs;

	public ListenerSystemUI(String owner, View view, int delayMs)
	{
		mOwner = owner;
		mView = view;
		mDelayMs = delayMs;
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility)
	{
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
			return;
		}

		NuoLog.log(mOwner + ": system bars shown, re-applying system UI flags");
		mView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mView.setSystemUiVisibility(FLAGS_DEFAULT);
			}
		}, mDelayMs);
	}
}
