/*
 * Works like the mail list, but for news items. The adapter strings are empty and only count rows,
 * mItems holds the NewsItem for each position, and NewsRow draws each one. The plain constructor
 * lists the whole news box, and update() adds newer items at the top, trimmed to
 * NewsBox.MAX_ITEMS. The search constructor filters by category or subject through update(String).
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorvovik.model.Model;
import com.dorvovik.model.NewsBox;
import com.dorvovik.model.records.NewsItem;

import java.util.Iterator;
import java.util.Vector;

public class NewsAdapter extends ArrayAdapter<String> {
	private Vector<NewsItem> mItems;
	private boolean isSearch = false;
	private NewsItem mLastKnown;
	private Model mModel;
	
	public NewsAdapter(Context context, Model model) {
		super(context, -1);
		
		this.mModel = model;
		mItems = mModel.getNewsBox().getItems();
		mLastKnown = (mItems.isEmpty()) ? null : mItems.firstElement();
		
		Iterator<NewsItem> it = mItems.iterator();
		while(it.hasNext()) {
			it.next();
			add("");
		}
	}
	
	public NewsAdapter(Context context, Model model, String searchStr) {
		super(context, -1);
		
		this.mModel = model;
		isSearch = true;
		clear();
		mItems = mModel.getNewsBox().getItems();
		// mLastKnown is recorded here, but in search mode it does not stop the filter loop.
		mLastKnown = (mItems.isEmpty()) ? null : mItems.firstElement();
		
		update(searchStr);
	}
	
	public void update(String searchStr) {
		int p = 0;
		Vector<NewsItem> items = mModel.getNewsBox().getItems();
		Iterator<NewsItem> it = items.iterator();
		clear();
		while(it.hasNext()) {
			NewsItem ns = it.next();
			// isSearch disables the stop at mLastKnown, so every item is tested, with case
			// ignored.
			if(ns == mLastKnown&&!isSearch) break;
			if(ns.category.toLowerCase().contains(searchStr.toLowerCase())
					||ns.subject.toLowerCase().contains(searchStr.toLowerCase())) {
				// Inserting at the running index p keeps the matches in news box order.
				mItems.insertElementAt(ns, p);
				insert("", p++);
			}
		}
		// Records the current first item, so a later update() treats only items ahead of it as
		// new.
		if(!items.isEmpty()) mLastKnown = items.firstElement();
	}

	public void update() {
		if(isSearch) return;
		int p = 0;
		Vector<NewsItem> items = mModel.getNewsBox().getItems();
		Iterator<NewsItem> it = items.iterator();
		
		while(it.hasNext()) {
			NewsItem ns = it.next();
			if(ns == mLastKnown) break;
			// Items ahead of mLastKnown are new; inserting each at p keeps their order above the
			// existing rows.
			mItems.insertElementAt(ns, p);
			insert("", p++);
			final int count = getCount();
			// When the placeholder count passes NewsBox.MAX_ITEMS, the last placeholder is
			// removed.
			if(count>NewsBox.MAX_ITEMS) remove(getItem(count-1));
		}
		if(!items.isEmpty()) mLastKnown = items.firstElement();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;

		if (convertView == null)
			v = new NewsRow(getContext());

		final NewsItem item = mItems.get(position);
		
		((NewsRow)v).set(item);
		
		return v;
	}
	
	public NewsItem getItemObject(int pos) {
		// There is no range check here; Vector.get throws for a position outside mItems.
		return mItems.get(pos);
	}
	
}
