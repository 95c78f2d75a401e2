/*
 * Displays a bar chart for the symbol given in the "symbol" extra, with a range picker and menu
 * actions that hand control back to the caller for an order screen. requestChart reads the cached
 * bars for the session's last range from the Model's chart box. If none are cached, it asks the
 * session to fetch them and shows a progress dialog, which a matching CHART_READY message
 * dismisses before the view is redrawn. CHART_UPDATE refreshes the view in place and falls back to
 * requestChart when ChartView.updateItems returns false. The model handler is added in onCreate
 * and removed in onDestroy.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.ChartSession;
import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.model.records.BarItem;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.ui.charts.ChartView;
import com.dorvovik.ui.dialogs.TradeProgressDialog;
import com.dorvovik.ui.stuff.DorvovikToast;

import java.util.Vector;

public class ChartActivity extends Activity {

	private ChartView mChartView;
	private Model mModel;
	private ChartSession mSymbolChart;
	private String mSymbol;
	private TradeProgressDialog mProgressDlg;

	/**
	 * Uses startActivity rather than startActivityForResult, so the "action" result set by the
	 * switch methods does not reach this caller.
	 */
	public static void start(Activity from, String symbol) {
		Intent intent = new Intent();
		intent.setClass(from, ChartActivity.class);
		intent.putExtra("symbol", symbol);

		from.startActivity(intent);
	}

	/**
	 * Opens the range picker whenever the menu is requested, and returns false so no options menu
	 * is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		GenerateListMenu();

		return false;
	}

	/**
	 * Kept as a field so the dialog's click listener can map the picked row index back to a range
	 * in minutes.
	 */
	private int[] ids;

	private void GenerateListMenu() {
		// chart ranges in minutes: M1 .. MN1
		ids = new int[] { 1, 5, 15, 30, 60, 240, 1440, 10080, 43200 };

		String intervals[] = new String[ids.length];

		for (int i = 0; i < intervals.length; i++)
			intervals[i] = getRangeTitle(ids[i]);

		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ListAdapter intervalsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, intervals);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Set the adapter
		builder.setAdapter(intervalsAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						int chartRangeType = mSymbolChart.getLastRange();

						// Picking the current range does nothing; any other range, e.g. row 4
						// giving 60 (H1), is stored in the session and model and then loaded by
						// requestChart.
						if (ids[which] != chartRangeType) {

							mSymbolChart.setLastRange(ids[which]);
							mModel.setChartInterval(ids[which]);
							requestChart();
						}
					}
				});

		// The current range is checked in the shown list; a range missing from ids leaves no row
		// checked.
		AlertDialog intervalDialog = builder.create();
		intervalDialog.show();
		ListView lv = intervalDialog.getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		int chartRangeType = mSymbolChart.getLastRange();

		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == chartRangeType) {
				lv.setSelection(i);
				lv.setItemChecked(i, true);
				break;
			}
		}
	}

	/**
	 * Ends this screen with an "instant" action; AllRatesActivity.onActivityResult then opens the
	 * instant order form for the same symbol.
	 */
	private void SwitchToInstant() {

		Intent intent = new Intent();
		intent.putExtra("action", "instant");
		setResult(RESULT_OK, intent);
		finish();
	}

	private void SwitchToPending() {
		Intent intent = new Intent();
		intent.putExtra("action", "pending");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items carry an intent whose "action" extra selects the behaviour; items with
		// submenus are ignored, and the event always counts as handled.
		if (!item.hasSubMenu()) {
			if (item.getIntent().getStringExtra("action").compareTo("timeframe") == 0)
				GenerateListMenu();
			else if (item.getIntent().getStringExtra("action")
					.compareTo("instant") == 0)
				SwitchToInstant();
			else if (item.getIntent().getStringExtra("action")
					.compareTo("pending") == 0)
				SwitchToPending();
		}

		return true;
	}

	private TextView mAppTitle;
	private TextView mScreenSection;
	/**
	 * Set from requestFeature in onCreate; while false, both setTitle overloads fall back to the
	 * standard window title.
	 */
	private boolean mCustomTitleSupported = false;

	/**
	 * With the custom title bar, hides the search button and pins the section text to the right
	 * edge, centered vertically, with a 5 pixel right margin.
	 */
	public void setTitle(String title, String section) {

		if (mCustomTitleSupported) {
			mAppTitle.setText(title);
			mScreenSection.setText(section);

			Button searchButton = (Button) findViewById(R.id.btnSearch);
			searchButton.setVisibility(View.GONE);

			RelativeLayout.LayoutParams relpar = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relpar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relpar.addRule(RelativeLayout.CENTER_VERTICAL);
			relpar.setMargins(0, 0, 5, 0);
			mScreenSection.setLayoutParams(relpar);
		} else
			super.setTitle(title + " - " + section);
	}

	/**
	 * Single-text variant of the custom title: the section label is cleared instead of set.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (mCustomTitleSupported) {
			mAppTitle.setText(title);
			mScreenSection.setText("");

			Button searchButton = (Button) findViewById(R.id.btnSearch);
			searchButton.setVisibility(View.GONE);

			RelativeLayout.LayoutParams relpar = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relpar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			relpar.addRule(RelativeLayout.CENTER_VERTICAL);
			relpar.setMargins(0, 0, 5, 0);
			mScreenSection.setLayoutParams(relpar);
		} else
			super.setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			// The custom title feature has to be requested before setContentView, as Android
			// requires.
			mCustomTitleSupported = getWindow().requestFeature(
					Window.FEATURE_CUSTOM_TITLE);

			mModel = Model.instance(this);
			mModel.addHandler(this.toString(), mHandlerModel);

			mSymbol = getIntent().getStringExtra("symbol");

			mChartView = new ChartView(this);
			setContentView(mChartView);

			// mAppTitle and mScreenSection are only looked up here, and the setTitle methods only
			// touch them when this flag is true.
			if (mCustomTitleSupported) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.window_title);
				mAppTitle = (TextView) findViewById(R.id.app_name);

				mScreenSection = (TextView) findViewById(R.id.app_section_name);
				setTitle(Strings.get(R.string.AppName),
						Strings.get(R.string.ScreenTitle_Chart));
			}

			// Needs mSymbol and mChartView already set, since requestChart reads both.
			requestChart();

			setMenuBackground();

		} catch (Exception error) {

			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {

		// Closes a pending progress dialog and unregisters the handler so no chart messages reach
		// a destroyed screen.
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}

		removeHandler();

		super.onDestroy();
	}

	/**
	 * Maps a range in minutes to its display name, e.g. 240 gives the H4 string; any value outside
	 * the nine cases yields "?".
	 */
	private String getRangeTitle(int rangeType) {
		String title = "?";

		switch (rangeType) {
		case 1:
			title = getResources().getString(R.string.ChartRange_M1);
			break;
		case 5:
			title = Strings.get(R.string.ChartRange_M5);
			break;
		case 15:
			title = Strings.get(R.string.ChartRange_M15);
			break;
		case 30:
			title = getResources().getString(R.string.ChartRange_M30);
			break;
		case 60:
			title = Strings.get(R.string.ChartRange_H1);
			break;
		case 240:
			title = Strings.get(R.string.ChartRange_H4);
			break;
		case 1440:
			title = Strings.get(R.string.ChartRange_D1);
			break;
		case 10080:
			title = Strings.get(R.string.ChartRange_W1);
			break;
		case 43200:
			title = Strings.get(R.string.ChartRange_MN1);
			break;
		}

		return title;
	}

	private void requestChart() {

		mSymbolChart = mModel.getChartBox().getChartSession(mSymbol);

		int rangeType = mSymbolChart.getLastRange();
		// The title reads as chart title, symbol and range name joined by " - ".
		setTitle(
				Strings.get(R.string.AppName),
				Strings.get(R.string.ScreenTitle_Chart)
						+ " - " + mSymbol + " - "
						+ getRangeTitle(rangeType));

		Vector<BarItem> db = mSymbolChart.getChart(rangeType);

		SymbolInfo si = mModel.getSymbolsBox().getSymbol(mSymbol);
		// Price digits default to 5 when the symbol info is missing; the view is given the bars
		// even when they are null.
		mChartView.setItems(db, (si == null ? 5 : si.digits));

		// Null means the range is not cached yet: a fetch is started and a progress dialog shown;
		// its button or cancel closes the whole screen.
		if (db == null) {
			mSymbolChart.requestChart(rangeType);
			mProgressDlg = new TradeProgressDialog(this);
			mProgressDlg.setTitle(Strings.get(R.string.RequestingChart));
			mProgressDlg.setMessage(Strings.get(R.string.Please_wait));
			mProgressDlg
					.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mProgressDlg.dismiss();
							finish();
						}
					});
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					mProgressDlg.dismiss();
					finish();
				}
			});
			mProgressDlg.show();
		}
	}

	/**
	 * Removes this screen's handler from the shared Model using the same toString() key it was
	 * added with.
	 */
	protected void removeHandler() {
		Model model = Model.instance(this);
		model.removeHandler(this.toString());
	}

	private Handler mHandlerModel = new Handler() {

		public void handleMessage(Message msg) {

			ModelMessage modelMessage = new ModelMessage(msg);

			switch (modelMessage.getType()) {
			case ModelMessage.CHART_ERROR:
				onChartError(modelMessage.getError());
				break;

			case ModelMessage.CHART_READY:
				onChartReady(modelMessage.getChartSymbol(),
						modelMessage.getChartRangeType());
				break;

			case ModelMessage.CHART_UPDATE:
				onChartUpdate(modelMessage.getChartSymbol(),
						modelMessage.getChartRangeType());
				break;

			// A model timeout closes the chart screen.
			case ModelMessage.CMD_TIMEOUT:
				finish();
				break;
			}
		}
	};

	private void onChartError(String error) {

		DorvovikToast.showToast(this, error);
	}

	private void onChartReady(String symbol, int rangeType) {

		int chartRangeType = mSymbolChart.getLastRange();

		// Results for another symbol or for a range no longer selected, such as an older request
		// after the user switched ranges, are ignored.
		if (symbol.equals(mSymbol) && rangeType == chartRangeType) {

			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}

			Vector<BarItem> db = mSymbolChart.getChart(chartRangeType);
			if (db != null) {

				SymbolInfo si = mModel.getSymbolsBox().getSymbol(mSymbol);
				mChartView.setItems(db, (si == null ? 5 : si.digits));
			}
		}
	}

	private void onChartUpdate(String symbol, int rangeType) {

		int chartRangeType = mSymbolChart.getLastRange();

		// If the view cannot apply the update in place, the chart is reloaded through
		// requestChart.
		if (symbol.equals(mSymbol) && rangeType == chartRangeType)
			if (!mChartView.updateItems())
				requestChart();
	}

	/**
	 * Installs a LayoutInflater factory that catches the icon menu item view by class name and
	 * gives it the menu_bg background; every other view name returns null, so default inflation
	 * handles it.
	 */
	protected void setMenuBackground() {

		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					try {
						final View view = getLayoutInflater().createView(name,
								null, attrs);

						// The background is set in a posted Runnable, so it runs on a later pass
						// of the main loop after createView has returned.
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

				// Also reached when inflating the menu item view fails, leaving it to default
				// inflation.
				return null;
			}
		});
	}

}
