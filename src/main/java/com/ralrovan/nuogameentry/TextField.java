/*
 * Keeps one EditText on top of the activity's content, which native code opens, moves, fills and
 * closes through static methods that forward to a singleton built by onCreate. Every view change
 * is posted with runOnUiThread, so callers may be on any thread. While mIsOpen is true the field
 * reports through keyboardTextEvent: code 0 on open, 1 on each text change, 2 on an editor action
 * and 3 on back. A layout listener reports the keyboard height as a fraction of the screen, and an
 * InputFilter limits characters according to the mode passed to open.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages a text input field laid over the game view inside the activity and
 * reports its text and keyboard events to native code.
 */
public class TextField
{
	private static final boolean LOG_ENABLED = false;
	private Activity mActivity = null;
	private EditText mTextEditField = null;
	private InputMethodManager mKeyboard = null;
	private static TextField mSingleton;
	/**
	 * Installed on the field by its own constructor; each open call switches its mode.
	 */
	private TextFilter mInputFilter = null;

	/**
	 * Gates every event sent to native code; only the end of internalOpen sets it and only
	 * internalClose clears it.
	 */
	private boolean mIsOpen = false;
	/**
	 * Last keyboard height sent, as a fraction of the root view's height, kept so unchanged
	 * layouts are not reported again.
	 */
	private float mHomogeneousKeyboardHeight = 0.0f;
	
	private class TextFilter implements InputFilter
	{
		/**
		 * Empty means no restriction, and isAllowed then accepts every character.
		 */
		private String allowedChars = "";
		private int mode = 0;
		
		TextFilter( EditText field ) {
			field.setFilters( new InputFilter[]{ this });
		}
		
		/**
		 * Modes 1 and 2 load their allowed set and 0 clears it; any other value keeps the previous
		 * set but still stores the mode.
		 */
		public void setMode( int paramType ) {
			switch( paramType ) {
			case 1:
				allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.@-+";
				break;
			case 2:
				allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
				break;
			case 0:
				allowedChars = "";
				break;
			default:
			}

			mode = paramType;
		}
		
		@Override
		public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
			// Accept the input as soon as one of its characters is allowed
			for (int i = start; i < end; i++) {
				if (isAllowed(source.charAt(i)))
					return null;
			}

			// Returning null keeps the inserted text as typed, while "" drops the whole run; in
			// mode 2 a lone "!" is dropped, but a pasted "a!" is kept whole.
			return "";
		}
		
