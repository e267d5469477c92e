package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Quit button of the no-access dialog: the install ends cancelled.
 */
class NoAccessQuitListener implements DialogInterface.OnClickListener {

	final NoAccessDialogRunnable dialogRunnable;

	NoAccessQuitListener(NoAccessDialogRunnable dialogRunnable) {
		this.dialogRunnable = dialogRunnable;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.storageCheck.assets.Finish(Activity.RESULT_CANCELED);
	}

}
