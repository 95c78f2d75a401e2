/*
 * Keeps up to MAX_ITEMS mail items, newest first, and persists them in LocalStorage under one key
 * as a flat string list with six entries per item. The constructor loads the stored list; both
 * update methods write the whole list back, while removeItem changes only memory until the next
 * update.
 */
package com.dorvovik.model;

import android.util.Log;

import com.dorvovik.model.records.MailItem;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class MailBox {

	public static final int MAX_ITEMS = 20;
	
	private Vector<MailItem> 	 mMailItems;
	
	private LocalStorage mLocalStorage;
	
	private final String LS_MAIL = "mail";
	
	public MailBox( LocalStorage localStorage ) {
		
		mLocalStorage = localStorage;
		
		readItems();
		
	}

	public Vector<MailItem> getItems() {
		
		// A new vector holding the same item objects, so callers can reorder it freely while edits
		// to items still reach the box.
		Vector<MailItem> vector = new Vector<MailItem>();
		
		for( MailItem item : mMailItems ){
			vector.addElement(item);
		}
		
		return vector;
	}
	
	public void update( MailItem mailItem ) {
		
		mMailItems.insertElementAt(mailItem, 0);
		
		// Keeps newest first; with 21 items, index 20, the oldest, is dropped.
		if( mMailItems.size() > MAX_ITEMS ) {
			mMailItems.remove(MAX_ITEMS);
		}
		
		writeItems();
	}
	
	public void update( ) {
		// Stores changes made directly to items obtained from getItems.
		writeItems();
	}
	
	public void removeItem(int index){
		if( mMailItems.size() > index )
			mMailItems.remove(index);
		else 
			Log.w("MailBox", "removeItem index grater than size");
		
	}
	private void readItems() {
		
		mMailItems = new Vector<MailItem>();
		
		Vector<String> input = mLocalStorage.getVectorOfString( LS_MAIL );

		MailItem mailItem;

		Iterator<String> iter = input.iterator();
		
		// Consumes six strings per item in writeItems order; a stored list whose length is not a
		// multiple of six throws NoSuchElementException.
		while( iter.hasNext() ) {
			
			mailItem=new MailItem();

			mailItem.isRead = iter.next().equals("1");
			mailItem.senderLogin = iter.next();
			mailItem.sender = iter.next();
			mailItem.subject = iter.next();
			mailItem.text = iter.next();
			mailItem.date = new Date( Long.parseLong(iter.next()) );
		
			mMailItems.addElement(mailItem);
		}
	}
	
	private void writeItems() {
		
		Vector<String> output = new Vector<String>();

		for( MailItem mailItem : mMailItems ) {

			output.addElement(mailItem.isRead? "1" : "0" );
			output.addElement(mailItem.senderLogin);
			output.addElement(mailItem.sender);
			output.addElement(mailItem.subject);
			output.addElement(mailItem.text);
			// The date is stored as epoch milliseconds in decimal text.
			output.addElement( "" + mailItem.date.getTime() );
		}
		
		mLocalStorage.putVectorOfString( LS_MAIL, output );
	}
}
