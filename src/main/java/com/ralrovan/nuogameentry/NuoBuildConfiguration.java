/*
 * Holds build-time constants and resource-driven settings that other classes read as static
 * fields. startup opens NuoActivityResources for the activity and overrides each default only when
 * a resource of the matching name and type exists. It then derives the Google-only feature flags
 * from the chosen storefront; shutdown closes NuoActivityResources again. Because these are plain
 * statics, readers see the defaults until startup has run.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;

public class NuoBuildConfiguration {

	/**
	 * Parsed from the storefront string resource; UNKNOWN marks a string that matches none of the
	 * other constants.
	 */
	public enum Storefront {
		GOOGLE,
		AMAZON,
		GIANT,
		NETEASE,
		NEUNION,
		SAMSUNG,
		NONE,
		UNKNOWN
	}

	/**
	 * Null until startup finds a shared_libraries array, and NuoApplicationJNI loads nothing while
	 * it is null.
	 */
	public static String[] SHARED_LIBRARY_RESOURCES = null;
	public static String[] REQUIRED_PERMISSIONS = null;
	public static Storefront STOREFRONT = Storefront.NONE;
	public static String TRUE_STOREFRONT = "NONE";

	public static final boolean LICENSECHECK = true;
	
	public static final boolean DEV_BUILD = false; 
	
	public static final boolean ENABLE_LICENSE_CHECK = false;

	public static final boolean ENABLE_BILLING = true;
	public static boolean ENABLE_GOOGLE_PLAY_LOGIN = false;
	public static boolean ENABLE_GOOGLE_PLAY_VERSION_CHECK = false;
	public static boolean ENABLE_GOOGLE_DOWNLOAD = false;
	public static boolean ENABLE_FCM = false;

	public static boolean IS_DISTRIBUTION = false;
	public static boolean INSTALL_ASSETS = false;

	public static String gcm_app_id = "";
	public static String adjust_app_id = "";
	
	/**
	 * Defaults from this module's R class; startup replaces each with the id NuoActivityResources
	 * resolves for the same name and type.
	 */
	public static int app_icon = R.drawable.app_icon;
	public static int splash_background = R.layout.splash_background;
	public static int system_icon = R.drawable.system_icon;	

	public static void shutdown() {
		NuoActivityResources.shutdown();
	}
	
	public static void startup(Activity activity) {
		// Must come first, because every lookup below queries the resources it opens.
		NuoActivityResources.startup(activity);
		
		if (NuoActivityResources.hasIdentifier("app_icon", "drawable")) {
			app_icon = NuoActivityResources.getIdentifier("app_icon", "drawable");
		}

		if (NuoActivityResources.hasIdentifier("splash_background", "layout")) {
			splash_background = NuoActivityResources.getIdentifier("splash_background", "layout");
		}

		if (NuoActivityResources.hasIdentifier("system_icon", "drawable")) {
			system_icon = NuoActivityResources.getIdentifier("system_icon", "drawable");
		}

		if (NuoActivityResources.hasIdentifier("gcm_app_id", "string")) {
			gcm_app_id = NuoActivityResources.getString("gcm_app_id");
		}

		if (NuoActivityResources.hasIdentifier("adjust_app_id", "string")) {
			adjust_app_id = NuoActivityResources.getString("adjust_app_id");
		}

		if (NuoActivityResources.hasIdentifier("DIST", "bool")) {
			IS_DISTRIBUTION = NuoActivityResources.getBoolean("DIST");
		}

		if (NuoActivityResources.hasIdentifier("INSTALL_ASSETS", "bool")) {
			INSTALL_ASSETS = NuoActivityResources.getBoolean("INSTALL_ASSETS");
		}

		if (NuoActivityResources.hasIdentifier("shared_libraries", "array")) {
			SHARED_LIBRARY_RESOURCES = NuoActivityResources.getStringArray("shared_libraries");
		}
		
		if (NuoActivityResources.hasIdentifier("required_permissions", "array")) {
			REQUIRED_PERMISSIONS = NuoActivityResources.getStringArray("required_permissions");
		}	
		
		// Matching is exact and case-sensitive, so "google" becomes UNKNOWN, while a missing
		// resource or a null string leaves STOREFRONT at its previous value (NONE on first run).
		if (NuoActivityResources.hasIdentifier("storefront", "string")) {
			String storefront = NuoActivityResources.getString("storefront");
			if (storefront != null) {
				if (storefront.equals("GOOGLE")) {
					STOREFRONT = Storefront.GOOGLE;
				} else if (storefront.equals("AMAZON")) {
					STOREFRONT = Storefront.AMAZON;
				} else if (storefront.equals("GIANT")) {
					STOREFRONT = Storefront.GIANT;
				} else if (storefront.equals("NETEASE")) {
					STOREFRONT = Storefront.NETEASE;
				} else if (storefront.equals("NEUNION")) {
					STOREFRONT = Storefront.NEUNION;
				} else if (storefront.equals("SAMSUNG")) {
					STOREFRONT = Storefront.SAMSUNG;
				} else if (storefront.equals("NONE")) {
					STOREFRONT = Storefront.NONE;			
				} else {
					STOREFRONT = Storefront.UNKNOWN;
				}				
			}
		}
		// Derived after parsing so they follow the storefront; e.g. storefront GOOGLE with DIST
		// false turns login, version check and FCM on but Google download off, because download
		// also needs a distribution build.
		ENABLE_GOOGLE_PLAY_LOGIN = STOREFRONT == Storefront.GOOGLE;
		ENABLE_GOOGLE_PLAY_VERSION_CHECK = STOREFRONT == Storefront.GOOGLE;
		ENABLE_GOOGLE_DOWNLOAD = STOREFRONT == Storefront.GOOGLE ? IS_DISTRIBUTION : false;
		ENABLE_FCM = STOREFRONT == Storefront.GOOGLE;
		// Set to "NONE" whatever storefront was parsed.
		TRUE_STOREFRONT = "NONE";
	}
}
