/*
 * Opens a link string from any thread by posting the work to the activity given to onCreate, which
 * must run before open is used. open forwards to the single instance, and internalOpen records a
 * breadcrumb. On the UI thread it then normalises the scheme and builds either a send intent for
 * mailto links or a view intent for everything else. It starts that intent through a chooser only
 * when some installed activity can handle it, and reports failures through NuoLog instead of
 * throwing them.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

public class OpenURL
{
	private Activity mActivity = null;
	/**
	 * Set by onCreate and null until then; open detects the null through the NullPointerException
	 * it catches.
	 */
	private static OpenURL mSingleton;
	
	private OpenURL( Activity paramContext ) {
		mActivity = paramContext;
	}
	
	private void internalOpen( final String paramURL ) {
		NuoCrashlytics.addBreadcrumb("OpenURL:" + paramURL);
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Any exception in here, including one from a null paramURL reaching startsWith,
				// is reported instead of escaping the UI thread.
				try {
					String	internalURL = paramURL;
					
					// If the url is missing a protocol, default to http !
					if ( !internalURL.startsWith("http://") &&
						!internalURL.startsWith("https://") &&
						!internalURL.startsWith("market://") &&
						!internalURL.startsWith("mailto:") &&
						!internalURL.startsWith("samsungapps://") &&
			            !internalURL.startsWith("amzn://"))
					{
						internalURL = "http://" + internalURL;
					}

					Intent	intentToHandleUrl;
							
					if ( MailTo.isMailTo(internalURL) ) {
						MailTo mailToUrl = MailTo.parse( internalURL );

						intentToHandleUrl = new Intent (Intent.ACTION_SEND);
						// An empty recipient falls back to a fixed support address, so the mail
						// app always opens with one recipient filled in.
						String address = !"".equals( mailToUrl.getTo() ) ? mailToUrl.getTo() : "support@mail.example";
						intentToHandleUrl.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
						intentToHandleUrl.putExtra(Intent.EXTRA_SUBJECT, mailToUrl.getSubject());
						intentToHandleUrl.setType("plain/text");
					} 
					else {
						intentToHandleUrl = new Intent( Intent.ACTION_VIEW, Uri.parse( internalURL ) );
						intentToHandleUrl.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					}
	
					// resolveActivity returns null when no installed app accepts the intent;
					// starting it anyway would throw ActivityNotFoundException.
					if ( 	intentToHandleUrl.resolveActivity( mActivity.getPackageManager() ) != null	)	{
						mActivity.startActivity( Intent.createChooser( intentToHandleUrl, "" ) );
					}
					else {
						String	actionDescription = intentToHandleUrl.getAction();
						NuoLog.reportError("OpenURL: Failed to handle intent action:" + actionDescription + " with url:[" + paramURL + "] -> internalUrl:[" + internalURL + "]", null);
					}
				}
				catch( Exception e ) {
					NuoLog.reportError("Error opening url:'" + paramURL + "'", e);
				}
			}
		});
	}
	
	public static void	onCreate( Activity paramContext ) {
		mSingleton = new OpenURL( paramContext );
	}
	
	public static void	open( String paramURL ) {
		try {
			mSingleton.internalOpen( paramURL );
		} 
		catch( NullPointerException e ) {
			NuoLog.reportError("Unable to open URL. The singleton member is not initialized.", e);
		}
	}
}
