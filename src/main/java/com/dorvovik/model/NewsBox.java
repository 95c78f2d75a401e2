/*
 * Holds up to MAX_ITEMS news items in memory only, newest first; update inserts at the front and
 * drops the oldest past the limit, and getItems returns a copy of the list.
 */
package com.dorvovik.model;

import com.dorvovik.model.records.NewsItem;

import java.util.Vector;

public class NewsBox {

	public static final int MAX_ITEMS = 20;
	
	private Vector<NewsItem> mNewsItems;
	
	public NewsBox() {
		
		mNewsItems = new Vector<NewsItem>();
	}

	public Vector<NewsItem> getItems() {
		
		Vector<NewsItem> vector = new Vector<NewsItem>();
		
		for( NewsItem item : mNewsItems ){
			vector.addElement(item);
		}
		
		return vector;
	}
	
	public void update( NewsItem newsItem ) {
		
		mNewsItems.insertElementAt(newsItem, 0);
		
		if( mNewsItems.size() > MAX_ITEMS ) {
			mNewsItems.remove(MAX_ITEMS);
		}
	}
	
}
