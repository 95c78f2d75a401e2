package com.dorvovik;

import android.app.Activity;

import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.LoginActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in its host, Robolectric, as Android does: the application, the launcher
// activity, the splash time, then each activity the app starts; prints the screen it reaches.
// With -Daccount and -Dpassword it logs in there (to the server of servers.xml) and prints the rates.
// Run by the README's start command, left out of the test run.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Two seconds of looper time let the splash's delayed start of the next screen run.
		AppHost.idle(2000);
		MainActivity main = AppHost.follow(activity);
		activity = main;
		// Each started activity is followed until one starts nothing more; that last one is the
		// screen reached, the login screen on a first run.
		for (Activity next = AppHost.follow(main); next != null; next = AppHost.follow(activity)) {
			activity = next;
			AppHost.idle(100);
		}
		String account = System.getProperty("account");
		if (account != null) {
			// This cast holds only when the chain above ended at the login screen.
			AppHost.enter(main, (LoginActivity) activity, account, System.getProperty("password"));
			activity = AppHost.follow(main);
			AppHost.waitForFinish(activity);
			AppHost.result(main, activity);
			AllRatesActivity rates = AppHost.tab(main, "rates");
			// One second of looper time lets the first prices fill the tab.
			AppHost.idle(1000);
			activity = rates;
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println(AppHost.screen(activity));
	}
}
