/*
 * Runs on the UI thread and shows a dialog saying that no candidate location has enough room for
 * the assets. The title gives the required megabytes, and the list shows each location with its
 * free space. The user can only quit: no listener reacts to a row choice, and the dialog can't be
 * cancelled with back or an outside tap.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class InsufficientSpaceDialogRunnable implements Runnable {

	final StorageCheckThread storageCheck;
	final InstallLocation[] locations;
	final long requiredMB;

	InsufficientSpaceDialogRunnable(StorageCheckThread storageCheck, InstallLocation[] locations, long requiredMB) {
		this.storageCheck = storageCheck;
		this.locations = locations;
		this.requiredMB = requiredMB;
	}

	public void run() 
	{
		LocationAdapter adapter = storageCheck.assets.new LocationAdapter(storageCheck.activity,
				android.R.layout.select_dialog_singlechoice, locations);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder( storageCheck.activity );
		alertDialog.setIcon( NuoBuildConfiguration.app_icon );
		// For requiredMB 250 the title reads "<insufficient space text>: 250 <MB required text>".
		alertDialog.setTitle(String.format("%s: %d %s",
				storageCheck.assets.getString(R.string.installer_dialog_insufficient_storage_space),
				requiredMB,
				storageCheck.assets.getString(R.string.installer_mb_required)));
		// Checked item -1 starts with no row selected, and the null listener makes tapping a row
		// do nothing.
		alertDialog.setSingleChoiceItems(adapter, -1, null);
		alertDialog.setPositiveButton(storageCheck.assets.getString(R.string.dialog_quit), new InsufficientSpaceQuitListener(this));

		alertDialog.setCancelable(false);

		final AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

}
