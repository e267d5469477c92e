/*
 * Finishes the install as cancelled through the storage check held by the location dialog's
 * runnable.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel button of the location dialog: the install ends cancelled.
 */
class SelectLocationCancelListener implements DialogInterface.OnClickListener {

	final SelectLocationDialogRunnable selectLocation;

	SelectLocationCancelListener(SelectLocationDialogRunnable selectLocation) {
		this.selectLocation = selectLocation;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Any button maps to RESULT_CANCELED; the dialog and which are unused.
		selectLocation.storageCheck.assets.Finish(Activity.RESULT_CANCELED);
	}

}
