/*
 * Exposes a static interface over one shared instance that holds WebViewHolder objects keyed by
 * integer id. startup creates that instance, and until then, or after shutdown, every per-id
 * method returns a default (-1, false or null) or does nothing. An unknown id has the same effect.
 * createWebView adds a holder attached to the main FrameLayout, and destroyWebView or shutdown
 * detach holders through destroy.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Set;

public class NuoWebViewManager
{
	/**
	 * Null before startup and after shutdown; every static method except shutdown checks it first.
	 */
	private static NuoWebViewManager SINGLETON = null;
	
	/**
	 * Raw map from the Integer id reported by each holder to that holder.
	 */
	private HashMap		mWebViews = null;
	private Activity	mActivity = null;
	private FrameLayout	mMainView = null;
	
	public NuoWebViewManager( Activity activity, FrameLayout mainView )
	{
		mWebViews = new HashMap();
		mActivity = activity;
		mMainView = mainView;
	}
	
	/**
	 * Each accessor below follows this pattern: find the instance, look up the id, and fall back
	 * to a default if either is missing.
	 */
	public static boolean canBack( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				return webView.canGoBackState();
			}
		}
		return false;
	}
	
	public static boolean canForward( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				return webView.canGoForwardState();
			}
		}
		return false;
	}
	
	/**
	 * Allocates an internal web view and returns the id AFTER putting it into the hashmap 
	 * @return the id of the new web view, or -1 if the manager is not started
	 */
	public static int createWebView()
	{
		// -1 tells the caller that no view was created because the manager is not started.
		int retVal = -1;
		
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = new WebViewHolder( SINGLETON.mActivity, SINGLETON.mMainView );
			// Keyed by the holder's own id, which is also what the caller gets back.
			SINGLETON.mWebViews.put( webView.getId(), webView );
			retVal = webView.getId();
		}
		return retVal;
	}
	
	public static void destroyWebView( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				// The view is detached from the main view before its map entry is dropped.
				webView.destroy( SINGLETON.mMainView );
				SINGLETON.mWebViews.remove( id );
			}
		}
	}
	
	public static int [] getDimensions( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				// Returns the holder's rectangle array, or null for an unknown id.
				return webView.getRect();
			}
		}
		return null;
	}
	
	public static String getTitle( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				return webView.getTitle();
			}
		}
		return null;
	}
	
	public static String getURL( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				return webView.getUrl();
			}
		}
		return null;
	}
	
	public static void goBack( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.goBack();
			}
		}
	}
	
	public static void goForward( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.goForward();
			}
		}
	}
	
	public static boolean isLoading( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				return webView.isLoading();
			}
		}
		return false;
	}
	
	public static void refresh( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.reload();
			}
		}
	}
	
	public static void setAlpha( int id, float alpha )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.setAlpha( alpha );
			}
		}
	}
	
	public static void setSize( int id, int width, int height )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.setSize( width, height );
			}
		}
	}
		
	public static void setTranslation( int id, int x, int y )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.setTranslation( x, y );
			}
		}
	}
	
	public static void setURL( int id, String url )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.loadUrl(url);
			}
		}
	}
	
	public static void setVisible( int id, boolean isVisible )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.setVisible( isVisible );
			}
		}
	}
	
	/**
	 * Must follow startup, because SINGLETON is dereferenced without a check. Afterwards every
	 * static method returns its default.
	 */
	public static void shutdown()
	{
		SINGLETON.destructor();
		
		SINGLETON = null;
	}
	
	public static void startup( Activity activity, FrameLayout mainView )
	{
		// Creates the instance every static method consults; a later call replaces it.
		SINGLETON = new NuoWebViewManager( activity, mainView );
	}

	public static void stop( int id )
	{
		if ( null != SINGLETON && null != SINGLETON.mWebViews )
		{
			WebViewHolder webView = (WebViewHolder) SINGLETON.mWebViews.get( id );
			if ( null != webView )
			{
				webView.stopLoading();
			}
		}
	}

	/**
	 * Destroys every held view against the main view, then drops the map and view references.
	 */
	public void destructor()
	{
        // The cast is needed because the map is raw; holders are not removed while iterating.
        for (int id : (Set<Integer>)mWebViews.keySet())
        {
        	WebViewHolder webView = (WebViewHolder) mWebViews.get( id );
    		if( null != webView )
    		{
    			webView.destroy( mMainView );
    		}
        }
        
        // With the map gone, this instance's lookups fall through to the defaults.
        mWebViews = null;
        mMainView = null;
	}
}

// ==================================== END OF FILE =============================================
