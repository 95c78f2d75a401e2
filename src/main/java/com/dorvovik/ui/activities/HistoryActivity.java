/*
 * Shows trade history as a list, optionally filtered by a search query. The menu key opens
 * HistorySelectPeriodActivity with request code 7; its result sends a request through the shared
 * HistorySession and shows a progress dialog. The model handler then reacts to HISTORY_READY,
 * CMD_TIMEOUT or HISTORY_ERROR. The handler is registered under this.toString() in onResume and
 * removed in onPause.
 */
package com.dorvovik.ui.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.HistorySession;
import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.ui.dialogs.TradeProgressDialog;
import com.dorvovik.ui.dialogs.YesNoDialog;
import com.dorvovik.ui.lists.HistoryAdapter;
import com.dorvovik.ui.stuff.DorvovikToast;

import java.util.Date;

public class HistoryActivity extends ListActivity {

	private MainActivity mMainActivity;
	private HistoryAdapter mHistoryAdapter;
	private Model mModel;
	private HistorySession mHistorySession;
	private boolean isSearch;
	private Date mDateFrom;
	private Date mDateTo;
	private TradeProgressDialog mProgressDlg;
	private YesNoDialog mYesNoDialog;

	public void updateContent() {
		mModel = Model.instance(this);
		mModel.addHandler(this.toString(), mHandlerModel);

		mHistorySession = mModel.getTradesBox().getHistorySession();

		// Both dates start at the same instant, so the period picker is first filled with a
		// zero-length range ending now.
		mDateTo = new Date();
		mDateFrom = new Date(mDateTo.getTime());
		mHistoryAdapter = new HistoryAdapter(this, mModel);
		setListAdapter(mHistoryAdapter);
	}

	/**
	 * Same as the plain variant, but the adapter filters the history by the search query.
	 */
	public void updateContent(String query) {
		mModel = Model.instance(this);
		mModel.addHandler(this.toString(), mHandlerModel);

		mHistorySession = mModel.getTradesBox().getHistorySession();

		mDateTo = new Date();
		mDateFrom = new Date(mDateTo.getTime());
		mHistoryAdapter = new HistoryAdapter(this, mModel, query);
		setListAdapter(mHistoryAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Instead of building a menu, this opens the period picker in non-search mode; returning
		// false means no options menu is shown.
		if (isSearch == false) {
			HistorySelectPeriodActivity.startForResult(this, 7, mDateFrom,
					mDateTo);
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		isSearch = false;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			isSearch = true;
			updateContent(query);
		} else {
			isSearch = false;
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tab_history);

			isSearch = false;
			Intent intent = getIntent();
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				isSearch = true;
				// On a search, the empty-list text becomes No_History before the filtered adapter
				// is attached.
				TextView tv = (TextView) findViewById(android.R.id.empty);
				tv.setText(R.string.No_History);
				updateContent(query);
			} else {
				isSearch = false;
			}
			getListView().setScrollbarFadingEnabled(true);

			mMainActivity = (MainActivity) getParent();
			if (isSearch == false) {
				// Only the non-search instance registers with the parent; setup failures go back
				// to MainActivity.
				mMainActivity.setHistoryActivity(this);
			}
		} catch (Exception e) {
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (mModel != null) {
				mModel.addHandler(this.toString(), mHandlerModel);
			}
		} catch (Exception e) {
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mYesNoDialog != null) {
			mYesNoDialog.dismiss();
		}
		if (mModel != null) {
			// Removing the handler stops history replies from reaching a paused screen; a reply
			// that arrives meanwhile is not shown.
			mModel.removeHandler(this.toString());
		}
	}

	@Override
	public void onBackPressed() {
		if (isSearch == true) {
			super.onBackPressed();
		} else {
			mYesNoDialog = new YesNoDialog(this);
			mYesNoDialog.setTitle(Strings.get(R.string.Confirmation));
			mYesNoDialog.setMessage(Strings.get(R.string.Sure_to_quit));
			mYesNoDialog.setOnClickListener(mYesNoDialog_OnClickListener);
			mYesNoDialog.show();
		}
	}

	private DialogInterface.OnClickListener mYesNoDialog_OnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				finish();
			} else {
				mYesNoDialog.cancel();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Closes the period picker if it is still open, since it was started with request code 7.
		finishActivity(7);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen period is stored so the next menu press reopens the picker with it, and the
		// request is sent before the progress dialog appears.
		if (resultCode == RESULT_OK) {
			mDateFrom = HistorySelectPeriodActivity.getDateFrom(data);
			mDateTo = HistorySelectPeriodActivity.getDateTo(data);

			mHistorySession.requestTrades(mDateFrom, mDateTo);

			mProgressDlg = new TradeProgressDialog(this);
			mProgressDlg.setTitle(Strings.get(R.string.RequestingHistory));
			mProgressDlg.setMessage(Strings.get(R.string.Please_wait));
			mProgressDlg.setOnClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog by button or by cancelling nulls the field, and this is
					// how the handler tells that the user gave up.
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			});
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
			});
			mProgressDlg.show();

		}
	}

	private Handler mHandlerModel = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ModelMessage modelMessage = new ModelMessage(msg);
			switch (modelMessage.getType()) {
			case ModelMessage.HISTORY_READY:
				// Trades are shown only while the progress dialog is still up; cancel() runs the
				// cancel listener, which nulls the field, so a reply after the user closed the
				// dialog leaves the list unchanged.
				if (mProgressDlg != null && mProgressDlg.isShowing() == true) {
					mProgressDlg.cancel();
					mHistoryAdapter.update(mHistorySession.getTrades());
				}
				break;
			case ModelMessage.CMD_TIMEOUT:
				// On a timeout the dialog is closed and the list is left as it was.
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
				break;

			case ModelMessage.HISTORY_ERROR:
				if (mProgressDlg != null) {
					mProgressDlg.cancel();
				}
				// On an error the dialog is cancelled and the model's error text is shown as a
				// toast.
				DorvovikToast.showToast(HistoryActivity.this,
						modelMessage.getError());
				break;

			}
		}
	};

}
