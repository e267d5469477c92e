package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Logs the device's and the process's memory figures under a label. printInfo does nothing before
 * onCreate.
 */
public class NuoMemory
{
	private static ActivityManager sActivityManager = null;

	public static void onCreate(Activity activity)
	{
		sActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Figures are in MB, e.g. "Memory [Suspend - pre]: device 1024/4096 MB free, low:false, heap
	 * 12/256 MB used".
	 */
	public static void printInfo(String label)
	{
		if (sActivityManager == null) {
			return;
		}

		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		sActivityManager.getMemoryInfo(info);
		Runtime runtime = Runtime.getRuntime();
		long heapUsed = runtime.totalMemory() - runtime.freeMemory();

		NuoLog.log_debug("Memory [%s]: device %d/%d MB free, low:%b, heap %d/%d MB used", label,
				info.availMem / 1048576, info.totalMem / 1048576, info.lowMemory,
				heapUsed / 1048576, runtime.maxMemory() / 1048576);
	}
}
