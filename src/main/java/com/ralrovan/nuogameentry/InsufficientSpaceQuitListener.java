/*
 * Handles the quit button of the insufficient-space dialog by reaching through the dialog's
 * runnable to its storage check's assets object and finishing that with RESULT_CANCELED.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Quit button of the insufficient-space dialog: the install ends cancelled.
 */
class InsufficientSpaceQuitListener implements DialogInterface.OnClickListener {

	final InsufficientSpaceDialogRunnable dialogRunnable;

	InsufficientSpaceQuitListener(InsufficientSpaceDialogRunnable dialogRunnable) {
		this.dialogRunnable = dialogRunnable;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		dialogRunnable.storageCheck.assets.Finish(Activity.RESULT_CANCELED);
	}

}
