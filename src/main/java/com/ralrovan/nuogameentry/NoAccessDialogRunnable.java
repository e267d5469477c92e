/*
 * Runs on the UI thread and shows a dialog saying that the internal install location can't be both
 * read and written. The candidate locations are listed so each status is visible. The dialog has a
 * single quit button and can't be cancelled.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class NoAccessDialogRunnable implements Runnable {
	
	final StorageCheckThread storageCheck;
	final InstallLocation[] locations;
	
	NoAccessDialogRunnable(StorageCheckThread storageCheck, InstallLocation[] locations) {
		this.storageCheck = storageCheck;
		this.locations = locations;
	}

	public void run() 
	{
		LocationAdapter adapter = storageCheck.assets.new LocationAdapter(storageCheck.activity,
				android.R.layout.select_dialog_singlechoice, locations);
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder( storageCheck.activity );
		alertDialog.setIcon( NuoBuildConfiguration.app_icon );
		alertDialog.setTitle(storageCheck.assets.getString(R.string.installer_no_access_title));
		// No row starts preselected and no listener is attached, so the list only informs.
		alertDialog.setSingleChoiceItems(adapter, -1, null);
		alertDialog.setPositiveButton(storageCheck.assets.getString(R.string.dialog_quit), new NoAccessQuitListener(this));
		
		alertDialog.setCancelable(false);
		
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
	}
	
}
