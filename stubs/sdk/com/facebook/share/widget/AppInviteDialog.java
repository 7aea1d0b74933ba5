// Stand-in for the Facebook SDK (share, invite, app events), which cannot be had here: it only logs what it is handed.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	public static class Result {
	}

	public AppInviteDialog(Activity activity) {
	}

	public static boolean canShow() {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
	}

	public static void show(Activity activity, AppInviteContent content) {
		Log.d("Facebook", "invite " + content);
	}
}
