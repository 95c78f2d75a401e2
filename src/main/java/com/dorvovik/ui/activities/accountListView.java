/*
 * Lists the accounts saved in the settings box and returns the chosen one to the calling activity.
 * Clicking a row returns RESULT_OK with the row index, username, password and server, and then
 * closes the list.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dorvovik.model.Model;
import com.dorvovik.model.SettingsBox;
import com.dorvovik.model.records.AccountInfo;
import com.dorvovik.utils.AccountInfoAdapter;

import java.util.List;

public class accountListView extends ListActivity  {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
			SettingsBox settingsBox = Model.instance(this).getSettingsBox();
			List<AccountInfo> listOfAccounts = settingsBox.getSavedAccounts();		
	        AccountInfoAdapter adapter = new AccountInfoAdapter(this,listOfAccounts);
	        this.setListAdapter(adapter);
		}catch(Exception e){
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			this.finish();
		}        
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The position indexes the same saved-accounts list the adapter shows, read again from the
		// model.
		AccountInfo acc = Model.instance(this).getSettingsBox().getSavedAccounts().get(position);
		
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		intent.putExtra("rowIndex", position);
		intent.putExtra("account", acc.getUsername());
		intent.putExtra("password", acc.getPassword());
		intent.putExtra("server", acc.getServer());
		
		setResult(Activity.RESULT_OK, intent);
		finish();		
	}	

}
