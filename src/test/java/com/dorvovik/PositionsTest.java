package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListAdapter;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.TradeSession;
import com.dorvovik.model.TradesBox;
import com.dorvovik.model.records.AggregativeTradeRecord;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.TradesActivity;
import com.dorvovik.ui.lists.AggregativeTradesAdapter;
import com.dorvovik.ui.lists.TradesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

// Positions and pending orders, the balance cell, the aggregated and points views
public class PositionsTest extends ServerTest {

	@Before
	public void arrange() throws Exception {
		mServer.setMoving(false);
		// trades are answered at once
		mServer.setTradeDelay(0);
	}

	@Test
	public void showsPositionsBalanceAndViews() {
		// account 1002 starts with an EURUSD position and a GBPUSD buy limit
		MainActivity main = AppHost.logIn("1002", "demo1002");
		TradesActivity tab = AppHost.tab(main, "trades");
		TradesBox box = Model.instance().getTradesBox();
		ListAdapter list = tab.getListAdapter();
		// a header, the EURUSD position, a header, the GBPUSD buy limit
		assertEquals(4, list.getCount());
		final TradeRecord eu = box.getOpenTrade(0);
		assertEquals("EURUSD", eu.symbol);
		// item 1 of the list is the position's order number as a string
		assertEquals("" + eu.order, list.getItem(1));
		assertEquals("GBPUSD", box.getPendingTrade(0).symbol);
		assertEquals(2, box.getPendingTrade(0).cmd);

		// 0.1 lot up 20 points: $20 on a balance of 9911 with a margin of 108.50
		mServer.setPrice("EURUSD", eu.open_price + 0.002);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return Math.abs(eu.profit - 20) < 1e-6;
			}
		});
		tab.findViewById(R.id.mybalance).performClick();
		// lets the balance cell open before its margin is read
		AppHost.idle(1000);
		assertEquals(47, ((ViewGroup.MarginLayoutParams) tab.getListView().getLayoutParams()).bottomMargin);
		// equity 9911 plus 20 is 9931, free 9931 minus 108.50 is 9822.50, level 9931 over 108.50
		// is 9153.00%
		assertEquals("1002|20.00|9 911.00|9 931.00|0.00|108.50|9 822.50|9153.00%", balanceCell(tab));
		tab.findViewById(R.id.mybalance).performClick();
		assertEquals(0, ((ViewGroup.MarginLayoutParams) tab.getListView().getLayoutParams()).bottomMargin);

		// the menu: aggregated view and back, points view and back
		RoboMenu menu = new RoboMenu(tab);
		// the menu is rebuilt from the current view, so it is read again before each selection
		assertEquals("Aggregated view|Points view", menu(tab, menu));
		tab.onOptionsItemSelected(menu.getItem(0));
		assertTrue(tab.getListAdapter() instanceof AggregativeTradesAdapter);
		assertEquals("EURUSD", tab.getListAdapter().getItem(1));
		assertEquals(20, box.getSumProfit(), 1e-6);
		assertEquals("Normal view", menu(tab, menu));
		tab.onOptionsItemSelected(menu.getItem(0));
		assertTrue(tab.getListAdapter() instanceof TradesAdapter);
		menu(tab, menu);
		tab.onOptionsItemSelected(menu.getItem(1));
		assertEquals("Aggregated view|Profit view", menu(tab, menu));
		// in points the money values that depend on profit show N/A
		assertEquals("1002|N/A|9 911.00|N/A|0.00|108.50|N/A|N/A", balanceCell(tab));
		tab.onOptionsItemSelected(menu.getItem(1));
		assertEquals("Aggregated view|Points view", menu(tab, menu));
		assertEquals("1002|20.00|9 911.00|9 931.00|0.00|108.50|9 822.50|9153.00%", balanceCell(tab));
	}

	@Test
	public void profitIsConvertedAndAggregatedTotalsAddUp() {
		MainActivity main = AppHost.logIn("1002", "demo1002");
		TradesActivity tab = AppHost.tab(main, "trades");
		final TradesBox box = Model.instance().getTradesBox();
		// a sell of 0.1 USDJPY and a buy of 0.2 EURUSD; the preset EURUSD position stays first
		open("USDJPY", 1, 10);
		open("EURUSD", 0, 20);
		final TradeRecord uj = box.getOpenTrade(1);
		final TradeRecord eu1 = box.getOpenTrade(0);
		final TradeRecord eu2 = box.getOpenTrade(2);
		assertEquals("USDJPY", uj.symbol);
		assertEquals("EURUSD", eu2.symbol);

		// a sell of 0.1 USDJPY 0.485 below its price: 4850 yen, in dollars at the new price
		mServer.setPrice("EURUSD", 1.09);
		// a sell closes at the ask, 0.485 below its open price with the 0.015 spread: 0.1 lot is
		// 10000 units, 4850 yen
		mServer.setPrice("USDJPY", uj.open_price - 0.5);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// waits until both new prices reach the positions, so profit is computed from them
				return Math.abs(uj.close_price - mServer.getAsk("USDJPY")) < 1e-9 && Math.abs(eu2.close_price - 1.09) < 1e-9;
			}
		});
		assertEquals(4850 / mServer.getBid("USDJPY"), uj.profit, 0.01);
		double sum = box.getSumProfit();
		assertEquals(uj.profit + eu1.profit + eu2.profit, sum, 1e-6);

		// the points view: 48.5 pips
		RoboMenu menu = new RoboMenu(tab);
		menu(tab, menu);
		tab.onOptionsItemSelected(menu.getItem(1));
		// 0.485 in steps of 0.01 is 48.5 points
		assertEquals(48.5, uj.profit, 1e-6);
		menu(tab, menu);
		tab.onOptionsItemSelected(menu.getItem(1));
		// back in the profit view the total is in money again, as before
		assertEquals(sum, box.getSumProfit(), 1e-6);

		// aggregated: one EURUSD row of 0.3 lots at the weighted price, with the same totals
		menu(tab, menu);
		tab.onOptionsItemSelected(menu.getItem(0));
		AggregativeTradeRecord agg = box.getInstantAggTrades().get("EURUSD");
		// 0.1 lot of the preset position plus the 0.2 bought
		assertEquals(0.3, agg.vol_buy, 1e-9);
		// weighted by volume: 0.1 lot at the first price and 0.2 at the second
		assertEquals((eu1.open_price + 2 * eu2.open_price) / 3, agg.avg_open_buy, 1e-9);
		assertEquals(eu1.profit + eu2.profit, agg.profit, 1e-6);
		assertEquals(uj.profit, box.getInstantAggTrades().get("USDJPY").profit, 1e-6);
		assertEquals(sum, box.getSumProfit(), 1e-6);
	}

	@Test
	public void aFilledPendingOrderBecomesAPosition() {
		MainActivity main = AppHost.logIn("1002", "demo1002");
		TradesActivity tab = AppHost.tab(main, "trades");
		final TradesBox box = Model.instance().getTradesBox();
		TradeRecord limit = box.getPendingTrade(0);
		// the server sends the order again as a buy (trade_add), with no trade_del first
		mServer.setPrice("GBPUSD", limit.open_price - 0.001);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return box.getOpenTradesCount() == 2;
			}
		});
		assertEquals(0, box.getPendingTradesCount());
		// the position keeps the order number of the pending order
		assertEquals(limit.order, box.getOpenTrade(1).order);
		// cmd 0: it is now a buy
		assertEquals(0, box.getOpenTrade(1).cmd);
		// a header and the two positions
		assertEquals(3, tab.getListAdapter().getCount());
	}

	// opens a position through the trade session, as the order screens do, and waits for it
	private void open(String symbol, int cmd, int lots100) {
		final TradesBox box = Model.instance().getTradesBox();
		// the count before the trade, so the wait ends only when a new position has arrived
		final int count = box.getOpenTradesCount();
		TradeRecord tr = new TradeRecord();
		tr.cmd = cmd;
		tr.symbol = symbol;
		// lots100 is in hundredths of a lot: 10 is 0.1
		tr.volume = lots100;
		// a buy opens at the ask, a sell at the bid
		tr.open_price = cmd == 0 ? mServer.getAsk(symbol) : mServer.getBid(symbol);
		box.getTradeSession().doTrade(tr, Model.instance().getSymbolsBox().getSymbol(symbol), TradeSession.CMD_TRADE);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return box.getOpenTradesCount() > count;
			}
		});
	}

	// the menu the tab's window would show, as titles
	private String menu(TradesActivity tab, RoboMenu menu) {
		tab.onPrepareOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			titles.append(i == 0 ? "" : "|").append(menu.getItem(i).getTitle());
		return titles.toString();
	}

	// the values the balance cell draws: account, profit, balance, equity, credit, margin, free, level
	private String balanceCell(TradesActivity tab) {
		String[] drawn = AppHost.drawn(((ViewGroup) tab.findViewById(R.id.mybalance)).getChildAt(0)).split("\\|");
		// the first 8 drawn texts are skipped; the values follow them
		return String.join("|", Arrays.copyOfRange(drawn, 8, drawn.length));
	}
}
