/*
 * Carries chart events as a BaseMessage whose type is ERROR, READY or UPDATE, with error text,
 * symbol and range type under fixed bundle keys.
 */
package com.dorvovik.model.messages;

import android.os.Message;

public class ChartMessage extends BaseMessage {

	
	public final static int ERROR =		1;
	public final static int READY =		2;
	public final static int UPDATE =	3;

	public ChartMessage(int cmd) {
		super(cmd);
	}
	
	public ChartMessage(Message msg) {
		super(msg);
	}

	// for ERROR
	public void setError(String value) {
		getData().putString("error", value);
	}

	public String getError() {
		return getData().getString("error");
	}
	// for READY / UPDATE
	public void setSymbol(String value) {
		getData().putString("symbol", value);
	}
	public String getSymbol() {
		return getData().getString("symbol");
	}
	public void setRangeType(int value) {
		getData().putInt("rangeType", value);
	}
	/**
	 * getInt gives 0 when setRangeType was not called, which a reader cannot tell from a real
	 * range type of 0.
	 */
	public int getRangeType() {
		return getData().getInt("rangeType");
	}

}
