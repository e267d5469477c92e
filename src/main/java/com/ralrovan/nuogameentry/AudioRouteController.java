/*
 * Reports the device's current audio input and output routes as small integer codes, and writes
 * AudioManager and MediaRouter state to the log. initialize must run first, because it starts FMOD
 * and builds the headset manager that getInputRoute, onPause and onResume use. release closes FMOD
 * and drops that manager. Each route query fetches the AudioManager from the application context
 * on every call and caches nothing.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.text.TextUtils;

import org.fmod.FMOD;

class AudioRouteController {

  /**
   * Set in initialize and cleared in release. getInputRoute, onPause and onResume dereference it,
   * so they are only valid between those two calls.
   */
  private NuoHeadsetManager mHeadsetManager = null;
  /**
   * The delegate ignores headset-change callbacks, so route changes are only seen when a route is
   * queried.
   */
  private NoOpHeadsetDelegate mDelegate = null;

  public void initialize(Context context) {
    FMOD.init(context);
    mDelegate = new NoOpHeadsetDelegate();
    mHeadsetManager = new NuoHeadsetManager(context, mDelegate);
  }

  // 0 = muted, 1 = built-in microphone, 2 = headset, 3 = bluetooth
  public int getInputRoute() {
    Context ctx = NuoHelpers.getApplicationContext();
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

    // Order sets priority. A muted microphone reports 0 even when a headset or Bluetooth is
    // connected. Bluetooth SCO (A2DP has no microphone) is checked before the wired headset, so
    // having both gives 3.
    if (audio.isMicrophoneMute()) {
      return 0;
    } else if (audio.isBluetoothScoOn()) {
      return 3;
    } else if (mHeadsetManager.isHeadsetMicrophoneConnected()) {
      return 2;
    } else {
      return 1;
    }
  }

  // 1 = speaker, 2 = earpiece, 3 = headset, 4 = bluetooth
  public int getOutputRoute() {
    Context ctx = NuoHelpers.getApplicationContext();
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

    // Speakerphone outranks everything, so a forced speaker with A2DP connected still gives 1. The
    // earpiece (2) is the fallback when none of the other three checks match.
    if (audio.isSpeakerphoneOn()) {
      return 1;
    } else if (audio.isBluetoothA2dpOn()) {
      // Bluetooth A2DP is output only
      return 4;
    } else if (NuoHeadsetManager.isHeadsetConnected()) {
      return 3;
    } else {
      return 2;
    }
  }

  public boolean isBluetoothOutput() {
    // True only when getOutputRoute picks A2DP. With speakerphone on it returns false even if an
    // A2DP device is connected.
    return getOutputRoute() == 4;
  }

  public void release() {
    FMOD.close();
    mHeadsetManager = null;
  }

  public void onPause() {
    mHeadsetManager.onPause();
  }

  public void onResume() {
    mHeadsetManager.onResume();
  }

  public void logAudioState() {
    Context ctx = NuoHelpers.getApplicationContext();
    AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

    NuoLog.log("Current AudioManager Settings:");
    NuoLog.log(String.format("  Mode: %d", audio.getMode()));
    NuoLog.log(String.format("  Bluetooth A2DP: %b, SCO: %b", audio.isBluetoothA2dpOn(), audio.isBluetoothScoOn()));
    NuoLog.log(String.format("  Speakerphone: %b, Music: %b", audio.isSpeakerphoneOn(), audio.isMusicActive()));
    NuoLog.log(String.format("  Volume: %d/%d", audio.getStreamVolume(AudioManager.STREAM_MUSIC), audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));

    // The per-device output listing is logged only on Android N and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NuoLog.log("  Output Devices:");
      for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int[] sampleRatesInt = device.getSampleRates();
        // Boxed into Integer[] so TextUtils.join prints each rate. A device that supports
        // arbitrary rates reports an empty array, which joins to an empty string.
        Integer[] sampleRates = new Integer[sampleRatesInt.length];
        for (int i = 0; i < sampleRatesInt.length; ++i) {
          sampleRates[i] = sampleRatesInt[i];
        }
        NuoLog.log(String.format("    %s, Type: %d, Rates: %s",
            device.getProductName(),
            device.getType(),
            TextUtils.join(", ", sampleRates)));
      }
    }

    MediaRouter media = (MediaRouter) NuoHelpers.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);

    NuoLog.log("Current MediaRouter Settings:");
    // Reads the route the system currently uses for live audio, which can differ from what the
    // AudioManager flags suggest.
    MediaRouter.RouteInfo route = media.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
    NuoLog.log(String.format("  Name: %s", route.getName()));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NuoLog.log(String.format("  Desc: %s Type: %d", route.getDescription(), route.getDeviceType()));
    }
    NuoLog.log(String.format("  Volume: %d/%d", route.getVolume(), route.getVolumeMax()));
  }

  // =======================================================================
  // Inner Classes
  // =======================================================================

  private static class NoOpHeadsetDelegate extends NuoHeadsetManager.HeadsetChangedDelegate {
    /**
     * Empty on purpose, since the controller polls for routes rather than reacting to headset
     * changes.
     */
    @Override
    public void onHeadsetChanged(boolean headsetEnabled, boolean microphoneEnabled) {
    }
  }
}
