/*
 * List adapter for the trades screen. Its own items are order numbers, plus empty strings that
 * stand for group headers; they only set the row count, while getView reads the trades straight
 * from the model. The constructor chosen fixes normal or search mode. The update methods rebuild
 * the items and the mOpenCount and mPendingCount fields, which getView needs to map a position to
 * a header, an open trade or a pending order. In search mode, index lists translate filtered row
 * numbers into model indexes.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TradeRecord;

import java.util.ArrayList;
import java.util.List;

public class TradesAdapter extends ArrayAdapter<String> {
	
	/**
	 * Tags that mark which row class a recycled view holds; they are compared with equals, so a
	 * view of another kind is replaced rather than reused.
	 */
	private final Integer ROW_OPEN 			= 1;
	private final Integer ROW_BALANCE 		= 2;
	private final Integer ROW_PENDING 		= 3;
	private final Integer ROW_GROUP_OPEN 	= 4;
	private final Integer ROW_GROUP_PENDING = 5;
	
	private Model mModel;
	private int mOpenCount;
	private int mPendingCount;

	// Параметры поиска.
	private boolean isSearch;
	/**
	 * Model indexes of matching trades, in match order; filtered open row n is the model's open
	 * trade searchOpenIndexes.get(n).
	 */
	private List<Integer> searchOpenIndexes;
	private List<Integer> searchPendingIndexes;
	
	public TradesAdapter(Context context, Model model) {
		super(context, -1);
		
		mModel = model;
		isSearch = false;
		this.update();
	}
	
	public TradesAdapter(Context context, Model model, String searchString) {
		super(context, -1);
		
		mModel = model;
		isSearch = true;
		this.update(searchString);
	}
	
	/**
	 * Does nothing in search mode. Otherwise it lists an open header, the open order numbers, a
	 * pending header and the pending order numbers, adding each header only when its group is
	 * non-empty, then asks the trades box to refresh profits.
	 */
	public void update() {
		if (!isSearch) {
			this.clear();
			
			mOpenCount = mModel.getTradesBox().getOpenTradesCount();
			mPendingCount = mModel.getTradesBox().getPendingTradesCount();
			
			if (mOpenCount > 0)
				this.add("");

			for (int i = 0; i < mOpenCount; i++) {
				this.add(String.valueOf(mModel.getTradesBox().getOpenTrade(i).order));	// Открытые.
			}

			if (mPendingCount > 0)
				this.add("");

			for (int i = 0; i < mPendingCount; i++) {
				this.add(String.valueOf(mModel.getTradesBox().getPendingTrade(i).order));	// Отложенные.
			}
			
			mModel.getTradesBox().forceUpdateProfits();
		}
	}
	
	/**
	 * Keeps trades whose symbol contains searchString, ignoring case; each miss decrements
	 * mOpenCount or mPendingCount, so they end as match counts.
	 */
	public void update(String searchString) {
		this.clear();
		
		searchOpenIndexes = new ArrayList<Integer>();
		searchPendingIndexes = new ArrayList<Integer>();
		
		mOpenCount = mModel.getTradesBox().getOpenTradesCount();
		mPendingCount = mModel.getTradesBox().getPendingTradesCount();
		
		int openTotal = mOpenCount;
		int pendingTotal = mPendingCount;
		
		boolean isAddedOpen = false;
		boolean isAddedPending = false;
		for (int i = 0; i < openTotal; i++) {	// Открытые.
			
			if (mModel.getTradesBox().getOpenTrade(i).symbol.toLowerCase().contains(searchString.toLowerCase())) {
				this.add(String.valueOf(mModel.getTradesBox().getOpenTrade(i).order));
				searchOpenIndexes.add(i);
				isAddedOpen = true;
			} else {
				--mOpenCount;
			}
		}

		for (int i = 0; i < pendingTotal; i++) {	// Отложенные.
			String sym = mModel.getTradesBox().getPendingTrade(i).symbol;
			if (sym.toLowerCase().contains(searchString.toLowerCase())) {
				this.add(String.valueOf(mModel.getTradesBox().getPendingTrade(i).order));
				searchPendingIndexes.add(i);
				isAddedPending = true;
			} else {
				--mPendingCount;
			}
		}
		
		// Строки заголовков групп.
		if (isAddedOpen)
			this.add("");
		if (isAddedPending)
			this.add("");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        // Positions map as follows: 0 is a header, then come the open rows, then the pending
        // header when open rows exist, then the pending rows. With 3 open and 2 pending, positions
        // 1–3 give open indexes 0–2, 4 is the pending header, and 5 and 6 give pending indexes 5 −
        // 3 − 2 = 0 and 1. With no open rows, position 1 gives pending index 0.
        if (position == 0 || ((position - 1 == mOpenCount) && mOpenCount > 0)) {
        	view = this.getView_group(position, convertView);
        } else if (position - 1 < mOpenCount && mOpenCount > 0) {
        	view = this.getView_open(position - 1, convertView);
        } else {
        	int groupInc = 1;
        	if (mOpenCount > 0)
        		groupInc++;
        	view = this.getView_pending(position - mOpenCount - groupInc, convertView);
        }
        
        return view;
	}

	private View getView_open(int pos, View convertView) {
		if (convertView == null || !convertView.getTag().equals(ROW_OPEN)) {
			convertView = new TradesRowOrderOpen(this.getContext());
			convertView.setTag(ROW_OPEN);
		}
		
		TradeRecord tr;
		// If the lookup throws, the row is returned without new data.
		try {
			tr = (isSearch ? mModel.getTradesBox().getOpenTrade(searchOpenIndexes.get(pos)) : mModel.getTradesBox().getOpenTrade(pos));
		} catch (Exception ex) {
			return convertView;
		}
		
		SymbolInfo si = mModel.getSymbolsBox().getSymbol(tr.symbol);
		// Unknown symbols fall back to 5 digits, and the last open row is flagged when set is
		// called.
		int digits = (si == null) ? 5 : si.digits;
		
		((TradesRowOrderOpen) convertView).set(tr, digits, (pos == mOpenCount - 1));
		
		return convertView;
	}
	
	private View getView_balance(View convertView) {
		if (convertView == null || !convertView.getTag().equals(ROW_BALANCE)) {
			convertView = new TradesRowBalance(this.getContext());
			convertView.setTag(ROW_BALANCE);
		}
		
		((TradesRowBalance) convertView).set(
				mModel.getSettingsBox().getLogin(), 
				mModel.getTradesBox().getBalance(), 
				mModel.getTradesBox().getSumProfit(), 
				mModel.getTradesBox().getCredit(), 
				mModel.getTradesBox().getMargin(), 
				mModel.getSettingsBox().getMarginMode());
		
		return convertView;
	}
	
	private View getView_pending(int pos, View convertView) {
		if (convertView == null || !convertView.getTag().equals(ROW_PENDING)) {
			convertView = new TradesRowOrderPending(this.getContext());
			convertView.setTag(ROW_PENDING);
		}
		
		TradeRecord tr;
		
		if (isSearch)
			tr = mModel.getTradesBox().getPendingTrade(searchPendingIndexes.get(pos));
		else
			tr = mModel.getTradesBox().getPendingTrade(pos);
		
		SymbolInfo si = mModel.getSymbolsBox().getSymbol(tr.symbol);
		// Unknown symbols fall back to 5 digits.
		int digits = (si == null) ? 5 : si.digits;
		
		((TradesRowOrderPending) convertView).set(tr, digits);
		
		return convertView;
	}
	
	private View getView_group(int pos, View convertView) {
		// Position 0 shows the open header when there are open trades; otherwise, and at the later
		// header position, the pending header is shown if pending orders exist.
		boolean isFirst = (pos == 0);
		
		if (mOpenCount > 0 && pos == 0) {
			if (convertView == null || !convertView.getTag().equals(ROW_GROUP_OPEN)) {
				convertView = new RowGroup(this.getContext(), isFirst);
				convertView.setTag(ROW_GROUP_OPEN);
			}
			
			((RowGroup) convertView).set(Strings.get(R.string.Open_positions), isFirst);
		} else if (mPendingCount > 0) {
			if (convertView == null || !convertView.getTag().equals(ROW_GROUP_PENDING)) {
				convertView = new RowGroup(this.getContext(), isFirst);
				convertView.setTag(ROW_GROUP_PENDING);
			}
			
			((RowGroup) convertView).set(Strings.get(R.string.Pending_orders), isFirst);
		}
		
		return convertView;
	}
	
}
