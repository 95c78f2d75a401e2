/*
 * Shows a ten-step progress screen while the shared Model connects and loads data, then reports
 * the outcome to the calling activity through its result. onCreate shows step 1, registers
 * mHandlerModel with the Model under this activity's toString() key, and starts the Model. Each
 * success message the handler receives moves the text, step counter and bar forward one step.
 * Server, token and connect errors go through Reconnect, which retries first without the cache and
 * then on the backup server before showing an error dialog. The caller gets RESULT_OK when loading
 * finishes, RESULT_CANCELED on cancellation, 3 when the error dialog is cancelled and 4 on an
 * error or timeout while reconnecting.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.ui.dialogs.MessageDialog;
import com.dorvovik.ui.stuff.DorvovikProgressBar;

public class ConnectActivity extends Activity {

	private TextView mTextView_Message;
	private TextView mTextView_Step;
	private DorvovikProgressBar mProgressBar;
	private Model mModel;

	/**
	 * The caller's onActivityResult receives, under requestCode, one of the result codes this
	 * screen sets.
	 */
	public static void startForResult(Activity from, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(from, ConnectActivity.class);
		from.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.screen_connect);

			// The 10 matches the ten steps in the step text, so setProgress is given values from 1
			// to 10.
			mProgressBar = new DorvovikProgressBar(this, 10);
			mProgressBar.setBackgroundColor(Color.TRANSPARENT);

			RelativeLayout ll = (RelativeLayout) findViewById(R.id.custom_progress);
			ll.addView(mProgressBar);

			ImageView rocketImage = (ImageView) findViewById(R.id.progress_image);
			rocketImage
					.setBackgroundResource(R.drawable.dorvovik_progress_indeterminate_horizontal);

			// The cast needs the background resource to be an AnimationDrawable. Any exception in
			// setup falls into the catch below.
			mProgressBar
					.setProgressAnimation((AnimationDrawable) rocketImage
							.getBackground());

			mTextView_Message = (TextView) findViewById(R.id.textView_Message);
			mTextView_Step = (TextView) findViewById(R.id.textView_Step);

			mTextView_Message.setText(getResources().getString(
					R.string.RequestingServerInformatrion));
			mTextView_Step.setText(getResources().getString(R.string.Step, 1,
					10));
			mProgressBar.setProgress(1);

			mModel = Model.instance(this);
			// Every fresh start begins on the primary server. Only Reconnect moves the Model to
			// the backup server.
			mModel.setOnBackupServer(false);
			// The key this.toString() must match the one onDestroy removes, or the Model keeps a
			// handler for a destroyed screen.
			mModel.addHandler(this.toString(), mHandlerModel);
			mModel.start();
		} catch (Exception e) {
			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	private Handler mHandlerModel = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ModelMessage modelMessage = new ModelMessage(msg);

			// Each success message sets the step that follows it. For example, CMD_AUTH shows
			// "Requesting symbols", step 5 of 10, and sets the bar to 5.
			switch (modelMessage.getType()) {
			/** Requesting crypto information(2 of 10). */
			case ModelMessage.GET_SERVER_OK:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.RequestingCryptoInformatrion));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						2, 10));
				mProgressBar.setProgress(2);
				break;

			/** Connecting to server(3 of 10). */
			case ModelMessage.GET_TOKEN_OK:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.ConnectingToServer));
				// Step
				mTextView_Step.setText(getResources()
						.getString(R.string.Step, 3,
					10));
				mProgressBar.setProgress(3);
				break;

			/** Authorization(4 of 10). */
			case ModelMessage.CONNECT_OK:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.Authorization));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						4, 10));
				mProgressBar.setProgress(4);
				break;

			/** Requesting symbols(5 of 10). */
			case ModelMessage.CMD_AUTH:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.RequestingSymbols));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						5, 10));
				mProgressBar.setProgress(5);
				break;

			/** Requesting groups(6 of 10). */
			case ModelMessage.CMD_SYMBOLS:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.RequestingGroups));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						6, 10));
				mProgressBar.setProgress(6);
				break;

			/** Requesting open trades(7 of 10). */
			case ModelMessage.CMD_SYMGROUPS:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.RequestingOpenTrades));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						7, 10));
				mProgressBar.setProgress(7);
				break;

			/** Message Waiting For Balance(8 of 10). */
			case ModelMessage.CMD_TRADES_LIST:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.WaitingForBalance));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						8, 10));
				mProgressBar.setProgress(8);
				break;

			/** Requesting ready state(9 of 10). */
			case ModelMessage.CMD_MARGIN:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.RequestingReadyState));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						9, 10));
				mProgressBar.setProgress(9);
				break;

			/** Requesting prices(10 of 10). */
			case ModelMessage.CMD_READY:
				// Message
				mTextView_Message.setText(getResources().getString(
						R.string.RequestingPrices));
				// Step
				mTextView_Step.setText(getResources().getString(R.string.Step,
						10, 10));
				mProgressBar.setProgress(10);
				break;

			/** Loading has finished. */
			case ModelMessage.CMD_P:
				// CMD_P is the last message of the sequence, so the caller gets RESULT_OK.
				setResult(RESULT_OK);
				finish();
				break;

			case ModelMessage.CMD_CONNECTION_CANCELED:
				setResult(RESULT_CANCELED);
				finish();
				break;

			// Retries run in a fixed order. A failure on a cached connection to the primary server
			// retries the primary without the cache. A later failure moves to the backup server,
			// and a failure on the backup shows the error dialog. Example: the first failure with
			// the cache set calls Reconnect(false), which clears UsesCacheToConnect, so a second
			// failure calls Reconnect(true).
			case ModelMessage.GET_SERVER_ER:
				try {
					// The cached connection is cleared first, so no retry branch can use it again.
					mModel.getSettingsBox().CleanCachedConnection();
					if (mModel.UsesCacheToConnect
							&& (mModel.isOnBackupServer() == false))
					{
						Reconnect(false, modelMessage);
					}
					else
					{
						if (!mModel.isOnBackupServer())
						{
							Reconnect(true, modelMessage);
						}
						else {
							showErrorMessage(modelMessage);
						}
					}
				} catch (Exception e) {
					Intent myIntent = new Intent(ConnectActivity.this,
							MainActivity.class);
					startActivity(myIntent);
					finish();
				}
				break;

			case ModelMessage.GET_TOKEN_ER:
			// Uses the same retry order as GET_SERVER_ER.
			case ModelMessage.CONNECT_ER:
				try {
					mModel.getSettingsBox().CleanCachedConnection();

					if ((mModel.UsesCacheToConnect) && (!mModel.isOnBackupServer())) {
						Reconnect(false, modelMessage);
					} else {
						if (!mModel.isOnBackupServer()) {
							Reconnect(true, modelMessage);
						} else {
							showErrorMessage(modelMessage);
						}
					}
				} catch (Exception e) {
					Intent myIntent = new Intent(ConnectActivity.this,
							MainActivity.class);
					startActivity(myIntent);
					finish();
				}
				break;

			case ModelMessage.CMD_ERROR:
			case ModelMessage.CMD_TIMEOUT:
				mModel.getSettingsBox().CleanCachedConnection();

				// The Model's state decides the outcome. While it is connecting, the dialog is
				// shown. While it is reconnecting, the screen closes with result code 4. In any
				// other state the message is ignored.
				int state = mModel.getState();

				if (state == Model.STATE_CONNECTING) {
					showErrorMessage(modelMessage);
				} else if (state == Model.STATE_RECONNECTING) {
					setResult(4);
					finish();
				}
				break;

			default:
				break;
			}
		}
	};
	
    private void Reconnect(boolean backup, ModelMessage modelMessage){
        // If a backup is requested but no backup URI is set, the retries stop and the error dialog
        // is shown.
        if (backup && mModel.getSettingsBox().getBackupUri() == null) {
            showErrorMessage(modelMessage);
        } else {
            mModel.setOnBackupServer(backup);
            // Clearing this flag on the shared instance makes the next server, token or connect
            // error take the backup branch.
            Model.instance(this).UsesCacheToConnect = false;
            mModel = Model.instance(this);
            // The handler is registered again under the same key before the Model starts again.
            mModel.addHandler(this.toString(), mHandlerModel);
            mModel.start();
        }
    }


	@Override
	public void onBackPressed() {
		// super is not called, so Back never closes the screen directly. Before step 9 it asks the
		// Model to stop the connection. From step 9 on the press does nothing.
		if (mProgressBar.getProgress() < 9)
			mModel.stopConnection();
	}

	private void showErrorMessage(ModelMessage modelMessage) {
		MessageDialog messageDialog;

		// When the screen is hosted inside a parent activity, the dialog is attached to the
		// parent.
		if (getParent() != null) {
			messageDialog = new MessageDialog(getParent());
		} else {
			messageDialog = new MessageDialog(this);
		}

		messageDialog.setTitle(getResources().getString(R.string.Error));

		String error = modelMessage.getError();
		// A null or empty error text falls back to the server timeout message.
		if (error == null || error.length() == 0) {
			error = getResources().getString(R.string.Server_con_time_out);
		}

		messageDialog.setMessage(error);

		// Cancelling the dialog ends the screen with result code 3, which tells the caller the
		// connection failed.
		messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(3);
				finish();
			}
		});

		messageDialog.show();
	}

	@Override
	protected void onDestroy() {
		// The handler is removed under the key used at registration, so the Model stops sending
		// messages to this activity.
		Model.instance(this).removeHandler(this.toString());
		super.onDestroy();
	}
}
