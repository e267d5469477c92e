/*
 * Stub VoIP client whose constructor and static onCreate accept an activity and context but do
 * nothing.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;

public class NuoVoIPClientAgora {


	public NuoVoIPClientAgora(Activity activity, Context context) {
		//noop
	}


	public static void onCreate(Activity activity) {
		//noop
	}

}


// ==================================== END OF FILE =============================================
