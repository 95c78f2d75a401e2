/*
 * Shows the Model's mailbox in a list: the full box, or only the matches for a query when the
 * activity is started with ACTION_SEARCH. While in the foreground it registers mHandlerModel with
 * the shared Model and refreshes the list on CMD_C3 messages, then removes the handler on pause. A
 * tap marks the item read, calls the mailbox's update and opens the item's subject and text in
 * HtmlActivity. Back closes a search screen directly, but on the tab it first asks for
 * confirmation.
 */
package com.dorvovik.ui.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.model.records.MailItem;
import com.dorvovik.ui.dialogs.YesNoDialog;
import com.dorvovik.ui.lists.MailAdapter;

// The mail tab: messages pushed by the server, kept between runs; a tap shows the text
public class MailActivity extends ListActivity {

	private Model mModel;
	private MailAdapter mMailAdapter;
	private boolean isSearch;
	private YesNoDialog mYesNoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_listview);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.No_Mail);

		mModel = Model.instance(this);
		Intent intent = getIntent();
		// A search launch carries its query in SearchManager.QUERY; isSearch also decides later
		// whether Back closes at once or asks first.
		isSearch = Intent.ACTION_SEARCH.equals(intent.getAction());
		if (isSearch)
			mMailAdapter = new MailAdapter(this, mModel, intent.getStringExtra(SearchManager.QUERY));
		else
			mMailAdapter = new MailAdapter(this, mModel);
		setListAdapter(mMailAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is keyed by this activity's toString, and onPause removes it with the same
		// key; update() then picks up anything that changed while the tab was paused.
		mModel.addHandler(this.toString(), mHandlerModel);
		mMailAdapter.update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A quit confirmation left open is dismissed when the activity leaves the foreground, so
		// it does not stay up over another screen.
		if (mYesNoDialog != null)
			mYesNoDialog.dismiss();
		mModel.removeHandler(this.toString());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MailItem item = mMailAdapter.getItemObject(position);
		// The read flag is set on the adapter's own item object, so calling the mailbox's update
		// and notifying the adapter is enough for the row to show as read before HtmlActivity
		// opens.
		item.isRead = true;
		mModel.getMailBox().update();
		mMailAdapter.notifyDataSetChanged();
		HtmlActivity.startForResult(this, 1, item.subject, item.text);
	}

	@Override
	public void onBackPressed() {
		if (isSearch) {
			super.onBackPressed();
		} else {
			mYesNoDialog = new YesNoDialog(this);
			mYesNoDialog.setTitle(Strings.get(R.string.Confirmation));
			mYesNoDialog.setMessage(Strings.get(R.string.Sure_to_quit));
			mYesNoDialog.setOnClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Button 0 confirms and finishes the activity; any other button only cancels
					// the dialog and the tab stays.
					if (which == 0)
						finish();
					else
						mYesNoDialog.cancel();
				}
			});
			mYesNoDialog.show();
		}
	}

	private Handler mHandlerModel = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only CMD_C3 refreshes the list; every other model message is ignored here.
			if (new ModelMessage(msg).getType() == ModelMessage.CMD_C3)
				mMailAdapter.update();
		}
	};
}
