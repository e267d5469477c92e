/*
 * Wraps Firebase Crashlytics behind static calls backed by one activity-bound singleton created on
 * the first onCreate. The constructor initializes Firebase at once using the app id the previous
 * launch saved in private preferences, or CRASHLYTICS_APP_ID when none is saved. start
 * reinitializes on the UI thread with a new id and saves it for the next launch. Breadcrumbs,
 * metadata and handled exceptions go to the shared FirebaseCrashlytics instance, and each public
 * call returns quietly if onCreate has not run.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NuoCrashlytics {
	private static final String PREF_APP_ID = "appID";
	private static final String CRASHLYTICS_APP_ID = "";

	private static NuoCrashlytics mSingleton = null;

	private Activity mActivity = null;
	private boolean mIsInitialized = false;
	private SharedPreferences mPrefrences = null;

	private NuoCrashlytics(Activity activity) {
		mActivity = activity;
		mPrefrences = mActivity.getSharedPreferences(NuoCrashlytics.class.getSimpleName(), Context.MODE_PRIVATE);
		String lastAppId = mPrefrences.getString(PREF_APP_ID, "");

		if (!lastAppId.isEmpty()) {
			internalInitialize(lastAppId, "");
		} else {
			internalInitialize(CRASHLYTICS_APP_ID, "");
		}
	}

	private void internalUserMetaData(final String key, final String value) {
		// Posted to the UI thread; a Crashlytics failure is reported through NuoLog rather than
		// reaching the caller.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					FirebaseCrashlytics.getInstance().setCustomKey(key, value);
				} catch (Exception e) {
					NuoLog.reportError("Error occured while attempting to store user metadata to Crashlytics.", e);
				}
			}       
		});
	}

	public static void onCreate(Activity activity) {
		// Later calls are ignored, so the first activity stays bound for as long as the static
		// field lives.
		if (mSingleton == null)
			mSingleton = new NuoCrashlytics(activity);
	}
	
	public static void addBreadcrumb(String breadcrumb) {
		if (mSingleton == null)
			return;
		try {
			mSingleton.internalAddBreadcrumb(breadcrumb);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void userMetaData(String key, String value) {
		if (mSingleton == null)
			return;

		try {
			mSingleton.internalUserMetaData(key, value);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void logHandledException(String exceptionName, String exceptionReason) {
		if (mSingleton == null)
			return;

		// Name and reason are joined into one message; e.g. ("Timeout", "no reply") yields
		// "Timeout\nDetail: no reply".
		Throwable throwable = new Exception(exceptionName + "\nDetail: " + exceptionReason);
		try {
			mSingleton.internalLogHandledException(throwable);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void start(String appID, String userID) {
		if (mSingleton == null)	
			return;
		
		try {
			mSingleton.internalStart(appID, userID);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	private void internalStart(final String appId, final String userId) {		
		// Initialization happens later on the UI thread, so the saved id changes only after that
		// runnable runs, not when start returns.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				internalInitialize(appId, userId);
			}
		});
	}

	/**
	 * The same advertising id becomes both the Crashlytics user id and the idfa custom key; if it
	 * cannot be fetched, the failure is logged and recorded as a non-fatal exception instead.
	 */
	private void getGoogleAdvertisingID() {
		// Create a new thread as the Google method is blocking
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
				try {
					AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.getApplicationContext());
					instance.setUserId(advertisingInfo.getId());
					instance.setCustomKey("idfa", advertisingInfo.getId());
				} catch (Exception e) {
					instance.log("Unable to fetch AdId");
					instance.recordException(e);
				}
			}
		});		
		thread.start();
	}

	private void internalInitialize(String appId, String userId) {
		SharedPreferences.Editor editor = mPrefrences.edit();
		editor.putString(PREF_APP_ID, appId);
		// commit writes synchronously, so the id is on disk before Firebase setup; appId is only
		// saved here and not passed to Firebase, and userId only decides whether
		// NuoHelpers.getUserInfo is called.
		editor.commit();

		if (userId.isEmpty()) {
			NuoHelpers.getUserInfo(mActivity.getApplicationContext(), true, true);
		}
		FirebaseApp.initializeApp(mActivity.getApplicationContext());

		// Returns at once while the id is fetched in the background, so the device keys below can
		// be set before the user id is.
		getGoogleAdvertisingID();
		
		FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
		instance.setCustomKey("hardwareName", NuoHelpers.getHardwareName());
		instance.setCustomKey("hardwareId", NuoHelpers.getDeviceHardwareID());
		instance.setCustomKey("osVersionName", NuoHelpers.getOsVersionName());
		instance.setCustomKey("osVersionName", NuoHelpers.getOsVersionName());
		instance.setCustomKey("osVersionNumber", NuoHelpers.getOsVersionNumber());

		mIsInitialized = true;
	}
	
	private void internalAddBreadcrumb(final String breadcrumb) {
		if (breadcrumb != null)
			FirebaseCrashlytics.getInstance().log(breadcrumb);
	}

	private void internalLogHandledException(final Throwable exception) {
		if (exception != null)
			FirebaseCrashlytics.getInstance().recordException(exception);
	}
}
