/*
 * Keeps the same singleton and app-id persistence as NuoCrashlytics, and its initialization only
 * saves the id and gathers user info. The first onCreate builds the singleton, which initializes
 * at once with the id saved by the previous launch, or CRITTERCISM_APP_ID when none is saved.
 * start re-runs that initialization on the UI thread with a new id. Unlike NuoCrashlytics, the
 * public calls do not check for a missing singleton; they catch the resulting NullPointerException
 * instead.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class NuoCrittercism {
	private static final String PREF_APP_ID = "appID";
	private static final String CRITTERCISM_APP_ID = "";

	private static NuoCrittercism mSingleton = null;

	private Activity mActivity = null;
	private boolean mIsInitialized = false;
	private SharedPreferences mPrefrences = null;

	private NuoCrittercism(Activity activity) {
		mActivity = activity;
		mPrefrences = mActivity.getSharedPreferences(NuoCrittercism.class.getSimpleName(), Context.MODE_PRIVATE);
		String lastAppId = mPrefrences.getString(PREF_APP_ID, "");

		if (!lastAppId.isEmpty()) {
			internalInitialize(lastAppId, "");
		} else {
			internalInitialize(CRITTERCISM_APP_ID, "");
		}
	}

	private void internalUserMetaData(final String key, final String value) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				JSONObject mainInfo = new JSONObject();
				try {
					mainInfo.put(key, value);
				} catch (Exception e) {
					NuoLog.reportError("Error occured while attempting to parse Crittercism metaData.", e);
				}
			}       
		});
	}

	public static void onCreate(Activity activity) {
		if (mSingleton == null)
			mSingleton = new NuoCrittercism(activity);
	}
	
	public static void addBreadcrumb(String breadcrumb) {
		// Before onCreate mSingleton is null; the NullPointerException is caught and printed, so
		// the call does nothing else.
		try {
			mSingleton.internalAddBreadcrumb(breadcrumb);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void userMetaData(String key, String value) {
		try {
			mSingleton.internalUserMetaData(key, value);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void logHandledException(String exceptionName, String exceptionReason) {
		// The message is built even when no singleton exists, as the name, a newline, "Detail: "
		// and the reason.
		Throwable throwable = new Exception(exceptionName + "\nDetail: " + exceptionReason);
		try {
			mSingleton.internalLogHandledException(throwable);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void start(String appID, String userID) {
		try {
			mSingleton.internalStart(appID, userID);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	private void internalStart(final String appId, final String userId) {		
		// The saved id changes only when this runnable runs on the UI thread, not when start
		// returns.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				internalInitialize(appId, userId);        
			}
		});
	}

	private void internalInitialize(String appID, String userId) {
		// commit writes synchronously, so the new id is stored before this method goes on; userId
		// is only checked for being empty.
		SharedPreferences.Editor editor = mPrefrences.edit();
		editor.putString(PREF_APP_ID, appID);
		editor.commit();

		if (userId.isEmpty()) {
			NuoHelpers.getUserInfo(mActivity.getApplicationContext(), true, true);
		}

		mIsInitialized = true;
	}
	
	private void internalAddBreadcrumb(final String breadcrumb) {

	}

	private void internalLogHandledException(final Throwable exception) {

	}
}
