package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Makes the password of the game's secure store once per install: 32 random bytes, kept in the
 * app's private preferences.
 */
public class NuoSecureStorePassword
{
	private static final String PREFERENCES_NAME = "NuoSecureStorePassword";
	private static final String PREF_PASSWORD = "password";

	public static void onCreate(Activity activity)
	{
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences.contains(PREF_PASSWORD)) {
			return;
		}

		byte[] password = new byte[32];
		new SecureRandom().nextBytes(password);
		preferences.edit().putString(PREF_PASSWORD, Base64.encodeToString(password, Base64.NO_WRAP)).commit();
	}
}
