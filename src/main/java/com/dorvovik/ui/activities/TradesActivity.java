/*
 * Shows the account's open orders in a list, either one row per order or an aggregated view, with
 * a balance panel that slides up and down when tapped. When started by a search intent, it shows
 * only the orders matching the query, with no balance panel and no options menu. The shared Model
 * pushes messages to mHandlerModel, which is registered under this activity's toString() key while
 * it is resumed and removed in onPause. Trade add and delete messages reload the adapter data,
 * while margin and profit messages only refresh the numbers shown. Menu items carry an "action"
 * extra that onOptionsItemSelected reads to switch view modes.
 */
package com.dorvovik.ui.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.SettingsBox;
import com.dorvovik.model.Strings;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.ui.dialogs.MessageDialog;
import com.dorvovik.ui.dialogs.YesNoDialog;
import com.dorvovik.ui.lists.AggregativeTradesAdapter;
import com.dorvovik.ui.lists.TradesAdapter;
import com.dorvovik.ui.lists.TradesRowBalance;

public class TradesActivity extends ListActivity {

	private Model mModel;
	private TradesAdapter mTradesAdapter;
	private AggregativeTradesAdapter mAgTradesAdapter;
	private TradesRowBalance mBalanceCell;
	private Animation animMoveUp, animMoveDown;
	private MainActivity mMainActivity;
	private MessageDialog mMessageDialog;
	private boolean isBalanceExpanded;
	private boolean isSearch;
	private LinearLayout mBalanceLayout;
	private YesNoDialog mYesNoDialog;

