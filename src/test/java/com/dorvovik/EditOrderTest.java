package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.TradesBox;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.ui.activities.EditOrderActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.PickerActivity;
import com.dorvovik.ui.activities.TradesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// Edit an order from the Positions tab: modify, close all or part, delete
public class EditOrderTest extends ServerTest {

	private int mMargins; // margin lines, which follow each trade_add or trade_del

	/**
	 * Handled on the main looper, so the count moves only while the tests idle it.
	 */
	private Handler mMarginCounter = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (new ModelMessage(msg).getType() == ModelMessage.CMD_MARGIN)
				mMargins++;
		}
	};

	@Before
	public void arrange() throws Exception {
		mServer.setMoving(false);
		// Trades are answered at once, so the waits below are short.
		mServer.setTradeDelay(0);
	}

	@Test
	public void modifiesClosesAndDeletes() {
		TradesActivity tab = positions();
		final TradesBox box = Model.instance().getTradesBox();
		final int order = box.getOpenTrade(0).order;

		// the EURUSD buy at 1.08370, bid 1.08500: S/L one tick of the second wheel down, T/P one up
		EditOrderActivity edit = open(tab, 1);
		assertEquals("#" + order, text(edit, R.id.textView_Order));
		// S/L and T/P are empty, so the picker starts at the bid. A tick of the second wheel is
		// 0.0001: 1.08500 − 0.0001 = 1.08490.
		pick(edit, R.id.editText_SL, R.id.wheel_dec2, true);
		pick(edit, R.id.editText_TP, R.id.wheel_dec2, false);
		assertEquals("1.08490", text(edit, R.id.editText_SL));
		assertEquals("1.08510", text(edit, R.id.editText_TP));
		edit.findViewById(R.id.button_Update).performClick();
		done(edit);
		TradeRecord eu = box.getOpenTrade(0);
		assertEquals(1.0849, eu.sl, 1e-9);
		assertEquals(1.0851, eu.tp, 1e-9);

		// close it all: 13 points of 0.1 lot, $13.00 into the balance
		edit = open(tab, 1);
		edit.findViewById(R.id.button_CloseDelete).performClick();
		assertTrue(done(edit).startsWith("Order #" + order + " closed"));
		assertEquals(0, box.getOpenTradesCount());
		// The balance before was 9911.00. 1.08500 − 1.08370 is 13 points × 0.1 lot × $10 = $13.00,
		// giving 9924.00.
		assertEquals(9924.0, box.getBalance(), 1e-9);
		// The server's own record of the account must agree with the app's.
		assertEquals(9924.0, mServer.getBalance(1002), 1e-9);

		// delete the GBPUSD buy limit, now the first row after its header
		assertEquals(2, tab.getListAdapter().getCount());
		edit = open(tab, 1);
		assertEquals("Delete", text(edit, R.id.button_CloseDelete));
		int limit = box.getPendingTrade(0).order;
		edit.findViewById(R.id.button_CloseDelete).performClick();
		assertEquals("Order #" + limit + " deleted", done(edit));
		assertEquals(0, box.getPendingTradesCount());
		assertEquals(0, tab.getListAdapter().getCount());
		assertEquals(0, mServer.getOrderCount(1002));
	}

	@Test
	public void closesPartMovesAPendingOrderAndShowsARefusal() {
		TradesActivity tab = positions();
		TradesBox box = Model.instance().getTradesBox();
		int order = box.getOpenTrade(0).order;

		// close 0.04 of the 0.1 lot: the rest stays open under the same order, $5.20 goes to the balance
		EditOrderActivity edit = open(tab, 1);
		((EditText) edit.findViewById(R.id.editText_Vol)).setText("0.04");
		// A changed volume disables Update, so only a close can apply it.
		assertFalse(edit.findViewById(R.id.button_Update).isEnabled());
		edit.findViewById(R.id.button_CloseDelete).performClick();
		assertTrue(done(edit).startsWith("Order #" + order + " closed: Buy 0.04 EURUSD at 1.08500"));
		assertEquals(order, box.getOpenTrade(0).order);
		assertEquals(0.06, box.getOpenTrade(0).volume, 1e-9);
		// 13 points × 0.04 lot × $10 = $5.20 on 9911.00 gives 9916.20; the remaining 0.06 keeps
		// the order number.
		assertEquals(9916.2, box.getBalance(), 1e-9);

		// an S/L above the bid of a buy is refused: an error, the order as it was
		edit = open(tab, 1);
		pick(edit, R.id.editText_SL, R.id.wheel_dec1, false);
		// A tick of the first wheel is 0.01: 1.08500 + 0.01 = 1.09500.
		assertEquals("1.09500", text(edit, R.id.editText_SL));
		edit.findViewById(R.id.button_Update).performClick();
		// A refusal shows an Error dialog and no margin line, so done() would time out here.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog.isShowing() && "Error".contentEquals(((TextView) dialog.findViewById(R.id.textView_Title)).getText());
			}
		});
		assertEquals("Invalid S/L or T/P", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_Message)).getText().toString());
		assertEquals(0, box.getOpenTrade(0).sl, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		// The refused edit is backed out and destroyed by hand, as Android would do.
		edit.onBackPressed();
		AppHost.destroy(edit);

		// the buy limit at 1.26520 moves down a tick of the second wheel
		edit = open(tab, 3);
		assertEquals("1.26520", text(edit, R.id.editText_Price));
		// 1.26520 − 0.0001 = 1.26510.
		pick(edit, R.id.editText_Price, R.id.wheel_dec2, true);
		edit.findViewById(R.id.button_Update).performClick();
		done(edit);
		assertEquals(1.2651, box.getPendingTrade(0).open_price, 1e-9);
	}

	// the Positions tab of account 1002
	private TradesActivity positions() {
		MainActivity main = AppHost.logIn("1002", "demo1002");
		// Registered after the login, so only margin lines from the trades in the test are
		// counted.
		Model.instance().addHandler("EditOrderTest", mMarginCounter);
		return AppHost.tab(main, "trades");
	}

	// the result dialog of a trade, once the server's update has come; closing it ends the edit screen
	private String done(final EditOrderActivity edit) {
		// A margin line follows each trade_add or trade_del, so a new one means the box already
		// holds the server's update before the asserts read it.
		final int margins = mMargins;
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return mMargins > margins && dialog.isShowing()
						&& "Result".contentEquals(((TextView) dialog.findViewById(R.id.textView_Title)).getText());
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.textView_Message)).getText().toString();
		dialog.findViewById(R.id.button).performClick();
		// Gives the finish started by the dialog's button time to run.
		AppHost.idle(100);
		assertTrue(edit.isFinishing());
		// the finished screen goes, as Android destroys it
		AppHost.destroy(edit);
		return message;
	}

	// opens the picker of a field, turns a wheel by one and takes the value
	private void pick(EditOrderActivity edit, int field, int wheel, boolean upper) {
		edit.findViewById(field).performClick();
		PickerActivity picker = AppHost.follow(edit);
		tap(picker.findViewById(wheel), upper);
		picker.findViewById(R.id.btnPicker).performClick();
		AppHost.result(edit, picker);
	}

	private String text(EditOrderActivity edit, int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}

	// taps the upper (previous item) or lower half (next item) of a wheel
	private void tap(View wheel, boolean upper) {
		// One pixel inside the top or bottom edge of the wheel.
		float y = upper ? 1 : wheel.getHeight() - 1;
		// Down and up at the same point make a tap, not a drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
	}

	// taps a row of the Positions tab and follows it to the edit screen
	private EditOrderActivity open(TradesActivity tab, int row) {
		ListView list = tab.getListView();
		// No row view is passed; the position also serves as the id.
		list.performItemClick(null, row, row);
		return AppHost.follow(tab);
	}
}
