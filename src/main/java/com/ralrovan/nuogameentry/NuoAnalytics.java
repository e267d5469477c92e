/*
 * Forwards the game's analytics calls to the Leanplum, Amplitude, Adjust and Facebook wrappers
 * through one set of static entry points. Only the two enable methods use the activity, which
 * onCreate stores in a singleton, so onCreate must run before enableLeanplum or enableAmplitude.
 * Every other method passes its arguments straight to the matching wrapper's static method.
 * Activity pause and resume reach only the Adjust wrapper.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

import org.json.JSONObject;

public class NuoAnalytics {

	/**
	 * Replaced on every onCreate call, so the most recent activity is the one handed to the SDKs.
	 */
	private static NuoAnalytics mSingleton = null;
	
	private Activity mActivity = null;
	
	private NuoAnalytics(Activity activity) {
		mActivity = activity;
	}
	
	public static void onCreate(Activity activity) {
		mSingleton = new NuoAnalytics(activity);
	}
	
	/**
	 * If onCreate has not run, mSingleton is null; that NullPointerException, like one thrown
	 * inside configure, is caught and printed, so Leanplum stays unconfigured and the caller sees
	 * no error.
	 */
	public static void enableLeanplum(String appId, String accessKey, boolean developmentMode) {
		try {
			NuoLeanplumApi.configure(mSingleton.mActivity, appId, accessKey, developmentMode);
		} catch (NullPointerException e) {e.printStackTrace();}
	}
	
	/**
	 * Same null handling as enableLeanplum: before onCreate the call only prints a stack trace and
	 * Amplitude stays unconfigured.
	 */
	public static void enableAmplitude(String appKey, String userId) {	
		try {
			NuoAmplitudeApi.amplitudeConfigure(mSingleton.mActivity, appKey, userId);
		} catch (NullPointerException e) {e.printStackTrace();}
	}
	
	public static void leanplumSetUserID(String userId) {
		NuoLeanplumApi.setUserID(userId);
	}

	public static void amplitudeSetUserID(String userId) {
		NuoAmplitudeApi.setUserID(userId);	
	}
	
	public static void leanplumSetUserProperty(String name, String value) {
		NuoLeanplumApi.setUserProperty(name, value);
	}
	
	public static void leanplumSetUserProperty(String name, int value) {
		NuoLeanplumApi.setUserProperty(name, value);
	}
	
	public static void leanplumSetUserProperty(String name, float value) {
		NuoLeanplumApi.setUserProperty(name, value);
	}
	
	public static void leanplumCustomEvent(String event, JSONObject parameters) {
		NuoLeanplumApi.customEvent(event, parameters);
	}
	
	/**
	 * Price and quantity go through unchanged; any totalling is left to the Leanplum wrapper.
	 */
	public static void leanplumPurchaseEvent(String event, float price, int quantity) {
		NuoLeanplumApi.purchaseEvent(event, price, quantity);
	}
	
	public static void disableLeanplum() {
		NuoLeanplumApi.disable();
	}
	
	/**
	 * Only Adjust is told about the pause; the other SDKs get no lifecycle calls from here.
	 */
	public static void onPause() {
		NuoAdjustApi.onPause();
	}
	
	public static void onResume() {
		NuoAdjustApi.onResume();
	}
	
	/**
	 * NuoFacebookApi multiplies amount by quantity itself, so pass the unit price, not the total.
	 */
	public static void trackPurchaseEventFacebook(float amount, int quantity) {
		NuoFacebookApi.trackPurchaseEvent(amount, quantity);
	}
	
	public static void trackCustomEventAdjust(String adjusToken) {
		NuoAdjustApi.trackCustomEvent(adjusToken);
	}

	public static void trackPurchaseEventAdjust(String adjusToken, float value, int quantity) {
		NuoAdjustApi.trackPurchaseEvent(adjusToken, value, quantity);
	}
	
	public static void disableAdjust() {
		NuoAdjustApi.disable();
	}

	public static void amplitudeSetOptOut(boolean out) {
		NuoAmplitudeApi.setOptOut(out);
	}

	public static void amplitudeSetUserProperty(String name, String value) {
		NuoAmplitudeApi.setUserProperty(name, value);
	}
	
	public static void amplitudeSetUserProperty(String name, int value) {
		NuoAmplitudeApi.setUserProperty(name, value);
	}
	
	public static void amplitudeSetUserProperty(String name, float value) {
		NuoAmplitudeApi.setUserProperty(name, value);
	}
	
	public static void amplitudeUnsetUserProperty(String name) {
		NuoAmplitudeApi.unsetUserProperty(name);
	}
	
	/**
	 * The int and float overloads let the native caller keep the value's type, which the wrapper
	 * receives unconverted.
	 */
	public static void amplitudeIncrementUserProperty(String key, int increment) {
		NuoAmplitudeApi.incrementUserProperty(key, increment);
	}

	public static void amplitudeIncrementUserProperty(String key, float increment) {
		NuoAmplitudeApi.incrementUserProperty(key, increment);
	}
	
	public static void amplitudeSetOnceUserProperty(String name, String value) {
		NuoAmplitudeApi.setOnceUserProperty(name, value);
	}
	
	public static void amplitudeSetOnceUserProperty(String name, int value) {
		NuoAmplitudeApi.setOnceUserProperty(name, value);
	}
	
	public static void amplitudeSetOnceUserProperty(String name, float value) {
		NuoAmplitudeApi.setOnceUserProperty(name, value);
	}

	public static void amplitudeSetUserProperties(JSONObject userProperties, boolean replace) {
		NuoAmplitudeApi.setUserProperties(userProperties, replace);
	}
	
	public static void amplitudeCustomEvent(String eventType, JSONObject eventProperties) {
		NuoAmplitudeApi.customEvent(eventType, eventProperties);
	}
	
	public static void amplitudePurchaseEvent(String product, float price, int quantity) {
		NuoAmplitudeApi.purchaseEvent(product, price, quantity);
	}
	
	public static void disableAmplitude() {
		NuoAmplitudeApi.amplitudeDisable();
	}
	
	public static void customEventFacebook(String eventName, JSONObject parameters) {
		NuoFacebookApi.customEvent(eventName, parameters);
	}
	
	public static void customEventFacebook(String eventName) {
		NuoFacebookApi.customEvent(eventName);
	}
}
