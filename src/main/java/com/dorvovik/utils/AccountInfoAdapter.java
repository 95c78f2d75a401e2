/*
 * Shows a list of account records in an Android list view, one row per record with its username,
 * its server and a remove button. getView fills a row, which may be a recycled one, and stores the
 * record in the button's tag. The adapter itself is the click listener for every button, so
 * onClick reads the record back from the tag. It then removes the record from the list and from
 * the settings store, and asks the view to redraw. The constructor keeps the caller's list object,
 * so removals change that same list.
 */
package com.dorvovik.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.records.AccountInfo;

import java.util.List;

public class AccountInfoAdapter extends BaseAdapter implements View.OnClickListener {
	// ====================================================================================================
	// PRIVATE FIELDS
	// ====================================================================================================

	private Context context;
	/**
	 * Backing list; positions passed in by the view are indexes into it, and onClick removes from
	 * it directly.
	 */
	private List<AccountInfo> listAccountInfo;
	
	// ====================================================================================================
	// CONSTRUCTOR
	// ====================================================================================================

	public AccountInfoAdapter(Context context, List<AccountInfo> listAccountInfo) {
		this.context = context;
		this.listAccountInfo = listAccountInfo;
	}
	
	// ====================================================================================================
	// PUBLIC METHODS
	// ====================================================================================================
	
	@Override
	public int getCount() {
		return listAccountInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return listAccountInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so every row after a removed one gets a new id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		AccountInfo entry = listAccountInfo.get(position);
		// Inflate only when no recycled row is offered; a reused row still holds its old text,
		// listener and tag, all of which are overwritten below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.accountlist_item, null);
		}
		TextView txtUserName = (TextView)convertView.findViewById(R.id.accUser);
		txtUserName.setText(entry.getUsername());
		TextView txtServer = (TextView)convertView.findViewById(R.id.accServer);
		txtServer.setText(entry.getServer());
		Button btnRemove = (Button)convertView.findViewById(R.id.btnRemove);
		btnRemove.setOnClickListener(this);
		// The tag is how the shared click handler learns which record the pressed row belongs to.
		btnRemove.setTag(entry);
		return convertView;
	}
	
	// ====================================================================================================
	// IMPLEMENTATION OF onClickListener
	// ====================================================================================================
	@Override
	public void onClick(View view) {
		AccountInfo entry = (AccountInfo)view.getTag();
		// List.remove(Object) matches with AccountInfo's equals and removes only the first match.
		listAccountInfo.remove(entry);
		Model.instance().getSettingsBox().RemoveAccount(entry);
		// Without this the view keeps its old count and still draws the removed row.
		notifyDataSetChanged();
	}
}
