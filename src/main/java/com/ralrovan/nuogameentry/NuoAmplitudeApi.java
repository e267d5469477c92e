package com.ralrovan.nuogameentry;

import android.app.Activity;

import b.a.a.a_2;
import b.a.a.c_2;
import b.a.a.j;

import org.json.JSONObject;

/** Amplitude API Implementation */
public class NuoAmplitudeApi {
	
	/** Logging State */
	private static final boolean LOG_ENABLED = false;
	
	/** Is Running State */
	private static boolean sAmplitudeIsRunning = false;
	
	/** Starts and prepares the Amplitude API */
	public static void amplitudeConfigure(final Activity activity, final String apiKey, final String userId) {
		if(sAmplitudeIsRunning) return;
		// The flag is set before the setup calls, so if one of them throws, later calls still
		// return early and setup is not retried.
		sAmplitudeIsRunning = true;
		
		a_2.a().d();
		
		c_2 amplitude = a_2.a();
		
		amplitude.a(activity.getApplicationContext(), apiKey, userId);
		
		amplitude.a(activity.getApplication());
		
 	}
	
	public static void amplitudeDisable() {
		if(!sAmplitudeIsRunning)
			return;
	}
	
	/** Send a custom named event with JSON properties */
	public static void customEvent(final String eventType, final JSONObject eventProperties) {
		// Unlike amplitudeConfigure, this method and those below do not check sAmplitudeIsRunning,
		// so they run even before configuration.
		a_2.a().a(eventType, eventProperties);
	}
	
	/** Will be called in the Activity's onPause() */
	public static void onPause(final Activity host) {
	}
	
	/** Will be called in the Activity's onResume() */
	public static void onResume(final Activity host) {
	}
	
	/** Sets a group of properties tied to the user
	 * @param userProperties
	 * @param replace
	 */
	public static void setUserProperties(final JSONObject userProperties, final boolean replace) {
		a_2.a().a(userProperties, replace);
	}
	
	/** Sets a custom set of properties tied to the user (such as level plays. Division boundary info(?), etc) */
	public static void setUserProperty(final String name, final String value) {
		// Each call builds a fresh j holding one property and sends it on its own.
		final j identify = new j();
		identify.a(name, value);
		a_2.a().a(identify);
	}

	/** Sets a custom set of properties tied to the user (such as level plays. Division boundary info(?), etc) */
	public static void setUserProperty(final String name, final int value) {
		final j identify = new j();
		identify.b(name, value);
		a_2.a().a(identify);
	}

	/** Sets a custom set of properties tied to the user (such as level plays. Division boundary info(?), etc) */
	public static void setUserProperty(final String name, final float value) {
		final j identify = new j();
		identify.b(name, value);
		a_2.a().a(identify);
	}
	
	/** Custom set of properties that are set once tied to the user (such as onboarding or installation events) */
	public static void setOnceUserProperty(final String name, final String value) {
		final j identify = new j();
		identify.b(name, value);
		a_2.a().a(identify);
	}

	/** Custom set of properties that are set once tied to the user (such as onboarding or installation events) */
	public static void setOnceUserProperty(final String name, final int value) {
		final j identify = new j();
		identify.c(name, value);
		a_2.a().a(identify);
	}

	/** Custom set of properties that are set once tied to the user (such as onboarding or installation events) */
	public static void setOnceUserProperty(final String name, final float value) {
		final j identify = new j();
		identify.c(name, value);
		a_2.a().a(identify);
	}
	
	/** Increments a user property */
	public static void incrementUserProperty(final String name, final int value) {
		final j identify = new j();
		identify.a(name, value);
		a_2.a().a(identify);
	}

	/** Increments a user property */
	public static void incrementUserProperty(final String name, final float value) {
		final j identify = new j();
		identify.a(name, value);
		a_2.a().a(identify);
	}
	
	/** Remove a custom set of properties tied to the user */
	public static void unsetUserProperty(final String name) {
		final j identify = new j();
		identify.a(name);
		a_2.a().a(identify);
	}
	
	/** Sets the user id that events are tied to */
	public static void setUserID(final String userId) {
		a_2.a().b(userId);
	}
	
	/** Reports a purchase event */
	public static void purchaseEvent(final String purchaseName, final float price, final int quantity) {
		final c_2 amplitude = a_2.a();
		// The argument order here is quantity, then price, the reverse of this method's
		// parameters.
		amplitude.a(purchaseName, quantity, price);
	}
	
	/** Sets whether tracking is opted out */
	public static void setOptOut(final boolean optOut) {
		a_2.a().a(optOut);
	}
	
}
