/*
 * Describes one step of converting a rate through a currency pair; a null pair means the step is
 * empty.
 */
package com.dorvovik.model.records;

public class Conversion {
	public Conversion() {
		pair = null;
		divide = false;
		constant = false;
		reversePrevious = false;
	}
	public String pair;
	public boolean divide;
	public boolean constant;
	public boolean reversePrevious;
	
	public boolean isEmpty() {
		return pair == null;
	}
	
	/**
	 * Keeps only letters and digits. It then returns characters one to three when divide is set,
	 * else four to six, so EUR/USD gives EUR or USD. A pair too short for its case yields an empty
	 * string.
	 */
	public String profitCurrency()
	{
		String profitCurrency = "";
		String replacedPair = pair.replaceAll("[^a-zA-Z0-9]", "");
		if (divide)
		{
			profitCurrency = replacedPair.length() > 2?replacedPair.substring(0, 3):"";	
		}
		else
		{
			profitCurrency = replacedPair.length()>5?replacedPair.substring(3, 6):"";
		}
		return profitCurrency;
	}
}
