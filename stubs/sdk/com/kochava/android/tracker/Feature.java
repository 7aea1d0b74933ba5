// Stand-in for Kochava's tracker (ad attribution), which cannot be had here: it only logs its events.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Feature {

	public Feature(Context context, HashMap<String, Object> dataMap) {
		Log.d("Kochava", "init " + dataMap.get("kochava_app_id"));
	}

	public static void enableDebug(boolean debug) {
	}

	public static void setErrorDebug(boolean debug) {
	}

	public void event(String name, String value) {
		Log.d("Kochava", "event " + name + " " + value);
	}
}
