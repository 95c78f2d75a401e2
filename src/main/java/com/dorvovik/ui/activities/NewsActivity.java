/*
 * Lists the Model's news headlines, either all of them or, when started with ACTION_SEARCH, only
 * the matches for the query. Unlike the mail list, a tap does not open text that is already held:
 * it sends a body request through the Model and shows a progress dialog. The body arrives later as
 * a CMD_C2 message on mHandlerModel, which closes the dialog and opens HtmlActivity with the
 * tapped item's subject. CMD_C1 messages refresh the list, and Back on the tab asks before
 * quitting.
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
import com.dorvovik.model.records.NewsItem;
import com.dorvovik.ui.dialogs.TradeProgressDialog;
import com.dorvovik.ui.dialogs.YesNoDialog;
import com.dorvovik.ui.lists.NewsAdapter;

// The news tab: headlines pushed by the server; a tap asks for the body
public class NewsActivity extends ListActivity {

	private Model mModel;
	private NewsAdapter mNewsAdapter;
	/**
	 * The subject that HtmlActivity shows when the body arrives is taken from here, so a later tap
	 * replaces it.
	 */
	private NewsItem mLastItem;
	private boolean isSearch;
	/**
	 * This field is non-null only while a body request is awaited; the handler uses it to decide
	 * whether an incoming body should be shown.
	 */
	private TradeProgressDialog mProgressDlg;
	private YesNoDialog mYesNoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_listview);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.No_News);

		mModel = Model.instance(this);
		Intent intent = getIntent();
		isSearch = Intent.ACTION_SEARCH.equals(intent.getAction());
		if (isSearch)
			mNewsAdapter = new NewsAdapter(this, mModel, intent.getStringExtra(SearchManager.QUERY));
		else
			mNewsAdapter = new NewsAdapter(this, mModel);
		setListAdapter(mNewsAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mModel.addHandler(this.toString(), mHandlerModel);
		mNewsAdapter.update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mYesNoDialog != null)
			mYesNoDialog.dismiss();
		mModel.removeHandler(this.toString());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mLastItem = mNewsAdapter.getItemObject(position);
		mLastItem.isRead = true;
		// The request goes out before the dialog is shown; its answer comes back as a CMD_C2
		// message on mHandlerModel, not as a return value.
		mModel.sendNewsBodyRequest(mLastItem.id);

		mProgressDlg = new TradeProgressDialog(this);
		mProgressDlg.setTitle(Strings.get(R.string.RequestingNewsBody));
		mProgressDlg.setMessage(Strings.get(R.string.Please_wait));
		// The dialog's button abandons the wait: once mProgressDlg is null, the handler ignores a
		// body that arrives afterwards.
		mProgressDlg.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}
		});
		mProgressDlg.show();
	}

	@Override
	public void onBackPressed() {
		// A search screen is closed directly; only the tab asks for confirmation, and button 0
		// finishes it.
		if (isSearch) {
			super.onBackPressed();
		} else {
			mYesNoDialog = new YesNoDialog(this);
			mYesNoDialog.setTitle(Strings.get(R.string.Confirmation));
			mYesNoDialog.setMessage(Strings.get(R.string.Sure_to_quit));
			mYesNoDialog.setOnClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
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
			ModelMessage modelMessage = new ModelMessage(msg);
			// Message types other than CMD_C1 and CMD_C2 match no case and are ignored.
			switch (modelMessage.getType()) {
			case ModelMessage.CMD_C1:
				mNewsAdapter.update();
				break;
			case ModelMessage.CMD_C2:
				// the body asked for by a tap
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
					// The body comes from the message, while the subject comes from mLastItem, the
					// item the user tapped last.
					HtmlActivity.startForResult(NewsActivity.this, 1, mLastItem.subject, modelMessage.getNewsBody());
				}
				break;
			}
		}
	};
}
