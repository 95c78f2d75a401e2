/*
 * Login form that writes the chosen account, password and server into the shared SettingsBox and
 * finishes with RESULT_OK. The fields start from the stored settings. The account list only fills
 * the form, while demo registration fills it and calls login() at once, so login() is where the
 * settings get written.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.SettingsBox;
import com.dorvovik.model.records.AccountInfo;
import com.dorvovik.model.records.ServerInfo;

// The login screen: account, password, server; saved accounts and demo registration
public class LoginActivity extends Activity {

	private static final int REQUEST_ACCOUNTS = 1;
	private static final int REQUEST_DEMO = 2;

	private SettingsBox mSettingsBox;
	private ServerInfo[] mServers;
	private EditText mAccount;
	private EditText mPassword;
	private Spinner mServer;
	private CheckBox mSavePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_login);

		mSettingsBox = Model.instance(this).getSettingsBox();
		// The same array backs the spinner and the lookups in login() and fill(), so a spinner
		// position is an index into mServers.
		mServers = mSettingsBox.getServers();

		mAccount = (EditText) findViewById(R.id.editText_Account);
		mPassword = (EditText) findViewById(R.id.editText_Password);
		mServer = (Spinner) findViewById(R.id.spinner_Servers);
		mSavePassword = (CheckBox) findViewById(R.id.save_pass);

		ArrayAdapter<ServerInfo> adapter = new ArrayAdapter<ServerInfo>(this, android.R.layout.simple_spinner_item, mServers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mServer.setAdapter(adapter);

		mAccount.setText(mSettingsBox.getLogin());
		mSavePassword.setChecked(mSettingsBox.getSavePassword() == 1);
		if (mSavePassword.isChecked())
			mPassword.setText(mSettingsBox.getPassword());
		mServer.setSelection(mSettingsBox.getServer());

		findViewById(R.id.button_Login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.btn_accounts).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, accountListView.class), REQUEST_ACCOUNTS);
			}
		});
		findViewById(R.id.button_Demo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, DemoRegistration.class), REQUEST_DEMO);
			}
		});
	}

	private void login() {
		String account = mAccount.getText().toString().trim();
		String password = mPassword.getText().toString();
		// A blank account or an empty password returns without a message and leaves the screen
		// open.
		if (account.length() == 0 || password.length() == 0)
			return;

		boolean save = mSavePassword.isChecked();
		mSettingsBox.setLogin(account);
		// The temp password is kept whatever the checkbox says. The saved one is blanked when
		// saving is off, so an older saved password does not linger.
		mSettingsBox.setTempPassword(password);
		mSettingsBox.setPassword(save ? password : "");
		mSettingsBox.setSavePassword(save ? 1 : 0);
		// The check runs before setServer replaces the old index; switching server drops the
		// cached connection.
		if (mServer.getSelectedItemPosition() != mSettingsBox.getServer())
			mSettingsBox.CleanCachedConnection();
		mSettingsBox.setServer(mServer.getSelectedItemPosition());
		// Only logins with a saved password join the account list, tagged with the server's
		// display text that fill() later matches.
		if (save)
			mSettingsBox.addAccount(new AccountInfo(account, password, mServers[mServer.getSelectedItemPosition()].toString()));

		setResult(RESULT_OK);
		finish();
	}

	// fills the form with an account, server given by its name
	private void fill(String account, String password, String server) {
		mAccount.setText(account);
		mPassword.setText(password);
		// With no name match the spinner keeps its selection; with duplicates the last match wins.
		for (int i = 0; i < mServers.length; i++)
			if (mServers[i].toString().equals(server))
				mServer.setSelection(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_ACCOUNTS) {
			fill(data.getStringExtra("account"), data.getStringExtra("password"), data.getStringExtra("server"));
		} else if (requestCode == REQUEST_DEMO) {
			// Demo results use keys prefixed with the package name, unlike the plain keys from the
			// account list.
			String prefix = getApplicationContext().getPackageName();
			fill(data.getStringExtra(prefix + ".login"), data.getStringExtra(prefix + ".password"), data.getStringExtra(prefix + ".server"));
			// If the demo result lacks a login or password, the fields come out empty and login()
			// returns without finishing.
			login();
		}
	}
}
