/*
 * Carries binary server events between threads as a BaseMessage. Each event has one of six type
 * codes, plus an error text or an argument array stored under fixed bundle keys.
 */
package com.dorvovik.model.messages;

import android.os.Message;

public class BinaryDorvovikServerMessage extends BaseMessage {
	
	public final static int CONNECT_OK =		0;
	public final static int CONNECT_ER =		1;
	public final static int OUT_COMMAND_ER =	2;
	public final static int IN_COMMAND_OK =		3;
	public final static int IN_COMMAND_ER =		4;
	public final static int TIMEOUT =			5;

	public BinaryDorvovikServerMessage(int type) {
		super(type);
	}
	public BinaryDorvovikServerMessage(Message msg) {
		super(msg);
	}
	
	// for CONNECT_ER/OUT_COMMAND_ER/IN_COMMAND_ER
	public void setError(String value) {
		getData().putString("error", value);
	}
	public String getError() {
		return getData().getString("error");
	}
	
	// for IN_COMMAND_OK
	public void setArgs(String[] value) {
		getData().putStringArray("args", value);
	}
	/**
	 * Returns null when setArgs was never called, since a Bundle gives null for a missing key.
	 */
	public String[] getArgs() {
		return getData().getStringArray("args");
	}

}
