/*
 * Tests charts against the stub server that ServerTest starts, with movement switched off before
 * each test so that the bars change only through prices the test sets. The first test goes through
 * the screens: a rates row, the "Chart" quick action, the progress dialog, the timeframe menu and
 * a live price. The second test skips the interface and puts ticks straight into the ChartBox to
 * check how bars are updated or opened. Chart ranges are given in minutes: 1, 60 and 43200.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.ChartSession;
import com.dorvovik.model.Model;
import com.dorvovik.model.records.BarItem;
import com.dorvovik.model.records.TickData;
import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.ChartActivity;
import com.dorvovik.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Vector;

// The chart of a symbol, its timeframes and live bars
public class ChartTest extends ServerTest {

	@Before
	public void arrange() throws Exception {
		// The exact close and high checks below rely on only the test's own setPrice calls moving
		// prices.
		mServer.setMoving(false);
	}

	@Test
	public void chartShowsTheBarsOfTheChosenTimeframeUpdatedByPrices() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		AllRatesActivity rates = AppHost.tab(main, "rates");
		// Row 1 is EURUSD, as the title checked below shows; the tap opens the popup whose "Chart"
		// action starts ChartActivity from the rates tab.
		AppHost.tapRow(rates.getListView(), 1);
		AppHost.tapAction("Chart");
		ChartActivity chart = AppHost.follow(rates);
		// The title is read while the dialog is still showing; the test then waits for the dialog
		// to close before it reads the session.
		assertEquals("Requesting the chart", title(ShadowDialog.getLatestDialog()));
		waitForDismiss(ShadowDialog.getLatestDialog());
		final ChartSession session = Model.instance().getChartBox().getChartSession("EURUSD");
		// getChart takes the range in minutes, and the 1-minute chart arrives with 300 bars.
		assertEquals(300, session.getChart(1).size());
		assertTrue(AppHost.screen(chart).contains("Chart - EURUSD - 1 minute"));

		// the menu lists the nine timeframes; a new one asks for its bars
		chart.openOptionsMenu();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The menu has nine entries, with 1 hour at position 4 and 1 month at position 8; clicking
		// position 4 requests the 60-minute bars.
		assertEquals(9, menu.getCount());
		assertEquals("1 month", menu.getItemAtPosition(8));
		assertEquals("1 hour", menu.getItemAtPosition(4));
		shadowOf(menu).performItemClick(4);
		waitForDismiss(ShadowDialog.getLatestDialog());
		Vector<BarItem> bars = session.getChart(60);
		// Two consecutive hour bars start 60 × 60 × 1000 = 3600000 ms apart.
		assertEquals(3600000, bars.lastElement().dat.getTime() - bars.get(bars.size() - 2).dat.getTime());
		assertTrue(AppHost.screen(chart).contains("Chart - EURUSD - 1 hour"));

		// a live price reaches the last bar
		mServer.setPrice("EURUSD", 1.2);
		// The price arrives through the server connection, so the test polls the main looper until
		// the last bar's close becomes 1.2.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return session.getChart(60).lastElement().close == 1.2;
			}
		});
		// The test expects the new price to raise the bar's high as well as set its close.
		assertEquals(1.2, session.getChart(60).lastElement().high, 0);

		// the next chart opens at the saved timeframe
		AppHost.tapRow(rates.getListView(), 2);
		AppHost.tapAction("Chart");
		chart = AppHost.follow(rates);
		waitForDismiss(ShadowDialog.getLatestDialog());
		assertTrue(AppHost.screen(chart).contains("Chart - GBPUSD - 1 hour"));
	}

	// ticks past the last bar open a new bar at the start of its range (a month is 43200 minutes)
	@Test
	public void ticksUpdateTheLastBarOrOpenANewOne() {
		AppHost.logIn("1001", "demo1001");
		ChartSession session = Model.instance().getChartBox().getChartSession("EURUSD");
		// The last range is saved as a month before the request, then waitForBars polls until
		// getChart(43200) is no longer null.
		session.setLastRange(43200);
		session.requestChart(43200);
		Vector<BarItem> bars = waitForBars(session, 43200);
		int count = bars.size();
		long start = bars.lastElement().dat.getTime();

		// A tick one day after the last bar starts still falls inside that month bar, so the count
		// stays the same while close and high become 1.3.
		Model.instance().getChartBox().putPrice(tick(start + 86400000L, "1.30000"));
		assertEquals(count, bars.size());
		assertEquals(1.3, bars.lastElement().close, 0);
		assertEquals(1.3, bars.lastElement().high, 0);

		// A month of 43200 minutes is 43200 × 60000 = 2592000000 ms, which is 30 days.
		long month = 43200 * 60000L;
		// Thirty-one days after the start lies past that 30-day bar, so a new bar opens with its
		// time rounded down to a multiple of month, which is next − next % month.
		long next = start + 31 * 86400000L;
		Model.instance().getChartBox().putPrice(tick(next, "1.20000"));
		assertEquals(count + 1, bars.size());
		assertEquals(next - next % month, bars.lastElement().dat.getTime());
		assertEquals(1.2, bars.lastElement().open, 0);
	}

	/**
	 * The bid and ask are equal, so the bar values do not depend on which side of the quote the
	 * chart takes.
	 */
	private static TickData tick(long time, String bid) {
		TickData td = new TickData();
		td.symbol = "EURUSD";
		td.bid = bid;
		td.ask = bid;
		td.lastUpdate = new Date(time);
		return td;
	}

	private static Vector<BarItem> waitForBars(final ChartSession session, final int range) {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return session.getChart(range) != null;
			}
		});
		return session.getChart(range);
	}

	/**
	 * The test waits on the dialog object it is given, captured before any later dialog can become
	 * the latest one.
	 */
	private static void waitForDismiss(final Dialog progress) {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return !progress.isShowing();
			}
		});
	}

	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textView_Title)).getText().toString();
	}
}
