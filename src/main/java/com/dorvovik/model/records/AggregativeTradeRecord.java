/*
 * Sums one symbol's open positions into volume-weighted average open prices and computes their
 * floating profit from the latest quotes. Callers fill buy_prices and sell_prices through
 * PutOpenBuyPrice and PutOpenSellPrice. They then call CalculateWeightedPriceAverage to set
 * avg_open_buy and avg_open_sell, and then UpdateProfit. UpdateProfit reads the current tick and
 * symbol settings from the Model singleton's symbols box and applies conv1 and conv2 through
 * getConversionRate. AskPrice and BidPrice keep the last quotes used, so a call with unchanged
 * quotes skips the work.
 */
package com.dorvovik.model.records;

import android.util.Log;

import com.dorvovik.model.Model;

import java.util.HashMap;
import java.util.Map;

public class AggregativeTradeRecord {
	public String symbol;
	public double profit = 0.;
	public double vol_sell = 0.;
	public double vol_buy = 0.;
	public double commission = 0.;
	public double swap = 0.;
	public int buy_orders_count = 0;
	public int sell_orders_count = 0;
	
	public double avg_open_sell = 0;
	public double avg_open_buy = 0;
	
	//to make clear which average prices should be presented
	public static int Instant = 1;
	public static int Pending = 2;
	public int type;
	
	// for change profit calculation
	public int digits = 0;
	public int profit_mode = 0;
	public Conversion conv1 = null;
	public Conversion conv2 = null;
	
	// for fast request
	public Double AskPrice = 0.;
	public Double BidPrice = 0.;
	// for sell 
	public Map<Double,Double> sell_prices = new HashMap<Double,Double>();
	// for buy
	public Map<Double,Double> buy_prices = new HashMap<Double,Double>();
	
	public double avg_close_sell;
	public double avg_close_buy;
	
	/**
	 * Adds the volume to the entry for an exact price, so fills at one price merge. For example,
	 * (1.10, 2) then (1.10, 3) leaves one key 1.10 with volume 5. Keys are compared by Double
	 * equality, so prices that differ even slightly stay separate.
	 */
	public void PutOpenBuyPrice(double price,double volume)
	{
		Double dPrice = new Double(price);
		if(buy_prices.containsKey(dPrice))
		{
			Double volume_entry = buy_prices.get(dPrice);
			volume_entry+=volume;
			buy_prices.put(dPrice,volume_entry);
		}
		else
		{
			buy_prices.put(dPrice, volume);
		}
	}
	
	public void PutOpenSellPrice(double price,double volume)
	{
		Double dPrice = new Double(price);
		if(sell_prices.containsKey(dPrice))
		{
			Double volume_entry = sell_prices.get(dPrice);
			volume_entry+=volume;
			sell_prices.put(dPrice,volume_entry);
		}
		else
		{
			sell_prices.put(dPrice, volume);
		}
	}
	
	/**
	 * Must run after all prices are put and before UpdateProfit, which reads avg_open_buy and
	 * avg_open_sell.
	 */
	public void CalculateWeightedPriceAverage()
	{
		CalculateSellWeightedAverage();
		CalculateBuyWeightedAverage();
	}
	
	
	/**
	 * Computes sum(price*volume)/sum(volume) over sell_prices. For example, 1.10 x 2 and 1.20 x 3
	 * give (2.2+3.6)/5 = 1.16. With no entries or a zero total volume the average is 0.
	 */
	private void CalculateSellWeightedAverage()
	{
		double priceM[] = new double[sell_prices.size()];		
		double av_sum = 0;
		double vol_sum = 0;
		Double prices[] = new Double[sell_prices.size()];
		prices = sell_prices.keySet().toArray(prices);
		for(int i=0;i<sell_prices.size();i++)
		{
			priceM[i] = prices[i]*sell_prices.get(prices[i]);
			av_sum+=priceM[i];
			vol_sum+=sell_prices.get(prices[i]);
		}
		avg_open_sell = vol_sum!=0?av_sum/vol_sum:0.;
	}
	
