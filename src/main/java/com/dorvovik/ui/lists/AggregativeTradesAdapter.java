/*
 * Builds the rows of a trades list: an "Open positions" header, then one row per symbol with open
 * trades, then a "Pending orders" header, then one row per symbol with pending orders. update()
 * reads trades from the model's trades box and sums them per symbol into AggregativeTradeRecord
 * objects. It computes weighted open prices and profit for the open aggregates, then hands both
 * maps back to the trades box and forces a profit update. The adapter's String items only set the
 * row count; getView works out each row's kind from the map sizes and takes records through key
 * lists that keep symbols in first-seen order.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.records.AggregativeTradeRecord;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TradeRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AggregativeTradesAdapter extends ArrayAdapter<String> {
	
	/**
	 * Tags stored on row views so that a recycled convertView is reused only for the same kind of
	 * row. Otherwise a fresh view is built.
	 */
	private final Integer ROW_OPEN   = 1;
	private final Integer ROW_BALANCE= 2;
	private final Integer ROW_PENDING= 3;
	private final Integer ROW_GROUP_OPEN = 4;
	private final Integer ROW_GROUP_PENDING = 5;

	/**
	 * Per-symbol aggregates keyed by symbol string. They are rebuilt from scratch on every
	 * update().
	 */
	private Map<String, AggregativeTradeRecord> dicOpen;
	private Map<String, AggregativeTradeRecord> dicPending;
	
	private Model mModel;
	
	/**
	 * HashMap keys have no order, so these lists record symbols in the order the trades box first
	 * returns them. A row index is an index into one of these lists.
	 */
	private List<String> openOrderKeys;
	private List<String> pendingOrderKeys;
	
	/*
	 * Constructor - pass data using Model class.
	 */
	public AggregativeTradesAdapter(Context context, Model model) {
		// Passes -1 as the row resource because getView builds every row itself. update() must
		// have run before getView reads the maps, which is why it is called here.
		super(context, -1);		
		mModel = model;
		update();
	}	
	
	public void update() {		
		// Clearing first keeps the item count equal to the headers plus one row per symbol from
		// this pass only.
		this.clear();
		
		int instantCount = mModel.getTradesBox().getOpenTradesCount();
		int pendingCount = mModel.getTradesBox().getPendingTradesCount();			
		
		// Fresh maps are created each time, so the maps handed to the trades box by the previous
		// update are left as they were.
		dicOpen = new HashMap<String, AggregativeTradeRecord>();
		dicPending = new HashMap<String, AggregativeTradeRecord>();
		openOrderKeys = new ArrayList<String>();
		pendingOrderKeys = new ArrayList<String>();
		AggregativeTradeRecord agTR;
		TradeRecord tr;
		SymbolInfo si;

		if (instantCount>0) {
			//open positions group header row
			this.add("");
		}
		
		for (int i = 0; i < instantCount; i++) {
			tr = mModel.getTradesBox().getOpenTrade(i);
			
			// The first trade of a symbol creates its aggregate and adds exactly one list row;
			// later trades of that symbol add to the same record. For example, three EURUSD trades
			// and one GBPUSD trade give a header plus 2 rows.
			if(dicOpen.containsKey(tr.symbol)==false) {
				agTR = new AggregativeTradeRecord();
				agTR.symbol = tr.symbol;
				agTR.type = AggregativeTradeRecord.Instant; 
				openOrderKeys.add(tr.symbol);
				
				si = mModel.getSymbolsBox().getSymbol(tr.symbol);
				
				if (si != null) {
					agTR.conv1 = si.conv1;
					agTR.conv2 = si.conv2;
				}
				// When the symbol is unknown to the symbols box, digits falls back to 5 while
				// conv1, conv2 and profit_mode keep the record's defaults.
				agTR.digits = (si == null ? 5 : si.digits);
				if (si != null)
					agTR.profit_mode = si.profitMode;	
				this.add(tr.symbol+"");
			}
			else {
				agTR = dicOpen.get(tr.symbol);
			}
			
			agTR.swap += tr.storage;
			agTR.commission += tr.commission;
			        
	        //vol_buy and vol_sell fields are used to summarize volumes for corresponding open positions
	        if ((tr.cmd % 2) == 0) {
	        	++agTR.buy_orders_count;
	        	agTR.vol_buy += tr.volume;
	        	// Records each price with its volume so CalculateWeightedPriceAverage can weight
	        	// by lot size once all trades have been added.
	        	agTR.PutOpenBuyPrice(tr.open_price, tr.volume);
	        }
	        else {
	        	++agTR.sell_orders_count;
	            agTR.vol_sell += tr.volume;
	            agTR.PutOpenSellPrice(tr.open_price, tr.volume);
	        }

	        //update new data for aggregative trade record object
			dicOpen.put(agTR.symbol, agTR);
		}
		
		//calculate prices
		Iterator<String> keyIterator = dicOpen.keySet().iterator();
		while(keyIterator.hasNext()) {
			String key = keyIterator.next();
			agTR  = dicOpen.get(key);
			agTR.CalculateWeightedPriceAverage();
			dicOpen.put(key, agTR);
			agTR.UpdateProfit();
		}
		
		if (pendingCount>0) {
			//pending orders group header row
			this.add("");
		}
		
		// This loop mirrors the open loop, but it records no open prices and computes no weighted
		// average or profit for pending aggregates.
		for (int i = 0; i < pendingCount; i++) {
			tr = mModel.getTradesBox().getPendingTrade(i);
			
			if(dicPending.containsKey(tr.symbol)==false) {
				agTR = new AggregativeTradeRecord();
				agTR.symbol = tr.symbol;
				agTR.type = AggregativeTradeRecord.Instant; 
				pendingOrderKeys.add(tr.symbol);
	        				            
				si = mModel.getSymbolsBox().getSymbol(tr.symbol);
				
				if (si != null) {
					agTR.conv1 = si.conv1;
					agTR.conv2 = si.conv2;
				}
				agTR.digits = (si == null ? 5 : si.digits);
				if (si != null)
					agTR.profit_mode = si.profitMode;	
				this.add(tr.symbol+"");
			}
			else {
				agTR = dicPending.get(tr.symbol);
			}
			
			agTR.swap += tr.storage;
			agTR.commission += tr.commission;
			        
	        //vol_buy and vol_sell fields are used to summarize volumes for corresponding pending orders
	        if ((tr.cmd % 2) == 0) {
	        	++agTR.buy_orders_count;
	            agTR.vol_buy += tr.volume;
	        }
	        else {
	        	++agTR.sell_orders_count;
            	agTR.vol_sell += tr.volume;
	        }

	        //update new data for aggregative trade record object
			dicPending.put(agTR.symbol, agTR);
		}	
		
		// Publishes both maps to the trades box before forceUpdateProfits runs.
		mModel.getTradesBox().setInstantAggTrades(dicOpen);
		mModel.getTradesBox().setPendingAggTrades(dicPending);
		
		mModel.getTradesBox().forceUpdateProfits();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View convertView_out = null;
		int openSize = dicOpen.size();
		
		// Worked example with 2 open symbols and 3 pending symbols: position 0 is the open header,
		// positions 1 and 2 are open rows 0 and 1, and position 3 is the pending header. Positions
		// 4 to 6 map to pending rows 0 to 2, because 4-2-2 = 0. With no open symbols, position 0
		// is the pending header and position p maps to pending row p-1.
		if(position == 0 || (position-1 == openSize && openSize > 0)) {
			convertView_out = getView_group(position, convertView);
		}
		else if ((position-1 < openSize && openSize > 0)) {
			convertView_out = getView_open(position-1, convertView);
		}
		else {
			// Subtracts one header for the pending group, plus one more when the open group's
			// header is also present above it.
			int headersToSubtract = 1;
			if (openSize > 0) headersToSubtract++;
			convertView_out = getView_pending(position-openSize-headersToSubtract, convertView);
		}
		
		return convertView_out;
	}
	
	private View getView_open(int index, View v) {
		if (v==null || !v.getTag().equals(ROW_OPEN)) {
			v =  new AggregativeTradesRowOrderOpen(getContext());
			v.setTag(ROW_OPEN);
		}
		AggregativeTradeRecord atr = dicOpen.get(openOrderKeys.get(index));
		((AggregativeTradesRowOrderOpen)v).set(atr);		
		return v;
	}
	
	/**
	 * Fills a balance row from the settings login and the trades box's balance, summed profit,
	 * credit and margin, plus the margin mode.
	 */
	private View getView_balance(View v) {
		if (v==null||!v.getTag().equals(ROW_BALANCE)) {
			v = new TradesRowBalance(getContext());
			v.setTag(ROW_BALANCE);
		}
		((TradesRowBalance)v).set(
				mModel.getSettingsBox().getLogin(),
				mModel.getTradesBox().getBalance(), 
				mModel.getTradesBox().getSumProfit(), 
				mModel.getTradesBox().getCredit(),
				mModel.getTradesBox().getMargin(),
				mModel.getSettingsBox().getMarginMode()
				);
		return v;
	}
	
	private View getView_pending(int index, View v) {		
		if (v==null|| !v.getTag().equals(ROW_PENDING)) {
			v =  new AggregativeTradesRowOrderPending(getContext());
			v.setTag(ROW_PENDING);
		}
		AggregativeTradeRecord atr = dicPending.get(pendingOrderKeys.get(index));
		((AggregativeTradesRowOrderPending)v).set(atr);		
		return v;
	}
	
	/**
	 * Position 0 gives the open header when open symbols exist; otherwise the pending header is
	 * shown when pending symbols exist. isFirst is true only at position 0, so a pending header in
	 * first place gets true. If neither map has entries, the incoming view is returned unchanged.
	 */
	private View getView_group(int index, View v) {
		boolean isFirst = index==0;
		if (dicOpen.size()>0 && (index==0)) {
			if (v == null ||  (!v.getTag().equals(ROW_GROUP_OPEN))) {
				v = new RowGroup(getContext(), isFirst);
				v.setTag(ROW_GROUP_OPEN);
			}
			((RowGroup)v).set(Strings.get(R.string.Open_positions), isFirst);
		}
		else if (dicPending.size()>0) {
			if (v == null || (!v.getTag().equals(ROW_GROUP_PENDING))) {				
				v = new RowGroup(getContext(), isFirst);
				v.setTag(ROW_GROUP_PENDING);
			}
			((RowGroup)v).set(Strings.get(R.string.Pending_orders), isFirst);
		}
		
		
		return v;
	}
	
}
