/*
 * Logs in as account 1002 on the server ServerTest starts, then opens each tab's searchable
 * activity with an ACTION_SEARCH intent and checks which rows it shows. search() builds and starts
 * that activity, rows() renders every list row off-screen and collects the text the canvas
 * recorded, one line per row, and lines() counts them. The trade and history checks rest on the
 * position, pending order and closed trades that TradingServer.seed() gives account 1002. The
 * history tab needs its period chosen before it has records to search.
 */
package com.dorvovik;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.records.ServerInfo;
import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.FavRatesActivity;
import com.dorvovik.ui.activities.HistoryActivity;
import com.dorvovik.ui.activities.HistorySelectPeriodActivity;
import com.dorvovik.ui.activities.MailActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.NewsActivity;
import com.dorvovik.ui.activities.TradesActivity;
import com.dorvovik.ui.lists.MailAdapter;
import com.dorvovik.ui.lists.NewsAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

// Each tab's search lists only what matches the query
public class SearchTest extends ServerTest {

	@Test
	public void eachTabsSearchListsOnlyWhatMatches() {
		MainActivity main = AppHost.logIn("1002", "demo1002");
		// Of the five seeded symbols only USDJPY contains "jpy", and its row text begins with the
		// symbol name.
		String rates = rows(search(AllRatesActivity.class, "jpy"));
		assertTrue(rates, rates.startsWith("USDJPY ") && lines(rates) == 1);

		// Favorites are kept per server alias, so the alias is taken from the currently selected
		// entry of the server list.
		ServerInfo server = Model.instance().getSettingsBox().getServers()[Model.instance().getSettingsBox().getServer()];
		Model.instance().getSymbolsBox().addToFavorites("EURUSD", server.alias);
		// saved in an earlier run: a symbol this server does not list, which the favorites tab leaves out
		Model.instance().getSymbolsBox().addToFavorites("GBPCHF", server.alias);
		Model.instance().getSymbolsBox().addToFavorites("GBPUSD", server.alias);
		// Both GBPCHF and GBPUSD contain "gbp", so a single row shows the unlisted one was
		// dropped.
		String favs = rows(search(FavRatesActivity.class, "gbp"));
		assertTrue(favs, favs.startsWith("GBPUSD ") && lines(favs) == 1);

		// the open EURUSD position and the GBPUSD limit order
		String trades = rows(search(TradesActivity.class, "gbp"));
		// Only the limit order matches, so the two lines are the section header and its GBPUSD
		// row.
		assertTrue(trades, trades.startsWith("Pending orders\n") && trades.contains("GBPUSD") && lines(trades) == 2);

		// the history the tab has asked for: a EURUSD and a USDJPY trade and the deposit
		HistoryActivity history = AppHost.tab(main, "history");
		history.openOptionsMenu();
		HistorySelectPeriodActivity period = AppHost.follow(history);
		((DatePicker) period.findViewById(R.id.date_from)).updateDate(2000, 0, 1);
		// DatePicker months count from 0, so the period starts on 1 January 2000 and covers the
		// deposit made 30 days back and both closed trades.
		period.findViewById(R.id.button).performClick();
		AppHost.result(history, period);
		// The search runs only after the latest dialog has been dismissed.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		String found = rows(search(HistoryActivity.class, "jpy"));
		// The deposit and the EURUSD trade must drop out, leaving one row.
		assertTrue(found, found.contains("USDJPY") && !found.contains("EURUSD") && lines(found) == 1);

		ListActivity newsSearch = search(NewsActivity.class, "gold");
		String news = rows(newsSearch);
		assertTrue(news, news.contains("Gold steadies above $2000") && lines(news) == 1);
		// a second search on the same list lists only its own finds
		((NewsAdapter) newsSearch.getListAdapter()).update("yen");
		// Reads the same activity again after its adapter was filtered anew.
		news = rows(newsSearch);
		assertTrue(news, news.contains("Yen weakens as the BoJ keeps rates") && lines(news) == 1);
		// the category too, in Cp1251
		news = rows(search(NewsActivity.class, "\u0440\u044b\u043d\u043a\u0438"));
		assertTrue(news, news.contains("Yen weakens as the BoJ keeps rates") && lines(news) == 1);

		// subject, sender or text
		ListActivity mailSearch = search(MailActivity.class, "monday");
		String mail = rows(mailSearch);
		// "Monday" appears only in the text of the trading-hours mail, so this match needs the
		// body searched and the case ignored.
		assertTrue(mail, mail.contains("Trading hours") && lines(mail) == 1);
		((MailAdapter) mailSearch.getListAdapter()).update("welcome");
		mail = rows(mailSearch);
		// "Welcome" is in both the subject and the text of one mail, which still gives one row.
		assertTrue(mail, mail.contains("Welcome to Dorvovik Trader") && lines(mail) == 1);
	}

	private static int lines(String rows) {
		// split drops trailing empty strings, so the final newline adds no line, but an empty
		// string still counts as 1.
		return rows.split("\n").length;
	}

	// the tab's searchable activity, started by the search box
	private static ListActivity search(Class<? extends Activity> tab, String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClass(RuntimeEnvironment.getApplication(), tab);
		// The query travels in the SearchManager.QUERY extra.
		intent.putExtra(SearchManager.QUERY, query);
		return AppHost.start(intent, null);
	}

	// the texts each row draws, a line a row
	private static String rows(ListActivity activity) {
		ListView list = activity.getListView();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// An exact width of 480 px with an unbounded height lays each row out at a fixed
			// width.
			row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
			// Drawing onto a bitmap-backed Canvas lets Robolectric's ShadowCanvas record each
			// drawn text with its string.
			row.draw(canvas);
			ShadowCanvas drawn = Shadow.extract(canvas);
			// A row's texts are joined with spaces in draw order, and a newline ends the row.
			for (int t = 0; t < drawn.getTextHistoryCount(); t++)
				out.append(t == 0 ? "" : " ").append(drawn.getDrawnTextEvent(t).text);
			out.append('\n');
		}
		return out.toString();
	}
}
