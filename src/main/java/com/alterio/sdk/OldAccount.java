package com.alterio.sdk;

import android.content.Context;

import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.UtilMD5;

/**
 * Earlier versions saved the account under "userName" and "password" in plain text; this moves it
 * to "username" and "pwMD5" once and drops the old keys.
 */
public class OldAccount {

	public static void switchToNew(Context context) {
		String userName = SharedPreferencesUtil.getValue(context, "userName", "");
		String password = SharedPreferencesUtil.getValue(context, "password", "");
		if (!"".equals(userName) && !"".equals(password)) {
			SharedPreferencesUtil.saveValue(context, "username", userName);
			SharedPreferencesUtil.saveValue(context, "pwMD5", UtilMD5.getMD5(password));
		}
		SharedPreferencesUtil.removeValue(context, "userName");
		SharedPreferencesUtil.removeValue(context, "password");
	}
}
