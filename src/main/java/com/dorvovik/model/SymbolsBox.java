package com.dorvovik.model;

import com.dorvovik.model.records.Conversion;
import com.dorvovik.model.records.SymbolGroup;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Manages instrument or asset data. Can have multiple grouped data of type
 * instrument or asset. Also builds conversions to the account currency.
 * 
 */
public class SymbolsBox {
	/**
	 * Favorites are read and written through this storage under a key per server alias.
	 */
	private LocalStorage mLocalStorage;

	private Vector<SymbolInfo> mSymbols; // vector of instruments or assets
	private Vector<SymbolGroup> mGroups; // vector of groups
	/**
	 * Keyed by symbol: a later duplicate replaces the map entry while both copies stay in
	 * mSymbols.
	 */
	private Hashtable<String, SymbolInfo> mSymMap; // instruments or assets map
	private Hashtable<Integer, SymbolGroup> mGroupMap; // groups map
	private Hashtable<String, TickData> mPrices; // current prices by
													// instruments or assets
	private String mCurrency; // currency account for conversions

	private final String LS_FAVORITES = "favorites";

	public SymbolsBox(LocalStorage localStorage) {
		mLocalStorage = localStorage;

		mSymbols = new Vector<SymbolInfo>();
		mGroups = new Vector<SymbolGroup>();
		mSymMap = new Hashtable<String, SymbolInfo>();
		mGroupMap = new Hashtable<Integer, SymbolGroup>();
		mPrices = new Hashtable<String, TickData>();

		mCurrency = "";
	}

	/**
	 * For currency conversions.
	 * 
	 * @param currency currency of account
	 */
	public void setCurrency(String currency) {
		mCurrency = currency;
	}

	/**
	 * @return currency account
	 */
	public String getCurrency() {
		return mCurrency;
	}

	/**
	 * Assets or instruments should be in one vector.
	 * 
	 * @param symbols vector of assets or instruments
	 */
	public void putSymbols(Vector<SymbolInfo> symbols) {
		// Conversions are built from mCurrency as it stands now, so setCurrency must come before
		// this call or every conversion targets the empty currency.
		SymbolInfo si;

		Iterator<SymbolInfo> it = symbols.iterator();
		mSymbols.clear();
		mSymMap.clear();
		while (it.hasNext()) {
			si = it.next();
			mSymbols.addElement(si);
			mSymMap.put(si.symbol, si);
		}

		// build conversions for instruments or assets
		it = mSymbols.iterator();
		while (it.hasNext()) {
			si = it.next();

			// asset
			if (si.profitMode != 0)
				if (mCurrency.compareTo(si.depositCurrency) == 0) {
					si.conv1 = new Conversion();
					si.conv1.constant = true;
				} else {
					// direct conversion to currency account for assets
					si.conv1 = getConversion(si.depositCurrency, mCurrency);

					// conversion through USD
					if (si.conv1.isEmpty()) {
						si.conv1 = getConversion(si.depositCurrency, "USD");
						si.conv2 = getConversion("USD", mCurrency);
					}
				}
			// instrument
			else {
				// direct conversion to currency account for instruments
				si.conv1 = pair2currency(si.symbol, mCurrency, true);

				// conversion through USD
				if (si.conv1.isEmpty()) {
					// Passing false lets pair2currency fall back to the base currency and mark
					// reversePrevious when the profit currency has no USD pair.
					si.conv1 = pair2currency(si.symbol, "USD", false);

					// if conversion via USD is found
					if (!si.conv1.isEmpty()) {
						// The second leg starts from the currency the first leg reached.
						si.conv2 = getConversion(si.conv1.profitCurrency(),
								mCurrency);
					}
					// otherwise, we neither direct nor reverse
					else {
						// repeat steps
						si.conv1 = pair2currency(si.symbol, mCurrency, true);
						if (si.conv1.isEmpty()) {
							si.conv1 = pair2currency(si.symbol, "USD", false);
							if (!si.conv1.isEmpty())
								si.conv2 = getConversion(
										si.conv1.profitCurrency(), mCurrency);
						}
					}
				}
			}
		}
	}

	/**
	 * Must run after putSymbols, since group order and membership come from mSymbols. Groups
	 * without any symbol are dropped.
	 */
	public void putGroups(Vector<SymbolGroup> symgroups) {
		SymbolGroup sg;
		int pair_pos, pair_pos_buf;
		boolean pos_find;

		Iterator<SymbolGroup> it = symgroups.iterator();
		Hashtable<Integer, Integer> fsiMap = new Hashtable<Integer, Integer>();
		mGroups.clear();
		mGroupMap.clear();
		while (it.hasNext()) {
			sg = it.next();
			pair_pos_buf = getFirstSymbolIndex(sg.index);
			if (pair_pos_buf == -1) {
				continue;
			} else {
				pair_pos = pair_pos_buf;
			}
			pos_find = false;
			// Insertion sort by the position of each group's first symbol in mSymbols, e.g. first
			// symbols at 0, 5 and 2 give the order 0, 2, 5.
			for (int i = 0; i < mGroups.size(); i++) {
				// Every group already in mGroups was entered in fsiMap, so this lookup finds a
				// value.
				if (pair_pos < fsiMap.get(mGroups.get(i).index)) {
					mGroups.insertElementAt(sg, i);
					pos_find = true;
					break;
				}
			}
			if (!pos_find) {
				mGroups.addElement(sg);
			}
			mGroupMap.put(sg.index, sg);
			fsiMap.put(sg.index, pair_pos);
		}
	}

