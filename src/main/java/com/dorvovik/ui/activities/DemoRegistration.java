/*
 * Runs the demo-account registration screen: it builds a form from the configured registration
 * fields, lets the user pick a demo server, and on Register runs a chained network exchange. The
 * SOAP server is asked for a "prefix|host:port" line and then a hex token. Those feed a binary
 * server connection, which sends the form values and gets back the new account's credentials. Both
 * server handlers and onGetTokenOk read mState under mLock and drop work once it returns to
 * STATE_NULL, which cancelling or completing the exchange does. On success the login, password and
 * server go back to the launching activity as the result.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.BinaryDorvovikServer;
import com.dorvovik.model.Model;
import com.dorvovik.model.SoapDorvovikServer;
import com.dorvovik.model.Strings;
import com.dorvovik.model.messages.BinaryDorvovikServerMessage;
import com.dorvovik.model.messages.SoapDorvovikServerMessage;
import com.dorvovik.model.records.BinaryDorvovikServerInfo;
import com.dorvovik.model.records.RegField;
import com.dorvovik.model.records.ServerInfo;
import com.dorvovik.model.records.XmlEntry;
import com.dorvovik.ui.dialogs.MessageDialog;
import com.dorvovik.utils.Hex;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class DemoRegistration extends Activity {
	/**
	 * Uses startActivityForResult, so the caller receives the RESULT_OK intent that
	 * onInCommandOk's cancel listener fills with login, password and server extras.
	 */
	static public void startForResult(Activity context, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(context, DemoRegistration.class);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * mState starts at STATE_NULL, becomes STATE_CONNECTING when Register starts the exchange, and
	 * goes back to STATE_NULL on cancel or on successful registration; STATE_READY is never
	 * assigned here.
	 */
	public static final int STATE_NULL = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_READY = 2;
	private int mState = STATE_NULL;
	/**
	 * Guards the mState reads in both message handlers and in onGetTokenOk.
	 */
	private Object mLock;
	private RegField[] mRegFieldArray;
	/**
	 * Keyed by RegField.id and filled by createRegForm; onConnectOk and filterCurrencies look
	 * fields up by fixed ids such as "name", "group" and "deposit", so those ids must exist.
	 */
	private HashMap<String,RegField> mRegField = new HashMap<String,RegField>();
	
	private Model mModel;

	private Spinner mDemoServerSpinner;
	private LinearLayout mFieldLayout;
	private ServerInfo[] mDemoServers;
	private SoapDorvovikServer mSoapServer;
	private BinaryDorvovikServer mBinaryServer;
	private BinaryDorvovikServerInfo mBinaryServerInfo;

	private MessageDialog mMessageDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup sends the user to MainActivity and closes this screen.
		try{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_demo_reg);
		
		mModel = Model.instance(this);
		mModel.setContext(this);
		
		mLock = new Object();

		mFieldLayout = (LinearLayout)findViewById(R.id.field_list);
		
		try
		{
			mRegFieldArray = mModel.getSettingsBox().getRegFields();
		}
		catch (Exception e) {
			MessageDialog errorDlg = new MessageDialog(this);
			errorDlg.setTitle(this.getResources().getString(R.string.Error));
			errorDlg.setMessage(getString(R.string.error_loading_reg_info) + " " + getString(R.string.adviced_app_restart));
			errorDlg.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			});
			errorDlg.show();
			return;
		}

		createRegForm(mFieldLayout);
		
		mDemoServerSpinner = (Spinner)findViewById(R.id.demo_servers);
		ServerInfo[] demoServers = mModel.getSettingsBox().getDemoServers();
		// Index 0 holds a placeholder prompt entry, so the array is one longer than the configured
		// list: with 3 demo servers it has 4 entries and the real servers sit at 1 to 3.
		mDemoServers = new ServerInfo[demoServers.length + 1];
		mDemoServers[0] = new ServerInfo(getString(R.string.Registration_form_server), "", true, "");
		for (int i = 0; i < demoServers.length; i++)
			mDemoServers[i+1] = demoServers[i]; 
        ArrayAdapter<ServerInfo> adapter = new ArrayAdapter<ServerInfo>(this, android.R.layout.simple_spinner_item, mDemoServers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDemoServerSpinner.setAdapter(adapter);
        mDemoServerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedItemView,
					int position, long id) {
				// The selected view can be null, so it is checked first. Position 0 is the prompt:
				// it is marked with "*", dimmed, and the group list shows only unfiltered entries.
				// Any other position also shows the group entries whose filter equals that
				// server's group.
				if (selectedItemView!= null)
				{
					TextView text = (TextView)selectedItemView;
					if (position == 0)
					{
						text.setText(text.getText() + "*");
						text.setTextColor(Color.parseColor("#55ffffff"));
						filterCurrencies(null);
					}
					else
					{
						text.setTextColor(Color.BLACK);
						filterCurrencies(mDemoServers[position].group);
					}
				}
			}
        	
        	@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        // Passing focus to the selected item's TextView lets the error set on it in validateFields
        // be shown, and setAddStatesFromChildren makes the spinner draw that child's states.
        mDemoServerSpinner.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					Spinner s = (Spinner)v;
					TextView t = (TextView)s.getSelectedView();
					t.requestFocus();
				}
				
			}
		});
        mDemoServerSpinner.setAddStatesFromChildren(true);
        Button register = (Button)findViewById(R.id.register);
        register.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Nothing is sent unless every field and the server choice pass validation.
				if (validateFields()) {
					mModel.getSettingsBox().CleanCachedConnection();
					
					// validateFields rejects position 0, so this index always refers to a real
					// configured server.
					String demoServerUrl = mDemoServers[mDemoServerSpinner.getSelectedItemPosition()].baseUri; 
					mSoapServer = new SoapDorvovikServer(demoServerUrl,
							new Handler() {
								@Override
								/**
								 * Handler messages from SOAP server 
								 */
								public void handleMessage(Message msg) {
									// Replies that arrive after cancellation or completion are
									// discarded.
									synchronized (mLock) {
										if (mState == STATE_NULL) {
											return;
										}
									}
									
									SoapDorvovikServerMessage soapServerMsg = new SoapDorvovikServerMessage(msg);
									switch (soapServerMsg.getType()) {
									case SoapDorvovikServerMessage.GET_SERVER_OK:
										onGetServerOk(soapServerMsg.getResult());
										break;
									case SoapDorvovikServerMessage.GET_SERVER_ER:
										onGetServerEr(soapServerMsg.getError());
										break;
									case SoapDorvovikServerMessage.GET_TOKEN_OK:
										onGetTokenOk(soapServerMsg.getResult());
										break;
									case SoapDorvovikServerMessage.GET_TOKEN_ER:
										onGetTokenEr(soapServerMsg.getError());
										break;
									default:
										break;
									}
								}

							});

					// Creating user message dialog
					mMessageDialog = new MessageDialog(DemoRegistration.this);
					mMessageDialog.setTitle(Strings.get(R.string.Registration_in_progress));
					mMessageDialog.setMessage(Strings.get(R.string.RequestingServerInformatrion));
					mMessageDialog.setButtonText(Strings.get(R.string.Button_Cancel));
					// Setting STATE_NULL before stopping both connections makes any reply still in
					// flight be ignored by the handlers.
					mMessageDialog
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									mState = STATE_NULL;
									if (mSoapServer != null) {
										mSoapServer.stopConnection();
									}
									if (mBinaryServer != null) {
										mBinaryServer.stop();
									}
								}
							});

					// The state must be STATE_CONNECTING before getServer, or the handler would
					// drop the first reply.
					mState = STATE_CONNECTING;
					mSoapServer.getServer(demoServerUrl);
					mMessageDialog.show();

				}
			}
		});
		} catch (Exception e) {
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// Closes the progress dialog and any open connection so nothing outlives the activity.
		if (mMessageDialog != null) {
			mMessageDialog.dismiss();
		}
		if (mSoapServer != null) {
			mSoapServer.stopConnection();
		}
		if (mBinaryServer != null) {
			mBinaryServer.stop();
		}
		super.onDestroy();
	}	
	private void createRegForm(LinearLayout fl)
		throws NullPointerException
	{
		// Dispatches on field type. Every field goes into mRegField, including invisible ones and
		// unknown types; those get no view. A repeated id replaces the earlier entry.
		for (RegField rf: mRegFieldArray)
		{
			switch (rf.type)
			{
			case RegField.FIELD_TEXT:
				createTextField(fl, rf);
				break;
			case RegField.FIELD_SELECT:
				createSelectField(fl, rf);
				break;
			default:
				break;
			}
			mRegField.put(rf.id, rf);
		}
		
	}
	private void createSelectField(
			LinearLayout fieldLayout,
			final RegField rf) {
		if (rf.visible)
		{
			String[] temp = new String[1];
			String[] temp1;
			
			// The first value decides the format: plain strings are all shown, otherwise the
			// values are treated as XmlEntry and only those with a null filter are listed. For
			// example, 5 entries of which 2 carry a filter give 3 items.
			if (rf.getValues().get(0) instanceof String)
			{
				temp1 = rf.getValues().toArray(temp);
			}
			else
			{
				int values = 0;
				int i;
				int ii = 0;
				for (i = 0; i < rf.getValues().size(); i++)
				{
					if (((XmlEntry)rf.getValues().get(i)).filter == null)
					{
						values++;
					}
				}
				// Two passes: the first counts the matching entries to size the array, the second
				// fills it in order.
				temp1 = new String[values];
				for (i = 0; i < rf.getValues().size(); i++)
					if (((XmlEntry)rf.getValues().get(i)).filter == null)
					{					
						temp1[ii] = rf.getValues().get(i).toString();							
						ii++;
					}
			}
	        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, temp1);
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner sp = new Spinner(this);
			sp.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedItemView,
						int position, long id) {
					if (selectedItemView!= null)
					{
						TextView text = (TextView)selectedItemView;
						// Position 0 acts as the prompt item: it gets "*" when the field is
						// mandatory and is dimmed, while real choices are drawn in black.
						if (position == 0)
						{
							if (rf.mandatory)
								text.setText(text.getText() + "*");
							text.setTextColor(Color.parseColor("#55ffffff"));
						}
						else
						{
							text.setTextColor(Color.BLACK);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
	        	
			});
			sp.setAdapter(spinnerArrayAdapter);
	        sp.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
					{
						Spinner s = (Spinner)v;
						TextView t = (TextView)s.getSelectedView();
						t.requestFocus();
					}
					
				}
			});	        
			sp.setAddStatesFromChildren(true);			
			fieldLayout.addView(sp);
            // Linking the view to the field lets RegField read and validate the value and lets
            // filterCurrencies replace the list later.
            rf.setFieldView(sp);
		}
		
	}
	private void createTextField(
			LinearLayout fieldLayout,
			RegField rf) {
		if (rf.visible)
		{
			EditText tv = new EditText(this);
			// An asterisk in the hint marks a mandatory field.
			if (rf.mandatory)
				tv.setHint(rf.name + "*");
			else
				tv.setHint(rf.name);
			// A non-editable field is both disabled and unfocusable.
			tv.setEnabled(rf.editable);
			tv.setFocusable(rf.editable);
			tv.setSingleLine();
			tv.setInputType(rf.getInputType());			
			fieldLayout.addView(tv);
			rf.setFieldView(tv);
		}
	}
	protected boolean validateFields()
	{
		boolean allFieldsOk = true;
		// Uses &= rather than a short-circuit test so every field's isValueValid runs and each can
		// flag its own error.
		for(RegField rf : mRegFieldArray)
			allFieldsOk &= rf.isValueValid(this);
		
		Spinner demoServerSpinner = (Spinner)findViewById(R.id.demo_servers);
		int position = demoServerSpinner.getSelectedItemPosition();
		// The prompt entry counts as no server chosen. The error is set on the selected view,
		// which is made focusable and focused so the error is shown.
		if (position == 0)
		{
			TextView text = (TextView)demoServerSpinner.getSelectedView();
			text.setError(this.getResources().getString(R.string.Mandatory_field));
			
			text.setEnabled(true);
			text.setFocusable(true);
			text.setFocusableInTouchMode(true);
			demoServerSpinner.setEnabled(true);
			demoServerSpinner.setFocusable(true);
			
			demoServerSpinner.requestFocus();
			text.requestFocus();
			
			allFieldsOk = false;
		}
		
		return allFieldsOk;
	}

	private void filterCurrencies(String groupFilter) {
		
		if (mRegField != null)
		{
			// Only the field with id "group" is filtered, and only if it exists; its view must
			// have been set by createSelectField.
			RegField rf = mRegField.get("group");
			if(rf != null){
			String[] temp = null;
			// With a filter, entries with no filter or an exactly equal filter are kept: entries A
			// (no filter), B ("x") and C ("y") with groupFilter "x" give A and B.
			if(groupFilter != null){
				
				int i, ii = 0, values = 0;
				for (i = 0; i < rf.getValues().size(); i++)
				{
					if (((XmlEntry)rf.getValues().get(i)).filter == null || ((XmlEntry)rf.getValues().get(i)).filter.compareTo(groupFilter)==0)
						values++;
				}
				temp = new String[values];
				for (i = 0; i < rf.getValues().size(); i++)
					if (((XmlEntry)rf.getValues().get(i)).filter == null || ((XmlEntry)rf.getValues().get(i)).filter.compareTo(groupFilter)==0)
					{
						temp[ii] = rf.getValues().get(i).toString();
						
						ii++;
					}
			}
			else{	
				
				// Without a filter only entries with no filter remain, matching the initial list
				// built in createSelectField.
				int i, ii = 0, values = 0;
				for (i = 0; i < rf.getValues().size(); i++)
				{
					if (((XmlEntry)rf.getValues().get(i)).filter == null)
						values++;
				}
				temp = new String[values];
				for (i = 0; i < rf.getValues().size(); i++)
					if (((XmlEntry)rf.getValues().get(i)).filter == null)
					{
						
						temp[ii] = rf.getValues().get(i).toString();
						ii++;
					}
			}
			// A new adapter replaces the group spinner's contents each time the demo server
			// changes.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, temp);
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        ((Spinner)rf.getFieldView()).setAdapter(spinnerArrayAdapter);
			}
		}
		
	}	
	private void onGetServerOk(String result) {
		// The reply is split on a literal pipe (escaped because split takes a regex) and must have
		// exactly two parts, the second of the form host:port; "x|h:443" gives host "h" and port
		// 443.
		String vLines[] = result.split("\\|");
		if (vLines.length != 2) {
			onGetServerEr(Strings.get(R.string.ErrorInServerInfo));
		} else {
			String[] vServerArgs = vLines[1].split(":");
			if (vServerArgs.length != 2) {
				onGetServerEr(Strings.get(R.string.ErrorInServerInfo));
			} else {
				mBinaryServerInfo = new BinaryDorvovikServerInfo();
				mBinaryServerInfo.host = vServerArgs[0];
				mBinaryServerInfo.port = Integer.parseInt(vServerArgs[1]);
				// The token request is the next step; its reply reaches onGetTokenOk through the
				// SOAP handler.
				mSoapServer.getToken();
				mMessageDialog.setMessage(Strings.get(R.string.RequestingCryptoInformatrion));
			}
		}
	}

	private void onGetServerEr(String error) {
		// The error stays on screen with an OK button; the connection is closed when the dialog is
		// cancelled or the activity is destroyed.
		mMessageDialog.setMessage(error);
		mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));
	}
	private void onGetTokenEr(String error) {
		mMessageDialog.setMessage(error);
		mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));
	}
	private void onGetTokenOk(String result) {
		try {
			// The token arrives as a hex string and becomes the key bytes for the binary
			// connection; a parse failure is reported like a token error.
			mBinaryServerInfo.key = Hex.string2bytes(result);
		} catch (NumberFormatException ex) {
			onGetTokenEr(ex.getMessage());
			return;
		}
		synchronized (mLock) {
			// Rechecks the state under the lock so no binary connection is started after the user
			// has cancelled.
			if (mState != STATE_NULL) {
				mBinaryServer = new BinaryDorvovikServer(mBinaryServerInfo.key,
						mBinaryServerInfo.host, mBinaryServerInfo.port);
				// Binary server events are routed to the on* methods below, again ignoring them
				// once the state is STATE_NULL.
				mBinaryServer.addHandler(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						
						synchronized (mLock) {
							if (mState == STATE_NULL) {
								return;
							}
						}
						BinaryDorvovikServerMessage binaryServerMessage = new BinaryDorvovikServerMessage(
								msg);
						switch (binaryServerMessage.getType()) {
						case BinaryDorvovikServerMessage.CONNECT_OK:
							onConnectOk();
							break;
						case BinaryDorvovikServerMessage.CONNECT_ER:
							onConnectEr(binaryServerMessage.getError());
							break;
						case BinaryDorvovikServerMessage.OUT_COMMAND_ER:
							onOutCommandEr(binaryServerMessage.getError());
							break;
						case BinaryDorvovikServerMessage.IN_COMMAND_OK:
							onInCommandOk(binaryServerMessage.getArgs());
							break;
						case BinaryDorvovikServerMessage.IN_COMMAND_ER:
							onInCommandEr(binaryServerMessage.getError());
							break;
						case BinaryDorvovikServerMessage.TIMEOUT:
							onTimeout();
							break;
						default:
							break;
						}
					}
				});
				// Starting the connection leads to CONNECT_OK, which sends the registration in
				// onConnectOk.
				mBinaryServer.start();
				mMessageDialog
						.setMessage(Strings.get(R.string.ConnectingToServer));
			}
		}
	}

	/**
	 * Like the other error handlers, this keeps the dialog open and turns its button into OK.
	 */
	protected void onTimeout() {
		mMessageDialog.setMessage(Strings.get(R.string.Server_con_time_out));
		mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));
	}

	protected void onInCommandEr(String error) {
		mMessageDialog.setMessage(error);
		mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));

	}

	protected void onInCommandOk(String[] args) {
		// Only replies whose first argument is "C0" are handled. If the second is "ok", arguments
		// 2 to 4 hold the login, password and investor password; otherwise the third argument, or
		// the second if there is no third, is shown as the error.
		if (args[0].equals("C0")) {
			if (args[1].equals("ok")) {
				// Resetting the state and stopping and clearing both servers makes later messages
				// be ignored and keeps onDestroy from stopping them again.
				mState = STATE_NULL;
				if (mBinaryServer != null) {
					mBinaryServer.stop();
					mBinaryServer = null;
				}
				if (mSoapServer != null)
				{
					mSoapServer.stopConnection();
					mSoapServer = null;
				}
				final String login = args[2];
				final String pass = args[3];
				String investor_pass = args[4];
				
				mMessageDialog
						.setTitle(Strings.get(R.string.Registration_complete));
				
				mMessageDialog.setMessage(Strings.get(R.string.Registration_complete_msg) + "\n\n"
						+ Strings.get(R.string.Account) + ": " + login + "\n" +
						Strings.get(R.string.Password) + ": " + pass + "\n" +
						Strings.get(R.string.Registration_investor_pass) + ": " + investor_pass
						 );
				// The credentials go back only when the dialog is cancelled. Each extra key is
				// prefixed with the package name, and the server extra is the selected
				// ServerInfo's toString.
				mMessageDialog.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// return auth data to the calling activity
						Intent data = new Intent();
						data.putExtra(getApplicationContext().getPackageName() + ".login", login)
						.putExtra(getApplicationContext().getPackageName() + ".password", pass)
						.putExtra(getApplicationContext().getPackageName() + ".server", mDemoServers[mDemoServerSpinner.getSelectedItemPosition()].toString());
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				});
				mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));
			
			} else {
				// The error text comes from the reply itself, falling back to the status argument
				// when no message follows it.
				onInCommandEr(args.length > 2 ? args[2] : args[1]);
			}
		}  

	}

	protected void onOutCommandEr(String error) {
		mMessageDialog.setMessage(error);
		mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));

	}

	protected void onConnectEr(String error) {
		mMessageDialog.setMessage(error);
		mMessageDialog.setButtonText(Strings.get(R.string.Button_OK));
	}


	/**
	 * Отправить список данных для регистрации демо-счета
	 */
	protected void onConnectOk() {
		// Reads the nine text fields through mRegField, so each id must be present in the loaded
		// field list.
		String name, group, country, state, city, zipcode, address, phone, email;
		
		try {
			// Encoding to Cp1251 and decoding back replaces characters that charset cannot
			// represent, so the strings sent hold only Cp1251-encodable text.
			name = new String(mRegField.get("name").getValue().getBytes("Cp1251"), "Cp1251");
			group = new String(mRegField.get("group").getValue().getBytes("Cp1251"), "Cp1251");
			country = new String(mRegField.get("country").getValue().getBytes("Cp1251"), "Cp1251");
			state = new String(mRegField.get("state").getValue().getBytes("Cp1251"), "Cp1251");
			city = new String(mRegField.get("city").getValue().getBytes("Cp1251"), "Cp1251");
			zipcode = new String(mRegField.get("zipcode").getValue().getBytes("Cp1251"), "Cp1251");
			address = new String(mRegField.get("address").getValue().getBytes("Cp1251"), "Cp1251");
			phone = new String(mRegField.get("phone").getValue().getBytes("Cp1251"), "Cp1251");
			email = new String(mRegField.get("email").getValue().getBytes("Cp1251"), "Cp1251");
		}
		catch (UnsupportedEncodingException e) {
			//Cp1251 unsupported
			name = mRegField.get("name").getValue();
			group = mRegField.get("group").getValue();
			country = mRegField.get("country").getValue();
			state = mRegField.get("state").getValue();
			city = mRegField.get("city").getValue();
			zipcode = mRegField.get("zipcode").getValue();
			address = mRegField.get("address").getValue();
			phone = mRegField.get("phone").getValue();
			email = mRegField.get("email").getValue();			
		}
		
		// Leverage must parse as an integer and deposit as a double; their values come from the
		// form.
		int leverage = Integer.parseInt(mRegField.get("leverage").getValue());
		double deposit = Double.parseDouble(mRegField.get("deposit").getValue()); 
		// The server's answer to this request arrives as IN_COMMAND_OK and is handled in
		// onInCommandOk.
		mBinaryServer.sendDemoRegistration(name, group, country, state, city, zipcode, address, phone, email, leverage, deposit);
		mMessageDialog.setMessage(Strings.get(R.string.Sending_reg_info));
		
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface for the window once it is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}
}
