/*
 * Backs a trade history list. The adapter holds one empty string per row while the matching
 * TradeRecord sits at the same index in mHistory. Each update also totals deposits, withdrawals,
 * credit and trading profit. getView uses cmd to pick a trade or a transaction row. In non-search
 * mode, one extra slot past the last record shows those totals.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorvovik.model.Model;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TradeRecord;

import java.util.Iterator;
import java.util.Vector;

public class HistoryAdapter extends ArrayAdapter<String>
{
	/**
	 * Set as view tags so a recycled convertView is reused only when it was built for the same row
	 * kind.
	 */
	private final Integer ROW_TRADE = 1;
	private final Integer ROW_TRANSACTION = 2;
	private final Integer ROW_SUMMARY = 3;
	private boolean isSearch = false;
	
	private Model mModel;
	private Vector<TradeRecord> mHistory;
	private double mDeposit, mWithdrawal, mCredit, mPL;
	
	public HistoryAdapter(Context context, Model model)
	{
		super(context, -1);
		this.mModel = model;
	}
	
	public HistoryAdapter(Context context, Model model, String searchStr)
	{
		super(context, -1);
		this.mModel = model;
		isSearch = true;
		update(searchStr);
	}
	
	// cmd 6 = balance, 7 = credit, below 2 = buy/sell
	public void update(String searchStr)
	{
		// Search mode reads the session history and keeps trades whose symbol contains searchStr,
		// ignoring case. An empty searchStr matches every trade. No summary slot is appended here.
		Vector<TradeRecord> trades = mModel.getTradesBox().getHistorySession().getTrades();

		clear();
		mHistory = new Vector<TradeRecord>();
		mDeposit = 0.0;
		mWithdrawal = 0.0;
		mCredit = 0.0;
		mPL = 0.0;
		
		if(trades != null && trades.size() != 0)
		{
			for(TradeRecord tr : trades)
			{
				if (tr.symbol.toLowerCase().contains(searchStr.toLowerCase()))
				{
					// A cmd 6 record with zero profit falls through every branch and adds to no
					// total. For trades with cmd below 2, commission and storage are added in:
					// profit 10, commission -1 and storage -0.5 give 8.5.
					if(tr.cmd == 6 && tr.profit > 0)
						mDeposit += tr.profit;
					else if(tr.cmd == 6 && tr.profit < 0)
						mWithdrawal += tr.profit;
					else if(tr.cmd == 7)
						mCredit += tr.profit;
					else if(tr.cmd < 2)
						mPL += tr.profit + tr.commission + tr.storage;
					
					mHistory.add(tr);
					add("");
				}
			}
		}
	}

	public void update(Vector<TradeRecord> history)
	{
		clear();
		mHistory = history;
		mDeposit = 0.0;
		mWithdrawal = 0.0;
		mCredit = 0.0;
		mPL = 0.0;
		
		if(mHistory != null && mHistory.size() != 0)
		{
			for(TradeRecord tr : mHistory)
			{
				if(tr.cmd == 6 && tr.profit > 0)
					mDeposit += tr.profit;
				else if(tr.cmd == 6 && tr.profit < 0)
					mWithdrawal += tr.profit;
				else if(tr.cmd == 7)
					mCredit += tr.profit;
				else if(tr.cmd < 2)
					mPL += tr.profit + tr.commission + tr.storage;
				add("");
			}
			add(""); // dummy record to display the summary row
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The extra placeholder added by update(Vector) gives a position equal to the record
		// count, which maps to the summary row.
		if(position == mHistory.size() && !isSearch)
			return getView_Summary(convertView);

		TradeRecord tr = mHistory.get(position);
		
		if(tr.cmd != 6 && tr.cmd != 7)
			return getView_Trade(tr, convertView);
		else
			return getView_Transaction(tr, convertView);
	}
	
	private View getView_Trade(TradeRecord tr, View v)
	{
		// A view of another kind, or a null one, is replaced by a fresh row tagged for trades.
		if(v == null || !v.getTag().equals(ROW_TRADE))
		{
			v = new HistoryRowTrade(getContext());
			v.setTag(ROW_TRADE);
		}
		
		SymbolInfo si = mModel.getSymbolsBox().getSymbol(tr.symbol); 
		// Falls back to 5 price digits when the symbol is unknown to the symbol box.
		int digits = si==null ? 5 : si.digits;
		((HistoryRowTrade)v).set(tr, digits);
		return v;
	}
	
	private View getView_Transaction(TradeRecord tr, View v)
	{
		if(v == null || !v.getTag().equals(ROW_TRANSACTION))
		{
			v = new HistoryRowTransaction(getContext());
			v.setTag(ROW_TRANSACTION);
		}
		
		((HistoryRowTransaction)v).set(tr);
		return v;
	}
	
	private View getView_Summary(View v)
	{
		if(v == null || !v.getTag().equals(ROW_SUMMARY))
		{
			v = new HistoryRowSummary(getContext());
			v.setTag(ROW_SUMMARY);
		}
		
		((HistoryRowSummary)v).set(mDeposit, mWithdrawal, mCredit, mPL);
		return v;		
	}
}
