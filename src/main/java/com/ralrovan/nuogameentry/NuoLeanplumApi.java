package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.Notification;
import android.os.Bundle;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Leanplum API Implementation */
public class NuoLeanplumApi {

	/**
	 * Set only by configure. disable() leaves it true, so configure cannot run again in this
	 * process.
	 */
	private static boolean sLeanplumIsRunning = false;

	/**
	 * Runs once per process from NuoApplication: Leanplum's push notifications use the system icon.
	 */
	public static void setupCustomization() {
		LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
			@Override
			public void customize(Notification.Builder builder, Bundle notificationPayload) {
				builder.setSmallIcon(NuoBuildConfiguration.system_icon);
			}
		});
	}

	/**
	 * Prepare the Leanplum API
	 * Only the first call has an effect
	 */
	public static void configure(final Activity activity, final String appId, final String accessKey, final boolean developmentMode) {
		if(sLeanplumIsRunning) return;
		sLeanplumIsRunning = true;

		Leanplum.setApplicationContext(activity.getApplicationContext());
		if (developmentMode) {
			Leanplum.setAppIdForDevelopmentMode(appId, accessKey);
		}
		else {
			Leanplum.setAppIdForProductionMode(appId, accessKey);
		}
		Leanplum.start(activity.getApplicationContext());
		NuoLog.log("Leanplum SDK configured and started");
	}

	public static void disable() {
		if(sLeanplumIsRunning == false) return;
		Leanplum.stop();
		NuoLog.log("Leanplum disabled");
	}

	public static void setUserID(final String userId) {
		if(sLeanplumIsRunning == false) return;
		Leanplum.setUserId(userId);
	}

	public static void setUserProperty(final String name, final String value) {
		setUserAttribute(name, value);
	}

	public static void setUserProperty(final String name, final int value) {
		setUserAttribute(name, value);
	}

	public static void setUserProperty(final String name, final float value) {
		setUserAttribute(name, value);
	}

	private static void setUserAttribute(final String name, final Object value) {
		if(sLeanplumIsRunning == false) return;
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(name, value);
		Leanplum.setUserAttributes(attributes);
	}

	/** Generic Events, with the JSON parameters as a map; null parameters send none. */
	public static void customEvent(final String event, final JSONObject parameters) {
		if(sLeanplumIsRunning == false) return;
		Map<String, Object> params = new HashMap<String, Object>();
		if (parameters != null) {
			Iterator<String> keys = parameters.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, parameters.opt(key));
			}
		}
		Leanplum.track(event, params);
	}

	public static void purchaseEvent(final String event, final float price, final int quantity) {
		if(sLeanplumIsRunning == false) return;
		// The value is the USD total, computed in float like Adjust's revenue.
		Leanplum.trackPurchase(event, Double.parseDouble(Float.toString(quantity * price)), "USD", null);
	}
}
