/*
 * Exercises the order screens opened by quick actions of the rates tab: instant and market orders,
 * the four kinds of pending order, the wheel picker that fills price fields, volume limits and
 * input checks, and requotes, cancels and refusals. Each test starts logged in as 1001, after
 * setMoving(false), a trade delay of 300, and a wait until the Model shows an EURUSD bid of 1.085.
 * Results are read from the text of the latest dialog, flattened by texts into one string joined
 * with '|', and from the Model's TradesBox.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.InstantOrderActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.PendingOrderActivity;
import com.dorvovik.ui.activities.PickerActivity;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Instant and market orders, pending orders, the price picker
public class OrderTest extends ServerTest {

	/**
	 * The main activity from the log-in in arrange; open reaches the rates tab through it.
	 */
	private MainActivity mMain;

	@Before
	public void arrange() throws Exception {
		mMain = AppHost.logIn("1001", "demo1001");
		// This is done before setPrice, whose wait compares the Model's bid with 1.085 for exact
		// equality.
		mServer.setMoving(false);
		mServer.setTradeDelay(300);
		setPrice(1.085);
	}

	@Test
	public void instantAndMarketOrdersOpenPositions() {
		// Row 1 of the rates tab is EURUSD, the first row after the Forex header.
		InstantOrderActivity order = open(1, "Instant");
		EditText volume = (EditText) order.findViewById(R.id.editText_Vol);
		assertEquals("0.01", volume.getText().toString());
		order.findViewById(R.id.imgOpenVol).performClick();
		volumeAction(2); // up a step
		volumeAction(3); // up ten steps
		// Starting from 0.01, one step up and then ten steps up give 0.12, so a step is 0.01 for
		// this symbol.
		assertEquals("0.12", volume.getText().toString());

		order.findViewById(R.id.tradeButton_Buy).performClick();
		// The first dialog is the request in progress, titled 'Order'; the result dialog follows
		// once the server answers.
		assertTrue(texts(ShadowDialog.getLatestDialog()).startsWith("Order|"));
		Dialog result = dialog("Result|Order #");
		// A buy fills at the ask: the bid of 1.085 plus a spread of 1.5 points gives 1.08515.
		assertTrue(texts(result), texts(result).contains(": Buy 0.12 EURUSD at 1.08515,"));
		// Closing the result dialog also finishes the order screen.
		result.findViewById(R.id.button).performClick();
		assertTrue(order.isFinishing());

		// Row 6 is XAUUSD, whose first quick action is Market instead of Instant.
		InstantOrderActivity market = open(6, "Market");
		((EditText) market.findViewById(R.id.editText_Vol)).setText("0.29");
		market.findViewById(R.id.tradeButton_Sell).performClick();
		// Only the side, volume and symbol are checked, not the price of gold.
		assertTrue(texts(dialog("Result|Order #")).contains(": Sell 0.29 XAUUSD at "));

		// both are positions of the trades tab
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// Positions reach the TradesBox from the server asynchronously, so the test polls
				// until both are there before reading them by index.
				return Model.instance().getTradesBox().getOpenTradesCount() == 2;
			}
		});
		// Index 0 is EURUSD and index 1 is XAUUSD, the order in which they were placed.
		assertEquals("EURUSD", Model.instance().getTradesBox().getOpenTrade(0).symbol);
		assertEquals("XAUUSD", Model.instance().getTradesBox().getOpenTrade(1).symbol);
	}

	@Test
	public void pendingOrdersOfEachKindAtAPriceWithStops() {
		// The three arrays line up by index. The prices are below the 1.085 bid for Buy Limit and
		// Sell Stop, and above it for Sell Limit and Buy Stop.
		String[] names = { "Buy Limit", "Sell Limit", "Buy Stop", "Sell Stop" };
		int[] buttons = { R.id.tradeButton_BuyLimit, R.id.tradeButton_SellLimit, R.id.tradeButton_BuyStop,
				R.id.tradeButton_SellStop };
		String[] prices = { "1.08000", "1.09000", "1.09000", "1.08000" };
		for (int i = 0; i < 4; i++) {
			PendingOrderActivity order = open(1, "Pending");
			double price = Double.parseDouble(prices[i]);
			// Even indexes are buys, so S/L sits 0.01 below the price and T/P 0.01 above; odd
			// indexes are sells and get the reverse. For example, Buy Limit at 1.08000 gets S/L
			// 1.07000 and T/P 1.09000.
			double stop = i % 2 == 0 ? -0.01 : 0.01;
			// the values the picker hands back
			((EditText) order.findViewById(R.id.editText_Vol)).setText("0.29");
			((EditText) order.findViewById(R.id.editText_Price)).setText(prices[i]);
			((EditText) order.findViewById(R.id.editText_SL)).setText(String.format("%.5f", price + stop));
			((EditText) order.findViewById(R.id.editText_TP)).setText(String.format("%.5f", price - stop));
			order.findViewById(buttons[i]).performClick();
			Dialog result = dialog("Result|Order #");
			// The result text must carry the kind, volume, symbol and the price string exactly as
			// typed.
			assertTrue(texts(result), texts(result).contains(": " + names[i] + " 0.29 EURUSD at " + prices[i] + ", "));
			assertTrue(texts(result), texts(result).contains(String.format(", S/L: %.5f, T/P: %.5f|", price + stop, price - stop)));
			// The dialog is closed before the next round opens a fresh pending screen.
			result.findViewById(R.id.button).performClick();
		}
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return Model.instance().getTradesBox().getPendingTradesCount() == 4;
			}
		});
		for (int i = 0; i < 4; i++)
			assertEquals(i + 2, Model.instance().getTradesBox().getPendingTrade(i).cmd);
	}

	@Test
	public void thePickerReturnsTheValueAndResetsIt() {
		// S/L of an instant order starts at the bid, 1.08500, on four wheels
		InstantOrderActivity order = open(1, "Instant");
		EditText sl = (EditText) order.findViewById(R.id.editText_SL);
		sl.performClick();
		PickerActivity picker = AppHost.follow(order);
		// Four wheels show the integer part, two pairs of decimals and the last digit, so 1.08500
		// reads '1. 08 50 0'.
		assertEquals("1. 08 50 0", wheels(picker));
		// A tap on the upper half of wheel_dec2 steps it back by one, turning 50 into 49.
		turn(picker, R.id.wheel_dec2, -1);
		assertEquals("1. 08 49 0", wheels(picker));
		picker.findViewById(R.id.btnPicker).performClick();
		// After AppHost.result(order, picker), the tapped S/L field holds the picked value with
		// five decimals.
		AppHost.result(order, picker);
		assertEquals("1.08490", sl.getText().toString());

		// reset of an S/L or T/P clears it
		order.findViewById(R.id.editText_TP).performClick();
		picker = AppHost.follow(order);
		picker.findViewById(R.id.btnResetPicker).performClick();
		// For an S/L or T/P, reset goes to zero, not back to the starting value.
		assertEquals("0. 00 00 0", wheels(picker));
		picker.findViewById(R.id.btnPicker).performClick();
		AppHost.result(order, picker);
		assertEquals("0.00000", ((EditText) order.findViewById(R.id.editText_TP)).getText().toString());

		// a price for 0 to 5 digits, as the edit screen asks for it: reset restores it
		double[] values = { 12346, 12.3, 2000.5, 150.123, 1.2345, 150.12345 };
		// The rows line up by digit count. Zero digits show two groups, three and five digits end
		// on a lone last digit (isExt is true), and two digits pad 2000.5 to '2000. 50'.
		String[] shown = { "123 46", "12. 3", "2000. 50", "150. 12 3", "1. 23 45", "150. 12 34 5" };
		String[] turned = { "12347", "12.4", "2000.51", "150.124", "1.2346", "150.13345" };
		for (int digits = 0; digits <= 5; digits++) {
			// The extras mirror an edit of the Price field with nonZeroValue set to true. With it,
			// reset restores the given value instead of zeroing it, as the check after the reset
			// shows.
			Intent intent = new Intent(order, PickerActivity.class).putExtra("symDigits", digits)
					.putExtra("isExt", digits == 3 || digits == 5).putExtra("field", "Price")
					.putExtra("value", values[digits]).putExtra("nonZeroValue", true);
			picker = AppHost.start(intent, null);
			assertEquals(shown[digits], wheels(picker));
			// The integer wheel is moved first, so the reset that follows has a change to undo.
			turn(picker, R.id.wheel_int, 1);
			picker.findViewById(R.id.btnResetPicker).performClick();
			assertEquals(shown[digits], wheels(picker));
			// The first decimal group is turned for 0, 1, 2 and 5 digits, the second group for 3
			// and 4. For 4 digits, 45 becomes 46 and gives 1.2346; for 5 digits, 12 becomes 13 and
			// gives 150.13345.
			turn(picker, digits == 3 || digits == 4 ? R.id.wheel_dec2 : R.id.wheel_dec1, 1);
			picker.findViewById(R.id.btnPicker).performClick();
			// The result intent carries the value as text in returnValue and the field's name in
			// returnField.
			assertEquals(turned[digits], shadowOf(picker).getResultIntent().getStringExtra("returnValue"));
			assertEquals("Price", shadowOf(picker).getResultIntent().getStringExtra("returnField"));
		}
	}

	@Test
	public void volumeIsKeptInTheSymbolsLimitsAndInvalidInputIsRefused() {
		InstantOrderActivity order = open(1, "Instant");
		EditText volume = (EditText) order.findViewById(R.id.editText_Vol);
		order.findViewById(R.id.imgOpenVol).performClick();
		volumeAction(0); // down ten steps, below the minimum
		// Ten steps down from 0.01 stop at the symbol's minimum of 0.01.
		assertEquals("0.01", volume.getText().toString());
		volume.setText("99.95");
		volumeAction(3);
		// 99.95 plus ten steps would pass 100, so the value is held at the maximum, shown as
		// 100.0.
		assertEquals("100.0", volume.getText().toString());
		volume.setText("lots");
		volumeAction(2);
		// Text that is not a number leaves 0.01 in the field, even after a step up.
		assertEquals("0.01", volume.getText().toString());

		// a volume off the step is corrected and not sent
		volume.setText("0.015");
		order.findViewById(R.id.tradeButton_Buy).performClick();
		// 0.015 is rounded down to the 0.01 step, and focus goes to the field.
		assertEquals("0.01", volume.getText().toString());
		assertTrue(volume.hasFocus());
		// an empty or negative field is refused
		volume.setText("");
		order.findViewById(R.id.tradeButton_Buy).performClick();
		// The empty field raises a custom toast whose text sits in R.id.text.
		assertTrue(ShadowToast.showedCustomToast("Invalid value", R.id.text));
		volume.setText("0.1");
		((EditText) order.findViewById(R.id.editText_SL)).setText("-1");
		order.findViewById(R.id.tradeButton_Sell).performClick();
		// A negative S/L is refused the same way, even though the volume is valid.
		assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
		// a pending order needs a price
		PendingOrderActivity pending = open(1, "Pending");
		pending.findViewById(R.id.tradeButton_BuyLimit).performClick();
		// Three toasts in all: the empty volume, the negative S/L and this missing price. None of
		// the three opened a dialog.
		assertEquals(3, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aRequestInProgressIsRequotedCanceledOrRefused() {
		InstantOrderActivity order = open(1, "Instant");
		// the market moves while the request is in progress: the countdown runs out
		order.findViewById(R.id.tradeButton_Buy).performClick();
		// The price changes while the request is open, so the server answers with a requote at bid
		// 1.09000 and ask 1.09015.
		mServer.setPrice("EURUSD", 1.09);
		Dialog requote = dialog("Requote (5 s)|New price: bid 1.09000, ask 1.09015. Accept?|");
		// AppHost.idle lets time pass: after 1000 the countdown reads 4 s, and after 4000 more the
		// dialog has closed by itself.
		AppHost.idle(1000);
		assertTrue(texts(requote).startsWith("Requote (4 s)|"));
		AppHost.idle(4000);
		assertFalse(requote.isShowing());

		// again: yes sends it at the new price, which is requoted with a countdown of its own
		order.findViewById(R.id.tradeButton_Buy).performClick();
		mServer.setPrice("EURUSD", 1.095);
		// Yes resends the order at the 1.095 quote, and because the price then moves to 1.1, that
		// request is requoted too.
		dialog("Requote (5 s)|New price: bid 1.09500").findViewById(R.id.button_Yes).performClick();
		mServer.setPrice("EURUSD", 1.1);
		requote = dialog("Requote (5 s)|New price: bid 1.10000");
		AppHost.idle(1000);
		assertTrue(texts(requote).startsWith("Requote (4 s)|"));
		requote.findViewById(R.id.button_Yes).performClick();
		// Accepted at the last quote, the buy fills at its ask of 1.10015.
		assertTrue(texts(dialog("Result|Order #")).contains(": Buy 0.01 EURUSD at 1.10015,"));

		// cancel while in progress
		order.findViewById(R.id.tradeButton_Sell).performClick();
		// The latest dialog here is the one for the request in progress, and its button cancels
		// the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		dialog("Result|The trade request was canceled|");

		// a refusal of the server
		mServer.setTradeMode("EURUSD", 0);
		order.findViewById(R.id.tradeButton_Sell).performClick();
		// With trade mode 0 the server refuses, and the refusal shows as an Error dialog.
		dialog("Error|Trading disabled|");
		// Of all the attempts in this test, only the accepted requote became an order of account
		// 1001.
		assertEquals(1, mServer.getOrderCount(1001));
	}

	// sets the bid and waits for the app to have it
	private void setPrice(final double bid) {
		mServer.setPrice("EURUSD", bid);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// The == is exact, so the wait ends only when the Model's bid parses to the same
				// double the server was given.
				return Double.parseDouble(Model.instance().getSymbolsBox().getPrice("EURUSD").bid) == bid;
			}
		});
	}

	// the order screen a quick action of the rates tab opens for the row at the position
	private <T extends Activity> T open(int position, String action) {
		// T is inferred from the caller's variable, so a screen of another type fails with a
		// ClassCastException at that assignment.
		AllRatesActivity rates = AppHost.tab(mMain, "rates");
		AppHost.tapRow(rates.getListView(), position);
		AppHost.tapAction(action);
		return AppHost.follow(rates);
	}

	private static View popupContent() {
		// The quick actions sit in a popup window, and the application's latest popup is the one
		// on show.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	// one of the volume quick actions: 0 down ten steps, 1 down, 2 up, 3 up ten steps
	private static void volumeAction(int index) {
		((ViewGroup) popupContent().findViewById(R.id.tracks)).getChildAt(index).performClick();
	}

	// the latest dialog once it shows the text
	private static Dialog dialog(final String text) {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A dialog that is null, hidden or not yet showing the text keeps the wait going,
				// since an earlier dialog may still be the latest.
				return dialog != null && dialog.isShowing() && texts(dialog).contains(text);
			}
		});
		// Read again after the wait, because the condition does not hand its dialog back.
		return ShadowDialog.getLatestDialog();
	}

	private static String texts(Dialog dialog) {
		// Starts from the window's decor view, so titles, messages and buttons are all included.
		return texts(dialog.getWindow().getDecorView());
	}

	private static String texts(View view) {
		// Buttons extend TextView, so each one adds its label and a '|'. Groups add their children
		// depth first, giving strings such as 'Result|Order #…|'.
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		// A view that is neither a TextView nor a ViewGroup adds an empty string.
		return out.toString();
	}

	// the items the picker's wheels show
	private static String wheels(PickerActivity picker) {
		// Each child of R.id.root is a wheel group, and the first child of each group is the
		// TextView read here.
		ViewGroup root = (ViewGroup) picker.findViewById(R.id.root);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++)
			out.append(i > 0 ? " " : "").append(((TextView) ((ViewGroup) root.getChildAt(i)).getChildAt(0)).getText());
		return out.toString();
	}

	// taps a wheel: on its lower half for the next item, on its upper half for the previous
	private static void turn(PickerActivity picker, int wheel, int step) {
		WheelView view = (WheelView) picker.findViewById(wheel);
		// A positive step taps three quarters of the way down; zero or a negative step taps a
		// quarter of the way down.
		float y = view.getHeight() * (step > 0 ? 0.75f : 0.25f);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap rather than a drag, at x = 5.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
	}
}
