/*
 * Carries history events as a BaseMessage of type ERROR or READY, with an optional error text.
 */
package com.dorvovik.model.messages;

import android.os.Message;

public class HistoryMessage extends BaseMessage {

	
	public final static int ERROR =		1;
	public final static int READY =		2;

	public HistoryMessage(int cmd) {
		super(cmd);
	}
	
	public HistoryMessage(Message msg) {
		super(msg);
	}

	// for ERROR
	public void setError(String value) {
		getData().putString("error", value);
	}

	public String getError() {
		return getData().getString("error");
	}

}
