/*
 * Carries events between the model and the screens as a BaseMessage. getType returns one of the
 * codes below, which cover handshake results, command outcomes, profit updates, chart, trade and
 * history events, login navigation and a close request. Extra fields travel under fixed bundle
 * keys, and each setter shares its key with its getter. A reader gets null, or 0 for the chart
 * range type, when the sender skipped the matching setter.
 */
package com.dorvovik.model.messages;

import android.os.Message;

public class ModelMessage extends BaseMessage {

	//SOAP Handshaking
	public final static int GET_SERVER_OK			=0;
	public final static int GET_SERVER_ER			=1;
	public final static int GET_TOKEN_OK			=2;
	public final static int GET_TOKEN_ER			=3;
	public final static int CONNECT_OK				=4;
	public final static int CONNECT_ER				=5;
	// login / retrieval contract
	public final static int CMD_ERROR				=6;
	public final static int CMD_TIMEOUT				=7;
	public final static int CMD_AUTH				=8;
	public final static int CMD_SYMBOLS				=9;
	public final static int CMD_SYMGROUPS			=10;
	public final static int CMD_TRADES_LIST			=11;
	public final static int CMD_TRADE_ADD			=12;
	public final static int CMD_TRADE_DEL			=13;
	public final static int CMD_MARGIN				=14;
	public final static int CMD_READY				=15;
	public final static int CMD_P					=16;
	public final static int CMD_C1					=17;
	public final static int CMD_C2					=18;
	public final static int CMD_C3					=19;

	// updates
	public final static int PROFITS_UPDATED			=20;
	//Chart
	public final static int CHART_ERROR				=21;
	public final static int CHART_READY				=22;
	public final static int CHART_UPDATE			=23;
	//Trade
	public final static int TRADE_ERROR				=24;
	public final static int TRADE_STATUS				=25;
	public final static int TRADE_REPRICE				=26;
	public final static int TRADE_DONE					=27;
	// History
	public final static int HISTORY_ERROR				=28;
	public final static int HISTORY_READY				=29;
	// login screen
	public final static int GO_TO_POSITIONS				=31;
	public final static int CMD_CONNECTION_CANCELED		=30;
	// on back press in settings dialog
	public final static int CLOSE_MAIN_ACTIVITY			=234;

	public ModelMessage(int cmd) {
		super(cmd);
	}
	
	public ModelMessage(Message msg) {
		super(msg);
	}

	// for all kind of errors in error field is an error text
	public void setError(String value) {
		getData().putString("error", value);
	}

	public String getError() {
		return getData().getString("error");
	}

	//NEWS
	public void setNewsBody(String value) {
		getData().putString("newsBody", value);
	}
	public String getNewsBody() {
		return getData().getString("newsBody");
	}
	//CHART
	public void setChartSymbol(String value) {
		getData().putString("chartSymbol", value);
	}
	public String getChartSymbol() {
		return getData().getString("chartSymbol");
	}
	public void setChartRangeType(int value) {
		getData().putInt("chartRangeType", value);
	}
	public int getChartRangeType() {
		return getData().getInt("chartRangeType");
	}
	
	//TRADE
	public void setTradeMessage(String value) {
		getData().putString("tradeMessage", value);
	}
	public String getTradeMessage() {
		return getData().getString("tradeMessage");
	}

}
