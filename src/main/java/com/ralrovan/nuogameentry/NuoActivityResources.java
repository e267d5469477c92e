/*
 * Keeps one static ResourceLookup behind static getters, each giving a fallback (false, 0 or null)
 * before startup has run or after shutdown clears it.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

public class NuoActivityResources {
	
	/** Singleton instance */
	private static ResourceLookup singleton = null;
	
	public static final boolean getBoolean(String _key) { return (singleton == null ? false : singleton.getBoolean(_key)); }
	public static final int getIdentifier(String _name, String _defType) { return (singleton == null ? 0 : singleton.getResourceId(_name, _defType)); };
	public static final String getString(String _key) {
		return (singleton == null ? null : singleton.getString(_key));
	}
	
	public static final String [] getStringArray(String _key) {
		return (singleton == null ? null : singleton.getStringArray(_key));
	}
	
	public static final boolean hasIdentifier(String _name, String _defType) { return (singleton == null ? false : singleton.hasResource(_name, _defType)); };
	
	/** Releases the resource lookup */
    public static void shutdown() {
    	singleton = null;
    }

    /** Creates the resource lookup for the given Activity, if not yet created */
    public static void startup(Activity _host) {
    	// Repeated startup calls keep the first host's lookup; a new Activity is only used after
    	// shutdown sets singleton back to null.
    	if(singleton == null)
			singleton = new ResourceLookup(_host);
	}
}
