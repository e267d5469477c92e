/*
 * Declares the native entry points the Java side uses to drive the game engine: startup, per-frame
 * step, touch, mouse, keyboard, gamepad, audio and lifecycle events. The static initializer loads
 * each native library named in NuoBuildConfiguration.SHARED_LIBRARY_RESOURCES when this class is
 * first initialized. NuoBuildConfiguration.startup must therefore have filled that array
 * beforehand; while it is null nothing is loaded and the native methods cannot bind.
 */
package com.ralrovan.nuogameentry;

public class NuoApplicationJNI {
	public native static void initJVM();
	public native static void startup(int view_width, int view_height);
	public native static void step();
	public native static void touchEvent(int pointer_id, int action, boolean primary, float x, float y);
	public native static void suspend();
	public native static void resume();
	public native static void resize(int width, int height);
	public native static void shutdown();
	public native static boolean shouldExitMainLoop();
	public native static void setSoundVolume(float volume);
	public native static float getSoundVolume();
	public native static void muteAudio(boolean muted);
	public native static void mouseEvent(int mouse_button, int event_type, boolean down, float x, float y, boolean shift, boolean alt, boolean ctrl);
	public native static void scrollWheelEvent(float wheel_x, float wheel_y);
	public native static void keyDownEvent(int key);
	public native static void keyUpEvent(int key);
	public native static void setAccelerometerData(float x, float y, float z, float yaw, float pitch, float roll);
	public native static void backEvent();
	public native static void keyboardChanged(boolean visible);
	public native static float getContentScale();
	public native static String getPlayerID();
	public native static void mountDataPath(String hostPath, String resourcePath);
	public native static void notifyHeadsetState(boolean plugged);	

	public native static void gamepadAnalogChanged(int gamepad, int index, float value);
	public native static void gamepadButtonDownEvent(int gamepad, int key_code);
	public native static void gamepadButtonUpEvent(int gamepad, int key_code);
	
	static {
		// Class initialization runs only once, so filling the array after this class is first
		// touched will not load anything.
		if (NuoBuildConfiguration.SHARED_LIBRARY_RESOURCES != null) {
			// Load any libraries.
			try {
				if (NuoBuildConfiguration.SHARED_LIBRARY_RESOURCES != null) {
					// Libraries load in the order the resource array lists them.
					for (String library: NuoBuildConfiguration.SHARED_LIBRARY_RESOURCES) {
						System.loadLibrary(library);
					}
				} else {
					throw new java.lang.AssertionError("The 'shared_libraries' resources are missing");
				}
			} catch (UnsatisfiedLinkError ule) {
				// Rethrowing makes a failed load fail class initialization, so later uses of this
				// class throw NoClassDefFoundError.
				throw ule;
			}
		}
	}
}
