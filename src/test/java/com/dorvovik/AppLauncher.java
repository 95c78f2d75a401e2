package com.dorvovik;

import android.app.Activity;

import com.dorvovik.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in its host, Robolectric, as Android does: the application, the launcher
// activity, the splash time, then each activity the app starts; prints the screen it reaches.
// Run by the README's start command, left out of the test run.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		AppHost.idle(2000);
		for (Activity next = activity; next != null; next = AppHost.follow(activity)) {
			activity = next;
			AppHost.idle(100);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println(AppHost.screen(activity));
	}
}
