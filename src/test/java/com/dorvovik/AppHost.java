package com.dorvovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.records.ServerInfo;
import com.dorvovik.ui.activities.ConnectActivity;
import com.dorvovik.ui.activities.LoginActivity;
import com.dorvovik.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.io.IOException;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

import stubserver.TradingServer;

// Does the host's part for the tests and the launcher: starts activities as Android does,
// hands results back, and lets the main looper run
public class AppHost {

	/**
	 * Keyed by instance identity, so each activity maps to its own controller whatever its equals
	 * does. Only activities started through start() are in here.
	 */
	private static Map<Activity, ActivityController<?>> sControllers = new IdentityHashMap<Activity, ActivityController<?>>();

	public interface Condition {
		boolean holds();
	}

	// lets the main looper run for the given time (delayed posts, background threads' messages)
	public static void idle(long millis) {
		// Runs the tasks due within that span of main-looper time; background threads get no extra
		// real time from this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// idles until the condition holds, at most 15 s
	public static void waitFor(Condition condition) {
		// Each round gives 50 ms of looper time to deliver posted messages and 50 ms of real time
		// to background threads such as the server's. There are at most 300 rounds, then one last
		// check.
		for (int i = 0; i < 300 && !condition.holds(); i++) {
			idle(50);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!condition.holds())
			throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent, Activity parent) {
		try {
			// The intent must name its component; an implicit intent fails here.
			Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
			// A tab's getParent() then returns the MainActivity, as under a real tab host.
			if (parent != null)
				shadowOf(controller.get()).setParent(parent);
			// Stored before setup so that an activity finishing during its own creation can still
			// be destroyed.
			sControllers.put(controller.get(), controller);
			// setup() takes it through create, start and resume to visible.
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// starts the activity that `from` asked for last, or null
	public static <T extends Activity> T follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Each call takes one queued intent, so repeated calls walk the activities in the order
		// they were started.
		return intent == null ? null : AppHost.<T>start(intent, null);
	}

	// destroys a finished activity that the host started, as Android does
	public static void destroy(Activity activity) {
		// Removal makes a second destroy a no-op. Activities built elsewhere, like the
		// MainActivity in logIn, are left alone.
		ActivityController<?> controller = sControllers.remove(activity);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	// hands a finished child's result back to the activity that started it, and destroys the child
	public static void result(Activity from, Activity child) {
		// The child goes first, so its onPause has taken it off the model's handlers before the
		// parent acts on the result.
		destroy(child);
		// The child's own intent lets the parent's shadow match the result to the request code it
		// started with.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	// starts a stand-in server on free ports and points the app's servers at it
	public static TradingServer startServer() throws IOException {
		TradingServer server = new TradingServer(0, 0);
		server.start();
		// Every listed server is pointed at the stub, so whichever one the login picks reaches it.
		for (ServerInfo info : Model.instance().getSettingsBox().getServers())
			info.baseUri = server.getBaseUri();
		return server;
	}

	// logs in from a new MainActivity and follows the connection to the tabs
	public static MainActivity logIn(String account, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		enter(main, account, password);
		ConnectActivity connect = follow(main);
		// The connection runs on real sockets, so this waits in real time for the connect screen
		// to finish.
		waitForFinish(connect);
		result(main, connect);
		return main;
	}

	// fills the login screen that MainActivity asked for and logs in
	public static LoginActivity enter(MainActivity main, String account, String password) {
		return enter(main, AppHost.<LoginActivity>follow(main), account, password);
	}

	public static LoginActivity enter(MainActivity main, LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.editText_Account)).setText(account);
		((EditText) login.findViewById(R.id.editText_Password)).setText(password);
		login.findViewById(R.id.button_Login).performClick();
		result(main, login);
		return login;
	}

	public static void waitForFinish(final Activity activity) {
		waitFor(new Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	// the tab's activity, started as the tab host does
	public static <T extends Activity> T tab(MainActivity main, String tag) {
		return start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent(), main);
	}

	// a user's tap on the list's row at the position, once the list is laid out
	public static void tapRow(ListView list, int position) {
		// The idle lets the list lay out its rows. The child index is relative to the first
		// visible row: position 5 with row 3 at the top is child 2.
		idle(100);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	// a tap on the quick action with the title, in the popup on show
	public static void tapAction(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		// Stops once a tap has closed the popup.
		for (int i = 0; popup.isShowing() && i < tracks.getChildCount(); i++) {
			View item = tracks.getChildAt(i);
			if (((TextView) item.findViewById(R.id.quick_action_title)).getText().toString().equals(title)) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no quick action " + title);
	}

	// the texts a user sees on the screen, one a line
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	// the texts a view draws on its canvas, laid out 480 pixels wide, each followed by |
	public static String drawn(View view) {
		// The width is exactly 480 and the height is left open, so the row takes its natural
		// height.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 480, view.getMeasuredHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder out = new StringBuilder();
		// Draw calls come in the order the view made them.
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			out.append(shadow.getDrawnTextEvent(i).text).append('|');
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden and gone views are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// Rows come fresh from the adapter, so every row is listed, not only those on screen;
			// the list's own children are not walked as well.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				// a row drawn on its canvas shows what it draws
				View row = list.getAdapter().getView(i, null, list);
				// If the row's views added nothing after "- ", it paints its text itself, so what
				// it draws is used instead.
				int length = out.append("- ").length();
				texts(row, out);
				if (out.length() == length)
					out.append(drawn(row)).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
