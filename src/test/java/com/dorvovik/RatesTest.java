/*
 * Covers the rates and favorites tabs as account 1001 sees them: group headers, a live price drawn
 * into its row, the quick actions of each row and the screens they open, and the favorites list
 * with its order, its removal and a separate list for each server. Rows are read through
 * AppHost.drawn and AppHost.screen, list items through getItemAtPosition, and actions by the
 * titles in the latest popup window.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.SymbolsBox;
import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.ChartActivity;
import com.dorvovik.ui.activities.FavRatesActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.PendingOrderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// The rates and favorites tabs
public class RatesTest extends ServerTest {

	@Test
	public void ratesShowTheGroupsWithLivePricesAndOpenTheOrderScreens() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		mServer.setMoving(false);
		final AllRatesActivity rates = AppHost.tab(main, "rates");
		final ListView list = rates.getListView();
		// Row 0 heads Forex and row 5 heads Metals, so rows 1 to 4 hold Forex symbols.
		assertEquals("Forex", header(list, 0));
		assertEquals("Metals", header(list, 5));

		// a new price is drawn in its row: bid 1.09000, ask 1.09015, each split into its parts
		mServer.setPrice("EURUSD", 1.09);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// Each price is drawn in three parts, last digit first: the bid 1.09000 as 0, 00,
				// 1.09 and the ask 1.09015 as 5, 01, 1.09, with the 1.5 spread before them.
				return AppHost.drawn(list.getChildAt(1)).contains("EURUSD|Spread|1.5|0|00|1.09|5|01|1.09|");
			}
		});

		// a group header has no actions
		AppHost.tapRow(list, 0);
		// No popup window is shown at all for a header.
		assertNull(popup());

		AppHost.tapRow(list, 1);
		assertEquals("Instant Pending Chart Favorites", actions());
		AppHost.tapAction("Instant");
		// Choosing an action hides the popup.
		assertFalse(popup().isShowing());
		String instant = AppHost.screen(AppHost.follow(rates));
		assertTrue(instant, instant.contains("Instant order\nEuro vs US Dollar"));

		AppHost.tapRow(list, 1);
		AppHost.tapAction("Pending");
		PendingOrderActivity pending = AppHost.follow(rates);
		assertTrue(AppHost.screen(pending).contains("Pending order\nEuro vs US Dollar"));

		AppHost.tapRow(list, 1);
		AppHost.tapAction("Chart");
		// The chart screen is checked only through the intent that starts it: its class and the
		// symbol extra.
		Intent chart = shadowOf(rates).getNextStartedActivity();
		assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
		assertEquals("EURUSD", chart.getStringExtra("symbol"));

		// XAUUSD is executed at the market (execMode 2)
		AppHost.tapRow(list, 6);
		// Market replaces Instant as the first action for this symbol.
		assertEquals("Market Pending Chart Favorites", actions());
		AppHost.tapAction("Market");
		String market = AppHost.screen(AppHost.follow(rates));
		assertTrue(market, market.contains("Market order\nGold vs US Dollar"));
	}

	@Test
	public void favoritesKeepTheAddedSymbolsOfTheServerInTheirOrder() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		AllRatesActivity rates = AppHost.tab(main, "rates");
		// Rows 1, 2 and 6 add EURUSD, GBPUSD and XAUUSD, in that order.
		for (int position : new int[] { 1, 2, 6 }) {
			AppHost.tapRow(rates.getListView(), position);
			AppHost.tapAction("Favorites");
		}

		FavRatesActivity favs = AppHost.tab(main, "favs");
		ListView list = favs.getListView();
		assertEquals("EURUSD GBPUSD XAUUSD", items(list));
		AppHost.tapRow(list, 1);
		// In the favorites tab the actions gain Move up and Move down, and Favorites there removes
		// the row.
		assertEquals("Instant Pending Chart Move up Move down Favorites", actions());
		AppHost.tapAction("Move up");
		assertEquals("GBPUSD EURUSD XAUUSD", items(list));
		AppHost.tapRow(list, 1);
		AppHost.tapAction("Move down");
		assertEquals("GBPUSD XAUUSD EURUSD", items(list));
		AppHost.tapRow(list, 0);
		AppHost.tapAction("Favorites");
		// Favorites on row 0 removed GBPUSD.
		assertEquals("XAUUSD EURUSD", items(list));
		// the model answers from the same list
		SymbolsBox symbols = Model.instance().getSymbolsBox();
		// Favorites are kept per server alias, taken here from the first server in the settings.
		String server = Model.instance().getSettingsBox().getServers()[0].alias;
		assertTrue(symbols.inFavorites("XAUUSD", server));
		// XAUUSD is first and EURUSD last, so the first can move down and the last can move up.
		assertTrue(symbols.canMoveDownInFavorites("XAUUSD", server));
		assertTrue(symbols.canMoveUpInFavorites("EURUSD", server));

		AppHost.tapRow(list, 0);
		AppHost.tapAction("Market");
		String market = AppHost.screen(AppHost.follow(favs));
		assertTrue(market, market.contains("Market order\nGold vs US Dollar"));

		// the other server of servers.xml has its own list
		Model.instance().getSettingsBox().setServer(1);
		// After setServer(1), the favorites tab shows no items.
		assertEquals("", items(AppHost.<FavRatesActivity>tab(main, "favs").getListView()));
	}

	@Test
	public void aFavoriteTheServerNoLongerListsLeavesTheOthersInTheirRows() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		String server = Model.instance().getSettingsBox().getServers()[Model.instance().getSettingsBox().getServer()].alias;
		// saved in an earlier run, before the server stopped listing it
		Model.instance().getSymbolsBox().addToFavorites("AUDUSD", server);
		// AUDUSD is added first, yet only GBPUSD shows, so a symbol the server does not list is
		// skipped while the others still show.
		Model.instance().getSymbolsBox().addToFavorites("GBPUSD", server);
		String favs = AppHost.screen(AppHost.<FavRatesActivity>tab(main, "favs"));
		assertTrue(favs, favs.contains("- GBPUSD|") && !favs.contains("AUDUSD"));
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	// the titles of the quick actions on show
	private static String actions() {
		// Each quick action's title sits in its quick_action_title view inside the tracks group.
		ViewGroup tracks = (ViewGroup) popup().getContentView().findViewById(R.id.tracks);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < tracks.getChildCount(); i++)
			out.append(i > 0 ? " " : "")
					.append(((TextView) tracks.getChildAt(i).findViewById(R.id.quick_action_title)).getText());
		return out.toString();
	}

	private static String header(ListView list, int position) {
		// ListView.getChildAt counts from the first visible row, so the position must be on
		// screen.
		return ((TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(0)).getText().toString();
	}

	private static String items(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			out.append(i > 0 ? " " : "").append(list.getItemAtPosition(i));
		return out.toString();
	}
}
