/*
 * Acts as the gate in front of the app's six tabs. On creation it adds the tabs at once if the
 * shared Model is already STATE_READY, and otherwise starts LoginActivity. onActivityResult chains
 * the screens: a successful login starts ConnectActivity, a failed connection goes back to the
 * login, and a login that does not return RESULT_OK finishes the host. While resumed it listens to
 * the Model and starts ConnectActivity again on CMD_TIMEOUT. The Model is stopped only when the
 * host itself is finishing.
 */
package com.dorvovik.ui.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.messages.ModelMessage;

// The tab host: asks for a login and a connection, then shows the tabs
public class MainActivity extends TabActivity {

	/**
	 * These request codes let onActivityResult tell which child returned; this class starts both
	 * children with them.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_CONNECT = 2;

	private Model mModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mModel = Model.instance(this);
		if (mModel.getState() == Model.STATE_READY)
			addTabs();
		else
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			// Only RESULT_OK moves on to connecting; any other result from the login closes the
			// whole host.
			if (resultCode == RESULT_OK)
				ConnectActivity.startForResult(this, REQUEST_CONNECT);
			else
				finish();
		} else if (requestCode == REQUEST_CONNECT) {
			// A connection that does not succeed sends the user back to login, and a successful
			// login starts a new connection, so this loop ends only when a connection succeeds or
			// the login is abandoned.
			if (resultCode != RESULT_OK)
				startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
			else if (getTabHost().getCurrentTab() == -1) // after a reconnect the tabs are there
				addTabs();
		}
	}

	/**
	 * The tags are the keys a tab is looked up by, as the tests do with "rates" and "history", so
	 * renaming one breaks those lookups.
	 */
	private void addTabs() {
		addTab("rates", R.string.ScreenTitle_Rates, R.drawable.menu_rates, AllRatesActivity.class);
		addTab("favs", R.string.ScreenTitle_Favorites, R.drawable.menu_favs, FavRatesActivity.class);
		addTab("trades", R.string.ScreenTitle_Trades, R.drawable.menu_trades, TradesActivity.class);
		addTab("history", R.string.ScreenTitle_History, R.drawable.menu_history, HistoryActivity.class);
		addTab("news", R.string.ScreenTitle_News, R.drawable.menu_news, NewsActivity.class);
		addTab("mail", R.string.ScreenTitle_Mail, R.drawable.menu_mail, MailActivity.class);
	}

	/**
	 * Each tab's content is an Intent, so the TabHost creates that tab's activity itself rather
	 * than this class building it.
	 */
	private void addTab(String tag, int title, int icon, Class<?> activity) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(title), getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}

	// a tab registers itself once it is created, after the connection is made
	public void setAllRatesActivity(AllRatesActivity activity) {
		// The activity passed in is not stored; registering only asks it to fill its content now
		// that a connection exists.
		activity.updateContent();
	}

	public void setFavRatesActivity(FavRatesActivity activity) {
		activity.updateContent();
	}

	public void setTradesActivity(TradesActivity activity) {
		activity.updateContent();
	}

	public void setHistoryActivity(HistoryActivity activity) {
		activity.updateContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The key is this activity's toString, the same one onPause uses to remove the handler.
		mModel.addHandler(this.toString(), mHandlerModel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mModel.removeHandler(this.toString());
	}

	// a lost connection asks for a new one
	private Handler mHandlerModel = new Handler() {
		public void handleMessage(Message msg) {
			// A reconnect reuses REQUEST_CONNECT, so its result runs the same branch as the first
			// connection, and the getCurrentTab check there keeps the tabs from being added twice.
			if (new ModelMessage(msg).getType() == ModelMessage.CMD_TIMEOUT)
				ConnectActivity.startForResult(MainActivity.this, REQUEST_CONNECT);
		}
	};

	@Override
	protected void onDestroy() {
		// isFinishing is true only when the host is really going away, not when Android destroys
		// it to recreate it, so the Model is stopped only on a real exit.
		if (isFinishing())
			mModel.stop();
		super.onDestroy();
	}
}
