/*
 * Runs off the UI thread to decide where the assets go. If the assets measure zero megabytes, it
 * falls back to downloading. Otherwise it wipes the previous data path and every candidate
 * directory and builds an InstallLocation for each candidate. It then unpacks straight into a lone
 * candidate or posts one of three dialogs to the UI thread.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.ralrovan.nuogameentry.NuoActivityInstallAssets.InstallLocation;

import java.io.File;

class StorageCheckThread extends Thread{

	final Activity activity;
	final NuoActivityInstallAssets assets;
	
	StorageCheckThread(NuoActivityInstallAssets assets, Activity activity) {
		this.assets = assets;
		this.activity = activity;
	}

	@Override
	public void run()
	{
		final long requiredMB = assets.SizeOfAssetsMB();
		
		// Zero means neither the expansion file nor the APK reported asset megabytes (a failed
		// read also gives zero), so assets must be downloaded.
		if (requiredMB == 0)
		{
			assets.tryDownloadAssets();
			return;
		}
		
		if(FileSystem.getDataPath(assets.mContext) != null)
		{
			File location = new File(FileSystem.getDataPath(assets.mContext));
			FileSystem.deleteFileRecursive(location);
			location.mkdirs();
		}
		
		File[] candidates = FileSystem.getDataPathCandidates(activity);
		
		// Clean candidate directories of content in prep for new install
		for (File candidate : candidates) 
		{
			FileSystem.deleteFileRecursive(candidate);
			candidate.mkdirs();
		}
		
		InstallLocation[] locations = new InstallLocation[candidates.length];
		
		boolean enoughSpaceAnywhere = false;
		boolean noAccess = false;
		
		for (int index = 0; index < candidates.length; index++) {
			locations[index] = assets.new InstallLocation(candidates[index], activity, requiredMB);
			
			enoughSpaceAnywhere |= locations[index].hasEnoughSpace();
			
			if (!locations[index].external && !locations[index].isWritable())
			{
				noAccess = true;
			}
		}
		
		assets.mProgressBar.hide();
		
		// An inaccessible internal location is checked first, so the no-access dialog appears even
		// when another location has room.
		if (noAccess)
		{
			activity.runOnUiThread(new NoAccessDialogRunnable(this, locations));
		}
		else if (!enoughSpaceAnywhere)
		{
			activity.runOnUiThread(new InsufficientSpaceDialogRunnable(this, locations, requiredMB));
		}
		else if (candidates.length == 1)
		{
			// With one candidate that has enough space, no dialog is needed: it becomes the data
			// directory and unpacking starts at once.
			assets.mDataDir = candidates[0];
			assets.unpackAssets();
		}
		else
		{
			activity.runOnUiThread(new SelectLocationDialogRunnable(this, locations, requiredMB));
		}
	}
	
}
