/*
 * Immutable holder of one saved login: username, password and server name, set once in the
 * constructor and read through getters.
 */
package com.dorvovik.model.records;

public class AccountInfo {
	private String mUsername;
	private String mPassword;
	private String mServer;

	public AccountInfo(String username, String password, String server) {
		mUsername = username;
		mPassword = password;
		mServer = server;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getServer() {
		return mServer;
	}
}
