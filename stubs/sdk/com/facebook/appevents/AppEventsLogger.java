// Stand-in for the Facebook SDK (share, invite, app events), which cannot be had here: it only logs what it is handed.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		StringBuilder params = new StringBuilder();
		for (String key : parameters.keySet()) {
			params.append(' ').append(key).append('=').append(parameters.get(key));
		}
		Log.d("Facebook", "event " + eventName + " " + valueToSum + params);
	}
}
