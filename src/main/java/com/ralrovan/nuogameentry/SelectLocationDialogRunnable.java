/*
 * Runs on the UI thread and shows the single-choice dialog where the user picks the install
 * location, titled with the megabytes needed. Row choices go to LocationSelectListener. OK passes
 * the adapter to DataDirSelectListener, which sets the data directory and starts unpacking. Cancel
 * goes to SelectLocationCancelListener. The dialog can't be dismissed by back or an outside tap.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class SelectLocationDialogRunnable implements Runnable {

	final StorageCheckThread storageCheck;
	final InstallLocation[] locations;
	final long requiredMB;

	SelectLocationDialogRunnable(StorageCheckThread storageCheck, InstallLocation[] locations, long requiredMB) {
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
		alertDialog.setTitle(String.format("%s: %d %s",
				storageCheck.assets.getString(R.string.installer_dialog_select_install_location),
				requiredMB,
				storageCheck.assets.getString(R.string.installer_mb_required)));
		alertDialog.setSingleChoiceItems(adapter, -1, new LocationSelectListener(this));

		// The same adapter is passed so the checked position maps back to its InstallLocation.
		alertDialog.setPositiveButton(android.R.string.ok, new DataDirSelectListener(this, adapter));
		alertDialog.setNegativeButton(android.R.string.cancel, new SelectLocationCancelListener(this));

		alertDialog.setCancelable(false);

		final AlertDialog dialog = alertDialog.create();
		// show must come first because AlertDialog creates its buttons only then; before that,
		// getButton returns null.
		dialog.show();
		
		// Start with the OK button disabled
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

}
