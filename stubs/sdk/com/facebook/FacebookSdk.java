// Stand-in for the Facebook SDK (share, invite, app events), which cannot be had here: it only logs what it is handed.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
		Log.d("Facebook", "sdkInitialize " + context.getPackageName());
	}
}
