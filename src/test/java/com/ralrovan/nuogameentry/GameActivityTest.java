/*
 * Drives NuoActivityGame through its Robolectric controller and checks the calls it makes into the
 * recording Engine. Each test resets Engine and Device, starts the activity with start(), then
 * feeds it a surface, frames, input events or lifecycle changes through Device helpers, and
 * compares the ordered, filtered list from calls() with an expected list. The helpers at, motion,
 * touch and key build Android input events by hand, so pointer ids, tool types, sources and repeat
 * counts are exact. tearDown clears the JVM security manager so that one left set by a test does
 * not reach the next.
 */
package com.ralrovan.nuogameentry;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Device;
import host.Engine;

/**
 * The game activity as the launcher starts it: the engine's lifecycle on the GL view, input, back,
 * volume, keyboard, system UI flags, the settings screen, lifecycle listeners, the deep link and
 * the exit.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * Expected text of the accelerometer call that precedes each step() in these runs, with all
	 * six values zero.
	 */
	private static final String ACC = "setAccelerometerData(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)";
	/**
	 * Input sources used by the helpers; motion() also chooses the tool type by comparing with
	 * MOUSE.
	 */
	private static final int TOUCH = InputDevice.SOURCE_TOUCHSCREEN, MOUSE = InputDevice.SOURCE_MOUSE;

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private ActivityController<NuoActivityGame> mController;
	private NuoActivityGame mGame;

	@Before
	public void setUp() throws Exception {
		Engine.sPrint = false;
		Engine.reset();
		Device.setUp(null);
	}

	@After
	public void tearDown() {
		// A test that traps the process exit may leave a security manager set; clearing it keeps
		// later tests unaffected.
		System.setSecurityManager(null);
	}

	private void start() {
		// setup() runs the activity through create, start, resume and visible before the test
		// touches it.
		mController = Robolectric.buildActivity(NuoActivityGame.class, new Intent(Device.app(), NuoActivityGame.class)).setup();
		mGame = mController.get();
		Device.surfaceFollowsView(mGame);
	}

	/** The engine calls with these names, oldest first. */
	private static List<String> calls(String... names) {
		List<String> found = new ArrayList<>();
		for (String call : Engine.calls()) {
			// Compares the text before the first '(', so "step()" matches the name "step"; every
			// recorded call must contain '(', or substring throws.
			if (asList(names).contains(call.substring(0, call.indexOf('(')))) {
				found.add(call);
			}
		}
		return found;
	}

	/** A pointer at x, y (id = index + 1), with axis, value pairs. */
	private static MotionEvent.PointerCoords at(float x, float y, float... axes) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x;
		coords.y = y;
		// Arguments come in (axis id, value) pairs; for example, at(7, 8, AXIS_HSCROLL, 1,
		// AXIS_VSCROLL, -1) sets horizontal scroll to 1 and vertical scroll to -1.
		for (int i = 0; i < axes.length; i += 2) {
			coords.setAxisValue((int) axes[i], axes[i + 1]);
		}
		return coords;
	}

	private static MotionEvent motion(long time, int action, int source, int buttons, MotionEvent.PointerCoords... coords) {
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[coords.length];
		for (int i = 0; i < coords.length; ++i) {
			pointers[i] = new MotionEvent.PointerProperties();
			// Ids start at 1, which is why the first finger shows up as 1 in touchEvent calls.
			pointers[i].id = i + 1;
			pointers[i].toolType = source == MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
		}
		// The arguments after the coords are meta state 0, the button state, x and y precision 1,
		// device id 0, edge flags 0, the source and flags 0.
		return MotionEvent.obtain(0, time, action, coords.length, pointers, coords, 0, buttons, 1, 1, 0, 0, source, 0);
	}

	private void touch(long time, int action, int source, int buttons, MotionEvent.PointerCoords... coords) {
		// The activity must consume every touch, including those that arrive before the engine
		// runs.
		assertTrue(mGame.onTouchEvent(motion(time, action, source, buttons, coords)));
	}

	private void key(int code, int scanCode, int source, int repeat) {
		mGame.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat, 0, 0, scanCode, 0, source));
		// A repeat count above zero stands for a held key, so only the down event is sent.
		if (repeat == 0) {
			mGame.onKeyUp(code, new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 0, scanCode, 0, source));
		}
	}

	private PreferenceFragment settings() {
		// The settings fragment takes the content view; null means the settings screen is closed.
		return (PreferenceFragment) mController.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void press(String button) {
		ArrayList<View> found = new ArrayList<>();
		settings().getView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view with matching text, then idles so that work posted by the click
		// runs.
		found.get(0).performClick();
		Device.idle();
	}

	@Test
	public void engineStartsOnFirstSurfaceStepsEachFrameAndSuspendsWhilePaused() throws Exception {
		start();
		// The first surface removes one of the layout's two children.
		assertEquals(2, mGame.mFrameLayout.getChildCount());
		Device.surface(mGame, 1280, 720);
		assertEquals(1, mGame.mFrameLayout.getChildCount());
		Device.frames(mGame, 2);
		Device.surface(mGame, 1000, 700);
		mController.pause().resume();
		// Pausing after the engine runs records suspend(), but the matching resume() reaches the
		// engine only with the next frame.
		assertFalse(Engine.calls().contains("resume()"));
		Device.frames(mGame, 1);
		// Marks the next pause only: the expected list shows muteAudio(true) then muteAudio(false)
		// with no suspend/resume pair, and the third pause suspends again.
		mGame.getNuoView().setIgnoreSuspendOnce();
		mController.pause().resume();
		Device.frames(mGame, 1);
		mController.pause().resume();
		Device.frames(mGame, 1);
		assertEquals(asList("startup(1280, 720)", ACC, "step()", ACC, "step()", "resize(1000, 700)",
				"muteAudio(true)", "suspend()", "resume()", ACC, "step()",
				"muteAudio(true)", "muteAudio(false)", ACC, "step()",
				"muteAudio(true)", "suspend()", "resume()", ACC, "step()"),
				calls("startup", "setAccelerometerData", "step", "resize", "muteAudio", "suspend", "resume"));
	}

	@Test
	public void contentScaleOtherThanOneResizesTheSurfaceOnce() throws Exception {
		// With a content scale of 0.5, a 1280×720 surface gives resize(640, 360), and later frames
		// do not resize again.
		Engine.setContentScale(0.5f);
		start();
		Device.surface(mGame, 1280, 720);
		// The resize can land after surface() returns, so the test polls for it.
		assertTrue(Device.await(() -> Engine.calls().contains("resize(640, 360)"), 5000));
		Device.frames(mGame, 1);
		Device.frames(mGame, 1);
		assertEquals(asList("startup(1280, 720)", "resize(640, 360)"), calls("startup", "resize"));
	}

	@Test
	public void launchUriReachesEngineAndEngineExitClosesGameAndLauncher() throws Exception {
		// The APK gets a 1500000-byte data file, so the launcher has something to install before
		// it starts the game.
		Files.write(mTemp.newFile("level.pak").toPath(), new byte[1500000]);
		Device.installApk(mTemp.getRoot());
		Device.trapExit();
		ActivityController<NuoActivityLauncher> launcher = Robolectric.buildActivity(NuoActivityLauncher.class,
				new Intent(Intent.ACTION_MAIN).setData(Uri.parse("nuogame://open/shop"))).setup();
		new Device.Run(launcher).follow(30000);
		assertTrue(launcher.get().isFinishing());
		// The deep link from the launch intent reaches the engine as pushNativeSignal, right after
		// startup.
		assertEquals(asList("startup(1280, 720)", "pushNativeSignal(6, 0, nuogame://open/shop, null)"),
				calls("startup", "pushNativeSignal"));
		// The engine's exit ends the process with status 0.
		assertEquals(Integer.valueOf(0), Device.sExitStatus);
	}

	@Test
	public void touchesAndMouseReachEngineWithPhaseAndPointerOnceItRuns() throws Exception {
		start();
		// Consumed but dropped: there is no engine yet, and the expected list starts at (10, 20).
		touch(0, MotionEvent.ACTION_DOWN, TOUCH, 0, at(1, 2));
		Device.surface(mGame, 1280, 720);
		// Puts pointer index 1 into the action's index bits, so the pointer-down and pointer-up
		// events refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(1000, MotionEvent.ACTION_DOWN, TOUCH, 0, at(10, 20));
		touch(1100, MotionEvent.ACTION_POINTER_DOWN | second, TOUCH, 0, at(10, 20), at(30, 40));
		touch(1200, MotionEvent.ACTION_MOVE, TOUCH, 0, at(11, 21), at(31, 41));
		touch(1300, MotionEvent.ACTION_POINTER_UP | second, TOUCH, 0, at(11, 21), at(31, 41));
		touch(1400, MotionEvent.ACTION_UP, TOUCH, 0, at(11, 21));
		touch(3000, MotionEvent.ACTION_DOWN, TOUCH, 0, at(50, 60));
		touch(3100, MotionEvent.ACTION_CANCEL, TOUCH, 0, at(50, 60));
		touch(5000, MotionEvent.ACTION_DOWN, TOUCH, 0, at(100, 100));
		touch(5050, MotionEvent.ACTION_UP, TOUCH, 0, at(100, 100));
		touch(5150, MotionEvent.ACTION_DOWN, TOUCH, 0, at(102, 102));
		touch(5200, MotionEvent.ACTION_UP, TOUCH, 0, at(102, 102));
		// Phases are 0 down, 1 move, 2 up and 3 cancel. The third argument turns true only for the
		// down at 5150: it comes 100 ms after the up at 5050 and 2 px away from it, while the tap
		// at 5000 followed a cancel.
		assertEquals(asList("touchEvent(1, 0, false, 10.0, 20.0)", "touchEvent(2, 0, false, 30.0, 40.0)",
				"touchEvent(1, 1, false, 11.0, 21.0)", "touchEvent(2, 1, false, 31.0, 41.0)",
				"touchEvent(2, 2, false, 31.0, 41.0)", "touchEvent(1, 2, false, 11.0, 21.0)",
				"touchEvent(1, 0, false, 50.0, 60.0)", "touchEvent(1, 3, false, 50.0, 60.0)",
				"touchEvent(1, 0, false, 100.0, 100.0)", "touchEvent(1, 2, false, 100.0, 100.0)",
				"touchEvent(1, 0, true, 102.0, 102.0)", "touchEvent(1, 2, false, 102.0, 102.0)"), calls("touchEvent"));

		// Clears the touch calls so the mouse list stands alone.
		Engine.reset();
		touch(7000, MotionEvent.ACTION_DOWN, MOUSE, MotionEvent.BUTTON_PRIMARY, at(5, 5));
		touch(7100, MotionEvent.ACTION_MOVE, MOUSE, MotionEvent.BUTTON_PRIMARY, at(5, 105));
		touch(7200, MotionEvent.ACTION_UP, MOUSE, 0, at(5, 105));
		touch(9000, MotionEvent.ACTION_DOWN, MOUSE, MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_TERTIARY, at(7, 8));
		assertTrue(mGame.onGenericMotionEvent(motion(9100, MotionEvent.ACTION_SCROLL, MOUSE, 0,
				at(7, 8, MotionEvent.AXIS_HSCROLL, 1, MotionEvent.AXIS_VSCROLL, -1))));
		assertTrue(mGame.onGenericMotionEvent(motion(9200, MotionEvent.ACTION_HOVER_MOVE, MOUSE, 0, at(9, 9))));
		// The three trailing booleans follow the primary, secondary and tertiary buttons. The 100
		// px primary-button drag also yields scrollWheelEvent(-0.0, 2.0) ahead of its move. Wheel
		// axes pass through as (1.0, -1.0), and a hover move counts as phase 1 with no buttons
		// pressed.
		assertEquals(asList("mouseEvent(1, 0, false, 5.0, 5.0, true, false, false)",
				"scrollWheelEvent(-0.0, 2.0)", "mouseEvent(1, 1, false, 5.0, 105.0, true, false, false)",
				"mouseEvent(1, 2, false, 5.0, 105.0, false, false, false)",
				"mouseEvent(1, 0, false, 7.0, 8.0, false, true, true)", "scrollWheelEvent(1.0, -1.0)",
				"mouseEvent(1, 1, false, 9.0, 9.0, false, false, false)"), calls("mouseEvent", "scrollWheelEvent", "touchEvent"));
	}

	@Test
	public void keysGoByScanCodeAndGamepadButtonsHatAndAxesReachEngine() throws Exception {
		start();
		Device.surface(mGame, 1280, 720);
		// Clears startup and the first frame's calls so that only input remains.
		Engine.reset();
		// Keyboard keys go by scan code: A with scan code 30 gives keyDownEvent(30). Escape (scan
		// code 1) gives keyDownEvent(1) and then backEvent(), with no key up.
		key(KeyEvent.KEYCODE_A, 30, InputDevice.SOURCE_KEYBOARD, 0);
		key(KeyEvent.KEYCODE_ESCAPE, 1, InputDevice.SOURCE_KEYBOARD, 0);
		// Gamepad keys go by key code: BUTTON_A gives 96. The held Back (repeat 1) adds nothing,
		// and the released Back gives 97, the value of KEYCODE_BUTTON_B.
		key(KeyEvent.KEYCODE_BUTTON_A, 304, InputDevice.SOURCE_GAMEPAD, 0);
		key(KeyEvent.KEYCODE_BACK, 305, InputDevice.SOURCE_GAMEPAD, 1);
		key(KeyEvent.KEYCODE_BACK, 305, InputDevice.SOURCE_GAMEPAD, 0);
		mGame.onGenericMotionEvent(motion(0, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0,
				at(0.25f, -0.5f, MotionEvent.AXIS_Z, 0.75f, MotionEvent.AXIS_RZ, -1, MotionEvent.AXIS_RTRIGGER, 0.5f,
						MotionEvent.AXIS_LTRIGGER, 1, MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1)));
		// A hat value of X -1 presses 21 (DPAD_LEFT) and releases 22; Y +1 releases 19 and presses
		// 20. Axes are reported by their MotionEvent ids: Z 11, RZ 14, RTRIGGER 18, LTRIGGER 17.
		assertEquals(asList("keyDownEvent(30)", "keyUpEvent(30)", "keyDownEvent(1)", "backEvent()",
				"gamepadButtonDownEvent(0, 96)", "gamepadButtonUpEvent(0, 96)",
				"gamepadButtonDownEvent(0, 97)", "gamepadButtonUpEvent(0, 97)",
				"gamepadButtonDownEvent(0, 21)", "gamepadButtonUpEvent(0, 22)", "gamepadButtonUpEvent(0, 19)", "gamepadButtonDownEvent(0, 20)",
				"gamepadAnalogChanged(0, 0, 0.25)", "gamepadAnalogChanged(0, 1, -0.5)", "gamepadAnalogChanged(0, 11, 0.75)",
				"gamepadAnalogChanged(0, 14, -1.0)", "gamepadAnalogChanged(0, 18, 0.5)", "gamepadAnalogChanged(0, 17, 1.0)"),
				calls("keyDownEvent", "keyUpEvent", "backEvent", "gamepadButtonDownEvent", "gamepadButtonUpEvent", "gamepadAnalogChanged"));
		Engine.reset();
		// Reversing the hat flips each direction: every button that was pressed is released, and
		// the reverse.
		mGame.onGenericMotionEvent(motion(0, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0,
				at(0, 0, MotionEvent.AXIS_HAT_X, 1, MotionEvent.AXIS_HAT_Y, -1)));
		assertEquals(asList("gamepadButtonUpEvent(0, 21)", "gamepadButtonDownEvent(0, 22)", "gamepadButtonDownEvent(0, 19)",
				"gamepadButtonUpEvent(0, 20)"), calls("gamepadButtonDownEvent", "gamepadButtonUpEvent"));
	}

	@Test
	public void backVolumeAndKeyboardReachEngineOnlyWhileItRuns() throws Exception {
		start();
		// Before the surface, the volume is neither stored nor sent: getVolume stays 1.0.
		mGame.setVolume(0.25f);
		assertEquals(1.0f, mGame.getVolume(), 0);
		// Back before the engine runs gives no backEvent.
		mGame.onBackPressed();
		Device.surface(mGame, 1280, 720);
		mGame.setVolume(0.5f);
		assertEquals(0.5f, mGame.getVolume(), 0);
		mController.pause().resume();
		// Back after a resume is dropped until a frame has run; only the back after the frame
		// appears in the expected list.
		mGame.onBackPressed();
		Device.frames(mGame, 1);
		mGame.onBackPressed();
		Configuration config = new Configuration(mGame.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		mController.configurationChange(config);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		mController.configurationChange(config);
		// keyboardChanged(false) comes at startup and again after the resume; the hardware
		// keyboard changes then give true and false.
		assertEquals(asList("keyboardChanged(false)", "setSoundVolume(0.5)", "keyboardChanged(false)", "backEvent()",
				"keyboardChanged(true)", "keyboardChanged(false)"), calls("setSoundVolume", "backEvent", "keyboardChanged"));
	}

	@Test
	public void systemUiFlagsComeBackWithTheBarsFocusAndVolumeKeys() throws Exception {
		start();
		View decor = mGame.getWindow().getDecorView();
		// Each way the flags get lost restores FLAGS_DEFAULT: a visibility change after 100 ms
		// idle, decor focus, window focus, and a held volume key.
		assertEquals(ListenerSystemUI.FLAGS_DEFAULT, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		Device.idleFor(100);
		assertEquals(ListenerSystemUI.FLAGS_DEFAULT, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		decor.getOnFocusChangeListener().onFocusChange(decor, true);
		assertEquals(ListenerSystemUI.FLAGS_DEFAULT, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		mController.windowFocusChanged(true);
		assertEquals(ListenerSystemUI.FLAGS_DEFAULT, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		key(KeyEvent.KEYCODE_VOLUME_UP, 115, InputDevice.SOURCE_KEYBOARD, 1);
		assertEquals(ListenerSystemUI.FLAGS_DEFAULT, decor.getSystemUiVisibility());
	}

	@Test
	public void settingsScreenClosesOnBackAndCancelAndApplyRestartsTheEngine() throws Exception {
		start();
		Device.surface(mGame, 1280, 720);
		// The settings screen is opened from the GL thread, in the way the engine would open it.
		Device.onGlThread(mGame.getNuoView(), NuoUserDefaults::show);
		// With the default storefront the google_play preference is present; with AMAZON it is
		// absent.
		assertNotNull(settings().findPreference("google_play"));
		mGame.onBackPressed();
		Device.idle();
		assertNull(settings());
		Device.onGlThread(mGame.getNuoView(), NuoUserDefaults::show);
		press("Cancel");
		assertNull(settings());
		NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.AMAZON;
		Device.onGlThread(mGame.getNuoView(), NuoUserDefaults::show);
		assertNull(settings().findPreference("google_play"));
		// Back and Cancel close the screen without touching the engine or replacing the activity.
		assertSame(mGame, mController.get());
		assertEquals(asList("startup(1280, 720)"), calls("startup", "shutdown", "suspend", "backEvent"));
		// Apply recreates the activity: the controller returns a new instance, and the engine
		// shuts down and starts again on the new surface.
		press("Apply");
		NuoActivityGame next = mController.get();
		assertNotSame(mGame, next);
		assertNull(settings());
		Device.surface(next, 1280, 720);
		assertEquals(asList("startup(1280, 720)", "shutdown()", "startup(1280, 720)"), calls("startup", "shutdown", "suspend", "backEvent"));
	}

	@Test
	public void lifecycleListenersGetEveryCallbackInTheCodesOrder() throws Exception {
		start();
		Device.surface(mGame, 1280, 720);
		// Synchronized, because the proxies append from whichever thread calls them.
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		java.util.function.Consumer<NuoActivityGame> add = game -> {
			for (String name : new String[] { "a", "b" }) {
				game.addLifecycleListener((INuoLifecycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { INuoLifecycleListener.class }, (proxy, method, args) -> got.add(name + "." + method.getName())));
			}
		};
		add.accept(mGame);
		// Adds a and b to the recreated activity in onActivityPreCreated, before its onCreate, so
		// they also record that onCreate.
		Device.app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("onActivityPreCreated")) {
						add.accept((NuoActivityGame) args[0]);
					}
					return null;
				}));
		mController.pause().stop().restart().resume();
		mGame.postRecreate();
		Device.idle();
		// Pause, stop and destroy reach b before a, the reverse of the order they were added;
		// restart, start, resume and create reach a first.
		assertEquals(asList("b.onPause", "a.onPause", "b.onStop", "a.onStop", "a.onRestart", "b.onRestart",
				"a.onStart", "b.onStart", "a.onResume", "b.onResume",
				"b.onPause", "a.onPause", "b.onStop", "a.onStop", "b.onDestroy", "a.onDestroy",
				"a.onCreate", "b.onCreate", "a.onStart", "b.onStart", "a.onResume", "b.onResume"), got);
	}
}
