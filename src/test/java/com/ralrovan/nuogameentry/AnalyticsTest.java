/*
 * Drives the analytics and crash-reporting wrappers from the launcher, the game activity and
 * engine calls on the GL thread, then compares the lines recorded under each service's tag
 * (Leanplum, Amplitude, Adjust, Facebook, Firebase) with the expected ones. setUp clears each
 * wrapper's static singleton or running flag, Facebook's logger and FacebookSdk's initialized flag
 * before Device.setUp, so every test begins with nothing configured. startGame builds the
 * activities, and engine() then runs calls on the game view's GL thread, so a test must start the
 * game before making engine calls. Results that come from background work are awaited for up to
 * 5000 ms.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.leanplum.LeanplumPushService;

import host.Device;
import host.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * The analytics and crash reporting services as the launcher, the game and the engine use them:
 * what reaches each service's stand-in, and what happens to calls made before set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * The application's package, which appears in every line where a service is handed the app
	 * context, such as setApplicationContext and activateApp.
	 */
	private static final String PACKAGE = "com.ralrovan.nuogameentry";
	/** What quantity 3 at price 0.99 comes to: the decimal, not the float product's widened error. */
	private static final double TOTAL = 2.97;

	/**
	 * Both stay null until startGame runs, and engine() needs mGame.
	 */
	private ActivityController<NuoActivityGame> mController;
	private NuoActivityGame mGame;

	@Before
	public void setUp() throws Exception {
		Engine.sPrint = false;
		// Static fields outlive a single test, so each singleton is cleared and each running flag
		// reset; otherwise a service set up by an earlier test would skip its set-up and its start
		// lines would be missing from the logs.
		for (Class<?> type : new Class<?>[] { NuoAnalytics.class, NuoCrashlytics.class, NuoCrittercism.class }) {
			ReflectionHelpers.setStaticField(type, "mSingleton", null);
		}
		ReflectionHelpers.setStaticField(NuoLeanplumApi.class, "sLeanplumIsRunning", false);
		ReflectionHelpers.setStaticField(NuoAmplitudeApi.class, "sAmplitudeIsRunning", false);
		ReflectionHelpers.setStaticField(NuoAdjustApi.class, "sAdjustIsRunning", false);
		ReflectionHelpers.setStaticField(NuoFacebookApi.class, "sLogger", null);
		// Cleared so FacebookSdk initializes again and sdkInitialize shows up in each test that
		// starts the game.
		ReflectionHelpers.setStaticField(FacebookSdk.class, "sInitialized", false);
		Device.setUp(null);
	}

	/**
	 * With fromLauncher the launcher activity goes through its full setup first, as on a start
	 * from the home screen, so whatever it configures is in place before the game is created.
	 */
	private void startGame(boolean fromLauncher) {
		if (fromLauncher) {
			Robolectric.buildActivity(NuoActivityLauncher.class).setup();
		}
		// setup() takes the game through create, start and resume, so its services are initialized
		// and resumed before any engine call.
		mController = Robolectric.buildActivity(NuoActivityGame.class, new Intent(Device.app(), NuoActivityGame.class)).setup();
		mGame = mController.get();
	}

	/** Runs the calls on the GL thread, where the engine makes them while the game runs. */
	private void engine(Runnable calls) throws InterruptedException {
		// Needs the game's view, so startGame must have run; the assertions that follow read what
		// these calls logged.
		Device.onGlThread(mGame.getNuoView(), calls);
	}

	/**
	 * getAdvertisingIdInfo may not run on the main thread, so the lookup runs on a new thread and
	 * id.get() blocks until it ends, rethrowing any failure wrapped in an ExecutionException.
	 */
	private static String advertisingId() throws Exception {
		FutureTask<String> id = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(Device.app()).getId());
		new Thread(id).start();
		return id.get();
	}

	/**
	 * Reads "appID" from the private preferences file named after the class's simple name, e.g.
	 * NuoCrashlytics; null when nothing was stored.
	 */
	private static String prefAppId(Class<?> type) {
		return Device.app().getSharedPreferences(type.getSimpleName(), 0).getString("appID", null);
	}

	/**
	 * No activity is started: the single Leanplum line, the customizer, comes from the
	 * application's own creation, and running it on a builder sets the small icon to system_icon.
	 */
	@Test
	public void applicationGivesLeanplumPushesTheSystemIcon() {
		assertEquals(1, Device.logs("Leanplum").size());
		assertTrue(Device.logs("Leanplum").get(0).startsWith("setCustomizer(" + NuoLeanplumApi.class.getName()));
		Notification.Builder builder = new Notification.Builder(Device.app(), "push");
		LeanplumPushService.getCustomizer().customize(builder, new Bundle());
		assertEquals(R.drawable.system_icon, builder.build().getSmallIcon().getResId());
	}

	@Test
	public void leanplumGetsTheEngineCallsOnceConfigured() throws Exception {
		startGame(false);
		JSONObject parameters = new JSONObject("{\"level\":3}");
		engine(() -> {
			// Only the first enable takes effect, so app-2 never appears; its true flag selects
			// setAppIdForDevelopmentMode.
			NuoAnalytics.enableLeanplum("app-1", "key-1", true);
			NuoAnalytics.enableLeanplum("app-2", "key-2", false);
			NuoAnalytics.leanplumSetUserID("user-1");
			NuoAnalytics.leanplumSetUserProperty("name", "Ann");
			NuoAnalytics.leanplumSetUserProperty("wins", 4);
			NuoAnalytics.leanplumSetUserProperty("ratio", 1.5f);
			NuoAnalytics.leanplumCustomEvent("win", parameters);
			// A null parameter object is tracked as an empty map.
			NuoAnalytics.leanplumCustomEvent("quit", null);
			// Logged as one total in USD: quantity 3 times price 0.99 gives TOTAL.
			NuoAnalytics.leanplumPurchaseEvent("gems", 0.99f, 3);
			NuoAnalytics.disableLeanplum();
		});
		// subList(1, 12) skips the customizer line at index 0 and compares the next eleven in
		// order.
		assertEquals(Arrays.asList("setApplicationContext(" + PACKAGE + ")", "setAppIdForDevelopmentMode(app-1, key-1)", "start()",
				"setUserId(user-1)", "setUserAttributes({name=Ann})", "setUserAttributes({wins=4})", "setUserAttributes({ratio=1.5})",
				"track(win, {level=3})", "track(quit, {})", "trackPurchase(gems, " + TOTAL + ", USD, null)", "stop()"),
				Device.logs("Leanplum").subList(1, 12));
	}

	@Test
	public void amplitudeGetsTheEngineCallsInItsOwnTerms() throws Exception {
		startGame(false);
		JSONObject properties = new JSONObject("{\"clan\":\"red\"}");
		engine(() -> {
			// As with Leanplum, the second enable with other keys is ignored; the later
			// amplitudeSetUserID replaces user-1 through setUserId.
			NuoAnalytics.enableAmplitude("akey", "user-1");
			NuoAnalytics.enableAmplitude("other", "user-2");
			NuoAnalytics.amplitudeSetUserID("user-3");
			// Each property call becomes one identify with its own operation: set gives $set,
			// setOnce $setOnce, increment $add, and unset $unset with "-" as the value.
			NuoAnalytics.amplitudeSetUserProperty("name", "Ann");
			NuoAnalytics.amplitudeSetUserProperty("wins", 4);
			NuoAnalytics.amplitudeSetUserProperty("ratio", 1.5f);
			NuoAnalytics.amplitudeSetOnceUserProperty("origin", "ad");
			NuoAnalytics.amplitudeSetOnceUserProperty("firstLevel", 2);
			NuoAnalytics.amplitudeSetOnceUserProperty("firstRatio", 0.5f);
			NuoAnalytics.amplitudeIncrementUserProperty("games", 1);
			NuoAnalytics.amplitudeIncrementUserProperty("hours", 0.25f);
			NuoAnalytics.amplitudeUnsetUserProperty("name");
			NuoAnalytics.amplitudeSetUserProperties(properties, true);
			NuoAnalytics.amplitudeCustomEvent("win", properties);
			// Unlike the other services, Amplitude keeps quantity and unit price apart:
			// logRevenue(gems, 3, 0.99).
			NuoAnalytics.amplitudePurchaseEvent("gems", 0.99f, 3);
			NuoAnalytics.amplitudeSetOptOut(true);
		});
		assertEquals(Arrays.asList("d()", "initialize(akey, user-1)", "enableForegroundTracking(" + PACKAGE + ")", "setUserId(user-3)",
				"identify({\"$set\":{\"name\":\"Ann\"}})", "identify({\"$set\":{\"wins\":4}})", "identify({\"$set\":{\"ratio\":1.5}})",
				"identify({\"$setOnce\":{\"origin\":\"ad\"}})", "identify({\"$setOnce\":{\"firstLevel\":2}})",
				"identify({\"$setOnce\":{\"firstRatio\":0.5}})", "identify({\"$add\":{\"games\":1}})", "identify({\"$add\":{\"hours\":0.25}})",
				"identify({\"$unset\":{\"name\":\"-\"}})", "setUserProperties({\"clan\":\"red\"}, true)", "logEvent(win, {\"clan\":\"red\"})",
				"logRevenue(gems, 3, 0.99)", "setOptOut(true)"), Device.logs("Amplitude"));
	}

	@Test
	public void adjustIsConfiguredOnceByTheLauncherAndTracksTheGame() throws Exception {
		startGame(true);
		String id = advertisingId();
		String anonymous = "addSessionPartnerParameter(anonymous_id, " + id + ")";
		// The anonymous_id partner parameter follows the advertising id lookup on another thread,
		// so the test waits for it before the engine calls.
		assertTrue(Device.await(() -> Device.logs("Adjust").contains(anonymous), 5000));
		engine(() -> {
			// The purchase is logged as revenue TOTAL in USD, price times quantity, and
			// disableAdjust turns Adjust off with setEnabled(false).
			NuoAnalytics.trackCustomEventAdjust("evt");
			NuoAnalytics.trackPurchaseEventAdjust("buy", 0.99f, 3);
			NuoAnalytics.disableAdjust();
		});
		// Pausing logs onPause; building the launcher again adds no second setEnabled or onCreate,
		// since the expected list ends at onPause.
		mController.pause();
		Robolectric.buildActivity(NuoActivityLauncher.class).setup();
		// A non-distribution build configures Adjust with an empty token and the sandbox
		// environment.
		assertEquals(Arrays.asList("setEnabled(true)",
				"onCreate(token= environment=sandbox logLevel=VERBOSE eventBuffering=true attributionListener=true)", anonymous,
				"onResume()", "trackEvent(evt)", "trackEvent(buy revenue=" + TOTAL + " USD)", "setEnabled(false)", "onPause()"), Device.logs("Adjust"));
	}

	@Test
	public void distributionBuildsUseProductionAndNoFacebookDebugging() throws Exception {
		startGame(false);
		ShadowLog.reset();
		// The flag is static, so the finally block restores false for later tests even when a call
		// throws.
		NuoBuildConfiguration.IS_DISTRIBUTION = true;
		try {
			NuoAdjustApi.adjustConfigure(mGame, "tok");
			NuoFacebookApi.onCreate(mGame);
		} finally {
			NuoBuildConfiguration.IS_DISTRIBUTION = false;
		}
		// Index 1 skips the line logged ahead of onCreate, as in the Adjust test's list; the
		// distribution build switches the environment to production.
		assertEquals("onCreate(token=tok environment=production logLevel=VERBOSE eventBuffering=true attributionListener=true)",
				Device.logs("Adjust").get(1));
		// Debugging is off and, unlike the debug start-up checked in the next test, no APP_EVENTS
		// logging behavior is added.
		assertEquals(Arrays.asList("sdkInitialize(" + PACKAGE + ")", "setIsDebugEnabled(false)", "activateApp(" + PACKAGE + ")"), Device.logs("Facebook"));
	}

	@Test
	public void facebookGetsPurchasesAndBundlesConvertedFromJson() throws Exception {
		startGame(false);
		// A debug build turns on debugging and adds APP_EVENTS logging at start-up.
		assertEquals(Arrays.asList("sdkInitialize(" + PACKAGE + ")", "setIsDebugEnabled(true)", "addLoggingBehavior(APP_EVENTS)",
				"activateApp(" + PACKAGE + ")"), Device.logs("Facebook"));
		// One value of each kind: a string, an int, a long past int range, a double with more
		// digits than a float holds, a float, two booleans, a nested object, and NaN and infinity.
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("name", "Ann");
		values.put("wins", 4);
		values.put("score", 10000000000L);
		values.put("ratio", 1.23456789012);
		values.put("share", 2.5f);
		values.put("won", true);
		values.put("lost", false);
		values.put("team", new JSONObject());
		values.put("bad", Float.NaN);
		values.put("far", Double.POSITIVE_INFINITY);
		JSONObject parameters = new JSONObject(values);
		// Waits for the advertising id's Firebase key before clearing the log, so that late line
		// cannot fall among the lines checked below.
		assertTrue(Device.await(() -> !Device.logs("Firebase", "setCustomKey(idfa, ").isEmpty(), 5000));
		ShadowLog.reset();
		engine(() -> {
			NuoAnalytics.trackPurchaseEventFacebook(0.99f, 3);
			// A NaN price is not logged to Facebook; a NumberFormatException is recorded in
			// Firebase instead.
			NuoAnalytics.trackPurchaseEventFacebook(Float.NaN, 1);
			NuoAnalytics.customEventFacebook("match", parameters);
			NuoAnalytics.customEventFacebook("quit", null);
			NuoAnalytics.customEventFacebook("open");
		});
		// Booleans become 1 and 0, 1.23456789012 is cut to the float 1.2345679, and the nested
		// object, NaN and infinity are dropped, each with its own NATIVE_ERROR line.
		assertEquals(Arrays.asList("logPurchase(" + TOTAL + ", USD)",
				"logEvent(match, {won=1, lost=0, name=Ann, wins=4, ratio=1.2345679, score=10000000000, share=2.5})", "logEvent(quit, {})",
				"logEvent(open)"), Device.logs("Facebook"));
		List<String> firebase = Device.logs("Firebase");
		assertTrue(firebase.get(0).startsWith("recordException(java.lang.NumberFormatException"));
		String error = "log(E/NATIVE_ERROR: Facebook SDK::customEvent: ";
		assertEquals(Arrays.asList(error + "Can't convert JSONObject to bundle)",
				error + "attempting to convert a bad Float value for key:bad value was:NaN. Skipping...)",
				error + "attempting to convert a bad Double value for key:far value was:Infinity. Skipping...)"), firebase.subList(1, 4));
		// A NullPointerException closes the Firebase log, five lines in all.
		assertTrue(firebase.get(4).startsWith("recordException(java.lang.NullPointerException"));
		assertEquals(5, firebase.size());
	}

	@Test
	public void crashlyticsGetsDeviceKeysAdvertisingIdAndEngineReports() throws Exception {
		// A fixed ANDROID_ID makes the hardwareId key predictable.
		Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		startGame(true);
		String id = advertisingId();
		assertTrue(Device.await(() -> Device.logs("Firebase").contains("setCustomKey(idfa, " + id + ")"), 5000));
		// containsAll ignores order and any other lines the start-up logged.
		assertTrue(Device.logs("Firebase").containsAll(Arrays.asList("initializeApp(" + PACKAGE + ")", "setCustomKey(hardwareName, " + Build.MODEL + ")",
				"setCustomKey(hardwareId, a1b2c3)", "setCustomKey(osVersionName, " + Build.VERSION.RELEASE + ")",
				"setCustomKey(osVersionNumber, " + Build.VERSION.SDK_INT + ")", "setUserId(" + id + ")", "log(NuoGameActivity::onCreate)")));
		ShadowLog.reset();
		engine(() -> {
			NuoCrashlytics.addBreadcrumb("boss");
			NuoCrashlytics.userMetaData("clan", "red");
			NuoCrashlytics.logHandledException("Timeout", "no reply");
			NuoLog.reportError("failed", new IllegalStateException("state"));
			NuoLog.reportErrorNative("native");
		});
		// userMetaData's setCustomKey is the last line though it was called second;
		// logHandledException records an Exception whose message joins name and detail with
		// "\nDetail: ".
		assertEquals(Arrays.asList("log(boss)", "recordException(java.lang.Exception: Timeout\nDetail: no reply)",
				"recordException(java.lang.IllegalStateException: state)", "log(E/NATIVE_ERROR: native)", "setCustomKey(clan, red)"),
				Device.logs("Firebase"));
	}

	@Test
	public void crashReportersRememberTheStartedAppId() throws Exception {
		startGame(true);
		engine(() -> {
			// start stores each app ID in that reporter's preferences under appID.
			NuoCrashlytics.start("crash-app", "user-1");
			NuoCrittercism.start("critter-app", "user-1");
		});
		assertTrue(Device.logs("Firebase").contains("initializeApp(" + PACKAGE + ")"));
		// With the singletons dropped, a second game start still finds both IDs in preferences, so
		// they persist beyond the reporter objects.
		ReflectionHelpers.setStaticField(NuoCrashlytics.class, "mSingleton", null);
		ReflectionHelpers.setStaticField(NuoCrittercism.class, "mSingleton", null);
		startGame(false);
		assertEquals("crash-app", prefAppId(NuoCrashlytics.class));
		assertEquals("critter-app", prefAppId(NuoCrittercism.class));
	}

	@Test
	public void callsBeforeSetUpAreDroppedOrCaught() throws Exception {
		// No activity exists yet, so none of these services has been set up.
		NuoAnalytics.enableLeanplum("app-1", "key-1", true);
		NuoAnalytics.leanplumSetUserID("user-1");
		NuoAnalytics.leanplumPurchaseEvent("gems", 0.99f, 3);
		NuoAnalytics.enableAmplitude("akey", "user-1");
		NuoAnalytics.amplitudeCustomEvent("early", null);
		NuoAnalytics.onResume();
		NuoAnalytics.trackPurchaseEventAdjust("buy", 0.99f, 3);
		NuoAnalytics.trackPurchaseEventFacebook(0.99f, 3);
		NuoAnalytics.customEventFacebook("open");
		NuoCrashlytics.addBreadcrumb("boss");
		NuoCrashlytics.userMetaData("clan", "red");
		NuoCrashlytics.logHandledException("Timeout", "no reply");
		NuoCrashlytics.start("crash-app", "user-1");
		NuoCrittercism.addBreadcrumb("boss");
		NuoCrittercism.userMetaData("clan", "red");
		NuoCrittercism.logHandledException("Timeout", "no reply");
		NuoCrittercism.start("critter-app", "user-1");
		// Leanplum holds only the application's customizer line, Amplitude only the early event
		// with its null properties, and the Adjust, Facebook and Firebase calls left nothing.
		assertEquals(1, Device.logs("Leanplum").size());
		assertTrue(Device.logs("Leanplum").get(0).startsWith("setCustomizer(" + NuoLeanplumApi.class.getName()));
		assertEquals(Arrays.asList("logEvent(early, null)"), Device.logs("Amplitude"));
		assertEquals(0, Device.logs("Adjust").size() + Device.logs("Facebook").size() + Device.logs("Firebase").size());

		// The early enables did not mark either service as running: once the game exists, enabling
		// again starts both.
		startGame(false);
		engine(() -> {
			NuoAnalytics.enableLeanplum("app-1", "key-1", true);
			NuoAnalytics.enableAmplitude("akey", "user-1");
		});
		assertTrue(Device.logs("Leanplum").contains("start()"));
		assertTrue(Device.logs("Amplitude").contains("initialize(akey, user-1)"));
	}

	@Test
	public void withoutPlayServicesCrashlyticsRecordsTheMissingAdvertisingId() throws Exception {
		// Without the Play services package the advertising id lookup fails; Crashlytics logs the
		// failure and records the IOException from background work, so the test waits for both
		// lines.
		shadowOf(Device.app().getPackageManager()).deletePackage("com.google.android.gms");
		startGame(false);
		assertTrue(Device.await(() -> Device.logs("Firebase").containsAll(Arrays.asList("log(Unable to fetch AdId)",
				"recordException(java.io.IOException: Google Play services is not available)")), 5000));
	}
}
