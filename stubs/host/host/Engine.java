/*
 * Every shadowed method records its call except the four getters (shouldExitMainLoop,
 * getSoundVolume, getContentScale, getPlayerID), which only read static fields that
 * setContentScale, requestExit, setSoundVolume and reset alone change, so calls() never lists
 * those reads.
 */
package host;

import com.ralrovan.nuogameentry.Auth.NuoAuthApi;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.NuoApplicationJNI;
import com.ralrovan.nuogameentry.NuoSound;
import com.ralrovan.nuogameentry.TextField;
import com.ralrovan.nuogameentry.VideoPlayer;
import com.ralrovan.nuogameentry.google.VideoReplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stand-in for the game's native engine, which is not part of this code: every native method of
 * the project is a Robolectric shadow (listed in robolectric.properties) that records the call
 * with its arguments, prints it, and keeps the little state the Java side reads back. It renders
 * nothing and plays no game.
 */
public class Engine {
	private static final List<String> sCalls = new ArrayList<String>();
	private static float sContentScale = 1.0f;
	private static boolean sExitRequested = false;
	private static float sVolume = 1.0f;
	private static final String sPlayerId = "player-" + UUID.randomUUID().toString().substring(0, 8);
	public static boolean sPrint = true;

	/** The calls so far, e.g. "startup(1280, 720)", oldest first. */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(sCalls);
	}

	/** The calls so far that start with the prefix, e.g. "pushNativeSignal(", oldest first. */
	public static List<String> calls(String prefix) {
		return calls().stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
	}

	/**
	 * The player ID and sPrint are left as they were, so the ID stays the same for the whole JVM
	 * run.
	 */
	public static synchronized void reset() {
		sCalls.clear();
		sContentScale = 1.0f;
		sExitRequested = false;
		sVolume = 1.0f;
	}

	/** What the engine would decide in play: its content scale, or to leave its main loop. */
	public static void setContentScale(float scale) { sContentScale = scale; }
	public static void requestExit() { sExitRequested = true; }

	static synchronized void record(String name, Object... args) {
		// The argument list's text loses only its outer brackets: record("resize", 800, 600) gives
		// "resize(800, 600)", and no arguments give "step()".
		String call = name + "(" + Arrays.deepToString(args).replaceAll("^\\[|\\]$", "") + ")";
		sCalls.add(call);
		if (sPrint) {
			System.out.println("engine: " + call);
		}
	}

	@Implements(value = NuoApplicationJNI.class, isInAndroidSdk = false)
	public static class JNI {
		@Implementation protected static void initJVM() { record("initJVM"); }
		@Implementation protected static void startup(int w, int h) { record("startup", w, h); }
		@Implementation protected static void step() { record("step"); }
		@Implementation protected static void touchEvent(int id, int action, boolean primary, float x, float y) { record("touchEvent", id, action, primary, x, y); }
		@Implementation protected static void suspend() { record("suspend"); }
		@Implementation protected static void resume() { record("resume"); }
		@Implementation protected static void resize(int w, int h) { record("resize", w, h); }
		@Implementation protected static void shutdown() { record("shutdown"); }
		@Implementation protected static boolean shouldExitMainLoop() { return sExitRequested; }
		@Implementation protected static void setSoundVolume(float volume) { record("setSoundVolume", volume); sVolume = volume; }
		@Implementation protected static float getSoundVolume() { return sVolume; }
		@Implementation protected static void muteAudio(boolean muted) { record("muteAudio", muted); }
		@Implementation protected static void mouseEvent(int button, int type, boolean down, float x, float y, boolean shift, boolean alt, boolean ctrl) { record("mouseEvent", button, type, down, x, y, shift, alt, ctrl); }
		@Implementation protected static void scrollWheelEvent(float x, float y) { record("scrollWheelEvent", x, y); }
		@Implementation protected static void keyDownEvent(int key) { record("keyDownEvent", key); }
		@Implementation protected static void keyUpEvent(int key) { record("keyUpEvent", key); }
		@Implementation protected static void setAccelerometerData(float x, float y, float z, float yaw, float pitch, float roll) { record("setAccelerometerData", x, y, z, yaw, pitch, roll); }
		@Implementation protected static void backEvent() { record("backEvent"); }
		@Implementation protected static void keyboardChanged(boolean visible) { record("keyboardChanged", visible); }
		@Implementation protected static float getContentScale() { return sContentScale; }
		@Implementation protected static String getPlayerID() { return sPlayerId; }
		@Implementation protected static void mountDataPath(String hostPath, String resourcePath) { record("mountDataPath", hostPath, resourcePath); }
		@Implementation protected static void notifyHeadsetState(boolean plugged) { record("notifyHeadsetState", plugged); }
		@Implementation protected static void gamepadAnalogChanged(int gamepad, int index, float value) { record("gamepadAnalogChanged", gamepad, index, value); }
		@Implementation protected static void gamepadButtonDownEvent(int gamepad, int key) { record("gamepadButtonDownEvent", gamepad, key); }
		@Implementation protected static void gamepadButtonUpEvent(int gamepad, int key) { record("gamepadButtonUpEvent", gamepad, key); }
	}

	@Implements(value = TextField.class, isInAndroidSdk = false)
	public static class Text {
		@Implementation protected static void keyboardTextEvent(int event, String text) { record("keyboardTextEvent", event, text); }
		@Implementation protected static void keyboardHeight(float height) { record("keyboardHeight", height); }
	}

	@Implements(value = VideoPlayer.class, isInAndroidSdk = false)
	public static class Video {
		@Implementation protected static void onPlaybackFinished() { record("onPlaybackFinished"); }
	}

	@Implements(value = NuoSound.class, isInAndroidSdk = false)
	public static class Sound {
		@Implementation protected static void onAudioOutputChanged(int route) { record("onAudioOutputChanged", route); }
		@Implementation protected static void onAudioInputChanged(int route) { record("onAudioInputChanged", route); }
	}

	@Implements(value = NuoAuthApi.class, isInAndroidSdk = false)
	public static class Auth {
		@Implementation protected static void nativeLogout() { record("nativeLogout"); }
		@Implementation protected static void nativeLoginFailed() { record("nativeLoginFailed"); }
		@Implementation protected static void nativeLoginSuccess(String token) { record("nativeLoginSuccess", token); }
	}

	/** pushNativeSignal always accepts. */
	@Implements(value = NuoBilling.class, isInAndroidSdk = false)
	public static class Billing {
		@Implementation protected static void addProduct(String sku, String type, String name, String desc, float realWorld, int virtualWorld) { record("addProduct", sku, type, name, desc, realWorld, virtualWorld); }
		@Implementation protected static boolean pushNativeSignal(int signal, int value, String json, String json2) { record("pushNativeSignal", signal, value, json, json2); return true; }
	}

	@Implements(value = VideoReplay.class, isInAndroidSdk = false)
	public static class Replay {
		@Implementation protected static void onReplayUIDismissed() { record("onReplayUIDismissed"); }
	}
}
