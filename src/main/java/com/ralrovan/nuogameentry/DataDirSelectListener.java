/*
 * Handles OK in the install-location dialog. It reads the checked row's position from the dialog's
 * list, maps that position through the same adapter to its InstallLocation, stores the location's
 * directory as the data directory and starts unpacking.
 */
package com.ralrovan.nuogameentry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;
import com.ralrovan.nuogameentry.NuoActivityInstallAssets.LocationAdapter;

class DataDirSelectListener implements DialogInterface.OnClickListener {

	final SelectLocationDialogRunnable selectLocation;
	final LocationAdapter adapter;

	DataDirSelectListener(SelectLocationDialogRunnable selectLocation, LocationAdapter adapter) {
		this.selectLocation = selectLocation;
		this.adapter = adapter;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		ListView listView = ((AlertDialog) dialog).getListView();
		int selectedIndex = listView.getCheckedItemPosition();

		selectLocation.storageCheck.assets.mDataDir = ((InstallLocation)adapter.getItem(selectedIndex)).getDir();

		// mDataDir has to be assigned before this call, because unpackAssets writes every
		// extracted file beneath it.
		selectLocation.storageCheck.assets.unpackAssets();
	}

}
