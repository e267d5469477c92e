package com.ralrovan.nuogameentry;

import android.content.Context;

import java.security.KeyStore;
import java.util.Collections;

/**
 * Checks the app's entries in the Android key store. An entry that can no longer be read, as
 * happens after a lock screen change, is deleted so that it can be made again.
 */
public class NuoKeyStore
{
	private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

	/**
	 * Returns false when the key store itself cannot be opened; this never throws.
	 */
	public static boolean Validate(Context context)
	{
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
			keyStore.load(null);
		} catch (Exception e) {
			NuoLog.reportError("NuoKeyStore: the key store of " + context.getPackageName() + " cannot be opened.", e);
			return false;
		}

		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				try {
					keyStore.getEntry(alias, null);
				} catch (Exception e) {
					NuoLog.reportError("NuoKeyStore: dropping unreadable entry " + alias, e);
					keyStore.deleteEntry(alias);
				}
			}
		} catch (Exception e) {
			NuoLog.reportError("NuoKeyStore: failed to check the key store entries.", e);
			return false;
		}
		return true;
	}
}
