package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralrovan.nuogameentry.Auth.NuoAuthApi;
import com.ralrovan.nuogameentry.Billing.NuoBilling;
import com.ralrovan.nuogameentry.Licensing.Checker;
import com.ralrovan.nuogameentry.PushNotifications.NotificationService;
import com.ralrovan.nuogameentry.Services.NuoServices;
import com.ralrovan.nuogameentry.google.NuoGoogleGamesServicesApi;
import com.ralrovan.nuogameentry.google.NuoGooglePlayApi;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class NuoActivityGame extends Activity implements Checker.LicenseCallback, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{

  private final static boolean LOG_ENABLED = true;
  private final static int TOUCH_PHASE_UNKNOWN = -1;
  private final static int TOUCH_PHASE_STARTED = 0;
  private final static int TOUCH_PHASE_MOVED = 1;
  private final static int TOUCH_PHASE_ENDED = 2;
  private final static int TOUCH_PHASE_CANCELED = 3;

  public static final int CLASS_CODE = 2;
  /**
   * 2 * 12267 = 24534.
   */
  public static final int RESULT_CLOSED = CLASS_CODE * 12267;

  private NuoView mViewGL = null;
  private GestureDetectorCompat mGestureDetector = null;
  private static final float VOLUME_MAX = 1.0f;
  
  public FrameLayout mFrameLayout = null;

  // Sync helper for onTouchEvent to tell processTouch that our touch was a
  // double-tap.
  private boolean mDoubleTapDetected = false;

  private boolean mbFinished = false;
  private boolean mbRecreatePosted = false;

  /*lock the device from going to sleep when we're running*/
  PowerManager.WakeLock mWakeLock = null;

  protected ArrayList mLifecycleListeners = new ArrayList();

  public void addLifecycleListener(INuoLifecycleListener listener)
  {
    // The list is unchecked, so the same listener can be added twice and will then get every
    // callback twice. remove drops only the first occurrence.
    mLifecycleListeners.add(listener);
  }

  public void removeLifecycleListener(INuoLifecycleListener listener)
  {
    mLifecycleListeners.remove(listener);
  }

  public void Finish(final int resultCode)
  {
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::Finish");
    // The flag is set at once on the calling thread, while setResult and finish run later on the
    // UI thread. hasFinished therefore reports true before the activity actually finishes.
    setFinished(true);
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        setResult(resultCode, new Intent());
        finish();
      }
    });
  }

  /**
   * Helper to redirect motion event data to the native layer.
   *
   * @param event The motion event to forward. Must not be null!
   * @param index The index of the pointer data to use. Must be in the range of
   * [0..event.getPointerCount()).
   */
  private void forwardTouchEvent(MotionEvent event,
    int index,
    int phase,
    boolean doubleTap)
  {
    int id = event.getPointerId(index);
    float x = event.getX(index);
    float y = event.getY(index);
    boolean isMouse = event.getSource() == InputDevice.SOURCE_MOUSE;

    NuoLog.log(String.format( "TouchEvent: id%d phase:%d doubleTap:%d action:%d",id, phase, (doubleTap ? 1:0), event.getActionMasked() ));

    if (!isMouse)
    { //case where touch is NOT a mouse event
      NuoApplicationJNI.touchEvent(id, phase, doubleTap, x, y);
    } else
    {
      int buttonState = event.getButtonState();
      NuoApplicationJNI.mouseEvent(id, phase, doubleTap, x, y, (buttonState & MotionEvent.BUTTON_PRIMARY) != 0, (buttonState & MotionEvent.BUTTON_SECONDARY) != 0, (buttonState & MotionEvent.BUTTON_TERTIARY) != 0);
    }
  }

  int checkForSpecialKeyCodes(int keyCode, KeyEvent event)
  {
    /* a gamepad scan code 305 is reported as button B */
    if ((event.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_GAMEPAD)) != 0
    && event.getScanCode() == 305)
    {
      return KeyEvent.KEYCODE_BUTTON_B;
    }

    return keyCode;
  }

  /*
   * @see android.app.Activity#onActivityResult(int, int,
   * android.content.Intent)
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode);
    NuoLog.logFunctionName(String.format("requestCode:%d resultCode:%d\n", requestCode, resultCode));

	// NuoShare sees every result. After it, billing and then Play get the first chance to absorb
	// the result, and super runs only if neither does.
	NuoShare.onActivityResult(requestCode, resultCode, data); 
    if( NuoBilling.onActivityResult(requestCode, resultCode, data) ) return;      
    if( NuoGooglePlayApi.onActivityResult(requestCode, resultCode, data))
    {
      return;
    }  
    //no callbacks absorbed the activity result
	super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onBackPressed");
    // Back is ignored entirely while the view is suspended.
    if( mViewGL.isSuspended() )
    {
      return;
    }
    
    NuoLog.logFunctionName("onBackPressed");
    // An open preferences screen is closed instead of sending a back event to the native side.
    if( NuoUserDefaults.isPreferenceShown() )
    {
      NuoUserDefaults.hide();
    }
    else
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          NuoApplicationJNI.backEvent();
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // HARDKEYBOARDHIDDEN_UNDEFINED sends nothing, so the native side keeps its last value.
    switch (newConfig.hardKeyboardHidden)
    {
      case Configuration.HARDKEYBOARDHIDDEN_NO:
        NuoApplicationJNI.keyboardChanged(true/*physical keyboard not hidden*/);
        break;
      case Configuration.HARDKEYBOARDHIDDEN_YES:
        NuoApplicationJNI.keyboardChanged(false/*physical keyboard hidden*/);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  { 
	NuoLog.logFunctionName("");

    super.onCreate(savedInstanceState);

    /*startup NuoConfiguration*/
    NuoBuildConfiguration.startup(this);

    NuoHelpers.onCreate(this);
    NuoHelpers.setGameActivity(this);
    
	/*=== Crash Report Setup with Default Values ===*/ 
	NuoCrashlytics.onCreate(this);
	NuoCrashlytics.addBreadcrumb("NuoGameActivity::onCreate");
    
    NuoMemory.onCreate(this);
    NuoMemory.printInfo("NuoActivityGame::onCreate");
    
   NuoKeyStore.Validate(getApplicationContext());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Make application fullscreen, hardware accelerated and keep the screen on
    int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    getWindow().addFlags(windowFlags);

    NuoServices.initializeServices(this);

    NuoVibrator.onCreate( this );
    
    //start the lifecycle objects
    NuoApplicationJNI.initJVM();

    NuoHelpers.onCreate(this);
    FileSystem.onCreate(this);
    NuoUserDefaults.onCreate( this );
    OpenURL.onCreate(this);
    NuoSecureStorePassword.onCreate( this );
    NuoAccelerometerManager.onCreate( this );
    NuoSound.onCreate( this );
    
    // Create the view that will draw the GL scene
    mViewGL = new NuoView(this);
    mViewGL.setFocusable(true);
    
	/*Create the Frame layout where the content is shown*/
	mFrameLayout = new FrameLayout(this);
    
	/*Create the splash into layout*/
	View viewLayoutSplash = View.inflate(this, NuoBuildConfiguration.splash_background, null);
	
	/*Inflate the layout to the frame layout*/
	mFrameLayout.addView(mViewGL);
	// Added after mViewGL so it draws on top. onGameInitialized relies on this order when it
	// removes the child at index 1.
	mFrameLayout.addView(viewLayoutSplash);
	
	/*set the frame layout as the content view*/
	setContentView(mFrameLayout);
    
    /*Initialize the Web View Manager with the frame layout as the parent*/
    NuoWebViewManager.startup(this, mFrameLayout);

    /*Register the System UI observers*/
	{
		
	  final View decorView = getWindow().getDecorView();
	  
	  decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
	  decorView.setOnFocusChangeListener(new ListenerFocus("NuoGameActivity", ListenerSystemUI.FLAGS_DEFAULT));
	  decorView.setOnSystemUiVisibilityChangeListener(new ListenerSystemUI("NuoGameActivity", decorView, 8));
	}

    /*for editing text fields on Android*/
    TextField.onCreate(this);

    mViewGL.setZOrderMediaOverlay(false);

    /*For handling touch events*/
    mGestureDetector = new GestureDetectorCompat(this, this);
    mGestureDetector.setOnDoubleTapListener(this);

    // Licensing
    NuoGooglePlayApi.onCreate(this);
    Checker.CheckLicense(this, this);

    // IAB
    NuoBilling.onCreate(this, mViewGL);
    
    NuoAuthApi.onCreate(this);
    NuoAuthApi.initialize();
    
    NotificationService.onCreate(this, mViewGL);
    
    //check if play services are available
    if( NuoGooglePlayApi.isGooglePlayServicesAvailable() )
    {
      //startup google games services api
      NuoGoogleGamesServicesApi.onCreate(this);
    }
    
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A partial lock keeps the CPU running but not the screen, which FLAG_KEEP_SCREEN_ON covers.
    // It is acquired in onResume and released in onPause.
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
      NuoActivityGame.class.getName());

    // Only listeners registered before this point receive onCreate. The for-each loops throw
    // ConcurrentModificationException if a listener adds or removes itself during the walk.
    for( Object obj : mLifecycleListeners )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)obj;
      listener.onCreate();
    }
    
  }

  @Override
  protected void onDestroy()
  {
    // Pause, stop and destroy walk listeners in reverse registration order, while create, start
    // and resume walk them forward. The index loop lets a listener remove itself during the
    // callback.
    for( int n=mLifecycleListeners.size()-1; n>=0; --n )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)mLifecycleListeners.get(n);
      listener.onDestroy();
    }
    
    NuoWebViewManager.shutdown();
    
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onDestroy");
    NuoLog.logFunctionName("");
    
    NuoBilling.onDestroy();

    NuoSound.onDestroy();

    synchronized (this)
    {
      mViewGL.onDestroy();
      try
      {
        // Waits up to 5000 ms for a notify on this activity. wait releases the monitor, so another
        // thread can enter synchronized(this) and notify; without a notify, teardown continues
        // after the timeout.
        this.wait(5000);
      } catch (InterruptedException e)
      {
        // An interrupt is only logged, and destruction goes on as if the wait had finished.
        NuoLog.reportError("Failed to wait for NuoApplicationJNI.destroy(): ", e);
      }
    }
    
    super.onDestroy();
    
  }

  /**
   * Marks the current touch as a double-tap.
   *
   * @see
   * android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
   */
  @Override
  public boolean onDoubleTap(MotionEvent event)
  {
    NuoLog.log("Gesture - onDoubleTap");
    mDoubleTapDetected = true;
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent event)
  {
    NuoLog.log("Gesture - onDoubleTapEvent");
    // unused
    return false;
  }

  @Override
  public boolean onDown(MotionEvent event)
  {
    NuoLog.log("Gesture - onDown");
    // unused
    return false;
  }

  @Override
  public boolean onFling(MotionEvent event0, MotionEvent event1, float velocityX, float velocityY)
  {
    NuoLog.log("Gesture - onFling");
    // do not process the fling event data on the native side
    return false;
  }

  public void onGameInitialized()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (mFrameLayout.getChildCount() > 1)
        {
         // Index 1 is the splash view, because onCreate adds the GL view first and the splash
         // second. The child-count check makes repeated calls do nothing once the splash is gone.
         mFrameLayout.removeViewAt(1);
        }
      }
    });

    // Reports the current keyboard state once the game is up, because onPause sets it to hidden
    // and onResume does not restore it.
    NuoApplicationJNI.keyboardChanged(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
  }

  final float getMaxVolume()
  {
    return VOLUME_MAX;
  }

  /**
   * Returns VOLUME_MAX (1.0) until the native side is initialized.
   */
  final float getVolume()
  {
    // only return volume if our c++ is capable, otherwise return max
    if(mViewGL.isInitialized())
    {
      return NuoApplicationJNI.getSoundVolume();
    }

    return getMaxVolume();
  }

  /**
   * Returns the flag written by setFinished, which Finish sets to true.
   */
  public boolean hasFinished()
  {
    return mbFinished;
  }

  public boolean isRecreating()
  {
    return mbRecreatePosted;
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event)
  {  	
    // Scroll and hover events are consumed here. Hover events reach processTouch and become
    // TOUCH_PHASE_MOVED.
    if (((event.getSource() & InputDevice.SOURCE_MOUSE) != 0))
    {
      switch (event.getAction())
      {
        case MotionEvent.ACTION_SCROLL:
        {
          NuoApplicationJNI.scrollWheelEvent(
          event.getAxisValue(MotionEvent.AXIS_HSCROLL),
          event.getAxisValue(MotionEvent.AXIS_VSCROLL));
          return true;
        }
        case MotionEvent.ACTION_HOVER_ENTER:
        case MotionEvent.ACTION_HOVER_MOVE:
        case MotionEvent.ACTION_HOVER_EXIT:
        {
          return processTouch(event, mDoubleTapDetected);
        }
      }
    }

    /*Supporting for the gamepads*/
    if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0) ||
    ((event.getSource() & InputDevice.SOURCE_DPAD) != 0) ||
    ((event.getSource() & InputDevice.SOURCE_GAMEPAD) != 0) )
    {
      float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
      float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

      // Each hat direction sends a down or an up on every gamepad motion event, so the native side
      // receives repeated ups for directions that were never pressed. For example, x = -1.0 sends
      // left down and right up; x = 0.3 sends both ups.
      if ( x < -0.5f )
      {
        //gamepad left pressed
        NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_LEFT);
      } else {
        //gamepad left released
        NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_LEFT);
      }


      if ( x > 0.5f )
      {
        //gamepad right pressed
        NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT);
      } else {
        //gamepad right released
        NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT);
      }


      if ( y < -0.5f )
      {
        //gamepad up pressed
        NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_UP);
      } else {
        //gamepad up released
        NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_UP);
      }


      if ( y > 0.5f )
      {
        //gamepad down pressed
        NuoApplicationJNI.gamepadButtonDownEvent(0, KeyEvent.KEYCODE_DPAD_DOWN);
      } else {
        //gamepad down released
        NuoApplicationJNI.gamepadButtonUpEvent(0, KeyEvent.KEYCODE_DPAD_DOWN);
      }

      // -1 reads the current axis values and ignores any batched history. Gamepad events are not
      // consumed here and fall through to super.
      processJoystickInput(event, -1 );
    }

    return super.onGenericMotionEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {	  
    keyCode = checkForSpecialKeyCodes(keyCode, event);

    if( ((event.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_GAMEPAD)) != 0)
        && KeyEvent.isGamepadButton(keyCode) )
    {
      /*NOTE: KeyEvent.isGamepadButton is available on API 12*/
      if (event.getRepeatCount() > 0)
      {
        return super.onKeyDown(keyCode, event);
      }

      //gamepad button pressed
      NuoLog.log(String.format("GamepadKeyDown: id%d code:%d ", 0, keyCode));
      NuoApplicationJNI.gamepadButtonDownEvent(0, keyCode);
      return super.onKeyDown(keyCode, event);
    }

    // Reapplied on both key down and key up.
    if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_VOLUME_UP
        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE )
    {
      //a volume key was pressed, so reapply the system UI flags
      final View decorView = getWindow().getDecorView();
    
      decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
    }

    // The native side receives the scan code, not keyCode, so the button-B remap has no effect on
    // this path.
    NuoApplicationJNI.keyDownEvent(event.getScanCode());
    return super.onKeyDown(keyCode,  event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    keyCode = checkForSpecialKeyCodes(keyCode, event);
  
    if( ((event.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_GAMEPAD)) != 0)
        && (KeyEvent.isGamepadButton(keyCode)) )
    {
      /*NOTE: KeyEvent.isGamepadButton is available on API 12*/
      NuoLog.log(String.format("GamepadKeyUp: id%d code:%d ", 0, keyCode));
      NuoApplicationJNI.gamepadButtonUpEvent(0, keyCode);
      return super.onKeyUp(keyCode, event);
    }

    if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
        || keyCode == KeyEvent.KEYCODE_VOLUME_UP
        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE )
    {
      //a volume key was pressed, so reapply the system UI flags
      final View decorView = getWindow().getDecorView();

      decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
    }

    //the escape key acts as the back button
    if( keyCode == KeyEvent.KEYCODE_ESCAPE )
    {
      // Escape is turned into a back press and keyUpEvent is skipped, so the native side sees
      // Escape's down but never its up.
      onBackPressed();
      return true;
    } else {
      NuoApplicationJNI.keyUpEvent(event.getScanCode());
      return super.onKeyUp(keyCode, event);
    }
  }
  
  @Override
  public void onLicenseCheck(boolean allow)
  {
    // Closes without setResult when the license is refused, unlike Finish.
    if (!allow)
    {
      finish();
    }
  }

  @Override
  public void onLongPress(MotionEvent event)
  {
    NuoLog.log("Gesture - onLongPress");
    // Since this happens well after the motion event already happened, ignore.
  }

  @Override
  protected void onPause()
  {
    // Listeners are paused before anything else, mirroring onResume, where they are resumed last.
    for( int i = mLifecycleListeners.size() - 1; i >= 0; --i )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)mLifecycleListeners.get(i);
      listener.onPause();
    }
    
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onPause");
    NuoLog.logFunctionName("");
    super.onPause();

    // Audio is muted only once native code is running.
    if (mViewGL.isInitialized())
    {
      NuoApplicationJNI.muteAudio(true);
    }

    //suspend the file system
    FileSystem.onSuspend(this);
    NotificationService.suspend();
    // The isHeld check keeps a pause that has no matching acquire from throwing.
    if (mWakeLock.isHeld())
    {
      mWakeLock.release();
    }

    /*pause the edit text*/
    TextField.onPause();
    // Reported as hidden on every pause. onConfigurationChanged and onGameInitialized report it
    // again later.
    NuoApplicationJNI.keyboardChanged(false/*physical keyboard hidden*/);
    //Services
    NuoServices.pauseServices();
    NuoSound.onPause();
    NuoAccelerometerManager.onPause();
    NuoBilling.onPause();
    mViewGL.onPause();
  }

  @Override
  protected void onRestart()
  {
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onRestart");
    NuoLog.logFunctionName("");

    Iterator it = mLifecycleListeners.iterator();
    while( it.hasNext() )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)it.next();
      listener.onRestart();
    }

    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onResume");
    
    NuoLog.logFunctionName("");
    
    super.onResume();
    
    //resume file system
    FileSystem.onResume(this);
    NotificationService.resume();

    //services
    NuoServices.resumeServices( this );

    final View decorView = getWindow().getDecorView();
    
    decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
    mWakeLock.acquire();
    
    /*resume the editable text field*/
    TextField.onResume();

    NuoAccelerometerManager.onResume();
    NuoSound.onResume();
    NuoBilling.onResume();
    
    mViewGL.onResume();

    for( Object obj : mLifecycleListeners )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)obj;
      listener.onResume();
    }
  }

  @Override
  public boolean onScroll(MotionEvent event0, MotionEvent event1,
  float distanceX, float distanceY)
  {
    NuoLog.log("Gesture - onScroll");

    // Scroll distances are scaled and sign-flipped. For example, distanceY = 100 gives a wheel
    // value of -2.0.
    if (event0 != null && event0.getSource() == InputDevice.SOURCE_MOUSE)
    {
      NuoApplicationJNI.scrollWheelEvent(distanceX / -50.0f, distanceY / -50.f);
      return true;
    }
    return false;
  }

  @Override
  public void onShowPress(MotionEvent event)
  {
    NuoLog.log("Gesture - onShowPress");
    // Since this occurs before the finger is officially up, ignore.
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event)
  {
    NuoLog.log("Gesture - onSingleTapConfirmed");
  // unused
    return false;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    NuoLog.log("Gesture - onSingleTapUp");
    // unused
    return false;
  }

  @Override
  protected void onStart()
  {
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onStart");
    
    NuoLog.logFunctionName("");
    super.onStart();

    // getIntent returns the same intent on every start, so a deeplink extra is queued again each
    // time the activity comes back to the foreground.
    Bundle extras = getIntent().getExtras();
    if( extras != null )
    {
      NuoLog.log("Found intent extras...");

      //grab deeplink
      String deepLink = extras.getString("deeplink");
      if( deepLink != null )
      {
        NuoLog.log("Extras deeplink found:" + deepLink);

        //create a notification signal
        NotificationService.NotificationSignal signal = new NotificationService.NotificationSignal(6, deepLink, null, null);

        //queue signal in service
        NotificationService.queueNotification(signal);
      }
    }

    for( Object obj : mLifecycleListeners )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)obj;
      listener.onStart();
    }
  }

  @Override
  protected void onStop()
  {
    for( int i = mLifecycleListeners.size() - 1; i >= 0; --i )
    {
      INuoLifecycleListener listener = (INuoLifecycleListener)mLifecycleListeners.get(i);
      listener.onStop();
    }
    
    NuoCrashlytics.addBreadcrumb("NuoGameActivity::onStop");
    NuoLog.logFunctionName("");
    
    //only stop if we started
    if( NuoGooglePlayApi.isGooglePlayServicesAvailable() )
    {
      NuoGooglePlayApi.onStop();
    }
    
    super.onStop();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // For now, all index data is forwarded to the native side,
    // so we only need to call processTouch once, no matter if the
    // event is a single or a multi-touch event.

    mDoubleTapDetected = false;
    // Dispatch for processing gestures (single/double tap)
    mGestureDetector.onTouchEvent(event);

    // Process the touch event
    return processTouch(event, mDoubleTapDetected);
  }
  
  private void processJoystickAxis(MotionEvent event, int historyPos, int axis)
  {
    InputDevice joystickDevice = event.getDevice();
    
    // A null device skips the range check, and all six axes are then reported.
    if( joystickDevice != null && joystickDevice.getMotionRange(axis, event.getSource()) == null)
    {
      // This axis is not supported by the current controller.
      return;
    }
    
    float value = (historyPos < 0) ?
      event.getAxisValue(axis) :
      event.getHistoricalAxisValue(axis, historyPos);
    NuoLog.log(String.format( "AnalogEvent: id%d axis:%d value:%f", 0, axis, value));
    NuoApplicationJNI.gamepadAnalogChanged(0, axis, value);
  }
  
  private void processJoystickInput(MotionEvent event, int historyPos)
  {
    processJoystickAxis(event, historyPos, MotionEvent.AXIS_X);
    processJoystickAxis(event, historyPos, MotionEvent.AXIS_Y);
    processJoystickAxis(event, historyPos, MotionEvent.AXIS_Z);
    processJoystickAxis(event, historyPos, MotionEvent.AXIS_RZ);
    processJoystickAxis(event, historyPos, MotionEvent.AXIS_RTRIGGER);
    processJoystickAxis(event, historyPos, MotionEvent.AXIS_LTRIGGER);
  }

  /**
   * Handle a touch or motion event.
   *
   * @param event The event to handle.
   * @param doubleTap If true the touch event was a double-tap.
   * @return Returns true if the event was handled.
   */
  private boolean processTouch(MotionEvent event, boolean doubleTap)
  {

    // Returning true consumes the event even though nothing is forwarded, so touches made before
    // native start are dropped rather than passed to the framework.
    if(!mViewGL.isInitialized())
    {
      NuoLog.logFunctionName("Native code is not initialized!");
      return true;
    }
  
    int action = event.getActionMasked();
    int phase = TOUCH_PHASE_UNKNOWN;
    
    // Determine the touch phase from the event action
    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_BUTTON_PRESS:
      {
        phase = TOUCH_PHASE_STARTED;
      }
      break;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_HOVER_ENTER:
      case MotionEvent.ACTION_HOVER_MOVE:
      case MotionEvent.ACTION_HOVER_EXIT:
      {
        phase = TOUCH_PHASE_MOVED;
      }
      break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_BUTTON_RELEASE:
      {
        phase = TOUCH_PHASE_ENDED;
      }
      break;
      case MotionEvent.ACTION_CANCEL:
      {
        phase = TOUCH_PHASE_CANCELED;
      }
      break;
    }
    // MOVE and CANCEL forward every pointer. All other actions forward only the pointer at the
    // action index. An action not matched above, such as ACTION_OUTSIDE, is still forwarded with
    // phase -1.
    if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL)
    {
      // For a motion event, we have to loop over all pointers.
      for (int i = 0; i < event.getPointerCount(); i++)
      {
        forwardTouchEvent(event, i, phase, doubleTap);
      }
    } else
    {
      // For a touch event forward the event data related to the action index
      int index = event.getActionIndex();
      forwardTouchEvent(event, index, phase, doubleTap);
    }

    return true;
  }

  /**
   * Reapplied each time focus is regained.
   */
  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus)
  {
    super.onWindowFocusChanged(hasWindowFocus);
    if (hasWindowFocus)
    {
      // Hide the navigation bar for the fullscreen experience
      final View decorView = getWindow().getDecorView();
      
      decorView.setSystemUiVisibility(ListenerSystemUI.FLAGS_DEFAULT);
    }
  }

  public void postRecreate()
  {
    // Set before recreate(), so isRecreating is already true during the teardown callbacks it
    // triggers. Nothing shown resets it on this instance.
    mbRecreatePosted = true;
    recreate();
  }
  
  public void setFinished( boolean bDone )
  {
    mbFinished = bDone;
  }

  void setVolume(float volume)
  {
    // Before native initialization the volume is silently dropped, not stored.
    if(mViewGL.isInitialized())
    {
      NuoApplicationJNI.setSoundVolume(volume);
    }
  }
  
  final public NuoView getNuoView()
  {
    return mViewGL;
  }
}
