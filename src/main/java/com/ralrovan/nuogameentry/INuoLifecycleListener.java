package com.ralrovan.nuogameentry;

/**
 * Receives the game activity's lifecycle callbacks; register with
 * NuoActivityGame.addLifecycleListener.
 */
public interface INuoLifecycleListener
{
	void onCreate();
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onRestart();
	void onDestroy();
}
