/*
 * Runs Leanplum customization setup when the application process starts, before any activity.
 */
package com.ralrovan.nuogameentry;

public class NuoApplication extends androidx.multidex.MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		NuoLeanplumApi.setupCustomization();		
	}
}
