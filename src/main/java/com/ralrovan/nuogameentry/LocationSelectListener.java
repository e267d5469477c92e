package com.ralrovan.nuogameentry;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;

/**
 * Row picks in the location dialog: OK is enabled only while the picked place has enough space.
 */
class LocationSelectListener implements DialogInterface.OnClickListener {

	final SelectLocationDialogRunnable selectLocation;

	LocationSelectListener(SelectLocationDialogRunnable selectLocation) {
		this.selectLocation = selectLocation;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		InstallLocation location = selectLocation.locations[which];
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(location.hasEnoughSpace());
	}

}
