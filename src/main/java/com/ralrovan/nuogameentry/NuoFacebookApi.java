/*
 * Reports purchases and custom events to the Facebook SDK's app-event logger. onCreate initializes
 * the SDK, turns on debug and app-event logging for non-distribution builds, activates app
 * tracking and creates the shared logger. Every tracking method returns without logging unless the
 * SDK reports itself initialized and that logger exists. Custom-event parameters arrive as a
 * JSONObject and are copied type by type into a Bundle before logging.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Iterator;

import org.json.JSONObject;

public class NuoFacebookApi {

	private static Activity sActivity = null;
	/**
	 * Null until onCreate, and the tracking methods test it, so calls made earlier are dropped.
	 */
	private static AppEventsLogger sLogger = null;
	private static final boolean LOG_ENABLED = true;

	
	// Initialize Facebook SDK.
	public static void onCreate(Activity activity) {
		 sActivity = activity;
		 FacebookSdk.sdkInitialize(sActivity.getApplicationContext());
		 // IS_DISTRIBUTION is set by NuoBuildConfiguration.startup; if that has not run, it is
		 // still false and debug logging is on.
		 FacebookSdk.setIsDebugEnabled(!NuoBuildConfiguration.IS_DISTRIBUTION);
		 if (!NuoBuildConfiguration.IS_DISTRIBUTION) 
			 FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

		 AppEventsLogger.activateApp(sActivity.getApplication());		 
		 sLogger = AppEventsLogger.newLogger(sActivity);
		 NuoLog.log("Facebook SDK: initialized");
	}

	public static void trackPurchaseEvent(float amount, int quantity) {
		// Skip if not enabled.
		if (!FacebookSdk.isInitialized()) 
			return;

		if (sLogger == null) 
			return;

		// The float product goes to double through its decimal text, so BigDecimal gets the decimal
		// the caller meant (2.97, not 2.9700000286...) rather than the float rounding error.
		float tempAmount = amount * quantity;

		// Total is unit price times quantity; e.g. 1.5 and 2 give 3.0, logged as BigDecimal 3.0.
		double requestedAmount = Double.parseDouble(Float.toString(tempAmount));
		BigDecimal requestedBigDecimal = null;
		try {
			requestedBigDecimal = BigDecimal.valueOf(requestedAmount);
		} catch (NumberFormatException nfe) {
			NuoLog.reportError("Facebook SDK::trackPurchaseEvent: Failed to java.math.BigDecimal failed to parse: " + tempAmount, nfe);
			return;
		}

		// Every purchase is logged in USD; the amount is not converted.
		String currencyCode = "USD";
		Currency currencyValue = null;
		try {
			currencyValue = Currency.getInstance(currencyCode);
		} catch (IllegalArgumentException iae) {
			NuoLog.reportError("Facebook SDK::trackPurchaseEvent: Failed to create java.util.Currency instance for currency: '" + currencyCode + "'", iae);
			return;
		}

		sLogger.logPurchase(requestedBigDecimal, currencyValue);
		if (LOG_ENABLED)
			NuoLog.log("Facebook SDK::trackPurchaseEvent: tracked purchase for amount:" + tempAmount);

	}

	public static void customEvent(String eventName, JSONObject parameters) {
		// Skip if not enabled.
		if (!FacebookSdk.isInitialized()) 
			return;
		
		if (sLogger == null)
			return;

		Bundle parametersBundle = new Bundle();

		// A null parameters object throws inside this block and is caught below, so the event is
		// still logged with an empty bundle; an exception partway through keeps the keys copied so
		// far.
		try {

			// Convert JSON object to a bundle.
			Iterator<String>  it = parameters.keys();
			while(it.hasNext()) {
				String key = it.next();
				Object value = parameters.get(key);

				if (value instanceof Float) {
					// NaN and infinite values are reported and left out for that key only; the
					// remaining keys still convert.
					if (((Float) value).isNaN() || ((Float) value).isInfinite()) {
						NuoLog.reportErrorNative("Facebook SDK::customEvent: attempting to convert a bad Float value for key:" + key + " value was:" + ((Float) value).toString() + ". Skipping...");
					} else {
						parametersBundle.putFloat(key, (Float) value);
					}
					continue;
				}

				if (value instanceof Double) {
					if (((Double) value).isNaN() || ((Double) value).isInfinite()) {
						NuoLog.reportErrorNative("Facebook SDK::customEvent: attempting to convert a bad Double value for key:" + key + " value was:" + ((Double) value).toString() + ". Skipping...");
					} else {
						// Doubles are stored as floats, so digits beyond float precision are lost.
						parametersBundle.putFloat(key, (float)(double) (Double) value);
					}
					continue;
				}

				if (value instanceof String) {
					parametersBundle.putString(key, ((String) value));
					continue;
				}

				if (value instanceof Boolean) {
					// Booleans become ints; e.g. true is stored as 1 and false as 0.
					parametersBundle.putInt(key, ((Boolean) value) ? 1 : 0);
					continue;
				}

				if (value instanceof Integer) {
					parametersBundle.putInt(key, (Integer) value);
					continue;
				}

				if (value instanceof Long) {
					parametersBundle.putLong(key, (Long) value);
					continue;
				}
				
				// Any other type, such as a nested object, an array or JSONObject.NULL, is
				// reported and left out of the bundle.
				NuoLog.reportErrorNative("Facebook SDK::customEvent: Can't convert JSONObject to bundle"); 
			}
		} catch (Exception ex) {
			NuoLog.reportError("Facebook SDK::customEvent: Failed to convert properties to a bundle", ex);
		}

		try {
			sLogger.logEvent(eventName, parametersBundle);
		} catch (Exception ex) {
			NuoLog.reportError("Facebook SDK::customEvent: Failed to log custom event", ex);
		}

	}

	public static void customEvent(String eventName) {
		// Skip if not enabled.
		if (!FacebookSdk.isInitialized()) 
			return;
		
		if (sLogger == null)
			return;
		
		try {
			// Same guards as the parameter overload, but the event is logged with no parameters.
			sLogger.logEvent(eventName);
		} catch (Exception ex) {
			NuoLog.reportError("Facebook SDK::customEvent: Failed to log custom event", ex);
		}

	}
}