		private boolean isAllowed(char c) {
			if (allowedChars.isEmpty())
				return true;

			// In mode 2 a digit is refused while the field is still empty, so "7" typed first is
			// dropped, while typing "a" then "7" gives "a7".
			if (mode == 2 && mTextEditField.getText().toString().isEmpty() && c >= '0' && c <= '9')
				return false;
			
			for (int i = 0; i < allowedChars.length(); i++)
				if (allowedChars.charAt(i) == c)
					return true;

			return false;
		}
	};
	
	// == NATIVE CODE =================================================================================

	public static native void	keyboardTextEvent( int paramEvent, String paramText );
	public static native void	keyboardHeight( float paramHeight );

	// == OBJECT CODE =================================================================================

	private TextField( Activity paramContext ) {
		mActivity = paramContext;

		mTextEditField = new EditText( mActivity.getApplicationContext() ) {
			@Override
			public boolean onKeyPreIme( int keyCode, KeyEvent event ) {
				// Detect when the back button is pressed
				if ( (event.getKeyCode() == KeyEvent.KEYCODE_BACK )  && mIsOpen ) {
					// Report the exit when back is pressed
					keyboardTextEvent( 3, mTextEditField.getText().toString());

					// Consume the event so the text field is not closed when back is pressed
					return true;
				} else {
					return super.dispatchKeyEvent( event );
				}
			}
		};

		mKeyboard = (InputMethodManager) mActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
		
		ViewGroup.LayoutParams	params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Adds the field above the existing content at wrap-content size; open later sets its
		// position and minimum size.
		mActivity.addContentView( mTextEditField, params );
		
		// Starts the field hidden, disabled and empty, with mIsOpen false, so nothing is reported
		// yet.
		internalClose();

		
		// TEXT CHANGED EVENT
		mTextEditField.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// When opening from the closed state, the setText calls in internalOpen fire this
				// listener but report nothing, because mIsOpen is set only after them.
				if( mIsOpen ) {
					keyboardTextEvent( 1, mTextEditField.getText().toString() );
				}
			}

			@Override
			public void afterTextChanged( Editable s ) {
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
			}
		});

		// KEYBOARD EVENT LISTENER
		TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()	{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				// The event that fires is an action, not a key
				if( mIsOpen) {
					keyboardTextEvent( 2, mTextEditField.getText().toString());
				}
				
				// Returning false lets TextView apply its default handling for the action after
				// native code has been told.
				return false;
			}
		};

		mTextEditField.setOnEditorActionListener( editorActionListener );
		mInputFilter = new TextFilter( mTextEditField );

		final View decorView = mActivity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if( !mIsOpen ) {
					return;
				}

			    // Determine the displacement as a ratio
			    Rect r = new Rect();
			    decorView.getWindowVisibleDisplayFrame(r);
			    float height = decorView.getRootView().getHeight();
			    // Fraction of the root height not covered by the visible frame; a 2000 px root
			    // with a visible frame 1200 px tall gives (2000 - 1200) / 2000 = 0.4.
			    float keyboardHeight = (height - (r.bottom - r.top))/height;
			    
			    // Global layout fires often, so only a changed value is passed to native code.
			    if( keyboardHeight != mHomogeneousKeyboardHeight ) {
				    mHomogeneousKeyboardHeight = keyboardHeight;
					TextField.keyboardHeight( mHomogeneousKeyboardHeight );
			    }
			}
		});
	}

	private void  internalClose() {
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if( mTextEditField != null ) {
					 mTextEditField.setVisibility( View.INVISIBLE );
					 mTextEditField.setEnabled( false );
					 // Clearing the text fires the watcher while mIsOpen is still true, so an open
					 // field sends one last code 1 event with empty text before the flag drops.
					 mTextEditField.setText( "" );
					 mIsOpen = false;
				}
			}
		});
	}

	private void  internalOnPause() {
		// Pausing closes the field, so a keyboard session does not carry over into the background.
		internalClose();
	}
	
	private void  internalOnResume() {		
		// Acts only when the field is still visible. The task first runs after 500 ms and cancels
		// its own timer, so the 10000 ms period never repeats it, and the daemon timer does not
		// keep the process alive.
		if( mTextEditField.getVisibility() == View.VISIBLE ) {
			// Show the keyboard again shortly after resuming
			final Timer timer = new Timer( true );
			
			timer.schedule( new TimerTask() {
				@Override
				public void run() {
					mActivity.runOnUiThread( new Runnable() {
						@Override
						public void run() {
							// showSoftInput is a view call, which is why it hops from the timer's
							// thread back to the UI thread.
							mKeyboard.showSoftInput( mTextEditField, 0 );
							timer.cancel();
							timer.purge();
						}
					});
				}
			}, 500, 10000); // Create the timed event
		}
	}

	private void internalOpen( final String text, final int posX, final int posY, final int width, final int height, final int mode, final boolean hidden ) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int inputTypeFlags = 0;
				final int NO_SUGGESTIONS = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

				// Modes 0 and 2 turn hidden into password input and mode 1 asks for an email
				// keyboard. Any other mode leaves the filter's previous mode and sets only the
				// no-suggestions flag, without a text class.
				switch (mode) {
				case 1:
					inputTypeFlags = NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					mInputFilter.setMode( 1 );
					break;
					
				case 2: 
					inputTypeFlags = NO_SUGGESTIONS | (hidden ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
					mInputFilter.setMode( 2 );
					break;
					
				case 0:
					inputTypeFlags = NO_SUGGESTIONS | (hidden ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
					mInputFilter.setMode( 0 );
					break;

				default:
					inputTypeFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					break;
				}

				mTextEditField.setText( text );
				mTextEditField.setInputType( inputTypeFlags );
				// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with a
				// full-screen editor in landscape.
				mTextEditField.setImeOptions( mTextEditField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI );
				mTextEditField.setText( text);
				mTextEditField.setEnabled( true );
				mTextEditField.setVisibility( View.VISIBLE );
				mTextEditField.setX(posX);
				mTextEditField.setY(posY);	
				mTextEditField.setMinimumWidth( width );
				// Width is fixed by an equal minimum and maximum, while height only gets a
				// minimum.
				mTextEditField.setMaxWidth( width );
				mTextEditField.setMinimumHeight( height );
				mTextEditField.setTextColor( Color.WHITE );
				mTextEditField.setBackgroundColor( Color.TRANSPARENT );


				// Hide the cursor
				// ==============================
				try
			    {
			        // mCursorDrawableRes is a private TextView field reached through reflection;
			        // if the lookup or the write throws, the catch below keeps the default cursor
			        // and opening continues.
			        final Field f_cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			        f_cursorDrawableRes.setAccessible(true);
			        f_cursorDrawableRes.set(mTextEditField, 0); // Sets the cursor resource ID to 0 (@null)
			    }
			    catch (Exception e)
			    {
			    		// Do nothing
			    }
				// ==============================
				
				// FORCE THE KEYBOARD
				mKeyboard.showSoftInput( mTextEditField, 0 );			

				mTextEditField.requestFocus();
				// Selecting everything lets the first keystroke replace the initial text.
				mTextEditField.selectAll();
				
				// Reports code 0 with the starting text before mIsOpen allows any further events.
				keyboardTextEvent( 0, text );
				
				// Allow the the text field to be terminated
				mIsOpen = true;
			}
		});
	}
	
	private void internalSetPosition( final int posX, final int posY, final int width, final int height ) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unlike open, this clears padding and leaves the maximum width as it was.
				mTextEditField.setPadding( 0, 0, 0, 0 );
				mTextEditField.setX( posX );
				mTextEditField.setY( posY );	
				mTextEditField.setMinimumWidth( width );
				mTextEditField.setMinimumHeight( height );
			}
		});
	}

	private void internalSetText( final String text ) {
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// If the field is open, the watcher passes this text to native code as a code 1
				// event; while closed it is stored without a report.
				mTextEditField.setText( text );
			}
		});
	}
	
	// == LIFECYCLE ===================================================================================
	
	public static void	onCreate( Activity paramContext ) {
		// Must run before any other static method; each of them catches the NullPointerException
		// of a missing singleton and reports it instead.
		mSingleton = new TextField( paramContext );
	}

	public static void	onPause( ) {
		try {
			mSingleton.internalOnPause();
		} catch( NullPointerException e ) {
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}

	public static void	onResume( ) {
		try {
			mSingleton.internalOnResume();
		} catch( NullPointerException e ) {
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	
	// == REQUEST FOR JAVA ============================================================================
	
	public static void	close( ) {
		try {
			mSingleton.internalClose();
		} catch( NullPointerException e ) {
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}

	public static void	open( String initialString, int posX, int posY, int width, int height, int mode, boolean hidden ) {
		try {
			mSingleton.internalOpen( initialString, posX, posY, width, height, mode, hidden );
		} catch( NullPointerException e ) {
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}
	
	public static void	setPosition( int posX, int posY, int width, int height ) {
		try {
			mSingleton.internalSetPosition( posX, posY, width, height );
		} catch( NullPointerException e ) {
			NuoLog.reportError("Uninitialized singleton member.", e);
		}
	}

	public static void	setText( String initialString ) {
		try {
			mSingleton.internalSetText( initialString );
		} catch( NullPointerException e ) {
			NuoLog.reportError("Uninitialized singleton member.", e );
		}
	}
}
