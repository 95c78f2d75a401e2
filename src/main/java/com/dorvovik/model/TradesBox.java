/*
 * Holds an account's open positions and pending orders in two lists split by command code, along
 * with balance, margin and credit set from outside. Quotes from the shared SymbolsBox drive each
 * trade's profit, computed in points or in money depending on the Model's view settings, and then
 * summary totals of profit and swap. When aggregative view is on and an aggregate map has been
 * supplied, those aggregate records replace the per-trade lists in both recalculation and totals.
 * It also creates and hands out the trade and history sessions.
 */
package com.dorvovik.model;

import android.os.Handler;

import com.dorvovik.model.records.AggregativeTradeRecord;
import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.Conversion;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;
import com.dorvovik.model.records.TradeRecord;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TradesBox {
	
	private double mBalance;
	private double mMargin;
	private double mCredit;
	private Vector<TradeRecord> mOpenItems;
	private Vector<TradeRecord> mPendingItems;
	private SymbolsBox mSymbolsBox;
	private double mSumProfit;
	/**
	 * Sum of swaps each rounded to two decimals; mSumSwapOrig keeps the unrounded sum.
	 */
	private double mSumSwap;
	private double mSumSwapOrig;
	
	private TradeSession mTradeSession;
	private HistorySession mHistorySession;

	/**
	 * When non-null and aggregative view is on, these records replace mOpenItems in profit updates
	 * and summaries.
	 */
	private Map<String, AggregativeTradeRecord> instantAggTrades;
	/**
	 * Only stored and returned here; no calculation in this class reads it.
	 */
	private Map<String, AggregativeTradeRecord> pendingAggTrades;
	
	public TradesBox(SymbolsBox symbolsBox, BinaryDorvovikServerInfo serverInfo, Handler handlerTrade, Handler handlerHistory) {
		mSymbolsBox = symbolsBox;
		mOpenItems = new Vector<TradeRecord>();
		mPendingItems = new Vector<TradeRecord>();
		// Both sessions share the same server info but report through their own handlers.
		mTradeSession = new TradeSession(serverInfo, handlerTrade);
		mHistorySession = new HistorySession(serverInfo, handlerHistory);
	}	
	
	public void setBalance(double value) {
		mBalance = value;		
	}
	
	public double getBalance() {
		return mBalance;		
	}
	
	public void setMargin(double value) {
		mMargin = value;
	}
	
	public double getMargin() {
		return mMargin;
	}
	
	public void setCredit(double value) {
		mCredit = value;
	}
	
	public double getCredit() {
		return mCredit;
	}	
	
	public double getSumProfit() {
		return mSumProfit;		
	}
	
	/**
	 * Replaces both lists with the given snapshot; commands 0 and 1 go to open items, any higher
	 * command to pending items.
	 */
	public void putTrades(Vector<TradeRecord> trades) {
		
		mOpenItems.clear();
		mPendingItems.clear();
		
		for (TradeRecord tr : trades) {
			// row type 1 marks market orders, -1 pending orders
			tr.row_type = (tr.cmd > 1) ? -1 : 1;
			if (tr.row_type == 1) {
				mOpenItems.addElement(tr);
			} else {
				mPendingItems.addElement(tr);
			}
		}
		
		// Forced so totals are rebuilt even when no profit changed, unless an open trade lacks a
		// symbol or quote and the update returns early.
		updateProfits(true);		
	}
	
	/**
	 * Inserts a new order or replaces the stored record with the same order number, reclassifying
	 * it first since its command may have changed.
	 */
	public void addTrade(TradeRecord tradeRecord) {
		
		tradeRecord.row_type = (tradeRecord.cmd > 1) ? -1 : 1;
		
		TradeRecord myTradeRecord = getTrade(tradeRecord.order);
		Vector<TradeRecord> vector = (tradeRecord.row_type == 1) ? mOpenItems : mPendingItems;
		if (myTradeRecord == null) {
			vector.add(tradeRecord);
		} else {

			// A miss here means the old record sits in the other list.
			int ix = vector.indexOf(myTradeRecord);
			if (ix != -1) {
				vector.setElementAt(tradeRecord, ix);
			} else {
				// a filled pending order moves to the positions
				delTrade(tradeRecord.order);
				vector.add(tradeRecord);
			}			
		}		
	}
	
	/**
	 * Removes the record from the list its stored row type points to; unknown order numbers are
	 * ignored.
	 */
	public void delTrade(int order) {
		TradeRecord myTradeRecord = getTrade(order);
		if (myTradeRecord != null) {
			Vector<TradeRecord> vector = (myTradeRecord.row_type == 1) ? mOpenItems : mPendingItems;
			vector.removeElement(myTradeRecord);
		}		
	}
	
	public int getOpenTradesCount() {
		return mOpenItems.size();
	}

	public int getPendingTradesCount() {
		return mPendingItems.size();
	}
	
	public TradeRecord getOpenTrade(int index) {
		return mOpenItems.get(index);
	}	
	
	public TradeRecord getPendingTrade(int index) {
		return mPendingItems.get(index);
	}	

	/**
	 * Zeroing the close price makes the next updateProfit see a changed quote and recompute, even
	 * in money view.
	 */
	public void resetTradesProfit() {
		TradeRecord myTradeRecord;
		Iterator<TradeRecord> it;
		if (mOpenItems != null) {
			it = mOpenItems.iterator();
			while(it.hasNext()){
				myTradeRecord = it.next();
				myTradeRecord.close_price = 0.0;
			}
		}
	}

	/**
	 * Linear search of open items first, then pending; returns null when neither list holds the
	 * order.
	 */
	public TradeRecord getTrade(int order) {

		Iterator<TradeRecord> it = mOpenItems.iterator();
		TradeRecord tr;
		while (it.hasNext()) {
			tr = it.next();
			if (tr.order == order) {
				return tr;
			}
		}

		it = mPendingItems.iterator();
		while (it.hasNext()) {
			tr = it.next();
			if (tr.order == order) {
				return tr;
			}
		}		

		return null;
	}
	
	public boolean updateProfits() {
		return updateProfits(false);
	}	
	
	public boolean forceUpdateProfits() {
		return updateProfits(true);
	}

	public TradeSession getTradeSession() {
		return mTradeSession;
	}
	
	public HistorySession getHistorySession() {
		return mHistorySession;
	}
	
	/**
	 * Returns whether the totals were rebuilt.
	 */
	private boolean updateProfits(boolean forceChanged) {
		
		// This branch ignores forceChanged and always reports a change.
		if(Model.instance().isAggregativeTradeView() && instantAggTrades!=null){
			Set<String> keys = instantAggTrades.keySet();  
			Iterator<String> i = keys.iterator();    
			while(i.hasNext()){
				String key = i.next();
				AggregativeTradeRecord atr = instantAggTrades.get(key);
				atr.UpdateProfit();
				instantAggTrades.put(key, atr);
			}
			updateSummaryData();
			return true;
		}else{
			boolean changed = forceChanged;
			Iterator<TradeRecord> it = mOpenItems.iterator();
			TradeRecord tr;
			int profitResult;
			while (it.hasNext()) {
				tr = it.next();
				profitResult = updateProfit(tr);
				// A missing symbol or quote for any open trade aborts without touching the totals.
				if (profitResult == -1) {
					return false;
				}
				if (profitResult == 1) {
					changed = true;
				}
			}

			it = mPendingItems.iterator();
			while (it.hasNext()) {
				tr = it.next();
				profitResult = updateProfit(tr);
				// For pending orders the same case clears the change flag and stops, so totals are
				// skipped even if earlier trades changed.
				if (profitResult == -1) {
					changed = false;
					break;
				}
				if (profitResult == 1) {
					changed = true;
				}
			}

			if (changed) {
				updateSummaryData();
			}
			return changed;
		}
		
	}
	
	/**
	 * Returns -1 when symbol info or quote is missing, 1 when the profit value changed, and 0
	 * otherwise.
	 */
	private int updateProfit(TradeRecord tr) {
		double oldProfit = tr.profit;
		SymbolInfo si = mSymbolsBox.getSymbol(tr.symbol);
		TickData td = mSymbolsBox.getPrice(tr.symbol);
		String closePrice;
		double closePriceDouble;
		int result = 0;
		if (si != null && td != null) {
			// Buys are valued at the bid, every other command at the ask.
			if (tr.cmd == 0) { // Buy
				closePrice = td.bid;
			} else { // Sell
				closePrice = td.ask;
			}
			closePriceDouble = Double.parseDouble(closePrice);
			// Points view recomputes every time; money view only when the quote moved.
			if (closePriceDouble != tr.close_price || Model.instance().isPointsView()) {

				tr.close_price = closePriceDouble;

				if (Model.instance().isPointsView()) {

					// Example, mode 0 with 5 digits: a buy opened at 1.10000 and now at 1.10250
					// gives 0.0025 × 10^5 = 250 points, or 25 when isExt() drops one digit.
					switch (si.profitMode) {
						case 0:
							int delta = si.isExt() ? 1 : 0;
							if (tr.cmd == 0) {
								tr.profit = (tr.close_price - tr.open_price) * Math.pow(10, si.digits - delta);
							} else {
								tr.profit = (tr.open_price - tr.close_price) * Math.pow(10, si.digits - delta);
							}
							break;
						case 1:
							if (tr.cmd == 0) {
								tr.profit = (tr.close_price - tr.open_price) * si.contractSize;
							} else {
								tr.profit = (tr.open_price - tr.close_price) * si.contractSize;
							}
							break;
						case 2:
							if (tr.cmd == 0) {
								tr.profit = (tr.close_price - tr.open_price) * Math.pow(10, si.digits);
							} else {
								tr.profit = (tr.open_price - tr.close_price) * Math.pow(10, si.digits);
							}
							break;
					}

					if (tr.profit != oldProfit) {
						return 1;
					}

				} else {
					// Money example, mode 0: contract size 100000, volume 0.1, open 1.1000 and
					// close 1.1025 give 0.0025 × 100000 × 0.1 = 25; the sign flip below makes it
					// -25 for command 1.
					switch (si.profitMode) {
						case 0:
							tr.profit = (tr.close_price - tr.open_price) * si.contractSize * tr.volume;
							break;
						case 1:
							tr.profit = (tr.close_price - tr.open_price) * si.contractSize * tr.volume;
							break;
						case 2:
							tr.profit = (tr.close_price - tr.open_price) * tr.volume * si.tickValue / si.tickSize;
							break;
					}

					// Odd commands are negated here, whereas points view treats any command other
					// than 0 as a sell.
					if (tr.cmd % 2 != 0) {
						tr.profit *= -1;
					}

					// Two conversion steps are applied in order, and each may be skipped.
					convert(tr, si.conv1, tr.symbol);
					convert(tr, si.conv2, tr.symbol);
					if (tr.profit != oldProfit) {
						return 1;
					}
				}

			}
		} else {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Skips null, constant or empty conversions, and leaves the profit unchanged when the
	 * conversion pair has no quote.
	 */
	private void convert(TradeRecord item, Conversion conv, String pair) {
		double price;
		if (conv != null && !conv.constant) {
			if (conv.isEmpty()) {
				return;
			}
			TickData tick = mSymbolsBox.getPrice(conv.pair);
			if (tick != null) {
				// Divides by the trade's own close price first; for example, a profit of 25 at a
				// close of 1.25 becomes 20 before the rate is applied.
				if (conv.reversePrevious) {
					item.profit /= item.close_price;
				}
				// Even commands use the bid and odd commands the ask.
				if (item.cmd%2 == 0) {
					price = Double.parseDouble(tick.bid);
				} else {
					price = Double.parseDouble(tick.ask);
				}
				if (conv.divide) {
					item.profit /= price;
				} else {
					item.profit *= price;
				}
			}
		}
	}	
	
	/**
	 * In the per-trade branch only open items feed the totals, so pending orders are excluded.
	 */
	private void updateSummaryData() {
		mSumProfit = 0.0;
		mSumSwap = 0.0;
		mSumSwapOrig = 0.0;
		TradeRecord tr;
		if(Model.instance().isAggregativeTradeView() && instantAggTrades!=null){
			Set<String> keys = instantAggTrades.keySet();  
			Iterator<String> i = keys.iterator();    
			while(i.hasNext()){
				String key = i.next();
				AggregativeTradeRecord atr = instantAggTrades.get(key);
				mSumProfit += atr.profit + atr.swap + atr.commission;
				mSumSwap += (long)(atr.swap * 100.0 + 0.5) / 100.0;
				mSumSwapOrig += atr.swap;
			}
		}else{
			Iterator<TradeRecord> it = mOpenItems.iterator();
			while(it.hasNext()){
				tr = it.next();
				mSumProfit += tr.profit + tr.storage + tr.commission;
				// Rounds each swap to cents before summing: 1.234 becomes (long)123.9 / 100 =
				// 1.23; the cast truncates toward zero, so -1.236 gives (long)-123.1 / 100 =
				// -1.23.
				mSumSwap += (long) (tr.storage * 100.0 + 0.5) / 100.0;
				mSumSwapOrig += tr.storage;			
			}
		}
	}

	public void setInstantAggTrades(Map<String, AggregativeTradeRecord> instantAggTrades) {
		this.instantAggTrades = instantAggTrades;
	}
	
	public Map<String, AggregativeTradeRecord> getInstantAggTrades() {
		return instantAggTrades;
	}

	public void setPendingAggTrades(Map<String, AggregativeTradeRecord> pendingAggTrades) {
		this.pendingAggTrades = pendingAggTrades;
	}
	
	public Map<String, AggregativeTradeRecord> getPendingAggTrades() {
		return pendingAggTrades;
	}	
	
}
