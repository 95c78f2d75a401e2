/*
 * Carries trade events as a BaseMessage of type ERROR, STATUS, REPRICE or DONE, with error and
 * message texts in the bundle.
 */
package com.dorvovik.model.messages;

import android.os.Message;

public class TradeMessage extends BaseMessage {

	
	/**
	 * Codes start at 1, so a type of 0 matches none of these constants.
	 */
	public final static int ERROR =		1;
	public final static int STATUS =	2;
	public final static int REPRICE =	3;
	public final static int DONE =		4;

	public TradeMessage(int cmd) {
		super(cmd);
	}
	
	public TradeMessage(Message msg) {
		super(msg);
	}

	// for ERROR
	public void setError(String value) {
		getData().putString("error", value);
	}

	public String getError() {
		return getData().getString("error");
	}
	// for ERROR / STATUS
	public void setMessage(String value) {
		getData().putString("message", value);
	}
	public String getMessage() {
		return getData().getString("message");
	}

}
