/*
 * Plain data for one trade row: order and login numbers, symbol, open and close times, and prices
 * both as doubles and as strings. It also holds volume, profit, storage, commission, sl, tp,
 * comment, row type and activation.
 */
package com.dorvovik.model.records;

import java.util.Date;

public class TradeRecord {
	  public int order;
	  public int login;
	  public String symbol;
	  public Date open_time;
	  public Date close_time;
	  public String open_price_string;
	  public String close_price_string;
	  public int cmd;
	  public double volume;
	  public double profit;
	  public double storage;
	  public double commission;
	  public double sl;
	  public double tp;
	  public String comment;
	  public int row_type;
	  public double open_price;
	  public double close_price;
	  public int activation;
	  
}
