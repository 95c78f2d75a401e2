/*
 * Drives the app as account 1001 through the news and mail tabs, opening an item from each list
 * and checking the HTML that the HtmlActivity's WebView was given. The mail test also stops the
 * Model and creates a new one over the same application, then logs in again to check that the
 * opened mail is still marked read and the other is still unread.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.ui.activities.HtmlActivity;
import com.dorvovik.ui.activities.MailActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.NewsActivity;
import com.dorvovik.ui.lists.MailAdapter;
import com.dorvovik.ui.lists.NewsAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// News and mail pushed by the server
public class MessagesTest extends ServerTest {

	@Test
	public void aTappedHeadlineShowsItsBody() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		NewsActivity news = AppHost.tab(main, "news");
		ListView list = news.getListView();
		// Three headlines are expected, but only the first two subjects are checked, through the
		// adapter's item objects rather than the drawn rows.
		assertEquals(3, list.getCount());
		NewsAdapter adapter = (NewsAdapter) list.getAdapter();
		assertEquals("Yen weakens as the BoJ keeps rates", adapter.getItemObject(0).subject);
		assertEquals("Gold steadies above $2000", adapter.getItemObject(1).subject);

		// Taps the second row (position 1, id 1), which starts a request whose progress dialog
		// becomes the latest dialog shown.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Requesting the news", ((TextView) progress.findViewById(R.id.textView_Title)).getText().toString());
		// Waits for the progress dialog to close, so the body has arrived before the next screen
		// is looked for.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return !progress.isShowing();
			}
		});
		HtmlActivity html = AppHost.follow(news);
		assertEquals("Gold steadies above $2000", html.getTitle().toString());
		// Only a phrase inside the loaded HTML is checked, so the markup around it does not
		// matter.
		assertTrue(shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Gold holds above $2000 an ounce"));
	}

	@Test
	public void mailIsShownMarkedReadAndKeptBetweenRuns() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		MailActivity mail = AppHost.tab(main, "mail");
		ListView list = mail.getListView();
		assertEquals(2, list.getCount());
		MailAdapter adapter = (MailAdapter) list.getAdapter();
		assertEquals("Trading hours", adapter.getItemObject(0).subject);
		// The first mail starts unread, and opening it below must flip isRead on this same adapter
		// object.
		assertFalse(adapter.getItemObject(0).isRead);

		list.performItemClick(list.getChildAt(0), 0, 0);
		HtmlActivity html = AppHost.follow(mail);
		assertEquals("Trading hours", html.getTitle().toString());
		assertTrue(shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Forex trades 24 hours a day"));
		assertTrue(adapter.getItemObject(0).isRead);

		// the app starts again: a new Model over the same storage
		Model.instance().stop();
		// A new Model over the same application context forgets everything held in memory, so the
		// read mark seen later can only come from stored data.
		Model.create(RuntimeEnvironment.getApplication());
		main = AppHost.logIn("1001", "demo1001");
		mail = AppHost.tab(main, "mail");
		list = mail.getListView();
		adapter = (MailAdapter) list.getAdapter();
		assertEquals(2, list.getCount());
		assertEquals("Trading hours", adapter.getItemObject(0).subject);
		// The list order is kept as well: the opened mail is still first and read.
		assertTrue(adapter.getItemObject(0).isRead);
		assertEquals("Welcome to Dorvovik Trader", adapter.getItemObject(1).subject);
		assertFalse(adapter.getItemObject(1).isRead);
	}
}
