/*
 * Mutable bean of the logged-in player's fields, all Strings, filled through setters. Being
 * Serializable, the whole object travels when put in a Bundle. The tests read bindType as "0" for
 * a fresh registration. No equals is defined, so comparisons are by identity.
 */
package com.alterio.sdk.data;

import java.io.Serializable;

/**
 * The logged-in player, as the passport server answered it. Serializable: it travels in a Bundle.
 */
public class UserInfo implements Serializable {
	/**
	 * Fixed value; changing it makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String userName;
	private String userId;
	private String token;
	private String changedPassword;
	private String bindType;
	private String userType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getChangedPassword() {
		return changedPassword;
	}

	public void setChangedPassword(String changedPassword) {
		this.changedPassword = changedPassword;
	}

	public String getBindType() {
		return bindType;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