	/**
	 * Toggles the balance panel; isBalanceExpanded records the direction of the last move, so each
	 * tap reverses it.
	 */
	private View.OnClickListener BalanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isBalanceExpanded == false)
				BalanceCellGrow();
			else
				BalanceCellShrink(true);
		}
	};

	private Animation.AnimationListener AnimationMoveUpListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ViewGroup.MarginLayoutParams mlp;
			mlp = (ViewGroup.MarginLayoutParams) TradesActivity.this.getListView()
					.getLayoutParams();
			// Once the slide-up ends, gives the list a bottom margin of 47 dp in pixels (for
			// example 94 px at density 2.0), so the expanded panel does not cover the last rows;
			// BalanceCellShrink sets it back to 0.
			mlp.setMargins(0, 0, 0, Math.round(47
					* getResources().getDisplayMetrics().density));
			TradesActivity.this.getListView().setLayoutParams(mlp);
		}
	};

	private DialogInterface.OnClickListener mYesNoDialog_OnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Button index 0 confirms and closes this screen; any other button only closes the
			// dialog.
			if (which == 0) {
				finish();
			} else {
				mYesNoDialog.cancel();
			}
		}
	};

	private Handler mHandlerModel = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ModelMessage modelMessage = new ModelMessage(msg);
			// Adding or deleting a trade changes which rows exist, so the adapter data is reloaded
			// after the values are refreshed; margin and profit changes only alter numbers in
			// existing rows.
			switch (modelMessage.getType()) {
			case ModelMessage.CMD_TRADE_ADD:
			case ModelMessage.CMD_TRADE_DEL:
				TradesActivity.this.ValuesUpdated();
				TradesActivity.this.UpdateAdapter();
				break;
			case ModelMessage.CMD_MARGIN:
			case ModelMessage.PROFITS_UPDATED:
				TradesActivity.this.ValuesUpdated();
				break;
			default:
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Aggregated rows are not single orders, so tapping one only shows a hint to switch
			// views; search mode always lists single orders.
			if (mModel.isAggregativeTradeView() && isSearch != true) {
				mMessageDialog.setTitle(Strings
						.get(R.string.ResultWindowTitle));
				mMessageDialog.setMessage(getString(R.string.Switch_to_edit));
				mMessageDialog.setButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMessageDialog.dismiss();
					}
				});
				mMessageDialog.show();
			} else {
				String s = mTradesAdapter.getItem(position);
				// Each adapter item is an order number as text; a null or empty item is ignored,
				// and Integer.parseInt throws NumberFormatException on non-numeric text.
				if (s == null || s.isEmpty())
					return;
				int order = Integer.parseInt(s);
				// Request code 7 is the one onDestroy passes to finishActivity, so an open edit
				// screen is closed with this one.
				EditOrderActivity.startForResult(TradesActivity.this, 7, order);
			}
		}
	};

	/**
	 * Registers for model messages and builds only the adapter for the current mode; the other
	 * adapter field can stay null until ValuesUpdated or a menu choice creates it.
	 */
	public void updateContent() {
		mModel = Model.instance(this);
		mModel.addHandler(toString(), mHandlerModel);
		if (mModel.isAggregativeTradeView()) {
			mAgTradesAdapter = new AggregativeTradesAdapter(this, mModel);
		} else {
			mTradesAdapter = new TradesAdapter(this, mModel);
		}
		setListAdapter(mModel.isAggregativeTradeView() ? mAgTradesAdapter
				: mTradesAdapter);
		getListView().setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Search variant: always uses the per-order adapter, filtered by the query text.
	 */
	public void updateContent(String query) {
		mModel = Model.instance(this);
		mModel.addHandler(toString(), mHandlerModel);
		mTradesAdapter = new TradesAdapter(this, mModel, query);
		setListAdapter(mTradesAdapter);		
		getListView().setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup sends the user to MainActivity and closes this screen.
		try{
			super.onCreate(savedInstanceState);
			
			isSearch = false;
			Intent intent = getIntent();
			// Search results use a plain list with an empty-state text, so mBalanceLayout,
			// mBalanceCell and the animations stay null in this mode.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				setContentView(R.layout.empty_listview);
				TextView tv = (TextView) findViewById(android.R.id.empty);
				tv.setText(getString(R.string.No_Orders));
				String query = intent.getStringExtra(SearchManager.QUERY);
				isSearch = true;
				updateContent(query);
			} else {
				isSearch = false;
				setContentView(R.layout.trades_listview);
				mBalanceLayout = (LinearLayout) findViewById(R.id.mybalance);
	
				if (mModel == null)
					mModel = Model.instance(this);
	
				// Defaults used when the settings or trades box is not available yet: an empty
				// login, zero amounts and MARGIN_USE_ALL.
				String login = "";
				double balance = 0;
				double sumProfit = 0;
				double credit = 0;
				double margin = 0;
				int marginMode = SettingsBox.MARGIN_USE_ALL;
	
				if (mModel.getSettingsBox() != null) {
					if (mModel.getSettingsBox().getLogin() != null)
						login = mModel.getSettingsBox().getLogin();
	
					marginMode = mModel.getSettingsBox().getMarginMode();
				}
	
				if (mModel.getTradesBox() != null) {
					balance = mModel.getTradesBox().getBalance();
					sumProfit = mModel.getTradesBox().getSumProfit();
					credit = mModel.getTradesBox().getCredit();
					margin = mModel.getTradesBox().getMargin();
				}
	
				mBalanceCell = new TradesRowBalance(this);
				mBalanceCell.set(login, balance, sumProfit, credit, margin,
						marginMode);
	
				animMoveUp = AnimationUtils.loadAnimation(this,
						R.anim.come_from_bottom);
				animMoveDown = AnimationUtils.loadAnimation(this,
						R.anim.go_to_bottom);
				// Only the slide-up has a listener, because the list margin for the expanded state
				// is applied when it ends.
				animMoveUp.setAnimationListener(AnimationMoveUpListener);
	
				mBalanceLayout.addView(mBalanceCell);
	
				findViewById(R.id.mybalance).setOnClickListener(
						BalanceClickListener);
	
				// Starts collapsed without animation, and sets isBalanceExpanded to false.
				BalanceCellShrink(false);
			}
			getListView().setScrollbarFadingEnabled(true);
	
			// The parent is cast to MainActivity, and only the non-search instance registers
			// itself with it; a failed cast or a null parent falls into the catch below.
			mMainActivity = (MainActivity) this.getParent();
			if (isSearch == false)
				mMainActivity.setTradesActivity(this);
	
			mMessageDialog = new MessageDialog(this);
			
			// Installs a LayoutInflater factory that changes the background of options-menu item
			// views.
			setMenuBackground();
		}catch(Exception e){
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			this.finish();
		}
	}

	private void BalanceCellGrow() {
		isBalanceExpanded = true;
		findViewById(R.id.mybalance).startAnimation(animMoveUp);
	}

	/**
	 * With animate false, used at creation, the panel's layout is set directly; with true, the
	 * slide-down plays. In both cases the list's bottom margin is reset to 0 at once.
	 */
	private void BalanceCellShrink(boolean animate) {
		isBalanceExpanded = false;

		if (animate) {
			findViewById(R.id.mybalance).startAnimation(animMoveDown);
		} else {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 0);
			mBalanceCell.setLayoutParams(lp);
		}
		ViewGroup.MarginLayoutParams mlp;
		mlp = (ViewGroup.MarginLayoutParams) getListView()
				.getLayoutParams();
		mlp.setMargins(0, 0, 0, 0);
		getListView().setLayoutParams(mlp);
	}

	private void UpdateAdapter() {
		if (mModel != null) {
			// Registers again because onPause removes the handler; the same key is reused each
			// time.
			mModel.addHandler(toString(), mHandlerModel);
			if (mModel.isAggregativeTradeView() && isSearch != true) {
				mAgTradesAdapter.update();
			} else
				mTradesAdapter.update();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Reloads and redraws the data that may have changed while paused; a failure sends the
			// user to MainActivity.
			UpdateAdapter();
			ValuesUpdated();
		}catch(Exception e){
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mYesNoDialog != null)
			mYesNoDialog.dismiss();
		// Stops model messages while this screen is not visible.
		if (mModel != null)
			mModel.removeHandler(toString());
	}

	@Override
	protected void onDestroy() {
		finishActivity(7); // EditOrderActivity
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In search mode, back simply leaves; otherwise a confirmation dialog is shown first.
		if (isSearch == true)
			super.onBackPressed();
		else {
			mYesNoDialog = new YesNoDialog(this);
			mYesNoDialog.setTitle(Strings.get(R.string.Confirmation));
			mYesNoDialog.setMessage(Strings.get(R.string.Sure_to_quit));
			mYesNoDialog.setOnClickListener(mYesNoDialog_OnClickListener);
			mYesNoDialog.show();
		}
	}
	
	/**
	 * Creates the adapter for the active mode if it is missing, setting the model's mode flag to
	 * match, then notifies it and refreshes the balance panel.
	 */
	private void ValuesUpdated() {
		if (mModel.isAggregativeTradeView() && isSearch != true) {
			if (mAgTradesAdapter == null) {
				if (mModel == null)
					mModel = Model.instance(this);
				mModel.setAggregativeTradeView(true);
				mAgTradesAdapter = new AggregativeTradesAdapter(this, mModel);
				setListAdapter(mAgTradesAdapter);
			}
			mAgTradesAdapter.notifyDataSetChanged();
		} else {
			if (mTradesAdapter == null) {
				if (mModel == null)
					mModel = Model.instance(this);
				mModel.setAggregativeTradeView(false);
				mTradesAdapter = new TradesAdapter(this, mModel);
				setListAdapter(mTradesAdapter);
			}
			mTradesAdapter.notifyDataSetChanged();
		}

		if (mModel == null) {
			mModel = Model.instance(this);
		}

		if (mBalanceCell != null) {
			try {
				mBalanceCell.set(mModel.getSettingsBox().getLogin(), mModel
						.getTradesBox().getBalance(), mModel.getTradesBox()
						.getSumProfit(), mModel.getTradesBox().getCredit(),
						mModel.getTradesBox().getMargin(), mModel.getSettingsBox().getMarginMode());
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.hasSubMenu() == false) {
			// The "action" extra comes from onPrepareOptionsMenu. "aggregative" turns aggregation
			// on and points off; "normal", "profit" and "points" select the per-order view, with
			// points on only for "points".
			if (item.getIntent().getStringExtra("action")
					.compareTo("aggregative") == 0) {
				mModel.setAggregativeTradeView(true);
				mModel.setPointsView(false);
				mAgTradesAdapter = new AggregativeTradesAdapter(this, mModel);
				setListAdapter(mAgTradesAdapter);

			} else {
				mModel.setAggregativeTradeView(false);
				mTradesAdapter = new TradesAdapter(this, mModel);
				setListAdapter(mTradesAdapter);
				if (item.getIntent().getStringExtra("action")
						.compareTo("points") == 0) {
					mModel.setPointsView(true);
				} else {
					mModel.setPointsView(false);
				}
			}
		}
		// Recomputes profits for the new mode and redraws; any failure is ignored and the list is
		// still invalidated.
		try {
			mModel.getTradesBox().forceUpdateProfits();
			ValuesUpdated();
		} catch (Exception ex) {

		}
		getListView().invalidate();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from the current mode each time it opens; search mode shows none
		// because this returns false.
		menu.clear();
		if (isSearch == true)
			return false;
		if (mModel.isAggregativeTradeView()) {
			MenuItem item = menu.add(R.string.Switch_to_normal);
			Intent myIntent = new Intent();
			myIntent.putExtra("action", "normal");
			item.setIntent(myIntent);
		} else {
			MenuItem item = menu.add(R.string.Switch_to_aggregative);
			Intent myIntent = new Intent();
			myIntent.putExtra("action", "aggregative");
			item.setIntent(myIntent);
			// The points/profit toggle is offered only in the per-order view.
			if (mModel.isPointsView()) {
				item = menu.add(R.string.Switch_to_Profit_view);
				myIntent = new Intent();
				myIntent.putExtra("action", "profit");
				item.setIntent(myIntent);
			} else {
				item = menu.add(R.string.Switch_to_Points_view);
				myIntent = new Intent();
				myIntent.putExtra("action", "points");
				item.setIntent(myIntent);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	protected void setMenuBackground() {
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				// Only options-menu icon item views are created here, and their background is set
				// in a posted runnable that runs after inflation returns. Returning null for other
				// views, or after an error, makes the inflater create them normally.
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final View view = getLayoutInflater().createView(name,
								null, attrs);					
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.drawable.menu_bg);
							}
						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
	}

}
