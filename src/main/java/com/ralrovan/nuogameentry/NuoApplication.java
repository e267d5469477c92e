package com.ralrovan.nuogameentry;

public class NuoApplication extends a.j.b_2 {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process, before any activity is created.
		NuoLeanplumApi.setupCustomization();		
	}
}
