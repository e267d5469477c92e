/*
 * Drives the services the engine calls (text field, web views, video, opening links, sharing,
 * local notifications, vibration, audio routes, sensors, helpers and the data path) against a live
 * game activity under Robolectric. Each test checks the views, the started intents and the calls
 * that Engine records. setUp gives each test a fresh Engine, a Data directory and a newly built
 * activity, and tests call Device.idle after a service posts work and before they assert. The
 * helpers at the end find views by type, filter recorded calls by name, install apps that take
 * intents, and set the local time.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import host.Device;
import host.Engine;

/**
 * The services the engine calls while the game runs, called as the engine calls them on the game
 * activity the launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Lets a test pause and resume the activity; the tests show the text field, video, data mount,
	 * headset reports and sensors reacting to these steps.
	 */
	private ActivityController<NuoActivityGame> controller;
	private NuoActivityGame game;
	private File dataDir;
	/**
	 * localTime changes the JVM-wide default zone, so tearDown puts this captured zone back before
	 * the next test.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		Engine.sPrint = false;
		Device.setUp(null);
		// The directory is created before it is handed to FileSystem, and the helpers test expects
		// exactly this absolute path and the name Data in the mount call.
		dataDir = new File(Device.app().getFilesDir(), "Data");
		dataDir.mkdirs();
		FileSystem.setDataPath(Device.app(), dataDir);
		// Reset runs before the activity is built, so the calls made while it starts stay
		// recorded; the single mountDataPath call asserted later comes from here.
		Engine.reset();
		controller = Robolectric.buildActivity(NuoActivityGame.class, new Intent(Device.app(), NuoActivityGame.class)).setup();
		game = controller.get();
		// Drops whatever the activity started during setup, so each test sees only the activities
		// it starts itself.
		shadowOf(game).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void textFieldReportsTheKeyboardToTheEngine() throws Exception {
		// Opens with text "ab" at x 10, y 20, 300 wide and 40 high, in mode 0, not hidden; in the
		// expected list the first number of each keyboardTextEvent follows the step: 0 on open, 1
		// on an edit, 2 on Done, 3 on Back.
		TextField.open("ab", 10, 20, 300, 40, 0, false);
		Device.idle();
		EditText field = find(EditText.class).get(0);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals(10f, field.getX(), 0f);
		assertEquals(20f, field.getY(), 0f);
		field.getText().append("c");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The keyboard covers two fifths of the decor view, which the engine receives as the
		// fraction 0.4.
		Device.keyboard(game, game.getWindow().getDecorView().getHeight() * 2 / 5);
		TextField.setText("xy");
		TextField.setPosition(5, 6, 100, 30);
		Device.idle();
		assertEquals(5f, field.getX(), 0f);
		assertEquals(100, field.getMinimumWidth());
		assertEquals(Arrays.asList("keyboardTextEvent(0, ab)", "keyboardTextEvent(1, abc)", "keyboardTextEvent(2, abc)",
				"keyboardTextEvent(3, abc)", "keyboardHeight(0.4)", "keyboardTextEvent(1, xy)"), calls("keyboard(TextEvent|Height)"));

		TextField.close();
		Device.idle();
		// The last event stays the empty text reported on close, so the edit made after close
		// never reaches the engine.
		field.getText().append("z");
		assertEquals(View.INVISIBLE, field.getVisibility());
		assertFalse(field.isEnabled());
		assertEquals("keyboardTextEvent(1, )", last("keyboard(TextEvent|Height)"));

		TextField.open("q", 0, 0, 100, 30, 0, false);
		Device.idle();
		// Pausing while the field is open hides it and empties its text, even without a close
		// call.
		controller.pause();
		Device.idle();
		assertEquals(View.INVISIBLE, field.getVisibility());
		assertEquals("", field.getText().toString());
	}

	@Test
	public void textFieldFiltersAndMasksPerMode() {
		// The field exists before any open, and the same view is reused for every mode below.
		EditText field = find(EditText.class).get(0);
		// per mode, hidden: the chunks typed and the text kept
		String[][] typed = { { "a!|7", "a!7" }, { "!|a!|_.@-+|x", "a!_.@-+x" }, { "7|a7|_|b", "a7b" } };
		int[] variation = { InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				InputType.TYPE_TEXT_VARIATION_PASSWORD };
		for (int i = 0; i < typed.length; ++i) {
			TextField.open("", 0, 0, 100, 30, i, true);
			Device.idle();
			// Each chunk is appended as a separate edit; the expected text shows that in modes 1
			// and 2 some chunks, such as a lone "!" or "7", are dropped whole while others are
			// kept.
			for (String chunk : typed[i][0].split("\\|")) {
				field.getText().append(chunk);
			}
			assertEquals(typed[i][1], field.getText().toString());
			// With hidden set, the input type gains the variation listed for that mode; mode 1
			// gets the e-mail variation, not the password one.
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | variation[i], field.getInputType());
		}
		TextField.open("", 0, 0, 100, 30, 0, false);
		Device.idle();
		// Not hidden, mode 0 keeps only the text class and the no-suggestions flag.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());
	}

	@Test
	public void webViewsFollowTheEngine() {
		// Sizes and offsets from the engine are divided by this scale; for example, 301 by 200
		// becomes 150 by 100 after truncation, and a translation of 300, 40 becomes 150, 20.
		Engine.setContentScale(2.0f);
		// Ids start at 0 and count up per created view.
		assertEquals(0, NuoWebViewManager.createWebView());
		int id = NuoWebViewManager.createWebView();
		assertEquals(1, id);
		Device.idle();
		List<WebView> views = find(WebView.class);
		assertEquals(2, views.size());
		WebView view = views.get(1);
		// Runs the page-load callbacks so the view no longer counts as loading.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();

		NuoWebViewManager.setURL(id, "https://example.com/a");
		NuoWebViewManager.setURL(id, "https://example.com/b");
		// The shadow's history fills only through these pushes, which makes canBack true while
		// canForward stays false.
		shadowOf(view).pushEntryToHistory("https://example.com/a");
		shadowOf(view).pushEntryToHistory("https://example.com/b");
		Device.idle();
		assertEquals("https://example.com/b", NuoWebViewManager.getURL(id));
		assertEquals("https://example.com/b", NuoWebViewManager.getTitle(id));
		assertTrue(NuoWebViewManager.canBack(id));
		assertFalse(NuoWebViewManager.canForward(id) || NuoWebViewManager.isLoading(id));
		NuoWebViewManager.setSize(id, 301, 200);
		NuoWebViewManager.setTranslation(id, 300, 40);
		NuoWebViewManager.setAlpha(id, 0.5f);
		NuoWebViewManager.setVisible(id, false);
		NuoWebViewManager.goBack(id);
		NuoWebViewManager.goForward(id);
		NuoWebViewManager.refresh(id);
		NuoWebViewManager.stop(id);
		Device.idle();
		assertEquals(150, view.getLayoutParams().width);
		assertEquals(100, view.getLayoutParams().height);
		assertEquals(150f, view.getTranslationX(), 0f);
		assertEquals(20f, view.getTranslationY(), 0f);
		assertEquals(0.5f, view.getAlpha(), 0f);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertEquals(1, shadowOf(view).getGoForwardInvocations());
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// A page start seen by the client marks the view as loading and updates its URL before the
		// load finishes.
		shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.com/c", null);
		assertTrue(NuoWebViewManager.isLoading(id));
		assertEquals("https://example.com/c", NuoWebViewManager.getURL(id));

		NuoWebViewManager.destroyWebView(id);
		Device.idle();
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertEquals(1, find(WebView.class).size());
		// A destroyed id and an id never handed out (99) both answer null or false rather than
		// throwing.
		for (int gone : new int[] { id, 99 }) {
			assertNull(NuoWebViewManager.getURL(gone));
			assertNull(NuoWebViewManager.getTitle(gone));
			assertNull(NuoWebViewManager.getDimensions(gone));
			assertFalse(NuoWebViewManager.canBack(gone) || NuoWebViewManager.canForward(gone) || NuoWebViewManager.isLoading(gone));
		}
		NuoWebViewManager.shutdown();
		Device.idle();
		// After shutdown, creation is refused with -1 and every web view has left the window.
		assertEquals(-1, NuoWebViewManager.createWebView());
		assertNull(NuoWebViewManager.getURL(0));
		assertEquals(0, find(WebView.class).size());
	}

	@Test
	public void videoPlaysAndEveryStopTellsTheEngine() throws Exception {
		// Clears the calls recorded during setUp, so the count of zero asserted after onPrepared
		// covers only this playback.
		Engine.reset();
		// prepare is called from another thread, as the engine does; it leaves a progress dialog
		// showing until the video reports it is prepared.
		onEngineThread(() -> VideoPlayer.prepare("https://example.com/intro.mp4", false));
		Device.idle();
		assertTrue(Device.showingDialog() instanceof android.app.ProgressDialog);
		// The second argument decides whether the media controller shows: true here gives VISIBLE,
		// while false below gives INVISIBLE.
		VideoPlayer.play("https://example.com/intro.mp4", true, false);
		Device.idle();
		VideoView video = find(VideoView.class).get(0);
		assertEquals("https://example.com/intro.mp4", shadowOf(video).getVideoURIString());
		assertTrue(VideoPlayer.isPlaying() && VideoPlayer.isVisible());
		assertEquals(View.VISIBLE, controllerOf(video).getVisibility());
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertNull(Device.showingDialog());
		assertEquals(0, Engine.calls().size());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		Device.idle();
		assertFalse(VideoPlayer.isPlaying() || VideoPlayer.isVisible());

		VideoPlayer.play("https://example.com/b.mp4", false, false);
		Device.idle();
		assertEquals(View.INVISIBLE, controllerOf(video).getVisibility());
		VideoPlayer.stop();
		Device.idle();
		controller.pause();
		Device.idle();
		// Completion, the explicit stop and the pause together have produced three finished calls
		// by this point.
		assertEquals(3, Engine.calls("onPlaybackFinished()").size());
		controller.resume();
		Device.idle();
		// Resuming adds a fourth finished call and leaves the player hidden.
		assertEquals(4, Engine.calls("onPlaybackFinished()").size());
		assertFalse(VideoPlayer.isVisible());

		// Suspended from the engine's thread, the new view is stopped, then suspended, as on pause.
		video = find(VideoView.class).get(0);
		onEngineThread(VideoPlayer::suspend);
		Device.idle();
		assertEquals(ShadowVideoView.SUSPEND, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void videoErrorsAreRetriedThreeTimesThenPlaybackStops() {
		VideoPlayer.play("https://example.com/a.mp4", true, false);
		Device.idle();
		VideoView video = find(VideoView.class).get(0);
		MediaPlayer.OnErrorListener errors = shadowOf(video).getOnErrorListener();
		// Reset after play, so the zero count below covers only the error handling.
		Engine.reset();
		for (int attempt = 1; attempt <= 3; ++attempt) {
			// The platform's view stops its player before it reports the error.
			video.stopPlayback();
			// Each of the first three errors is handled (true) and playback restarts, still
			// visible and playing, without telling the engine.
			assertTrue(errors.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO));
			Device.idle();
			assertTrue(VideoPlayer.isVisible() && VideoPlayer.isPlaying());
		}
		assertEquals(0, Engine.calls().size());
		// The fourth error is left unhandled (false); playback stops, the player hides and the
		// engine gets one finished call.
		assertFalse(errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		Device.idle();
		assertEquals(Arrays.asList("onPlaybackFinished()"), Engine.calls());
		assertFalse(VideoPlayer.isVisible());

		// The listener captured from the first play still answers, and a new play starts its count
		// again, so the next error is once more retried.
		VideoPlayer.play("https://example.com/b.mp4", true, false);
		Device.idle();
		assertTrue(errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
	}

	@Test
	public void openUrlOffersTheLinkThroughTheChooser() throws Exception {
		install("browser", new IntentFilter(Intent.ACTION_VIEW), "http", null);
		install("mail", new IntentFilter(Intent.ACTION_SEND), null, "plain/text");

		Intent view = opened("example.com/news");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/news"), view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A mailto link becomes a send intent of type plain/text, with the address and the subject
		// taken from the link.
		Intent mail = opened("mailto:player@mail.example?subject=Hello");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("plain/text", mail.getType());
		assertEquals("player@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// An empty mailto falls back to a support address.
		assertEquals("support@mail.example", opened("mailto:").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Counts the entries under that log tag first; no installed app takes this scheme, so
		// nothing starts and the second new entry records the exception.
		int errors = ShadowLog.getLogsForTag("Firebase").size();
		OpenURL.open("market://details?id=x");
		Device.idle();
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals("recordException(null)", ShadowLog.getLogsForTag("Firebase").get(errors + 1).msg);
	}

	@Test
	public void shareOffersTheNextFrameOneShareAtATime() throws Exception {
		// A surface must exist for the shares below to capture a frame.
		Device.surface(game, 64, 48);
		// With no app to share to, nothing opens, and the next share goes ahead.
		NuoShare.shareScreenshotAndroid("Nobody");
		// Two frames pass, so the frame after the request has been drawn and captured.
		Device.frames(game, 2);
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		install("chat", new IntentFilter(Intent.ACTION_SEND), null, "image/*");
		NuoShare.shareScreenshotAndroid("Look at this");
		Device.frames(game, 2);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The chooser is started for a result with request code 10, and that result is what frees
		// the next share.
		assertEquals(10, started.requestCode);
		Intent chooser = started.intent;
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		String name = uri.getLastPathSegment();
		// The image is handed out through the file provider's images path, which maps to the
		// images folder in the cache checked below.
		assertEquals("content://com.ralrovan.nuogameentry.fileprovider/images/" + name, uri.toString());
		assertTrue(name.endsWith("_Screenshot.jpeg"));
		assertTrue(new File(game.getCacheDir(), "images/" + name).length() > 0);

		// While a chooser is still waiting for its result, a new share starts nothing.
		NuoShare.shareScreenshotAndroid("Again");
		Device.frames(game, 2);
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		// Once the chooser's result is delivered, the next request goes through.
		shadowOf(game).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
		NuoShare.shareScreenshotAndroid("Again");
		Device.frames(game, 2);
		share = shadowOf(game).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Again", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notificationsAreScheduledAndPostedInTheDaytime() {
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		String tag = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_STRING_ID";
		// Local times 10:30 and 21:30 get a notification, while 9:30 and 22:30 do not, so only
		// those in between are posted.
		int[] hours = { 9, 10, 21, 22 };
		for (int hour : hours) {
			NuoLocalNotification.scheduleNotification(3600, "Come back at " + hour);
		}
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(hours.length, scheduled.size());
		for (int i = 0; i < hours.length; ++i) {
			ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(i);
			assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
			// 3600 seconds become 3600000 ms on the elapsed-realtime clock, counted from
			// scheduling.
			assertEquals(SystemClock.elapsedRealtime() + 3600000, alarm.triggerAtTime);
			// Each scheduled notification takes the next request code after the first one, 64568.
			assertEquals(64568 + i, shadowOf(alarm.operation).getRequestCode());
			// The local time is set just before the alarm fires, so the posting decision sees that
			// hour.
			localTime(hours[i]);
			shadowOf(alarms).fireAlarm(alarm);
			Device.idle();
		}
		assertNull(shadowOf(notifications).getNotification(tag, 64568));
		assertEquals("Come back at 10", shadowOf(notifications).getNotification(tag, 64569).extras.getString("android.title"));
		assertEquals("Come back at 21", shadowOf(notifications).getNotification(tag, 64570).extras.getString("android.title"));
		assertNull(shadowOf(notifications).getNotification(tag, 64571));

		NuoLocalNotification.scheduleNotification(60, "Later");
		// Clearing removes posted notifications and pending alarms alike.
		NuoLocalNotification.clearNotifications();
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		NuoLocalNotification.scheduleNotification(60, "Again");
		// After a clear, numbering starts again from the first code.
		assertEquals(64568, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getRequestCode());
	}

	@Test
	public void headsetVibrationAndAudioRoutes() {
		NuoVibrator.vibrate();
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// The routes start at input 1 and output 2, with no headset, speaker or Bluetooth.
		assertRoutes(1, 2);
		// A headset without a microphone changes only the output, to 3; with a microphone the
		// input becomes 2 as well.
		plug(1, 0);
		assertEquals("notifyHeadsetState(true)", last("notifyHeadsetState"));
		assertRoutes(1, 3);
		plug(1, 1);
		assertRoutes(2, 3);
		// Speakerphone moves the output to 1, and A2DP does not override it.
		audio.setSpeakerphoneOn(true);
		assertRoutes(2, 1);
		audio.setBluetoothA2dpOn(true);
		assertRoutes(2, 1);
		// SCO moves the input to 3; once the speaker goes off, the output becomes 4.
		audio.setBluetoothScoOn(true);
		assertRoutes(3, 1);
		audio.setSpeakerphoneOn(false);
		assertRoutes(3, 4);
		assertTrue(NuoSound.isHighLatency());
		audio.setMicrophoneMute(true);
		// A muted microphone reports input 0, whatever is connected.
		assertRoutes(0, 4);
		audio.setMicrophoneMute(false);
		audio.setBluetoothScoOn(false);
		audio.setBluetoothA2dpOn(false);
		assertFalse(NuoSound.isHighLatency());

		controller.pause();
		// While paused, the unplug reaches neither the engine nor the routes, which stay at 2 and
		// 3.
		plug(0, 0);
		assertEquals("notifyHeadsetState(true)", last("notifyHeadsetState"));
		assertRoutes(2, 3);
		// The plug intent was sent sticky, so on resume the service still gets the unplugged
		// state, reports false and returns the routes to 1 and 2.
		controller.resume();
		Device.idle();
		assertEquals("notifyHeadsetState(false)", last("notifyHeadsetState"));
		assertRoutes(1, 2);
	}

	@Test
	public void accelerometerReadingsReachTheEngineEachFrame() throws Exception {
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(rotation);
		// The sensors are added after setup, so the pause and resume let the activity register for
		// them.
		controller.pause().resume();
		Device.surface(game, 64, 48);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 9.5f }).build());
		// A rotation vector of (0, 0, √½, √½) is a quarter turn about z, which the engine receives
		// as -π/2 for the first angle and 0 for the other two.
		float half = (float) Math.sqrt(0.5);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0f, 0f, half, half }).build());
		Device.frames(game, 1);
		assertReading(1f, 2f, 9.5f, (float) -Math.PI / 2, 0f, 0f);

		// After pause, new readings are not delivered, and the next frame resends the earlier
		// values.
		controller.pause();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 3f, 3f, 3f }).build());
		Device.frames(game, 1);
		assertReading(1f, 2f, 9.5f, (float) -Math.PI / 2, 0f, 0f);
	}

	@Test
	public void helpersAndFileSystemDescribeThePlayerDeviceAndData() throws Exception {
		// Setup mounted the data directory once, by its absolute path and its name.
		assertEquals(Arrays.asList("mountDataPath(" + dataDir.getAbsolutePath() + ", Data)"), calls("mountDataPath"));
		controller.pause().resume();
		assertEquals(2, calls("mountDataPath").size());
		// With the directory deleted, resuming no longer mounts it, so the count stays at two.
		FileSystem.deleteFileRecursive(dataDir);
		controller.pause().resume();
		assertEquals(2, calls("mountDataPath").size());

		Device.surface(game, 64, 48);
		assertEquals(game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionCode, NuoHelpers.getRevisionNumber());
		JSONObject all = new JSONObject(NuoHelpers.getUserInfo(game, true, true));
		assertEquals(NuoApplicationJNI.getPlayerID(), all.getString("playerID"));
		assertEquals(android.os.Build.MODEL, all.getString("hardwareName"));
		assertEquals("Host stand-in renderer", all.getString("gpuRenderer"));
		assertEquals(android.os.Build.VERSION.RELEASE, all.getString("osVersionName"));
		assertEquals("35", all.getString("osVersionNumber"));
		// With both flags false, the info holds a single field.
		JSONObject player = new JSONObject(NuoHelpers.getUserInfo(game, false, false));
		assertEquals(1, player.length());
	}

	/** The engine calls whose name matches the pattern, e.g. "keyboard(TextEvent|Height)". */
	private List<String> calls(String pattern) {
		List<String> calls = new ArrayList<String>();
		for (String call : Engine.calls()) {
			// matches needs the whole string to match, so the name must end right at the opening
			// parenthesis; "keyboard(TextEvent|Height)" matches keyboardTextEvent(…) and
			// keyboardHeight(…) but not longer names.
			if (call.matches(pattern + "\\(.*")) {
				calls.add(call);
			}
		}
		return calls;
	}

	private String last(String pattern) {
		List<String> calls = calls(pattern);
		// Null when nothing matched; assertReading would then fail with a NullPointerException.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/**
	 * Walks the window's view tree breadth-first from the decor view, so index 0 is the match
	 * closest to the root.
	 */
	private <T extends View> List<T> find(Class<T> type) {
		List<T> found = new ArrayList<T>();
		List<View> todo = new ArrayList<View>(Arrays.asList(game.getWindow().getDecorView()));
		while (!todo.isEmpty()) {
			View view = todo.remove(0);
			// The walk does not descend into a view that matches, so views of the same type nested
			// inside it are not returned.
			if (type.isInstance(view)) {
				found.add(type.cast(view));
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
					todo.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		return found;
	}

	/** Calls in as the engine does, from its own thread; what the call throws fails the test. */
	private static void onEngineThread(Runnable call) throws Exception {
		FutureTask<Void> engine = new FutureTask<>(call, null);
		new Thread(engine).start();
		// get blocks until the call finishes on the other thread and rethrows its exception
		// wrapped in an ExecutionException, which fails the test.
		engine.get();
	}

	private static View controllerOf(VideoView video) {
		// The controller lives in a private field of VideoView, read by reflection.
		return ReflectionHelpers.getField(video, "mMediaController");
	}

	/** An app on the device whose activity takes the action for the scheme or type. */
	private void install(String name, IntentFilter filter, String scheme, String type) throws Exception {
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		// startActivity resolves implicit intents only to activities that declare the default
		// category, so without it the app would never be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private Intent opened(String url) {
		OpenURL.open(url);
		Device.idle();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Every opened link is expected to arrive wrapped in a chooser; the wrapped intent is
		// returned.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The local time of day becomes hour:30, whatever the machine's clock and zone. */
	private static void localTime(int hour) {
		// Minutes since UTC midnight, from 0 to 1439.
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		// The offset from UTC that brings the local time to hour:30, wrapped into -720 to 719
		// minutes; for example, hour 10 at 14:00 UTC (840) gives (630 - 840 + 720) mod 1440 - 720
		// = -210, so GMT-03:30 and local 10:30.
		long offset = Math.floorMod(hour * 60 + 30 - utcMinute + 720, 1440) - 720;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	private void plug(int state, int microphone) {
		// A state of 1 plugs in a headset and 0 unplugs it, and a microphone of 1 adds its
		// microphone; the broadcast is sticky so that later receivers still get it.
		game.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
		Device.idle();
	}

	private static void assertRoutes(int input, int output) {
		assertEquals(input, NuoSound.getCurrentInput());
		assertEquals(output, NuoSound.getCurrentOutput());
	}

	private void assertReading(float... expected) {
		String call = last("setAccelerometerData");
		// Takes the arguments of the last setAccelerometerData call from between its parentheses,
		// splits them on ", " and compares each one within 1e-5, with the whole call as the
		// failure message.
		String[] values = call.substring(call.indexOf('(') + 1, call.length() - 1).split(", ");
		for (int i = 0; i < expected.length; ++i) {
			assertEquals(call, expected[i], Float.parseFloat(values[i]), 1e-5f);
		}
	}
}
