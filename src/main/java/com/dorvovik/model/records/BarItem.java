package com.dorvovik.model.records;

import java.util.Date;

/**
 * One price bar; dat defaults to the time the item is created.
 */
public class BarItem {
	/** Date of item */
	public Date dat = new Date();
	/** open price */
	public double open;
	/** low price */
	public double low;
	/** high price */
	public double high;
	/** close price */
	public double close;
	/** item's volume */
	public int volume;
}
