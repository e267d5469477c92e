package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and build facts for the engine and the Java services. onCreate must run first, since the
 * getters that need a context use the one it keeps.
 */
public class NuoHelpers
{
	/** Set by the renderer from GL_RENDERER when the surface is created. */
	public static String mDeviceGpuRenderer = "";

	private static Context sApplicationContext = null;
	private static NuoActivityGame sGameActivity = null;

	public static void onCreate(Activity activity)
	{
		sApplicationContext = activity.getApplicationContext();
	}

	public static void setGameActivity(NuoActivityGame activity)
	{
		sGameActivity = activity;
	}

	public static Context getApplicationContext()
	{
		return sApplicationContext;
	}

	/**
	 * The asset revision this build requires is its version code, so each new build installs its
	 * own data. 0 when the package cannot be read.
	 */
	public static int getRevisionNumber()
	{
		try {
			return sApplicationContext.getPackageManager().getPackageInfo(sApplicationContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			NuoLog.reportError("Could not read the revision number.", e);
			return 0;
		}
	}

	/**
	 * JSON text with the player id, plus the device and the OS when asked for, e.g.
	 * {"playerID":"p1","hardwareName":"Pixel","osVersionName":"15"}.
	 */
	public static String getUserInfo(Context context, boolean includeDevice, boolean includeOs)
	{
		JSONObject info = new JSONObject();
		try {
			info.put("playerID", NuoApplicationJNI.getPlayerID());
			if (includeDevice) {
				info.put("hardwareName", getHardwareName());
				info.put("hardwareId", getDeviceHardwareID());
				info.put("gpuRenderer", mDeviceGpuRenderer);
			}
			if (includeOs) {
				info.put("osVersionName", getOsVersionName());
				info.put("osVersionNumber", getOsVersionNumber());
			}
		} catch (JSONException e) {
			NuoLog.reportError("Could not build the user info.", e);
		}
		return info.toString();
	}

	public static String getHardwareName()
	{
		return Build.MODEL;
	}

	public static String getDeviceHardwareID()
	{
		return Settings.Secure.getString(sApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getOsVersionName()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getOsVersionNumber()
	{
		return Integer.toString(Build.VERSION.SDK_INT);
	}
}
