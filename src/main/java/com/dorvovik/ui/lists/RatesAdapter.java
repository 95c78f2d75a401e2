/*
 * Builds the rows of a quotes list in one of four modes, with mItems mirroring the adapter's
 * entries. In MODE_ALL, mItems interleaves one marker string per symbol group with that group's
 * symbol names; the favourites and search modes hold symbol names only. getView tells markers from
 * symbols by their prefix, then builds either a RowGroup header or a RatesRowSymbol row filled
 * from the model's SymbolsBox. Only MODE_FAVORITES is refreshed by update(); a search list is
 * built once, in its constructor.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorvovik.model.Model;
import com.dorvovik.model.SymbolsBox;
import com.dorvovik.model.records.ServerInfo;
import com.dorvovik.model.records.SymbolGroup;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;

import java.util.Iterator;
import java.util.Vector;

public class RatesAdapter extends ArrayAdapter<String> {
	public static final int MODE_ALL = 0;
	public static final int MODE_FAVORITES = 1;
	public static final int MODE_SEARCH_ALL = 2;
	public static final int MODE_SEARCH_FAV = 3;
	/**
	 * View tags that record a recycled row's kind, so getView_Group and getView_Symbol only reuse
	 * a view built for their own kind.
	 */
	private final Integer ROW_SYMBOL = 1, ROW_GROUP = 2;
	private Vector<String> mItems;
	private Model mModel;
	private int mListHeight,
				mItemsOnScreen,
				mMode;

	public RatesAdapter(Context context, Model model, int mode) {
		super(context, -1);
		mModel = model;
		mMode = mode;
		if(mode == MODE_ALL) {
			SymbolsBox symbolsBox = mModel.getSymbolsBox();
			if(symbolsBox==null) {
				Log.w("RatesAdapter: ", "symbolsBox is null");
				return;
			}
			Vector<Integer> groups = symbolsBox.getGroups();
			if(groups==null) {
				Log.w("RatesAdapter: ", "groups is null");
				return;
			}
			Iterator<Integer> gIt = groups.iterator();
			mItems = new Vector<String>();
			while(gIt.hasNext()) {
				int gId = gIt.next();
				// mItems keeps the prefixed marker that getView checks for, while the adapter
				// itself gets a plain "group" entry that only adds to the row count.
				mItems.addElement("dorvovik_324_group"+gId);
				add("group"+gId);
				Vector<String> symbols = symbolsBox.getSymbols(gId);
				if(symbols==null) {
					Log.w("RatesAdapter: ", "symbols is null");
					continue;
				}
				Iterator<String> sIt = symbols.iterator();
				while(sIt.hasNext()) {
					String symbol = sIt.next();
					mItems.add(symbol);
					add(symbol);
				}
			}
		} else {
			// Any mode other than MODE_ALL goes through update(), which adds rows only for
			// MODE_FAVORITES.
			update();
		}
	}

	public RatesAdapter(Context context, Model model, int mode, String searchStr) {
		super(context, -1);
		mModel = model;
		mMode = mode;
		SymbolsBox symbolsBox = mModel.getSymbolsBox();
		// Search results form a flat list of matching symbol names with no group markers; matching
		// ignores case.
		if(mode == MODE_SEARCH_ALL) {
			Vector<Integer> groups = symbolsBox.getGroups();
			if(groups==null) {
				Log.w("RatesAdapter: ", "groups is null");
				return;
			}
			Iterator<Integer> gIt = groups.iterator();
			mItems = new Vector<String>();
			while(gIt.hasNext()) {
				int gId = gIt.next();
				Vector<String> symbols = symbolsBox.getSymbols(gId);
				if(symbols==null) {
					Log.w("RatesAdapter: ", "symbols is null");
					continue;
				}
				Iterator<String> sIt = symbols.iterator();
				while(sIt.hasNext()) {
					String symbol = sIt.next();
					if(symbol.toLowerCase().contains(searchStr.toLowerCase())) {
						mItems.add(symbol);
						add(symbol);
					}
				}
			}
		} else if(mode == MODE_SEARCH_FAV) {
			mItems = new Vector<String>();
			ServerInfo[] servers = mModel.getSettingsBox().getServers();
			int serverIndex = mModel.getSettingsBox().getServer();
			final String server = servers[serverIndex].alias;
			// Favourites are kept per server alias, taken from the currently selected server.
			final Vector<String> items = symbolsBox.getFavorites(server);
			if(items==null) {
				Log.w("RatesAdapter: ", "items is null");
				return;
			}
			Iterator<String> it = items.iterator();
			while(it.hasNext()) {
				String symbol = it.next();
				if(symbol.toLowerCase().contains(searchStr.toLowerCase())
						&& symbolsBox.getSymbol(symbol)!=null) {
					add(symbol);
					mItems.add(symbol);
				}
			}
		}
	}

	public void update() {
		if(mMode == MODE_FAVORITES) {
			clear();
			ServerInfo[] servers = mModel.getSettingsBox().getServers();
			int serverIndex = mModel.getSettingsBox().getServer();
			final String server = servers[serverIndex].alias;
			mItems = mModel.getSymbolsBox().getFavorites(server);
			Iterator<String> it = mItems.iterator();
			while(it.hasNext()) {
				String favoriteSymbol = it.next();
				SymbolInfo si = mModel.getSymbolsBox().getSymbol(favoriteSymbol);
				// Favourites that no longer have a SymbolInfo are removed, through the iterator,
				// from the vector that getFavorites returned.
				if(si!=null) add(favoriteSymbol);
				else it.remove();
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final String item = mItems.get(position);
		String nextItem = null;
		boolean isLast = false;
		View v = convertView;
		// A symbol counts as the last of its group when the next entry is a group marker; for the
		// final entry nextItem stays null, so isLast is false.
		if(mItems.size()>position+1) nextItem = mItems.get(position+1);

		if(nextItem!=null) isLast = nextItem.startsWith("dorvovik_324_group");

		if(item == null) {}
		else if(item.startsWith("dorvovik_324_group")) {
			int groupId = 0;
			try {
				// The marker prefix is 18 characters long, so the rest of the string is the group
				// id; an id that fails to parse is printed, and group 0 is used.
				groupId = Integer.parseInt(item.substring(18));
			} catch (NumberFormatException e) {
				System.out.println(e.getMessage());
			}
			// Position 0 marks the header as the first group in the list.
			v = getView_Group(groupId, v, position==0);
		} else {
			v = getView_Symbol(item, v, isLast);
		}
		
		return v;
	}
	
	public View getView_Group(final int groupId, View v, boolean isGroupFirst) {
		// Rate group
		if (v == null || !v.getTag().equals(ROW_GROUP)) {
				v = new RowGroup(getContext(), isGroupFirst);
				v.setTag(ROW_GROUP);
		}
		
		SymbolGroup sg = mModel.getSymbolsBox().getGroup(groupId);
		String groupName = "";
		// Uses the description when the name is empty, and an empty name when the group is
		// unknown.
		if(sg != null) {
			if(sg.name.length()>0) {
				groupName 	= sg.name;
			} else {
				groupName = sg.desc;
			}
		}
		
		((RowGroup)v).set(groupName, isGroupFirst);
		return v;
	}

	public View getView_Symbol(final String item, View v, boolean isLast) {
		// Rate Info
		if (v == null || !v.getTag().equals(ROW_SYMBOL)) {
				// Replaces a recycled view whose tag is not ROW_SYMBOL; isLast is passed both here
				// and to set, so a reused row is updated too.
				v = new RatesRowSymbol(getContext(), isLast);
				v.setTag(ROW_SYMBOL);
		}
		
		TickData td = mModel.getSymbolsBox().getPrice(item);
		SymbolInfo si = mModel.getSymbolsBox().getSymbol(item);

		((RatesRowSymbol)v).set(item, td, isLast, si);
		return v;
	}
	
	public void setListHeight(int height) {
		mListHeight = height;
		// Divides the list height by 50 dp in pixels: an 800 px list at density 2 gives 800 / 100
		// = 8 rows.
		mItemsOnScreen = (int)(mListHeight/(50*getContext().getResources().getDisplayMetrics().density));
	}
	
	public int getItemsOnScreen() {
		return mItemsOnScreen;
	}
}
