/*
 * Tracks wired headset plugs for the game while it is in the foreground. onResume registers a
 * receiver for the plug broadcast and onPause removes it, with a flag so repeated calls do
 * nothing. Each broadcast sets the headset and microphone state, then tells the delegate and the
 * engine.
 */
package com.ralrovan.nuogameentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows wired headset plug events while resumed. The plug broadcast is sticky, so registering
 * delivers the current state at once. Each change goes to the delegate and to the engine.
 */
public class NuoHeadsetManager
{
	public static abstract class HeadsetChangedDelegate
	{
		public abstract void onHeadsetChanged(boolean headsetEnabled, boolean microphoneEnabled);
	}

	/**
	 * Static and shared by all instances, so isHeadsetConnected can be read without an instance;
	 * the microphone state is kept per instance.
	 */
	private static boolean sHeadsetConnected = false;

	private final Context mContext;
	private final HeadsetChangedDelegate mDelegate;
	private boolean mMicrophoneConnected = false;
	private boolean mRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as 0; for example state 1 with microphone 0 gives headset
			// true and microphone false.
			sHeadsetConnected = intent.getIntExtra("state", 0) == 1;
			// The microphone counts only while a headset is plugged in, so unplugging also clears
			// it.
			mMicrophoneConnected = sHeadsetConnected && intent.getIntExtra("microphone", 0) == 1;
			mDelegate.onHeadsetChanged(sHeadsetConnected, mMicrophoneConnected);
			NuoApplicationJNI.notifyHeadsetState(sHeadsetConnected);
		}
	};

	public NuoHeadsetManager(Context context, HeadsetChangedDelegate delegate)
	{
		mContext = context;
		mDelegate = delegate;
	}

	public static boolean isHeadsetConnected()
	{
		return sHeadsetConnected;
	}

	public boolean isHeadsetMicrophoneConnected()
	{
		return mMicrophoneConnected;
	}

	public void onPause()
	{
		// The flag keeps unregisterReceiver from being called for a receiver that is not
		// registered, since that call throws.
		if (mRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
	}

	public void onResume()
	{
		// Registering again on a resume that follows a pause gets the current plug state once
		// more, so the delegate and the engine are told again.
		if (!mRegistered) {
			mContext.registerReceiver(mReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
			mRegistered = true;
		}
	}
}
