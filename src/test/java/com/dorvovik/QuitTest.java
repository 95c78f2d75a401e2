/*
 * Checks that back on each of the six tabs opens a YesNoDialog asking whether to quit, and that No
 * leaves the tab running. Then Yes on the rates tab finishes it, the main activity is finished and
 * destroyed by hand, and the Model goes from STATE_READY to STATE_NULL.
 */
package com.dorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.ui.activities.MainActivity;
import com.dorvovik.ui.dialogs.YesNoDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// Back on a tab asks before it quits
public class QuitTest extends ServerTest {

	@Test
	public void backOnATabAsksAndYesClosesTheApp() {
		MainActivity main = AppHost.logIn("1001", "demo1001");
		for (String tag : new String[] { "rates", "favs", "trades", "history", "news", "mail" }) {
			Activity tab = AppHost.tab(main, tag);
			tab.onBackPressed();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(tag, dialog instanceof YesNoDialog && dialog.isShowing());
			assertEquals("Are you sure you want to quit?", ((TextView) dialog.findViewById(R.id.textView_Message)).getText().toString());
			dialog.findViewById(R.id.button_No).performClick();
			// No must close the dialog and must not finish the tab.
			assertFalse(tag, dialog.isShowing() || tab.isFinishing());
		}

		Activity rates = AppHost.tab(main, "rates");
		assertEquals(Model.STATE_READY, Model.instance().getState());
		rates.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_Yes).performClick();
		assertTrue(rates.isFinishing());
		// Android's finish() of a child hands over to its parent; Robolectric's only marks the child
		main.finishFromChild(rates);
		assertTrue(main.isFinishing());
		new Instrumentation().callActivityOnDestroy(main);
		// The Model reaches STATE_NULL only after the main activity has been destroyed through
		// Instrumentation.
		assertEquals(Model.STATE_NULL, Model.instance().getState());
	}
}