	/**
	 * @return vector of all symbols of all groups
	 */
	public Vector<String> getSymbols() {
		Vector<String> ids = new Vector<String>();

		Iterator<SymbolInfo> it = mSymbols.iterator();
		while (it.hasNext())
			ids.addElement(it.next().symbol);

		return ids;
	}

	/**
	 * @param groupId
	 *            id of group
	 * 
	 * @return vector of symbols of one group
	 */
	public Vector<String> getSymbols(int groupId) {
		Vector<String> ids = new Vector<String>();

		Iterator<SymbolInfo> it = mSymbols.iterator();
		while (it.hasNext()) {
			SymbolInfo si = it.next();
			if (si.groupId == groupId)
				ids.addElement(si.symbol);
		}

		return ids;
	}

	/**
	 * @param symbol
	 *            value of currency pair
	 * 
	 * @return symbol info
	 */
	public SymbolInfo getSymbol(String symbol) {
		// Returns null for an unknown symbol.
		return mSymMap.containsKey(symbol) ? mSymMap.get(symbol)
				: null;
	}

	/**
	 * @return vector of ids of all groups
	 */
	public Vector<Integer> getGroups() {
		Vector<Integer> ids = new Vector<Integer>();

		Iterator<SymbolGroup> it = mGroups.iterator();
		while (it.hasNext())
			ids.addElement(it.next().index);

		return ids;
	}

	/**
	 * @param id
	 *            id of group
	 * 
	 * @return group
	 */
	public SymbolGroup getGroup(int id) {
		return mGroupMap.containsKey(id) ? mGroupMap.get(id) : null;
	}

	/**
	 * Set new price.
	 * 
	 * @param tickData
	 *            record data current prices by symbol
	 */
	public synchronized void putPrice(TickData tickData) {
		mPrices.put(tickData.symbol, tickData);
	}

	/**
	 * @param symbol
	 *            instrument or asset
	 * 
	 * @return copy of the current prices, or null if there are none
	 */
	public synchronized TickData getPrice(String symbol) {
		TickData td = mPrices.get(symbol);

		// Returns a copy, so callers cannot change the stored tick.
		return td == null ? null : td.clone();
	}

	/**
	 * Get favorits list.
	 * 
	 * @return vector of strings
	 */
	public Vector<String> getFavorites(String serverAlias) {
		// Favorites are stored separately for each server alias.
		final String keyLocalStorageFavorites = LS_FAVORITES + ":" + serverAlias; 
		return mLocalStorage.getVectorOfString(keyLocalStorageFavorites);
	}

	/**
	 * Add symbol to favorits list.
	 */
	public void addToFavorites(String symbol, String serverAlias) {
		final String keyLocalStorageFavorites = LS_FAVORITES + ":" + serverAlias; 		
		Vector<String> favs = mLocalStorage
				.getVectorOfString(keyLocalStorageFavorites);

		// Removing first avoids duplicates and moves an existing symbol to the end.
		favs.removeElement(symbol);
		favs.addElement(symbol);

		mLocalStorage.putVectorOfString(keyLocalStorageFavorites, favs);
	}

	/**
	 * Remove symbol from favorits list.
	 */
	public void removeFromFavorites(String symbol, String serverAlias) {
		final String keyLocalStorageFavorites = LS_FAVORITES + ":" + serverAlias; 		
		Vector<String> favs = mLocalStorage
				.getVectorOfString(keyLocalStorageFavorites);

		favs.removeElement(symbol);

		mLocalStorage.putVectorOfString(keyLocalStorageFavorites, favs);
	}

	/**
	 * Move symbol one position up on favorits list.
	 */
	public void moveUpInFavorites(String symbol, String serverAlias) {
		final String keyLocalStorageFavorites = LS_FAVORITES + ":" + serverAlias; 
		Vector<String> favs = mLocalStorage
				.getVectorOfString(keyLocalStorageFavorites);
		int ix = favs.indexOf(symbol);

		if (ix == -1 || ix == 0)
			return;

		// Only elements after ix shift on removal, so ix - 1 is still the slot before the old
		// position.
		favs.removeElement(symbol);
		favs.insertElementAt(symbol, ix - 1);

		mLocalStorage.putVectorOfString(keyLocalStorageFavorites, favs);
	}

