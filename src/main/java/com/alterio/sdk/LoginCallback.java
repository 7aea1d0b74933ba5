package com.alterio.sdk;

import com.alterio.sdk.data.UserInfo;

/**
 * Extends LogoutCallback because AlteRioSDK.logout calls logout() on this same object.
 */
public interface LoginCallback extends LogoutCallback {
	void loginSuccess(UserInfo userInfo);
	void loginFailed();
}
