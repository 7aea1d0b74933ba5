/*
 * Callback interface with a single no-argument logout notification.
 */
package com.alterio.sdk;

public interface LogoutCallback {
	void logout();
}
