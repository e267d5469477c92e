package com.ralrovan.nuogameentry;

import android.view.View;

/**
 * Re-applies the system UI flags whenever the view gets focus back.
 */
public class ListenerFocus implements View.OnFocusChangeListener
{
	private final String mOwner;
	private final int mFlags;

	public ListenerFocus(String owner, int flags)
	{
		mOwner = owner;
		mFlags = flags;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if (hasFocus) {
			NuoLog.log(mOwner + ": focus back, re-applying system UI flags");
			view.setSystemUiVisibility(mFlags);
		}
	}
}
