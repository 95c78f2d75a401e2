/*
 * Tests the history tab against the stub server. The first test goes through the period picker,
 * which HistoryActivity opens from its options menu: it checks that a bad range is refused and
 * that a valid one lists account 1002's records followed by a summary row. The second test feeds
 * HistoryAdapter hand-made records to check how the summary adds up each kind of record. Rows are
 * compared by the text each one draws, because the rows draw their text on a canvas.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.ui.activities.HistoryActivity;
import com.dorvovik.ui.activities.HistorySelectPeriodActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.lists.HistoryAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Vector;

// The history of a period, with its deposits and the summary row
public class HistoryTest extends ServerTest {

	@Test
	public void listsTheClosedTradesAndTheDepositOfThePeriod() {
		MainActivity main = AppHost.logIn("1002", "demo1002");
		HistoryActivity history = AppHost.tab(main, "history");
		// The options menu starts HistorySelectPeriodActivity, and follow then creates it the way
		// Android would.
		history.openOptionsMenu();
		HistorySelectPeriodActivity period = AppHost.follow(history);

		// an end before the start is refused
		Calendar c = Calendar.getInstance();
		// The start is still today, so an end of yesterday comes before it; the button shows the
		// "Invalid period" toast and the picker stays open.
		c.add(Calendar.DAY_OF_MONTH, -1);
		set(period, R.id.date_to, c);
		period.findViewById(R.id.button).performClick();
		assertFalse(period.isFinishing());
		assertEquals("Invalid period", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());

		// c already holds yesterday, so going 40 more days back gives a start 41 days ago, with
		// the end set to today.
		c.add(Calendar.DAY_OF_MONTH, -40);
		set(period, R.id.date_from, c);
		set(period, R.id.date_to, Calendar.getInstance());
		period.findViewById(R.id.button).performClick();
		assertTrue(period.isFinishing());
		// Handing the result back makes HistoryActivity request that period, and its progress
		// dialog is waited out before the list is read.
		AppHost.result(history, period);
		waitForDismiss();

		ListView list = history.getListView();
		// The list holds three records and then the summary row, four rows in all.
		assertEquals(4, list.getCount());
		assertTrue(drawn(list, 0).contains("10 000.00|Deposit|"));
		assertTrue(drawn(list, 1).contains("EURUSD|Profit|111.00|Buy|"));
		assertTrue(drawn(list, 2).contains("USDJPY|Profit|-200.00|Sell|"));
		// The summary gives deposit 10 000.00, with no credit or withdrawal, and profit 111 +
		// (−200) = −89.00.
		assertEquals("Deposit|Credit|Withdrawal|Profit|10 000.00|0.00|0.00|-89.00|", drawn(list, 3));
	}

	// deposits, withdrawals, credit and the trades' profit with commission and swap, each on its own
	@Test
	public void theSummaryAddsUpEachKindOfRecord() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		HistoryActivity history = AppHost.tab(main, "history");
		Vector<TradeRecord> records = new Vector<TradeRecord>();
		// Per the expected summary, cmd 6 counts as a deposit when positive and a withdrawal when
		// negative, cmd 7 counts as credit, and cmd 0 and 1 count as trades.
		records.add(record(6, 500, 0, 0));
		records.add(record(6, -300, 0, 0));
		records.add(record(7, 100, 0, 0));
		records.add(record(0, 50, -2, -3));
		records.add(record(1, -20, 0, 0));
		((HistoryAdapter) history.getListAdapter()).update(records);
		ListView list = history.getListView();
		assertEquals(6, list.getCount());
		// Trade profit includes commission and swap: (50 − 2 − 3) + (−20) = 25, next to deposit
		// 500, credit 100 and withdrawal −300, with the summary as the sixth row.
		assertEquals("Deposit|Credit|Withdrawal|Profit|500.00|100.00|-300.00|25.00|", drawn(list, 5));
	}

	/**
	 * The record sets only the fields the summary reads, and everything else is left at its
	 * default.
	 */
	private static TradeRecord record(int cmd, double profit, double commission, double storage) {
		TradeRecord tr = new TradeRecord();
		tr.cmd = cmd;
		tr.profit = profit;
		tr.commission = commission;
		tr.storage = storage;
		return tr;
	}

	/**
	 * DatePicker months start at zero, like Calendar.MONTH, so the values pass through unchanged.
	 */
	private static void set(HistorySelectPeriodActivity period, int picker, Calendar c) {
		((DatePicker) period.findViewById(picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private static void waitForDismiss() {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// Whatever dialog was shown last is the one the test waits to close.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	// the texts a row draws
	private static String drawn(ListView list, int position) {
		// Passing no convertView builds a fresh row, which is then drawn off-screen whatever the
		// ListView itself has laid out.
		return AppHost.drawn(list.getAdapter().getView(position, null, list));
	}
}
