/*
 * Starts the Adjust SDK once per process and forwards lifecycle, custom and purchase events to it.
 * adjustConfigure sets sAdjustIsRunning at once and posts the SDK setup to the UI thread, and
 * every other public method returns early while that flag is false. Setup picks the production or
 * sandbox environment from the build type, then attaches the advertising ID as a session partner
 * parameter from a background thread.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Adjust.io API Implementation */
public class NuoAdjustApi {
	
	/** Logging State */
	private static final boolean LOG_ENABLED = true;
	/**
	 * Set by adjustConfigure and never cleared, so a later adjustConfigure call returns at once
	 * even after disable.
	 */
	private static boolean sAdjustIsRunning = false;
	
	/**
	 * Prepare the Adjust.io API
	 * Only the first call has an effect
	 */
	public static void adjustConfigure(final Activity activity, final String appToken) {
		if(sAdjustIsRunning) return;
		// The flag is set before the posted Runnable runs, so a second call made before setup
		// finishes is still ignored.
		sAdjustIsRunning = true;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Adjust.setEnabled(true);
				String environment;
				
				if (NuoBuildConfiguration.IS_DISTRIBUTION) {
					environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
				}
				else {
					environment = AdjustConfig.ENVIRONMENT_SANDBOX;
				}
				
				AdjustConfig config = new AdjustConfig(activity.getApplication(), appToken, environment);
				config.setLogLevel(LogLevel.VERBOSE);
				config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
					@Override
					public void onAttributionChanged(AdjustAttribution attribution) {
					}
				});
                config.setEventBufferingEnabled(true);
				Adjust.onCreate(config);
				
				// Runs after Adjust.onCreate inside the same Runnable, so the SDK has been created
				// before the ID lookup starts.
				NuoAdjustApi.setSessionParameterAnonymousId(activity);
				NuoLog.log("Adjust SDK configured and enabled");
			}
		});
	}
	
	public static void disable() {
		// Disabling leaves sAdjustIsRunning true, so onPause, onResume and the track methods still
		// pass their guard and call the SDK afterwards.
		if(sAdjustIsRunning == false) return;
		Adjust.setEnabled(false);
		NuoLog.log("Adjust disabled");
	}
	
	/** Forwards the Activity's onPause() to Adjust */
    public static void onPause() {
		if(sAdjustIsRunning == false) return;
		Adjust.onPause();
		NuoLog.log("Adjust onPause");
	}
	
	/** Forwards the Activity's onResume() to Adjust */
	public static void onResume() {
		if(sAdjustIsRunning == false) return;
		Adjust.onResume();
		NuoLog.log("Adjust onResume");
	}
	
	/** Get the device's AdvertisingId and send it as a session parameter for Adjust.io */
	private static void setSessionParameterAnonymousId(final Activity activity) {
		
		// getAdvertisingIdInfo must not be called on the main thread, so the lookup runs on a new
		// thread; any exception is logged and the parameter is skipped.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String advertisingId;
					
					advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
					
					Adjust.addSessionPartnerParameter("anonymous_id", advertisingId);
				} catch (Exception e) {
					NuoLog.log("Failed to add session parameter for anonymous_id");
				}
				
			}
		});
		
		thread.start();
		
	}
	
	/** Generic Events */
	public static void trackCustomEvent(final String eventToken) {
		if(sAdjustIsRunning == false) return;
		AdjustEvent event = new AdjustEvent(eventToken);
		Adjust.trackEvent(event);
		NuoLog.log("Adjust: tracked custom event:" + eventToken);
	}
	
	public static void trackPurchaseEvent(final String purchaseEventToken, final float price, final int quantity) {
		if(sAdjustIsRunning == false) return;
		AdjustEvent event = new AdjustEvent(purchaseEventToken);
		// Revenue is the USD total, computed in float and passed on as its decimal: quantity 3 at
		// price 0.99 gives 2.97.
		event.setRevenue(Double.parseDouble(Float.toString(quantity * price)), "USD");
		Adjust.trackEvent(event);
		NuoLog.log("Adjust: tracked purchase event:" + purchaseEventToken);
	}
	
}