	/**
	 * Move symbol one position down on favorits list.
	 */
	public void moveDownInFavorites(String symbol, String serverAlias) {
		final String keyLocalStorageFavorites = LS_FAVORITES + ":" + serverAlias; 
		Vector<String> favs = mLocalStorage
				.getVectorOfString(keyLocalStorageFavorites);
		int ix = favs.indexOf(symbol);

		if (ix == -1 || ix == favs.size() - 1)
			return;

		// After removal the former next element sits at ix, so inserting at ix + 1 puts the symbol
		// after it, e.g. moving B in [A, B, C] gives [A, C, B].
		favs.removeElement(symbol);
		favs.insertElementAt(symbol, ix + 1);

		mLocalStorage.putVectorOfString(keyLocalStorageFavorites, favs);
	}

	/**
	 * Check symbol in favorits list.
	 */
	public Boolean inFavorites(String symbol, String serverAlias) {
		Vector<String> favs = mLocalStorage
				.getVectorOfString(LS_FAVORITES + ":" + serverAlias);

		return favs.contains(symbol);
	}

	/**
	 * Check whether possible move symbol up on favorits list.
	 */
	public Boolean canMoveUpInFavorites(String symbol, String serverAlias) {
		Vector<String> favs = mLocalStorage
				.getVectorOfString(LS_FAVORITES + ":" + serverAlias);
		int ix = favs.indexOf(symbol);

		return ix > 0;
	}

	/**
	 * Check whether possible move symbol down on favorits list.
	 */
	public Boolean canMoveDownInFavorites(String symbol, String serverAlias) {
		Vector<String> favs = mLocalStorage
				.getVectorOfString(LS_FAVORITES + ":" + serverAlias);
		int ix = favs.indexOf(symbol);

		return ix != -1 && ix < favs.size() - 1;
	}

	/**
	 * Make conversion for input symbol in account currency
	 */
	private Conversion pair2currency(String pair, String currency,
			boolean isFirstConversion) {
		// Symbols shorter than three characters get a constant conversion that keeps the symbol as
		// its pair.
		if (pair.length() < 3) {
			Conversion conv = new Conversion();
			conv.constant = true;
			conv.pair = pair;
			return conv;
		}

		// The first three characters are the base currency and the next three, or whatever
		// remains, the profit currency. A three-character symbol gives an empty profit currency.
		String p1 = pair.substring(0, 3);
		String p2;

		if (pair.length() > 5)
			p2 = pair.substring(3, 6);
		else
			p2 = pair.substring(3);

		// conversion is not needed

		if (p2.equals(currency)) {
			// E.g. "EURUSD" with currency "USD" needs no conversion and gets pair "USDUSD".
			Conversion conv = new Conversion();
			conv.constant = true;
			conv.pair = p2 + p2;
			return conv;
		}

		Conversion conv2 = getConversion(p2, currency);

		// The first attempt returns even an empty result, so only later attempts try the base
		// currency.
		if (!conv2.isEmpty() || isFirstConversion)
			return conv2;

		// reverse conversion

		conv2 = getConversion(p1, currency);
		if (!conv2.isEmpty())
			conv2.reversePrevious = true;

		return conv2;
	}

	/**
	 * Make direct and then reverse conversion <cur1> -> <cur2>
	 * 
	 * @param cur1
	 *            base currency
	 * @param cur2
	 *            quoted currency
	 * 
	 * @return conversion
	 */
	private Conversion getConversion(String cur1, String cur2) {
		// Stays empty when neither direction is found.
		Conversion conv = new Conversion();
		String forward = cur1 + cur2;
		String reverse = cur2 + cur1;

		// forward conversion
		SymbolInfo si = getContainedSymbol(forward);
		if (si != null) {
			conv.pair = si.symbol;
			// A forward pair is used as it is, while a reverse pair is marked to divide by its
			// price.
			conv.divide = false;
		} else {
			// reverse conversion
			si = getContainedSymbol(reverse);
			if (si != null) {
				conv.pair = si.symbol;
				conv.divide = true;
			}
		}

		return conv;
	}

	/**
	 * Find pair that contains cur1 and cur2.
	 * 
	 * @param symbol
	 *            pair
	 * 
	 * @return symbol info
	 */
	private SymbolInfo getContainedSymbol(String symbol) {
		SymbolInfo si;

		si = mSymMap.get(symbol);

		// if there is no exact match, look for a symbol containing it
		if (si == null) {
			// Hashtable enumeration order is unspecified, so with several candidates the one found
			// first is arbitrary.
			Enumeration<String> e = mSymMap.keys();
			boolean elementFound = false;

			while (e.hasMoreElements() && !elementFound) {
				SymbolInfo _si = mSymMap.get(e.nextElement());
				// Requires six characters on both sides, e.g. "EURUSD" can match a symbol such as
				// "EURUSDx".
				if (_si.symbol.length() >= 6 && symbol.length() >= 6
						&& _si.symbol.contains(symbol)) {
					elementFound = true;
					si = _si;
				}
			}
		}

		return si;
	}

	/**
	 * Returns the position in mSymbols of the first symbol of the group, or -1 if the group has
	 * none.
	 */
	private int getFirstSymbolIndex(int groupId) {
		int i = 0;
		Iterator<SymbolInfo> it = mSymbols.iterator();
		while (it.hasNext()) {
			if (it.next().groupId == groupId) {
				return i;
			}
			i++;
		}
		return -1;
	}
}
