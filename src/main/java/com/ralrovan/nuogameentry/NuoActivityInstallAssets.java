/*
 * Installs the game's assets before the game starts. Once the license check passes, a
 * StorageCheckThread sizes the assets and picks a data directory. A background thread then
 * extracts the APK's assets/Data/ entries and every expansion-file entry into that directory,
 * saves the data path and asset revision, and finishes with RESULT_OK. When no assets are found
 * locally, the expansion file is downloaded, and a done or already-exists state restarts the
 * install. Failures end with RESULT_CANCELED. The helper thread and the dialog classes read and
 * set mDataDir and mProgressBar.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderGoogle;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderHTTP;
import com.ralrovan.nuogameentry.ExpansionDownloader.ExpansionDownloader;
import com.ralrovan.nuogameentry.Licensing.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class NuoActivityInstallAssets extends Activity implements DownloaderCallback, Checker.LicenseCallback
{
	public static final boolean REMOVE_OBB_AFTER_UNPACK = false;
	
	public static final int CLASS_CODE = 1;
	NuoProgressBar mProgressBar = null;
	private ExpansionDownloader mExpansionDownloader = null;
	
	/**
	 * Extraction target. It is null until StorageCheckThread or DataDirSelectListener sets it, and
	 * that must happen before unpackAssets runs.
	 */
	File mDataDir = null;
	/**
	 * Application context set in onCreate; the worker threads use it to find the APK and to store
	 * the data path.
	 */
	Context mContext = null;

	
	private static final int NUM_FAKE_FILES = 1000;
	
	/**
	 * SharedPreferences key that holds the revision of the unpacked assets, written only after a
	 * successful unpack.
	 */
	public static final String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";
	
	
	
	
	
	/**
	 * Simulates an install without touching any files: it waits 5 seconds, then ticks the progress
	 * bar 1000 times with 2 ms between ticks (about 2 more seconds), and reports 1000 files.
	 */
	private int FakeInstall() {
		
		SystemClock.sleep(5000);
		
		for ( int i = 0; i < NUM_FAKE_FILES; ++i )
		{
			SystemClock.sleep(2);
			mProgressBar.incrementProgress();
		}

		return NUM_FAKE_FILES;
	}
	
	
	
	
	/**
	 * Counts APK zip entries whose names start with assets/Data/, directory entries included;
	 * unpackAssets adds this count to the progress range.
	 */
	private int NumAssetsInApk() throws IOException
	{
		ZipFile zip = new ZipFile( mContext.getApplicationInfo().sourceDir );

		int count = 0;
		
		Enumeration<? extends ZipEntry> entries = zip.entries();
		
		while ( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();

			String fileName = entry.getName();

			if ( !fileName.startsWith( "assets/Data/" ) )
				continue;
			
			count++;
		}
		
		zip.close();
		
		return count;
	}
	
	
	
	
	/**
	 * Entry count of the expansion file, directories included, or 0 when the file doesn't exist.
	 */
	private int NumAssetsInObb() throws IOException
	{
	  File obbFile = FileSystem.getExpansionFileFullPath(this);
	  
	  if ( !obbFile.exists() )
	  {
	      return 0; 
	  }
	  NuoLog.log("APK Expansion:" + obbFile.getAbsolutePath());

	  
	  ZipFile zf = new ZipFile( obbFile );
	  final int entryCount = zf.size();
	  zf.close();
	  
	  return entryCount;
	}
	
	
	
	
	
	/**
	 * Sums the uncompressed sizes of the assets/Data/ entries and truncates the total to whole
	 * megabytes, so 1572864 bytes (1.5 MB) gives 1. Any exception is reported and gives 0.
	 */
	private long SizeOfAssetsInApkMB()
	{
		try
		{
			ZipFile zip = new ZipFile( mContext.getApplicationInfo().sourceDir );
			
			long assetsSize = 0;
			
			Enumeration<? extends ZipEntry> entries = zip.entries();
			
			while ( entries.hasMoreElements() )
			{
				ZipEntry entry = entries.nextElement();

				String fileName = entry.getName();

				if ( !fileName.startsWith( "assets/Data/" ) )
					continue;
				
				assetsSize += entry.getSize();
			}
			
			zip.close();
			
			return ( assetsSize / 1024 / 1024 );
		}
		catch ( Exception e )
		{
			NuoLog.reportError("Could not check size of assets in APK.", e);
			return 0;
		}
	}
	
	
	
	
	
	/**
	 * Same measure as for the APK, but over every entry of the expansion file. A missing file or
	 * any failure gives 0.
	 */
	private long SizeOfAssetsInObbMB()
	{
      File obbFile = FileSystem.getExpansionFileFullPath(this);
      
	  if ( !obbFile.exists() )
		  return 0;
	  
	  try {
				
		  ZipFile zip = new ZipFile( obbFile );
		  
		  long assetsSize = 0;
		  
		  Enumeration<? extends ZipEntry> entries = zip.entries();
		  
		  while ( entries.hasMoreElements() )
		  {
			  ZipEntry entry = entries.nextElement();
			  assetsSize += entry.getSize();
		  }

		  zip.close();
		  		  
	      return ( assetsSize / 1024 / 1024 );

	  } catch (Exception e) {
		  NuoLog.reportError("Could not check size of assets in OBB.", e);
	      return 0;
	  }
	}
	
	
	
	/**
	 * The expansion file wins: if it reports a nonzero size, the APK is not measured. For example,
	 * 300 MB in the expansion file gives 310, and with no expansion file, 45 MB of APK assets
	 * gives 55. When both sources give 0 the result is 0, which StorageCheckThread treats as
	 * missing assets.
	 */
	final long SizeOfAssetsMB()
	{
		long assetsMB = 0;

        assetsMB = SizeOfAssetsInObbMB();
		if ( assetsMB != 0 )
		{
			assetsMB += 10; // add 10 MB of headroom
			return assetsMB;
		}
		
		assetsMB = SizeOfAssetsInApkMB();
		if ( assetsMB != 0 )
		{
			assetsMB += 10; // add 10 MB of headroom
			return assetsMB;
		}

		return 0;
	}
	
	
	
	/**
	 * Streams the whole APK through ZipInputStream and copies each assets/Data/ entry into
	 * mDataDir with that prefix removed.
	 */
	private int UnpackAssetsFromApk() throws IOException, InterruptedException
	{
		int totalFiles = NumAssetsInApk();
		
		NuoLog.log("EXT ZipEntry Count: " + Integer.toString( totalFiles ) );
		
		if ( totalFiles < 0)
		{
			return 0;
		}
		
		FileInputStream    fileInputStream = new FileInputStream( mContext.getApplicationInfo().sourceDir );
	    ZipInputStream     zipInputStream  = new ZipInputStream( fileInputStream );
	    ZipEntry           zipEntry        = null;

	    byte[] buffer = new byte[1024 * 256];
	    
	    int numFiles = 0;
	    
	    while ( ( zipEntry = zipInputStream.getNextEntry() ) != null )
	    {
	    	numFiles++;

	    	String fileName = zipEntry.getName();
	    	
	    	if ( fileName.startsWith( "assets/Data/" ) )
	    	{
	    		// Splitting on "assets/Data" and keeping the last piece turns
	    		// "assets/Data/maps/a.bin" into "/maps/a.bin", which File(mDataDir, ...) resolves
	    		// beneath mDataDir.
	    		final String[] splits = fileName.split("assets/Data");
	    		fileName = splits[splits.length - 1];
	    		
	    		final File newFile = new File (mDataDir, fileName);
	    		
	    		// An entry whose canonical path falls outside mDataDir aborts the whole unpack
	    		// with an IOException.
	    		if ( !isInsideDataDir(newFile) )
	    		{
	    			throw new IOException("Zip entry outside of data directory: " + zipEntry.getName());
	    		}
	    		
	    		// Parent directories must exist before the output stream is opened.
	    		newFile.getParentFile().mkdirs();
	    		newFile.setWritable(true);
	    		
	    		FileOutputStream outputStream = openFileSafely(newFile);
	    		
	    		int n;

	    		// Copies the current entry in 256 KB chunks; read returns -1 at the end of this
	    		// entry, not at the end of the zip.
	    		while (true)
	    		{
	    			n = zipInputStream.read(buffer);
	    			if (n == -1)
	    			{
						break;
					}
	    			outputStream.write( buffer, 0, n );
	    		}
	    		outputStream.close();
	    		mProgressBar.setProgress(numFiles, totalFiles);
	    	}
	    	
	    	zipInputStream.closeEntry();
	    }

	    zipInputStream.close();
	    fileInputStream.close();

	    NuoLog.log("Files extracted: " + Integer.toString( numFiles ) );

		// Returns the asset count from NumAssetsInApk, not the number of entries read.
		return totalFiles;
	}
	
	
	
	/**
	 * Stores NuoHelpers.getRevisionNumber() under PREFERENCE_ASSET_REVISION. commit writes
	 * synchronously on the worker thread, so the value is saved before Finish posts the result.
	 */
	private void UpdateUnpackedRevisionNumber()
	{
	  NuoLog.log( "Updating unpacked revision number" );
	  PreferenceManager.getDefaultSharedPreferences( this ).edit().putInt( PREFERENCE_ASSET_REVISION, NuoHelpers.getRevisionNumber() ).commit();
	}
	
    /**
     * Shows an indeterminate bar and sizes storage on a StorageCheckThread, keeping the zip scans
     * off the UI thread. It is called after a passing license check and again when the download
     * reports done or file-already-exists.
     */
    private void startInstallProcess() {
        mProgressBar.setTitle( getString( R.string.installer_computing_storage_reqs ) );
        mProgressBar.setIndeterminate( "" );
        
        (new StorageCheckThread(this, this)).start();
    }
    
    /**
     * Called by StorageCheckThread when no local assets were found. It hops to the UI thread
     * because it touches the progress bar and dialogs. For the GOOGLE storefront it starts the
     * expansion download, whose outcome arrives in StateCallback; any other storefront gets a
     * quit-only dialog.
     */
    final void tryDownloadAssets()
    {
		final Activity activity = this;
        runOnUiThread( new Runnable()
        {
	        public void run()
	        {
	    		if(NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.GOOGLE )
	    		{
					mProgressBar.setTitle( getString( R.string.installer_downloading_asset_file ) );
					try {
						// Progress and completion come back through StateCallback; only an
						// exception thrown here cancels right away.
						mExpansionDownloader.BeginDownload();
					} catch (Exception e) {
						NuoLog.reportError("Unable to download expansion file.", e);
						Finish(Activity.RESULT_CANCELED);
					}
	    		} else {
	    			mProgressBar.hide();
	        		AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
	        		alertDialog.setIcon( NuoBuildConfiguration.app_icon );
	        		alertDialog.setTitle( getString( R.string.installer_missing_assets ) );
	        		alertDialog.setPositiveButton( getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
	        			
	        			@Override
	        			public void onClick(DialogInterface dialog, int which)
	        			{
	        				Finish(Activity.RESULT_CANCELED);
	        			}
	        		});
	        		
	        		alertDialog.setCancelable(false);
	        		
	        		final AlertDialog dialog = alertDialog.create();
	        		dialog.show();
	    		}
	        }
        });
    	
    }

    /**
     * Extracts on a new thread so the UI keeps drawing the progress bar; mDataDir must already be
     * set. The APK and expansion entry counts are added into one range. Then the APK is extracted,
     * followed by the expansion file, the data path is saved, the revision is recorded and the
     * activity finishes OK. Any exception, including an entry outside mDataDir, finishes with
     * RESULT_CANCELED.
     */
    final void unpackAssets() {
        new Thread() {
        	
            public void run() {
                mProgressBar.setTitle( getString( R.string.installer_installing_data ) );
                mProgressBar.setIndeterminate( "" );
                try
                {
                	SystemClock.sleep(100);
                	
                	int numAssets = 0;
                	numAssets += NumAssetsInApk();
                	numAssets += NumAssetsInObb();
                    
		            mProgressBar.setMinMax( 0, numAssets );

		            // The expansion file is extracted second, so its files overwrite APK files
		            // that have the same relative path.
		            UnpackAssetsFromApk();
		            UnpackZipObb();
		            
		            // Reached only after both extractions succeed; an exception skips saving the
		            // data path and the revision.
		            FileSystem.setDataPath(mContext, mDataDir);
		            
                    UpdateUnpackedRevisionNumber();
                    
                    Finish(Activity.RESULT_OK);
                }
                catch ( Exception e )
                {
					NuoLog.reportError("Error installing assets.", e);
					Finish(Activity.RESULT_CANCELED);
                }
            }
        }.start();
    }
    
    /**
     * Deletes the expansion file and ignores the boolean returned by delete.
     */
    void DeleteObb()
    {
      File obbFile = FileSystem.getExpansionFileFullPath(NuoActivityInstallAssets.this);
      obbFile.delete();
    }
    
    /**
     * Posts setResult and finish to the UI thread, so worker threads and dialog listeners all end
     * the activity the same way; the empty Intent carries only the result code.
     */
    void Finish(final int resultCode)
    {
    	runOnUiThread(new Runnable(){
    		public void run()
    		{
                setResult(resultCode, new Intent());
                finish();
    		}
    	});
    }
    
    /**
     * Backs the single-choice location dialogs and uses each InstallLocation's toString as the row
     * text. A row is enabled only when hasEnoughSpace is true, so a location with unknown space
     * (-1 MB) is disabled for any positive requirement.
     */
    class LocationAdapter extends ArrayAdapter
    {
    	/**
    	 * True when at least one location has known, sufficient space and is both readable and
    	 * writable.
    	 */
    	private boolean anyEnabled;
    	
		public LocationAdapter(Context context, int textViewResourceId, InstallLocation[] objects) {
			super(context, textViewResourceId, objects);
			
			for (InstallLocation loc : objects)
			{
				this.anyEnabled |= loc.hasEnoughSpace() && !loc.isSpaceUnknown() && loc.isWritable();
			}
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return anyEnabled;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return ((InstallLocation)getItem(position)).hasEnoughSpace();
		}
    }
    
    /**
     * Snapshot of one candidate directory, taken in the constructor: free space, whether that
     * space meets the requirement, whether the directory is the internal data path, and its
     * access. None of these values is refreshed later.
     */
    class InstallLocation
    {
    	boolean external;
    	private long availableMB;
    	private Context context;
    	private File dir;
    	private boolean enoughSpace;
    	private boolean spaceUnknown;
    	private boolean writable;

    	public InstallLocation(File dir, Context context, long requiredMB)
    	{
    		this.context = context;
    		this.dir = dir;
    		
    		availableMB = FileSystem.getAvailableMB(dir);

    		// An availableMB of -1 (unknown) fails this test for any positive requirement; for
    		// example -1 >= 250 is false.
    		this.enoughSpace = availableMB >= requiredMB;
    		
    		// Any directory other than the internal data path counts as external. This picks the
    		// row label, and StorageCheckThread's no-access dialog checks only non-external
    		// locations.
    		external = !dir.equals(FileSystem.getInternalDataPath(context));
    		
    		spaceUnknown = availableMB == -1;
    		
    		writable = dir.canWrite() && dir.canRead();
    	}
    	
    	public boolean isSpaceUnknown()
    	{
    		return spaceUnknown;
    	}

		public File getDir()
		{
			return dir;
		}
		
		public boolean hasEnoughSpace()
		{
			return enoughSpace;
		}
		
		/**
		 * Row text, decided in this order: no access, then unknown space, then free megabytes. An
		 * external directory with 120 MB free against 250 required reads "<external>: 120 <MB
		 * available> (<insufficient>)".
		 */
		@Override
		public String toString()
		{
			String locationName;
			
			if (external)
			{
				locationName = context.getString(R.string.installer_install_location_external);
			}
			else
			{
				locationName = context.getString(R.string.installer_install_location_internal);
			}
			
			String insufficientText = context.getString(R.string.installer_insufficient_space);
			
			String possiblyInsufficient = enoughSpace ? "" : " (" + insufficientText + ")";
			
			if (!isWritable())
			{
				return String.format("%s: %s",
						locationName,
						context.getString(R.string.installer_no_access));
			}
			else if (isSpaceUnknown())
			{
				return String.format("%s: %s",
						locationName,
						context.getString(R.string.installer_unknown_space));
			}
			else
			{
				return String.format("%s: %d %s%s",
					locationName,
					availableMB,
					context.getString(R.string.installer_mb_available),
					possiblyInsufficient);
			}
		}

		public boolean isWritable()
		{
			return writable;
		}
    }

	/**
	 * Receives download events. The failure states show a quit dialog, using the message passed as
	 * object when it is a String. Done or already-existing restarts from the storage check, and
	 * progress updates drive the bar.
	 */
	@Override
	public void StateCallback(State newState, Object object)
	{
		switch(newState)
		{
			case STATE_FAILED:
			case STATE_INVALID_URL:
				final String message = object instanceof String ? (String) object : getString( R.string.installer_asset_file_download_failed);
				mProgressBar.hide();
	            final NuoActivityInstallAssets activity = this;
	            runOnUiThread( new Runnable()
	            {
					public void run()
					{
						// Errors while building or showing the dialog are reported rather than
						// thrown out of the UI runnable.
						try {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
							alertDialog.setIcon( NuoBuildConfiguration.app_icon );
							alertDialog.setTitle( message );
							alertDialog.setPositiveButton( getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Finish(Activity.RESULT_CANCELED);
								}
							});
							
							alertDialog.setCancelable(false);
							
							final AlertDialog dialog = alertDialog.create();
							dialog.show();
						}
						catch ( Exception e )
						{
							NuoLog.reportError("Failed to show download failed Dialog.", e);
						}
					}
	            });
				break;
			case STATE_FILE_ALREADY_EXISTS:
			case STATE_DONE:
				// Restarts from the storage check so the expansion file is measured and unpacked
				// like a local one.
				startInstallProcess();
				break;
			case STATE_PROGRESS_UPDATE:
				if (object instanceof ProgressInfo)
				{
					ProgressInfo progress = (ProgressInfo)object;
					long totalSize = progress.mBytesPackageSize;
					// With a known package size the bar runs in kilobytes: 52428800 of 104857600
					// bytes becomes 51200 of 102400.
					if (totalSize > 0)
					{
						int current = (int) progress.mBytesDownloaded/1024;
						int total = (int) totalSize/1024;
						mProgressBar.setProgress(current, total);
					}
					else
					{
						// 1048576 bytes per MB, so 3145728 bytes shows "Downloaded 3.00 MB".
						float mbDownloaded = progress.mBytesDownloaded/1048576f;
						mProgressBar.setIndeterminate(String.format("Downloaded %2.2f MB", mbDownloaded));
					}
				}
				break;
		}
	}
	

    /*
     * Use the Java Zip classes to unzip 1 file at a time into the data directory.
     */
    int UnpackZipObb() throws IOException, InterruptedException
    {
      // Zero entries, including a missing expansion file, means there is nothing to unpack.
      int totalFiles = NumAssetsInObb();
      NuoLog.log("EXT ZipEntry Count: " + Integer.toString( totalFiles ) );

      if ( totalFiles == 0)
      {
         return 0;               
      }

      File inputObb = FileSystem.getExpansionFileFullPath(this);
      FileInputStream    fileInputStream = new FileInputStream( inputObb );
      ZipInputStream     zipInputStream  = new ZipInputStream( fileInputStream );
      ZipEntry           zipEntry        = null;

      byte[] buffer = new byte[1024 * 256];

      int numFiles = 0;

      while ( ( zipEntry = zipInputStream.getNextEntry() ) != null )
      {
        numFiles++;

        // Entries ending in "/" are directories: they produce no file but still advance the
        // progress count, which matches NumAssetsInObb's total.
        final boolean isDirectory = zipEntry.getName().endsWith( "/" );

        if ( !isDirectory )
        {
          String fileName = zipEntry.getName();

          // Expansion entry names are used as they are, relative to mDataDir, with no prefix
          // stripped as there is for the APK.
          final File newFile = new File (mDataDir, fileName);

          if ( !isInsideDataDir(newFile) )
          {
            throw new IOException("Zip entry outside of data directory: " + zipEntry.getName());
          }

          newFile.getParentFile().mkdirs();
          newFile.setWritable(true);

          FileOutputStream outputStream = openFileSafely(newFile);

          int n;
          
          while (true)
          {
            n = zipInputStream.read(buffer);
            if (n == -1)
            {
              break;
            }
            outputStream.write( buffer, 0, n );
          }
          outputStream.close();
        }

        zipInputStream.closeEntry();
        mProgressBar.setProgress(numFiles, totalFiles);
      }
      zipInputStream.close();
      fileInputStream.close();

      NuoLog.log("Files extracted: " + Integer.toString( numFiles ) );

      return totalFiles;
    }
	
	
    
    
    @Override
	public void onBackPressed()
	{
        // Instead of stopping, simply push this to the background.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
	}




	/**
	 * Keeps the screen on for the long unpack. The downloader is Google's when Google download is
	 * enabled and HTTP otherwise. Everything after this waits on onLicenseCheck.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		NuoLog.log( "Creating NuoActivityInstallAssets" );
		
	    super.onCreate( savedInstanceState );
	    // Kept for APK and data-path lookups made from worker threads.
	    mContext = getApplicationContext();
	    
	    NuoMemory.onCreate(this);
	    NuoMemory.printInfo("NuoActivityInstallAssets::onCreate");
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Lets touches outside this window's bounds go to windows behind it.
	    getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );

	    mProgressBar = new NuoProgressBar(this);
	    
	    if ( NuoBuildConfiguration.ENABLE_GOOGLE_DOWNLOAD )
		{
		    mExpansionDownloader = new DownloaderGoogle( this, this );
		}
	    else
		{
		    mExpansionDownloader = new DownloaderHTTP( this, this );
		}
	    
	    Checker.CheckLicense(this, this);
	}
	
	@Override
	protected void onDestroy()
	{
		mProgressBar.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		if(mExpansionDownloader != null)
		{
			mExpansionDownloader.onResume();
		}
		
		super.onResume();
	}
	
    @Override
    protected void onPause() {
    	
        if(mExpansionDownloader != null)
        {
            mExpansionDownloader.onResume();
        }
        super.onPause();
    }
    
	@Override
	protected void onStop()
	{
		if(mExpansionDownloader != null)
		{
			mExpansionDownloader.onStop();
		}
		super.onStop();
	}
	
    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * before the prefix test so that a sibling such as /data/gamefiles doesn't pass for the base
     * /data/game. The base itself counts as inside.
     */
    private boolean isInsideDataDir(File file) throws IOException
    {
        String base = mDataDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Retries on FileNotFoundException every 100 ms. Attempts run for i = 0 through 21, with a
     * sleep after each of the first 21 failures, and the failure at i = 21 is rethrown, so the
     * total wait is about 2.1 s. An interrupt during a sleep propagates.
     */
    FileOutputStream openFileSafely(File path) throws FileNotFoundException, InterruptedException
    {
        for (int i = 0; true; ++i)
        {
            try
            {
                return new FileOutputStream( path );
            }
            catch (FileNotFoundException e)
            {
                if (i > 20)
                    throw e;
                NuoLog.log("Couldn't write to file " + path.getPath() + ", retrying");
                Thread.sleep(100);
            }
        }
    }

	/**
	 * Entry point of the install flow. An unlicensed result closes the activity with no result
	 * set, so the caller sees RESULT_CANCELED; a licensed one starts the storage check.
	 */
	@Override
	public void onLicenseCheck(boolean licensed)
	{
		if(!licensed)
		{
			this.finish();
		}
		else
		{
			this.startInstallProcess();
		}
	}
}
