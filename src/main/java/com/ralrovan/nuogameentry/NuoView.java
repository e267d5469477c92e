/*
 * Hosts a native game loop on a GLSurfaceView: init picks an OpenGL ES 2 context and a
 * colour/depth config, then installs the inner Renderer, which drives NuoApplicationJNI on the GL
 * thread. The Renderer keeps a small state machine: the first surface change starts the native
 * side and enters UPDATE, pauses move it to IDLE, and the next frame resumes and steps again.
 * UI-thread calls such as onPause and onDestroy only queue runnables onto the GL thread, which
 * re-check the state before acting. After a step, a frame can optionally be read back into a
 * Bitmap, and content scaling is applied by posting to the main looper.
 */
package com.ralrovan.nuogameentry;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralrovan.nuogameentry.Services.NuoServices;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class NuoView extends GLSurfaceView
{
	/**
	 * Only UNINITIALIZED, IDLE and UPDATE are ever stored in mInternalState; SUSPEND and RESUME
	 * are only passed to executeState as commands.
	 */
	public enum UpdateState
	{
		STATE_UNINITIALIZED,
		STATE_IDLE,
		STATE_SUSPEND,
		STATE_UPDATE,
		STATE_RESUME,
	}
	
	private final NuoActivityGame mActivity;
	private Renderer mRenderer;
	private static final boolean LOG_ENABLED = false;
	private static final boolean LOG_ENABLED_LIFECYCLE = true;
	
	/**
	 * A value of 0 means scaleContent has not read the native scale yet, and 1.0 means the surface
	 * keeps the display size.
	 */
	public float mContentScale = 0.0f;
	/**
	 * Recorded only on the first surface change; later resizes do not update these.
	 */
	public int mDisplayWidth = 0;
	public int mDisplayHeight = 0;
	/**
	 * Scaled surface size, set only when the content scale is neither 0 nor 1.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Written on the GL thread by readPixelsFromGLSurface.
	 */
	public Bitmap mCurrentBitmap = null;
	/**
	 * One-shot request that is cleared as soon as a readback starts.
	 */
	private boolean mbShouldReadPixels = false;

	public NuoView(NuoActivityGame activity)
	{
		this(activity, VIEW_TRANSLUCENT, VIEW_DEPTH_BITS, VIEW_STENCIL_BITS);
	}
	
	public NuoView(NuoActivityGame activity, boolean translucent, int depth, int stencil)
	{
		// The superclass gets the application context, while the activity itself is kept for
		// callbacks.
		super(activity.getApplication());

		NuoLog.logFunctionName("");

		mRenderer = null;
		
		mActivity = activity;
		
		init(translucent, depth, stencil);
	}

	/**
	 * Standard View overrides
	 */
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder)
	{
	}

	public boolean isInitialized()
	{
		return mRenderer.isInitialized();
	}
	
	public boolean isSuspended()
	{
		return mRenderer.isSuspended();
	}
	
	public void onDestroy()
	{
		NuoLog.logFunctionName("");
		
		// Queues the work on the GL thread; nothing is queued if the native side was never
		// started.
		mRenderer.queueShutdown();
	}

	@Override
	public void onPause()
	{
		NuoLog.logFunctionName("");
		
		/* Preserve the EGL context when pausing */
		setPreserveEGLContextOnPause(true);

		/* Tell native thread to suspend */
		mRenderer.queueSuspend();
		
		// The suspend event is queued before the superclass pauses the GL thread.
		super.onPause();
	}

	@Override
	public void onResume()
	{
		NuoLog.logFunctionName("");
		
		setPreserveEGLContextOnPause(true);
		
		super.onResume();
	}

	/**
	 * The next suspend skips the native suspend, and the next resume unmutes audio instead of
	 * calling the native resume.
	 */
	public void setIgnoreSuspendOnce()
	{
		mRenderer.setIgnoreSuspendOnce();
	}

	public void setShouldReadPixels(boolean shouldReadPixels)
	{
		mbShouldReadPixels = shouldReadPixels;
	}

	/**
	 * Pixel extraction
	 */
	public Bitmap getCurrentBitmap() {
		return mCurrentBitmap;
	}

	public void setCurrentBitmap(Bitmap bitmap) {
		mCurrentBitmap = bitmap;
	}

	/**
	 * Called only from onDrawFrame on the GL thread, so the current EGL context is this view's.
	 */
	private void readPixelsFromGLSurface() {
		mbShouldReadPixels = false;

		// Use either the full-screen size or the window size depending on how the content was scaled.
		int width = mContentScale == 1.0f ? mDisplayWidth : mWidth;
		// Example: a 1920x1080 display at scale 0.5 reads 960x540; at scale 1.0 it reads the full
		// 1920x1080.
		int height = mContentScale == 1.0f ? mDisplayHeight: mHeight;

		// glPixels receives the raw rows and bitmapPixels the converted image; on a GLException
		// bitmapPixels stays all zero and a fully transparent bitmap is still published.
		int glPixels[] = new int[width * height];
		int bitmapPixels[] = new int[width * height];
		IntBuffer ib = IntBuffer.wrap(glPixels);
		((Buffer) ib).position(0);

		try {
			EGL10 egl = (EGL10) EGLContext.getEGL();

			GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
			// glReadPixels starts at the bottom-left, so rows arrive bottom-up.
			gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

			// Swaps the red and blue channels and flips the image vertically
			int pix;
			int pb;
			int pr;
			int pa;
			int heightMinusOne = height - 1;
			for (int y = 0; y < height; y++){
				for (int x = 0; x < width; x++){

					pix = glPixels[y * width + x];
					// Each int holds the RGBA bytes in native little-endian order (0xAABBGGRR).
					// Blue moves to the low byte and red to bits 16-23, while alpha and green stay
					// put. The & 0xff removes the sign extension from >>. Example: 0xFF0000FF
					// gives pb 0x00, pr 0x00FF0000 and pa 0xFF000000, so the result is 0xFFFF0000,
					// opaque red in ARGB.
					pb = (pix >> 16) & 0xff;
					pr = (pix << 16) & 0x00ff0000;
					pa = pix & 0xff00ff00;
					// Row y is written to row height-1-y; with a height of 540, row 0 lands in row
					// 539.
					bitmapPixels[(heightMinusOne - y) * width + x] = pa | pr | pb;
				}
			}
		}
		catch (GLException e)
		{
			Log.e("NUO", "gl.readPixels Exception: " + e);
		}
		// Runs even after a GLException, so a bitmap is always published once a readback starts.
		setCurrentBitmap(Bitmap.createBitmap(bitmapPixels, width, height, Bitmap.Config.ARGB_8888));
	}


	public class Renderer implements GLSurfaceView.Renderer
	{
		/**
		 * This is read and written on the GL thread, while the queue methods and the
		 * isInitialized/isSuspended accessors also read it from the caller's thread.
		 */
		private UpdateState mInternalState = UpdateState.STATE_UNINITIALIZED;
		/**
		 * Cleared only in the RESUME branch, so it covers exactly one suspend/resume pair.
		 */
		private boolean mIgnoreSuspendOnce = false;
		
		Renderer()
		{
			NuoLog.logFunctionName("");
		}

		/**
		 * Every branch does nothing before the native startup. SUSPEND also skips the native call
		 * while the activity is recreating or the native side asked to exit. RESUME leaves the
		 * state to its caller.
		 */
		void executeState(UpdateState state)
		{
			switch (state)
			{
			case STATE_SUSPEND:
				if (isInitialized())
				{
					NuoLog.logFunctionName("RenderEvent - Suspend - Pre");

					if (mIgnoreSuspendOnce)
					{
						NuoLog.logFunctionName("RenderEvent - Suspend - Skipping");
					}
					else if (!mActivity.isRecreating() && !NuoApplicationJNI.shouldExitMainLoop())
					{
						NuoMemory.printInfo("Suspend - pre");
						NuoApplicationJNI.suspend();
						NuoMemory.printInfo("Suspend - post");
					}
					// IDLE makes the next onDrawFrame run RESUME.
					mInternalState = UpdateState.STATE_IDLE;

					NuoLog.logFunctionName("RenderEvent - Suspend - Post");
				}
				break;
				
			case STATE_RESUME:
				if (isInitialized())
				{
					NuoLog.logFunctionName("RenderEvent - Resume - Pre");

					if (mIgnoreSuspendOnce)
					{
						NuoLog.logFunctionName("RenderEvent - Resume - Skipping");
						// Clearing the flag here means a later suspend calls the native side
						// again.
						NuoApplicationJNI.muteAudio(false);
						mIgnoreSuspendOnce = false;
					}
					else
					{
						NuoMemory.printInfo("Resume - pre");
						NuoApplicationJNI.resume();
						NuoMemory.printInfo("Resume - post");
					}
					
					NuoLog.logFunctionName("RenderEvent - Resume - Post");
				}
				break;
					
			case STATE_UPDATE:
				if (isInitialized())
				{
					if (NuoApplicationJNI.shouldExitMainLoop())
					{
						// Frames keep arriving after the exit request, so the hasFinished check
						// makes Finish happen once.
						if (!mActivity.hasFinished())
							mActivity.Finish(NuoActivityGame.RESULT_CLOSED);
					}
					else
					{
						NuoAccelerometerManager.sendData();
	
						NuoServices.noop();
						// The screenshot is presented only after the step has produced this frame.
						NuoApplicationJNI.step();
						NuoServices.presentAndClearScreenshot();
					}
				}
				break;
			}
		}

		public boolean isInitialized()
		{
			return mInternalState != UpdateState.STATE_UNINITIALIZED;
		}
		
		public boolean isSuspended()
		{
			// This is true for IDLE and also for UNINITIALIZED.
			return mInternalState != UpdateState.STATE_UPDATE;
		}
		
		@Override
		public void onDrawFrame(GL10 gl)
		{
			// The resume and the first step happen in the same frame, because the state becomes
			// UPDATE before the second check. An UNINITIALIZED state draws nothing.
			if (mInternalState == UpdateState.STATE_IDLE)
			{
				executeState(UpdateState.STATE_RESUME);
				mInternalState = UpdateState.STATE_UPDATE;
			}
			if (mInternalState == UpdateState.STATE_UPDATE)
			{
				executeState(UpdateState.STATE_UPDATE);

				// The readback comes after the step, so it captures the frame just rendered.
				if (mbShouldReadPixels) {
					readPixelsFromGLSurface();
				}
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			Log.v("NUO", "NuoView Surface Change:" + width + "," + height);
			
			// The first change starts the native side with the size and records the display size,
			// and later changes only resize. Both paths then rescale the content.
			if (isInitialized())
			{
				NuoLog.logFunctionName("resize");
				NuoApplicationJNI.resize(width, height);
			}
			else
			{
				NuoLog.logFunctionName("init");
				NuoApplicationJNI.startup(width, height);
				mInternalState = UpdateState.STATE_UPDATE;
				// The state is already UPDATE, so isInitialized returns true inside this callback.
				mActivity.onGameInitialized();
				mDisplayWidth = width;
				mDisplayHeight = height;
			}

			scaleContent();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			NuoLog.logFunctionName("");
			// The GPU renderer string is stored for use elsewhere.
			NuoHelpers.mDeviceGpuRenderer = gl.glGetString( GL10.GL_RENDERER );
		}

		/**
		 * On the GL thread, if the activity is not recreating, the process exits. Otherwise the
		 * native side shuts down and the state returns to UNINITIALIZED, so the next
		 * onSurfaceChanged calls startup again. Threads waiting on the activity's monitor are then
		 * woken.
		 */
		public void queueShutdown()
		{
			NuoLog.logFunctionName("");
			
			if (!isInitialized()) return;
			queueEvent(new Runnable()
					{
				        public void run()
				        {
				        	// Re-checked because the state can change between queuing and running.
				        	if (isInitialized())
				        	{
				        		if (!mActivity.isRecreating())
				        		{
				        			System.exit(0);
				        		}
				        		else
				        		{
									NuoApplicationJNI.shutdown();
									mInternalState = UpdateState.STATE_UNINITIALIZED;

                                    synchronized (mActivity)
                                    {
                                        mActivity.notifyAll();
                                    }
				        		}
				        	}
				        }
					});
		}
		
		public void queueSuspend()
		{
			NuoLog.logFunctionName("");
			
			// Only a running loop is suspended, and the runnable re-checks this on the GL thread.
			if (mInternalState != UpdateState.STATE_UPDATE) return;
			queueEvent(new Runnable()
					{
				        public void run()
				        {
				        	if (mInternalState == UpdateState.STATE_UPDATE)
				        	{
				        		executeState(UpdateState.STATE_SUSPEND);
				        		mInternalState = UpdateState.STATE_IDLE;
				        	}
				        }
					});
		}
		/**
		 * Reads the scale on the GL thread, then sizes the surface from the main looper. Example:
		 * 1920x1080 at 0.75 gives a fixed size of 1440x810.
		 */
		public void scaleContent() {
			NuoLog.logFunctionName("");

			NuoView.this.mContentScale = NuoApplicationJNI.getContentScale();
			Log.v("NUO", "NuoView ContentScale: " + NuoView.this.mContentScale);

			Looper looper = mActivity.getMainLooper();
			// Posting to a looper whose thread has died would never run, so scaling is abandoned.
			if (!looper.getThread().isAlive()) {
				Log.w("NUO", "NuoView:scaleContent: activity thread is not active, aborting content scaling");
				return;
			}
			Handler handler = new Handler(looper);
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						// The runnable reads mContentScale when it runs, not when it was posted.
						if (mContentScale == 0.0f) {
							Log.w("NUO", "NuoView:scaleContent: scale uninitialized, aborting");
						} else if (mContentScale == 1.0f) {
							Log.v("NUO", "NuoView:scaleContent: No need for content scaling");
						} else {
							mWidth = (int) (mDisplayWidth * mContentScale);
							mHeight = (int) (mDisplayHeight * mContentScale);
							getHolder().setFixedSize(mWidth, mHeight);

							Log.v("NUO", "NuoView: scaleContent: new dimensions: " + mWidth + ", " + mHeight);
						}
					} catch (Exception e) {
						Log.e("NUO", "NuoView:scaleContent: NuoApplicationJNI not initialized");
					}
				}
			}, 0);
		}

		public void setIgnoreSuspendOnce()
		{
			NuoLog.logFunctionName("");
			
			mIgnoreSuspendOnce = true;
		}
	} // Renderer inner class

	/**
	 * GLSurfaceView requires the config chooser and context factory to be set before setRenderer,
	 * so the renderer is installed last.
	 */
	private void init(boolean translucent, int depth, int stencil)
	{
		NuoLog.logFunctionName("");

		/* Preserve the EGL context when pausing */
		setPreserveEGLContextOnPause(true);

		/* A translucent view needs a translucent surface format */
		if (translucent)
		{
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		/* Setup the context factory for 2.0 rendering */
		// See ContextFactory class definition below
		setEGLContextFactory(new ContextFactory());

		/* We need to choose an EGLConfig that matches the format of our surface exactly. This
		 * is going to be done in our custom config chooser. See ConfigChooser class definition
		 * below */
		boolean forceRGB888 = false;
		// String.matches treats each entry as a regex that must match the whole hardware name.
		// Matching devices get an 8-8-8 opaque config instead of 5-6-5.
		String[] problematicRGB565Models = { "SHIELD Tablet", "Nexus 9" };
		String deviceName = NuoHelpers.getHardwareName();
		for (String model : problematicRGB565Models) {
			if (deviceName.matches(model)) {
				forceRGB888 = true;
				NuoLog.log("Forcing RGB888: " + model);
				break;
			}
		}
		// A translucent view gets 8888, a matched device gets 888 without alpha, and all others
		// get 565.
		setEGLConfigChooser(translucent ?
				new ConfigChooser(8, 8, 8, 8, depth, stencil) :
				( forceRGB888 ? new ConfigChooser(8, 8, 8, 0, depth, stencil)
					      : new ConfigChooser(5, 6, 5, 0, depth, stencil) ));
		
		mRenderer = new Renderer();
		setRenderer(mRenderer);
	}

	/**
	 * These defaults are used by the one-argument constructor: opaque, 16-bit depth and no
	 * stencil.
	 */
	private static final int VIEW_DEPTH_BITS = 16;
	private static final int VIEW_STENCIL_BITS = 0;
	private static final boolean VIEW_TRANSLUCENT = false;
	
	/**
	 * Creates an OpenGL ES 2 context with no shared context.
	 */
	private static class ContextFactory implements GLSurfaceView.EGLContextFactory
	{
		private static int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;
		
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
		{
			NuoLog.logFunctionName("");
			
			checkEglError("Before eglCreateContext", egl);
			// Value 2 pairs with EGL_CONTEXT_CLIENT_VERSION, and EGL_NONE ends the list.
			int[] attrib_list = {contextClientVersion, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
		{
			NuoLog.logFunctionName("");
			
			egl.eglDestroyContext(display, context);
		}
	}

	private static void checkEglError(String prompt, EGL10 egl)
	{
	}

	/**
	 * Queries the minimally matching configs, then picks the first one with exact colour sizes and
	 * at least the requested depth and stencil.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
	{
		public ConfigChooser(
				int r,
				int g,
				int b,
				int a,
				int depth,
				int stencil)
		{
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;			// Bits used for depth
			mStencilSize = stencil;		// Bits used for stenciling
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			/* Get the number of minimally matching EGL configurations
			 */
			int[] num_config = new int[1];
			// A null array only returns the count, which sizes the second call.
			egl.eglChooseConfig(display, configSpec, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0)
			{
				throw new IllegalArgumentException("No configs match configSpec");
			}

			/* Allocate then read the array of minimally matching EGL configs
			 */
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config);

			return chooseMatchingConfig(egl, display, configs);
		}

		/**
		 * Example: a request for 5,6,5,0 with depth 16 skips an 8888/D24 config on colour but
		 * accepts a 565/D24 one. Returns null when nothing matches.
		 */
		public EGLConfig chooseMatchingConfig(
				EGL10 egl,
				EGLDisplay display,
				EGLConfig[] configs)
		{
			/* Check to see the new D24 depth buffer enum is available or not
			 * If not available, just ask for the older 16-bit depth buffer
			 */
			if (mDepthSize == DEPTH_BUFFER_24_BIT)
			{
				boolean found24BitDepth = false;
				for (EGLConfig config : configs)
				{
					int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
					if (d == DEPTH_BUFFER_24_BIT)
					{
						found24BitDepth = true;
						break;
					}
				}
				if (!found24BitDepth)
				{
					mDepthSize = DEPTH_BUFFER_16_BIT;
					NuoLog.log("Depth buffer format D24 is not supported, falling back to D16");
				}
			}
			
			/* Take first EGL config that matches stencil and depth buffer criteria
			 */
			for (EGLConfig config : configs)
			{
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

				if ((d >= mDepthSize) && (s >= mStencilSize))
				{
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

					if ((r == mRedSize) &&
							(g == mGreenSize) &&
							(b == mBlueSize) &&
							(a == mAlphaSize))
					{
						return config;
					}
				}
			}

			return null;
		}

		/**
		 * A failed query returns the default, so it counts as 0 bits.
		 */
		private int getConfigAttrib(
				EGL10 egl,
				EGLDisplay display,
				EGLConfig config,
				int attribute,
				int defaultValue)
		{
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue))
			{
				return mValue[0];
			}
			return defaultValue;
		}

		private static int renderableTypeBit = EGL14.EGL_OPENGL_ES2_BIT;
		
		/**
		 * This is only a minimum of 4 bits per colour plus ES 2 support; the exact sizes are
		 * filtered afterwards.
		 */
		private static int[] configSpec =
		{
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, renderableTypeBit,
				EGL10.EGL_NONE
		};

		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;

		/* For returning registered attributes */
		private int[] mValue = new int[1];
	}
	
	/* Depth buffer sizes in bits */
	private static final int DEPTH_BUFFER_16_BIT = 16;
	private static final int DEPTH_BUFFER_24_BIT = 24;
}

// ==================================== END OF FILE =============================================
