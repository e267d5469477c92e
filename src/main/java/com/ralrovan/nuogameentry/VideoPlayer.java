/*
 * Plays a video in a full-screen black frame on top of the activity's content, driven by static
 * methods that forward to the one instance built by onCreate. createVideoPlayer builds the frame,
 * VideoView, controller and buffering dialog, wires their listeners and leaves everything stopped,
 * and resume rebuilds all of it. prepare sets the URI and resets the retry count, while play also
 * starts the video and shows the views. Completion, back, exhausted retries and stop all end in
 * internalStop, which hides everything and calls onPlaybackFinished in native code.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer {
	private static VideoPlayer mPlayer;

	private static final boolean LOG_ENABLED = false;
	private static final boolean CONTROLLER_ENABLED = true;
	private static final int MAX_PLAY_ATTEMPTS = 3;
	/**
	 * Applied to the frame, the view and the controller when they are built, and again to the
	 * frame and view once a video is prepared.
	 */
	private static int UI_FLAGS = ListenerSystemUI.FLAGS_DEFAULT;

	private Activity mActivity = null;
	private VideoView mVideoView = null;
	private FrameLayout mMainFrame = null;
	private MediaController mController = null;
	private ProgressDialog mProgressBar = null;    
	/**
	 * Retries made for the current URL; internalPrepare resets it to 0.
	 */
	private int mPlayAttempts = 0;
	/**
	 * Kept so that a retry can set the same URI again.
	 */
	private String mURL = "";

	// ====================================================================================

	private VideoPlayer( Activity activity ) {
		mPlayer = this;
		mActivity = activity;
		createVideoPlayer();
	}

	// ====================================================================================

	private native static void onPlaybackFinished();

	private boolean internalIsPlaying() {
		return mVideoView.isPlaying();
	}

	private boolean internalIsVisible() {
		return mVideoView.getVisibility() == View.VISIBLE;
	}

	private void internalPlay( final String url, final boolean paramShouldShowController, final boolean forceSW ) {
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Hidden here, then shown again by internalPrepare. Because this already runs on
				// the UI thread, that posted runnable runs at once, so the URI is set before
				// start; onPrepared hides the dialog when buffering ends.
				mProgressBar.hide();
				try	{
					internalPrepare( url, forceSW );
					mVideoView.start();
					mVideoView.setVisibility( View.VISIBLE );
					mMainFrame.setVisibility( View.VISIBLE );
					// paramShouldShowController only decides whether the controller is visible;
					// the frame and the video view are always shown.
					mController.setVisibility( paramShouldShowController ? View.VISIBLE : View.INVISIBLE );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		});
	}

	private void internalPrepare( final String url, final boolean forceSW ) {
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mProgressBar.show();
				// A new URL starts with a fresh retry budget.
				mPlayAttempts = 0;
				mURL = url;
				mVideoView.setVideoURI( Uri.parse( url ) );
			}
		});
	}

	/*
	 *	Retries playback from the current position, at most MAX_PLAY_ATTEMPTS times.
	 *	Returns whether a new attempt was started.
	 */
	private boolean internalReattemptPlay() {
		// With MAX_PLAY_ATTEMPTS at 3, the first three errors find counts 0, 1 and 2 and retry,
		// raising the count to 3; the fourth error stops playback and returns false.
		if( mPlayAttempts >= MAX_PLAY_ATTEMPTS ) {
			NuoLog.reportError( String.format( "Playback error: attempted to reconnect %d times, without success: %s\n", MAX_PLAY_ATTEMPTS, mURL ), null );
			internalStop();
			NuoLog.logFunctionName("failed attempt" );
			return false;
		}
		else {
			NuoLog.logFunctionName("re-attempt" );

			try {
				mPlayAttempts++;

				// Resume from the position where playback failed
				int position = mVideoView.getCurrentPosition();

				// Attempt to reconnect to the stream again by calling setURI
				mVideoView.setVideoURI( Uri.parse( mURL ) );

				mVideoView.seekTo( position );
				// After an error the view no longer means to play, so playback is asked for again.
				mVideoView.start();
				
				mProgressBar.show();
			} catch( IllegalStateException e ) {
				NuoLog.reportError( "Failed to play video:[" + mURL + "] on attempt:[" + mPlayAttempts + "]", e );
				// Returning false tells the error listener that this error was not handled.
				return false;
			}
		}
		return true;
	}
	/**
	 * The old dialog is dismissed, not just hidden, because createVideoPlayer replaces
	 * mProgressBar and the old reference is then lost.
	 */
	private void internalResume() {

		if( mProgressBar.isShowing() ){
			mProgressBar.dismiss();
		}
		// Rebuilds every view; this ends in internalStop, so onPlaybackFinished is reported as
		// well.
		createVideoPlayer();
	}

	private void internalStop() {
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mVideoView.stopPlayback();
				mVideoView.setVisibility( View.INVISIBLE );
				mMainFrame.setVisibility( View.INVISIBLE );
				mController.setVisibility( View.INVISIBLE );
				mController.hide();
				mProgressBar.hide();
				// Native code is told on every stop path, including the one that ends
				// createVideoPlayer.
				onPlaybackFinished();
			}
		});
	}

	private void internalSuspend() {
		internalStop();
		// Posted like internalStop, so suspend() runs on the UI thread after its stopPlayback.
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mVideoView.suspend();
			}
		});

		if ( mProgressBar.isShowing() ){
			mProgressBar.dismiss();
		}
	}

	/**
	 * Returns false when onCreate has not run, through the caught NullPointerException.
	 */
	public static boolean isPlaying() {
		boolean isPlaying;
		try {
			isPlaying = mPlayer.internalIsPlaying();
		} catch ( NullPointerException e ) {
			e.printStackTrace();
			isPlaying = false;
		}

		return isPlaying;
	}

	/**
	 * Checks only the VideoView, not the frame or the controller.
	 */
	public static boolean isVisible() {
		boolean isVisible;
		try {
			isVisible = mPlayer.internalIsVisible();
		} catch ( NullPointerException e ) {
			e.printStackTrace();
			isVisible = false;
		}

		return isVisible;
	}

	// Create Event
	public static void onCreate( Activity paramContext ){
		mPlayer = new VideoPlayer( paramContext );
	}

	// Resume Event
	public static void onResume( Activity paramContext ){
		// Ignores the activity passed in and rebuilds the player only if one already exists.
		if ( mPlayer != null ){
			resume();
		}
	}

	public static void play( String paramURL, boolean paramShouldShowController, boolean forceSW ) {
		try {
			mPlayer.internalPlay( paramURL, paramShouldShowController, forceSW );
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}
	}

	public static void prepare( String paramURL, boolean forceSW) {
		try {
			mPlayer.internalPrepare( paramURL, forceSW );
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}
	}

	public static void resume() {
		try {
			mPlayer.internalResume();
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}
	}

	public static void stop() {
		try {
			mPlayer.internalStop();
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}
	}

	public static void suspend() {
		try {
			mPlayer.internalSuspend();
		} catch ( NullPointerException e ) {
			e.printStackTrace();
		}
	}

	void createVideoPlayer()
	{
		// Removes the previous frame, with its video view and controller, from the content view so
		// repeated builds do not stack frames; the loop removes it only if it is still a child.
		if( mMainFrame != null ) {
			//Destroy old main frame with  associated Video player and Controller
			ViewGroup viewGroup = (ViewGroup)mActivity.findViewById(android.R.id.content);
			for( int i = 0; i < viewGroup.getChildCount(); i++ ) {
				View	child = viewGroup.getChildAt(i);
				if( child == mMainFrame ) {
					viewGroup.removeView(mMainFrame);
					mMainFrame = null;
					break;
				}
			}
		}

		FrameLayout.LayoutParams full = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		full.gravity=Gravity.CENTER;

		mMainFrame = new FrameLayout( mActivity );
		mMainFrame.setBackgroundColor( Color.BLACK );

		mVideoView = new VideoView( mMainFrame.getContext() );
		// Puts the video surface above the window, so the content under the frame does not cover
		// it.
		mVideoView.setZOrderOnTop( true ); 
		mVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion ( MediaPlayer mp ) {
				internalStop();
			} 
		} );

		// The returned value tells VideoView whether the error was handled: true after a retry
		// starts, false when retries are used up or the retry threw.
		mVideoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError ( MediaPlayer mp, int what, int extra ) {

				String videoErrorKey = "NO_INFO";
				switch ( what ) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					videoErrorKey = "MEDIA_ERROR_SERVER_DIED";
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					videoErrorKey = "MEDIA_ERROR_UNKNOWN";
					break;
				default:
				}

				String extraErrorKey = "NO_INFO";
				switch ( extra ) {
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					extraErrorKey = "MEDIA_ERROR_UNSUPPORTED";
					break;
				case MediaPlayer.MEDIA_ERROR_IO:
					extraErrorKey = "MEDIA_ERROR_IO";
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					extraErrorKey = "MEDIA_ERROR_MALFORMED";
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					extraErrorKey = "MEDIA_ERROR_TIMED_OUT";
					break;
				default:
				}
				NuoLog.reportError(String.format("Playback error: %s(%d) - %s(%d) - Play-attempt %d\n", 
						videoErrorKey, what, 
						extraErrorKey, extra,
						mPlayAttempts ), null );

				return internalReattemptPlay();
			}
		} );

		mVideoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mProgressBar.hide();

				// Reapplies UI_FLAGS to the frame and the view once the video is ready to play.
				mMainFrame.setSystemUiVisibility(UI_FLAGS);
				mVideoView.setSystemUiVisibility(UI_FLAGS);
			}
		});

		mVideoView.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				if( event.getAction() == KeyEvent.ACTION_DOWN ) {
					// Only the down event of back is consumed; other keys and the up event keep
					// their default handling.
					if( keyCode == KeyEvent.KEYCODE_BACK ) {
						internalStop();
						return true;
					}
				}

				return false;
			}
		} );

		mController = new MediaController( mMainFrame.getContext() );
		mVideoView.setMediaController( mController );
		mController.setVisibility( View.INVISIBLE );
		mController.setSystemUiVisibility( UI_FLAGS );

		// Spinner shown while buffering; back pressed on it is forwarded to the video view as a
		// back key-down, so it stops playback just like back on the view.
		mProgressBar = new ProgressDialog(mVideoView.getContext()) {
			public void onBackPressed() {
				KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				mVideoView.dispatchKeyEvent(ev);
			}

			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.setMessage("Buffering Video");
				this.setIndeterminate(true);
				this.setProgressNumberFormat("");
				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind
				// it.
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			}
			@Override
			public void onWindowFocusChanged(boolean hasFocus)
			{
				super.onWindowFocusChanged(hasFocus);
			}
			public void show()
			{
				super.show();
			}
		};

		// The frame goes into the activity first and the video view into the frame; both fill
		// their parent and are centred.
		mActivity.addContentView( mMainFrame, full );
		mMainFrame.addView( mVideoView, full );
		mMainFrame.setSystemUiVisibility( UI_FLAGS );
		mVideoView.setSystemUiVisibility( UI_FLAGS );

		// A new player starts stopped and hidden, and this call also reports onPlaybackFinished to
		// native code.
		internalStop();
	}
}