	/**
	 * Applies the same weighting as the sell side to buy_prices and stores it in avg_open_buy.
	 */
	private void CalculateBuyWeightedAverage()
	{
		double priceM[] = new double[buy_prices.size()];		
		double av_sum = 0;
		double vol_sum = 0;
		Double prices[] = new Double[buy_prices.size()];
		prices = buy_prices.keySet().toArray(prices);
		for(int i=0;i<buy_prices.size();i++)
		{
			priceM[i] = prices[i]*buy_prices.get(prices[i]);
			av_sum+=priceM[i];
			vol_sum+=buy_prices.get(prices[i]);
		}
		avg_open_buy = vol_sum!=0?av_sum/vol_sum:0.;
	}
	
	public void UpdateProfit()
	{
		TickData td = Model.instance().getSymbolsBox().getPrice(symbol);
		SymbolInfo si = Model.instance().getSymbolsBox().getSymbol(symbol);
		double closeBidPriceDouble =  Double.parseDouble(td.bid);
		double closeAskPriceDouble = Double.parseDouble(td.ask);
		// Recalculates only when the quotes differ from the stored ones. It also skips when the
		// bid is unchanged and vol_sell is 0, or the ask is unchanged and vol_buy is 0. The stored
		// quotes start at 0, so a first call with nonzero quotes normally proceeds.
		if( !((closeBidPriceDouble == BidPrice && vol_sell==0)||(closeAskPriceDouble == AskPrice && vol_buy==0))&&!(closeBidPriceDouble==BidPrice&&closeAskPriceDouble==AskPrice))
		{
			// Stores the new quotes before getConversionRate runs, because its reversePrevious
			// branches divide by BidPrice or AskPrice.
			AskPrice = closeAskPriceDouble;
			BidPrice = closeBidPriceDouble;
			double profit1 =0.;
			double profit2 =0.;
			double contract = si.contractSize;

			double buyConversion = getConversionRate(true);
			double sellConversion = getConversionRate(false);
			// Buy volume is valued at the bid and sell volume at the ask. For example,
			// avg_open_buy 1.1000 and bid 1.1050 give 0.0050 per unit of volume.
			double bidMinusAvgBuy = Double.parseDouble(td.bid)-avg_open_buy;
			double avgSellMinusAsk = avg_open_sell-Double.parseDouble(td.ask);
	
			// Modes 0 and 1 scale by contract size: vol_buy 2, difference 0.005, conversion 1 and
			// contract 100000 give a profit of 1000. Mode 2 scales by tickValue/tickSize instead,
			// and any other mode leaves profit unchanged.
			switch(profit_mode)
			{
				case(0):
				case(1):
					profit1 = vol_buy*bidMinusAvgBuy*buyConversion;
					profit2 = vol_sell*avgSellMinusAsk*sellConversion;
					profit = (profit1+profit2)*contract;
					break;
				case(2):
					profit = (si.tickValue/si.tickSize)*(vol_buy*bidMinusAvgBuy*buyConversion+vol_sell*avgSellMinusAsk*sellConversion);
					break;
			}
			Log.d("","profit");
		}
	}
	
	/**
	 * Starts at 1 and returns 1 when conv1 is null or constant; conv2 is read only inside the
	 * conv1 branch. A buy uses the pair's bid and a sell its ask. divide inverts the rate, so 1.25
	 * becomes 0.8, and reversePrevious first divides by this record's own stored quote.
	 */
	private double getConversionRate(boolean isBuy) {
		double profitRate = 1;
		
		if (conv1 != null && !conv1.constant) {
			TickData tick = Model.instance().getSymbolsBox().getPrice(conv1.pair);
			double rate = isBuy ? Double.parseDouble(tick.bid) :
				Double.parseDouble(tick.ask);
			if (!conv1.isEmpty()) {
				if (conv1.reversePrevious) {
					profitRate /= isBuy ? BidPrice : AskPrice;
				}
				
				if (conv1.divide) {
					rate = 1/rate;
				}
				profitRate *= rate;
			}
			
			if (conv2 != null && !conv2.constant && !conv2.isEmpty()) {
				tick = Model.instance().getSymbolsBox().getPrice(conv2.pair);
				rate = isBuy ? Double.parseDouble(tick.bid) :
					Double.parseDouble(tick.ask);

				if (conv2.reversePrevious) {
					profitRate /= isBuy ? BidPrice : AskPrice;
				}
				if (conv2.divide) {
					rate = 1/rate;
				}
				profitRate *= rate;
			}
		}
		return profitRate;
	}


	
}
