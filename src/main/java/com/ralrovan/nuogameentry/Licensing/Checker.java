package com.ralrovan.nuogameentry.Licensing;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.NuoBuildConfiguration;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Licence gate for the activities. With ENABLE_LICENSE_CHECK off every caller is allowed at once;
 * with it on, the Play licensing server decides and the answer is delivered on the UI thread.
 */
public class Checker
{
	public interface LicenseCallback
	{
		void onLicenseCheck(boolean allow);
	}

	public static void CheckLicense(final Activity activity, final LicenseCallback callback)
	{
		if (!NuoBuildConfiguration.ENABLE_LICENSE_CHECK) {
			callback.onLicenseCheck(true);
			return;
		}

		LicenseChecker checker = new LicenseChecker(activity, NuoActivityResources.getString("PUBLIC_KEY"));
		checker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				deliver(true, reason);
			}

			@Override
			public void dontAllow(int reason) {
				deliver(false, reason);
			}

			private void deliver(final boolean allow, int reason) {
				NuoLog.log("Licensing: allow=" + allow + " reason=" + reason);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onLicenseCheck(allow);
					}
				});
			}
		});
	}
}
