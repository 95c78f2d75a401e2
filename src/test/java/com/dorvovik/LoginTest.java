/*
 * Tests logging in and connecting against the stub server from ServerTest. Most tests build a
 * fresh MainActivity and use AppHost to fill the LoginActivity it starts, follow the
 * ConnectActivity that a good login leads to, and hand each child's result back. The cases cover a
 * successful ten-step connection, Back during connecting, a wrong password, an unreachable server,
 * a lost connection that reconnects on its own, a server restarted on another port, saved
 * accounts, and demo registration. The failure cases share connectionError, which reads the error
 * dialog and checks the return to the login screen.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.ui.activities.AllRatesActivity;
import com.dorvovik.ui.activities.ConnectActivity;
import com.dorvovik.ui.activities.DemoRegistration;
import com.dorvovik.ui.activities.LoginActivity;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.activities.accountListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubserver.TradingServer;

// Log in, connect, demo account
public class LoginTest extends ServerTest {

	@Test
	public void logsInThroughTheTenStepsToTheRates() {
		// On a fresh host the login screen has been requested, and enter follows it, types the
		// account and password, and hands the result back.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.enter(main, "1001", "demo1001");
		ConnectActivity connect = AppHost.follow(main);
		// waitForFinish keeps idling the main looper, for at most 15 s, until the connection
		// finishes.
		AppHost.waitForFinish(connect);
		// After the last of the ten steps the result is RESULT_OK; passing it to MainActivity is
		// what adds the tabs.
		assertEquals("Step 10 of 10", text(connect, R.id.textView_Step));
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		AppHost.result(main, connect);

		AllRatesActivity rates = AppHost.tab(main, "rates");
		ListView list = rates.getListView();
		assertTrue(list.getCount() > 5);
		assertTrue(AppHost.screen(rates).contains("EURUSD"));
	}

	@Test
	public void backAWrongPasswordAndAnUnreachableServerReturnToTheLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.enter(main, "1001", "demo1001");
		ConnectActivity connect = AppHost.follow(main);
		// Back during connecting finishes ConnectActivity without RESULT_OK, so MainActivity asks
		// for a login again, and the next enter fills that login.
		connect.onBackPressed();
		AppHost.waitForFinish(connect);
		AppHost.result(main, connect);

		// an error clears the cached address and key, so the next try asks the server for them
		AppHost.enter(main, "1001", "wrong");
		assertEquals("Authorization error", connectionError(main));

		// With the server stopped, the next connection attempt can only fail with the unreachable
		// error.
		mServer.stop();
		AppHost.enter(main, "1001", "demo1001");
		assertEquals("The server is unreachable", connectionError(main));
	}

	// follows a failing connection: its error dialog, then back to the login screen
	private String connectionError(MainActivity main) {
		// The dialog appears only once the connection has failed, so the test polls until one is
		// showing.
		ConnectActivity connect = AppHost.follow(main);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		String error = ((TextView) dialog.findViewById(R.id.textView_Message)).getText().toString();
		dialog.cancel();
		// A short idle lets the cancel finish ConnectActivity before the test checks isFinishing.
		AppHost.idle(10);
		assertTrue(connect.isFinishing());
		AppHost.result(main, connect);
		// peek leaves the login intent in place, so the next enter can still follow it.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
		return error;
	}

	@Test
	public void aLostConnectionOnATabReconnectsToTheServerBack() throws Exception {
		final MainActivity main = AppHost.logIn("1001", "demo1001");
		final ListView list = AppHost.<AllRatesActivity>tab(main, "rates").getListView();
		// the server stops, then answers again where it was
		int http = mServer.getHttpPort(), tcp = mServer.getTcpPort();
		mServer.stop();
		mServer = new TradingServer(http, tcp);
		mServer.start();
		mServer.setMoving(false);

		// the app's own timeout: 40 to 45 s after the last message, the tab host asks for a connection
		Thread.sleep(35000);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// peek only looks at the intent, so follow can still take it below.
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		ConnectActivity connect = AppHost.follow(main);
		AppHost.waitForFinish(connect);
		AppHost.result(main, connect);
		// the host's tabs, not added a second time
		assertEquals(6, ((List<?>) ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs")).size());

		mServer.setPrice("EURUSD", 1.09);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// The test polls the row's drawn text until the price set above shows, proving
				// that the same list receives prices after the reconnect.
				return AppHost.drawn(list.getChildAt(1)).contains("EURUSD|Spread|1.5|0|00|1.09|5|01|1.09|");
			}
		});
	}

	@Test
	public void aServerBackOnAnotherPortIsAskedForItsAddressAgain() throws Exception {
		AppHost.logIn("1001", "demo1001");
		// Stopping the Model leaves the next logIn to run the whole login and connection again.
		Model.instance().stop();
		// the cached address no longer answers; no backup server is set, the primary is asked again
		int http = mServer.getHttpPort();
		mServer.stop();
		// The HTTP port stays the same, while TCP port 0 lets the new server take a free port, so
		// the address the app remembers no longer answers.
		mServer = new TradingServer(http, 0);
		mServer.start();
		AppHost.logIn("1001", "demo1001");
		assertEquals(Model.STATE_READY, Model.instance().getState());
	}

	@Test
	public void savedAccountsFillTheFormAndCanBeRemoved() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity first = AppHost.follow(main);
		((CheckBox) first.findViewById(R.id.save_pass)).setChecked(true);
		((Spinner) first.findViewById(R.id.spinner_Servers)).setSelection(1);
		((EditText) first.findViewById(R.id.editText_Account)).setText("1001");
		((EditText) first.findViewById(R.id.editText_Password)).setText("demo1001");
		first.findViewById(R.id.button_Login).performClick();

		// A second login screen built directly shows the saved account and password already filled
		// in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("1001", text(login, R.id.editText_Account));
		assertEquals("demo1001", text(login, R.id.editText_Password));
		((EditText) login.findViewById(R.id.editText_Account)).setText("");
		login.findViewById(R.id.btn_accounts).performClick();
		accountListView accounts = AppHost.follow(login);
		ListView list = accounts.getListView();
		// populateItems gives the ListView child views, so getChildAt returns rows.
		shadowOf(list).populateItems();
		assertEquals("Dorvovik Demo", text(list.getChildAt(0), R.id.accServer));
		shadowOf(list).performItemClick(0);
		// Picking row 0 and handing the result back fills the account and selects the saved
		// server.
		AppHost.result(login, accounts);
		assertEquals("1001", text(login, R.id.editText_Account));
		assertEquals(1, ((Spinner) login.findViewById(R.id.spinner_Servers)).getSelectedItemPosition());

		// The remove button takes the account out of both the list and the settings.
		list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, Model.instance().getSettingsBox().getSavedAccounts().size());
	}

	@Test
	public void aDemoAccountComesBackToTheLoginAndConnects() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = AppHost.follow(main);
		login.findViewById(R.id.button_Demo).performClick();
		DemoRegistration demo = AppHost.follow(login);
		LinearLayout fields = (LinearLayout) demo.findViewById(R.id.field_list);
		((Spinner) demo.findViewById(R.id.demo_servers)).setSelection(1);
		// The main looper gets 100 ms after the server choice before the fields are filled by
		// position.
		AppHost.idle(100);
		((Spinner) fields.getChildAt(1)).setSelection(1);
		((EditText) fields.getChildAt(8)).setText("ann@example");
		((Spinner) fields.getChildAt(9)).setSelection(2);
		((Spinner) fields.getChildAt(10)).setSelection(1);

		// the empty name and then the e-mail are refused, no request is sent
		demo.findViewById(R.id.register).performClick();
		// Field 0 is the name and field 8 is the e-mail; the name is checked first, so the e-mail
		// error shows only once the name is filled.
		assertEquals("This field is mandatory", ((EditText) fields.getChildAt(0)).getError().toString());
		((EditText) fields.getChildAt(0)).setText("Ann Lee");
		demo.findViewById(R.id.register).performClick();
		assertEquals("Invalid e-mail address", ((EditText) fields.getChildAt(8)).getError().toString());
		// getLatestDialog is still null, so no dialog has been shown in this test yet.
		assertEquals(null, ShadowDialog.getLatestDialog());

		// a name of spaces passes the form, the server refuses it
		((EditText) fields.getChildAt(8)).setText("Ann.Lee@my-mail.com");
		((EditText) fields.getChildAt(0)).setText("  ");
		demo.findViewById(R.id.register).performClick();
		Dialog refusal = ShadowDialog.getLatestDialog();
		// The refusal comes from the server, so the test polls until the message text appears.
		waitForText(refusal, R.id.textView_Message, "invalid data");
		refusal.cancel();
		AppHost.idle(10);

		((EditText) fields.getChildAt(0)).setText("Ann Lee");
		demo.findViewById(R.id.register).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A valid form leads to the "Registration complete" title; cancelling that dialog returns
		// the new account to the login screen.
		waitForText(dialog, R.id.textView_Title, "Registration complete");
		dialog.cancel();
		AppHost.idle(10);
		AppHost.result(login, demo);
		assertTrue(text(login, R.id.editText_Account).length() > 0);
		// Once the demo result is handed back, the login screen has an account and is already
		// finishing.
		assertTrue(login.isFinishing());

		// The login's result reaches MainActivity, which starts ConnectActivity for the new demo
		// account.
		AppHost.result(main, login);
		ConnectActivity connect = AppHost.follow(main);
		AppHost.waitForFinish(connect);
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
	}

	private static void waitForText(final Dialog dialog, final int id, final String text) {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// The text is read from the dialog's own decor view, since the dialog's views are
				// not part of the activity's window.
				return text(dialog.getWindow().getDecorView(), id).equals(text);
			}
		});
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
