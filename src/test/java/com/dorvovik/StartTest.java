/*
 * Drives StartActivity under Robolectric through three cases: the splash timing, the tap that
 * skips it, and the login screen reached through MainActivity with its server list. It also covers
 * the crash report, which the uncaught-exception handler in place after start-up writes to
 * stack.trace in the files directory, and which the next start shows and deletes.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Spinner;

import client.info.R;

import com.dorvovik.ui.activities.HtmlActivity;
import com.dorvovik.ui.activities.LoginActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// The start and the crash report
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToTheLoginWithTheServers() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// No activity has started after 1000 ms, and by 2000 ms the splash is finishing, so its
		// delay lies between the two.
		AppHost.idle(1000);
		assertNull(shadowOf(start).getNextStartedActivity());
		AppHost.idle(1000);
		assertTrue(start.isFinishing());

		MainActivity main = AppHost.follow(start);
		LoginActivity login = AppHost.follow(main);
		Spinner servers = (Spinner) login.findViewById(R.id.spinner_Servers);
		// The spinner lists the live server before the demo one.
		assertEquals(2, servers.getCount());
		assertEquals("Dorvovik Live", servers.getItemAtPosition(0).toString());
		assertEquals("Dorvovik Demo", servers.getItemAtPosition(1).toString());
	}

	@Test
	public void aTapSkipsTheSplash() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Clicking the root layout leaves at once, with no idle time.
		start.findViewById(R.id.relativeLayout).performClick();
		assertTrue(AppHost.follow(start) instanceof MainActivity);
	}

	@Test
	public void aCrashIsShownAtTheNextStartAndDeleted() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
			}
		});
		Activity first = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Calls the default handler as it stands after setup, and the trace file it leaves shows
		// the activity installed its own there.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		File trace = new File(first.getFilesDir(), "stack.trace");
		assertTrue(trace.exists());
		// Clears the default handler so that it does not outlast this test.
		Thread.setDefaultUncaughtExceptionHandler(null);

		StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The file is already gone after the second setup, and its text has moved into the
		// HtmlActivity that start opened.
		assertFalse(trace.exists());
		HtmlActivity html = AppHost.follow(second);
		WebView text = (WebView) html.findViewById(R.id.webView);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("java.lang.IllegalStateException: boom"));
		assertEquals("Last crash report", html.getTitle().toString());

		html.onBackPressed();
		// Hands the HtmlActivity's result back to the second start, which then finishes.
		AppHost.result(second, html);
		assertTrue(second.isFinishing());
	}
}
