/*
 * Feeds a list of mail rows: the adapter's own String entries are empty placeholders that only set
 * the row count, while the parallel mItems vector holds the MailItem shown at each position.
 * getView hands each mItems entry to a MailRow view. The plain constructor starts from the whole
 * mailbox, and update() later adds at the top the items that arrived ahead of mLastKnown. The
 * search constructor fills the list through update(String) with only the items whose fields
 * contain the query.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorvovik.model.MailBox;
import com.dorvovik.model.Model;
import com.dorvovik.model.records.MailItem;
import com.dorvovik.utils.Base64;

import java.util.Iterator;
import java.util.Vector;

public class MailAdapter extends ArrayAdapter<String> {
	private Vector<MailItem> mItems;
	private boolean isSearch = false;
	/**
	 * First mailbox item seen at the last refresh; update() stops copying when it reaches this
	 * item, so only items in front of it count as new.
	 */
	private MailItem mLastKnown;
	private Model mModel;
	
	public MailAdapter(Context context, Model model) {
		super(context, -1);
		
		this.mModel = model;
		mItems = mModel.getMailBox().getItems();
		mLastKnown = (mItems.isEmpty()) ? null : mItems.firstElement();
		
		Iterator<MailItem> it = mItems.iterator();
		while(it.hasNext()) {
			it.next();
			add("");
		}
	}
	
	public MailAdapter(Context context, Model model, String searchStr) {
		super(context, -1);
		
		this.mModel = model;
		isSearch = true;
		update(searchStr);
	}
	
	public void update(String searchStr) {
		int p = 0;
		Vector<MailItem> items = mModel.getMailBox().getItems();
		Iterator<MailItem> it = items.iterator();
		// In search mode mLastKnown is never set and isSearch disables the stop, so every mailbox
		// item is tested. The match ignores case and checks subject, Base64-decoded body and
		// sender.
		clear();
		mItems = new Vector<MailItem>();
		while(it.hasNext()) {
			MailItem m = it.next();
			if(m == mLastKnown&&!isSearch) break;
			String text = new String(Base64.decode(m.text));
			if(m.subject.toLowerCase().contains(searchStr.toLowerCase())
					||text.toLowerCase().contains(searchStr.toLowerCase())
					||m.sender.toLowerCase().contains(searchStr.toLowerCase())) {
				// Inserting at the running index p keeps the matches in mailbox order.
				mItems.insertElementAt(m, p);
				insert("", p++);
			}
		}
	}
	
	public void update() {
		if(isSearch) return;
		int p = 0;
		Vector<MailItem> items = mModel.getMailBox().getItems();
		Iterator<MailItem> it = items.iterator();
		
		while(it.hasNext()) {
			MailItem m = it.next();
			if(m == mLastKnown) break;
			// New items A then B go to slots 0 and 1, so they appear as A, B above the older rows.
			mItems.insertElementAt(m, p);
			
			insert("", p++);
			final int count = getCount();
			// Once the placeholder count passes MailBox.MAX_ITEMS, the last placeholder is dropped
			// to cap the visible rows.
			if(count>MailBox.MAX_ITEMS) remove(getItem(count-1));
		}
		if(!items.isEmpty()) mLastKnown = items.firstElement();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;

		if (convertView == null)
			v = new MailRow(getContext());

		final MailItem item = mItems.get(position);
		
		((MailRow)v).set(item);
		
		return v;
	}
	
	public MailItem getItemObject(int pos) {
		MailItem item = null;
		// Returns null for a position at or past the end of mItems.
		if(pos<mItems.size()) item = mItems.get(pos);
		return item;
	}
	
}
