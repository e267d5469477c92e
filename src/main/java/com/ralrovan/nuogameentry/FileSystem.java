package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Where the game data lives. The installer stores the data path, which is kept across starts, and
 * the game mounts it for the engine on create and again on each resume that follows a suspend.
 */
public class FileSystem
{
	public static final String PREFERENCE_DATA_PATH = "PREFERENCE_DATA_PATH";
	/** The folder name the data has in the APK ("assets/Data/") and in each data place. */
	private static final String DATA_FOLDER = "Data";

	private static boolean sMounted = false;

	public static void onCreate(Activity activity)
	{
		sMounted = false;
		mountDataPath(activity);
	}

	/** The data may go away while the game is in the background, e.g. with removable storage. */
	public static void onSuspend(Activity activity)
	{
		sMounted = false;
	}

	public static void onResume(Activity activity)
	{
		if (!sMounted) {
			mountDataPath(activity);
		}
	}

	private static void mountDataPath(Context context)
	{
		if (isDataPathAccessible(context)) {
			NuoApplicationJNI.mountDataPath(getDataPath(context), DATA_FOLDER);
			sMounted = true;
		}
	}

	public static boolean isDataPathAccessible(Context context)
	{
		String dataPath = getDataPath(context);
		if (dataPath == null) {
			return false;
		}
		File dir = new File(dataPath);
		return dir.isDirectory() && dir.canRead();
	}

	/**
	 * null until an install has stored a path.
	 */
	public static String getDataPath(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_DATA_PATH, null);
	}

	public static void setDataPath(Context context, File dataDir)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_DATA_PATH, dataDir.getAbsolutePath()).commit();
	}

	/**
	 * The internal place first, then one per mounted external storage.
	 */
	public static File[] getDataPathCandidates(Activity activity)
	{
		ArrayList<File> candidates = new ArrayList<File>();
		candidates.add(getInternalDataPath(activity));
		for (File external : activity.getExternalFilesDirs(null)) {
			// An entry is null while its storage is not mounted.
			if (external != null) {
				candidates.add(new File(external, DATA_FOLDER));
			}
		}
		return candidates.toArray(new File[candidates.size()]);
	}

	public static File getInternalDataPath(Context context)
	{
		return new File(context.getFilesDir(), DATA_FOLDER);
	}

	/**
	 * Free space in whole MB, or -1 when the place cannot be measured.
	 */
	public static long getAvailableMB(File dir)
	{
		try {
			return new StatFs(dir.getAbsolutePath()).getAvailableBytes() / 1048576;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	public static void deleteFileRecursive(File file)
	{
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileRecursive(child);
			}
		}
		file.delete();
	}

	/**
	 * The main expansion file of this version, e.g. "main.3.com.ralrovan.nuogameentry.obb".
	 */
	public static File getExpansionFileFilename(Context context)
	{
		return new File("main." + NuoHelpers.getRevisionNumber() + "." + context.getPackageName() + ".obb");
	}

	public static File getExpansionFileDirectory(Context context)
	{
		return context.getObbDir();
	}

	public static File getExpansionFileFullPath(Context context)
	{
		return new File(getExpansionFileDirectory(context), getExpansionFileFilename(context).getName());
	}
}
