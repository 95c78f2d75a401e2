/*
 * Carries the results of the server lookup and token steps as a BaseMessage of four type codes.
 * Error text and a result string go under separate bundle keys.
 */
package com.dorvovik.model.messages;

import android.os.Message;

public class SoapDorvovikServerMessage extends BaseMessage {
	
	public final static int GET_SERVER_OK =	0;
	public final static int GET_SERVER_ER =	1;
	public final static int GET_TOKEN_OK =	2;
	public final static int GET_TOKEN_ER =	3;

	public SoapDorvovikServerMessage(int type) {
		super(type);
	}
	public SoapDorvovikServerMessage(Message msg) {
		super(msg);
	}
	
	// for GET_SERVER_ER/GET_TOKEN_ER
	public void setError(String value) {
		getData().putString("error", value);
	}
	public String getError() {
		return getData().getString("error");
	}
	
	// for GET_SERVER_OK/GET_TOKEN_OK/GET_TOKEN_ER
	public void setResult(String value) {
		getData().putString("result", value);
	}
	/**
	 * Returns null when setResult was not called for this message.
	 */
	public String getResult() {
		return getData().getString("result");
	}

}
