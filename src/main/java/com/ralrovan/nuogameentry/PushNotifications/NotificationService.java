package com.ralrovan.nuogameentry.PushNotifications;

import android.app.Activity;

import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.NuoView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds notification signals, such as the launch deep link, until the engine runs. A timer hands
 * them to the engine in order while the game is resumed and started; a signal the engine refuses
 * stays first and is offered again on the next tick. Signal values share the space that billing
 * uses from 65000 up.
 */
public class NotificationService
{
	public static class NotificationSignal
	{
		public final int mType;
		public final String mData;
		public final String mData2;
		public final Integer mValue;

		public NotificationSignal(int type, String data, String data2, Integer value)
		{
			mType = type;
			mData = data;
			mData2 = data2;
			mValue = value;
		}
	}

	private static final ConcurrentLinkedQueue<NotificationSignal> sQueue = new ConcurrentLinkedQueue<NotificationSignal>();
	private static NuoView sView = null;
	private static volatile boolean sSuspended = false;
	private static Timer sTimer = null;

	public static void onCreate(Activity activity, NuoView view)
	{
		sView = view;
		if (sTimer == null) {
			sTimer = new Timer(true);
			sTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					deliverQueued();
				}
			}, 100, 100);
		}
	}

	public static void suspend()
	{
		sSuspended = true;
	}

	public static void resume()
	{
		sSuspended = false;
	}

	public static void queueNotification(NotificationSignal signal)
	{
		sQueue.add(signal);
	}

	private static void deliverQueued()
	{
		NotificationSignal signal;
		while (!sSuspended && sView != null && sView.isInitialized() && (signal = sQueue.peek()) != null
				&& NuoBilling.pushNativeSignal(signal.mType, signal.mValue == null ? 0 : signal.mValue, signal.mData, signal.mData2)) {
			sQueue.poll();
		}
	}
}
