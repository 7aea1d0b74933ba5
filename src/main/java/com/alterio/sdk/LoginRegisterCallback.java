package com.alterio.sdk;

import com.alterio.sdk.data.UserInfo;

/**
 * Told when a player registers a new account on the account page.
 */
public interface LoginRegisterCallback {
	void registerSuccess(UserInfo userInfo);
}
