package com.dorvovik;

import com.dorvovik.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.TradingServer;

// A test of the app against the stand-in server, started on free ports for each test
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected TradingServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = AppHost.startServer();
	}

	@After
	public void stopServer() {
		// The model is shared through Model.instance(), so each test stops it before its server
		// goes away.
		Model.instance().stop();
		mServer.stop();
	}
}
