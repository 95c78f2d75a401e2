package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.TradingServer;

// Jobs 3, 4 and 5: log in, connect, demo account
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private TradingServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new TradingServer(8780, 0);
		mServer.start();
	}

	@After
	public void stopServer() {
		Model.instance().stop();
		mServer.stop();
	}

	@Test
	public void logsInAndConnectsToTheTabs() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		assertTrue(shadowOf(main.getTabHost()).getSpecByTag("mail") != null);
		AllRatesActivity rates = AppHost.tab(main, "rates");
		ListView list = rates.getListView();
		assertTrue(list.getCount() > 5);
		assertTrue(AppHost.screen(rates), AppHost.screen(rates).contains("EURUSD"));
	}
}
