/*
 * Looks up resources of the activity's own package by name and type, and turns a missing entry
 * into a neutral result instead of an exception. getResourceId is the shared step. getIdentifier
 * returns 0 for an unknown name, and the typed getters treat 0 as absent: strings and string
 * arrays come back null and booleans come back false.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.res.Resources;

class ResourceLookup {
	private Activity activity = null;
	private Resources resources = null;

	public ResourceLookup(Activity activity) {
		this.activity = activity;
		this.resources = activity.getResources();
	}

	public final int getResourceId(String paramName, String paramType) {
		int resId = 0;
		try {
			resId = this.resources.getIdentifier(paramName, paramType, this.activity.getPackageName());
		}
		catch (RuntimeException e) {
			// Logs the error and falls back to 0, the same value getIdentifier gives for a name it
			// cannot find, so callers handle both cases alike.
			NuoLog.reportError("Nuo: Failed to find resource - '@" + paramType + "/" + paramName + "' in package '" + activity.getPackageName() + "'", e);
			resId = 0;
		}
		return resId;
	}

	/**
	 * Unlike getResourceId, this swallows lookup errors without logging, so it can probe for
	 * optional resources quietly.
	 */
	public final boolean hasResource(String paramName, String paramType) {
		try {
			if (this.resources.getIdentifier(paramName, paramType, this.activity.getPackageName()) != 0) {
				return true;
			}
		}
		catch (RuntimeException e) {
		}
		return false;
	}
	
	public final String[] getStringArray(String paramName) {
		String[] returnArray;
		int resId = getResourceId(paramName, "array");
		if (resId != 0) {
			returnArray = this.resources.getStringArray(resId);
		}
		else {
			returnArray = null;
		}
		return returnArray;
	}
	
	public final String getString(String paramName) {
		String returnString;
		int resId = getResourceId(paramName, "string");
		if (resId != 0) {
			returnString = this.resources.getString(resId);
		}
		else {
			returnString = null;
		}
		return returnString;
	}
	
	public final boolean getBoolean(String paramName) {
	    boolean value = false;
	    int resId = getResourceId(paramName,"bool");
	    if (resId != 0) {
	    	value = this.resources.getBoolean(resId);
		}
	    return value;
	}
}
