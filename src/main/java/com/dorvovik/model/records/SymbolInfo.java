/*
 * Holds one trading symbol's settings. AggregativeTradeRecord.UpdateProfit reads contractSize,
 * tickValue and tickSize from it to scale profit. The constructor zeroes the numbers, empties the
 * strings and leaves conv1 and conv2 null.
 */
package com.dorvovik.model.records;

public class SymbolInfo {

	public int orderBy;
	public String symbol;
	public String desc;
	public double contractSize;
	public String depositCurrency;
	public int groupId;
	public int digits;
	public int color;
	public int execMode;
	public double tickValue;
	public double tickSize;
	public int stopsLevel;
	public double lotMin;
	public double lotMax;
	public double lotStep;
	public int tradeMode;
	public int profitMode;
	public Conversion conv1;
	public Conversion conv2;
	
	
	public SymbolInfo() {
		orderBy = 0;
		symbol = "";
		desc = "";
		groupId = 0;
		digits = 0;
		tradeMode = 0;
		profitMode = 0;
		contractSize = 0.;
		tickValue = 0.;
		tickSize = 0.;
		stopsLevel = 0;
		color = 0;
		execMode = 0;
		lotMin = 0.;
		lotMax = 0.;
		lotStep = 0.;
		conv1 = null;
		conv2 = null;
	}
	
	/**
	 * True only for 3 or 5 digits; 2 or 4, for example, give false.
	 */
	public boolean isExt() {
		return digits == 3 || digits == 5;
	}
}
