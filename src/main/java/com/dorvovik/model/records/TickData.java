/*
 * Mutable quote record for one symbol, with prices held as strings; clone copies each field and
 * gives the copy its own Date object.
 */
package com.dorvovik.model.records;

import java.util.Date;

public class TickData {
	public String symbol;
	public String bid;
	public String ask;
	public String max;
	public String min;
	public int direction;
	public Date lastUpdate;

	@Override
	public TickData clone() {
		TickData td = new TickData();
		td.symbol = symbol;
		td.bid = bid;
		td.ask = ask;
		td.max = max;
		td.min = min;
		td.direction = direction;
		td.lastUpdate = lastUpdate == null ? null : new Date(lastUpdate.getTime());
		return td;
	}
}
