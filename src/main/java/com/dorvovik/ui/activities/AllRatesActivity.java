/*
 * Shows the list of all symbol rates, either unfiltered or filtered by a search query, and opens a
 * quick-action popup when a row is tapped. onCreate and onNewIntent read the search mode from an
 * ACTION_SEARCH intent and build a RatesAdapter through updateContent. mHandlerModel is registered
 * with the shared Model under this activity's toString() key in updateContent and onResume, and
 * removed in onPause; its price messages redraw the list. Tapping a row stores the symbol in
 * mLastSymbol, which the order and chart launchers read later. Child screens start with request
 * code 7, and their result can ask for an instant or pending order screen next.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.model.records.ServerInfo;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;
import com.dorvovik.ui.dialogs.YesNoDialog;
import com.dorvovik.ui.lists.RatesAdapter;
import com.dorvovik.ui.quickaction.ActionItem;
import com.dorvovik.ui.quickaction.QuickAction;

public class AllRatesActivity extends ListActivity {
	private Model mModel;
	private RatesAdapter mRatesAdapter;
	/**
	 * True when the screen was opened by a search intent; it decides whether back asks for
	 * confirmation and whether MainActivity is handed this instance.
	 */
	private boolean isSearch;
	private YesNoDialog mYesNoDialog;
	private MainActivity mMainActivity;

	private ActionItem mInstantOrder;
	private ActionItem mMarketOrder;
	private ActionItem mPendingOrder;
	private ActionItem mChart;
	private ActionItem mAddToFavorites;

	QuickAction mQuickAction;

	/**
	 * Set only for rows that pass the symbol check; the popup listeners and Open* methods read
	 * this field rather than the tapped position.
	 */
	private String mLastSymbol;

	private DialogInterface.OnClickListener mYesNoDialog_OnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// A which of 0 finishes the activity; any other value only cancels the dialog.
			if (which == 0) {
				AllRatesActivity.this.finish();
			} else
				mYesNoDialog.cancel();
		}
	};

	/**
	 * Rebuilds the unfiltered list in MODE_ALL and re-registers the model handler so price
	 * messages reach the new adapter.
	 */
	public void updateContent() {
		mModel = Model.instance(this);
		mModel.addHandler(this.toString(), mHandlerModel);
		mRatesAdapter = new RatesAdapter(this, mModel, RatesAdapter.MODE_ALL);
		setListAdapter(mRatesAdapter);
		getListView().setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Same as updateContent() but in MODE_SEARCH_ALL, with the adapter filtered by the query.
	 */
	private void updateContent(String query) {
		mModel = Model.instance(this);
		mModel.addHandler(this.toString(), mHandlerModel);
		mRatesAdapter = new RatesAdapter(this, mModel,
				RatesAdapter.MODE_SEARCH_ALL, query);
		setListAdapter(mRatesAdapter);
		getListView().setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A search intent delivered to a running instance rebuilds the adapter with the new query;
		// any other intent keeps the current adapter but clears isSearch, so back then asks to
		// quit.
		isSearch = false;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			isSearch = true;
			updateContent(query);
		} else
			isSearch = false;

		super.onNewIntent(intent);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Any failure during setup, such as a parent that is not a MainActivity, restarts
		// MainActivity and closes this screen.
		try {

			if (mModel == null)
				mModel = Model.instance(this);

			super.onCreate(savedInstanceState);
			setContentView(R.layout.screen_rates);

			isSearch = false;
			Intent intent = getIntent();
			// Without a search action no adapter is set here; the list stays empty until
			// updateContent() is called.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				isSearch = true;
				updateContent(query);
			} else
				isSearch = false;

			getListView().setScrollbarFadingEnabled(true);

			// The action items are built once and reused; their click listeners are replaced on
			// every row tap.
			mInstantOrder = new ActionItem();
			mInstantOrder.setTitle(Strings.get(R.string.Instant));
			mInstantOrder.setIcon(getResources().getDrawable(
					R.drawable.quick_actions_instant_order));

			mMarketOrder = new ActionItem();
			mMarketOrder.setTitle(Strings.get(R.string.Market));
			mMarketOrder.setIcon(getResources().getDrawable(
					R.drawable.quick_actions_market_order));

			mPendingOrder = new ActionItem();
			mPendingOrder.setTitle(Strings.get(R.string.Pending));
			mPendingOrder.setIcon(getResources().getDrawable(
					R.drawable.quick_actions_pending_order));

			mChart = new ActionItem();
			mChart.setTitle(Strings.get(R.string.Chart));
			mChart.setIcon(getResources().getDrawable(
					R.drawable.quick_actions_chart));

			mAddToFavorites = new ActionItem();
			mAddToFavorites.setTitle(Strings.get(R.string.Favorites));
			mAddToFavorites.setIcon(getResources().getDrawable(
					R.drawable.quick_actions_favorites_add));

			mMainActivity = ((MainActivity) getParent());

			if (!isSearch)
				mMainActivity.setAllRatesActivity(this);

		} catch (Exception error) {
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// In search mode back simply closes the results; otherwise the user must confirm quitting.
		if (isSearch) {
			super.onBackPressed();
		} else {
			mYesNoDialog = new YesNoDialog(this);
			mYesNoDialog.setTitle(Strings.get(R.string.Confirmation));
			mYesNoDialog.setMessage(Strings.get(R.string.Sure_to_quit));
			mYesNoDialog.setOnClickListener(mYesNoDialog_OnClickListener);
			mYesNoDialog.show();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		try {

			if (mModel != null)
				mModel.addHandler(this.toString(), mHandlerModel);

		} catch (Exception ex) {

			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The dialog and popup are closed on pause, and the handler is removed so model messages
		// stop reaching this screen until onResume adds it again.
		if (mYesNoDialog != null)
			mYesNoDialog.dismiss();

		if (mQuickAction != null)
			mQuickAction.dismiss();

		if (null != mModel)
			mModel.removeHandler(this.toString());
	}

	@Override
	protected void onDestroy() {
		// Closes any order or chart screen still open that was started with request code 7.
		finishActivity(7);
		super.onDestroy();
	}

	/**
	 * CMD_P redraws the rows from the adapter's model data; CMD_TIMEOUT closes the popup; other
	 * message types are ignored.
	 */
	private Handler mHandlerModel = new Handler() {
		public void handleMessage(Message msg) {

			ModelMessage modelMessage = new ModelMessage(msg);

			switch (modelMessage.getType()) {

			case ModelMessage.CMD_P:
				mRatesAdapter.notifyDataSetChanged();
				break;

			case ModelMessage.CMD_TIMEOUT:
				if (mQuickAction != null)
					mQuickAction.dismiss();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Maps the adapter position to a child index of the visible rows, e.g. position 12
			// with first visible position 10 gives child 2, which anchors the popup.
			View firstView = parent.getChildAt(0);
			ListView lv = (ListView) firstView.getParent();

			int viewPosition = position - lv.getFirstVisiblePosition();
			View correctView = parent.getChildAt(viewPosition);

			// The popup is created before the symbol check, so skipped rows return without ever
			// showing it.
			mQuickAction = new QuickAction(correctView);

			final String symbol = mRatesAdapter.getItem(position);
			// Rows with no symbol, or whose key starts with this prefix, open nothing.
			if (symbol == null || symbol.startsWith("dorvovik_324_group"))
				return;

			mLastSymbol = symbol;

			final SymbolInfo si = mModel.getSymbolsBox().getSymbol(symbol);
			final TickData td = mModel.getSymbolsBox().getPrice(symbol);

			// The popup only appears when a price exists; si is dereferenced here, so a symbol
			// with a price is expected to have symbol info too.
			if (td != null) {

				// execution mode 2 offers a market order instead of an instant one
				if (si.execMode == 2) {
					// Both the market and instant items call OpenInstant; only their title and
					// icon differ.
					mMarketOrder
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mQuickAction.dismiss();
									OpenInstant();
								}
							});
					mQuickAction.addActionItem(mMarketOrder);
				} else {
					mInstantOrder
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mQuickAction.dismiss();
									OpenInstant();
								}
							});
					mQuickAction.addActionItem(mInstantOrder);
				}

				mPendingOrder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mQuickAction.dismiss();
						OpenPending();
					}
				});
				mQuickAction.addActionItem(mPendingOrder);

				mChart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mQuickAction.dismiss();
						OpenChart();
					}
				});
				mQuickAction.addActionItem(mChart);

				mAddToFavorites.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						mQuickAction.dismiss();

						// The favorite is stored under the alias of the server currently selected
						// in settings, looked up by index in the server list.
						ServerInfo[] servers = mModel.getSettingsBox()
								.getServers();
						int serverIndex = mModel.getSettingsBox().getServer();
						String server = servers[serverIndex].alias;

						mModel.getSymbolsBox()
								.addToFavorites(mLastSymbol, server);
					}
				});
				mQuickAction.addActionItem(mAddToFavorites);

				mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
				mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {

					}
				});

				mQuickAction.show();
			}
		}
	};

	/**
	 * Each launcher passes mLastSymbol as the "symbol" extra and uses request code 7, the code
	 * finishActivity and onActivityResult rely on.
	 */
	private void OpenInstant() {
		Intent myIntent = new Intent(this, InstantOrderActivity.class);
		myIntent.putExtra("symbol", mLastSymbol);
		startActivityForResult(myIntent, 7);
	}

	private void OpenPending() {

		Intent myIntent = new Intent(this, PendingOrderActivity.class);
		myIntent.putExtra("symbol", mLastSymbol);
		startActivityForResult(myIntent, 7);
	}

	private void OpenChart() {

		Intent myIntent = new Intent(this, ChartActivity.class);
		myIntent.putExtra("symbol", mLastSymbol);
		startActivityForResult(myIntent, 7);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the child's "action" extra chooses the next screen: "instant" or "pending"
		// opens that order form for the same symbol, and any other value does nothing.
		if (resultCode == RESULT_OK) {
			String switchTo = data.getStringExtra("action");

			if (switchTo.compareTo("instant") == 0)
				OpenInstant();
			else if (switchTo.compareTo("pending") == 0)
				OpenPending();
		}
	}

}
